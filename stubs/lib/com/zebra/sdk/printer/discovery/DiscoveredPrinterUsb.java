// Stand-in for the printer maker's SDK: a USB printer found by a discovery; its address is the
// device name.
package com.zebra.sdk.printer.discovery;

import android.hardware.usb.UsbDevice;

public class DiscoveredPrinterUsb extends DiscoveredPrinter {

    public final UsbDevice device;

    public DiscoveredPrinterUsb(UsbDevice device) {
        super(device.getDeviceName());
        this.device = device;
    }
}
