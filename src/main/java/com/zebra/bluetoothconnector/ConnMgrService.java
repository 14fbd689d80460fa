/*
 * Process-wide ServiceConnection that binds to the remote connection-manager service and hands out
 * its AIDL interface. Callers must call initConnMgrService with a Context before getInstance,
 * which otherwise throws. Binding completes asynchronously. onServiceConnected swaps in the real
 * proxy and posts ConnMgrConnectedEvent. onServiceDisconnected puts a ZebraConnMgrServiceNull
 * back, sets the shared weblink status to OFFLINE and posts
 * StopBluetoothConnectorServiceEvent(true).
 */
package com.zebra.bluetoothconnector;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.util.Log;

import com.zebra.bluetoothconnector.event.ConnMgrConnectedEvent;
import com.zebra.bluetoothconnector.event.StopBluetoothConnectorServiceEvent;
import com.zebra.connectionmanager.aidl.IZebraConnMgrService;

import org.greenrobot.eventbus.EventBus;

public class ConnMgrService implements ServiceConnection
{
    private static ConnMgrService instance = null;

    private static final String TAG = ConnMgrService.class.getName();

    /**
     * Holds a ZebraConnMgrServiceNull until the binder arrives and again after a disconnect, so
     * getInstance has an object to return even before binding completes.
     */
    private IZebraConnMgrService zebraConnMgrService = new ZebraConnMgrServiceNull();

    private boolean isConnected = false;

    private ConnMgrService() {
    }


    /**
     * Binding is started only while the placeholder is still in place; once connected, further
     * calls just return the singleton. Because binding is asynchronous, getInstance keeps
     * returning the placeholder until onServiceConnected runs.
     */
    public static ConnMgrService initConnMgrService(Context c) {
        if (instance == null) {
            instance = new ConnMgrService();
        }
        if (ConnMgrService.getInstance() instanceof ZebraConnMgrServiceNull) {
            instance.startBinding(c);
        }
        return instance;
    }


    /**
     * Returns the service interface held by the singleton, not the ConnMgrService itself, and
     * throws if initConnMgrService has never been called.
     */
    public static IZebraConnMgrService getInstance() {
        if (instance == null) {
            throw new RuntimeException("BUG: Connection Manager Service not initialized..need to call initConnMgrService() with a context prior to this point.");
        }
        return instance.zebraConnMgrService;
    }

    private void startBinding(Context c) {
        try {
            Log.i(TAG, "Attempting bind to Connection Manager service");
            Intent serviceIntent = new Intent(IZebraConnMgrService.class.getName());
            // Resolves the implicit intent to the first matching service and makes it explicit for
            // bindService. If no service matches, get(0) throws and the catch below logs it, so
            // nothing is bound.
            ServiceInfo serviceInfo = c.getPackageManager().queryIntentServices(serviceIntent, 0).get(0).serviceInfo;
            serviceIntent.setComponent(new ComponentName(serviceInfo.applicationInfo.packageName, serviceInfo.name));
            // A false return is only logged; the placeholder stays and isConnected stays false.
            if (!c.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)) {
                Log.e(TAG, "Failed to bind to Connection Manager service");
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Could not find ZebraConnMgrService...is Connection Manager installed? Should we point them to the Play Store or whereever?");
        }

    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i(TAG, "Connected to Connection Manager Service");
        // asInterface turns the raw binder into a typed proxy that callers of getInstance then use
        // directly.
        zebraConnMgrService = IZebraConnMgrService.Stub.asInterface(service);
        Log.i(TAG, "Resulting service object: " + zebraConnMgrService.toString());
        isConnected = true;
        EventBus.getDefault().post(new ConnMgrConnectedEvent());

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.i(TAG, "Connection Manager service has disconnected.  Shutting down");
        // The placeholder is restored before the event is posted, so handlers of the stop event
        // already see the disconnected state.
        zebraConnMgrService = new ZebraConnMgrServiceNull();
        isConnected = false;
        GlobalVariables.getInstance().setWeblinkStatus(WeblinkStatus.OFFLINE);
        EventBus.getDefault().post(new StopBluetoothConnectorServiceEvent(true));
    }


    /**
     * Reflects only the connect and disconnect callbacks; it is false before the first connection.
     */
    public boolean isConnected() {
        return isConnected;
    }

}
