package com.zebra.bluetoothconnector.event;

/**
 * Posted to stop attempting to reconnect to the Weblink server
 */
public class StopRetryingWeblinkConnectionEvent {

}
