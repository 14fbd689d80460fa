/*
 * Checked exception that always carries the fixed message that the Bluetooth radio is disabled.
 */
package com.zebra.bluetoothconnector;

public class BluetoothRadioDisabledException extends Exception {
    public BluetoothRadioDisabledException() {
        super("Bluetooth radio is disabled");
    }
}
