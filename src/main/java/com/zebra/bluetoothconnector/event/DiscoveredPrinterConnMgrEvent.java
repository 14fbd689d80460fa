/*
 * Wraps a DiscoveredPrinterConnMgr from the connection manager library in a
 * DiscoveredPrinterConnMgrComparable, so receivers of the event get the wrapper rather than the
 * raw object.
 */
package com.zebra.bluetoothconnector.event;

import com.zebra.bluetoothconnector.DiscoveredPrinterConnMgrComparable;
import com.zebra.connectionmanager.aidl.DiscoveredPrinterConnMgr;

public class DiscoveredPrinterConnMgrEvent {

    private final DiscoveredPrinterConnMgrComparable discoveredPrinterConnMgrComparable;

    public DiscoveredPrinterConnMgrEvent(DiscoveredPrinterConnMgr discoveredPrinterConnMgr) {
        // The wrapper is built once here, so each getter call returns the same object.
        discoveredPrinterConnMgrComparable = new DiscoveredPrinterConnMgrComparable(discoveredPrinterConnMgr);
    }

    public DiscoveredPrinterConnMgrComparable getDiscoveredPrinterConnMgrComparable() {
        return discoveredPrinterConnMgrComparable;
    }
}
