// Stand-in for the printer maker's SDK: reconnects to a printer that went away (e.g. rebooted).
package com.zebra.sdk.comm;

import com.zebra.sdk.printer.PrinterReconnectionHandler;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;
import com.zebra.sdk.printer.discovery.DiscoveryException;

import java.util.concurrent.TimeoutException;

public interface ConnectionReestablisher {

    /**
     * Waits until the printer is back and tells the handler so.
     */
    void reestablishConnection(PrinterReconnectionHandler reconnectionHandler)
            throws DiscoveryException, ConnectionException, TimeoutException, ZebraPrinterLanguageUnknownException;
}
