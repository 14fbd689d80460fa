/*
 * Drives one secondary raw websocket channel that carries print data to the printer. On connect it
 * registers the socket with the printer manager and sends a JSON open-channel command with the
 * channel name, the serial number and an id from the shared counter. Each binary frame after that
 * is written to the printer unchanged. On protocol version 3 or later a failed write closes the
 * channel. Older protocols keep the channel open and post one FailedToWriteRawEvent, then post the
 * clearing event once a later write succeeds.
 */
package com.zebra.bluetoothconnector.weblink;

import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.zebra.bluetoothconnector.R;
import com.zebra.bluetoothconnector.comm.ZebraPrinterManager;
import com.zebra.bluetoothconnector.database.LogDbHelper;
import com.zebra.bluetoothconnector.event.FailedToWriteRawEvent;
import com.zebra.bluetoothconnector.event.StopBluetoothConnectorServiceEvent;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RawChannelConnectCallback extends ChannelConnectCallbackA {
    private static final String TAG = RawChannelConnectCallback.class.getName();
    private static final int PING_INTERVAL_MS = 60000;

    private final ZebraPrinterManager zebraPrinterManager;
    private final String channelName;
    private final String serialNumber;
    private int rawChannelId;
    /**
     * True from a posted failure event until the next successful write, so a run of failures posts
     * only one event.
     */
    private boolean failedRawWriteFired;

    public RawChannelConnectCallback(ZebraPrinterManager zebraPrinterManager, String channelName, String serialNumber) {
        super();
        this.zebraPrinterManager = zebraPrinterManager;
        this.channelName = channelName;
        this.serialNumber = serialNumber;

        this.rawChannelId = RawChannelConnectCallback.channelIdCounter.getAndIncrement();
        this.failedRawWriteFired = false;

        EventBus.getDefault().register(this);
        LogDbHelper.getExistingInstance().insert(this.serialNumber, R.string.opening_secondary_raw_websocket_channel);
    }

    @Subscribe
    public void shutdownWebsocket(StopBluetoothConnectorServiceEvent event) {
        // Unlike the config channel, this stop handler does not unregister; unregistration waits
        // for onDisconnected.
        if (null != websocket) {
            websocket.disconnect();
        }
    }

    @Override
    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
        super.onConnected(websocket, headers);
        zebraPrinterManager.setRawWebsocket(websocket);
        // The ping interval is set only below protocol version 3. Version 3 channels keep whatever
        // interval the socket already has.
        if(!isAtleastV3Protocol()) {
            this.websocket.setPingInterval(PING_INTERVAL_MS);
        }

        // Build the open channel command and send it over the websocket
        String openChannelJson = "{\"channel_name\":\"" + channelName + "\",\"unique_id\":\"" + serialNumber + "\",\"channel_id\":" + rawChannelId + "}";

        Log.v(TAG, String.format("Connected (%s - %d) - Sending %s", channelName, rawChannelId, openChannelJson));
        // Example: with channel "raw", serial "XY1" and id 5, this sends
        // {"channel_name":"raw","unique_id":"XY1","channel_id":5}.
        this.websocket.sendBinary(openChannelJson.getBytes());
    }

    @Override
    public void onBinaryMessage(WebSocket websocket, byte[] binary) throws Exception {
        super.onBinaryMessage(websocket, binary);
        Log.v(TAG, String.format("Received on secondary (%s - %d) : length - %d", channelName, rawChannelId, binary.length));

        // A false result from sendAndReadRaw is handled as a failed write.
        if (!zebraPrinterManager.sendAndReadRaw(binary)) {
            if (isAtleastV3Protocol()) {
                Log.e(TAG, "Shutting down raw weblink socket due to failed raw write");
                LogDbHelper.getExistingInstance().insert(this.serialNumber, R.string.closing_secondary_raw_websocket_channel);
                this.websocket.disconnect();
            } else {
                Log.e(TAG, "Failed raw write on legacy protocol - " + zebraWeblinkProtocol);
                // Example: three failed writes in a row post one event. A later success posts
                // FailedToWriteRawEvent(true) and resets the flag, so the next failure posts
                // again.
                if (!failedRawWriteFired) {
                    failedRawWriteFired = true;
                    EventBus.getDefault().post(new FailedToWriteRawEvent());
                }
            }
        } else if (failedRawWriteFired) {
            Log.d(TAG, "Raw write succeeded, clearing failure notification");
            failedRawWriteFired = false;
            EventBus.getDefault().post(new FailedToWriteRawEvent(true));
        }
    }

    @Override
    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
        super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
        Log.v(TAG, String.format("Closed (%s - %d)", channelName, rawChannelId));
        // The only place this channel leaves EventBus, whether the close came from a stop, a
        // failed v3 write or the server.
        EventBus.getDefault().unregister(this);
        LogDbHelper.getExistingInstance().insert(this.serialNumber, R.string.closing_secondary_raw_websocket_channel);
    }
}
