/*
 * newInstance stores a title and a message string id in the fragment's arguments, and
 * onCreateDialog reads them back to build a one-button alert. The arguments are the dialog's only
 * state, which the fragment manager restores on recreation.
 */
package com.zebra.bluetoothconnector.UI;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.zebra.bluetoothconnector.R;

/**
 * Alert with a title, a message and an OK button. The string ids travel in the arguments, so the
 * dialog survives recreation.
 */
public class NoticeDialog extends DialogFragment {
    private static final String TITLE_ID = "titleId";
    private static final String MESSAGE_ID = "messageId";

    /**
     * Create the dialog through this method: without arguments, getArguments() in onCreateDialog
     * returns null and building the dialog fails.
     */
    @NonNull
    public static NoticeDialog newInstance(@StringRes int titleId, @StringRes int messageId) {
        Bundle args = new Bundle();
        args.putInt(TITLE_ID, titleId);
        args.putInt(MESSAGE_ID, messageId);

        NoticeDialog fragment = new NoticeDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has no listener, so it only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt(TITLE_ID))
                .setMessage(getArguments().getInt(MESSAGE_ID))
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
