/*
 * Turns a string read from an NFC tag into a selected Bluetooth printer. onPreExecute marks
 * pairing as in progress on MainActivity and shows a progress dialog. doInBackground runs
 * UrlPrinterDiscoverer on the tag data and polls until the discovery callbacks report an end.
 * onPostExecute clears the flag, dismisses the dialog, and then does one of two things: on success
 * it selects the printer and shows a success dialog, and otherwise it shows an error or download
 * dialog. The callbacks and the polling loop share nfcPrinter and discoveryComplete. The activity
 * passed in must be a MainActivity.
 */
package com.zebra.bluetoothconnector;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.zebra.bluetoothconnector.UI.NfcAlertDialog;
import com.zebra.bluetoothconnector.comm.SelectedPrinterManager;
import com.zebra.connectionmanager.aidl.ConnMgrBluetoothConnection;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterBluetooth;
import com.zebra.sdk.printer.discovery.DiscoveryException;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;
import com.zebra.sdk.printer.discovery.UrlPrinterDiscoverer;

/**
 * Takes the NFC payload as its single String parameter and yields true only when a Bluetooth
 * printer was discovered.
 */
public class NfcAsyncTask extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = NfcAsyncTask.class.getName();
    /**
     * Holds the first Bluetooth printer the discovery reports. It stays null if none is found or
     * discovery is skipped.
     */
    private DiscoveredPrinter nfcPrinter;
    /**
     * Declared volatile so that writes from the discovery callbacks, or from the catch block, are
     * seen by the polling loop even if they happen on another thread.
     */
    private volatile boolean discoveryComplete = false;
    private FragmentActivity fragmentActivity;
    private AlertDialog progressDialog;

    public NfcAsyncTask(FragmentActivity fragmentActivity) {
        this.fragmentActivity = fragmentActivity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        ((MainActivity) fragmentActivity).setPairingInProgress(true);
        showNfcProgressDialog();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Log.d(TAG, "doInBackground()");
        // Only the first parameter is read, and any extra ones are ignored.
        String nfcData = params[0];
        // When raw Bluetooth is active, discovery is skipped and the task returns false.
        // onPostExecute checks the same state again to choose the file-download dialog over the
        // error dialog.
        if (BluetoothConnectorService.isRawBtActive()) {
            return false;
        } else {
            try {
                UrlPrinterDiscoverer.findPrinters(nfcData, new DiscoveryHandler() {
                    @Override
                    public void foundPrinter(final DiscoveredPrinter printer) {
                        // Keeps only the first Bluetooth result. Later results and results of
                        // other printer types are dropped, so success always means a
                        // DiscoveredPrinterBluetooth.
                        if (nfcPrinter == null) {
                            if (printer instanceof DiscoveredPrinterBluetooth) {
                                nfcPrinter = printer;
                            }
                        }
                    }

                    @Override
                    public void discoveryFinished() {
                        // Either a normal finish or an error ends the wait below.
                        discoveryComplete = true;
                    }

                    @Override
                    public void discoveryError(String message) {
                        discoveryComplete = true;
                    }
                }, fragmentActivity);
            } catch (DiscoveryException e) {
                Log.i(TAG, e.getLocalizedMessage());
                // A discovery that throws ends the wait at once, leaving nfcPrinter null, so the
                // task returns false.
                discoveryComplete = true;
            }
            // Checks every 100 ms until discoveryComplete is set by discoveryFinished,
            // discoveryError or the catch block above.
            while (!discoveryComplete) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt is only logged, and the loop keeps waiting.
                    Log.e(TAG, "Thread sleep interrupted");
                }
            }
            if (nfcPrinter != null) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        Log.d(TAG, "onPostExecute()");
        ((MainActivity) fragmentActivity).setPairingInProgress(false);
        progressDialog.dismiss();
        // True implies nfcPrinter is a non-null DiscoveredPrinterBluetooth, so the casts below
        // hold.
        if (result) {
            try {
                // The previous selection is cleared before the new one is set. If the release
                // fails, it is logged and the new printer is still selected.
                SelectedPrinterManager.clearSelectedPrinter(fragmentActivity);
            } catch (RemoteException e) {
                Log.e(TAG, "Unable to release connection", e);
            }
            showNfcSuccessDialog(((DiscoveredPrinterBluetooth) nfcPrinter).friendlyName, nfcPrinter.address);
            ConnMgrBluetoothConnection conn = new ConnMgrBluetoothConnection(
                    ((DiscoveredPrinterBluetooth) nfcPrinter).address,
                    ((DiscoveredPrinterBluetooth) nfcPrinter).friendlyName);
            // The connection is built from the discovered address and friendly name and becomes
            // the selected printer.
            SelectedPrinterManager.setSelectedPrinter(fragmentActivity, conn);
            MainFragment mainFragment = (MainFragment) fragmentActivity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
            // The main fragment is refreshed only if it is currently attached under its tag.
            if (mainFragment != null) {
                mainFragment.update();
            }
        } else {
            // This distinguishes a skipped discovery (raw Bluetooth busy) from a discovery that
            // found no Bluetooth printer.
            if (BluetoothConnectorService.isRawBtActive()) {
                showNfcFileDownloadDialog();
            } else {
                showNfcErrorDialog();
            }
        }
    }

    private void showNfcFileDownloadDialog() {
        FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
        // Each dialog helper removes any NfcAlertDialog already shown under the same tag in the
        // same transaction, so at most one of these alerts is displayed.
        DialogFragment alertDialog = (NfcAlertDialog) fragmentActivity.getSupportFragmentManager().
                findFragmentByTag(NfcAlertDialog.TAG);
        if (alertDialog != null) {
            ft.remove(alertDialog);
        }
        DialogFragment dialog = new NfcAlertDialog();
        Bundle arguments = new Bundle();
        arguments.putString(NfcAlertDialog.TITLE_KEY, fragmentActivity.getString(R.string.pairing_request_denied));
        // The message joins the currently selected printer's friendly name with the
        // download-in-progress text.
        arguments.putString(NfcAlertDialog.SECONDARY_MESSAGE_KEY, SelectedPrinterManager.getSelectedPrinter(fragmentActivity).getFriendlyName() + " " + fragmentActivity.getString(R.string.download_in_progress));
        arguments.putInt(NfcAlertDialog.ICON_KEY, R.drawable.ic_med_warning);
        dialog.setArguments(arguments);
        dialog.show(ft, NfcAlertDialog.TAG);
    }

    private void showNfcProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
        // The dialog is kept in a field so that onPostExecute can dismiss it. Its content is the
        // zebra_progress_bar layout.
        progressDialog = builder.setView(View.inflate(fragmentActivity, R.layout.zebra_progress_bar, null)).create();
        progressDialog.show();
    }

    private void showNfcErrorDialog() {
        FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
        NfcAlertDialog alertDialog = (NfcAlertDialog) fragmentActivity.getSupportFragmentManager().
                findFragmentByTag(NfcAlertDialog.TAG);
        if (alertDialog != null) {
            ft.remove(alertDialog);
        }
        Bundle arguments = new Bundle();
        arguments.putString(NfcAlertDialog.TITLE_KEY, fragmentActivity.getString(R.string.title_bluetooth_pairing_error));
        arguments.putString(NfcAlertDialog.SECONDARY_MESSAGE_KEY, fragmentActivity.getString(R.string.bluetooth_pairing_error));
        arguments.putInt(NfcAlertDialog.ICON_KEY, R.drawable.ic_med_warning);
        NfcAlertDialog dialog = new NfcAlertDialog();
        dialog.setArguments(arguments);
        dialog.show(ft, NfcAlertDialog.TAG);
    }

    private void showNfcSuccessDialog(String friendlyName, String address) {
        FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
        DialogFragment alertDialog = (NfcAlertDialog) fragmentActivity.getSupportFragmentManager().
                findFragmentByTag(NfcAlertDialog.TAG);
        if (alertDialog != null) {
            ft.remove(alertDialog);
        }
        DialogFragment dialog = new NfcAlertDialog();
        Bundle arguments = new Bundle();
        arguments.putString(NfcAlertDialog.TITLE_KEY, fragmentActivity.getString(R.string.title_connected_to_printer));
        arguments.putString(NfcAlertDialog.PRIMARY_MESSAGE_KEY, friendlyName);
        arguments.putString(NfcAlertDialog.SECONDARY_MESSAGE_KEY, address);
        arguments.putInt(NfcAlertDialog.ICON_KEY, R.drawable.ic_med_bluetoothdialog);
        dialog.setArguments(arguments);
        dialog.show(ft, NfcAlertDialog.TAG);
    }
}
