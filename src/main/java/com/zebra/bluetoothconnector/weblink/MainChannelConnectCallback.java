/*
 * Runs the main weblink channel to the host. On connect it starts alert forwarding for the
 * selected printer and sends the discovery packet, enriched with device details when the agreed
 * protocol is version 3 or later. It then tells the ConnectionHandler the channel is up. Incoming
 * JSON maps with an "open" key ask the handler to open a secondary channel, and frames that do not
 * parse as a string map go to the printer as raw data. setOpenChannelHandler must be called before
 * connecting, because the callbacks use the handler without a null check.
 */
package com.zebra.bluetoothconnector.weblink;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketCloseCode;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.zebra.bluetoothconnector.R;
import com.zebra.bluetoothconnector.Utils;
import com.zebra.bluetoothconnector.comm.SelectedPrinterManager;
import com.zebra.bluetoothconnector.comm.ZebraPrinterManager;
import com.zebra.bluetoothconnector.database.LogDbHelper;
import com.zebra.bluetoothconnector.event.StopBluetoothConnectorServiceEvent;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Handles the main websocket channel where we communicate with the host
 */
public class MainChannelConnectCallback extends ChannelConnectCallbackA {
    private static final String TAG = MainChannelConnectCallback.class.getName();
    private static final int PING_INTERVAL_MS = 60000;

    private final ZebraPrinterManager zebraPrinterManager;
    private final String discoveryPacketJson;
    /**
     * Null until setOpenChannelHandler is called. onConnected, onDisconnected and onBinaryMessage
     * all dereference it.
     */
    private ConnectionHandler openChannelHandler;
    private Context context;
    /**
     * Created per connection in onConnected. Only the stop handler sets it back to null.
     */
    private AlertHandler alertHandler;

    public MainChannelConnectCallback(Context context, ZebraPrinterManager zebraPrinterManager, String discoverPacketJson) {
        super();
        this.context = context;
        this.zebraPrinterManager = zebraPrinterManager;
        this.discoveryPacketJson = discoverPacketJson;

        EventBus.getDefault().register(this);
        LogDbHelper.getExistingInstance().insert(R.string.opening_main_websocket_channel);
    }

    public void setOpenChannelHandler(ConnectionHandler openChannelHandler) {
        this.openChannelHandler = openChannelHandler;
    }

    @Subscribe
    public void shutdownWebsocket(StopBluetoothConnectorServiceEvent stopServiceEvent) {
        // Alert listener removal is skipped when the event reports the connection manager as
        // disconnected. Setting alertHandler to null afterwards stops onDisconnected from removing
        // the listener a second time.
        if(!stopServiceEvent.isConnMgrDisconnected()){
            if(alertHandler != null){
                alertHandler.shutdown();
                alertHandler = null;
            }
        }
        // This handler does not unregister from EventBus; that happens in onDisconnected.
        if (null != websocket) {
            websocket.disconnect();
        }
        LogDbHelper.getExistingInstance().insert(R.string.closing_main_websocket_channel);
    }


