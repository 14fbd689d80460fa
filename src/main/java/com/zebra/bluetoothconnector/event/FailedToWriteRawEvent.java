/*
 * Carries one flag, cleared; it is false unless the one-argument constructor is given true.
 */
package com.zebra.bluetoothconnector.event;

public class FailedToWriteRawEvent {
    private boolean cleared = false;

    public FailedToWriteRawEvent() {
        this(false);
    }

    public FailedToWriteRawEvent(boolean cleared) {

        this.cleared = cleared;
    }

    public boolean isCleared() {
        return cleared;
    }
}
