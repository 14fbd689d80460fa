/*
 * A non-cancelable alert dialog with a warning icon, a title, a message and one Dismiss button.
 * Both factories store the texts as strings in the arguments, and onCreateDialog reads them back,
 * so the dialog rebuilds itself after recreation. On dismissal, the event is passed to the hosting
 * activity when it implements DialogInterface.OnDismissListener.
 */
package com.zebra.bluetoothconnector.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.zebra.bluetoothconnector.R;

public class ErrorDialog extends DialogFragment {
    /**
     * Argument keys; both hold resolved text, not resource ids.
     */
    private static final String TITLE_ID = "titleId";
    private static final String MESSAGE_ID = "messageId";

    /**
     * The framework recreates fragments through this public no-argument constructor, so all state
     * must live in the arguments.
     */
    public ErrorDialog(){

    }

    @NonNull
    public static ErrorDialog newInstance(@NonNull Activity activity, int titleId, int messageId)
    {
        // Resolves both resource ids against the activity now, so the arguments hold final text.
        return newInstance(activity.getString(titleId), activity.getString(messageId));
    }

    @NonNull
    public static ErrorDialog newInstance(final String title, final String message)
    {
        Bundle args = new Bundle();
        args.putString(TITLE_ID, title);
        args.putString(MESSAGE_ID, message);

        ErrorDialog fragment = new ErrorDialog();
        fragment.setArguments(args);
        // Back presses and outside taps do not close it; only the Dismiss button does.
        fragment.setCancelable(false);

        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(TITLE_ID);
        String message = getArguments().getString(MESSAGE_ID);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder
                .setIcon(R.drawable.ic_action_warning)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dismiss();
                    }
                });


        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        // Activities that do not implement the listener are not notified.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }
}
