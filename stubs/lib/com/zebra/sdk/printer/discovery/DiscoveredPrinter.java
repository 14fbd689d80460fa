// Stand-in for the printer maker's SDK: a printer found by a discovery.
package com.zebra.sdk.printer.discovery;

import java.util.HashMap;
import java.util.Map;

public abstract class DiscoveredPrinter {

    public final String address;
    /** What the discovery learnt about the printer, by name. */
    protected final Map<String, String> discoveryData = new HashMap<>();

    protected DiscoveredPrinter(String address) {
        this.address = address;
    }

    public Map<String, String> getDiscoveryDataMap() {
        return new HashMap<>(discoveryData);
    }
}
