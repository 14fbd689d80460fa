/*
 * Stands in for the Connection Manager app (package com.zebra.connectionmanager): its AIDL service
 * IZebraConnMgrService and the Bluetooth printers it reaches, which are simulated here. Answers
 * are Bundles keyed and coded as ConnMgrHelper says. installOnHost() makes it the service the
 * app finds and binds to under Robolectric.
 */
package standin;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zebra.connectionmanager.aidl.Alert;
import com.zebra.connectionmanager.aidl.ConnMgrBluetoothConnection;
import com.zebra.connectionmanager.aidl.ConnMgrConnectionA;
import com.zebra.connectionmanager.aidl.ConnMgrHelper;
import com.zebra.connectionmanager.aidl.ConnectionType;
import com.zebra.connectionmanager.aidl.DiscoveredPrinterConnMgr;
import com.zebra.connectionmanager.aidl.IAlertEventHandler;
import com.zebra.connectionmanager.aidl.IConnectionEventHandler;
import com.zebra.connectionmanager.aidl.IConnectionLockHandler;
import com.zebra.connectionmanager.aidl.IDiscoverPrintersCallback;
import com.zebra.connectionmanager.aidl.IZebraConnMgrService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

public class ConnectionManagerStandIn extends IZebraConnMgrService.Stub {
    private static final String TAG = "ConnMgrStandIn";

    public static final String PACKAGE = "com.zebra.connectionmanager";
    public static final String LABEL = "Connection Manager";
    public static final ComponentName SERVICE = new ComponentName(PACKAGE, PACKAGE + ".ZebraConnMgrService");
    public static final ComponentName LAUNCHER = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");
    /** The permissions the package requests; all granted unless installPackage is told otherwise. */
    public static final String[] REQUESTED_PERMISSIONS = {
            "android.permission.BLUETOOTH",
            "android.permission.BLUETOOTH_ADMIN",
            "android.permission.ACCESS_COARSE_LOCATION"
    };

    /** The setting whose value is the printer's base64 discovery packet. */
    public static final String DISCOVERY_PACKET_SETTING = "ip.discovery_packet";

    /** A simulated Bluetooth printer. */
    public static class Printer {
        public final String macAddress;
        public final String friendlyName;
        public final String serialNumber;
        /** SGD settings, e.g. bluetooth.radio_version. */
        public final Map<String, String> settings = new ConcurrentHashMap<>();
        /** Code retainConnection answers for this printer (0, 6, 7 or another). */
        public volatile int retainCode = ConnMgrHelper.SUCCESS;
        /** Code writeDataToLockedConnection answers for this printer's locks (0 or another). */
        public volatile int writeCode = ConnMgrHelper.SUCCESS;
        volatile boolean reachable = true;
        volatile boolean retained;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private final List<Integer> lockedWriteSizes = new CopyOnWriteArrayList<>();

        Printer(String macAddress, String friendlyName, String serialNumber) {
            this.macAddress = macAddress;
            this.friendlyName = friendlyName;
            this.serialNumber = serialNumber;
        }

        public ConnMgrBluetoothConnection connection() {
            return new ConnMgrBluetoothConnection(macAddress, friendlyName);
        }

        /** True between a successful retainConnection and the next releaseConnection. */
        public boolean isRetained() {
            return retained;
        }

        /** The length of each write to one of its locks, in order. */
        public List<Integer> lockedWriteSizes() {
            return new ArrayList<>(lockedWriteSizes);
        }

        /** Everything the printer received (sendData and locked writes), in order. */
        public byte[] received() {
            synchronized (received) {
                return received.toByteArray();
            }
        }

        public String receivedText() {
            return new String(received(), StandardCharsets.UTF_8);
        }

        void receive(byte[] data) {
            synchronized (received) {
                received.write(data, 0, data.length);
            }
        }

