/*
 * Checks which usage events reach Answers, read back with Answers.getInstance().getLoggedEvents()
 * as strings of the form "name {attributes}". setUp selects a printer and sets a weblink URL, so
 * the dashboard's start/stop toggle is there to press. The tests cover reporting on, reporting off
 * and then switched on in settings, and a build whose version name marks it as a development
 * build. While nothing may be reported, Fabric.isInitialized() stays false.
 */
package com.zebra.bluetoothconnector;

import android.content.Intent;
import android.preference.Preference;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.zebra.bluetoothconnector.event.StopBluetoothConnectorServiceEvent;
import com.zebra.bluetoothconnector.settings.SettingsActivity;
import com.zebra.bluetoothconnector.settings.SettingsFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import io.fabric.sdk.android.Fabric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Usage events go to the reporting service only while reporting is on in a release build. */
@RunWith(RobolectricTestRunner.class)
public class ReportingTest {

    @Before
    public void setUp() {
        AppHost.reset();
        AppHost.installConnectionManager();
        AppHost.selectPrinter(AppHost.MAC_1, "Warehouse printer");
        // With a weblink URL set, the dashboard shows the start/stop toggle that the first test
        // clicks.
        AppHost.putSetting(R.string.PREF_KEY_WEBLINK_URL, "wss://localhost:8443/weblink/");
    }

    @Test
    public void showLogAndStartFromDashboardToggleAreReported() {
        MainActivity activity = AppHost.launch();
        shadowOf(activity).clickMenuItem(R.id.action_show_log);
        assertTrue(reported().contains("Show Log {}"));

        // The count is taken first because launching may already report Enabled; the test needs
        // exactly one more.
        int enabledBefore = count("Link State {State=Enabled}");
        // The stop event puts the dashboard in its stopped state, so the toggle click starts the
        // link.
        EventBus.getDefault().post(new StopBluetoothConnectorServiceEvent());   // the link was stopped
        activity.findViewById(R.id.toggleServiceBtn).performClick();
        AppHost.idle();
        assertEquals(enabledBefore + 1, count("Link State {State=Enabled}"));
    }

    @Test
    public void nothingIsReportedWhileOffAndTurningItOnInSettingsReportsAtOnce() {
        AppHost.putSetting(R.string.PREF_KEY_ERROR_REPORTING, false);
        MainActivity activity = AppHost.launch();
        shadowOf(activity).clickMenuItem(R.id.action_show_log);
        // Reporting off at launch keeps Fabric from initializing, so the menu click reports
        // nothing.
        assertFalse(Fabric.isInitialized());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent next = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        Preference reporting = fragment.findPreference(settings.getString(R.string.PREF_KEY_ERROR_REPORTING));
        // Calling the change listener with true does what switching it on does; the change itself
        // is reported at once, and so are later menu clicks.
        reporting.getOnPreferenceChangeListener().onPreferenceChange(reporting, true);
        assertTrue(reported().contains("Error Reporting {Enabled=true}"));

        shadowOf(activity).clickMenuItem(R.id.action_show_log);
        assertTrue(reported().contains("Show Log {}"));
    }

    @Test
    public void nothingIsReportedFromADevBuild() {
        // The version name the package manager reports for the app is changed before launch.
        shadowOf(AppHost.app().getPackageManager()).getInternalMutablePackageInfo(AppHost.app().getPackageName())
                .versionName = "1.0.DEV (ce6a204594d58a858478ae55c245b04c23b01aaf)";
        MainActivity activity = AppHost.launch();
        shadowOf(activity).clickMenuItem(R.id.action_show_log);
        assertFalse(Fabric.isInitialized());
    }

    private static List<String> reported() {
        List<String> events = new ArrayList<>();
        for (CustomEvent event : Answers.getInstance().getLoggedEvents()) {
            events.add(event.toString());
        }
        return events;
    }

    /**
     * Counts exact matches only, so events with other attributes don't count.
     */
    private static int count(String event) {
        int count = 0;
        for (String reported : reported()) {
            count += reported.equals(event) ? 1 : 0;
        }
        return count;
    }
}
