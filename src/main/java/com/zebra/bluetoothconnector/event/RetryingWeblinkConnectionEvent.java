package com.zebra.bluetoothconnector.event;

/**
 * Posted when a reattempt to connect to Weblink will be made
 * Carries the timeout before the reconnect
 */
public class RetryingWeblinkConnectionEvent {
    private long reconnectTimeout;
    /**
     * Stored unchanged; the unit is whatever the poster uses, with no check.
     */
    public RetryingWeblinkConnectionEvent(long reconnectTimeout) {
        this.reconnectTimeout = reconnectTimeout;
    }

    public long getReconnectTimeout() {
        return reconnectTimeout;
    }
}
