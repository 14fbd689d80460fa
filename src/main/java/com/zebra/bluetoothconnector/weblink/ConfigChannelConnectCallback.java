/*
 * Drives one secondary configuration websocket channel that relays host commands to the printer's
 * config path. On connect it hands the socket to the printer manager and sends a JSON open-channel
 * command holding the channel name, the serial number and an id taken from the shared counter.
 * Every binary frame received after that is forwarded to the printer. Frames starting with "! U1
 * getvar" are first converted to JSON by SGDRegexer. The instance is subscribed to EventBus from
 * construction, so a service stop disconnects the socket.
 */
package com.zebra.bluetoothconnector.weblink;

import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.zebra.bluetoothconnector.R;
import com.zebra.bluetoothconnector.SGDRegexer;
import com.zebra.bluetoothconnector.comm.ZebraPrinterManager;
import com.zebra.bluetoothconnector.database.LogDbHelper;
import com.zebra.bluetoothconnector.event.StopBluetoothConnectorServiceEvent;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ConfigChannelConnectCallback extends ChannelConnectCallbackA {
    private static final String TAG = ConfigChannelConnectCallback.class.getName();
    private static final int PING_INTERVAL_MS = 60000;

    private final ZebraPrinterManager zebraPrinterManager;
    private final String channelName;
    private final String serialNumber;
    /**
     * Assigned once in the constructor. Because the counter is shared with raw channels, each
     * channel created in the process gets its own id.
     */
    private int configChannelId;


    public ConfigChannelConnectCallback(ZebraPrinterManager zebraPrinterManager, String channelName, String serialNumber) {
        super();
        this.zebraPrinterManager = zebraPrinterManager;
        this.channelName = channelName;
        this.serialNumber = serialNumber;

        this.configChannelId = ConfigChannelConnectCallback.channelIdCounter.getAndIncrement();

        // Registered so a service stop closes the socket; the handler unregisters itself before
        // disconnecting, and a channel that ends otherwise unregisters in onDisconnected.
        EventBus.getDefault().register(this);
        LogDbHelper.getExistingInstance().insert(this.serialNumber, R.string.opening_secondary_config_websocket_channel);
    }

    @Subscribe
    public void shutdownWebsocket(StopBluetoothConnectorServiceEvent event) {
        EventBus.getDefault().unregister(this);
        // websocket stays null until onConnected, so a stop before the handshake only unregisters
        // and logs.
        if (null != websocket) {
            websocket.disconnect();
        }
        LogDbHelper.getExistingInstance().insert(this.serialNumber, R.string.closing_secondary_config_websocket_channel);
    }

    @Override
    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
        super.onConnected(websocket, headers);
        this.websocket.setPingInterval(PING_INTERVAL_MS);
        // The printer manager receives this socket before the open-channel command goes out.
        zebraPrinterManager.setConfigWebsocket(this.websocket);

        // Build the open channel command and send it over the websocket
        String openChannelJson = "{\"channel_name\":\"" + channelName + "\",\"unique_id\":\"" + serialNumber + "\",\"channel_id\":" + configChannelId + "}";

        Log.v(TAG, String.format("Connected (%s - %d) - Sending %s", channelName, configChannelId, openChannelJson));
        // Example: with channelName "config", serialNumber "XY1" and id 4, this sends
        // {"channel_name":"config","unique_id":"XY1","channel_id":4}.
        this.websocket.sendBinary(openChannelJson.getBytes());
    }

    @Override
    public void onBinaryMessage(WebSocket websocket, byte[] binary) throws Exception {
        super.onBinaryMessage(websocket, binary);
        Log.v(TAG, String.format("Received on secondary (%s - %d) : length - %s", channelName, configChannelId, new String(binary)));
        // Only the first 20 bytes are decoded for the prefix test. Arrays.copyOf pads a shorter
        // frame with zero bytes instead of throwing.
        if (new String(Arrays.copyOf(binary, 20)).startsWith("! U1 getvar")) {
            // Only getvar commands are rewritten; the else branch passes every other frame to the
            // printer byte for byte.
            String convertedSgdGetvar = SGDRegexer.convertGetvarToJson(new String(binary));
            zebraPrinterManager.sendAndReadConfig(convertedSgdGetvar.getBytes());
        } else {
            zebraPrinterManager.sendAndReadConfig(binary);
        }
    }

    @Override
    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
        super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
        // Covers channels closed by the server or the network, where no stop event reached this
        // instance.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
        // Errors are only logged here; the channel is neither closed nor unregistered.
        Log.e(TAG, "onError()", cause);
    }
}
