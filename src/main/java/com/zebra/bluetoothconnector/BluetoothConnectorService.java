/*
 * Runs a foreground Android service that links a Bluetooth printer, reached through a
 * connection-manager service, to a remote weblink server over TLS websockets. A start intent loads
 * preferences, shows an ongoing notification and holds a partial wake lock. Once the connection
 * manager is bound, it queues INITIALIZE_CONNECTION on WebsocketShim, a background Handler that
 * owns every socket and both retry threads. That handler asks the printer for its discovery packet
 * and reads the serial number and name from it. It then opens a main websocket, trying each
 * subprotocol string in order, and the server later asks for raw and config channels over that
 * socket. Failures and disconnects start timed retry threads, and EventBus events link the
 * service, the handler and the rest of the app.
 */
package com.zebra.bluetoothconnector;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.neovisionaries.ws.client.OpeningHandshakeException;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketCloseCode;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.zebra.BluetoothRadioVersionException;
import com.zebra.bluetoothconnector.comm.SelectedPrinterManager;
import com.zebra.bluetoothconnector.comm.ZebraPrinterManager;
import com.zebra.bluetoothconnector.database.LogDbHelper;
import com.zebra.bluetoothconnector.event.ConnMgrConnectedEvent;
import com.zebra.bluetoothconnector.event.ConnectedEvent;
import com.zebra.bluetoothconnector.event.ConnectionFailedEvent;
import com.zebra.bluetoothconnector.event.ConnectionManagerDisconnectedEvent;
import com.zebra.bluetoothconnector.event.FailedToWriteRawEvent;
import com.zebra.bluetoothconnector.event.RestartWeblinkConnectionEvent;
import com.zebra.bluetoothconnector.event.RetryingBluetoothConnectionEvent;
import com.zebra.bluetoothconnector.event.RetryingWeblinkConnectionEvent;
import com.zebra.bluetoothconnector.event.SelectedPrinterEvent;
import com.zebra.bluetoothconnector.event.StartConnectionEvent;
import com.zebra.bluetoothconnector.event.StopBluetoothConnectorServiceEvent;
import com.zebra.bluetoothconnector.event.StopRetryingWeblinkConnectionEvent;
import com.zebra.bluetoothconnector.json.DiscoveryPacket;
import com.zebra.bluetoothconnector.weblink.ConfigChannelConnectCallback;
import com.zebra.bluetoothconnector.weblink.ConnectionHandler;
import com.zebra.bluetoothconnector.weblink.MainChannelConnectCallback;
import com.zebra.bluetoothconnector.weblink.RawChannelConnectCallback;
import com.zebra.connectionmanager.aidl.ConnMgrBluetoothConnection;
import com.zebra.connectionmanager.aidl.ConnMgrConnectionA;
import com.zebra.connectionmanager.aidl.ConnMgrHelper;
import com.zebra.connectionmanager.aidl.ConnectionType;
import com.zebra.connectionmanager.aidl.DiscoveredPrinterConnMgr;
import com.zebra.connectionmanager.aidl.IConnectionEventHandler;
import com.zebra.connectionmanager.aidl.IDiscoverPrintersCallback;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveryPacketDecodeException;
import com.zebra.sdk.printer.discovery.internal.DiscoveredPrinterNetworkFactory;
import com.zebra.sdk.util.internal.Sleeper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BluetoothConnectorService extends Service {

    private static final String TAG = BluetoothConnectorService.class.getName();
    /**
     * Actions matched in onStartCommand. The notification buttons send STOP and
     * ATTEMPT_TO_OPEN_RAW back to this service as service intents.
     */
    public static final String START_BLUETOOTH_CONNECTOR_SERVICE_ACTION = "start-bluetooth-connector-service-action";
    public static final String STOP_BLUETOOTH_CONNECTOR_SERVICE_ACTION = "stop-bluetooth-connector-service-action";
    public static final String ATTEMPT_TO_OPEN_RAW_ACTION = "attempt-to-open-raw-action";

    public static final String ZEBRA_WEBLINK_PROTOCOL_V3_PRIMARY = "v3.weblink.zebra.com";
    public static final String ZEBRA_WEBLINK_PROTOCOL_V1_SECONDARY = "v1.weblink.zebra.com";
    /**
     * The comma-joined pair of the V3 and V1 names is offered first. tryProtocol splits it on
     * commas, so that first handshake offers both and lets the server pick either one.
     */
    public static final String ZEBRA_WEBLINK_PROTOCOLS_LIST = String.format("%s,%s", ZEBRA_WEBLINK_PROTOCOL_V3_PRIMARY, ZEBRA_WEBLINK_PROTOCOL_V1_SECONDARY);
    /**
     * Order matters: initiateWeblinkConnection stops at the first entry whose main socket ends up
     * open. The joined list is therefore tried before V3 alone and then V1 alone.
     */
    public static final String[] ZEBRA_WEBLINK_PROTOCOLS_SUPPORTED = {
        ZEBRA_WEBLINK_PROTOCOLS_LIST,
        ZEBRA_WEBLINK_PROTOCOL_V3_PRIMARY,
        ZEBRA_WEBLINK_PROTOCOL_V1_SECONDARY
    };
    /**
     * Read in setupPreferences and used only as the key for the log rows that connectWeblink
     * writes when it fails.
     */
    private static String printerMacAddress;

    /**
     * Shared mapper that parses the printer's JSON reply into a DiscoveryPacket and writes it back
     * out as JSON for the main channel callback.
     */
    private final static ObjectMapper objectMapper = new ObjectMapper();

    /**
     * The one ID used by startForeground and by every notify call, so each status change replaces
     * the single ongoing notification.
     */
    public static int BT_WEDGE_NOTIFICATION_ID = 300;

    /**
     * Static so other classes can read it through isStarted(). It is set on each start intent and
     * cleared in onDestroy, and a repeat start uses it to queue CLEANUP before initializing again.
     */
    private static boolean isStarted = false;
    /**
     * Cleared here when the selected printer disconnects. The public setter lets other classes
     * change it as well.
     */
    private static boolean rawBtActive = false;

    public static boolean isStarted() {
        return isStarted;
    }

    /**
     * Message codes handled by WebsocketShim.handleMessage; SHUTDOWN also runs every CLEANUP step.
     */
    public static final int INITIALIZE_CONNECTION = 1;
    public static final int CLEANUP = 2;
    public static final int SHUTDOWN = 3;
    /**
     * Only Bluetooth connection events are registered for and unregistered, with the same list
     * both times.
     */
    public static final ConnectionType[] SUPPORTED_CONNECTION_TYPES = { ConnectionType.BLUETOOTH };

    /**
     * Handler on the background looper. Work queued by message runs there one item at a time, so
     * blocking socket connects stay off the main thread.
     */
    private WebsocketShim mWebsocketShim;
    private PowerManager.WakeLock wakelock;
    private Looper mServiceLooper;

    /**
     * Null means no proxy. proxyPort is -1 when the proxy URL has no port, and tryProtocol then
     * skips the proxy.
     */
    private String proxyHost;
    private int proxyPort;
    /**
     * WebSocket URL taken from preferences. It is shown as the notification body and re-read in
     * initiateWeblinkConnection before each connect.
     */
    private String profileManagerWeblinkConnectUrl;

    /**
     * Set only when the server asks for a raw channel. Until then, an ATTEMPT_TO_OPEN_RAW intent
     * does nothing.
     */
    private RawChannelConnectCallback rawCallback;
    RestrictionsHandler restrictionsHandler;

    private boolean autoSelectPrinter;

    /**
     * Registers one listener with the connection manager. The null check turns repeat calls, such
     * as one per ConnMgrConnectedEvent, into no-ops until stopListeningForConnectionEvents clears
     * the field.
     */
    public void listenForConnectionEvents() {
        if(connectionEventListener == null) {
            connectionEventListener = new IConnectionEventHandler.Stub() {
                @Override
                public void onConnect(ConnMgrConnectionA connection) throws RemoteException {
                    Log.d(TAG, "onConnect: " + connection.toString());

                    // The preference is re-read on every connect, so a change applies to the next
                    // connection without restarting the service.
                    autoSelectPrinter = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(getString(R.string.PREF_KEY_BTWEDGE_AUTO_SELECT_PRINTER), false);
                    // Switches the saved printer only for a Bluetooth connection that differs from
                    // the current one. This stops a reconnect of the same printer from posting a
                    // needless SelectedPrinterEvent.
                    if (autoSelectPrinter && (connection instanceof ConnMgrBluetoothConnection) &&
                        !connection.equals(SelectedPrinterManager.getSelectedPrinter(getApplicationContext()))) {
                        SelectedPrinterManager.setSelectedPrinter(getApplicationContext(), (ConnMgrBluetoothConnection)connection);
                        EventBus.getDefault().post(new SelectedPrinterEvent());
                    }
                }

                @Override
                public void onDisconnect(ConnMgrConnectionA connection) throws RemoteException {
                    Log.d(TAG, "onDisconnect: " + connection.toString());
                    // Only a disconnect of the saved printer matters. The event posted here
                    // reaches WebsocketShim.handleDisconnect, which closes the sockets and starts
                    // printer rediscovery.
                    ConnMgrBluetoothConnection errorPrinterConnection = SelectedPrinterManager.getSelectedPrinter(getApplicationContext());
                    if(connection.equals(errorPrinterConnection)) {
                        EventBus.getDefault().post(new ConnectionManagerDisconnectedEvent());
                        BluetoothConnectorService.setRawBtActive(false);
                    }
                }
            };
            try {
                // On failure this only logs. The field stays set, so later calls to this method do
                // not try to register again.
                ConnMgrService.getInstance().addConnectionListener(connectionEventListener, Arrays.asList(SUPPORTED_CONNECTION_TYPES));
                Log.i(TAG, "Added connection listener");
            } catch (RemoteException e) {
                Log.e(TAG, "Could not add connection listener", e);

            }
        }
    }

    /**
     * Errors are logged, and the field is cleared in every case so that a later
     * listenForConnectionEvents builds a fresh stub.
     */
    private void stopListeningForConnectionEvents() {
        try {
            ConnMgrService.getInstance().removeConnectionListener(connectionEventListener, Arrays.asList(SUPPORTED_CONNECTION_TYPES));
        } catch (RemoteException | RuntimeException e) {
            Log.e(TAG, "Could not remove connection listener: " + e.getLocalizedMessage());
        }
        this.connectionEventListener = null;
    }

    @Override
    public void onCreate() {
        // Creates the log helper with this context before any code calls
        // LogDbHelper.getExistingInstance().
        LogDbHelper.getInstance(this);
        EventBus.getDefault().register(this);
        restrictionsHandler = new RestrictionsHandler(this);
        restrictionsHandler.startListeningForUpdates();
        PowerManager powerMan = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakelock = powerMan.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Without reference counting, one release in onDestroy frees the lock however many times
        // it was acquired. onStartCommand also checks isHeld before acquiring.
        wakelock.setReferenceCounted(false);
        // Background-priority thread whose looper backs WebsocketShim. onDestroy ends it with
        // quitSafely after queuing SHUTDOWN.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mWebsocketShim = new WebsocketShim(mServiceLooper);
    }

    @Subscribe
    public void handleConnMgrServiceConnected(ConnMgrConnectedEvent connectedEvent) {
        listenForConnectionEvents();
        mWebsocketShim.sendEmptyMessage(INITIALIZE_CONNECTION);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Intent action: " + intent.getAction()+ " - Is Started: " + isStarted);
        // Assumes a non-null intent with an action. Each branch compares the action string against
        // one of the three constants.
        if(intent.getAction().equals(START_BLUETOOTH_CONNECTOR_SERVICE_ACTION)) {
            try {
                // On a repeat start, CLEANUP is queued ahead of the INITIALIZE_CONNECTION that may
                // follow. Because the handler runs messages in order, the old sockets and threads
                // are torn down first.
                if(isStarted) {
                    mWebsocketShim.sendEmptyMessage(CLEANUP);
                }
                isStarted = true;
                // A proxy preference that cannot be parsed as a URL throws MalformedURLException,
                // and the catch below then stops the service.
                setupPreferences();
                NotificationCompat.Builder notification = getAttemptingConnectionNotification();

                // Foreground status starts with the "attempting" notification. Later notify calls
                // with the same ID swap its content.
                startForeground(BT_WEDGE_NOTIFICATION_ID, notification.build());
                if(!wakelock.isHeld())
                    wakelock.acquire();
                // If the manager is already connected, initialization starts now; otherwise it
                // waits for a ConnMgrConnectedEvent.
                if (ConnMgrService.initConnMgrService(getApplicationContext()).isConnected())
                    handleConnMgrServiceConnected(null);
            } catch (MalformedURLException e) {
                stopSelf();
            }
        } else if(intent.getAction().equals(STOP_BLUETOOTH_CONNECTOR_SERVICE_ACTION)) {
            stopForeground(true);
            stopSelf();
        } else if(intent.getAction().equals(ATTEMPT_TO_OPEN_RAW_ACTION)) {
            // openRawChannel runs here on the main thread, not through the handler queue. It needs
            // the raw callback and main socket that an earlier raw channel request set up.
            if(rawCallback != null) {
                mWebsocketShim.openRawChannel();
            }
        }
        // If the process is killed, the system restarts the service and hands the last intent to
        // onStartCommand again.
        return START_REDELIVER_INTENT;
    }

    private void setupPreferences() throws MalformedURLException {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Reset on every call so that turning the proxy preference off takes effect. proxyPort is
        // left as it was, but proxyHost alone gates its use.
        proxyHost = null;
        if(sharedPref.getBoolean(getString(R.string.PREF_KEY_WEBLINK_PROXY_ENABLED), false)) {
            String proxyUrlPref = sharedPref.getString(getString(R.string.PREF_KEY_WEBLINK_PROXY), "");
            if (!proxyUrlPref.startsWith("https://") && !proxyUrlPref.startsWith("http://"))
                proxyUrlPref = "http://" + proxyUrlPref;
            URL proxyUrl = new URL(proxyUrlPref);
            proxyHost = proxyUrl.getHost();
            proxyPort = proxyUrl.getPort();
        }
        profileManagerWeblinkConnectUrl = sharedPref.getString(getString(R.string.PREF_KEY_WEBLINK_URL), "");
        printerMacAddress = sharedPref.getString(getString(R.string.PREF_KEY_PRINTER_MAC), "");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "Destroying BTConn Service");
        isStarted = false;
        EventBus.getDefault().unregister(this);
        // SHUTDOWN runs on the handler thread after onDestroy returns; then its looper ends.
        mWebsocketShim.sendEmptyMessage(SHUTDOWN);
        mServiceLooper.quitSafely();
        restrictionsHandler.stopListeningForUpdates();
        stopListeningForConnectionEvents();
        // Posted after this service unregistered itself, so its own stopBluetoothConnectorService
        // handler does not fire again. Other subscribers still receive the event.
        EventBus.getDefault().post(new StopBluetoothConnectorServiceEvent());

        wakelock.release();
        super.onDestroy();
    }

    @Subscribe
    public void stopBluetoothConnectorService(StopBluetoothConnectorServiceEvent stopBluetoothConnectorServiceEvent) {
        Log.d(TAG, "stopBluetoothConnectorService");
        stopSelf();
    }

    public static boolean isRawBtActive() {
        return rawBtActive;
    }

    public static void setRawBtActive(boolean rawBtActive) {
        BluetoothConnectorService.rawBtActive = rawBtActive;
    }

    /**
     * Reads the serial number from the decoded discovery data under the "SERIAL_NUMBER" key.
     */
    private String getSerialNumberFromDiscoveredPrinter(DiscoveredPrinter discoveredPrinter) throws DiscoveryPacketDecodeException {
        return discoveredPrinter.getDiscoveryDataMap().get("SERIAL_NUMBER");
    }

    /**
     * Reads the DNS name from the same data; initiateWeblinkConnection stores it as the printer's
     * friendly name.
     */
    private String getFriendlyNameFromDiscoveredPrinter(DiscoveredPrinter discoveredPrinter) {
        return discoveredPrinter.getDiscoveryDataMap().get("DNS_NAME");
    }

    private DiscoveredPrinter getDiscoveredPrinter(byte[] discoveryPacketData) throws DiscoveryPacketDecodeException {
        // The bytes are turned into a String with the platform default charset before any colon is
        // looked for.
        String discoveryPacketMimed = new String(discoveryPacketData);
        if (discoveryPacketMimed.contains(":")) {
            // Only the part before the first colon is Base64. For example, "QUJD:xyz" decodes just
            // "QUJD".
            discoveryPacketMimed = discoveryPacketMimed.substring(0, discoveryPacketMimed.indexOf(':'));
        }
        // Invalid Base64 makes Base64.decode throw IllegalArgumentException. The decoded binary
        // packet goes to the SDK's network discovery parser, whose data map supplies the serial
        // number and DNS name.
        byte[] decodedDiscoPacketData = Base64.decode(discoveryPacketMimed, Base64.DEFAULT);
        return DiscoveredPrinterNetworkFactory.getDiscoveredPrinterNetwork(decodedDiscoPacketData);
    }

    /**
     * Both pending intents carry ATTEMPT_TO_OPEN_RAW_ACTION. The Retry button sends it to
     * onStartCommand, which calls openRawChannel again.
     */
    private NotificationCompat.Builder getRetryRawNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.setAction(ATTEMPT_TO_OPEN_RAW_ACTION);
        // Every builder here uses request code 0 and flags 0. PendingIntent identity includes the
        // intent's action, so the stop and retry service intents stay distinct.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Intent retryIntent = new Intent(this, BluetoothConnectorService.class);
        retryIntent.setAction(ATTEMPT_TO_OPEN_RAW_ACTION);

        PendingIntent pendingRetryIntent = PendingIntent.getService(this, 0, retryIntent, 0);

        return new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.notification_connected_title))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.request_to_release_raw_channel)))
                .setSmallIcon(R.drawable.zebra_icon)
                .setPriority(Notification.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.zebra_blue_dark))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.notification_retry_label), pendingRetryIntent)
                .setOngoing(true);
    }

    /**
     * Shown while a raw channel write has failed. handleFailedToWriteRaw swaps it back to the
     * active notification when the failure is cleared.
     */
    private NotificationCompat.Builder getFailedRawWriteNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Intent stopIntent = new Intent(this, BluetoothConnectorService.class);
        stopIntent.setAction(STOP_BLUETOOTH_CONNECTOR_SERVICE_ACTION);
        PendingIntent pendingStopIntent = PendingIntent.getService(this, 0, stopIntent, 0);

        return new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.notification_connected_title))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.failed_to_write_raw_channel_command)))
                .setSmallIcon(R.drawable.zebra_icon)
                .setPriority(Notification.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.zebra_blue_dark))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.notification_stop_label), pendingStopIntent)
                .setOngoing(true);
    }

    /**
     * Connected state, with the weblink URL as body text and a Stop button that sends
     * STOP_BLUETOOTH_CONNECTOR_SERVICE_ACTION.
     */
    private NotificationCompat.Builder getConnectionActiveNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Intent stopIntent = new Intent(this, BluetoothConnectorService.class);

        stopIntent.setAction(STOP_BLUETOOTH_CONNECTOR_SERVICE_ACTION);
        PendingIntent pendingStopIntent = PendingIntent.getService(this, 0, stopIntent, 0);

        return new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.notification_connected_title))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(profileManagerWeblinkConnectUrl))
                .setSmallIcon(R.drawable.zebra_icon)
                .setPriority(Notification.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.zebra_blue_dark))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.notification_stop_label), pendingStopIntent)
                .setOngoing(true);
    }

    /**
     * First notification, passed to startForeground. It carries the URL read in setupPreferences
     * and the same Stop action.
     */
    private NotificationCompat.Builder getAttemptingConnectionNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Intent stopIntent = new Intent(this, BluetoothConnectorService.class);
        stopIntent.setAction(STOP_BLUETOOTH_CONNECTOR_SERVICE_ACTION);
        PendingIntent pendingStopIntent = PendingIntent.getService(this, 0, stopIntent, 0);

        return new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.notification_attempting_connection_title))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(profileManagerWeblinkConnectUrl))
                .setSmallIcon(R.drawable.zebra_icon)
                .setPriority(Notification.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.zebra_blue_dark))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.notification_stop_label), pendingStopIntent)
                .setOngoing(true);
    }

    /**
     * Written only by listenForConnectionEvents and stopListeningForConnectionEvents.
     */
    private IConnectionEventHandler connectionEventListener;

    /**
     * handleMessage runs on the background looper. The ASYNC subscribers run on EventBus worker
     * threads, and the retry threads call connectWeblink from their own threads. connectWeblink
     * and initiateWeblinkConnection synchronize on this instance so that setups from these threads
     * do not interleave.
     */
    public final class WebsocketShim extends Handler {
        /**
         * Timeout for the main socket only. Raw and config sockets use the factory's 90000 ms
         * setting from connectWeblink.
         */
        public static final int WEBSOCKET_CONNECT_TIMEOUT_MS = 15000;

        private MainChannelConnectCallback mainChannelConnectCallback;
        private PrinterReconnectThread printerReconnectThread;
        private ZebraPrinterManager zebraPrinterManager;

        /**
         * The main socket carries control traffic. The raw and config sockets open only when the
         * server asks for them, and they reuse the main socket's agreed subprotocol.
         */
        private WebSocket mainWebsocket;
        private WebSocket rawWebsocket;
        private WebSocket configWebsocket;
        private WebSocketFactory webSocketFactory;

        private WeblinkConnectionRetryThread weblinkConnectionRetryThread;

        /**
         * Rebuilt on every connectWeblink call from the bundled CA chain and client key store.
         */
        private KeyManagerFactory kmf;
        private TrustManagerFactory tmf;

        /**
         * Snapshot of the saved printer taken in connectWeblink. The discovery request and
         * PrinterReconnectThread both use it.
         */
        private ConnMgrBluetoothConnection selectedPrinter;

        /**
         * Both threads are created but not started. shutdown, interrupt and join on them are
         * therefore harmless before any start, because join returns at once on a thread that is
         * not alive. The EventBus registration is undone when SHUTDOWN is handled.
         */
        public WebsocketShim(Looper looper) {
            super(looper);
            printerReconnectThread = new PrinterReconnectThread();
            weblinkConnectionRetryThread = new WeblinkConnectionRetryThread();
            EventBus.getDefault().register(this);
        }

        @Subscribe
        public void handleStopRetryingEvent(StopRetryingWeblinkConnectionEvent retryingWeblinkConnectionEvent) {
            stopRetryingWeblink();
        }

        /**
         * Clears fireEvent first so a thread waking from sleep will not reconnect. It then
         * interrupts the sleep and waits for the thread to finish.
         */
        private void stopRetryingWeblink() {
            try {
                weblinkConnectionRetryThread.shutdown();
                weblinkConnectionRetryThread.interrupt();
                weblinkConnectionRetryThread.join();
            } catch (InterruptedException e) {
                Log.e(TAG, "Reconnect thread interrupted");
            }
        }

        @Subscribe(threadMode = ThreadMode.ASYNC)
        public void handleDisconnect(ConnectionManagerDisconnectedEvent connectionManagerDisconnectedEvent) {
            if(rawWebsocket != null){
                rawWebsocket.disconnect();
            }
            if(configWebsocket != null) {
                configWebsocket.disconnect();
            }
            if(mainWebsocket != null) {
                mainWebsocket.disconnect();
            }
            try {
                zebraPrinterManager.cleanup();
                startReconnectThread();
            } catch (InterruptedException e) {
            }
        }

        /**
         * The old thread is stopped and joined before a new one starts, because a Thread object
         * cannot be started twice. The previous rediscovery loop has ended before the next begins.
         */
        private void startReconnectThread() throws InterruptedException {
            printerReconnectThread.shutdown();
            printerReconnectThread.interrupt();
            printerReconnectThread.join();
            printerReconnectThread = new PrinterReconnectThread();
            printerReconnectThread.start();
            EventBus.getDefault().post(new RetryingBluetoothConnectionEvent());
        }

        @Subscribe(threadMode = ThreadMode.ASYNC)
        public void handleRestartConnection(RestartWeblinkConnectionEvent restartWeblinkConnectionEvent) {
            disconnectWebsockets();
            initiateWeblinkConnection();
        }

        /**
         * The callback is told to shut down first. Each field is then nulled so that later null
         * checks skip sockets that are already closed.
         */
        private void disconnectWebsockets(){
            if(mainChannelConnectCallback != null) {
                mainChannelConnectCallback.shutdownWebsocket(new StopBluetoothConnectorServiceEvent());
            }

            if(mainWebsocket != null) {
                mainWebsocket.disconnect();
                mainWebsocket = null;
            }
            if(rawWebsocket != null) {
                rawWebsocket.disconnect();
                rawWebsocket = null;
            }
            if(configWebsocket != null) {
                configWebsocket.disconnect();
                configWebsocket = null;
            }
        }

        @Subscribe
        public void handleFailedToWriteRaw(FailedToWriteRawEvent failedToWriteRawEvent) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationCompat.Builder notification = null;
            if (failedToWriteRawEvent.isCleared()) {
                Log.i(TAG, "Clearing failed to write");
                notification = getConnectionActiveNotification();
            } else {
                Log.i(TAG, "Setting failed to write");
                notification= getFailedRawWriteNotification();
            }
            notificationManager.notify(BT_WEDGE_NOTIFICATION_ID, notification.build());
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages run one at a time, in queue order, on the background looper.
            switch(msg.what) {
                case INITIALIZE_CONNECTION:
                    Log.v(TAG, "Initializaing websocket connections");
                    stopRetryingWeblink();
                    connectWeblink();
                    break;
                case SHUTDOWN:
                    Log.v(TAG, "Shutting down websocket handler");
                    // Unregistering first stops further EventBus events from reaching this handler
                    // before all CLEANUP steps run.
                    EventBus.getDefault().unregister(this);
                    // falls through to cleanup
                case CLEANUP:
                    Log.v(TAG, "Cleaning up websocket connections");
                    stopRetryingWeblink();
                    // This only sets the stop flag, with no interrupt or join, so the thread ends
                    // at its next check of that flag.
                    printerReconnectThread.shutdown();
                    if (zebraPrinterManager != null)
                        zebraPrinterManager.cleanup();
                    disconnectWebsockets();
                    break;
                default:
                    Log.e(TAG, "Received unknown msg.what: " + msg.what);
                    break;
            }
        }

        /**
         * Order: status CONNECTING, snapshot of the printer, new printer manager, TLS setup,
         * socket factory, then initiateWeblinkConnection. The catches below only see failures from
         * the earlier steps, since initiateWeblinkConnection catches all exceptions itself. These
         * catches start no retry thread.
         */
        private void connectWeblink() {
            try {
                synchronized (this) {
                    GlobalVariables.getInstance().setWeblinkStatus(WeblinkStatus.CONNECTING);

                    selectedPrinter = SelectedPrinterManager.getSelectedPrinter(getApplicationContext());
                    zebraPrinterManager = new ZebraPrinterManager(selectedPrinter);

                    tmf = getTrustManagerFactory();
                    kmf = getKeyManagerFactory();

                    // The context trusts the bundled CA and presents the bundled client key, for
                    // mutual TLS with the weblink server.
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, tmf.getTrustManagers(), null);
                    sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

                    // 90000 ms is the connect timeout for sockets created without their own
                    // timeout, which are the raw and config channels.
                    webSocketFactory = new WebSocketFactory()
                            .setConnectionTimeout(90000)
                            .setSSLContext(sslContext);

                    initiateWeblinkConnection();
                }
            } catch (ConnectionException | RemoteException e) {
                // Each failure branch sets OFFLINE, logs a row keyed by printerMacAddress, and
                // posts ConnectionFailedEvent with a matching failure type for listeners.
                GlobalVariables.getInstance().setWeblinkStatus(WeblinkStatus.OFFLINE);
                Log.e(TAG, e.getLocalizedMessage(), e);
                LogDbHelper.getExistingInstance().insert(printerMacAddress, R.string.exception_connecting_to_printer);
                EventBus.getDefault().post(new ConnectionFailedEvent(ConnectionFailedEvent.FAILURE_TYPE.UNABLE_TO_CONNECT_TO_PRINTER));
            } catch (BluetoothRadioDisabledException e) {
                GlobalVariables.getInstance().setWeblinkStatus(WeblinkStatus.OFFLINE);
                Log.e(TAG, e.getLocalizedMessage());
                LogDbHelper.getExistingInstance().insert(printerMacAddress, R.string.exception_bluetooth_radio_disabled);
                EventBus.getDefault().post(new ConnectionFailedEvent(ConnectionFailedEvent.FAILURE_TYPE.BT_RADIO_DISABLED));
            } catch (BluetoothRadioVersionException e) {
                GlobalVariables.getInstance().setWeblinkStatus(WeblinkStatus.OFFLINE);
                Log.e(TAG, e.getLocalizedMessage());
                LogDbHelper.getExistingInstance().insert(printerMacAddress, R.string.exception_bluetooth_radio_version);
                EventBus.getDefault().post(new ConnectionFailedEvent(ConnectionFailedEvent.FAILURE_TYPE.BT_RADIO_VERSION_UNSUPPORTED));
            } catch (Exception e) {
                GlobalVariables.getInstance().setWeblinkStatus(WeblinkStatus.OFFLINE);
                Log.e(TAG, e.getLocalizedMessage(), e);
                LogDbHelper.getExistingInstance().insert(printerMacAddress, R.string.exception_handling_websocket_ssl);
                EventBus.getDefault().post(new ConnectionFailedEvent(ConnectionFailedEvent.FAILURE_TYPE.UNABLE_TO_CONNECT_TO_SERVER));
            }
        }

        public void initiateWeblinkConnection() {
            try {
                synchronized (this) {
                    // Exchange SGD init message to pull discovery packet from printer
                    byte[] discoveryPacketData = ConnMgrService.getInstance().sendAndWaitForJson(selectedPrinter,"{}{\"ip.discovery_packet\":null}".getBytes())
                        .getByteArray(ConnMgrHelper.RESPONSE_DATA);
                    // With a null or empty reply, this only logs. Status is not changed and no
                    // retry is scheduled.
                    if (discoveryPacketData !=  null && discoveryPacketData.length != 0) {

                        Log.i(TAG, new String(discoveryPacketData));
                        // The reply JSON holds the Base64 discovery packet. It is decoded for the
                        // serial number and name, and the parsed object is then serialized again
                        // for the main channel callback.
                        DiscoveryPacket discoveryPacket = objectMapper.readValue(discoveryPacketData, DiscoveryPacket.class);
                        DiscoveredPrinter discoveredPrinter = getDiscoveredPrinter(discoveryPacket.getDiscoveryPacketBase64().getBytes());
                        String serialNumber = getSerialNumberFromDiscoveredPrinter(discoveredPrinter);
                        String friendlyName = getFriendlyNameFromDiscoveredPrinter(discoveredPrinter);
                        Log.i(TAG, String.format("SN: %s - FN: %s", serialNumber, friendlyName));
                        String discoverPacketJson = objectMapper.writeValueAsString(discoveryPacket);
                        LogDbHelper.getExistingInstance().insert(serialNumber, R.string.starting_weblink_connection);
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        // Re-read on each attempt, so a changed URL preference applies on
                        // reconnect without a new start intent.
                        profileManagerWeblinkConnectUrl = sharedPref.getString(getApplicationContext().getString(R.string.PREF_KEY_WEBLINK_URL), "");
                        sharedPref.edit().putString(getApplicationContext().getResources().getString(R.string.PREF_KEY_PRINTER_FRIENDLY_NAME), friendlyName).apply();
                        boolean connected = false;
                        // Example: if the server rejects the joined "V3,V1" offer, V3 alone is
                        // tried, then V1 alone. The first attempt that leaves the main socket open
                        // ends the loop.
                        for(String thisProtocol : ZEBRA_WEBLINK_PROTOCOLS_SUPPORTED) {
                            if(tryProtocol(thisProtocol, serialNumber, discoverPacketJson)) {
                                connected = true;
                                break;
                            }
                        }
                        // Throwing here sends control to the catch below, which schedules a retry.
                        if (!connected)
                            throw new Exception("Could not establish weblink connection");
                    } else {
                        Log.e("InitRcvd", "Could not read disco packet from printer...not attempting to establish weblink connection");
                    }
                }
            } catch (Exception e) {
                // Any failure sets OFFLINE, logs, and replaces the retry thread: the old one is
                // stopped and joined, then a new one starts with a random delay.
                GlobalVariables.getInstance().setWeblinkStatus(WeblinkStatus.OFFLINE);
                Log.e(TAG, e.getLocalizedMessage());
                LogDbHelper.getExistingInstance().insert(R.string.exception_starting_websocket_message);
                stopRetryingWeblink();
                weblinkConnectionRetryThread = new WeblinkConnectionRetryThread();
                weblinkConnectionRetryThread.start();
            }
        }

        /**
         * Each attempt builds a fresh main channel callback and socket. An
         * OpeningHandshakeException gives false so the next protocol is tried. Other IOException
         * or WebSocketException failures propagate and skip the remaining protocols.
         */
        private boolean tryProtocol(String protocol, final String serialNumber, String discoveryPacketJson) throws IOException, WebSocketException {
            Log.i(TAG, "tryingConnection:protocol=" + protocol);


            if(proxyHost != null && !proxyHost.isEmpty() && proxyPort > 0) {
                // The proxy is set on the shared factory's settings, so it also applies to raw and
                // config sockets created later.
                webSocketFactory.getProxySettings().setHost(proxyHost).setPort(proxyPort);
            }

            mainChannelConnectCallback = new MainChannelConnectCallback(
                    getApplicationContext(),
                    zebraPrinterManager,
                    discoveryPacketJson);

            // Callbacks from MainChannelConnectCallback covering the connection's life: connected,
            // channel requests and disconnect.
            ConnectionHandler openChannelHandler = new ConnectionHandler() {
                @Override
                public void onConnected() {
                    // On success the status goes ONLINE, any pending weblink retry is cancelled,
                    // and the notification switches to the active state.
                    GlobalVariables.getInstance().setWeblinkStatus(WeblinkStatus.ONLINE);
                    WebsocketShim.this.stopRetryingWeblink();

                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    NotificationCompat.Builder notification = getConnectionActiveNotification();
                    notificationManager.notify(BT_WEDGE_NOTIFICATION_ID, notification.build());
                    EventBus.getDefault().post(new ConnectedEvent());
                }

                @Override
                public void openChannelRequest(String channelName) {
                    // "raw" is checked before "config", so a name containing both opens a raw
                    // channel. Names with neither are ignored.
                    if (channelName.contains("raw")) {
                        rawCallback = new RawChannelConnectCallback(zebraPrinterManager, channelName, serialNumber);
                        openRawChannel();
                    } else if (channelName.contains("config")) {
                        try {
                            // Opens asynchronously with the main socket's agreed subprotocol. An
                            // IOException here is only logged and nothing is retried.
                            configWebsocket = webSocketFactory.createSocket(profileManagerWeblinkConnectUrl)
                                    .addProtocol(mainWebsocket.getAgreedProtocol())
                                    .addListener(new ConfigChannelConnectCallback(zebraPrinterManager, channelName, serialNumber));
                            addBasicAuthIfEnabled(configWebsocket);
                            configWebsocket.connectAsynchronously();
                        } catch (IOException e){
                            Log.e(TAG, e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onDisconnected(int closeCode) {
                    GlobalVariables.getInstance().setWeblinkStatus(WeblinkStatus.OFFLINE);
                    // Any close code other than NORMAL (1000) restarts the retry thread. A normal
                    // close leaves the status OFFLINE with no retry.
                    if(closeCode != WebSocketCloseCode.NORMAL) {
                        WebsocketShim.this.stopRetryingWeblink();
                        weblinkConnectionRetryThread = new WeblinkConnectionRetryThread();
                        weblinkConnectionRetryThread.start();
                    }
                }
            };

            mainChannelConnectCallback.setOpenChannelHandler(openChannelHandler);

            // Cleared first, so an exception from createSocket cannot leave the previous attempt's
            // socket in the field. After a handshake rejection the socket exists but is not open,
            // and the method returns false.
            mainWebsocket = null;
            try {
                mainWebsocket = webSocketFactory
                        .createSocket(profileManagerWeblinkConnectUrl, WEBSOCKET_CONNECT_TIMEOUT_MS)
                        .addListener(mainChannelConnectCallback);

                // Example: "a,b" becomes two addProtocol calls offering a then b, while a single
                // name adds one.
                for(String prot : protocol.split(",")) {
                    mainWebsocket.addProtocol(prot);
                }
                addBasicAuthIfEnabled(mainWebsocket);
                // Blocks this thread until the handshake finishes or the 15000 ms timeout ends,
                // which is why it runs off the main thread.
                mainWebsocket.connect();
            } catch (OpeningHandshakeException e) {
                Log.e(TAG, String.format("Protocol '%s' failed: %s", protocol, e.getLocalizedMessage()));
            }
            return mainWebsocket.isOpen();
        }

        /**
         * Applied to all three sockets. The credentials come from preferences on each call and are
         * sent as URL user info with the handshake.
         */
        private void addBasicAuthIfEnabled(WebSocket websocket) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            if(sharedPref.getBoolean(getString(R.string.PREF_KEY_AUTHENTICATION_1_ENABLED), false)) {
                String username = sharedPref.getString(getString(R.string.PREF_KEY_AUTHENTICATION_1_USERNAME), "");
                String password = sharedPref.getString(getString(R.string.PREF_KEY_AUTHENTICATION_1_PASSWORD), "");
                websocket.setUserInfo(username, password);
            }
        }

        /**
         * Needs mainChannelConnectCallback, mainWebsocket and rawCallback to be set. On V3 or
         * later an empty raw write probes the Bluetooth raw channel; older protocols assume it is
         * open. On failure the retry notification is posted and no socket is opened.
         */
        private void openRawChannel() {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            boolean rawIsOpen = true;
            if(mainChannelConnectCallback.isAtleastV3Protocol()) {
                 rawIsOpen = zebraPrinterManager.sendAndReadRaw(new byte[0]);
            }
            if(rawIsOpen) {
                NotificationCompat.Builder notification = getConnectionActiveNotification();
                notificationManager.notify(BT_WEDGE_NOTIFICATION_ID, notification.build());
                try {
                    rawWebsocket = webSocketFactory.createSocket(profileManagerWeblinkConnectUrl)
                            .addProtocol(mainWebsocket.getAgreedProtocol())
                            .addListener(rawCallback);
                    addBasicAuthIfEnabled(rawWebsocket);
                    rawWebsocket.connectAsynchronously();

                } catch (IOException e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
            } else {
                Log.i(TAG, "Failed to open raw bt channel");
                NotificationCompat.Builder notification= getRetryRawNotification();
                notificationManager.notify(BT_WEDGE_NOTIFICATION_ID, notification.build());
            }
        }

        /**
         * Reads one X.509 certificate from the bundled CA resource. The trust manager then accepts
         * only that certificate as its anchor, not the system store.
         */
        private TrustManagerFactory getTrustManagerFactory() throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = new BufferedInputStream(getResources().openRawResource(R.raw.zebra_ca_chain));
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null creates an empty in-memory store, ready for the single "ca" entry.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);
            return tmf;
        }

        /**
         * Loads a PKCS12 client key store from a raw resource. The same password string unlocks
         * both the store and its private key.
         */
        private KeyManagerFactory getKeyManagerFactory() throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            InputStream keyStoreInput = new BufferedInputStream(getResources().openRawResource(R.raw.penguin_pc_lan));
            try {
                keyStore.load(keyStoreInput, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
            } finally {
                keyStoreInput.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            kmf.init(keyStore, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
            return kmf;
        }

        /**
         * Rediscovers the lost printer for up to TIME_TO_WAIT_FOR_PRINTER after the thread starts,
         * then reconnects once a scan reports it.
         */
        private class PrinterReconnectThread extends Thread {
            private boolean continueRunning = true;
            private long startTime;
            private boolean foundPrinter;
            /**
             * 300000 ms, which is five minutes measured from startTime in run().
             */
            private final static long TIME_TO_WAIT_FOR_PRINTER = 300000;

            public PrinterReconnectThread() {
            }

            public void shutdown() {
                continueRunning = false;
            }

            @Override
            public void run() {
                try {
                    GlobalVariables.getInstance().setPrinterReconnectThreadActive(true);

                    startTime = System.currentTimeMillis();
                    foundPrinter = false;
                    attemptToDiscoPrinter(selectedPrinter);
                    while(continueRunning && !foundPrinter && System.currentTimeMillis() < (startTime + TIME_TO_WAIT_FOR_PRINTER))
                        Thread.sleep(1000);

                } catch (RemoteException e) {
                    Log.d(TAG, "Remote exception trying to discover printer");
                } catch (InterruptedException e) {
                    Log.d(TAG, "Interrupted exception trying to discover printer");
                } finally {
                    GlobalVariables.getInstance().setPrinterReconnectThreadActive(false);
                }
            }

            /**
             * Waits 15 s before each discovery request and repeats while requests are refused and
             * the thread is still running. Each completed scan without a match starts another
             * through onFinished, so scans follow roughly every 16 s.
             */
            private void attemptToDiscoPrinter(final ConnMgrBluetoothConnection printerToFind) throws RemoteException {
                boolean discoStarted = false;
                while(!discoStarted && continueRunning) {
                    Log.d(TAG, "Waiting to start retry disco...");
                    Sleeper.sleep(1000 * 15);
                    Log.d(TAG, "Starting retry disco...");
                    Bundle bundle = ConnMgrService.getInstance().discoverPrinters(new IDiscoverPrintersCallback.Stub() {
                        @Override
                        public void onFoundPrinter(ConnectionType connectionType, DiscoveredPrinterConnMgr discoveredPrinter) throws RemoteException {
                            if(continueRunning) {
                                Log.d(TAG, "Found printer while retrying connection: " + discoveredPrinter.getConnection());
                                // A match sets foundPrinter, which ends run()'s poll loop. After 5
                                // s, the connection is rebuilt on this callback's thread.
                                if (discoveredPrinter.getConnection().equals(printerToFind)) {
                                    foundPrinter = true;
                                    Sleeper.sleep(5000);
                                    EventBus.getDefault().post(new StartConnectionEvent());
                                    connectWeblink();
                                }
                            }
                        }

                        @Override
                        public void onFinished(ConnectionType connectionType) throws RemoteException {
                            // Repeats only while the printer is unfound and time remains. Example:
                            // a scan ending at 299000 ms after start still triggers one more
                            // request after a 1 s pause.
                            if(!foundPrinter && (System.currentTimeMillis() < (startTime + TIME_TO_WAIT_FOR_PRINTER))) {
                                Sleeper.sleep(1000);
                                if(continueRunning)
                                    attemptToDiscoPrinter(printerToFind);
                            }
                        }

                        @Override
                        public void onError(ConnectionType connectionType, String errorMessage) throws RemoteException {
                            Log.e(TAG, "Retry discovery failed: " + errorMessage);
                        }
                    }, Collections.singletonList(ConnectionType.BLUETOOTH));

                    // A non-success code with time left is logged, and there is a 1 s pause before
                    // the loop's next 15 s wait.
                    int responseCode = bundle.getInt(ConnMgrHelper.RESPONSE_CODE);
                    if(responseCode == ConnMgrHelper.SUCCESS) {
                        discoStarted = true;
                    } else {
                        if(System.currentTimeMillis() < (startTime + TIME_TO_WAIT_FOR_PRINTER)) {
                            Log.e(TAG, "Error (" + responseCode + ") starting discovery: " + bundle.getString(ConnMgrHelper.ERROR_MSG));
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                Log.d(TAG, "Interrupted exception trying to discover printer after error");
                            }
                        }
                    }
                }
            }
        }

        /**
         * Waits a random 20 to 119 seconds, then reconnects unless shutdown() was called in the
         * meantime.
         */
        private class WeblinkConnectionRetryThread extends Thread {
            /**
             * Cleared by shutdown(), which stops a reconnect even if the thread was not
             * interrupted during its sleep.
             */
            private boolean fireEvent = true;
            public WeblinkConnectionRetryThread() {
            }

            public void shutdown() {
                fireEvent = false;
            }

            @Override
            public void run() {
                // nextInt(100) gives 0 to 99, so the delay is 20 to 119 s. For example, 37 gives
                // 57 s, and the event below carries 57000 ms.
                int timeout = new Random().nextInt(100) + 20;
                GlobalVariables.getInstance().setWeblinkReconnectThreadActive(true);
                Log.d(TAG, "Retrying connection in " + timeout + " sec");
                EventBus.getDefault().post(new RetryingWeblinkConnectionEvent(timeout*1000));
                try {
                    Thread.sleep(timeout * 1000);
                    // An interrupt during the sleep skips this step entirely, and the finally
                    // block still clears the active flag.
                    if(fireEvent) {
                        EventBus.getDefault().post(new StartConnectionEvent());
                        connectWeblink();
                    }
                } catch( InterruptedException e) {
                } finally {
                    GlobalVariables.getInstance().setWeblinkReconnectThreadActive(false);
                }
            }
        }
    }
}
