package com.zebra.bluetoothconnector.UI;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * Helper for showing error dialogs
 */
public class ErrorDialogHelper {
    /**
     * Display Error Dialog fragment
     *
     * @param fm      - Fragment Manager
     * @param tag     - Tag for Dialog Fragment
     * @param title   - Dialog title
     * @param message - Dialog message
     */
    public static void displayErrorDialog(final FragmentManager fm, String tag, String title, String message) {
        // Any dialog already under this tag is removed in the same transaction, so at most one
        // shows per tag. The tag must only ever hold an ErrorDialog, or the cast throws.
        FragmentTransaction ft = fm.beginTransaction();
        ErrorDialog prev = (ErrorDialog) fm.findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }
        ErrorDialog dialog = ErrorDialog.newInstance(title, message);
        // show commits the transaction.
        dialog.show(ft, tag);
    }
}
