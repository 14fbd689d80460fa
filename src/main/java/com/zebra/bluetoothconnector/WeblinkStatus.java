/*
 * Callers use getResourceId to turn a status into its display text. There are four constants, one
 * for each state from no address set to online.
 */
package com.zebra.bluetoothconnector;

/**
 * Simple enumeration of Weblink states and corresponding resource ID
 */
public enum WeblinkStatus {
    NO_ADDRESS_SET(R.string.no_weblink_address_set),
    OFFLINE(R.string.weblink_status_offline),
    CONNECTING(R.string.weblink_status_connecting),
    ONLINE(R.string.weblink_status_online);

    private final int resourceId;

    WeblinkStatus (int rId) {
        resourceId = rId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
