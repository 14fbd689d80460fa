/*
 * Drives MainActivity's options menu under Robolectric to check the log and About dialogs. The
 * first test starts the service from the dashboard, stops it with Disconnect, opens Show Log, and
 * requires the stop entry to come before the start entry in the text. The second test opens About
 * twice and expects only the second dialog to show, with the expected version and commit hash. It
 * then clicks the licences link once with an activity available for a view intent, and once with
 * activity checking on, which must give the no-browser dialog. Two helpers find a dialog fragment
 * by tag and read a TextView's text from a dialog.
 */
package com.zebra.bluetoothconnector;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.zebra.bluetoothconnector.UI.AboutDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The menu's Show log and About. */
@RunWith(RobolectricTestRunner.class)
public class ShowLogAboutTest {

    @Before
    public void setUp() {
        AppHost.reset();
        AppHost.installConnectionManager();
    }

    @Test
    public void showLogListsTheAppsEntriesNewestFirst() {
        AppHost.selectPrinter(AppHost.MAC_1, "Warehouse printer");
        AppHost.putSetting(R.string.PREF_KEY_WEBLINK_URL, "wss://localhost:8443/weblink/");
        MainActivity activity = AppHost.launch();       // the dashboard starts the service
        SystemClock.sleep(2000);                        // the next entry comes later
        activity.findViewById(R.id.disconnectButton).performClick();
        AppHost.idle();

        shadowOf(activity).clickMenuItem(R.id.action_show_log);
        AppHost.idle();
        String log = message(dialog(activity, "Show Log"), android.R.id.message);
        // indexOf gives -1 for a missing string, so the assertion needs both entries present with
        // the stop entry first. For example, stopping at 0 and starting at 40 passes; a log
        // listing start first fails.
        int stopping = log.indexOf(activity.getString(R.string.stopping_service));
        int starting = log.indexOf(activity.getString(R.string.starting_service));
        assertTrue(log, stopping >= 0 && starting > stopping);
    }

    @Test
    public void aboutShowsVersionAndHashAndOpensLicencesOrSaysNoBrowser() {
        MainActivity activity = AppHost.launch();
        shadowOf(activity).clickMenuItem(R.id.about_dialog);
        AppHost.idle();
        Dialog first = dialog(activity, AboutDialogFragment.TAG);
        // The dialog from the first click is kept so the test can check that it stops showing.
        shadowOf(activity).clickMenuItem(R.id.about_dialog);       // a second About replaces the first
        AppHost.idle();
        Dialog about = dialog(activity, AboutDialogFragment.TAG);
        assertFalse(first.isShowing());
        assertTrue(about.isShowing());
        assertEquals("Version 1.0.528", message(about, R.id.appVersion));
        assertEquals("ce6a204594d58a858478ae55c245b04c23b01aaf", message(about, R.id.appCommitHash));

        about.findViewById(R.id.openSourceLicenses).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // With activity checking on, Robolectric's shadow application throws when no activity
        // resolves the intent, so the next click takes the no-browser path.
        shadowOf(AppHost.app()).checkActivities(true);
        about.findViewById(R.id.openSourceLicenses).performClick();
        AppHost.idle();
        Dialog noBrowser = dialog(activity, "no_browser_installed_dialog");
        assertTrue(noBrowser.isShowing());
    }

    private static Dialog dialog(MainActivity activity, String tag) {
        // The cast assumes a DialogFragment with this tag exists; without one, findFragmentByTag
        // gives null and getDialog throws.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment.getDialog();
    }

    private static String message(Dialog dialog, int viewId) {
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }
}
