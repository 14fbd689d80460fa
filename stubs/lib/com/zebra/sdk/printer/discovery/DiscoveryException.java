// Stand-in for the printer maker's SDK: the error of a discovery that cannot run.
package com.zebra.sdk.printer.discovery;

public class DiscoveryException extends Exception {

    public DiscoveryException(String message) {
        super(message);
    }
}
