/*
 * Runs BluetoothConnectorService end to end against a local weblink server and the installed
 * Connection Manager, to check traffic over a link that is already up. linkUp starts the server,
 * stores its URL, launches the dashboard, starts the requested service, waits for ONLINE and keeps
 * the main channel. openChannel asks over main for a named channel and waits for it. The tests
 * cover raw print data in both directions and how it is split, a raw open blocked by a lock held
 * elsewhere, failed raw writes on protocol v1, getvar rewriting on a config channel, alerts on
 * main, and reconnection after server closes and printer drops. tearDown destroys any remaining
 * service before stopping the server.
 */
package com.zebra.bluetoothconnector;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zebra.bluetoothconnector.json.WeblinkAlertState;
import com.zebra.bluetoothconnector.json.WeblinkAlertType;
import com.zebra.connectionmanager.aidl.Alert;
import com.zebra.connectionmanager.aidl.ConnMgrHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import standin.ConnectionManagerStandIn;
import standin.WeblinkServerStandIn;

import static com.zebra.bluetoothconnector.AppHost.MAC_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Raw and config channels, alerts and reconnection over a running link. */
@RunWith(RobolectricTestRunner.class)
public class WeblinkChannelsTest {
    /**
     * Serial the installed printer reports; every opened channel must echo it as unique_id.
     */
    private static final String SERIAL = "XXQLJ1234567";

    private ConnectionManagerStandIn connectionManager;
    private ConnectionManagerStandIn.Printer printer;
    private WeblinkServerStandIn server;
    /**
     * Main channel of the current link, set by linkUp; further channels are requested by sending
     * on it.
     */
    private WeblinkServerStandIn.Channel main;
    /**
     * Set by linkUp and reassigned on restart; a test that destroys the service itself sets it to
     * null so tearDown skips it.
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

    /** The link as a user brings it up: server URL set, app launched, the dashboard starts the service. */
    private void linkUp(String... protocols) throws Exception {
        server = new WeblinkServerStandIn(protocols);
        server.start();
        AppHost.putSetting(R.string.PREF_KEY_WEBLINK_URL, server.url());
        activity = AppHost.launch();
        service = AppHost.startRequestedService(null);
        // Waiting for ONLINE first means the main channel is looked up only after the dashboard
        // reports the link up.
        AppHost.waitForState(activity, WeblinkStatus.ONLINE);
        main = server.awaitMain(AppHost.WAIT_MS);
    }

    private WeblinkServerStandIn.Channel openChannel(String name) throws Exception {
        // The request is built by concatenation, so raw1 gives {"open":"raw1"}; the name is not
        // escaped and must hold no quote.
        main.sendBinary("{\"open\":\"" + name + "\"}");
        return server.awaitChannel(name, AppHost.WAIT_MS);
    }

    @After
    public void tearDown() throws Exception {
        // A null service means the test already destroyed it, so it is never destroyed twice.
        if (service != null) {
            AppHost.destroyService(service);
        }
        if (server != null) {
            server.stop();
        }
    }

    private String snackbarText() {
        View text = activity.findViewById(android.support.design.R.id.snackbar_text);
        // Gives empty text when no snackbar is shown, so callers can use startsWith or isEmpty
        // without a null check.
        return text == null ? "" : ((TextView) text).getText().toString();
    }

    private void awaitBytes(final String what, final byte[] expected) {
        AppHost.waitFor(what, AppHost.WAIT_MS, () -> {
            byte[] received = printer.received();
            // Compares only the tail of everything the printer has received, so earlier traffic
            // does not matter. With 100 bytes received and 40 expected, bytes 60 to 99 must equal
            // expected; fewer bytes than expected means not yet.
            return received.length >= expected.length
                    && Arrays.equals(expected, Arrays.copyOfRange(received, received.length - expected.length, received.length));
        });
    }

    private static JsonNode json(WeblinkServerStandIn.Frame frame) throws Exception {
        // frame.data is parsed as JSON; a frame that is not JSON throws.
        return new ObjectMapper().readTree(frame.data);
    }