    @Override
    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
        super.onConnected(websocket, headers);
        this.websocket.setPingInterval(PING_INTERVAL_MS);
        // Alert forwarding starts before the discovery packet is sent. It uses whichever printer
        // SelectedPrinterManager reports for this context.
        alertHandler = new AlertHandler(SelectedPrinterManager.getSelectedPrinter(context), this.websocket );
        Log.i(TAG, "Initializing main callback");
        String dataToSend = discoveryPacketJson;
        // The version comes from the subprotocol parsed in the superclass onConnected, which has
        // already run above.
        if(isAtleastV3Protocol()) {
            dataToSend = this.convertToProtocolV3(discoveryPacketJson);
        }
        this.websocket.sendBinary(dataToSend.getBytes());
        Log.i(TAG, "Sending: " + dataToSend + " to websocket");
        // The handler is told only after the discovery packet has been handed to the socket.
        openChannelHandler.onConnected();
    }

    @Override
    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
        super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
        // A connection lost without a close handshake has no client close frame: an abnormal close.
        int closeCode = clientCloseFrame != null ? clientCloseFrame.getCloseCode() : WebSocketCloseCode.ABNORMAL;
        Log.i(TAG, String.format("Main channel disconnected with close code (%d) - reason (%s)",
                closeCode,
                clientCloseFrame != null ? clientCloseFrame.getCloseReason() : null));

        // Example: a dropped connection reports WebSocketCloseCode.ABNORMAL (1006) here. The
        // handler hears about the close before alert forwarding stops and before EventBus
        // unregistration.
        openChannelHandler.onDisconnected(closeCode);

        // Null when onConnected never ran or the stop handler already shut it down.
        if (alertHandler != null) {
            alertHandler.shutdown();
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBinaryMessage(WebSocket websocket, byte[] binary) throws Exception {
        super.onBinaryMessage(websocket, binary);
        Log.v(TAG, "Received on main: " + new String(binary));

        try {
            // Jackson must read the whole frame as a flat string map. Non-JSON frames, and JSON
            // with nested object or array values, throw an IOException and take the raw path
            // below.
            Map<String, String> mappedJsonData = new ObjectMapper().readValue(binary, new TypeReference<Map<String, String>>(){});
            // Successfully deserialized into a Map<String, String> object so this is a JSON message
            if (mappedJsonData.containsKey("open")) {
                // Example: {"open":"raw"} passes "raw" to the handler. A JSON map without an
                // "open" key is ignored.
                openChannelHandler.openChannelRequest(mappedJsonData.get("open"));
            }
        } catch (IOException e) {
            // Deserialization of the binary into JSON failed, so forward it to the printer as raw data
            Log.v(TAG, "Sending data to MAIN: " + new String(binary));
            // Plain text or binary print data reaches the printer unchanged, and the result of the
            // write is not checked here.
            zebraPrinterManager.sendAndReadRaw(binary);
        }
    }

    /**
     * Parses the discovery JSON into a map and adds "type":"printer_bt_manage" plus a nested
     * printer_bt_manage object holding device and app details. Any top-level discovery_b64 is
     * moved into that object. Example: {"discovery_b64":"X","a":1} becomes a map with a, type and
     * printer_bt_manage, and discovery_b64 sits inside the nested object. Any failure, such as a
     * parse error or a non-string discovery_b64, returns the original text.
     */
    private String convertToProtocolV3(String originalDiscoPacketJson) {
        String retValue = originalDiscoPacketJson;
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            Map<String, Object> mappedJsonData = objectMapper.readValue(originalDiscoPacketJson, new TypeReference<Map<String, Object>>(){});
            mappedJsonData.put("type", "printer_bt_manage");
            HashMap<String, String> subMap = new HashMap<>();
            subMap.put("os_brand", Build.BRAND);
            subMap.put("device_manufacturer", Build.MANUFACTURER);
            subMap.put("device_model", Build.MODEL);
            subMap.put("device_serial", Build.SERIAL);
            subMap.put("device_ip_addr", Utils.getIPAddress(true));
            subMap.put("device_mac_addr", Utils.getMACAddress("wlan0"));
            subMap.put("android_version", Build.VERSION.RELEASE);
            subMap.put("android_api_level", String.valueOf(Build.VERSION.SDK_INT));
            subMap.put("application_name", "com.zebra.bluetoothconnector");
            subMap.put("application_version", "1.0.528 (ce6a204594d58a858478ae55c245b04c23b01aaf)");
            if (mappedJsonData.containsKey("discovery_b64")) {
                subMap.put("discovery_b64",(String)mappedJsonData.get("discovery_b64"));
                mappedJsonData.remove("discovery_b64");
            }

            mappedJsonData.put("printer_bt_manage", subMap);
            retValue = objectMapper.writeValueAsString(mappedJsonData);
            Log.i(TAG, "Added v3 protocol items");
        } catch (Exception e) {
            // Unable to process, send original v1 data
            Log.e(TAG, "Error adding v3 protocol items...sending original v1 data");
        }
        return retValue;
    }

}
