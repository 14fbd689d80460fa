package com.zebra.connectionmanager.aidl;

import android.os.Parcel;

import java.util.Locale;

/**
 * A Bluetooth printer connection: its MAC address and friendly name. Two connections are equal
 * when their MAC addresses are, ignoring case.
 */
public class ConnMgrBluetoothConnection extends ConnMgrConnectionA {
    private final String macAddress;
    private final String friendlyName;

    /** The friendly name is the MAC address itself, which tells that no name is known. */
    public ConnMgrBluetoothConnection(String macAddress) {
        this(macAddress, macAddress);
    }

    public ConnMgrBluetoothConnection(String macAddress, String friendlyName) {
        this.macAddress = macAddress;
        this.friendlyName = friendlyName;
    }

    ConnMgrBluetoothConnection(Parcel source) {
        this(source.readString(), source.readString());
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    @Override
    public ConnectionType getConnectionType() {
        return ConnectionType.BLUETOOTH;
    }

    @Override
    protected void writeFields(Parcel dest, int flags) {
        dest.writeString(macAddress);
        dest.writeString(friendlyName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConnMgrBluetoothConnection)) {
            return false;
        }
        String otherMac = ((ConnMgrBluetoothConnection) o).macAddress;
        return macAddress == null ? otherMac == null : macAddress.equalsIgnoreCase(otherMac);
    }

    @Override
    public int hashCode() {
        return macAddress == null ? 0 : macAddress.toUpperCase(Locale.US).hashCode();
    }

    @Override
    public String toString() {
        return "Bluetooth " + macAddress + " (" + friendlyName + ")";
    }
}
