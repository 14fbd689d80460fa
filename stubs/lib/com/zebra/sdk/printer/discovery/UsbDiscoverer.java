// Stand-in for the printer maker's SDK: finds the printers attached over USB.
package com.zebra.sdk.printer.discovery;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class UsbDiscoverer {

    private UsbDiscoverer() {
    }

    /**
     * Reports each device the USB manager lists, then the end of the discovery.
     */
    public static void findPrinters(UsbManager usbManager, DiscoveryHandler handler) {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            handler.foundPrinter(new DiscoveredPrinterUsb(device));
        }
        handler.discoveryFinished();
    }
}
