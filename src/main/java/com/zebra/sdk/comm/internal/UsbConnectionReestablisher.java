/*
 * Reconnects a printer over USB using the UsbManager and permission requestor of the original
 * UsbConnection. reestablishConnection repeats USB discovery until a printer appears, then waits
 * for USB permission on that device. After that it opens a new UsbConnection on the device and
 * waits for the printer to respond. Finally it passes a Link-OS printer and its firmware version
 * to the caller's handler. The device is kept in a field so the anonymous discovery callback can
 * set it.
 */
package com.zebra.sdk.comm.internal;

import android.hardware.usb.UsbDevice;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.ConnectionReestablisher;
import com.zebra.sdk.comm.UsbConnection;
import com.zebra.sdk.comm.UsbPermissionRequestor;
import com.zebra.sdk.printer.PrinterReconnectionHandler;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterUsb;
import com.zebra.sdk.printer.discovery.DiscoveryException;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;
import com.zebra.sdk.printer.discovery.UsbDiscoverer;
import com.zebra.sdk.util.internal.Sleeper;

import java.util.concurrent.TimeoutException;

/**
 * A {@link ConnectionReestablisher} for {@link UsbConnection}s
 */
public class UsbConnectionReestablisher extends ConnectionReestablisherBase implements ConnectionReestablisher {

	private UsbDevice device = null;

	/**
	 * Class constructor
	 * @param connection - The connection to reestablish should be a {@link UsbConnection}
	 * @param reestablishConnectionTimeout - The time to wait for reestablishment of connection
	 */
	public UsbConnectionReestablisher(Connection connection, long reestablishConnectionTimeout) {
		super(connection, reestablishConnectionTimeout);
	}

	@Override
	public void reestablishConnection(PrinterReconnectionHandler reconnectionHandler)
			throws DiscoveryException, ConnectionException, TimeoutException, ZebraPrinterLanguageUnknownException {

		// Reset so a device left from an earlier call cannot end the discovery loop before a fresh
		// search.
		device = null;
		UsbConnection usbConnection = (UsbConnection) zebraPrinterConnection;
		final UsbPermissionRequestor requestor = usbConnection.getRequestor();

		do {
			UsbDiscoverer.findPrinters(usbConnection.getManager(), new DiscoveryHandler() {

				@Override
				public void foundPrinter(DiscoveredPrinter printer) {
					if (printer instanceof DiscoveredPrinterUsb) {
						// If several USB printers are reported, the last one wins.
						device = ((DiscoveredPrinterUsb) printer).device;
					}
				}

				@Override
				public void discoveryFinished() {
				}

				@Override
				public void discoveryError(String message) {
				}
			});

			if (device != null) {
				// Permission is only requested when missing and a requestor exists; the loop then
				// exits either way, and the wait below covers the grant.
				if (!usbConnection.getManager().hasPermission(device) && requestor != null) {
					requestor.requestUsbPermission(device);
				}
				break;
			} else {
				// No printer yet, so retry discovery after 10 seconds.
				Sleeper.sleep(10 * 1000);
				timeoutCheck();
			}
		} while (true);

		// Polls every 2 seconds until access to the device is granted.
		while (!(usbConnection.getManager().hasPermission(device))) {
			Sleeper.sleep(2 * 1000);
			timeoutCheck();
		}

		// A new connection is built on the rediscovered device instead of reusing the old
		// connection object.
		UsbConnection connection = new UsbConnection(usbConnection.getManager(), device);
		String firmwareVersion = waitForPrinterToComeOnlineViaSgdAndGetFwVer(connection);
		reconnectionHandler.printerOnline(ZebraPrinterFactory.createLinkOsPrinter(ZebraPrinterFactory.getInstance(connection)), firmwareVersion);
	}

}
