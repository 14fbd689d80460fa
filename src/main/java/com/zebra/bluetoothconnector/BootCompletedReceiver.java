/*
 * Starts BluetoothConnectorService with its start action after the device finishes booting. It
 * does so only when the connect-on-reboot preference allows it and a printer has already been
 * selected.
 */
package com.zebra.bluetoothconnector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zebra.bluetoothconnector.comm.SelectedPrinterManager;

/**
 * Broadcast receiver to register for Boot Completed event
 */

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast action is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ) {
            // Send intent to start the bluetooth connector service
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // The preference defaults to true, so a user who never changed it still gets the
            // service started at boot.
            boolean autostartBluetoothConnector = sharedPref.getBoolean(context.getResources()
                    .getString(R.string.PREF_KEY_BTWEDGE_CONNECT_ON_REBOOT), true);
            // Both conditions must hold; without a selected printer nothing is started, whatever
            // the preference says.
            if (autostartBluetoothConnector && SelectedPrinterManager.hasSelectedPrinter(context)) {
                Intent bluetoothConnectorIntent = new Intent(context, BluetoothConnectorService.class);
                bluetoothConnectorIntent.setAction(BluetoothConnectorService.START_BLUETOOTH_CONNECTOR_SERVICE_ACTION);
                context.startService(bluetoothConnectorIntent);
            }
        }
    }
}
