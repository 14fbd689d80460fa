/*
 * Shows discovered printers as list rows, one per element of the list passed in, and lets the user
 * pick one as the selected printer. getView inflates or reuses a row, fills its two text views
 * from the printer at that position, and attaches a click listener that asks for confirmation in a
 * dialog. Confirming builds a Bluetooth connection from the printer's MAC address and friendly
 * name. It saves that connection through SelectedPrinterManager and asks MainFragment, if
 * attached, to refresh.
 */
package com.zebra.bluetoothconnector.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zebra.bluetoothconnector.DiscoveredPrinterConnMgrComparable;
import com.zebra.bluetoothconnector.MainFragment;
import com.zebra.bluetoothconnector.R;
import com.zebra.bluetoothconnector.comm.SelectedPrinterManager;
import com.zebra.connectionmanager.aidl.ConnMgrBluetoothConnection;

import java.util.List;

public class PrinterListAdapter extends ArrayAdapter<DiscoveredPrinterConnMgrComparable> {
    private static final String TAG = PrinterListAdapter.class.getName();

    private final FragmentActivity fragmentActivity;
    private final List<DiscoveredPrinterConnMgrComparable> discoveredPrinters;

    static class ViewHolder {
        @BindView(R.id.friendlyName)
        TextView friendlyName;

        @BindView(R.id.macAddress)
        TextView macAddress;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    public PrinterListAdapter(FragmentActivity fragmentActivity, List<DiscoveredPrinterConnMgrComparable> discoveredPrinters) {
        // The resource id -1 is never used, because getView inflates discovered_printer_cell
        // itself. The superclass context is the application context, so anything that needs an
        // activity uses fragmentActivity instead.
        super(fragmentActivity.getApplicationContext(), -1, discoveredPrinters);
        this.fragmentActivity = fragmentActivity;
        this.discoveredPrinters = discoveredPrinters;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;

        // A recycled row keeps its ViewHolder in the view tag, so views are looked up by ID only
        // when a new row is inflated.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) fragmentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.discovered_printer_cell, parent, false);
            holder = new ViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        final DiscoveredPrinterConnMgrComparable discoveredPrinter = discoveredPrinters.get(position);
        // The label falls back to the MAC address when the friendly name is empty; for example, a
        // printer with an empty name is shown as its MAC address followed by the confirmation
        // text.
        final String printerIdentifier = discoveredPrinter.getFriendlyName().isEmpty() ? discoveredPrinter.getMacAddress() : discoveredPrinter.getFriendlyName();

        // The listener is set on every call, not only on inflation, so a recycled row acts on the
        // printer now at this position rather than the one it showed before.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built on the activity rather than getContext(), since a dialog needs an activity
                // window and getContext() here is the application context.
                AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);

                builder.setMessage(printerIdentifier + ": " + getContext().getString(R.string.select_disco_printer_conf)).setTitle(R.string.select_disco_printer_title).setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ConnMgrBluetoothConnection connection = new ConnMgrBluetoothConnection(discoveredPrinter.getMacAddress(), discoveredPrinter.getFriendlyName());
                        // Persists the choice to SharedPreferences and releases the previously
                        // cached connection on a background thread.
                        SelectedPrinterManager.setSelectedPrinter(fragmentActivity, connection);

                        // Update the main fragment
                        MainFragment mainFragment = (MainFragment) fragmentActivity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
                        // When no fragment is attached under MainFragment.TAG, only the stored
                        // selection changes.
                        if (mainFragment != null) {
                            mainFragment.update();
                        }
                    }
                }).setNegativeButton(getContext().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Both fields show the raw values, so an empty friendly name leaves that text view blank
        // even though the dialog falls back to the MAC address.
        holder.friendlyName.setText(discoveredPrinter.getFriendlyName());
        holder.macAddress.setText(discoveredPrinter.getMacAddress());

        return rowView;
    }
}
