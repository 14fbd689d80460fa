package com.zebra.bluetoothconnector.comm;

/**
 * Warns that the security settings for a requested Bluetooth connection might be too low.
 */
public class BluetoothSecurityTooLowException extends Exception {

    /**
     * connectToPrinter reports low security with an event, not with this exception.
     */
    public BluetoothSecurityTooLowException(String errorMessage) {
        super(errorMessage);
    }
}
