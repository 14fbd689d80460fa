/*
 * Bridges printer alerts from the connection manager onto a websocket. The constructor registers
 * an AIDL alert listener for one printer, and each alert that listener receives is serialized to
 * JSON as a WeblinkAlert and sent as a binary frame. shutdown removes that same listener for that
 * same printer. MainChannelConnectCallback creates one of these in its onConnected and calls
 * shutdown from its stop handler or on disconnect.
 */
package com.zebra.bluetoothconnector.weblink;

import android.os.RemoteException;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.neovisionaries.ws.client.WebSocket;
import com.zebra.bluetoothconnector.ConnMgrService;
import com.zebra.bluetoothconnector.json.WeblinkAlert;
import com.zebra.connectionmanager.aidl.Alert;
import com.zebra.connectionmanager.aidl.ConnMgrConnectionA;
import com.zebra.connectionmanager.aidl.IAlertEventHandler;

import java.util.List;

/**
 * Exposes handler for BluetoothConnector service to receive alerts from ConnectionManager
 */

public class AlertHandler {
    private static final String TAG = AlertHandler.class.getName();

    /**
     * Kept so that shutdown unregisters from the same printer the listener was added for.
     */
    private final ConnMgrConnectionA selectedPrinter;
    private IAlertEventHandler alertHandler;

    public AlertHandler(ConnMgrConnectionA selectedPrinter, final WebSocket webSocket){
        this.selectedPrinter = selectedPrinter;
        try {
            alertHandler = new IAlertEventHandler.Stub() {
                @Override
                public void onAlert(List<Alert> alerts) throws RemoteException {
                    // Each alert goes out as its own frame. An alert that fails JSON serialization
                    // is dropped, and the remaining alerts are still sent.
                    for(com.zebra.connectionmanager.aidl.Alert alert : alerts) {
                        try {
                            String alertString = new ObjectMapper().writeValueAsString(new WeblinkAlert(alert));
                            webSocket.sendBinary(alertString.getBytes());
                        } catch (JsonProcessingException e) {
                            // ignored
                        }
                    }
                }
            };

            // A RemoteException here is only logged; the listener object has already been built
            // and is still what shutdown will try to remove.
            ConnMgrService.getInstance().addAlertListener(alertHandler, selectedPrinter);

        } catch (RemoteException ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    public void shutdown() {
        try{
            ConnMgrService.getInstance().removeAlertListener(alertHandler, selectedPrinter);
        }catch (RemoteException ex){
            Log.e(TAG, ex.getMessage());
        }
    }
}
