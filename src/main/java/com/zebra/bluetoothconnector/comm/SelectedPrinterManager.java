/*
 * Keeps the selected printer in a static field backed by the default SharedPreferences, so the
 * choice survives restarts. getSelectedPrinter loads it lazily from the stored MAC address and
 * friendly name. setSelectedPrinter and clearSelectedPrinter update both the store and the field,
 * and release the old connection on a background thread.
 */
package com.zebra.bluetoothconnector.comm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.zebra.bluetoothconnector.ConnMgrService;
import com.zebra.bluetoothconnector.R;
import com.zebra.connectionmanager.aidl.ConnMgrBluetoothConnection;

/**
 * Helper class that keeps track of the selected printer
 */
public class SelectedPrinterManager {

    /**
     * Null means not yet loaded. After the first get, it holds either a real connection or a
     * NoPrinterSelectedConnection, and the marker is cached too.
     */
    private static ConnMgrBluetoothConnection selectedPrinter;

    /**
     * Gets the selected printer
     *
     * @param context Used for reading the SharedPreferences if the printer is not already set.
     * @return ConnMgrBluetoothConnection object of the currently selected printer.
     */
    public static ConnMgrBluetoothConnection getSelectedPrinter(Context context) {
        if (selectedPrinter != null) {
            return selectedPrinter;
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // Both keys must be present; with only one of them stored, the printer counts as not
        // selected.
        if (sharedPref.contains(context.getResources().getString(R.string.PREF_KEY_PRINTER_MAC))
                && sharedPref.contains(context.getResources().getString(R.string.PREF_KEY_PRINTER_FRIENDLY_NAME))) {
            selectedPrinter = new ConnMgrBluetoothConnection(
                    sharedPref.getString(
                            context.getResources().getString(R.string.PREF_KEY_PRINTER_MAC),
                            context.getString(R.string.none)
                    ),
                    sharedPref.getString(
                            context.getResources().getString(R.string.PREF_KEY_PRINTER_FRIENDLY_NAME),
                            context.getString(R.string.none)
                    )
            );
        } else {
            selectedPrinter = new NoPrinterSelectedConnection(context.getString(R.string.none));
        }

        return selectedPrinter;
    }

    public static boolean hasSelectedPrinter(Context context) {
        // Relies on the marker subclass, so no separate flag is kept. Calling it may load the
        // preferences as a side effect.
        return !(getSelectedPrinter(context) instanceof NoPrinterSelectedConnection);
    }

    /**
     * Sets the currently selected printer
     *
     * @param context         Used for storing the printer in the SharedPreferences.
     * @param newSelectedPrinter The new selected printer
     */
    public static void setSelectedPrinter(Context context, ConnMgrBluetoothConnection newSelectedPrinter) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        sharedPref.edit().putString(context.getResources().getString(R.string.PREF_KEY_PRINTER_MAC), newSelectedPrinter.getMacAddress()).putString(context.getResources().getString(R.string.PREF_KEY_PRINTER_FRIENDLY_NAME), newSelectedPrinter.getFriendlyName()).apply();
        // Releases whatever was cached before. If nothing had been loaded yet, the field is null
        // and nothing is released. The preferences are written before the field is swapped.
        releasePrinterAsync(selectedPrinter);
        selectedPrinter = newSelectedPrinter;
    }

    public static void clearSelectedPrinter(Context context) throws RemoteException {
        releasePrinterAsync(selectedPrinter);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().remove(context.getResources().getString(R.string.PREF_KEY_PRINTER_MAC)).apply();
        sharedPref.edit().remove(context.getResources().getString(R.string.PREF_KEY_PRINTER_FRIENDLY_NAME)).apply();

        // Resetting to null makes the next getSelectedPrinter reread the now-removed keys and
        // return a NoPrinterSelectedConnection.
        selectedPrinter = null;
    }

    /**
     * The release is a remote call, so it runs on a new thread and the caller does not wait. A
     * RemoteException there is ignored.
     */
    private static void releasePrinterAsync(final ConnMgrBluetoothConnection currentlySelectedPrinter) {
        if (currentlySelectedPrinter != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ConnMgrService.getInstance().releaseConnection(currentlySelectedPrinter);
                    } catch (RemoteException e) {
                    }
                }
            }).start();
        }
    }
}
