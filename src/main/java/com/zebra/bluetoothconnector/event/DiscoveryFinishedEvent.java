package com.zebra.bluetoothconnector.event;

/**
 * Posted when printer discovery has finished
 */

public class DiscoveryFinishedEvent {

}
