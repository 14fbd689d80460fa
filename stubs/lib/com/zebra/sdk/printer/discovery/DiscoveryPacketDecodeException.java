// Stand-in for the printer maker's SDK: the error for bytes that are not a discovery packet.
package com.zebra.sdk.printer.discovery;

public class DiscoveryPacketDecodeException extends Exception {

    public DiscoveryPacketDecodeException(String message) {
        super(message);
    }
}
