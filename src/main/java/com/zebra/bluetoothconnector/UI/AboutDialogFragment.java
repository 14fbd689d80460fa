/*
 * Builds the About dialog. It inflates a layout, fills a version line and a commit hash from the
 * app's version name as split by AppVersioningHelper, and adds a link that opens a licenses page
 * in a browser. onCreateDialog does all the work, and the inflated view is handed to the returned
 * AlertDialog. If no app can open the link, an error dialog is shown through ErrorDialogHelper
 * instead. The Dismiss button closes the whole fragment.
 */
package com.zebra.bluetoothconnector.UI;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.zebra.bluetoothconnector.R;
import com.zebra.bluetoothconnector.versioning.AppVersioningHelper;

import java.util.Map;

public class AboutDialogFragment extends DialogFragment{
    /**
     * Holds the fully qualified class name, for use as a tag with a FragmentManager.
     */
    public static final String TAG = AboutDialogFragment.class.getName();

    @NonNull
    @Override
    public Dialog onCreateDialog(@NonNull Bundle savedInstanceState) {
        View aboutDialogView = View.inflate(getActivity(), R.layout.about_dialog, null);
        TextView version = (TextView) aboutDialogView.findViewById(R.id.appVersion);
        TextView commitHash = (TextView) aboutDialogView.findViewById(R.id.appCommitHash);
        String androidVersionName = AppVersioningHelper.getApplicationVersion(getActivity());
        // An empty map leaves both text views with their layout text; both checks below test for
        // this.
        Map<String, String> versionInfo = AppVersioningHelper.parseVersionInfo(androidVersionName);

        if (version != null && !versionInfo.isEmpty()) {
            // With major "1", minor "2" and iterative "3", the text is the about_version label
            // followed by " 1.2.3". A missing key prints "null" in its place.
            version.setText(String.format("%s %s.%s.%s", getString(R.string.about_version),
                    versionInfo.get(AppVersioningHelper.VERSION_MAJOR_KEY), versionInfo.get(AppVersioningHelper.VERSION_MINOR_KEY),
                    versionInfo.get(AppVersioningHelper.VERSION_ITERATIVE_KEY)));
        }

        if (commitHash != null && !versionInfo.isEmpty()) {
            commitHash.setText(versionInfo.get(AppVersioningHelper.VERSION_HASH_KEY));
        }

        TextView openSourceLicenses = (TextView) aboutDialogView.findViewById(R.id.openSourceLicenses);
        openSourceLicenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.printer-vendor.example/legal"));
                try {
                    // startActivity throws ActivityNotFoundException when no installed app handles
                    // the VIEW intent; that case is caught below.
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    // The error dialog uses a fixed tag, and the helper removes any earlier dialog
                    // under that tag. A second failed tap therefore replaces the first dialog
                    // rather than stacking another.
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    ErrorDialogHelper.displayErrorDialog(fm, "no_browser_installed_dialog",
                            getString(R.string.za_no_browser_title), getString(R.string.za_no_browser_message));
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setView(aboutDialogView)
                .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Dismisses the fragment rather than only the dialog, so the
                        // FragmentManager drops it as well.
                        dismiss();
                    }
                });


        return builder.create();
    }
}
