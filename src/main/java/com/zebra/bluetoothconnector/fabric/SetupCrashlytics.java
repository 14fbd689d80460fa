/*
 * Decides whether to start Fabric with Crashlytics. It reads the error-reporting preference, which
 * defaults to on when unset, and parses the app version. Setup is skipped if reporting is off or
 * the iterative version part contains DEV.
 */
package com.zebra.bluetoothconnector.fabric;

import android.content.Context;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.zebra.bluetoothconnector.R;
import com.zebra.bluetoothconnector.versioning.AppVersioningHelper;

import io.fabric.sdk.android.Fabric;

import java.util.Map;

public class SetupCrashlytics {
    public static void setupCrashlytics(Context context) {
        // Tell Fabric to ignore crash logging if dev build or user purposely turned it off
        boolean userWantsLogging = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.PREF_KEY_ERROR_REPORTING), true);
        boolean ignoreFabric = !userWantsLogging;

        Map<String, String> versionInfo = AppVersioningHelper.parseVersionInfo(AppVersioningHelper.getApplicationVersion(context));
        // With an empty map the version check is skipped and only the preference decides.
        if (!versionInfo.isEmpty()) {
            // The |= keeps a true from the preference; a preference of true with an iterative part
            // containing DEV still turns setup off.
            ignoreFabric |= versionInfo.get(AppVersioningHelper.VERSION_ITERATIVE_KEY).contains("DEV");
        }

        // Fabric.with is called only here, so when ignoreFabric is true this method initializes no
        // crash reporting.
        if (!ignoreFabric) {
            Fabric.with(context, new Crashlytics());
        }
    }
}
