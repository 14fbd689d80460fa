// Stand-in for the printer maker's SDK: a connection to a printer, with only the members the
// app's code needs.
package com.zebra.sdk.comm;

public interface Connection {

    void open() throws ConnectionException;

    void close() throws ConnectionException;

    boolean isConnected();

    /**
     * Sends the bytes to the printer.
     */
    void write(byte[] data) throws ConnectionException;

    /**
     * Returns the bytes the printer sent since the last read; an empty array when there are none.
     */
    byte[] read() throws ConnectionException;
}
