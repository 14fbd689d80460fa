package com.zebra.connectionmanager.aidl;

import android.os.Bundle;
import com.zebra.connectionmanager.aidl.ConnMgrConnectionA;
import com.zebra.connectionmanager.aidl.ConnectionType;
import com.zebra.connectionmanager.aidl.IAlertEventHandler;
import com.zebra.connectionmanager.aidl.IConnectionEventHandler;
import com.zebra.connectionmanager.aidl.IConnectionLockHandler;
import com.zebra.connectionmanager.aidl.IDiscoverPrintersCallback;

/**
 * The Connection Manager app's service. Every call but getPid answers a Bundle keyed by
 * ConnMgrHelper's names (RESPONSE_CODE, RESPONSE_DATA, ERROR_MSG) with ConnMgrHelper's codes.
 */
interface IZebraConnMgrService {
    int getPid();
    Bundle discoverPrinters(in IDiscoverPrintersCallback handler, in List<ConnectionType> theseConnectionTypes);
    Bundle addConnectionListener(in IConnectionEventHandler handler, in List<ConnectionType> theseConnectionTypes);
    Bundle removeConnectionListener(in IConnectionEventHandler handler, in List<ConnectionType> theseConnectionTypes);
    Bundle addAlertListener(in IAlertEventHandler handler, in ConnMgrConnectionA connection);
    Bundle removeAlertListener(in IAlertEventHandler handler, in ConnMgrConnectionA connection);
    Bundle retainConnection(in ConnMgrConnectionA connection);
    Bundle releaseConnection(in ConnMgrConnectionA connection);
    Bundle printConfig(in ConnMgrConnectionA connection);
    Bundle getPrinterInfo();
    Bundle sendData(in ConnMgrConnectionA connection, in byte[] content);
    Bundle sendAndWaitForJson(in ConnMgrConnectionA connection, in byte[] content);
    Bundle getSettingsValues(in ConnMgrConnectionA connection, in List<String> settingNames);
    Bundle updateSettingsValues(in ConnMgrConnectionA connection, in Map settingNames);
    Bundle getAllConfig(in ConnMgrConnectionA connection);
    Bundle getAllAlerts(in ConnMgrConnectionA connection);
    Bundle acquirePrintingLockForReadWrite(in ConnMgrConnectionA targetPrinterConnInfo);
    Bundle acquireConfigLockForReadWrite(in ConnMgrConnectionA targetPrinterConnInfo);
    Bundle setConnectionLockHandler(String lockUID, in IConnectionLockHandler connectionHandler);
    Bundle writeDataToLockedConnection(String lockUID, in byte[] content);
}