    @Test
    public void rawChannelCarriesPrintDataBothWays() throws Exception {
        linkUp();
        // print data on the main channel takes a raw lock before any raw channel exists; when
        // Connection Manager ends that lock, raw is no longer active (NFC taps wait while it is)
        main.sendBinary("^XA^FDmain^FS^XZ");
        awaitBytes("main-channel data at the printer", "^XA^FDmain^FS^XZ".getBytes(StandardCharsets.US_ASCII));
        // Main-channel print data has taken the raw lock, so raw counts as active.
        assertTrue(BluetoothConnectorService.isRawBtActive());
        // Ending the connection from Connection Manager's side is what clears the flag checked
        // next.
        connectionManager.releaseConnection(printer.connection());
        assertFalse(BluetoothConnectorService.isRawBtActive());

        WeblinkServerStandIn.Channel raw = openChannel("raw1");
        JsonNode open = json(raw.frames().get(0));
        assertEquals("raw1", open.get("channel_name").asText());
        assertEquals(SERIAL, open.get("unique_id").asText());
        // channel_id only has to be an integer; its value is not fixed.
        assertTrue(open.get("channel_id").isInt());

        byte[] label = "^XA^FO50,50^FDHello^FS^XZ".getBytes(StandardCharsets.US_ASCII);
        byte[] job = new byte[40000];
        // Seed 7 makes the 40000 bytes identical on every run.
        new Random(7).nextBytes(job);
        raw.sendBinary(label);
        raw.sendBinary(job);
        ByteArrayOutputStream both = new ByteArrayOutputStream();
        both.write(label);
        both.write(job);
        awaitBytes("label and job at the printer", both.toByteArray());
        List<Integer> writes = printer.lockedWriteSizes();
        // The label goes in one write and the 40000-byte job in 16384-byte pieces: 16384 + 16384 +
        // 7232 = 40000. Only the last four writes are checked, because main-channel data was
        // written earlier.
        assertEquals(Arrays.asList(label.length, 16384, 16384, 7232), writes.subList(writes.size() - 4, writes.size()));

        connectionManager.sendFromPrinter(MAC_1, "PRINTER STATUS OK".getBytes(StandardCharsets.US_ASCII));
        // Bytes sent by the printer must come back as a frame on the raw channel.
        raw.awaitFrame("PRINTER STATUS OK", AppHost.WAIT_MS);
    }

    @Test
    public void rawChannelHeldElsewhereShowsRetryThatOpensItOnceFree() throws Exception {
        linkUp();
        // With the printing lock held elsewhere the raw open cannot go through, so the service
        // posts a notification with a Retry action instead.
        connectionManager.setPrintingLockHeldElsewhere(true);
        main.sendBinary("{\"open\":\"raw1\"}");
        final String release = AppHost.app().getString(R.string.request_to_release_raw_channel);
        AppHost.waitFor("retry-raw notification", AppHost.WAIT_MS, () -> AppHost.serviceNotification() != null
                && release.equals(String.valueOf(shadowOf(AppHost.serviceNotification()).getBigText())));
        Notification.Action retry = AppHost.serviceNotification().actions[0];
        assertEquals(AppHost.app().getString(R.string.notification_retry_label), retry.title.toString());
        // Only main exists, since the blocked open created no raw channel.
        assertEquals(1, server.channels().size());

        connectionManager.setPrintingLockHeldElsewhere(false);
        Intent retryIntent = shadowOf(retry.actionIntent).getSavedIntent();
        assertEquals(BluetoothConnectorService.ATTEMPT_TO_OPEN_RAW_ACTION, retryIntent.getAction());
        // Delivers the Retry action's saved intent to the service, as tapping it would. Now that
        // the lock is free, raw1 opens and the notification shows the server URL again.
        service.withIntent(retryIntent).startCommand(0, 3);
        WeblinkServerStandIn.Channel raw = server.awaitChannel("raw1", AppHost.WAIT_MS);
        assertEquals(SERIAL, json(raw.frames().get(0)).get("unique_id").asText());
        assertEquals(server.url(), String.valueOf(shadowOf(AppHost.serviceNotification()).getBigText()));
    }

