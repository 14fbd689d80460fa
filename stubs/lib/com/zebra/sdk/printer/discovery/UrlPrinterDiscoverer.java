// Stand-in for the printer maker's SDK: finds the printer a URL names, as carried by a printer's
// NFC tag. The URL's query gives the Bluetooth address (mB, 12 hex digits, separators allowed)
// and the serial number (s).
package com.zebra.sdk.printer.discovery;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class UrlPrinterDiscoverer {

    /** URI identifier codes an NDEF URI record's payload starts with, by value. */
    private static final String[] URI_PREFIXES = {"", "http://www.", "https://www.", "http://", "https://"};

    private UrlPrinterDiscoverer() {
    }

    /**
     * Reports the Bluetooth printer the URL names (none when it names no Bluetooth address), then
     * the end of the discovery; a malformed Bluetooth address is reported as a discovery error.
     *
     * @param url the URL, or an NDEF URI record's payload (identifier code, then the rest of the URL)
     * @throws DiscoveryException when the text is no URL
     */
    public static void findPrinters(String url, DiscoveryHandler handler, Context context) throws DiscoveryException {
        Map<String, String> query = parseQuery(parseUrl(url).getRawQuery());
        String bluetoothAddress = query.get("mB");
        if (bluetoothAddress != null) {
            String address = formatBluetoothAddress(bluetoothAddress);
            if (address == null) {
                handler.discoveryError("Not a Bluetooth address: " + bluetoothAddress);
                return;
            }
            String serialNumber = query.get("s");
            String friendlyName = serialNumber != null && !serialNumber.isEmpty() ? serialNumber : address;
            handler.foundPrinter(new DiscoveredPrinterBluetooth(address, friendlyName));
        }
        handler.discoveryFinished();
    }

    private static URI parseUrl(String text) throws DiscoveryException {
        if (text == null || text.isEmpty()) {
            throw new DiscoveryException("No URL given");
        }
        char code = text.charAt(0);
        if (code < 0x20) {
            if (code >= URI_PREFIXES.length) {
                throw new DiscoveryException("Unsupported URI identifier code " + (int) code);
            }
            text = URI_PREFIXES[code] + text.substring(1);
        }
        try {
            URI uri = new URI(text.trim());
            if (uri.getScheme() == null) {
                throw new DiscoveryException("Not a URL: " + text);
            }
            return uri;
        } catch (URISyntaxException e) {
            throw new DiscoveryException("Not a URL: " + e.getMessage());
        }
    }

    /**
     * Splits the query into its parameters; the first of equal names counts.
     */
    private static Map<String, String> parseQuery(String rawQuery) throws DiscoveryException {
        Map<String, String> parameters = new HashMap<>();
        if (rawQuery == null) {
            return parameters;
        }
        try {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
                String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
                if (!parameters.containsKey(name)) {
                    parameters.put(name, value);
                }
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            throw new DiscoveryException("Malformed URL query: " + rawQuery);
        }
        return parameters;
    }

    /**
     * Returns the address as AA:BB:CC:DD:EE:FF, or null when it is not 12 hex digits.
     */
    private static String formatBluetoothAddress(String value) {
        String hex = value.replaceAll("[:\\-.\\s]", "").toUpperCase();
        if (!hex.matches("[0-9A-F]{12}")) {
            return null;
        }
        StringBuilder address = new StringBuilder(hex.substring(0, 2));
        for (int i = 2; i < 12; i += 2) {
            address.append(':').append(hex, i, i + 2);
        }
        return address.toString();
    }
}
