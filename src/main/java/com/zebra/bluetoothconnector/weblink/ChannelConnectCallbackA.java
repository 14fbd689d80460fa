/*
 * Base for the weblink channel callbacks. Its onConnected stores the socket, parses the agreed
 * subprotocol into a ZebraWeblinkProtocol and reports that protocol name through
 * ReportAnswersEvent. Subclasses call super.onConnected before they use websocket or
 * isAtleastV3Protocol.
 */
package com.zebra.bluetoothconnector.weblink;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.zebra.bluetoothconnector.fabric.AnswerAttributes;
import com.zebra.bluetoothconnector.fabric.AnswerEvents;
import com.zebra.bluetoothconnector.fabric.ReportAnswersEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ChannelConnectCallbackA extends WebSocketAdapter {
    protected WebSocket websocket;
    protected ZebraWeblinkProtocol zebraWeblinkProtocol;
    /**
     * Static, so config and raw channels draw their ids from one sequence that starts at 1.
     */
    protected static AtomicInteger channelIdCounter = new AtomicInteger(1);

    @Override
    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
        super.onConnected(websocket, headers);
        this.websocket = websocket;
        this.zebraWeblinkProtocol = new ZebraWeblinkProtocol(this.websocket.getAgreedProtocol());
        ReportAnswersEvent.reportEvent(AnswerEvents.WEBLINK.toString(), AnswerAttributes.VERSION.toString(), zebraWeblinkProtocol.toString());
    }

    public boolean isAtleastV3Protocol() {
        // Only valid after onConnected has set zebraWeblinkProtocol; before that the field is
        // null.
        return this.zebraWeblinkProtocol.getVersion() >= 3;
    }

}
