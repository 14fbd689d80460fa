/*
 * Robolectric tests for autostart on boot and for managed configuration. Each test starts from
 * AppHost.reset(), which clears the app's statics and installs an empty restrictions bundle. The
 * boot tests send BOOT_COMPLETED and check which service start the app requested. The restriction
 * tests set a bundle, launch MainActivity, and compare the stored preferences with the managed
 * values.
 */
package com.zebra.bluetoothconnector;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Autostart on boot and managed configuration. */
@RunWith(RobolectricTestRunner.class)
public class BootRestrictionsTest {

    @Before
    public void setUp() {
        AppHost.reset();
    }

    @Test
    public void bootWithSelectedPrinterStartsTheService() {
        // With a printer selected, booting must request the connector service with its start
        // action.
        AppHost.selectPrinter(AppHost.MAC_1, "Warehouse printer");
        Intent started = boot();
        assertEquals(BluetoothConnectorService.class.getName(), started.getComponent().getClassName());
        assertEquals(BluetoothConnectorService.START_BLUETOOTH_CONNECTOR_SERVICE_ACTION, started.getAction());
    }

    @Test
    public void bootStartsNothingWithoutPrinterOrWithConnectOnRebootOff() {
        // No printer is stored after reset, so booting must start nothing.
        assertNull(boot());

        AppHost.reset();                                    // the next boot is a new process
        AppHost.selectPrinter(AppHost.MAC_1, "Warehouse printer");
        // The printer is selected again, so only the switched-off setting can keep the service
        // from starting.
        AppHost.putSetting(R.string.PREF_KEY_BTWEDGE_CONNECT_ON_REBOOT, false);
        assertNull(boot());
    }

    @Test
    public void restrictionsApplyAtStartAndOnChangeLeavingAbsentKeysAlone() {
        AppHost.installConnectionManager();
        // The proxy is a user value with no key in the bundle, so it must survive both rounds of
        // applying restrictions.
        AppHost.putSetting(R.string.PREF_KEY_WEBLINK_PROXY, "http://user-proxy.test:3128");
        Bundle restrictions = new Bundle();
        restrictions.putBoolean("autoStartOnReboot", false);
        restrictions.putString("weblinkServerURL", "wss://managed.test/weblink/");
        AppHost.setRestrictions(restrictions);

        AppHost.launch();
        // The fallback true makes the check fail if the preference was never written.
        assertFalse(prefs().getBoolean(AppHost.app().getString(R.string.PREF_KEY_BTWEDGE_CONNECT_ON_REBOOT), true));
        assertEquals("wss://managed.test/weblink/", setting(R.string.PREF_KEY_WEBLINK_URL));
        assertEquals("http://user-proxy.test:3128", setting(R.string.PREF_KEY_WEBLINK_PROXY));

        // The same bundle is changed and installed again; only the broadcast below makes the app
        // read it anew.
        restrictions.putString("weblinkServerURL", "wss://changed.test/weblink/");
        AppHost.setRestrictions(restrictions);
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        // Runs the broadcast receiver on the main looper before the checks.
        AppHost.idle();
        assertEquals("wss://changed.test/weblink/", setting(R.string.PREF_KEY_WEBLINK_URL));
        assertEquals("http://user-proxy.test:3128", setting(R.string.PREF_KEY_WEBLINK_PROXY));
    }

    @Test
    public void schemaOffersTheNineKeysTypedAsTheAppReadsThem() {
        // Reads the restriction schema that the app's manifest declares.
        RestrictionsManager manager = (RestrictionsManager) AppHost.app().getSystemService(Context.RESTRICTIONS_SERVICE);
        List<RestrictionEntry> schema = manager.getManifestRestrictions(AppHost.app().getPackageName());
        Bundle restrictions = new Bundle();
        for (RestrictionEntry entry : schema) {
            if (entry.getType() == RestrictionEntry.TYPE_BOOLEAN) {
                // Each boolean gets the opposite of its declared default, so a matching preference
                // can only come from the restriction and not from a default.
                restrictions.putBoolean(entry.getKey(), !entry.getSelectedState());
            } else {
                // Any entry that is neither boolean nor string fails here, named by its key.
                assertEquals(entry.getKey(), RestrictionEntry.TYPE_STRING, entry.getType());
                // Each string is unique to its key, e.g. "managed weblinkServerURL", so a value
                // written to the wrong preference does not match.
                restrictions.putString(entry.getKey(), "managed " + entry.getKey());
            }
        }
        AppHost.setRestrictions(restrictions);
        AppHost.installConnectionManager();
        AppHost.launch();

        Object[][] expected = {
                {"autoStartOnReboot", R.string.PREF_KEY_BTWEDGE_CONNECT_ON_REBOOT},
                {"autoSelectConnectedPrinters", R.string.PREF_KEY_BTWEDGE_AUTO_SELECT_PRINTER},
                {"weblinkServerURL", R.string.PREF_KEY_WEBLINK_URL},
                {"useProxyServer", R.string.PREF_KEY_WEBLINK_PROXY_ENABLED},
                {"proxyServerURL", R.string.PREF_KEY_WEBLINK_PROXY},
                {"enableAuthentication", R.string.PREF_KEY_AUTHENTICATION_1_ENABLED},
                {"authenticationUsername", R.string.PREF_KEY_AUTHENTICATION_1_USERNAME},
                {"authenticationPassword", R.string.PREF_KEY_AUTHENTICATION_1_PASSWORD},
                {"enableAnonymousErrorReporting", R.string.PREF_KEY_ERROR_REPORTING}};
        // With the containsKey check below, this ties the schema to nine entries with each
        // expected key among them.
        assertEquals(expected.length, schema.size());
        for (Object[] key : expected) {
            assertTrue((String) key[0], restrictions.containsKey((String) key[0]));
            // getAll returns each value with its stored type, so a boolean restriction saved as a
            // string fails this equality.
            assertEquals((String) key[0], restrictions.get((String) key[0]),
                    prefs().getAll().get(AppHost.app().getString((Integer) key[1])));
        }
    }

    /** Delivers BOOT_COMPLETED as the system does; returns the service the app then started, if any. */
    private static Intent boot() {
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle();
        // getNextStartedService returns null when the app requested no start.
        return shadowOf(AppHost.app()).getNextStartedService();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppHost.app());
    }

    private static String setting(int keyId) {
        // Returns null when the key was never stored.
        return prefs().getString(AppHost.app().getString(keyId), null);
    }
}
