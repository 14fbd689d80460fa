/*
 * Checks what MainActivity's status tab shows for each state of the connection manager: bound,
 * installed but not bindable, not installed, or held up by its permissions, plus the selected
 * printer's dashboard. Each test resets AppHost, sets up the package manager or settings,
 * launches, and reads texts through the text helper. Dialogs come from ShadowAlertDialog and
 * opened activities from the activity's shadow, so a test checks both what is shown and where a
 * button leads.
 */
package com.zebra.bluetoothconnector;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ConnectionManagerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen and the status tab's states, and Connection Manager's permissions. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() {
        // Runs before each test so one test's packages and settings can't show in the next.
        AppHost.reset();
    }

    @Test
    public void launchShowsTitleTabsAndNoPrinterSelected() {
        AppHost.installConnectionManager();
        MainActivity activity = AppHost.launch();

        assertEquals("Bluetooth Connector", String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()));
        TabLayout tabs = activity.findViewById(R.id.mainTabLayout);
        // Exactly two tabs, with Status at index 0 selected at launch.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Status", String.valueOf(tabs.getTabAt(0).getText()));
        assertEquals("Discovery", String.valueOf(tabs.getTabAt(1).getText()));
        assertEquals(0, tabs.getSelectedTabPosition());
        assertTrue(activity.findViewById(R.id.noPrinterSelectedText).isShown());
    }

    @Test
    public void selectedPrinterShowsItsDashboard() {
        AppHost.installConnectionManager();
        AppHost.selectPrinter(AppHost.MAC_1, "Warehouse printer");
        MainActivity activity = AppHost.launch();

        assertEquals(AppHost.MAC_1, text(activity, R.id.dashboardMacAddress));
        assertEquals("Warehouse printer", text(activity, R.id.dashboardPrinterFriendlyName));
        // no weblink URL: the start/stop button is hidden, and its word with it
        assertFalse(activity.findViewById(R.id.toggleServiceBtn).isShown());
        assertFalse(activity.findViewById(R.id.toggleServiceLabel).isShown());
    }

    @Test
    public void installedButNotBoundShowsNoConnectionManager() {
        // Only the package is installed and its service is declared unbindable, so the bind fails
        // and the error header shows.
        ConnectionManagerStandIn.installPackage();
        shadowOf(AppHost.app()).declareComponentUnbindable(ConnectionManagerStandIn.SERVICE);
        MainActivity activity = AppHost.launch();

        assertEquals(activity.getString(R.string.no_connection_manager_header), text(activity, R.id.errorHeadline));
    }

    @Test
    public void missingConnectionManagerLinksToWebsiteOrPlayStore() {
        // Nothing installed: the link goes to a website over https, the store name says so, and a
        // click opens an ACTION_VIEW intent.
        MainActivity activity = AppHost.launch();
        assertEquals("Connection Manager missing", text(activity, R.id.errorHeadline));
        assertEquals("Vendor website", text(activity, R.id.storeName));
        activity.findViewById(R.id.downloadLink).performClick();
        Intent website = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("https", website.getData().getScheme());

        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        playStore.applicationInfo = new ApplicationInfo();
        playStore.applicationInfo.packageName = playStore.packageName;
        playStore.applicationInfo.nonLocalizedLabel = "Google Play Store";
        // With a package installed under the Play Store's package name, a new launch names Google
        // Play and the link becomes a market URI for the connection manager's package.
        shadowOf(AppHost.app().getPackageManager()).installPackage(playStore);
        activity = AppHost.launch();
        assertEquals("Google Play", text(activity, R.id.storeName));
        activity.findViewById(R.id.downloadLink).performClick();
        assertEquals(Uri.parse("market://details?id=com.zebra.connectionmanager"),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void permissionNotGrantedAsksToOpenConnectionManager() {
        // The permission passed here sets up a state in which the launched activity asks to open
        // the manager.
        AppHost.installConnectionManager(ConnectionManagerStandIn.REQUESTED_PERMISSIONS[2]);
        // not bound either: that error shows first, and the permission error then takes its place
        shadowOf(AppHost.app()).declareComponentUnbindable(ConnectionManagerStandIn.SERVICE);
        MainActivity activity = AppHost.launch();
        assertEquals(activity.getString(R.string.no_connection_manager_header), text(activity, R.id.errorHeadline));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Open Connection Manager", String.valueOf(shadowOf(alert).getTitle()));

        // The positive button opens the manager's launcher with START_FROM_CONNECTOR set to true.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectionManagerStandIn.LAUNCHER, opened.getComponent());
        assertTrue(opened.getBooleanExtra("START_FROM_CONNECTOR", false));

        // On a second launch the negative button is pressed, and the error headline changes to ask
        // the user to open the manager.
        activity = AppHost.launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertEquals("Please open Connection Manager", text(activity, R.id.errorHeadline));
        assertEquals(activity.getString(R.string.please_open_connection_manager_summary), text(activity, R.id.errorDescription));
    }

    @Test
    public void launchedFromConnectionManagerSkipsThePermissionCheck() {
        // The same kind of setup as above, but the launch intent carries START_FROM_CONNECTOR
        // true, so no alert may appear.
        AppHost.installConnectionManager(ConnectionManagerStandIn.REQUESTED_PERMISSIONS[0]);
        Robolectric.buildActivity(MainActivity.class,
                new Intent(AppHost.app(), MainActivity.class).putExtra("START_FROM_CONNECTOR", true)).setup();
        AppHost.idle();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
