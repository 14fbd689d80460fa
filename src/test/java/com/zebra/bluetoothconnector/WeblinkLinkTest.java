/*
 * Runs the app and BluetoothConnectorService against a local weblink server and the installed
 * Connection Manager, to check how a link starts, how it is set up and how it ends. launchWith
 * stores the URL, launches the dashboard, checks that it reads connecting, and starts the
 * requested service. tearDown destroys the service, then stops the server and the proxy if either
 * is set. The tests cover discovery on v3 and v1, basic authentication and proxying, three ways to
 * end a link, printer failures shown as dialogs, a radio-on request that arrives after the
 * dashboard is gone, and an unanswered URL ending offline with a countdown. texts and awaitDialog
 * locate a showing dialog by its title.
 */
package com.zebra.bluetoothconnector;

import android.app.Dialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zebra.bluetoothconnector.comm.SelectedPrinterManager;
import com.zebra.bluetoothconnector.database.LogDbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import standin.ConnectionManagerStandIn;
import standin.ProxyStandIn;
import standin.WeblinkServerStandIn;

import static com.zebra.bluetoothconnector.AppHost.MAC_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard starts the service, the link to the weblink server, stopping it. */
@RunWith(RobolectricTestRunner.class)
public class WeblinkLinkTest {
    /**
     * Serial the installed printer reports; discovery data and the log must contain it.
     */
    private static final String SERIAL = "XXQLJ1234567";

    private ConnectionManagerStandIn connectionManager;
    private ConnectionManagerStandIn.Printer printer;
    private WeblinkServerStandIn server;
    private ProxyStandIn proxy;
    /**
     * Non-null only while a service runs; destroyService clears it so tearDown and restarts never
     * destroy it twice.
     */
    private ServiceController<BluetoothConnectorService> service;
    private MainActivity activity;

    @Before
    public void setUp() {
        AppHost.reset();
        connectionManager = AppHost.installConnectionManager();
        printer = connectionManager.printer(MAC_1);
        AppHost.selectPrinter(MAC_1, "Warehouse printer");
    }

    @After
    public void tearDown() throws Exception {
        destroyService();
        if (server != null) {
            server.stop();
        }
        if (proxy != null) {
            proxy.stop();
        }
    }

    private WeblinkServerStandIn startServer(String... protocols) throws Exception {
        server = new WeblinkServerStandIn(protocols);
        server.start();
        return server;
    }

    /** Sets the weblink URL and launches; the dashboard asks for the service and the host starts it. */
    private void launchWith(String url) {
        AppHost.putSetting(R.string.PREF_KEY_WEBLINK_URL, url);
        activity = AppHost.launch();
        // The status must read connecting before the service has been started.
        assertEquals(AppHost.app().getString(R.string.weblink_status_connecting),
                ((TextView) activity.findViewById(R.id.weblinkState)).getText().toString());
        service = AppHost.startRequestedService(null);
    }

    /** The host's part of stopSelf. */
    private void destroyService() {
        if (service != null) {
            AppHost.destroyService(service);
            service = null;
        }
    }

