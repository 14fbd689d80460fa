/*
 * Delivers an NDEF_DISCOVERED intent carrying one URI record to a newly built MainActivity, and
 * reads its answer from the dialog fragment tagged NfcAlertDialog.TAG. The tests compare the
 * dialog's title and messages with the printer that SelectedPrinterManager holds afterwards. They
 * cover a good tag, a tag without the Bluetooth address parameter, and a tag read while a download
 * is active.
 */
package com.zebra.bluetoothconnector;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.zebra.bluetoothconnector.UI.NfcAlertDialog;
import com.zebra.bluetoothconnector.comm.SelectedPrinterManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** A printer's NFC tag (an NDEF URI record) delivered to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class NfcTest {

    @Before
    public void setUp() {
        AppHost.reset();
        // Every test needs the connection manager present before MainActivity starts.
        AppHost.installConnectionManager();
    }

    @Test
    public void tagWithBluetoothAddressSelectsThatPrinterAndShowsSuccess() {
        // The mB parameter carries the address, which is expected shown and stored as
        // AppHost.MAC_1 in colon form; the s value becomes the friendly name and the primary
        // message.
        MainActivity activity = tap("https://www.printer.test/nfc?mB=ac3fa4102030&s=XXQLJ1234567");
        assertEquals("Connected to printer", dialogText(activity, R.id.dialog_title_text));
        assertEquals("XXQLJ1234567", dialogText(activity, R.id.dialog_message_primary));
        assertEquals(AppHost.MAC_1, dialogText(activity, R.id.dialog_message));
        assertEquals(AppHost.MAC_1, SelectedPrinterManager.getSelectedPrinter(activity).getMacAddress());
        assertEquals("XXQLJ1234567", SelectedPrinterManager.getSelectedPrinter(activity).getFriendlyName());
    }

    @Test
    public void tagWithoutBluetoothAddressOrDuringDownloadShowsWhyNot() {
        // A printer is selected first, so the failures can be shown to leave it in place.
        AppHost.selectPrinter(AppHost.MAC_2, "Office printer");
        MainActivity activity = tap("https://www.printer.test/nfc?s=XXQLJ1234567");
        assertEquals("Pairing error", dialogText(activity, R.id.dialog_title_text));
        assertEquals(AppHost.MAC_2, SelectedPrinterManager.getSelectedPrinter(activity).getMacAddress());

        // With the service's download flag set, even a tag with an address is refused, and the
        // message names the printer still selected.
        BluetoothConnectorService.setRawBtActive(true);
        activity = tap("https://www.printer.test/nfc?mB=ac3fa4102030&s=XXQLJ1234567");
        assertEquals("Pairing request denied", dialogText(activity, R.id.dialog_title_text));
        assertEquals("Office printer " + activity.getString(R.string.download_in_progress),
                dialogText(activity, R.id.dialog_message));
        assertEquals(AppHost.MAC_2, SelectedPrinterManager.getSelectedPrinter(activity).getMacAddress());
    }

    /** Starts MainActivity with the tag's intent, as the system does, and waits for its answer. */
    private static MainActivity tap(String url) {
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                        new NdefMessage[]{new NdefMessage(NdefRecord.createUri(url))});
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The dialog doesn't exist straight after setup, so tap waits until the fragment is found
        // by its tag.
        AppHost.waitFor("NFC dialog", AppHost.WAIT_MS, () -> dialog(activity) != null);
        return activity;
    }

    private static DialogFragment dialog(MainActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(NfcAlertDialog.TAG);
    }

    private static String dialogText(MainActivity activity, int viewId) {
        // The views live in the fragment's dialog, not in the activity's layout.
        return ((TextView) dialog(activity).getDialog().findViewById(viewId)).getText().toString();
    }
}
