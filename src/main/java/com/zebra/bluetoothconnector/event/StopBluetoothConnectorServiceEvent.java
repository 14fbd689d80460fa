/*
 * Carries one immutable flag, connMgrDisconnected, fixed at construction; the no-argument
 * constructor sets it to false.
 */
package com.zebra.bluetoothconnector.event;

/**
 * Posted to stop the Bluetooth connector service
 */
public class StopBluetoothConnectorServiceEvent {
    private final boolean connMgrDisconnected;

    /**
     * Delegates to the flag constructor so the field is assigned in one place.
     */
    public StopBluetoothConnectorServiceEvent() {
        this(false);
    }

    public StopBluetoothConnectorServiceEvent(boolean connMgrDisconnected) {
        this.connMgrDisconnected = connMgrDisconnected;
    }

    public boolean isConnMgrDisconnected() {
        return connMgrDisconnected;
    }
}
