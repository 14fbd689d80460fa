/*
 * Has no fields or methods; listeners can only match on the class itself.
 */
package com.zebra.bluetoothconnector.event;

public class BluetoothSecurityTooLowEvent {
}
