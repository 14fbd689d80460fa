/*
 * Builds a one-button alert showing the log text from LogDbHelper, or a fixed message when the log
 * text is empty.
 */
package com.zebra.bluetoothconnector;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.zebra.bluetoothconnector.database.LogDbHelper;

/**
 * Shows the app's log in the device language, newest entry first (LogDbHelper's order).
 */
public class ShowLogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String log = LogDbHelper.getInstance(getActivity().getApplicationContext()).getLogLocale();
        // An empty string, not null, marks an empty log here; a null from getLogLocale would throw
        // on isEmpty.
        if (log.isEmpty()) {
            log = getString(R.string.log_empty);
        }

        // A null button listener makes OK only dismiss the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.action_show_log)
                .setMessage(log)
                .setPositiveButton(R.string.dismiss, null)
                .create();
    }
}
