package com.zebra.bluetoothconnector.event;

/**
 * Posted when the connection manager is disconnected
 */
public class ConnectionManagerDisconnectedEvent {

}
