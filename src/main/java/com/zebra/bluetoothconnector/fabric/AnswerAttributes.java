/*
 * Gives each constant a display label returned by toString; for example, URL_CHANGE_METHOD prints
 * as Method.
 */
package com.zebra.bluetoothconnector.fabric;

public enum AnswerAttributes {
        ENABLED("Enabled"),
        STATE("State"),
        URL_CHANGE_METHOD("Method"),
        VERSION("Version"),
        SERVER_TYPE("Server type");

    private final String eventState;

    AnswerAttributes(String eventState) {
        this.eventState = eventState;
    }

    /**
     * Overridden so string conversion yields the label instead of the constant name.
     */
    @Override
    public String toString() {
        return eventState;
    }
}
