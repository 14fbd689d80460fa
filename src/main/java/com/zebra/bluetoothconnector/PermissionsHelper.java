package com.zebra.bluetoothconnector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.zebra.bluetoothconnector.event.OpenConnectionManagerPermissionEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Helper class for handling permission requests.  Currently only applies to ConnectionManager.
 */

public class PermissionsHelper {
    // Private member variables
    private AlertDialog permissionAlert = null;

    public PermissionsHelper() {
    }

    /**
     * Does a getPackage of ConnectionManager and checks the permissions if present.
     * @param activity Android Activity to use to get the PackageManager
     * @return Returns whether ConnectionManager is installed.
     */

    public boolean isConnectionManagerInstalled(final Activity activity) {
        PackageManager pm = activity.getPackageManager();
        boolean installed = false;
        try {
            // Permissions are checked only when the package resolves. An uninstalled package skips
            // the check and returns false.
            final PackageInfo packageInfo = pm.getPackageInfo("com.zebra.connectionmanager", PackageManager.GET_PERMISSIONS | PackageManager.GET_ACTIVITIES);
            checkConnectionManagerPermissions(activity, packageInfo);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return installed;
    }

    /**
     * Checks a PackageInfo for ConnectionManager's runtime permissions.  If it's launched from ConnectionManager
     * then no check is needed.
     * @param activity Android Activity object to use in case the permission alert needs to be shown.
     * @param packageInfo PackageInfo for ConnectionManager.
     */

    private void checkConnectionManagerPermissions(final Activity activity, final PackageInfo packageInfo) {
        // If we are launched from ConnectionManager, then skip the permission check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !GlobalVariables.getInstance().isLaunchedFromConnector()) {
            // Clear out any alerts that might still exist
            if (permissionAlert != null) {
                // Only one permission alert is kept; a stale one is dismissed before re-checking.
                permissionAlert.dismiss();
                permissionAlert = null;
            }
            boolean itsOk = true;
            String[] perms = packageInfo.requestedPermissions;
            // requestedPermissionsFlags is parallel to requestedPermissions, so index i describes
            // the same permission in both. Any ungranted permission other than USB_PERMISSION
            // fails the check.
            for (int i=0; i<perms.length; i++) {
                if (((packageInfo.requestedPermissionsFlags[i]& PackageInfo.REQUESTED_PERMISSION_GRANTED) != PackageInfo.REQUESTED_PERMISSION_GRANTED) && (!packageInfo.requestedPermissions[i].contentEquals("android.permission.USB_PERMISSION"))) {
                    itsOk = false;
                    break;
                }
            }
            if (!itsOk) {
                showPermissionAlert(activity);
            }
        }
    }

    /**
    * Shows an alert asking the user to go to ConnectionManager and grant permissions.
     */

    private void showPermissionAlert(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable, so the user must pick OK or Cancel and one of the two handlers always
        // runs.
        permissionAlert = builder
                .setTitle(activity.getString(R.string.open_connection_manager))
                .setMessage(activity.getString(R.string.open_connection_manager_alert_text))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        // The START_FROM_CONNECTOR extra tells ConnectionManager it was opened
                        // from here. NEW_TASK starts it in its own task.
                        final Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage("com.zebra.connectionmanager");
                        Bundle extras = new Bundle();
                        extras.putBoolean("START_FROM_CONNECTOR", true);
                        launchIntent.putExtras(extras);
                        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(launchIntent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Post an event which the main Activity can register for and display something informative
                        EventBus.getDefault().post(new OpenConnectionManagerPermissionEvent());
                    }
                })
                .setCancelable(false)
                .show();
    }
}
