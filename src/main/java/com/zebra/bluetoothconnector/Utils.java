package com.zebra.bluetoothconnector;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Addresses of this device, read from its network interfaces.
 */
public class Utils {

    /**
     * Returns the first non-loopback address of the wanted family, IPv6 without its zone suffix
     * ("%wlan0"), or "" when the device has none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    boolean isIPv4 = address instanceof Inet4Address;
                    if (isIPv4 == useIPv4) {
                        String hostAddress = address.getHostAddress();
                        int zone = hostAddress.indexOf('%');
                        return zone < 0 ? hostAddress : hostAddress.substring(0, zone);
                    }
                }
            }
        } catch (Exception e) {
            // No readable interface counts as no address.
        }
        return "";
    }

    /**
     * Returns the hardware address of the named interface as "AA:BB:CC:DD:EE:FF", or "" when the
     * interface does not exist or has no hardware address.
     */
    public static String getMACAddress(String interfaceName) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (mac == null || mac.length == 0) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : mac) {
                if (builder.length() > 0) {
                    builder.append(':');
                }
                builder.append(String.format("%02X", b));
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
