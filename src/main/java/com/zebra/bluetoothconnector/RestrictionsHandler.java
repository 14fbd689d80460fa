/*
 * Copies managed app restrictions into the app's default SharedPreferences.
 * startListeningForUpdates applies the current restrictions once and then registers a receiver
 * that reapplies them whenever the system broadcasts a restrictions change.
 * stopListeningForUpdates unregisters that receiver. Each restriction key maps to one preference
 * key held in a string resource, and only keys present in the restrictions bundle are written. On
 * API levels below Lollipop, neither starting nor processing does anything.
 */
package com.zebra.bluetoothconnector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

public class RestrictionsHandler {
    private static final String TAG = RestrictionsHandler.class.getName();

    private Context myContext;
    /**
     * This field is null until startListeningForUpdates registers a receiver, and it is null again
     * after stopListeningForUpdates.
     */
    private BroadcastReceiver restrictionsReceiver;

    public RestrictionsHandler(Context passedContext) {
        myContext = passedContext;
    }

    public void startListeningForUpdates () {
        // App restrictions are supported in Lollipop or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // First be sure to update the settings actual values with any settings that have been set
            // by app restrictions
            processChangedRestrictions();

            // Now set up a receiver, so we will know when the app restrictions change
            final IntentFilter restrictionsFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
            // The receiver re-reads the whole restrictions bundle on each broadcast; the intent's
            // contents are not used.
            restrictionsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    processChangedRestrictions();
                }
            };
            Log.i(TAG, "Registering restrictionsReceiver="+restrictionsReceiver.hashCode());
            // A registration failure is only logged. The field still holds the receiver, so a
            // later stop will try to unregister it and log that exception too.
            try {
                myContext.registerReceiver(restrictionsReceiver, restrictionsFilter);
            } catch (Exception e) {
                Log.d(TAG, "Exception registering: " + e.getLocalizedMessage());
            }

        }
    }

    private void processChangedRestrictions () {
        // App restrictions are supported in Lollipop or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RestrictionsManager myRestrictionsMgr = (RestrictionsManager) myContext.getSystemService(Context.RESTRICTIONS_SERVICE);
            // Example: if the bundle holds only autoStartOnReboot=true, only the connect-on-reboot
            // preference is set to true, and every other preference keeps its current value.
            Bundle appRestrictions = myRestrictionsMgr.getApplicationRestrictions();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(myContext);
            Log.i(TAG, "Checking for restrictions updates...");
            copyBool(appRestrictions, sharedPref, "autoStartOnReboot",
                    R.string.PREF_KEY_BTWEDGE_CONNECT_ON_REBOOT);
            copyBool(appRestrictions, sharedPref, "autoSelectConnectedPrinters",
                    R.string.PREF_KEY_BTWEDGE_AUTO_SELECT_PRINTER);
            copyString(appRestrictions, sharedPref, "weblinkServerURL", R.string.PREF_KEY_WEBLINK_URL);
            copyBool(appRestrictions, sharedPref, "useProxyServer",
                    R.string.PREF_KEY_WEBLINK_PROXY_ENABLED);
            copyString(appRestrictions, sharedPref, "proxyServerURL", R.string.PREF_KEY_WEBLINK_PROXY);
            copyBool(appRestrictions, sharedPref, "enableAuthentication", R.string.PREF_KEY_AUTHENTICATION_1_ENABLED);
            copyString(appRestrictions, sharedPref, "authenticationUsername", R.string.PREF_KEY_AUTHENTICATION_1_USERNAME);
            copyString(appRestrictions, sharedPref, "authenticationPassword", R.string.PREF_KEY_AUTHENTICATION_1_PASSWORD);
            copyBool(appRestrictions, sharedPref, "enableAnonymousErrorReporting", R.string.PREF_KEY_ERROR_REPORTING);
        }
    }

    private void copyBool(Bundle appRestrictions, SharedPreferences sharedPref, String restrictionKey, int preferenceId) {
        if (appRestrictions.containsKey(restrictionKey)) {
            Log.i(TAG, "Found '"+restrictionKey+"' in restrictions bundle value is: "+appRestrictions.getBoolean(restrictionKey));
            // commit() writes synchronously, once per key. If the key is absent, the preference is
            // left untouched rather than reset.
            sharedPref.edit().putBoolean(myContext.getString(preferenceId), appRestrictions.getBoolean(restrictionKey)).commit();
        }
    }

    private void copyString(Bundle appRestrictions, SharedPreferences sharedPref, String restrictionKey, int preferenceId) {
        if (appRestrictions.containsKey(restrictionKey)) {
            // The value is not logged, since string restrictions may hold credentials
            Log.i(TAG, "Found '"+restrictionKey+"' in restrictions bundle");
            // A string restriction replaces the stored preference as-is, including a null value if
            // the bundle maps the key to null.
            sharedPref.edit().putString(myContext.getString(preferenceId), appRestrictions.getString(restrictionKey)).commit();
        }
    }

    public void stopListeningForUpdates () {
        // stop listening for app restrictions changes
        if (restrictionsReceiver != null) {
            Log.i(TAG, "Unregistering restrictionsReceiver="+restrictionsReceiver.hashCode());
            try {
                myContext.unregisterReceiver(restrictionsReceiver);
            } catch (Exception e) {
                Log.d(TAG, "Exception unregistering: " + e.getLocalizedMessage());
            }
            // The field is cleared even if unregistering threw, so a second stop call only logs
            // that nothing is registered.
            restrictionsReceiver = null;
        } else {
            Log.i(TAG, "No restrictionsReceiver to unregister");
        }
    }
}
