/*
 * Wraps a discovered printer so it can be sorted and de-duplicated. The name and MAC getters read
 * the wrapped printer's discovery map, and compareTo orders by those two strings. The discovery
 * list fragment uses compareTo both to keep its list in order and, when it returns 0, to treat two
 * reports as the same printer.
 */
package com.zebra.bluetoothconnector;

import com.zebra.connectionmanager.aidl.DiscoveredPrinterConnMgr;

import java.util.Map;

public class DiscoveredPrinterConnMgrComparable extends DiscoveredPrinterConnMgr implements Comparable {
    /**
     * The getters read from this wrapped object, not from state inherited from the superclass.
     */
    private DiscoveredPrinterConnMgr myDiscoveredPrinterConnMgr;

    public DiscoveredPrinterConnMgrComparable (DiscoveredPrinterConnMgr discoveredPrinterConnMgr) {
        this.myDiscoveredPrinterConnMgr = discoveredPrinterConnMgr;
    }

    /**
     * Falls back to an empty string when the map is null, lacks the key or maps it to null, so
     * compareTo never meets a null.
     */
    public String getMacAddress() {
        String retVal = "";
        Map<String, String> discoMap = myDiscoveredPrinterConnMgr.getDiscoMap();
        if (discoMap != null) {
            if (discoMap.containsKey("MAC_ADDRESS")) {
                retVal = discoMap.get("MAC_ADDRESS");
            }
        }
        if (retVal == null) { retVal = "";}
        return retVal;
    }

    /**
     * Same fallback rules as getMacAddress, applied to the friendly name.
     */
    public String getFriendlyName() {
        String retVal = "";
        Map<String, String> discoMap = myDiscoveredPrinterConnMgr.getDiscoMap();
        if (discoMap != null) {
            if (discoMap.containsKey("FRIENDLY_NAME")) {
                retVal = discoMap.get("FRIENDLY_NAME");
            }
        }
        if (retVal == null) { retVal = "";}
        return retVal;
    }

    @Override
    public int compareTo(Object o) {
        int retval = 0;
        if (o instanceof DiscoveredPrinterConnMgrComparable) {
            DiscoveredPrinterConnMgrComparable rhs = (DiscoveredPrinterConnMgrComparable) o;
            // compare alpha by friendly name; a printer without one sorts first
            retval = this.getFriendlyName().toLowerCase().compareTo(rhs.getFriendlyName().toLowerCase());
            if (retval == 0) {
                // compare alpha by MAC address
                retval = this.getMacAddress().toLowerCase().compareTo(rhs.getMacAddress().toLowerCase());
            }
        }
        return retval;
    }
}
