/*
 * Keeps one printer connection retained through the connection manager service and relays
 * websocket payloads to it. The constructor retains the connection. Raw and config writes then
 * each go through a lock UID taken lazily from the service. The handler registered with each lock
 * forwards printer replies to the matching websocket and clears the UID when the lock finishes, so
 * the next write takes a new lock. Raw writes run one at a time on a single-thread executor, split
 * into 16 KiB chunks, with a wait scaled by chunk count; setRawWebsocket sets the per-chunk wait.
 */
package com.zebra.bluetoothconnector.comm;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.zebra.BluetoothRadioVersionException;
import com.zebra.bluetoothconnector.BluetoothConnectorService;
import com.zebra.bluetoothconnector.BluetoothRadioDisabledException;
import com.zebra.bluetoothconnector.ConnMgrService;
import com.zebra.bluetoothconnector.event.BluetoothSecurityTooLowEvent;
import com.zebra.bluetoothconnector.weblink.ZebraWeblinkProtocol;
import com.zebra.connectionmanager.aidl.ConnMgrBluetoothConnection;
import com.zebra.connectionmanager.aidl.ConnMgrHelper;
import com.zebra.connectionmanager.aidl.IConnectionLockHandler;
import com.zebra.sdk.comm.ConnectionException;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.greenrobot.eventbus.EventBus;

/**
 * Responsible for the communication with the printer
 */
public class ZebraPrinterManager {
    /**
     * The largest slice handed to one raw write call: 16 * 1024 = 16384 bytes. It also sets the
     * chunk count used for the overall timeout.
     */
    private static final int CHUNK_SIZE = 16 * 1024;// 16k

    public static final int V1_RAW_WEBSOCKET_WRITE_TIMEOUT = 12500;
    public static final int V3_RAW_WEBSOCKET_WRITE_TIMEOUT = 12500;
    /**
     * Added once to the summed per-chunk timeouts in sendAndReadRaw.
     */
    private static final int NUMBER_OF_ADDITIONAL_TIMEOUT_MS_JUST_IN_CASE = 10000;

