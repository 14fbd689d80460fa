package com.zebra.bluetoothconnector.event;

/**
 * Posted if a Bluetooth connection to a printer will be reattempted
 */
public class RetryingBluetoothConnectionEvent {

}
