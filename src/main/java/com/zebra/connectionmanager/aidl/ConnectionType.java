/*
 * A one-value enum of connection kinds that parcels itself by writing its constant name and reads
 * it back through valueOf.
 */
package com.zebra.connectionmanager.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/** The kinds of connection Connection Manager handles; parcelled by name. */
public enum ConnectionType implements Parcelable {
    BLUETOOTH;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ConnectionType> CREATOR = new Creator<ConnectionType>() {
        @Override
        public ConnectionType createFromParcel(Parcel source) {
            // valueOf throws IllegalArgumentException for a name with no matching constant, and
            // NullPointerException for a null string.
            return ConnectionType.valueOf(source.readString());
        }

        @Override
        public ConnectionType[] newArray(int size) {
            return new ConnectionType[size];
        }
    };
}
