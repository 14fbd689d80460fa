/*
 * A checked exception that carries only a message, with no cause.
 */
package com.zebra.bluetoothconnector;

public class StatusWriterBusyException extends Exception {

    public StatusWriterBusyException(String message) {
        super(message);
    }
}
