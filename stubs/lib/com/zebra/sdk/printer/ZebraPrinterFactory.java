// Stand-in for the printer maker's SDK: makes printer objects for an open connection.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

public class ZebraPrinterFactory {

    private ZebraPrinterFactory() {
    }

    public static ZebraPrinter getInstance(Connection connection)
            throws ConnectionException, ZebraPrinterLanguageUnknownException {
        if (!connection.isConnected()) {
            throw new ConnectionException("Connection is not open");
        }
        return new Printer(connection);
    }

    /**
     * This stub always returns a Link-OS printer on the same connection, while the SDK gives null
     * for printers that are not Link-OS.
     */
    public static ZebraPrinterLinkOs createLinkOsPrinter(ZebraPrinter printer) {
        return new Printer(printer.getConnection());
    }

    private static class Printer implements ZebraPrinterLinkOs {
        private final Connection connection;

        Printer(Connection connection) {
            this.connection = connection;
        }

        @Override
        public Connection getConnection() {
            return connection;
        }
    }
}
