package com.zebra.bluetoothconnector;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.zebra.bluetoothconnector.comm.SelectedPrinterManager;
import com.zebra.bluetoothconnector.database.LogDbHelper;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import butterknife.internal.DebouncingOnClickListener;

import io.fabric.sdk.android.Fabric;
import standin.ConnectionManagerStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests: the app keeps its singletons in statics, which outlive a test in
 * Robolectric's shared sandbox, so each test starts from a fresh state; then the Connection Manager
 * stand-in is installed and the app launched as the launcher would.
 */
public final class AppHost {
    public static final String MAC_1 = "AC:3F:A4:10:20:30";
    public static final String MAC_2 = "AC:3F:A4:40:50:60";
    /** The upper bound of every wait: the app, the stand-ins and the host share a loaded machine. */
    public static final long WAIT_MS = 60000;

    private AppHost() {
    }

    /** Fresh app statics, no managed configuration (an empty bundle, as a device answers). */
    public static void reset() {
        ReflectionHelpers.setStaticField(ConnMgrService.class, "instance", null);
        ReflectionHelpers.setStaticField(SelectedPrinterManager.class, "selectedPrinter", null);
        ReflectionHelpers.setStaticField(LogDbHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(GlobalVariables.class, "INSTANCE",
                ReflectionHelpers.callConstructor(GlobalVariables.class));
        ReflectionHelpers.setStaticField(BluetoothConnectorService.class, "isStarted", false);
        ReflectionHelpers.setStaticField(BluetoothConnectorService.class, "rawBtActive", false);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        Fabric.reset();
        // a bound view's click re-enables clicks by a post that dies with the test's looper
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        setRestrictions(new Bundle());
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void setRestrictions(Bundle restrictions) {
        shadowOf((RestrictionsManager) app().getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(restrictions);
    }

    /** The stand-in with two printers, installed as the app Connection Manager would be. */
    public static ConnectionManagerStandIn installConnectionManager(String... permissionsNotGranted) {
        ConnectionManagerStandIn connectionManager = new ConnectionManagerStandIn();
        connectionManager.addPrinter(MAC_1, "Warehouse printer", "XXQLJ1234567");
        connectionManager.addPrinter(MAC_2, "Office printer", "XXQLJ7654321");
        return connectionManager.installOnHost(permissionsNotGranted);
    }

    /** Stores the printer as selected, as the app's settings hold it. */
    public static void selectPrinter(String mac, String friendlyName) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(app().getString(R.string.PREF_KEY_PRINTER_MAC), mac)
                .putString(app().getString(R.string.PREF_KEY_PRINTER_FRIENDLY_NAME), friendlyName)
                .commit();
    }

    public static void putSetting(int keyId, Object value) {
        if (value instanceof Boolean) {
            PreferenceManager.getDefaultSharedPreferences(app()).edit()
                    .putBoolean(app().getString(keyId), (Boolean) value).commit();
        } else {
            PreferenceManager.getDefaultSharedPreferences(app()).edit()
                    .putString(app().getString(keyId), (String) value).commit();
        }
    }

    /** Launches MainActivity as the launcher does and lets the main looper run. */
    public static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * The host's part of startService for BluetoothConnectorService: the next start the app asked
     * for is delivered to the running service, or to a new one created for it.
     */
    public static ServiceController<BluetoothConnectorService> startRequestedService(
            ServiceController<BluetoothConnectorService> running) {
        Intent started;
        do {
            started = shadowOf(app()).getNextStartedService();
        } while (!BluetoothConnectorService.class.getName().equals(started.getComponent().getClassName()));
        if (running != null) {
            return running.withIntent(started).startCommand(0, 2);
        }
        return Robolectric.buildService(BluetoothConnectorService.class, started).create().startCommand(0, 1);
    }

    /** The host's part of stopSelf: onDestroy. */
    public static void destroyService(ServiceController<BluetoothConnectorService> service) {
        service.destroy();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (other threads report too); fails after the timeout. */
    public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the link has this state and the dashboard shows it. */
    public static void waitForState(final MainActivity activity, final WeblinkStatus status) {
        final String text = app().getString(status.getResourceId());
        waitFor(text, WAIT_MS, () -> GlobalVariables.getInstance().getWeblinkStatus() == status
                && text.equals(((TextView) activity.findViewById(R.id.weblinkState)).getText().toString()));
    }

    /** The service's foreground notification, as the host shows it. */
    public static Notification serviceNotification() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(BluetoothConnectorService.BT_WEDGE_NOTIFICATION_ID);
    }
}
