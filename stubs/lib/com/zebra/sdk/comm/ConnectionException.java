// Stand-in for the printer maker's SDK: the error a printer connection reports.
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {

    public ConnectionException(String message) {
        super(message);
    }
}
