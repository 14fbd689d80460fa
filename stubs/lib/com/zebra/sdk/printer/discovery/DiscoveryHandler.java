// Stand-in for the printer maker's SDK: told of each printer a discovery finds, then of its end
// or its error.
package com.zebra.sdk.printer.discovery;

public interface DiscoveryHandler {

    void foundPrinter(DiscoveredPrinter printer);

    void discoveryFinished();

    void discoveryError(String message);
}