    /** v1 keeps the raw channel open when a write fails: a notification shows until a write succeeds. */
    @Test
    public void failedRawWriteOnV1NotifiesUntilAWriteSucceeds() throws Exception {
        linkUp(WeblinkServerStandIn.PROTOCOL_V1);
        WeblinkServerStandIn.Channel raw = openChannel("raw1");
        raw.sendBinary("first");
        awaitBytes("first job", "first".getBytes(StandardCharsets.US_ASCII));

        connectionManager.setPrintingLockHeldElsewhere(true);
        // The lock held elsewhere and the released connection together make the next raw write
        // fail.
        connectionManager.releaseConnection(printer.connection());
        raw.sendBinary("second");
        final String failed = AppHost.app().getString(R.string.failed_to_write_raw_channel_command);
        AppHost.waitFor("failed-write notification", AppHost.WAIT_MS,
                () -> failed.equals(String.valueOf(shadowOf(AppHost.serviceNotification()).getBigText())));
        assertEquals(AppHost.app().getString(R.string.notification_stop_label), AppHost.serviceNotification().actions[0].title.toString());
        // On v1 the channel stays open after the failure.
        assertTrue(raw.isOpen());

        connectionManager.setPrintingLockHeldElsewhere(false);
        raw.sendBinary("third");
        awaitBytes("third job", "third".getBytes(StandardCharsets.US_ASCII));
        AppHost.waitFor("connected notification back", AppHost.WAIT_MS,
                () -> server.url().equals(String.valueOf(shadowOf(AppHost.serviceNotification()).getBigText())));
        // The failed second job is dropped, not resent with the third.
        assertFalse(printer.receivedText().contains("second"));

        // the printer refuses the write, and again under a new lock: that too is a failed write
        printer.writeCode = ConnMgrHelper.COMMUNICATION_ERROR;
        raw.sendBinary("fourth");
        AppHost.waitFor("failed-write notification again", AppHost.WAIT_MS,
                () -> failed.equals(String.valueOf(shadowOf(AppHost.serviceNotification()).getBigText())));
    }

