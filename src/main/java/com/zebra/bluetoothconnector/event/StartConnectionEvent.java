package com.zebra.bluetoothconnector.event;

/**
 * Posted when the connection should be started
 */
public class StartConnectionEvent {

}
