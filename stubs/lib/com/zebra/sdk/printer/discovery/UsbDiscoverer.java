// Stand-in for the printer maker's SDK: finds the printers attached over USB.
package com.zebra.sdk.printer.discovery;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class UsbDiscoverer {

    private UsbDiscoverer() {
    }

    /** The USB vendor id of the maker's printers. */
    private static final int PRINTER_VENDOR_ID = 0x0A5F;

    /**
     * Reports each of the maker's printers the USB manager lists, then the end of the discovery.
     */
    public static void findPrinters(UsbManager usbManager, DiscoveryHandler handler) {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == PRINTER_VENDOR_ID) {
                handler.foundPrinter(new DiscoveredPrinterUsb(device));
            }
        }
        handler.discoveryFinished();
    }
}
