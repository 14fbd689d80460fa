/*
 * Checked exception whose only content is the message passed to its constructor.
 */
package com.zebra;

public class BluetoothRadioVersionException extends Exception{
    public BluetoothRadioVersionException(String msg) {super(msg);}
}
