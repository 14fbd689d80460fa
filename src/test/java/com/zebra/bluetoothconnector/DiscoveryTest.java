/*
 * Exercises MainActivity's discovery tab under Robolectric against a connection manager installed
 * through AppHost, which supplies the printers, the radio state and connection events. Each test
 * resets AppHost, installs the manager and launches the activity. openDiscovery switches to the
 * tab, and awaitDiscovery holds until the swipe layout stops refreshing, so rows are only read
 * once a search is over. rows renders every adapter position to a "name MAC" string, so a whole
 * list, order included, is compared in one assertion. Selection is checked in the default shared
 * preferences and in the status tab's dashboard text.
 */
package com.zebra.bluetoothconnector;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ConnectionManagerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Discovering printers, selecting a discovered printer and auto-selecting a connected printer. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    /**
     * Only the first test adds these two, on top of MAC_1 and MAC_2, which
     * AppHost.installConnectionManager already supplies and which appear in every expected list
     * below.
     */
    private static final String MAC_0 = "AC:3F:A4:00:00:01";
    private static final String MAC_UNNAMED = "AC:3F:A4:20:00:00";

    @Before
    public void setUp() {
        // Runs before each test so settings, services and printers left by one test don't change
        // the next.
        AppHost.reset();
    }

    @Test
    public void discoveryListsPrintersSortedOnceAndRefreshListsAgain() {
        ConnectionManagerStandIn connectionManager = AppHost.installConnectionManager();
        // same name as MAC_2's but lower case and a lower MAC: name ignores case, then MAC decides
        connectionManager.addPrinter(MAC_0, "office printer", "XXQLJ0000001");
        // no friendly name: it sorts ahead of the named ones, whatever its MAC
        connectionManager.addPrinter(MAC_UNNAMED, "", "XXQLJ0000002");
        // setup() takes the activity through create, start and resume; the controller is kept
        // because the test later recreates the activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        DiscoveredPrinterListFragment list = openDiscovery(activity);
        awaitDiscovery(list);

        // both passes report every printer; each shows once
        assertEquals(Arrays.asList(" " + MAC_UNNAMED, "office printer " + MAC_0, "Office printer " + AppHost.MAC_2,
                "Warehouse printer " + AppHost.MAC_1), rows(list));
        // The status container is hidden once the list is showing results.
        assertEquals(View.GONE, activity.findViewById(R.id.statusContainer).getVisibility());

        // Dropping two printers before the refresh checks that a refresh replaces the list instead
        // of adding to it: only AppHost's two printers are left.
        connectionManager.dropPrinter(MAC_0);
        connectionManager.dropPrinter(MAC_UNNAMED);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getView();
        // The listener is read from SwipeRefreshLayout's private field "mListener" and called
        // directly, doing what a pull gesture would start.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        awaitDiscovery(list);
        assertEquals(Arrays.asList("Office printer " + AppHost.MAC_2, "Warehouse printer " + AppHost.MAC_1), rows(list));

        // the device is turned: the saved list comes back without a search, and a pull searches again
        controller.recreate();
        AppHost.idle();
        // The fragment is fetched again by tag, because the earlier reference belongs to the
        // activity that recreate() destroyed.
        list = (DiscoveredPrinterListFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag(DiscoveredPrinterListFragment.TAG);
        swipe = (SwipeRefreshLayout) list.getView();
        // Not refreshing right after recreation shows that no new search started; the rows come
        // from the saved list.
        assertFalse(swipe.isRefreshing());
        assertEquals(Arrays.asList("Office printer " + AppHost.MAC_2, "Warehouse printer " + AppHost.MAC_1), rows(list));
        // MAC_0 becomes findable again while MAC_UNNAMED stays dropped, so the next pull gives
        // three rows: MAC_0 plus AppHost's two.
        connectionManager.makeReachable(MAC_0);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        awaitDiscovery(list);
        assertEquals(3, rows(list).size());
    }

    @Test
    public void noPrintersShowsNoPrintersFound() {
        // A fresh instance, without the printers AppHost.installConnectionManager adds, so the
        // search finds nothing.
        new ConnectionManagerStandIn().installOnHost();
        DiscoveredPrinterListFragment list = openDiscovery(AppHost.launch());
        awaitDiscovery(list);

        assertTrue(rows(list).isEmpty());
        // The message lives in the list's empty view, which shows when the adapter has no rows.
        assertEquals("No printers found", ((TextView) list.getListView().getEmptyView()).getText().toString());
    }

    @Test
    public void radioOffAsksToTurnBluetoothOnAndNoEndsDiscovery() {
        // With the radio off, opening discovery asks through an alert instead of searching.
        AppHost.installConnectionManager().setRadioOff(true);
        DiscoveredPrinterListFragment list = openDiscovery(AppHost.launch());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bluetooth is off", shadowOf(dialog).getTitle().toString());
        // Declining must still end the refresh; if it didn't, awaitDiscovery would never see the
        // swipe stop.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        awaitDiscovery(list);
        assertEquals("No printers found", ((TextView) list.getListView().getEmptyView()).getText().toString());
    }

    @Test
    public void tappingAPrinterAndConfirmingSelectsItAndStartsTheService() {
        AppHost.installConnectionManager();
        AppHost.putSetting(R.string.PREF_KEY_WEBLINK_URL, "wss://weblink.example/ws");
        MainActivity activity = AppHost.launch();
        DiscoveredPrinterListFragment list = openDiscovery(activity);
        awaitDiscovery(list);

        // Position 1 is MAC_1: "Office printer" sorts before "Warehouse printer", so the warehouse
        // printer is second.
        row(list, 1).performClick();
        // Declining first shows that the tap alone stores nothing.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs().contains(activity.getString(R.string.PREF_KEY_PRINTER_MAC)));

        // Clearing earlier starts means the next started service can only come from the confirmed
        // selection.
        shadowOf(AppHost.app()).clearStartedServices();
        row(list, 1).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(AppHost.MAC_1, prefs().getString(activity.getString(R.string.PREF_KEY_PRINTER_MAC), null));
        assertEquals("Warehouse printer", prefs().getString(activity.getString(R.string.PREF_KEY_PRINTER_FRIENDLY_NAME), null));
        // After confirming, the activity goes back to the status tab, which shows the new
        // printer's dashboard.
        assertEquals(0, ((TabLayout) activity.findViewById(R.id.mainTabLayout)).getSelectedTabPosition());
        assertDashboard(activity, AppHost.MAC_1, "Warehouse printer");
        Intent started = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(BluetoothConnectorService.class.getName(), started.getComponent().getClassName());
        assertEquals(BluetoothConnectorService.START_BLUETOOTH_CONNECTOR_SERVICE_ACTION, started.getAction());
    }

    @Test
    public void connectedPrinterIsSelectedOnlyWithAutoSelectOn() {
        ConnectionManagerStandIn connectionManager = AppHost.installConnectionManager();
        MainActivity activity = AppHost.launch();
        ServiceController<BluetoothConnectorService> service = Robolectric.buildService(BluetoothConnectorService.class,
                new Intent(AppHost.app(), BluetoothConnectorService.class)
                        .setAction(BluetoothConnectorService.START_BLUETOOTH_CONNECTOR_SERVICE_ACTION));
        try {
            // Flags 0 and start id 1, as the system would pass for a first start.
            service.create().startCommand(0, 1);
            // let the service's first connect (nothing selected: it fails) finish before a printer connects
            shadowOf(ReflectionHelpers.<Looper>getField(service.get(), "mServiceLooper")).idle();
            // Runs the main looper too, so work posted back from the service has completed.
            AppHost.idle();

            // With auto-select off, a printer connecting leaves the selection empty.
            connectionManager.connectPrinter(AppHost.MAC_1);
            AppHost.idle();
            assertFalse(prefs().contains(activity.getString(R.string.PREF_KEY_PRINTER_MAC)));

            // The same printer connects again after the setting is on; now it is stored, and its
            // name comes from the connection manager's record for MAC_1.
            AppHost.putSetting(R.string.PREF_KEY_BTWEDGE_AUTO_SELECT_PRINTER, true);
            connectionManager.connectPrinter(AppHost.MAC_1);
            AppHost.idle();
            assertEquals(AppHost.MAC_1, prefs().getString(activity.getString(R.string.PREF_KEY_PRINTER_MAC), null));
            assertDashboard(activity, AppHost.MAC_1, "Warehouse printer");
        } finally {
            // Destroys the service even when an assertion fails, so it doesn't outlive the test.
            AppHost.destroyService(service);
        }
    }

    /**
     * Selects tab index 1 and idles so the fragment transaction has run before the fragment is
     * looked up by tag.
     */
    private static DiscoveredPrinterListFragment openDiscovery(MainActivity activity) {
        ((TabLayout) activity.findViewById(R.id.mainTabLayout)).getTabAt(1).select();
        AppHost.idle();
        return (DiscoveredPrinterListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(DiscoveredPrinterListFragment.TAG);
    }

    /** Until the list stops refreshing: the second pass has finished (or discovery was ended). */
    private static void awaitDiscovery(DiscoveredPrinterListFragment list) {
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getView();
        // Waits through AppHost.waitFor, bounded by AppHost.WAIT_MS, until the condition holds;
        // the label names what was awaited.
        AppHost.waitFor("discovery to finish", AppHost.WAIT_MS, () -> !swipe.isRefreshing());
    }

    private static View row(DiscoveredPrinterListFragment list, int position) {
        // Asks the adapter for a new view (null convertView) at the position, so any row can be
        // read or clicked without scrolling the list.
        return list.getListAdapter().getView(position, null, list.getListView());
    }

    /** The rows as shown: "name MAC". */
    private static List<String> rows(DiscoveredPrinterListFragment list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = row(list, i);
            // Name and MAC are joined by one space, so an unnamed printer gives a leading space,
            // e.g. " AC:3F:A4:20:00:00".
            rows.add(((TextView) row.findViewById(R.id.friendlyName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.macAddress)).getText());
        }
        return rows;
    }

    private static void confirm(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppHost.idle();
    }

    private static void assertDashboard(MainActivity activity, String mac, String name) {
        assertEquals(mac, ((TextView) activity.findViewById(R.id.dashboardMacAddress)).getText().toString());
        assertEquals(name, ((TextView) activity.findViewById(R.id.dashboardPrinterFriendlyName)).getText().toString());
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppHost.app());
    }
}
