/*
 * Builds a custom alert from a layout with a title, an optional icon and up to two message lines.
 * All of these are read from arguments that the caller sets under the public keys. No factory sets
 * them here, so the caller must supply arguments before the dialog is shown, or getArguments() is
 * null. Message views without text are hidden, and the layout's own negative button closes the
 * dialog.
 */
package com.zebra.bluetoothconnector.UI;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zebra.bluetoothconnector.R;

public class NfcAlertDialog extends DialogFragment {

    public static final String TAG = NfcAlertDialog.class.getName();
    public static final String TITLE_KEY = "TITLE_KEY";
    public static final String SECONDARY_MESSAGE_KEY = "SECONDARY_MESSAGE_KEY";
    public static final String PRIMARY_MESSAGE_KEY = "PRIMARY_MESSAGE_KEY";
    public static final String ICON_KEY = "ICON_KEY";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getInt returns 0 when the key is absent.
        int iconId = getArguments().getInt(ICON_KEY);
        String titleText = getArguments().getString(TITLE_KEY);
        String primaryMessageText = getArguments().getString(PRIMARY_MESSAGE_KEY);
        String secondaryMessageText = getArguments().getString(SECONDARY_MESSAGE_KEY);
        View dialogView = View.inflate(getActivity(), R.layout.zebra_alert_dialog, null);

        TextView title = ButterKnife.findById(dialogView, R.id.dialog_title_text);
        TextView primaryMessage = ButterKnife.findById(dialogView, R.id.dialog_message_primary);
        TextView secondaryMessage = ButterKnife.findById(dialogView, R.id.dialog_message);
        ImageView dialogIcon = ButterKnife.findById(dialogView, R.id.dialog_icon);


        title.setText(titleText);

        // A value of -1 means no icon, and the layout's default image stays.
        if (iconId != -1){
            dialogIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), iconId));
        }

        if (primaryMessageText != null) {
            primaryMessage.setText(primaryMessageText);
        } else {
            // Uses GONE rather than INVISIBLE, so the absent line takes no space.
            primaryMessage.setVisibility(View.GONE);
        }

        if (secondaryMessageText != null) {
            secondaryMessage.setText(secondaryMessageText);
        } else {
            secondaryMessage.setVisibility(View.GONE);
        }

        // No theme is passed here, so the activity's default alert theme applies.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);

        // The dialog is created before the listener below so that the click handler can capture
        // it.
        final AlertDialog dialog = builder.create();
        ButterKnife.findById(dialogView, R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing the Dialog also removes this DialogFragment, because DialogFragment
                // listens for its dialog's dismissal.
                dialog.dismiss();
            }
        });

        return dialog;
    }

}
