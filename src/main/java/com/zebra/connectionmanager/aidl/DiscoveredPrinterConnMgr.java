/*
 * Pairs a connection with a string map of discovery data and parcels both. Each is written behind
 * a marker, so a null survives the round trip. The connection uses ConnMgrConnectionA's type-first
 * format.
 */
package com.zebra.connectionmanager.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A printer found by discovery: the connection to reach it and its disco map, which holds
 * MAC_ADDRESS and FRIENDLY_NAME.
 */
public class DiscoveredPrinterConnMgr implements Parcelable {
    public static final String MAC_ADDRESS = "MAC_ADDRESS";
    public static final String FRIENDLY_NAME = "FRIENDLY_NAME";

    private ConnMgrConnectionA connection;
    private Map<String, String> discoMap;

    /**
     * Leaves both fields null, a state that writeToParcel handles through its markers.
     */
    public DiscoveredPrinterConnMgr() {
    }

    public DiscoveredPrinterConnMgr(ConnMgrConnectionA connection, Map<String, String> discoMap) {
        this.connection = connection;
        this.discoMap = discoMap;
    }

    public ConnMgrConnectionA getConnection() {
        return connection;
    }

    public Map<String, String> getDiscoMap() {
        return discoMap;
    }

    @Override
    public String toString() {
        return String.valueOf(connection);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A 0 or 1 flag ahead of the connection tells the reader whether connection data follows;
        // 0 means null.
        dest.writeInt(connection == null ? 0 : 1);
        if (connection != null) {
            connection.writeToParcel(dest, flags);
        }
        // The size doubles as a null marker: -1 for a null map keeps an empty map (0) distinct
        // from null. For example, a map with MAC_ADDRESS and FRIENDLY_NAME writes 2, then four
        // strings.
        dest.writeInt(discoMap == null ? -1 : discoMap.size());
        if (discoMap != null) {
            for (Map.Entry<String, String> entry : discoMap.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue());
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DiscoveredPrinterConnMgr> CREATOR = new Creator<DiscoveredPrinterConnMgr>() {
        @Override
        public DiscoveredPrinterConnMgr createFromParcel(Parcel source) {
            // Reads in the order writeToParcel wrote: flag, connection, size, then key and value
            // pairs.
            ConnMgrConnectionA connection = source.readInt() == 0 ? null : ConnMgrConnectionA.CREATOR.createFromParcel(source);
            int size = source.readInt();
            // For size -1 the loop below does not run, so a null map is never touched.
            Map<String, String> discoMap = size < 0 ? null : new HashMap<String, String>();
            for (int i = 0; i < size; i++) {
                // Java evaluates arguments left to right, so the key is read before its value,
                // matching the write order.
                discoMap.put(source.readString(), source.readString());
            }
            return new DiscoveredPrinterConnMgr(connection, discoMap);
        }

        @Override
        public DiscoveredPrinterConnMgr[] newArray(int size) {
            return new DiscoveredPrinterConnMgr[size];
        }
    };
}
