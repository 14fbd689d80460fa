/*
 * Maps each constant to a display label returned by toString, so string concatenation or
 * String.valueOf yields the label; for example, CHANGED_MAC_MANUALLY becomes Manual MAC change.
 */
package com.zebra.bluetoothconnector.fabric;

/**
 * Used as distinguishers within custom events reported to Answers
 */
public enum AnswerEvents {
    SHOW_LOG("Show Log"),
    LINK_STATE("Link State"),
    DISCOVER_PRINTERS("Discover Printers"),
    AUTHENTICATION_ONE("Authentication1"),
    PROXY("PROXY"),
    CHANGED_MAC_MANUALLY("Manual MAC change"),
    WEBLINK("Weblink"),
    AUTOSELECT_PRINTER("Autoselect Printer"),
    CONNECT_ON_REBOOT("Connect on Reboot"),
    ERROR_REPORTING("Error Reporting");

    private final String eventState;

    AnswerEvents(String eventState) {
        this.eventState = eventState;
    }

    /**
     * name() still returns the constant identifier; only toString gives the label.
     */
    @Override
    public String toString() {
        return eventState;
    }
}
