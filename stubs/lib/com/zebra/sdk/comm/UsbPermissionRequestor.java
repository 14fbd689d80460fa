// Stand-in for the printer maker's SDK: asks the user for permission to use a USB device.
package com.zebra.sdk.comm;

import android.hardware.usb.UsbDevice;

public interface UsbPermissionRequestor {

    void requestUsbPermission(UsbDevice device);
}
