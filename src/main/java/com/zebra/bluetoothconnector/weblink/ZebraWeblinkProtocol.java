/*
 * Splits a websocket agreed subprotocol such as "v3.weblink" into version 3 and subprotocol
 * "weblink". Any name without a numeric first part and a second part falls back to version 1
 * "weblink".
 */
package com.zebra.bluetoothconnector.weblink;

public class ZebraWeblinkProtocol {

    private String protocol;
    private String subProtocol;
    private int version;

    public ZebraWeblinkProtocol(String agreedProtocol) {
        protocol = agreedProtocol;
        // agreedProtocol must be non-null, because it is split before the try.
        String[] versionAndSubTypeArray = protocol.split("\\.");

        try {
            // Every "v" is removed before parsing. "weblink" alone fails on the missing second
            // part and becomes version 1.
            version = Integer.valueOf(versionAndSubTypeArray[0].replace("v", ""));
            subProtocol = versionAndSubTypeArray[1];
        } catch (Exception e) {
            // This is legacy protocol
            version = 1;
            subProtocol = "weblink";
        }
    }

    public int getVersion() {
        return version;
    }

    public String getSubProtocol() {
        return subProtocol;
    }

    @Override
    public String toString() {
        return protocol;
    }
}