    private static final String TAG = ZebraPrinterManager.class.getName();
    /**
     * Lock identifiers from the service; empty means no lock is held. Volatile, so the
     * unsynchronized isEmpty checks and the executor thread see values written by the lock
     * handlers.
     */
    private volatile String rawLockUID = "";
    private volatile String configLockUID = "";
    private final Object rawLock = new Object();
    private final Object configLock = new Object();
    /**
     * One worker thread, so submitted raw writes run one after another in submission order.
     */
    private ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);

    private final ConnMgrBluetoothConnection selectedPrinter;

    private WebSocket rawWebsocket;
    private WebSocket configWebsocket;
    /**
     * Per-chunk wait in ms. It stays 0 until setRawWebsocket runs, which leaves only the extra
     * 10000 ms in the overall timeout.
     */
    private int rawWriteTimeout;

    public ZebraPrinterManager(ConnMgrBluetoothConnection selectedPrinter) throws ConnectionException, RemoteException, BluetoothSecurityTooLowException, BluetoothRadioDisabledException, BluetoothRadioVersionException {
        this.selectedPrinter = selectedPrinter;
        // Any failure except low security surfaces as an exception from the constructor, so no
        // object is returned in that case.
        connectToPrinter();
    }

    /**
     * BT_SECURITY_TOO_LOW posts an event and returns normally, leaving the object usable.
     * BT_RADIO_DISABLED throws before any settings query. Every other code runs the radio check
     * first, so a 2.1 radio is reported ahead of a generic connection error.
     */
    private void connectToPrinter() throws RemoteException, ConnectionException, BluetoothRadioDisabledException, BluetoothRadioVersionException {
        Bundle bundle = ConnMgrService.getInstance().retainConnection(selectedPrinter);
        int responseCode = bundle.getInt(ConnMgrHelper.RESPONSE_CODE);

        if (responseCode == ConnMgrHelper.BT_SECURITY_TOO_LOW) {
            //THE DEVICE(S) FAILED BECAUSE OF BLUETOOTH SECURITY LEVEL TOO LOW
            EventBus.getDefault().post(new BluetoothSecurityTooLowEvent());
        } else if (responseCode == ConnMgrHelper.BT_RADIO_DISABLED) {
            //THE PHONE DID NOT HAVE THE BLUETOOTH SERVICE ENABLED ON IT
            throw new BluetoothRadioDisabledException();
        } else if (!isBluetoothRadioVersionSupported()) {
            throw new BluetoothRadioVersionException("Bluetooth radio version 2.1 is unsupported");
        } else if (responseCode != ConnMgrHelper.SUCCESS) {
            throw new ConnectionException("Failed to connect to printer: " + bundle.getString(ConnMgrHelper.ERROR_MSG));
        }
    }

    private boolean isBluetoothRadioVersionSupported() throws RemoteException {
        boolean isSupported = true;
        // Asks the printer for this one setting; only the exact value "2.1" marks the radio as
        // unsupported.
        Bundle receivedBundle = ConnMgrService.getInstance().getSettingsValues(selectedPrinter, Collections.singletonList("bluetooth.radio_version"));

        // A failed query, a missing data map or a missing key all leave the result true, so the
        // check blocks a connection only on a definite 2.1 answer.
        if (receivedBundle.getInt(ConnMgrHelper.RESPONSE_CODE) == ConnMgrHelper.SUCCESS) {
            Map<String, String> response = (Map<String, String>) receivedBundle.getSerializable(ConnMgrHelper.RESPONSE_DATA);

            if (response != null) {
                String btRadioVersion = response.get("bluetooth.radio_version");

                if (btRadioVersion != null) {
                    if (btRadioVersion.equals("2.1")) {
                        isSupported = false;
                    }
                }
            }
        }

        return isSupported;
    }

    public void cleanup() {
        Log.v(TAG, "Releasing - " + selectedPrinter);
        try {
            ConnMgrService.getInstance().releaseConnection(selectedPrinter);
        } catch (RemoteException e) {
            // A release failure is only logged and not rethrown.
            Log.e(TAG, "Failed to release connection", e);
        }
    }

    public void setRawWebsocket(WebSocket rawWebsocket) {
        this.rawWebsocket = rawWebsocket;

        // The agreed subprotocol decides the per-chunk timeout: version 3 or later takes the V3
        // constant, anything else takes V1.
        ZebraWeblinkProtocol modifiedProtocol = new ZebraWeblinkProtocol(this.rawWebsocket.getAgreedProtocol());

        if (modifiedProtocol.getVersion() >= 3) {
            this.rawWriteTimeout = V3_RAW_WEBSOCKET_WRITE_TIMEOUT;
        } else {
            this.rawWriteTimeout = V1_RAW_WEBSOCKET_WRITE_TIMEOUT;
        }
    }

    public void setConfigWebsocket(WebSocket configWebsocket) {
        this.configWebsocket = configWebsocket;
    }

    /**
     * Writes a config payload under the config lock, taking the lock first if none is held.
     * Replies are not returned here; the lock handler sends them on to configWebsocket. A write
     * that does not report success gets one more try under a newly acquired lock.
     */
    public void sendAndReadConfig(final byte[] data) {
        try {
            // Checked once without the monitor, then again inside it, so two threads arriving
            // together acquire only one lock; the second sees the UID the first stored.
            if (configLockUID.isEmpty()) {
                synchronized (configLock) {
                    if (configLockUID.isEmpty() && !lockConfigAndSetupHandler()) {
                        Log.e(TAG, "Failed to lock config");
                        return;
                    }
                }
            }

            Bundle bundle = ConnMgrService.getInstance().writeDataToLockedConnection(configLockUID, data);
            int response = bundle.getInt(ConnMgrHelper.RESPONSE_CODE);
            if (response != ConnMgrHelper.SUCCESS) {
                Log.e(TAG, "Response on config: " + response + " - " + bundle.getString(ConnMgrHelper.ERROR_MSG));
                if (!lockConfigAndSetupHandler()) {
                    Log.e(TAG, "Failed to lock config second try");
                } else {
                    ConnMgrService.getInstance().writeDataToLockedConnection(configLockUID, data);
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to send config", e);
        }
    }

    /**
     * Returns true when every chunk was written, and also when the overall wait runs out. Returns
     * false on a failed write, a failed first lock, an interrupt or a remote error.
     */
    public boolean sendAndReadRaw(final byte[] data) {
        boolean success = false;
        try {

            // The same double-checked acquisition as the config path, guarded by rawLock, which
            // onFinished also holds while clearing the UID.
            if (rawLockUID.isEmpty()) {
                synchronized (rawLock) {
                    if (rawLockUID.isEmpty() && !lockRawAndSetupHandler()) {
                        Log.e(TAG, "Failed to get initial raw lock");
                        return success;
                    }
                }
            }

            // Multiple threads could try to write at the same time. Writes must be serialized
            Future<Boolean> sendDataFuture = executor.submit(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    // Example: 40000 bytes gives the slices [0,16384), [16384,32768) and
                    // [32768,40000), the last one 7232 bytes long. The first failing slice stops
                    // the loop, and later slices are not sent. Data of 16384 bytes or less,
                    // including an empty array, goes out in one call.
                    if (data.length > CHUNK_SIZE) {
                        Log.d(TAG, String.format("Data length (%d) too large.  Chunking data into (%d) chunks", data.length, CHUNK_SIZE));
                        int totalBytesWritten = 0;
                        for (int currentPos = 0; currentPos < data.length; currentPos += CHUNK_SIZE) {
                            int end = Math.min(data.length, currentPos + CHUNK_SIZE);
                            byte[] chunkedData = Arrays.copyOfRange(data, currentPos, end);
                            long sendStartTime = System.currentTimeMillis();
                            if (attemptToSendData(chunkedData)) {
                                totalBytesWritten += chunkedData.length;
                                Log.v(TAG, String.format("Wrote data to raw length (%d) in ms (%d). Total bytes written: %d", chunkedData.length, System.currentTimeMillis() - sendStartTime, totalBytesWritten));
                            } else {
                                Log.e(TAG, String.format("Failed to write chunked data - length (%d)", chunkedData.length));
                                return false;
                            }
                        }

                        Log.i(TAG, String.format("Finished writing raw chunk.  Total bytes written (%d)", totalBytesWritten));
                    } else {
                        long sendStartTime = System.currentTimeMillis();
                        if (attemptToSendData(data)) {
                            Log.v(TAG, String.format("Wrote data to raw length (%d) in ms (%d).", data.length, System.currentTimeMillis() - sendStartTime));
                        } else {
                            Log.e(TAG, String.format("Failed to write raw data - length (%d) ", data.length));
                            return false;
                        }
                    }
                    return true;
                }

                // A failed write is retried once under a newly taken lock. False comes back when
                // that lock cannot be taken or the retried write fails too.
                private boolean attemptToSendData(byte[] data) throws RemoteException {
                    Bundle bundle = ConnMgrService.getInstance().writeDataToLockedConnection(rawLockUID, data);

                    int response = bundle.getInt(ConnMgrHelper.RESPONSE_CODE);
                    if (response != ConnMgrHelper.SUCCESS) {
                        Log.e(TAG, "Failed to get write raw data retrying lock - Response Code: " + response);

                        // A fresh lock overwrites rawLockUID, so the retried write and any later
                        // write use the new identifier.
                        if (lockRawAndSetupHandler()) {
                            bundle = ConnMgrService.getInstance().writeDataToLockedConnection(rawLockUID, data);
                            response = bundle.getInt(ConnMgrHelper.RESPONSE_CODE);
                            if (response != ConnMgrHelper.SUCCESS) {
                                Log.e(TAG, "Failed to write raw data after retry lock - Response Code: " + response);
                                return false;
                            }
                        } else {
                            Log.e(TAG, "Failed to get raw lock for send");
                            return false;
                        }
                    }
                    return true;
                }
            });

            int overallWriteTimeout;
            // Example: 40000 bytes gives ceil(40000 / 16384) = 3 chunks and, with the 12500 ms
            // constant, 3 * 12500 + 10000 = 47500 ms. An empty array gives 0 chunks and a 10000 ms
            // wait.
            int numberOfChunks = (int) Math.ceil((double) data.length / CHUNK_SIZE);
            overallWriteTimeout = (numberOfChunks * this.rawWriteTimeout) + NUMBER_OF_ADDITIONAL_TIMEOUT_MS_JUST_IN_CASE;
            try {
                Log.v(TAG, String.format("Issuing raw write of %d bytes (%d chunks), with a total timeout of %d", data.length, numberOfChunks, overallWriteTimeout));
                success = sendDataFuture.get(overallWriteTimeout, TimeUnit.MILLISECONDS);
                Log.v(TAG, "Finished waiting for raw data future.  Success: " + success);
            } catch (ExecutionException | InterruptedException e) {
                success = false;
                Log.e(TAG, "Failed to get raw data future: " + e.getLocalizedMessage());
            } catch (TimeoutException e) {
                success = true; // Consider it a success, just because we timed out, doesn't mean the write failed.
                Log.e(TAG, "Timed out waiting for send to raw.  Marking as success, payload is queued.");
            }
        } catch (RemoteException e) {
            success = false;
            Log.e(TAG, e.getMessage(), e);
        }
        return success;
    }

    /**
     * Takes the printing lock for reading and writing, marks raw Bluetooth as active in
     * BluetoothConnectorService, stores the UID and registers a handler for it. Returns false,
     * changing nothing, when the service reports anything but success.
     */
    private boolean lockRawAndSetupHandler() throws RemoteException {
        boolean success = true;
        Bundle bundle = ConnMgrService.getInstance().acquirePrintingLockForReadWrite(selectedPrinter);
        int responseCode = bundle.getInt(ConnMgrHelper.RESPONSE_CODE);

        if (responseCode == ConnMgrHelper.SUCCESS) {
            BluetoothConnectorService.setRawBtActive(true);
            rawLockUID = bundle.getString(ConnMgrHelper.RESPONSE_DATA);
            ConnMgrService.getInstance().setConnectionLockHandler(rawLockUID, new IConnectionLockHandler.Stub() {
                public void onData(byte[] data) throws RemoteException {
                    // Printer output is forwarded only while the raw websocket exists and is open;
                    // otherwise it is dropped.
                    if (rawWebsocket != null && rawWebsocket.isOpen()) {
                        rawWebsocket.sendBinary(data);
                    }
                }

                public void onFinished() throws RemoteException {
                    // Clearing under rawLock keeps this from interleaving with a sender's locked
                    // re-check. An empty UID makes the next raw write acquire a new lock.
                    synchronized (rawLock) {
                        rawLockUID = "";

                        // Only a socket that agreed on the V3 primary protocol is closed when the
                        // lock ends; sockets using other protocols stay open.
                        if (rawWebsocket != null && BluetoothConnectorService.ZEBRA_WEBLINK_PROTOCOL_V3_PRIMARY.equalsIgnoreCase(rawWebsocket.getAgreedProtocol())) {
                            rawWebsocket.disconnect();
                        }

                        BluetoothConnectorService.setRawBtActive(false);
                    }
                }

                public void onError(String message) throws RemoteException {
                }
            });
        } else {
            success = false;
        }

        return success;
    }

    private boolean lockConfigAndSetupHandler() throws RemoteException {
        boolean success = true;
        // The same pattern for the config lock, without the raw-active flag. Its handler forwards
        // replies to configWebsocket, clears configLockUID on finish and logs errors.
        Bundle bundle = ConnMgrService.getInstance().acquireConfigLockForReadWrite(selectedPrinter);
        int responseCode = bundle.getInt(ConnMgrHelper.RESPONSE_CODE);

        if (responseCode == ConnMgrHelper.SUCCESS) {
            configLockUID = bundle.getString(ConnMgrHelper.RESPONSE_DATA);
            ConnMgrService.getInstance().setConnectionLockHandler(configLockUID, new IConnectionLockHandler.Stub() {
                public void onData(byte[] data) throws RemoteException {
                    if (configWebsocket != null && configWebsocket.isOpen()) {
                        configWebsocket.sendBinary(data);
                    }
                }

                public void onFinished() throws RemoteException {
                    synchronized (configLock) {
                        configLockUID = "";
                    }
                }

                public void onError(String message) throws RemoteException {
                    Log.e(TAG, "FAILED: " + message);
                }
            });
        } else {
            success = false;
        }

        return success;
    }
}
