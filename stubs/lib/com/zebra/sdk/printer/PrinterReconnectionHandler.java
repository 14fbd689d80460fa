// Stand-in for the printer maker's SDK: told when a reestablished printer is back online.
package com.zebra.sdk.printer;

public interface PrinterReconnectionHandler {

    void printerOnline(ZebraPrinterLinkOs printer, String firmwareVersion);
}
