package com.zebra.bluetoothconnector;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Simple class for checking whether a package is installed.
 */

public class PackageHelper {
    private final static String TAG = PackageHelper.class.getName();

    /**
     * Returns whether or not a package is installed.
     * @param packagename Name of the package to check
     * @return Whether or not the package is in the system.
     */
    public static boolean isAppInstalled(Activity activity, String packagename) {
        // Lookup failure means not installed. The returned PackageInfo is discarded, so the flags
        // only affect what the lookup fetches.
        PackageManager pm = activity.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_PERMISSIONS | PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return installed;
    }
}