    private static String texts(View view) {
        // Collects the text of every TextView in the tree, depth first and one per line, so a
        // title can be found anywhere in a dialog's decor view.
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Waits for a showing dialog with this title and returns it. */
    private AlertDialog awaitDialog(final int titleId) {
        final String title = AppHost.app().getString(titleId);
        AppHost.waitFor(title, AppHost.WAIT_MS, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the latest dialog is examined, so an earlier matching dialog hidden behind a
            // newer one does not count.
            return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(title);
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void linkComesUpOnlineAndSendsV3Discovery() throws Exception {
        launchWith(startServer().url());
        AppHost.waitForState(activity, WeblinkStatus.ONLINE);

        // The notification passed to startForeground already names the URL being tried;
        // serviceNotification then gives the connected one.
        String attempting = shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getBigText().toString();
        assertEquals(server.url(), attempting);
        Notification connected = AppHost.serviceNotification();
        assertEquals(AppHost.app().getString(R.string.notification_connected_title), shadowOf(connected).getContentTitle());
        assertEquals(server.url(), shadowOf(connected).getBigText().toString());

        WeblinkServerStandIn.Channel main = server.awaitMain(AppHost.WAIT_MS);
        // With no protocols passed to the server, the service must pick v3.
        assertEquals(WeblinkServerStandIn.PROTOCOL_V3, main.protocol());
        JsonNode discovery = new ObjectMapper().readTree(main.frames().get(0).data);
        assertEquals("printer_bt_manage", discovery.get("type").asText());
        JsonNode device = discovery.get("printer_bt_manage");
        assertEquals("com.zebra.bluetoothconnector", device.get("application_name").asText());
        assertEquals("35", device.get("android_api_level").asText());
        assertTrue(device.has("device_model") && device.has("device_ip_addr") && device.has("os_brand"));
        // On v3, discovery_b64 sits inside printer_bt_manage rather than at the top level, and its
        // decoded text holds the serial.
        assertFalse(discovery.has("discovery_b64"));
        assertTrue(new String(Base64.decode(device.get("discovery_b64").asText(), Base64.DEFAULT), StandardCharsets.UTF_8).contains(SERIAL));
        assertTrue(printer.isRetained());
        // The English log pairs the serial with the starting message.
        assertTrue(LogDbHelper.getExistingInstance().getLogEnglish().contains(SERIAL + ": "
                + AppHost.app().getString(R.string.starting_weblink_connection)));
    }

    @Test
    public void v1OnlyServerGetsPlainDiscovery() throws Exception {
        launchWith(startServer(WeblinkServerStandIn.PROTOCOL_V1).url());
        AppHost.waitForState(activity, WeblinkStatus.ONLINE);

        WeblinkServerStandIn.Channel main = server.awaitMain(AppHost.WAIT_MS);
        assertEquals(WeblinkServerStandIn.PROTOCOL_V1, main.protocol());
        JsonNode discovery = new ObjectMapper().readTree(main.frames().get(0).data);
        // On v1 the discovery object has exactly one field, discovery_b64, with no type wrapper.
        assertEquals(1, discovery.size());
        assertTrue(new String(Base64.decode(discovery.get("discovery_b64").asText(), Base64.DEFAULT), StandardCharsets.UTF_8).contains(SERIAL));
    }

    @Test
    public void authenticationAndProxySettingsApplyToTheLink() throws Exception {
        proxy = new ProxyStandIn();
        proxy.start();
        AppHost.putSetting(R.string.PREF_KEY_AUTHENTICATION_1_ENABLED, true);
        AppHost.putSetting(R.string.PREF_KEY_AUTHENTICATION_1_USERNAME, "operator");
        AppHost.putSetting(R.string.PREF_KEY_AUTHENTICATION_1_PASSWORD, "s3cret");
        AppHost.putSetting(R.string.PREF_KEY_WEBLINK_PROXY_ENABLED, true);
        AppHost.putSetting(R.string.PREF_KEY_WEBLINK_PROXY, proxy.address());
        launchWith(startServer().url());
        AppHost.waitForState(activity, WeblinkStatus.ONLINE);

        WeblinkServerStandIn.Channel main = server.awaitMain(AppHost.WAIT_MS);
        // Basic credentials are the Base64 of username:password with no line breaks, here of
        // operator:s3cret.
        String expected = "Basic " + Base64.encodeToString("operator:s3cret".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertEquals(expected, main.headers().get("Authorization"));
        // The first target the proxy was asked to reach is the server's host and port.
        assertEquals("localhost:" + server.port(), proxy.connectTargets().get(0));

        // the proxy goes away and is turned off; start on the dashboard then links without it
        proxy.stop();
        // With the proxy gone the link fails and a countdown snackbar appears; its action stops
        // the retry before the proxy is turned off.
        AppHost.waitFor("countdown snackbar", AppHost.WAIT_MS,
                () -> activity.findViewById(android.support.design.R.id.snackbar_action) != null);
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        AppHost.putSetting(R.string.PREF_KEY_WEBLINK_PROXY_ENABLED, false);
        activity.findViewById(R.id.toggleServiceBtn).performClick();
        service = AppHost.startRequestedService(service);
        AppHost.waitForState(activity, WeblinkStatus.ONLINE);
        server.awaitMain(1, AppHost.WAIT_MS);
        // The proxy still has only one target, so the new link went direct.
        assertEquals(1, proxy.connectTargets().size());
    }

    /** Notification Stop, the dashboard toggle and Disconnect each end a running link. */
    @Test
    public void stopNotificationToggleAndDisconnectCloseTheLink() throws Exception {
        launchWith(startServer().url());
        // Pass 0 ends the link with the notification's Stop, pass 1 with the dashboard toggle and
        // pass 2 with Disconnect. Each pass after the first restarts from the toggle.
        for (int way = 0; way < 3; way++) {
            if (way > 0) {
                activity.findViewById(R.id.toggleServiceBtn).performClick();
                AppHost.idle();
                service = AppHost.startRequestedService(null);
            }
            AppHost.waitForState(activity, WeblinkStatus.ONLINE);
            // Each restart opens one more main channel, so the pass number is its index.
            WeblinkServerStandIn.Channel main = server.awaitMain(way, AppHost.WAIT_MS);
            assertTrue(printer.isRetained());

            if (way == 0) {
                Intent stop = shadowOf(AppHost.serviceNotification().actions[0].actionIntent).getSavedIntent();
                // Stop's saved intent is delivered to onStartCommand, and the notification must be
                // gone at once.
                service.withIntent(stop).startCommand(0, 2);
                assertNull("notification gone", AppHost.serviceNotification());
            } else if (way == 1) {
                activity.findViewById(R.id.toggleServiceBtn).performClick();
            } else {
                activity.findViewById(R.id.disconnectButton).performClick();
            }
            // The service ends itself with stopSelf; destroyService then performs the destroy.
            AppHost.waitFor("service stops itself", AppHost.WAIT_MS, () -> shadowOf(service.get()).isStoppedBySelf());
            destroyService();

            assertEquals(1000, main.awaitClosed(AppHost.WAIT_MS));
            AppHost.waitFor("printer released", AppHost.WAIT_MS, () -> !printer.isRetained());
            // Disconnect also clears the selected printer, which removes the status view, so pass
            // 2 reads the state from GlobalVariables.
            if (way < 2) {
                AppHost.waitForState(activity, WeblinkStatus.OFFLINE);
            } else {
                AppHost.waitFor("no printer selected", AppHost.WAIT_MS, () -> activity.findViewById(R.id.weblinkState) == null);
                assertEquals(WeblinkStatus.OFFLINE, GlobalVariables.getInstance().getWeblinkStatus());
                assertFalse(SelectedPrinterManager.hasSelectedPrinter(AppHost.app()));
            }
        }
    }

    /** Unreachable printer, radio off, security too low and radio 2.1, each after pressing start again. */
    @Test
    public void printerFailuresShowTheirDialogs() throws Exception {
        // As the dialogs below show, retainCode 1 gives the unable-to-communicate dialog, 6 the
        // security-too-low one, and 0 a normal retain.
        printer.retainCode = 1;
        launchWith(startServer().url());
        awaitDialog(R.string.unable_to_communicate_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitForState(activity, WeblinkStatus.OFFLINE);
        assertFalse(printer.isRetained());

        printer.retainCode = 0;
        connectionManager.setRadioOff(true);
        // Each case starts again from the dashboard once the previous service has stopped itself.
        restartFromDashboard();
        awaitDialog(R.string.bt_radio_disabled_title).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.waitForState(activity, WeblinkStatus.OFFLINE);

        connectionManager.setRadioOff(false);
        printer.retainCode = 6;
        restartFromDashboard();
        awaitDialog(R.string.bluetooth_security_too_low_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the security dialog still brings the link online; the toggle then stops it
        // before the next case.
        AppHost.waitForState(activity, WeblinkStatus.ONLINE);
        activity.findViewById(R.id.toggleServiceBtn).performClick();

        printer.retainCode = 0;
        // A radio version of 2.1 is refused, and confirming its dialog clears the selected
        // printer.
        printer.settings.put("bluetooth.radio_version", "2.1");
        restartFromDashboard();
        awaitDialog(R.string.bt_radio_version_unsupported_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor("selection cleared", AppHost.WAIT_MS, () -> !SelectedPrinterManager.hasSelectedPrinter(AppHost.app()));
        // Only the security case came online, so the server saw one main channel.
        assertEquals(1, server.channels().size());
    }

    /** Bluetooth turned on from the radio-off dialog, and the printer disconnected before the radio is up. */
    @Test
    public void radioTurnedOnAfterTheDashboardWentStartsNothing() throws Exception {
        connectionManager.setRadioOff(true);
        launchWith(startServer().url());
        AlertDialog dialog = awaitDialog(R.string.bt_radio_disabled_title);
        // Comparing the thread sets before and after the click isolates the threads the radio-on
        // button started.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Set<Thread> radioWait = new HashSet<>(Thread.getAllStackTraces().keySet());
        radioWait.removeAll(before);
        activity.findViewById(R.id.disconnectButton).performClick();
        // Disconnect and the flushed fragment transactions take the dashboard away while the radio
        // thread is still waiting.
        activity.getSupportFragmentManager().executePendingTransactions();
        // the dashboard is gone when the radio thread's start request reaches the main looper
        for (Thread thread : radioWait) {
            // Only threads with the default Thread- name prefix are joined, each for at most
            // WAIT_MS.
            if (thread.getName().startsWith("Thread-")) {
                thread.join(AppHost.WAIT_MS);
            }
        }
        // Idling runs the start request the radio thread posted. With no dashboard, it must start
        // nothing and leave no printer selected.
        AppHost.idle();
        assertNull(activity.findViewById(R.id.weblinkState));
        assertFalse(SelectedPrinterManager.hasSelectedPrinter(AppHost.app()));
    }

    private void restartFromDashboard() {
        // Waits for the failed service to stop itself, destroys it, then starts a new one from the
        // dashboard toggle. Idling between steps lets queued main-looper work run first.
        AppHost.waitFor("service stops itself", AppHost.WAIT_MS, () -> shadowOf(service.get()).isStoppedBySelf());
        destroyService();
        AppHost.idle();
        activity.findViewById(R.id.toggleServiceBtn).performClick();
        AppHost.idle();
        service = AppHost.startRequestedService(null);
    }

    @Test
    public void unansweredUrlEndsOfflineWithRetryCountdown() throws Exception {
        int closedPort;
        // Port 0 gets a free port; closing the socket leaves nobody listening there, so the URL
        // below goes unanswered.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        launchWith("wss://localhost:" + closedPort + "/weblink/");
        final String retrying = AppHost.app().getString(R.string.connection_lost_retrying);
        AppHost.waitFor("countdown snackbar", AppHost.WAIT_MS, () -> {
            View text = activity.findViewById(android.support.design.R.id.snackbar_text);
            return text != null && ((TextView) text).getText().toString().startsWith(retrying);
        });
        String countdown = ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
        // The first space-separated token after the retrying prefix is parsed as seconds, and must
        // lie in the range 19 to 119.
        int seconds = Integer.parseInt(countdown.substring(retrying.length()).trim().split(" ")[0]);
        assertTrue(countdown, seconds >= 19 && seconds <= 119);
        AppHost.waitForState(activity, WeblinkStatus.OFFLINE);
        // The failure to start the websocket is recorded in the English log.
        assertTrue(LogDbHelper.getExistingInstance().getLogEnglish()
                .contains(AppHost.app().getString(R.string.exception_starting_websocket_message)));
    }
}
