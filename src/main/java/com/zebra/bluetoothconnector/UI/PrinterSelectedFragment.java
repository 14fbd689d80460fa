/*
 * Shows a dashboard for the selected printer: its MAC address, its friendly name, and a link
 * status of no address, offline, connecting or online, which sets the colors, the icons and the
 * start/pause button. refreshContents reads the current selection and either asks
 * BluetoothConnectorService to start or repaints the stored status. EventBus subscribers,
 * registered from onCreate to onDestroy, repaint the screen on connection events through
 * updateWeblinkStatusGui, which also writes the status into the shared GlobalVariables. Failure
 * events show a dialog and stop the service. The Bluetooth-disabled dialog can turn the radio on
 * and poll it on a worker thread before restarting the service on the main thread.
 */
package com.zebra.bluetoothconnector.UI;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.zebra.bluetoothconnector.BluetoothConnectorService;
import com.zebra.bluetoothconnector.GlobalVariables;
import com.zebra.bluetoothconnector.MainFragment;
import com.zebra.bluetoothconnector.R;
import com.zebra.bluetoothconnector.WeblinkStatus;
import com.zebra.bluetoothconnector.comm.SelectedPrinterManager;
import com.zebra.bluetoothconnector.database.LogDbHelper;
import com.zebra.bluetoothconnector.event.BluetoothSecurityTooLowEvent;
import com.zebra.bluetoothconnector.event.ConnectedEvent;
import com.zebra.bluetoothconnector.event.ConnectionFailedEvent;
import com.zebra.bluetoothconnector.event.ConnectionManagerDisconnectedEvent;
import com.zebra.bluetoothconnector.event.RetryingWeblinkConnectionEvent;
import com.zebra.bluetoothconnector.event.StartConnectionEvent;
import com.zebra.bluetoothconnector.event.StopBluetoothConnectorServiceEvent;
import com.zebra.bluetoothconnector.fabric.AnswerAttributes;
import com.zebra.bluetoothconnector.fabric.AnswerEvents;
import com.zebra.bluetoothconnector.fabric.ReportAnswersEvent;
import com.zebra.connectionmanager.aidl.ConnMgrBluetoothConnection;
import com.zebra.sdk.util.internal.Sleeper;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrinterSelectedFragment extends Fragment {
    public static final String TAG = PrinterSelectedFragment.class.getName();

    /**
     * ButterKnife fills these view fields in onCreateView and sets them back to null in
     * onDestroyView, so they can only be used between those two calls.
     */
    @BindView(R.id.toggleServiceBtn)
    ImageButton toggleServiceButton;
    @BindView(R.id.toggleServiceLabel)
    TextView toggleServiceLabel;
    @BindView(R.id.disconnectButton)
    ImageButton disconnectButton;
    @BindView(R.id.dashboardMacAddress)
    TextView macAddress;
    @BindView(R.id.dashboardPrinterFriendlyName)
    TextView printerFriendlyName;
    @BindView(R.id.weblinkState)
    TextView weblinkState;
    @BindView(R.id.printerActivityImage)
    ImageView bluetoothIcon;
    @BindView(R.id.weblinkStatusBackground)
    RelativeLayout background;
    @BindView(R.id.dashboardPrinterStatus)
    ImageView dashboardPrinterStatus;
    @BindView(R.id.dashboardPrinterStatusCircle)
    FrameLayout dashboardPrinterStatusCircle;

    private Unbinder unbinder;
    /**
     * Last failure dialog shown. It is dismissed before the next one is built so failure dialogs
     * do not stack, and it is never reset after it closes.
     */
    private AlertDialog currentDialog;
    /**
     * Printer the service was last started for. refreshContents compares it with a fresh lookup by
     * reference (!=), not by value, so any other instance counts as a change of printer.
     */
    private ConnMgrBluetoothConnection currentlySelectedPrinter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every subscriber method below runs on the main thread, so it can touch the views
        // directly.
        EventBus.getDefault().register(this);

        // Get the currently selected printer
        this.currentlySelectedPrinter = SelectedPrinterManager.getSelectedPrinter(this.getContext());
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.printer_selected_fragment,
                container, false);
        // Binding has to come before refreshContents, which writes to the bound views. The
        // Unbinder is kept so onDestroyView can release them.
        this.unbinder = ButterKnife.bind(this, rootView);
        refreshContents();
        return rootView;
    }

    public void refreshContents() {
        WeblinkStatus weblinkStatus = GlobalVariables.getInstance().getWeblinkStatus();
        // With no URL configured the stored status is replaced by NO_ADDRESS_SET. If the printer
        // is unchanged this ends in a gray screen with the toggle hidden. If the printer changed,
        // the service is still started below.
        if (!this.urlSet()) {
            weblinkStatus = WeblinkStatus.NO_ADDRESS_SET;
        }

        // Read the currently selected printer in and display its data
        ConnMgrBluetoothConnection selectedPrinter = SelectedPrinterManager.getSelectedPrinter(this.getContext());
        macAddress.setText(selectedPrinter.getMacAddress());
        printerFriendlyName.setText(selectedPrinter.getFriendlyName());

        // If the printer does not have a friendly name (MAC == friendly name) hide the friendlyname field
        if (StringUtils.equalsIgnoreCase(selectedPrinter.getMacAddress(), selectedPrinter.getFriendlyName())) {
            printerFriendlyName.setVisibility(View.INVISIBLE);
        }

        // If radio was previously connected, and still is, maintain online status
        if ((weblinkStatus == WeblinkStatus.OFFLINE || currentlySelectedPrinter != selectedPrinter)
                && !GlobalVariables.getInstance().getWeblinkReconnectThreadActive()) {
            // Otherwise, send an intent to start the bluetooth connector service
            currentlySelectedPrinter = selectedPrinter;
            // The field is updated before the start, so the next refresh with the same instance
            // only repaints.
            sendStartServiceRequest();
        } else {
            updateWeblinkStatusGui(weblinkStatus);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void startConnection(StartConnectionEvent event) {
        updateWeblinkStatusGui(WeblinkStatus.CONNECTING);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateStatusOffline(StopBluetoothConnectorServiceEvent event) {
        updateWeblinkStatusGui(WeblinkStatus.OFFLINE);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateStateOnline(ConnectedEvent event) {
        // Only show online while the service is started
        if (BluetoothConnectorService.isStarted()) {
            updateWeblinkStatusGui(WeblinkStatus.ONLINE);
        }
    }

    @UiThread
    private void updateWeblinkStatusGui(WeblinkStatus newWeblinkStatus) {
        // The new status is stored globally before repainting. handleToggleService and
        // refreshContents read this value later, so every repaint also changes what they see.
        GlobalVariables.getInstance().setWeblinkStatus(newWeblinkStatus);
        weblinkState.setText(getString(newWeblinkStatus.getResourceId()));
        // Only NO_ADDRESS_SET hides the toggle button. Any other value falls to default: the text
        // and the global status change, but the icons and colors keep their previous state.
        switch (newWeblinkStatus) {
            case NO_ADDRESS_SET:
                dashboardPrinterStatus.setImageResource(R.drawable.ic_sm_error);
                dashboardPrinterStatusCircle.setBackgroundResource(R.drawable.dashboard_status_red_circle);
                toggleServiceButton.setVisibility(View.INVISIBLE);
                bluetoothIcon.setImageResource(R.drawable.ic_large_bluetooth_disabled);
                toggleServiceButton.setImageResource(R.drawable.ic_action_start_white);
                background.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.gray));
                break;
            case OFFLINE:
                dashboardPrinterStatus.setImageResource(R.drawable.ic_sm_error);
                dashboardPrinterStatusCircle.setBackgroundResource(R.drawable.dashboard_status_red_circle);
                toggleServiceButton.setVisibility(View.VISIBLE);
                bluetoothIcon.setImageResource(R.drawable.ic_large_bluetooth_disabled);
                toggleServiceButton.setImageResource(R.drawable.ic_action_start_white);
                background.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.lighter_gray));
                break;
            case CONNECTING:
                dashboardPrinterStatus.setImageResource(R.drawable.ic_sm_error);
                dashboardPrinterStatusCircle.setBackgroundResource(R.drawable.dashboard_status_red_circle);
                toggleServiceButton.setVisibility(View.VISIBLE);
                toggleServiceButton.setImageResource(R.drawable.ic_action_pause_white);
                bluetoothIcon.setImageResource(R.drawable.ic_large_bluetooth);
                toggleServiceButton.setImageResource(R.drawable.ic_action_pause_white);
                background.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.zebra_blue_dark));
                break;
            case ONLINE:
                // Update printer name
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getContext());
                String friendlyName = sharedPref.getString(this.getContext().getResources()
                        .getString(R.string.PREF_KEY_PRINTER_FRIENDLY_NAME), printerFriendlyName.getText().toString());
                if (!StringUtils.equalsIgnoreCase(friendlyName, printerFriendlyName.getText().toString())) {
                    printerFriendlyName.setText(friendlyName);
                    printerFriendlyName.setVisibility(View.VISIBLE);
                }

                dashboardPrinterStatus.setImageResource(R.drawable.ic_sm_online);
                dashboardPrinterStatusCircle.setBackgroundResource(R.drawable.dashboard_status_green_circle);
                toggleServiceButton.setVisibility(View.VISIBLE);
                bluetoothIcon.setImageResource(R.drawable.ic_large_bluetooth);
                toggleServiceButton.setImageResource(R.drawable.ic_action_pause_white);
                background.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.zebra_blue_dark));
                break;
            default:
                break;
        }
        // The label follows the button, so it is hidden exactly in the NO_ADDRESS_SET case.
        toggleServiceLabel.setVisibility(toggleServiceButton.getVisibility());
    }

    @OnClick(R.id.disconnectButton)
    public void handleDisconnect() {
        // A RemoteException while clearing the selection is only logged. The screen still switches
        // to the no-printer view and the stop request is still sent.
        try {
            SelectedPrinterManager.clearSelectedPrinter(this.getContext());
        } catch (RemoteException e) {
            Log.e(TAG, "handleDisconnect()", e);
        }
        // Requires an attached activity with a MainFragment registered under MainFragment.TAG,
        // since the result is used without a null check.
        MainFragment mainFragment = (MainFragment) this.getActivity().getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
        mainFragment.showNoPrinterSelectedFragment();
        sendStopServiceRequest();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleConduitDisconnect(ConnectionManagerDisconnectedEvent message) {
        updateWeblinkStatusGui(WeblinkStatus.OFFLINE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleRetryWeblink(RetryingWeblinkConnectionEvent message) {
        updateWeblinkStatusGui(WeblinkStatus.OFFLINE);
    }

    @OnClick(R.id.toggleServiceBtn)
    public void handleToggleService() {
        // Only OFFLINE starts and only ONLINE stops. While CONNECTING, a tap does nothing even
        // though the pause icon is shown, and in NO_ADDRESS_SET the button is hidden.
        if (GlobalVariables.getInstance().getWeblinkStatus() == WeblinkStatus.OFFLINE) {
            sendStartServiceRequest();
        } else if (GlobalVariables.getInstance().getWeblinkStatus() == WeblinkStatus.ONLINE) {
            sendStopServiceRequest();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionIssue(ConnectionFailedEvent event) {
        // The screen is set to OFFLINE first, so it is already correct while the dialog is up.
        updateWeblinkStatusGui(WeblinkStatus.OFFLINE);
        if (this.currentDialog != null) {
            this.currentDialog.dismiss();
        }
        // The dialog can't be cancelled, so only its buttons close it. Failure types other than
        // the three below show no dialog, but the stop request at the end still runs.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity()).setCancelable(false);
        if (event.getFailure() == ConnectionFailedEvent.FAILURE_TYPE.UNABLE_TO_CONNECT_TO_PRINTER) {
            builder.setTitle(R.string.unable_to_communicate_title);
            builder.setMessage(R.string.unable_to_communicate_summary);
            builder.setPositiveButton(android.R.string.ok, null);
            this.currentDialog = builder.show();
        } else if (event.getFailure() == ConnectionFailedEvent.FAILURE_TYPE.BT_RADIO_DISABLED) {
            builder.setTitle(R.string.bt_radio_disabled_title);
            builder.setMessage(getString(R.string.bt_radio_disabled_summary));
            builder.setNegativeButton(R.string.no, null);
            // Choosing OK tries to turn the radio on and then restart the service. Choosing No
            // only closes the dialog.
            builder.setPositiveButton(android.R.string.ok, new BtRadioDisabledPositiveClickListener());
            this.currentDialog = builder.show();
        } else if (event.getFailure() == ConnectionFailedEvent.FAILURE_TYPE.BT_RADIO_VERSION_UNSUPPORTED) {
            builder.setTitle(R.string.bt_radio_version_unsupported_title);
            builder.setMessage(getString(R.string.bt_radio_version_unsupported_summary));
            builder.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Choosing dismiss clears the printer selection and leaves this screen,
                    // because this radio version can't be used.
                    handleDisconnect();
                }
            });
            this.currentDialog = builder.show();
        }
        // The stop posts StopBluetoothConnectorServiceEvent, which updateStatusOffline here also
        // receives, so OFFLINE is painted again.
        sendStopServiceRequest();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothSecurityLow(BluetoothSecurityTooLowEvent event) {
        // This dialog is not stored in currentDialog and can be cancelled, so it may appear on top
        // of a failure dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(getString(R.string.bluetooth_security_too_low_title));
        builder.setMessage(getString(R.string.bluetooth_security_too_low_summary));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * This inner class implements an onClickListener for the positive button of the
     * "Bluetooth is disabled" alert dialog box in the event the user would like to enable the bluetooth radio.
     *
     * The enabling happens on a separate thread because we have to wait some timeout for
     * the bluetooth radio to become enabled (if at all), and we don't want to be doing this
     * on the Main UI thread.
     */
    private class BtRadioDisabledPositiveClickListener implements DialogInterface.OnClickListener {
        /**
         * In milliseconds, measured from when the polling thread starts.
         */
        private static final long BT_ENABLE_TIMEOUT = 3000;  // Timeout of 3 seconds

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // A true result only means the enable request was accepted and the radio may still be
            // off, which is why the state is polled afterwards.
            boolean btEnableRequested = BluetoothAdapter.getDefaultAdapter().enable();
            if (btEnableRequested) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        long startTime = System.currentTimeMillis();
                        // Checks every 100 ms until the radio is on or 3000 ms have passed. For
                        // example, a radio that comes on after 1.2 s ends the loop after about 12
                        // sleeps.
                        while (!(BluetoothAdapter.getDefaultAdapter().isEnabled()) && (System.currentTimeMillis() < (startTime + BT_ENABLE_TIMEOUT))) {
                            Sleeper.sleep(100);
                        }
                        // Checked again because the loop may have ended on the timeout rather than
                        // on the radio turning on.
                        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            try {
                                startServiceFromUiThread();
                            } catch (Exception e) {
                                Log.e(TAG, e.getLocalizedMessage(), e);
                                // Looks up the selected printer only to tag the log entry with its
                                // MAC address.
                                String macAddress = SelectedPrinterManager.getSelectedPrinter(PrinterSelectedFragment.this.getContext()).getMacAddress();
                                LogDbHelper.getExistingInstance().insert(macAddress, R.string.exception_connecting_to_printer);
                            }
                        } else {
                            LogDbHelper.getExistingInstance().insert(R.string.bt_radio_failed_to_enable);
                        }
                    }

                    private void startServiceFromUiThread() {
                        // The start request updates views, so it is posted to the main looper
                        // instead of running on this worker thread.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Left before the radio came on: the dashboard starts the service when shown again.
                                if (getView() != null) {
                                    sendStartServiceRequest();
                                }
                            }
                        });
                    }
                }).start();
            } else {
                LogDbHelper.getExistingInstance().insert(R.string.bt_radio_failed_to_enable);
            }
        }
    }

    /**
     * Shows CONNECTING before the Intent is sent, so the screen changes at once. The application
     * context is used to start the service, which ties the start to the app rather than to this
     * fragment.
     */
    private void sendStartServiceRequest() {
        updateWeblinkStatusGui(WeblinkStatus.CONNECTING);
        Intent startIntent = new Intent(this.getContext().getApplicationContext(), BluetoothConnectorService.class);
        startIntent.setAction(BluetoothConnectorService.START_BLUETOOTH_CONNECTOR_SERVICE_ACTION);
        this.getContext().getApplicationContext().startService(startIntent);
        ReportAnswersEvent.reportEvent(AnswerEvents.LINK_STATE.toString(), AnswerAttributes.STATE.toString(), "Enabled");
        LogDbHelper.getExistingInstance().insert(R.string.starting_service);
    }

    /**
     * Stopping goes through an EventBus event rather than an Intent. Each stop, like each start,
     * is reported as a link-state event and written to the log database.
     */
    private void sendStopServiceRequest() {
        LogDbHelper.getExistingInstance().insert(R.string.stopping_service);
        EventBus.getDefault().post(new StopBluetoothConnectorServiceEvent());
        updateWeblinkStatusGui(WeblinkStatus.OFFLINE);
        ReportAnswersEvent.reportEvent(AnswerEvents.LINK_STATE.toString(), AnswerAttributes.STATE.toString(), "Disabled");
    }

    private boolean urlSet() {
        boolean retVal = true;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String url = sharedPref.getString(getString(R.string.PREF_KEY_WEBLINK_URL), "");
        if (url.isEmpty() || url.contentEquals("https://")) {
            retVal = false;
        }

        return retVal;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After unbind the view fields are null, so no repaint may run until onCreateView binds
        // again.
        this.unbinder.unbind();
    }
}
