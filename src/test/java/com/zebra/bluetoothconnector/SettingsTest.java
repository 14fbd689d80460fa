/*
 * Opens SettingsActivity the way the main menu does: setUp launches MainActivity, clicks the
 * settings item, checks the started intent and builds the settings activity from it. The activity
 * and its SettingsFragment are kept in fields for the tests. Preferences are driven by calling
 * their change listeners or onPreferenceTreeClick directly. Results are checked in the default
 * shared preferences, in SelectedPrinterManager and in the dialogs shown. pref and stored look up
 * a preference and a stored string by the string resource of its key.
 */
package com.zebra.bluetoothconnector;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.zebra.bluetoothconnector.UI.NoticeDialog;
import com.zebra.bluetoothconnector.comm.SelectedPrinterManager;
import com.zebra.bluetoothconnector.settings.SettingsActivity;
import com.zebra.bluetoothconnector.settings.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SettingsActivity settings;
    private SettingsFragment fragment;

    @Before
    public void setUp() {
        AppHost.reset();
        AppHost.installConnectionManager();
        MainActivity main = AppHost.launch();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        fragment = (SettingsFragment) settings.getFragmentManager().findFragmentByTag(SettingsFragment.TAG);
    }

    @Test
    public void menuOpensSettingsWhoseSubScreensOpenAndUpReturns() {
        // The MAC preference sits on the root screen, so finding it shows the root is displayed.
        assertNotNull(pref(R.string.PREF_KEY_PRINTER_MAC));
        // Each row: sub-screen key, a preference key found only inside it, and the action bar
        // title expected there.
        String[][] subScreens = {
                {"weblink_url_preferences", settings.getString(R.string.PREF_KEY_WEBLINK_URL), "Weblink URL"},
                {"proxy_server_preferences", settings.getString(R.string.PREF_KEY_WEBLINK_PROXY), "Proxy server"},
                {"authentication_entries_preferences",
                        settings.getString(R.string.PREF_KEY_AUTHENTICATION_1_PASSWORD), "Authentication"}};
        for (String[] subScreen : subScreens) {
            assertTrue(fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(),
                    fragment.findPreference(subScreen[0])));
            assertNotNull(subScreen[0], fragment.findPreference(subScreen[1]));
            // Inside a sub-screen the root's preferences aren't found, so the fragment shows the
            // sub-screen alone.
            assertNull(pref(R.string.PREF_KEY_PRINTER_MAC));
            assertEquals(subScreen[2], settings.getSupportActionBar().getTitle());

            // Up from a sub-screen returns to the root inside the same activity and starts
            // nothing; only Up from the root starts MainActivity.
            shadowOf(settings).clickMenuItem(android.R.id.home);
            assertNotNull(pref(R.string.PREF_KEY_PRINTER_MAC));
            assertNull(shadowOf(settings).getNextStartedActivity());
        }
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void printerMacTakesThreeFormatsAsColonSeparatedAndRejectsOthers() {
        Preference mac = pref(R.string.PREF_KEY_PRINTER_MAC);
        for (String entered : new String[]{"aabbccddeeff", "aa-bb-cc-dd-ee-ff", "aabb.ccdd.eeff"}) {
            // MAC_1 is selected again each round, so every format has to overwrite it.
            AppHost.selectPrinter(AppHost.MAC_1, "Warehouse printer");
            // The listener returns false for all three formats, so the raw text is not saved as
            // entered; what is stored is the colon form "AA:BB:CC:DD:EE:FF", and the selected
            // printer takes it too.
            assertFalse(mac.getOnPreferenceChangeListener().onPreferenceChange(mac, entered));
            AppHost.idle();
            assertEquals(entered, "AA:BB:CC:DD:EE:FF", stored(R.string.PREF_KEY_PRINTER_MAC));
            assertEquals(entered, "AA:BB:CC:DD:EE:FF",
                    SelectedPrinterManager.getSelectedPrinter(settings).getMacAddress());
            assertNull(entered, ShadowAlertDialog.getLatestAlertDialog());
        }

        // "xyz" brings up the invalid MAC alert and leaves the value from the last round in place.
        mac.getOnPreferenceChangeListener().onPreferenceChange(mac, "xyz");
        assertEquals("Invalid MAC address", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("AA:BB:CC:DD:EE:FF", stored(R.string.PREF_KEY_PRINTER_MAC));
    }

    @Test
    public void weblinkUrlWithSpaceIsRefusedAndChangeWhileOnlineAsksToRestart() {
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(),
                fragment.findPreference("weblink_url_preferences"));
        Preference url = pref(R.string.PREF_KEY_WEBLINK_URL);

        // A space makes the URL invalid, so the listener refuses it and shows an alert.
        assertFalse(url.getOnPreferenceChangeListener().onPreferenceChange(url, "wss://host.test/a b"));
        assertEquals("Invalid URL", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // while online the restart dialog decides: cancel keeps the URL and the link, OK stores it as entered
        GlobalVariables.getInstance().setWeblinkStatus(WeblinkStatus.ONLINE);
        String before = stored(R.string.PREF_KEY_WEBLINK_URL);
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            // onClick, called by reflection, opens the EditTextPreference's dialog as a tap would;
            // the text is then committed with that dialog's own positive button.
            ReflectionHelpers.callInstanceMethod(url, "onClick");
            ((EditTextPreference) url).getEditText().setText("wss://Host.test/Weblink/");
            ((AlertDialog) ((EditTextPreference) url).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.idle();
            // The restart question comes up because the weblink status was set to ONLINE.
            AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Restart weblink connection", shadowOf(restart).getTitle());
            restart.getButton(button).performClick();
            AppHost.idle();
            if (button == DialogInterface.BUTTON_NEGATIVE) {
                assertEquals(before, stored(R.string.PREF_KEY_WEBLINK_URL));
                assertEquals(WeblinkStatus.ONLINE, GlobalVariables.getInstance().getWeblinkStatus());
            }
        }
        // After the positive round, the URL is stored exactly as entered, upper-case letters
        // included.
        assertEquals("wss://Host.test/Weblink/", stored(R.string.PREF_KEY_WEBLINK_URL));
    }

    @Test
    public void turningErrorReportingOffShowsNotice() {
        Preference reporting = pref(R.string.PREF_KEY_ERROR_REPORTING);
        // Turning reporting off is accepted, and after idling a NoticeDialog tagged
        // "notice_dialog" is showing.
        assertTrue(reporting.getOnPreferenceChangeListener().onPreferenceChange(reporting, false));
        AppHost.idle();
        DialogFragment notice = (DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("notice_dialog");
        assertTrue(notice instanceof NoticeDialog);
        assertTrue(notice.getDialog().isShowing());
    }

    private Preference pref(int keyId) {
        // Looks the preference up by the string resource of its key; null when the current screen
        // doesn't contain it.
        return fragment.findPreference(settings.getString(keyId));
    }

    private String stored(int keyId) {
        // Reads the stored string for the key; null when nothing is stored.
        return PreferenceManager.getDefaultSharedPreferences(settings).getString(settings.getString(keyId), null);
    }
}
