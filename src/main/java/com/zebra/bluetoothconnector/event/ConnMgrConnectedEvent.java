package com.zebra.bluetoothconnector.event;

/**
 * Posted when the ConnMgr is connected
 */
public class ConnMgrConnectedEvent {
}
