/*
 * Swipe-to-refresh list of printers found by the connection-manager service's discovery, kept
 * sorted and free of duplicates. Each discovery runs two passes back to back: the callback's
 * onFinished starts the second, and only the end of the second posts DiscoveryFinishedEvent.
 * Callbacks arrive off the UI thread, so they post EventBus events that printerDiscovered and
 * discoveryFinished handle on the main thread. Saved state restores the list instead of
 * rediscovering. A swipe starts over from an empty list. When the radio is off, a dialog offers to
 * enable it and retry.
 */
package com.zebra.bluetoothconnector;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.zebra.bluetoothconnector.UI.SwipeRefreshListFragment;
import com.zebra.bluetoothconnector.adapter.PrinterListAdapter;
import com.zebra.bluetoothconnector.database.LogDbHelper;
import com.zebra.bluetoothconnector.event.DiscoveredPrinterConnMgrEvent;
import com.zebra.bluetoothconnector.event.DiscoveryFinishedEvent;
import com.zebra.connectionmanager.aidl.ConnMgrHelper;
import com.zebra.connectionmanager.aidl.ConnectionType;
import com.zebra.connectionmanager.aidl.DiscoveredPrinterConnMgr;
import com.zebra.connectionmanager.aidl.IDiscoverPrintersCallback;
import com.zebra.sdk.util.internal.Sleeper;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DiscoveredPrinterListFragment extends SwipeRefreshListFragment
{
    /**
     * Bundle keys written in onSaveInstanceState and read back in startDiscovery.
     */
    public static final String LAST_POSITION_KEY = "LAST_POSITION_KEY";
    public static final String DISCOVERED_PRINTERS_KEY = "DISCOVERED_PRINTERS_KEY";
    public static final String DISCOVERY_FINISHED_KEY = "DISCOVERY_FINISHED_KEY";
    public static final String STARTED_SECOND_DISCO_KEY = "STARTED_SECOND_DISCO_KEY";

    public static final String TAG = DiscoveredPrinterListFragment.class.getName();

    /**
     * Replaced by every startDiscovery call and shared with the adapter. Entries are kept in
     * compareTo order through insertSorted, and changes appear after notifyDataSetChanged.
     */
    private SortedArrayList<DiscoveredPrinterConnMgrComparable> discoveredPrinters;

    private PrinterListAdapter adapter;
    /**
     * Set by the finished event and saved with the state; startDiscovery restores it from a Bundle
     * but does not reset it on a fresh start.
     */
    private boolean discoveryFinished = false;
    private boolean startedSecondDisco = false;  // true while the second discovery pass is running

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered until onDestroy, so events posted while the fragment is paused still update
        // the list.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        // Re-assign this listener each time the view is created
        this.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startDiscovery(null);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        startDiscovery(savedInstanceState);
    }

    /**
     * Always rebuilds the list and adapter. With a saved Bundle it restores position, flags and
     * printers and starts no discovery. With null it shows the spinner and starts discovery.
     */
    private void startDiscovery(Bundle savedInstanceState) {
        int lastPosition = 0;
        discoveredPrinters = new SortedArrayList<>();
        if (savedInstanceState != null) {
            lastPosition = savedInstanceState.getInt(LAST_POSITION_KEY);
            startedSecondDisco = savedInstanceState.getBoolean(STARTED_SECOND_DISCO_KEY);
            discoveryFinished = savedInstanceState.getBoolean(DISCOVERY_FINISHED_KEY);
            ArrayList<DiscoveredPrinterConnMgrComparable> savedList =
                    savedInstanceState.getParcelableArrayList(DISCOVERED_PRINTERS_KEY);
            discoveredPrinters.clear();
            // Saved entries are inserted one at a time, skipping any that compare equal to one
            // already kept, so the list stays sorted with no duplicates.
            for (DiscoveredPrinterConnMgrComparable thisSavedPrinter : savedList) {
                if (!isPrinterInList(thisSavedPrinter)) {
                    discoveredPrinters.insertSorted(thisSavedPrinter);
                }
            }
        }

        adapter = new PrinterListAdapter(getActivity(), discoveredPrinters);
        setListAdapter(adapter);
        // Scrolls back to the first visible row saved earlier; 0 on a fresh start.
        getListView().setSelectionFromTop(lastPosition, 0);

        if (savedInstanceState == null) {
            setRefreshing(true);
            discoverPrintersViaConnMgr();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The whole printer list is stored as parcelables, so a recreated fragment shows it
        // without another scan.
        outState.putInt(LAST_POSITION_KEY, this.getListView().getFirstVisiblePosition());
        outState.putParcelableArrayList(DISCOVERED_PRINTERS_KEY, discoveredPrinters);
        outState.putBoolean(DISCOVERY_FINISHED_KEY, discoveryFinished);
        outState.putBoolean(STARTED_SECOND_DISCO_KEY, startedSecondDisco);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only hides the spinner; a running discovery is not stopped here.
        setRefreshing(false);

    }

    @Override
    public void onDestroy() {
        setRefreshing(false);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void discoveryFinished(DiscoveryFinishedEvent event) {
        discoveryFinished = true;
        setRefreshing(false);
        // The empty-list text is set only when nothing was found.
        if (discoveredPrinters.isEmpty()) {
            setEmptyText(getString(R.string.no_printers_found));
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void printerDiscovered(DiscoveredPrinterConnMgrEvent discoveredPrinterConnMgrEvent) {
        // A report whose friendly name and MAC match an existing entry, ignoring case, is dropped,
        // since both passes can report the same printer.
        if (!isPrinterInList(discoveredPrinterConnMgrEvent.getDiscoveredPrinterConnMgrComparable())) {
            discoveredPrinters.insertSorted(discoveredPrinterConnMgrEvent.getDiscoveredPrinterConnMgrComparable());
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Linear scan using compareTo, so a match means the same lower-cased friendly name and MAC
     * address. Each check costs one comparison per listed printer.
     */
    private boolean isPrinterInList(DiscoveredPrinterConnMgrComparable currentPrinter)
    {
        boolean retVal = false;

        for (DiscoveredPrinterConnMgrComparable printer : discoveredPrinters) {
            if (printer.compareTo(currentPrinter) == 0) {
                retVal = true;
                break;
            }
        }

        return retVal;
    }


    private void discoverPrintersViaConnMgr() {
        // The stub's methods are called by the remote service on a binder thread, so list and UI
        // changes are routed through EventBus to the main thread.
        IDiscoverPrintersCallback discoverPrintersCallback = new IDiscoverPrintersCallback.Stub() {

            @Override
            public void onFoundPrinter(ConnectionType connectionType, DiscoveredPrinterConnMgr discoveredPrinterConnMgr) throws RemoteException {
                EventBus.getDefault().post(new DiscoveredPrinterConnMgrEvent(discoveredPrinterConnMgr));
                Log.i(TAG, "onFoundPrinter: " + discoveredPrinterConnMgr.toString() + " : " + discoveredPrinterConnMgr.getDiscoMap().get("FRIENDLY_NAME"));
            }

            @Override
            public void onFinished(ConnectionType connectionType) throws RemoteException {
                // Trace: the first call runs with startedSecondDisco false, so the first
                // onFinished sets it true and starts pass two. That pass's onFinished sees true,
                // clears it and posts the finished event, leaving the flag false for the next
                // discovery.
                if (startedSecondDisco) {
                    startedSecondDisco = false;
                    EventBus.getDefault().post(new DiscoveryFinishedEvent());
                    Log.i(TAG, "BT Discovery finished");
                }
                else {
                    startedSecondDisco = true;
                    discoverPrintersViaConnMgr();
                }
            }

            @Override
            public void onError(ConnectionType connectionType, String errorMessage) throws RemoteException {
                // Errors are only logged here.
                Log.e(TAG, "DiscoveryError: " + errorMessage);
            }
        };

        Bundle bundle = null;
        try {
            // The returned Bundle reports only whether the pass started; printers arrive later
            // through the callback.
            bundle = ConnMgrService.getInstance().discoverPrinters(discoverPrintersCallback, Arrays.asList(BluetoothConnectorService.SUPPORTED_CONNECTION_TYPES));

            final int responseCode = bundle.getInt(ConnMgrHelper.RESPONSE_CODE);
            // On success this method only logs which pass started.
            if (responseCode == ConnMgrHelper.SUCCESS) {
                if (startedSecondDisco) {
                    Log.v(TAG, "Started second BT Discovery");
                }
                else {
                    Log.i(TAG, "Started initial BT Discovery");
                }
            }
            else if (responseCode == ConnMgrHelper.COMMUNICATION_ERROR) {
                Log.i(TAG, "Communication error: " + bundle.getString(ConnMgrHelper.ERROR_MSG));
                // A failed start ends discovery at once: the message goes to the log database and
                // the finished event stops the spinner.
                LogDbHelper.getExistingInstance().insert(R.string.discovery_failed_message);
                EventBus.getDefault().post(new DiscoveryFinishedEvent());
            }
            else if (responseCode == ConnMgrHelper.BT_RADIO_DISABLED)  {
                Log.i(TAG, "BT Radio disabled");
                // No finished event is posted yet, because the dialog decides whether to retry or
                // to end discovery.
                handleBtRadioDisabled();
            }
        }
        catch (RemoteException e) {
            // A remote failure ends discovery like a communication error, but without the log
            // database entry.
            e.printStackTrace();
            EventBus.getDefault().post(new DiscoveryFinishedEvent());
        }
    }


    /**
     * Non-cancelable, so the user must choose. Each branch either retries discovery or posts
     * DiscoveryFinishedEvent, so the spinner stops.
     */
    private void handleBtRadioDisabled() {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.bt_radio_disabled_title))
                .setMessage(getString(R.string.bt_radio_disabled_summary))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // enable() returning false is handled like a failure right away, with no
                        // waiting.
                        if (BluetoothAdapter.getDefaultAdapter().enable()) {
                            // The wait runs on its own thread so the dialog's click handler
                            // returns at once.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    final long BT_ENABLE_TIMEOUT = 3000; // Three seconds
                                    BtOnReceiver broadcastReceiver = new BtOnReceiver();
                                    getContext().registerReceiver(broadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                                    try {
                                        long startTime = System.currentTimeMillis();
                                        // Polls every 100 ms for up to 3000 ms, about 30 checks,
                                        // and stops early once the receiver has seen STATE_ON.
                                        while (!broadcastReceiver.isBTEnabled() && System.currentTimeMillis() < startTime + BT_ENABLE_TIMEOUT) {
                                            Sleeper.sleep(100);
                                        }
                                        // The decision reads the adapter's current state rather
                                        // than the receiver flag, so the timeout only bounds how
                                        // long it waits.
                                        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                                            discoverPrintersViaConnMgr();
                                        }
                                        else {
                                            LogDbHelper.getExistingInstance().insert(R.string.bt_radio_failed_to_enable);
                                            EventBus.getDefault().post(new DiscoveryFinishedEvent());
                                        }
                                    }
                                    finally {
                                        // In finally, the receiver is unregistered even if the
                                        // retry throws.
                                        getContext().unregisterReceiver(broadcastReceiver);
                                    }
                                }
                            }).start();

                        } else {
                            LogDbHelper.getExistingInstance().insert(R.string.bt_radio_failed_to_enable);
                            EventBus.getDefault().post(new DiscoveryFinishedEvent());
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new DiscoveryFinishedEvent());
                    }
                })
                .setCancelable(false)
                .show();

    }

    /**
     * A new instance is made for each enable attempt. Its flag only goes from false to true, on a
     * STATE_ON broadcast; other states are ignored.
     */
    private static class BtOnReceiver extends BroadcastReceiver {
        private boolean isBtEnabled = false;

        public boolean isBTEnabled() {
            return isBtEnabled;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The -1 default means a broadcast without the state extra never counts as on.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_ON) {
                    isBtEnabled = true;
                }
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }


}
