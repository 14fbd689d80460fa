// Stand-in for the printer maker's SDK: a USB printer connection. No USB printer can be had
// here, so the connection plays a plain printer: it answers `! U1 getvar "appl.name"` with the
// firmware version set for its device (no answer while none is set, like a printer that is still
// starting) and `"?"` for any other getvar; other data is taken and ignored.
package com.zebra.sdk.comm;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UsbConnection implements Connection {

    private static final Pattern GETVAR = Pattern.compile("!\\s*U1\\s+getvar\\s+\"([^\"]*)\"\\s*");
    /** Firmware version of each simulated printer, by USB device name. */
    private static final Map<String, String> firmwareVersions = Collections.synchronizedMap(new HashMap<String, String>());

    private final UsbManager manager;
    private final UsbDevice device;
    private final UsbPermissionRequestor requestor;
    private final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
    private final ByteArrayOutputStream toHost = new ByteArrayOutputStream();
    private boolean connected = false;

    public UsbConnection(UsbManager manager, UsbDevice device) {
        this(manager, device, null);
    }

    public UsbConnection(UsbManager manager, UsbDevice device, UsbPermissionRequestor requestor) {
        this.manager = manager;
        this.device = device;
        this.requestor = requestor;
    }

    /**
     * Sets the firmware version the simulated printer on this device answers; null makes it
     * give no answer.
     */
    public static void setSimulatedFirmwareVersion(UsbDevice device, String firmwareVersion) {
        if (firmwareVersion == null) {
            firmwareVersions.remove(device.getDeviceName());
        } else {
            firmwareVersions.put(device.getDeviceName(), firmwareVersion);
        }
    }

    public UsbManager getManager() {
        return manager;
    }

    public UsbPermissionRequestor getRequestor() {
        return requestor;
    }

    @Override
    public synchronized void open() throws ConnectionException {
        if (!manager.getDeviceList().containsKey(device.getDeviceName())) {
            throw new ConnectionException("USB device " + device.getDeviceName() + " is not attached");
        }
        if (!manager.hasPermission(device)) {
            throw new ConnectionException("No permission to use USB device " + device.getDeviceName());
        }
        fromHost.reset();
        toHost.reset();
        connected = true;
    }

    @Override
    public synchronized void close() {
        connected = false;
        fromHost.reset();
        toHost.reset();
    }

    @Override
    public synchronized boolean isConnected() {
        return connected;
    }

    @Override
    public synchronized void write(byte[] data) throws ConnectionException {
        checkConnected();
        fromHost.write(data, 0, data.length);
        answerCompleteCommands();
    }

    @Override
    public synchronized byte[] read() throws ConnectionException {
        checkConnected();
        byte[] data = toHost.toByteArray();
        toHost.reset();
        return data;
    }

    private void checkConnected() throws ConnectionException {
        if (!connected) {
            throw new ConnectionException("USB connection is not open");
        }
    }

    /**
     * Answers each complete line (ended by a line feed) sent so far; an incomplete line waits for
     * the rest.
     */
    private void answerCompleteCommands() {
        String received = new String(fromHost.toByteArray(), StandardCharsets.UTF_8);
        int end = received.lastIndexOf('\n');
        if (end < 0) {
            return;
        }
        for (String line : received.substring(0, end).split("\n")) {
            Matcher getvar = GETVAR.matcher(line);
            if (getvar.matches()) {
                String value = "appl.name".equals(getvar.group(1))
                        ? firmwareVersions.get(device.getDeviceName()) : "?";
                if (value != null) {
                    byte[] answer = ("\"" + value + "\"").getBytes(StandardCharsets.UTF_8);
                    toHost.write(answer, 0, answer.length);
                }
            }
        }
        byte[] rest = received.substring(end + 1).getBytes(StandardCharsets.UTF_8);
        fromHost.reset();
        fromHost.write(rest, 0, rest.length);
    }
}
