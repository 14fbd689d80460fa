package com.zebra.bluetoothconnector.event;

/**
 * Posted whenever a connection attempt fails, carrying the kind of failure
 */
public class ConnectionFailedEvent {

    public enum FAILURE_TYPE {
        UNABLE_TO_CONNECT_TO_PRINTER,
        UNABLE_TO_CONNECT_TO_SERVER,
        BT_RADIO_DISABLED,
        BT_RADIO_VERSION_UNSUPPORTED
    }

    private FAILURE_TYPE failure;

    /**
     * failure is not checked, so getFailure returns exactly what was passed, null included.
     */
    public ConnectionFailedEvent(FAILURE_TYPE failure) {
        this.failure = failure;
    }

    public FAILURE_TYPE getFailure() {
        return failure;
    }
}
