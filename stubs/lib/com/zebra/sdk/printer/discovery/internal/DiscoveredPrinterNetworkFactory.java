// Stand-in for the printer maker's SDK: decodes a network printer's discovery packet. The packet
// layout is the stand-in's own: the bytes 'Z','D','P',0x01, then the serial number and then the
// DNS name, each as one unsigned length byte followed by that many UTF-8 bytes, and nothing more.
package com.zebra.sdk.printer.discovery.internal;

import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveryPacketDecodeException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DiscoveredPrinterNetworkFactory {

    private static final byte[] MAGIC = {'Z', 'D', 'P', 0x01};

    private DiscoveredPrinterNetworkFactory() {
    }

    /**
     * @return the printer, its address the DNS name, with SERIAL_NUMBER and DNS_NAME in its
     *         discovery data
     */
    public static DiscoveredPrinter getDiscoveredPrinterNetwork(byte[] packet) throws DiscoveryPacketDecodeException {
        if (packet == null) {
            throw new DiscoveryPacketDecodeException("No discovery packet");
        }
        ByteBuffer buffer = ByteBuffer.wrap(packet);
        try {
            byte[] magic = new byte[MAGIC.length];
            buffer.get(magic);
            if (!Arrays.equals(magic, MAGIC)) {
                throw new DiscoveryPacketDecodeException("Not a discovery packet");
            }
            String serialNumber = readField(buffer);
            String dnsName = readField(buffer);
            if (buffer.hasRemaining()) {
                throw new DiscoveryPacketDecodeException("Discovery packet has " + buffer.remaining() + " bytes too many");
            }
            return new DiscoveredPrinterNetwork(serialNumber, dnsName);
        } catch (BufferUnderflowException e) {
            throw new DiscoveryPacketDecodeException("Discovery packet is truncated");
        }
    }

    private static String readField(ByteBuffer buffer) {
        byte[] field = new byte[buffer.get() & 0xFF];
        buffer.get(field);
        return new String(field, StandardCharsets.UTF_8);
    }

    private static class DiscoveredPrinterNetwork extends DiscoveredPrinter {
        DiscoveredPrinterNetwork(String serialNumber, String dnsName) {
            super(dnsName);
            discoveryData.put("SERIAL_NUMBER", serialNumber);
            discoveryData.put("DNS_NAME", dnsName);
        }
    }
}
