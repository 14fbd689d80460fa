/*
 * Receives main-channel connects, disconnect close codes and requests to open secondary channels.
 */
package com.zebra.bluetoothconnector.weblink;

public interface ConnectionHandler {
    void onConnected();
    void onDisconnected(int code);
    void openChannelRequest(String secondaryChannel);
}