        /**
         * 'Z','D','P',1, then the serial number and the DNS name (the friendly name), each as one
         * unsigned length byte and that many UTF-8 bytes.
         */
        byte[] discoveryPacket() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write('Z');
            out.write('D');
            out.write('P');
            out.write(0x01);
            for (String field : new String[]{serialNumber, friendlyName}) {
                byte[] bytes = field.getBytes(StandardCharsets.UTF_8);
                out.write(bytes.length);
                out.write(bytes, 0, bytes.length);
            }
            return out.toByteArray();
        }
    }

    private static class Lock {
        final Printer printer;
        final boolean config;
        volatile IConnectionLockHandler handler;

        Lock(Printer printer, boolean config) {
            this.printer = printer;
            this.config = config;
        }
    }

    private static class AlertListener {
        final IAlertEventHandler handler;
        final String macAddress;

        AlertListener(IAlertEventHandler handler, String macAddress) {
            this.handler = handler;
            this.macAddress = macAddress;
        }
    }

    private final List<Printer> printers = new CopyOnWriteArrayList<>();
    private final List<IConnectionEventHandler> connectionListeners = new CopyOnWriteArrayList<>();
    private final List<AlertListener> alertListeners = new CopyOnWriteArrayList<>();
    private final Map<String, Lock> locks = new ConcurrentHashMap<>();
    private volatile boolean radioOff;
    private volatile boolean printingLockHeldElsewhere;

    // ---- the host's part (Robolectric) ------------------------------------------------------

    /**
     * Installs package com.zebra.connectionmanager (label, launcher activity, the
     * IZebraConnMgrService service) with its requested permissions granted except those named.
     */
    public static void installPackage(String... permissionsNotGranted) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.nonLocalizedLabel = LABEL;
        info.requestedPermissions = REQUESTED_PERMISSIONS.clone();
        info.requestedPermissionsFlags = new int[REQUESTED_PERMISSIONS.length];
        for (int i = 0; i < REQUESTED_PERMISSIONS.length; i++) {
            boolean granted = !Arrays.asList(permissionsNotGranted).contains(REQUESTED_PERMISSIONS[i]);
            info.requestedPermissionsFlags[i] = granted ? PackageInfo.REQUESTED_PERMISSION_GRANTED : 0;
        }
        pm.installPackage(info);

        ActivityInfo launcher = pm.addActivityIfNotPresent(LAUNCHER);
        launcher.exported = true;
        IntentFilter launcherFilter = new IntentFilter(Intent.ACTION_MAIN);
        launcherFilter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(LAUNCHER, launcherFilter);

        ServiceInfo service = pm.addServiceIfNotPresent(SERVICE);
        service.exported = true;
        pm.addIntentFilterForService(SERVICE, new IntentFilter(IZebraConnMgrService.class.getName()));
    }

    /**
     * installPackage(permissionsNotGranted), then makes bindService on the service's action and
     * component hand over this stand-in's binder. Returns this.
     */
    public ConnectionManagerStandIn installOnHost(String... permissionsNotGranted) {
        installPackage(permissionsNotGranted);
        Intent bindIntent = new Intent(IZebraConnMgrService.class.getName()).setComponent(SERVICE);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bindIntent, SERVICE, this);
        return this;
    }

    // ---- simulated printers and radio -------------------------------------------------------

    /** Adds a reachable printer with empty settings. */
    public Printer addPrinter(String macAddress, String friendlyName, String serialNumber) {
        Printer printer = new Printer(macAddress, friendlyName, serialNumber);
        printers.add(printer);
        return printer;
    }

    /** The printer with this MAC address (case-insensitive), or null. */
    public Printer printer(String macAddress) {
        for (Printer printer : printers) {
            if (printer.macAddress.equalsIgnoreCase(macAddress)) {
                return printer;
            }
        }
        return null;
    }

    /** While off, discovery and retainConnection answer BT_RADIO_DISABLED. */
    public void setRadioOff(boolean off) {
        radioOff = off;
    }

    /** While set, acquirePrintingLockForReadWrite answers PRINTING_CHANNEL_UNAVAILABLE. */
    public void setPrintingLockHeldElsewhere(boolean held) {
        printingLockHeldElsewhere = held;
    }

    /** The printer connects in Connection Manager: connection listeners get onConnect. */
    public void connectPrinter(String macAddress) {
        Printer printer = printer(macAddress);
        printer.reachable = true;
        for (IConnectionEventHandler listener : connectionListeners) {
            try {
                listener.onConnect(printer.connection());
            } catch (RemoteException | RuntimeException e) {
                Log.e(TAG, "onConnect failed", e);
            }
        }
    }

    /**
     * The printer goes out of reach: its locks finish, connection listeners get onDisconnect,
     * and it is neither discovered nor retained until makeReachable.
     */
    public void dropPrinter(String macAddress) {
        Printer printer = printer(macAddress);
        printer.reachable = false;
        finishLocks(printer);
        for (IConnectionEventHandler listener : connectionListeners) {
            try {
                listener.onDisconnect(printer.connection());
            } catch (RemoteException | RuntimeException e) {
                Log.e(TAG, "onDisconnect failed", e);
            }
        }
    }

    /** The printer is back in reach (discovered and retained again). */
    public void makeReachable(String macAddress) {
        printer(macAddress).reachable = true;
    }

    /** The printer sends data back: the handlers of its printing locks get onData. */
    public void sendFromPrinter(String macAddress, byte[] data) {
        Printer printer = printer(macAddress);
        for (Lock lock : locks.values()) {
            if (lock.printer == printer && !lock.config) {
                deliver(lock, data);
            }
        }
    }

    /** The printer raises alerts: the alert listeners registered for it get onAlert. */
    public void raiseAlert(String macAddress, Alert... alerts) {
        for (AlertListener listener : alertListeners) {
            if (listener.macAddress.equalsIgnoreCase(macAddress)) {
                try {
                    listener.handler.onAlert(new ArrayList<>(Arrays.asList(alerts)));
                } catch (RemoteException | RuntimeException e) {
                    Log.e(TAG, "onAlert failed", e);
                }
            }
        }
    }

    // ---- IZebraConnMgrService ---------------------------------------------------------------

    @Override
    public int getPid() {
        return Process.myPid();
    }

    /** Reports each reachable printer, then onFinished, per requested type, from another thread. */
    @Override
    public Bundle discoverPrinters(final IDiscoverPrintersCallback handler, final List<ConnectionType> theseConnectionTypes) {
        if (radioOff) {
            return failure(ConnMgrHelper.BT_RADIO_DISABLED, "Bluetooth radio is disabled");
        }
        final List<Printer> found = new ArrayList<>();
        for (Printer printer : printers) {
            if (printer.reachable) {
                found.add(printer);
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (ConnectionType type : theseConnectionTypes) {
                        if (type == ConnectionType.BLUETOOTH) {
                            for (Printer printer : found) {
                                Map<String, String> discoMap = new HashMap<>();
                                discoMap.put(DiscoveredPrinterConnMgr.MAC_ADDRESS, printer.macAddress);
                                discoMap.put(DiscoveredPrinterConnMgr.FRIENDLY_NAME, printer.friendlyName);
                                handler.onFoundPrinter(type, new DiscoveredPrinterConnMgr(printer.connection(), discoMap));
                            }
                        }
                        handler.onFinished(type);
                    }
                } catch (RemoteException | RuntimeException e) {
                    Log.e(TAG, "discovery callback failed", e);
                }
            }
        }, "ConnMgrStandIn-discovery").start();
        return success();
    }

    @Override
    public Bundle addConnectionListener(IConnectionEventHandler handler, List<ConnectionType> theseConnectionTypes) {
        connectionListeners.add(handler);
        return success();
    }

    @Override
    public Bundle removeConnectionListener(IConnectionEventHandler handler, List<ConnectionType> theseConnectionTypes) {
        for (IConnectionEventHandler listener : connectionListeners) {
            if (listener.asBinder() == handler.asBinder()) {
                connectionListeners.remove(listener);
            }
        }
        return success();
    }

    @Override
    public Bundle addAlertListener(IAlertEventHandler handler, ConnMgrConnectionA connection) {
        alertListeners.add(new AlertListener(handler, macOf(connection)));
        return success();
    }

    @Override
    public Bundle removeAlertListener(IAlertEventHandler handler, ConnMgrConnectionA connection) {
        for (AlertListener listener : alertListeners) {
            if (listener.handler.asBinder() == handler.asBinder() && listener.macAddress.equalsIgnoreCase(macOf(connection))) {
                alertListeners.remove(listener);
            }
        }
        return success();
    }

    /** Answers the printer's retain code (radio off: 7; out of reach: 1); on 0 tells onConnect. */
    @Override
    public Bundle retainConnection(ConnMgrConnectionA connection) {
        if (radioOff) {
            return failure(ConnMgrHelper.BT_RADIO_DISABLED, "Bluetooth radio is disabled");
        }
        Printer printer = reachablePrinter(connection);
        if (printer == null) {
            return unreachable(connection);
        }
        if (printer.retainCode != ConnMgrHelper.SUCCESS) {
            return failure(printer.retainCode, "Could not connect to " + printer.macAddress);
        }
        printer.retained = true;
        connectPrinter(printer.macAddress);
        return success();
    }

    /** Ends the printer's locks (their handlers get onFinished). */
    @Override
    public Bundle releaseConnection(ConnMgrConnectionA connection) {
        Printer printer = printer(macOf(connection));
        if (printer != null) {
            printer.retained = false;
            finishLocks(printer);
        }
        return success();
    }

    @Override
    public Bundle printConfig(ConnMgrConnectionA connection) {
        return reachablePrinter(connection) == null ? unreachable(connection) : success();
    }

    @Override
    public Bundle getPrinterInfo() {
        return success();
    }

    @Override
    public Bundle sendData(ConnMgrConnectionA connection, byte[] content) {
        Printer printer = reachablePrinter(connection);
        if (printer == null) {
            return unreachable(connection);
        }
        printer.receive(content);
        return success();
    }

    /** Answers a JSON SGD request such as {}{"name":null} from the printer's settings. */
    @Override
    public Bundle sendAndWaitForJson(ConnMgrConnectionA connection, byte[] content) {
        Printer printer = reachablePrinter(connection);
        if (printer == null) {
            return unreachable(connection);
        }
        printer.receive(content);
        byte[] answer = answerJson(printer, content);
        if (answer == null) {
            return failure(ConnMgrHelper.ERROR, "Not a JSON SGD request");
        }
        Bundle bundle = success();
        bundle.putByteArray(ConnMgrHelper.RESPONSE_DATA, answer);
        return bundle;
    }

    /** RESPONSE_DATA: a HashMap of the named settings the printer has. */
    @Override
    public Bundle getSettingsValues(ConnMgrConnectionA connection, List<String> settingNames) {
        Printer printer = reachablePrinter(connection);
        if (printer == null) {
            return unreachable(connection);
        }
        HashMap<String, String> values = new HashMap<>();
        for (String name : settingNames) {
            if (printer.settings.containsKey(name)) {
                values.put(name, printer.settings.get(name));
            }
        }
        Bundle bundle = success();
        bundle.putSerializable(ConnMgrHelper.RESPONSE_DATA, values);
        return bundle;
    }

    @Override
    public Bundle updateSettingsValues(ConnMgrConnectionA connection, Map settingNames) {
        Printer printer = reachablePrinter(connection);
        if (printer == null) {
            return unreachable(connection);
        }
        for (Object entry : settingNames.entrySet()) {
            Map.Entry<?, ?> setting = (Map.Entry<?, ?>) entry;
            printer.settings.put(String.valueOf(setting.getKey()), String.valueOf(setting.getValue()));
        }
        return success();
    }

    @Override
    public Bundle getAllConfig(ConnMgrConnectionA connection) {
        Printer printer = reachablePrinter(connection);
        if (printer == null) {
            return unreachable(connection);
        }
        Bundle bundle = success();
        bundle.putSerializable(ConnMgrHelper.RESPONSE_DATA, new HashMap<>(printer.settings));
        return bundle;
    }

    @Override
    public Bundle getAllAlerts(ConnMgrConnectionA connection) {
        return reachablePrinter(connection) == null ? unreachable(connection) : success();
    }

    /** RESPONSE_DATA: the lock's UID; code 5 while the printing channel is held elsewhere. */
    @Override
    public Bundle acquirePrintingLockForReadWrite(ConnMgrConnectionA targetPrinterConnInfo) {
        if (printingLockHeldElsewhere) {
            return failure(ConnMgrHelper.PRINTING_CHANNEL_UNAVAILABLE, "Printing channel is in use by another app");
        }
        return acquireLock(targetPrinterConnInfo, false);
    }

    @Override
    public Bundle acquireConfigLockForReadWrite(ConnMgrConnectionA targetPrinterConnInfo) {
        return acquireLock(targetPrinterConnInfo, true);
    }

    @Override
    public Bundle setConnectionLockHandler(String lockUID, IConnectionLockHandler connectionHandler) {
        Lock lock = locks.get(lockUID);
        if (lock == null) {
            return failure(ConnMgrHelper.INVALID_READ_WRITE_UID, "Unknown lock " + lockUID);
        }
        lock.handler = connectionHandler;
        return success();
    }

    /**
     * The printer records the bytes; on a config lock a JSON SGD request is answered through the
     * lock handler's onData.
     */
    @Override
    public Bundle writeDataToLockedConnection(String lockUID, byte[] content) {
        Lock lock = locks.get(lockUID);
        if (lock == null) {
            return failure(ConnMgrHelper.INVALID_READ_WRITE_UID, "Unknown lock " + lockUID);
        }
        if (!lock.printer.reachable) {
            return failure(ConnMgrHelper.READ_WRITE_NOT_ACTIVE, "Printer " + lock.printer.macAddress + " is not connected");
        }
        if (lock.printer.writeCode != ConnMgrHelper.SUCCESS) {
            return failure(lock.printer.writeCode, "Printer " + lock.printer.macAddress + " refused the write");
        }
        lock.printer.receive(content);
        lock.printer.lockedWriteSizes.add(content.length);
        if (lock.config) {
            byte[] answer = answerJson(lock.printer, content);
            if (answer != null) {
                deliver(lock, answer);
            }
        }
        return success();
    }

    // ---- helpers ----------------------------------------------------------------------------

    private Bundle acquireLock(ConnMgrConnectionA connection, boolean config) {
        Printer printer = reachablePrinter(connection);
        if (printer == null) {
            return unreachable(connection);
        }
        String uid = UUID.randomUUID().toString();
        locks.put(uid, new Lock(printer, config));
        Bundle bundle = success();
        bundle.putString(ConnMgrHelper.RESPONSE_DATA, uid);
        return bundle;
    }

    private void finishLocks(Printer printer) {
        for (Map.Entry<String, Lock> entry : locks.entrySet()) {
            Lock lock = entry.getValue();
            if (lock.printer == printer && locks.remove(entry.getKey()) != null && lock.handler != null) {
                try {
                    lock.handler.onFinished();
                } catch (RemoteException | RuntimeException e) {
                    Log.e(TAG, "onFinished failed", e);
                }
            }
        }
    }

    private void deliver(Lock lock, byte[] data) {
        if (lock.handler != null) {
            try {
                lock.handler.onData(data);
            } catch (RemoteException | RuntimeException e) {
                Log.e(TAG, "onData failed", e);
            }
        }
    }

    /**
     * {}{"a":null,"b":"v"} is answered {"a":"(value of a)","b":"v"}: null asks for a value, anything
     * else sets it. Null when the content is not such a request.
     */
    private byte[] answerJson(Printer printer, byte[] content) {
        String request = new String(content, StandardCharsets.UTF_8).trim();
        if (!request.startsWith("{}")) {
            return null;
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            Map<?, ?> names = mapper.readValue(request.substring(2), LinkedHashMap.class);
            Map<String, String> answer = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : names.entrySet()) {
                String name = String.valueOf(entry.getKey());
                if (entry.getValue() != null) {
                    printer.settings.put(name, String.valueOf(entry.getValue()));
                }
                answer.put(name, DISCOVERY_PACKET_SETTING.equals(name)
                        ? Base64.getEncoder().encodeToString(printer.discoveryPacket())
                        : printer.settings.get(name));
            }
            return mapper.writeValueAsBytes(answer);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    private static String macOf(ConnMgrConnectionA connection) {
        return connection instanceof ConnMgrBluetoothConnection ? ((ConnMgrBluetoothConnection) connection).getMacAddress() : "";
    }

    private Printer reachablePrinter(ConnMgrConnectionA connection) {
        Printer printer = printer(macOf(connection));
        return printer != null && printer.reachable ? printer : null;
    }

    private static Bundle unreachable(ConnMgrConnectionA connection) {
        return failure(ConnMgrHelper.COMMUNICATION_ERROR, "Could not reach printer " + connection);
    }

    private static Bundle success() {
        Bundle bundle = new Bundle();
        bundle.putInt(ConnMgrHelper.RESPONSE_CODE, ConnMgrHelper.SUCCESS);
        return bundle;
    }

    private static Bundle failure(int code, String message) {
        Bundle bundle = new Bundle();
        bundle.putInt(ConnMgrHelper.RESPONSE_CODE, code);
        bundle.putString(ConnMgrHelper.ERROR_MSG, message);
        return bundle;
    }
}
