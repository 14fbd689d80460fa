package com.zebra.connectionmanager.aidl;

/** Receives what the printer sends back on a locked connection, and the lock's end. */
interface IConnectionLockHandler {
    void onData(in byte[] data);
    void onFinished();
    void onError(String message);
}
