package com.zebra.bluetoothconnector.event;

/**
 * Posted to restart the Weblink connection
 */
public class RestartWeblinkConnectionEvent {

}