    @Test
    public void configChannelTurnsGetvarIntoJsonAndReturnsAnswers() throws Exception {
        // The printer's answer for device.languages is set before the link comes up.
        printer.settings.put("device.languages", "zpl");
        linkUp();
        WeblinkServerStandIn.Channel config = openChannel("config1");
        JsonNode open = json(config.frames().get(0));
        assertEquals(SERIAL, open.get("unique_id").asText());
        assertTrue(open.get("channel_id").isInt());

        config.sendBinary("! U1 getvar \"device.languages\"\r\n");
        // The printer must receive {} followed by the JSON query with a null value, so the getvar
        // line was rewritten before it reached the printer.
        awaitBytes("getvar as JSON", "{}{\"device.languages\":null}".getBytes(StandardCharsets.US_ASCII));
        // The answer comes back on the config channel as JSON carrying the value zpl.
        assertEquals("zpl", json(config.awaitFrame("device.languages", AppHost.WAIT_MS)).get("device.languages").asText());

        config.sendBinary("! U1 setvar \"device.friendly_name\" \"Dock 4\"\r\n");
        // setvar reaches the printer byte for byte, unlike getvar.
        awaitBytes("setvar unchanged", "! U1 setvar \"device.friendly_name\" \"Dock 4\"\r\n".getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void printerAlertsReachTheServerOnTheMainChannel() throws Exception {
        linkUp();
        // Condition, type and state must reappear as strings under an alert key in a frame on
        // main.
        connectionManager.raiseAlert(MAC_1, new Alert("HEAD OPEN", WeblinkAlertType.ERROR, WeblinkAlertState.SET));
        JsonNode alert = json(main.awaitFrame("alert", AppHost.WAIT_MS)).get("alert");
        assertEquals("HEAD OPEN", alert.get("condition").asText());
        assertEquals("ERROR", alert.get("type").asText());
        assertEquals("SET", alert.get("state").asText());
    }

    /** A normal close stays down; an abnormal one counts down to a retry that Cancel stops. */
    @Test
    public void serverCloseRetriesOnlyWhenAbnormalAndCancelStopsIt() throws Exception {
        linkUp();
        // 1000 is the WebSocket normal-closure code, so the link must stay down with no retry
        // thread and no snackbar.
        main.close(1000);
        AppHost.waitFor("offline", AppHost.WAIT_MS, () -> GlobalVariables.getInstance().getWeblinkStatus() == WeblinkStatus.OFFLINE);
        // The pause and idle give any retry or snackbar time to appear before the negative checks.
        Thread.sleep(300);
        AppHost.idle();
        assertFalse(GlobalVariables.getInstance().getWeblinkReconnectThreadActive());
        assertEquals("", snackbarText());

        activity.findViewById(R.id.toggleServiceBtn).performClick();
        service = AppHost.startRequestedService(service);
        AppHost.waitForState(activity, WeblinkStatus.ONLINE);
        // Index 1 picks the second main channel, after the one closed above. 1011 is an abnormal
        // WebSocket close code, which must start the countdown.
        server.awaitMain(1, AppHost.WAIT_MS).close(1011);

        final String retrying = AppHost.app().getString(R.string.connection_lost_retrying);
        AppHost.waitFor("countdown snackbar", AppHost.WAIT_MS, () -> snackbarText().startsWith(retrying));
        // The first space-separated token after the retrying prefix is parsed as seconds, and must
        // lie in the range 19 to 119.
        int seconds = Integer.parseInt(snackbarText().substring(retrying.length()).trim().split(" ")[0]);
        assertTrue(snackbarText(), seconds >= 19 && seconds <= 119);
        AppHost.waitForState(activity, WeblinkStatus.OFFLINE);
        // The link reads OFFLINE while the retry thread is still waiting.
        assertTrue(GlobalVariables.getInstance().getWeblinkReconnectThreadActive());

        // Clicking the snackbar's action must end the retry thread and dismiss the snackbar.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        AppHost.waitFor("retry stopped", AppHost.WAIT_MS, () -> !GlobalVariables.getInstance().getWeblinkReconnectThreadActive());
        AppHost.waitFor("snackbar gone", AppHost.WAIT_MS, () -> snackbarText().isEmpty());
        // Only two main channels, so the cancelled retry never connected.
        assertEquals(2, server.channels().size());
    }

    @Test
    public void printerDroppedInConnectionManagerComesBackOnline() throws Exception {
        linkUp();
        connectionManager.dropPrinter(MAC_1);
        // Dropping the printer and making it reachable again drives the service's printer-loss
        // path.
        connectionManager.makeReachable(MAC_1);
        final String lost = AppHost.app().getString(R.string.bluetooth_connection_lost_retrying);
        AppHost.waitFor("bluetooth lost snackbar", AppHost.WAIT_MS, () -> lost.equals(snackbarText()));
        // Main is closed with the normal code while the printer is lost; a second main channel
        // opens once it is back.
        assertEquals(1000, main.awaitClosed(AppHost.WAIT_MS));
        server.awaitMain(1, AppHost.WAIT_MS);
        AppHost.waitForState(activity, WeblinkStatus.ONLINE);
        // isRetained shows the service holds the printer in Connection Manager again.
        assertTrue(printer.isRetained());

        // out of reach again, then the notification's Stop: the printer search ends with the link
        AppHost.waitFor("first search ended", AppHost.WAIT_MS, () -> !GlobalVariables.getInstance().getPrinterReconnectThreadActive());
        connectionManager.dropPrinter(MAC_1);
        AppHost.waitFor("printer search", AppHost.WAIT_MS, () -> GlobalVariables.getInstance().getPrinterReconnectThreadActive());
        // actions[0] is Stop here, delivered to the service like Retry above.
        service.withIntent(shadowOf(AppHost.serviceNotification().actions[0].actionIntent).getSavedIntent()).startCommand(0, 3);
        AppHost.destroyService(service);
        service = null;
        // the Stop is handled later on the service's handler thread; the printer comes back after it
        AppHost.waitFor("printer search ended", AppHost.WAIT_MS, () -> !GlobalVariables.getInstance().getPrinterReconnectThreadActive());
        connectionManager.makeReachable(MAC_1);
        // The pause gives a search still running the chance to retain the printer; it must not.
        Thread.sleep(1000);
        assertFalse(printer.isRetained());
        // No third main channel opened after Stop.
        assertEquals(2, server.channels().size());
    }
}
