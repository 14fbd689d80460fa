/*
 * Checks UsbConnectionReestablisher against a Robolectric UsbManager that holds a simulated
 * printer. reestablisher builds the old UsbConnection with a permission callback that records
 * every request in permissionRequests and, when the user grants, re-adds the device with
 * permission. The success callback records the firmware version and then the printer in online.
 * The first test expects one request, the simulated firmware and a connected Link-OS printer. The
 * second expects a TimeoutException twice: with only a non-printer attached, where no request is
 * made, and with a refusing user, where one request is made and nothing comes online.
 */
package com.zebra.bluetoothconnector;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.zebra.sdk.comm.UsbConnection;
import com.zebra.sdk.comm.internal.UsbConnectionReestablisher;
import com.zebra.sdk.printer.ZebraPrinterLinkOs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** UsbConnectionReestablisher brings a USB printer back. */
@RunWith(RobolectricTestRunner.class)
public class UsbReconnectTest {

    private UsbManager usbManager;
    private UsbDevice printer;
    /**
     * Each call of the permission requestor adds one entry, so its size counts how many times the
     * reestablisher asked.
     */
    private final List<UsbDevice> permissionRequests = new ArrayList<>();
    /**
     * Filled in order by the success callback: firmware version at index 0, then the printer. The
     * first test reads both back by position.
     */
    private final List<Object> online = new ArrayList<>();

    @Before
    public void setUp() {
        AppHost.reset();
        usbManager = (UsbManager) AppHost.app().getSystemService(Context.USB_SERVICE);
        printer = new UsbDevice.Builder("/dev/bus/usb/001/004", 0x0a5f, 0x0100, 0, 0, 0, "Maker",
                "Label printer", "1.0", new UsbConfiguration[0], "XXQLJ1234567",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    @Test
    public void reattachedPrinterIsAskedForPermissionAndReportedOnlineWithItsFirmware() throws Exception {
        // Added without permission, so the reestablisher has to ask; the grant comes from the
        // requestor built in reestablisher.
        shadowOf(usbManager).addOrUpdateUsbDevice(printer, false);
        // The firmware is set before reestablishing so the callback can report it.
        UsbConnection.setSimulatedFirmwareVersion(printer, "V85.20.19Z");

        reestablisher(true).reestablishConnection((linkOsPrinter, firmwareVersion) -> {
            online.add(firmwareVersion);
            online.add(linkOsPrinter);
        });

        assertEquals(1, permissionRequests.size());
        assertEquals("V85.20.19Z", online.get(0));
        assertTrue(((ZebraPrinterLinkOs) online.get(1)).getConnection().isConnected());
    }

    @Test
    public void noPrinterOrNoPermissionTimesOut() throws Exception {
        // a barcode scanner alone is no printer
        shadowOf(usbManager).addOrUpdateUsbDevice(new UsbDevice.Builder("/dev/bus/usb/001/005", 0x05e0, 0x1200, 0, 0, 0,
                "Maker", "Barcode scanner", "1.0", new UsbConfiguration[0], "S123", false, false, false, false, false)
                .build(new IUsbSerialReader.Default()), false);
        assertTimesOut(reestablisher(true));
        // No request means the scanner was not taken for a printer.
        assertTrue(permissionRequests.isEmpty());

        shadowOf(usbManager).addOrUpdateUsbDevice(printer, false);
        assertTimesOut(reestablisher(false));
        // The printer was found and asked for once, but the refusal left nothing to report online.
        assertEquals(1, permissionRequests.size());
        assertTrue(online.isEmpty());
    }

    /** A reestablisher with a 60 s timeout whose permission requestor grants when told to. */
    private UsbConnectionReestablisher reestablisher(boolean userGrants) {
        UsbConnection old = new UsbConnection(usbManager, printer, device -> {
            permissionRequests.add(device);
            if (userGrants) {
                // Re-adding the same device with true grants it permission, which is what lets
                // reestablishConnection go on to connect.
                shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
            }
        });
        return new UsbConnectionReestablisher(old, 60_000);
    }

    private void assertTimesOut(UsbConnectionReestablisher reestablisher) throws Exception {
        try {
            reestablisher.reestablishConnection((linkOsPrinter, firmwareVersion) -> online.add(firmwareVersion));
            // Reached only if reestablishConnection returns normally; the empty catch below is the
            // passing path.
            fail("no TimeoutException");
        } catch (TimeoutException expected) {
        }
    }
}
