package com.zebra.connectionmanager.aidl;

import com.zebra.connectionmanager.aidl.Alert;

/** Receives the alerts a printer raises. */
interface IAlertEventHandler {
    void onAlert(in List<Alert> alerts);
}
