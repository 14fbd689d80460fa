package com.zebra.connectionmanager.aidl;

import com.zebra.connectionmanager.aidl.ConnMgrConnectionA;

/** Told when a printer connects to or disconnects from Connection Manager. */
interface IConnectionEventHandler {
    void onConnect(in ConnMgrConnectionA connection);
    void onDisconnect(in ConnMgrConnectionA connection);
}
