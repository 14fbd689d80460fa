package com.zebra.connectionmanager.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the connections Connection Manager hands out. Each subclass writes its
 * ConnectionType first, so CREATOR can rebuild the right subclass from a Parcel.
 */
public abstract class ConnMgrConnectionA implements Parcelable {

    /** The kind of connection, written ahead of the subclass's own fields. */
    public abstract ConnectionType getConnectionType();

    /** Writes the subclass's own fields, after its type. */
    protected abstract void writeFields(Parcel dest, int flags);

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getConnectionType().name());
        writeFields(dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ConnMgrConnectionA> CREATOR = new Creator<ConnMgrConnectionA>() {
        @Override
        public ConnMgrConnectionA createFromParcel(Parcel source) {
            switch (ConnectionType.valueOf(source.readString())) {
                case BLUETOOTH:
                default:
                    return new ConnMgrBluetoothConnection(source);
            }
        }

        @Override
        public ConnMgrConnectionA[] newArray(int size) {
            return new ConnMgrConnectionA[size];
        }
    };
}
