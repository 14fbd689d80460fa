/*
 * A marker type: SelectedPrinterManager tests for it with instanceof to tell that no printer is
 * stored.
 */
package com.zebra.bluetoothconnector.comm;

import com.zebra.connectionmanager.aidl.ConnMgrBluetoothConnection;

public class NoPrinterSelectedConnection extends ConnMgrBluetoothConnection {
    public NoPrinterSelectedConnection(String macAddress) {
        super(macAddress);
    }
}
