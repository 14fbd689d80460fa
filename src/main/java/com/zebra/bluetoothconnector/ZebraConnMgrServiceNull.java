/*
 * Stands in for the Connection Manager service by implementing its AIDL interface locally. This
 * lets callers hold a non-null service object before a real binding exists. Most methods log an
 * error and throw RemoteException, so callers reach the same failure path as a broken remote call.
 * discoverPrinters first reports finish and error to the callback for each requested connection
 * type and then throws. The four lock methods and updateSettingsValues return null without logging
 * or throwing. asBinder logs and returns null.
 */
package com.zebra.bluetoothconnector;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.zebra.connectionmanager.aidl.ConnMgrConnectionA;
import com.zebra.connectionmanager.aidl.ConnectionType;
import com.zebra.connectionmanager.aidl.IAlertEventHandler;
import com.zebra.connectionmanager.aidl.IConnectionEventHandler;
import com.zebra.connectionmanager.aidl.IConnectionLockHandler;
import com.zebra.connectionmanager.aidl.IDiscoverPrintersCallback;
import com.zebra.connectionmanager.aidl.IZebraConnMgrService;

import java.util.List;
import java.util.Map;

/**
 * Null version of ZebraConnMgrService.java, which is used in place when ConnectionManager is not present.
 */
public class ZebraConnMgrServiceNull extends IZebraConnMgrService.Stub {
    private static final String TAG = ZebraConnMgrServiceNull.class.getName();

    /**
     * logAndThrow always throws, so the return statement after it never runs. Java still requires
     * it because the throw happens inside the helper.
     */
    @Override
    public int getPid() throws RemoteException {
        logAndThrow("getPid() called when not bound to Connection Manager service");
        return 0;
    }

    @Override
    public Bundle discoverPrinters(IDiscoverPrintersCallback handler, List<ConnectionType> theseConnectionTypes) throws RemoteException {
        // For each requested type, onFinished is called before onError, so listeners waiting on
        // either event are released. With an empty list, no callbacks are made, but the call still
        // throws.
        for (ConnectionType thisConnectionType: theseConnectionTypes) {
            handler.onFinished(thisConnectionType);
            handler.onError(thisConnectionType,"Not bound to Connection Manager service");
        }
        logAndThrow("discoverPrinters() called when not bound to Connection Manager service");
        return null;
    }

    @Override
    public Bundle addConnectionListener(IConnectionEventHandler handler, List<ConnectionType> theseConnectionTypes) throws RemoteException {
        logAndThrow("addConnectionListener() called when not bound to Connection Manager service");
        return null;
    }

    @Override
    public Bundle removeConnectionListener(IConnectionEventHandler handler, List<ConnectionType> theseConnectionTypes) throws RemoteException {
        logAndThrow("removeConnectionListener() called when not bound to Connection Manager service");
        return null;
    }

    @Override
    public Bundle addAlertListener(IAlertEventHandler handler, ConnMgrConnectionA connection) throws RemoteException {
        logAndThrow("addAlertListener() called when not bound to Connection Manager service");
        return null;
    }

    @Override
    public Bundle removeAlertListener(IAlertEventHandler handler, ConnMgrConnectionA connection) throws RemoteException {
        logAndThrow("removeAlertListener() called when not bound to Connection Manager service");
        return null;
    }

    @Override
    public Bundle retainConnection(ConnMgrConnectionA connection) throws RemoteException {
        logAndThrow("retainConnection() called when not bound to Connection Manager service");
        return null;
    }

    @Override
    public Bundle releaseConnection(ConnMgrConnectionA connection) throws RemoteException {
        logAndThrow("releaseConnection() called when not bound to Connection Manager service");
        return null;
    }

    @Override
    public Bundle printConfig(ConnMgrConnectionA connection) throws RemoteException {
        logAndThrow("printConfig() called when not bound to Connection Manager service");
        return null;
    }

    @Override
    public Bundle getPrinterInfo() throws RemoteException {
        logAndThrow("getPrinterInfo() called when not bound to Connection Manager service");
        return null;
    }

    @Override
    public Bundle sendData(ConnMgrConnectionA connection, byte[] content) throws RemoteException {
        logAndThrow("sendAndReadConfig() called when not bound to Connection Manager service");
        return null;
    }

    @Override
    public Bundle sendAndWaitForJson(ConnMgrConnectionA connection, byte[] content) throws RemoteException {
        logAndThrow("sendAndWaitForJson() called when not bound to Connection Manager service");
        return null;
    }

    @Override
    public Bundle getSettingsValues(ConnMgrConnectionA connection, List<String> settingNames) throws RemoteException {
        logAndThrow("getSettingsValues() called when not bound to Connection Manager service");
        return null;
    }

    /**
     * Unlike most methods here, this one returns null silently, so a caller receives a null Bundle
     * instead of an exception.
     */
    @Override
    public Bundle updateSettingsValues(ConnMgrConnectionA connection, Map settingNames) throws RemoteException {
        return null;
    }

    @Override
    public Bundle getAllConfig(ConnMgrConnectionA connection) throws RemoteException {
        logAndThrow("getAllConfig() called when not bound to Connection Manager service");
        return null;
    }

    @Override
    public Bundle getAllAlerts(ConnMgrConnectionA connection) throws RemoteException {
        logAndThrow("getAllAlerts() called when not bound to Connection Manager service");
        return null;
    }

    /**
     * The lock and locked-write methods also return null without throwing, so callers must treat a
     * null Bundle as failure.
     */
    @Override
    public Bundle acquirePrintingLockForReadWrite(ConnMgrConnectionA targetPrinterConnInfo) throws RemoteException {
        return null;
    }

    @Override
    public Bundle acquireConfigLockForReadWrite(ConnMgrConnectionA targetPrinterConnInfo) throws RemoteException {
        return null;
    }

    @Override
    public Bundle setConnectionLockHandler(String lockUID, IConnectionLockHandler connectionHandler) throws RemoteException {
        return null;
    }

    @Override
    public Bundle writeDataToLockedConnection(String lockUID, byte[] content) throws RemoteException {
        return null;
    }

    @Override
    public IBinder asBinder() {
        // This method only logs. It returns a null binder instead of throwing.
        Log.e(TAG, "asBinder() called when not bound to Connection Manager service");
        return null;
    }

    /**
     * Every error goes both to the log and into the exception message, so the caller's
     * RemoteException carries the same text.
     */
    private void logAndThrow(String error) throws RemoteException {
        Log.e(TAG, error);
        throw new RemoteException(error);
    }

}
