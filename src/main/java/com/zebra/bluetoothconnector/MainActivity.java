/*
 * Hosts the main screen. On creation it records whether the launch intent carried
 * START_FROM_CONNECTOR, subscribes to the default EventBus, inflates the layout and adds
 * MainFragment. Intents from onCreate, onNewIntent and each ConnMgrConnectedEvent all pass through
 * handleIntent. That method either forwards a raw-open request to BluetoothConnectorService or
 * hands the first NDEF record's payload to NfcAsyncTask. RestrictionsHandler listens for updates
 * only between onResume and onPause.
 */
package com.zebra.bluetoothconnector;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zebra.bluetoothconnector.UI.AboutDialogFragment;
import com.zebra.bluetoothconnector.database.LogDbHelper;
import com.zebra.bluetoothconnector.event.ConnMgrConnectedEvent;
import com.zebra.bluetoothconnector.fabric.AnswerEvents;
import com.zebra.bluetoothconnector.fabric.ReportAnswersEvent;
import com.zebra.bluetoothconnector.fabric.SetupCrashlytics;
import com.zebra.bluetoothconnector.settings.SettingsActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    RestrictionsHandler restrictionsHandler;
    /**
     * Changed only through setPairingInProgress. While true, a scanned NDEF tag is still read and
     * its extra removed, but no NfcAsyncTask starts, so the tag is dropped.
     */
    private boolean pairingInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Read from the launching intent only; an intent arriving later through onNewIntent does
        // not change this flag.
        GlobalVariables.getInstance().setLaunchedFromConnector(getIntent().getBooleanExtra("START_FROM_CONNECTOR", false));
        // Registration happens before ConnMgrService init, so a ConnMgrConnectedEvent posted from
        // then on reaches onServiceConnected. It is undone in onDestroy.
        EventBus.getDefault().register(this);
        SetupCrashlytics.setupCrashlytics(getApplicationContext());
        setContentView(R.layout.main_activity);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getString(R.string.app_name));


        // After recreation the fragment manager restores MainFragment itself; replacing again
        // would build a second instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.mainContent, new MainFragment(), MainFragment.TAG)
                    .commit();
        }

        handleIntent(getIntent());

        restrictionsHandler = new RestrictionsHandler(getApplicationContext());

        // Called for its side effect of creating the shared helper; the returned instance is not
        // kept.
        LogDbHelper.getInstance(getApplicationContext());
        ConnMgrService.initConnMgrService(getApplicationContext());
    }

    @Override
    protected void onResume() {
        restrictionsHandler.startListeningForUpdates();
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        restrictionsHandler.stopListeningForUpdates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onServiceConnected(ConnMgrConnectedEvent event) {
        // Replays the activity's current intent once the connection-manager service is connected.
        // An action already handled was cleared to an empty string, so it matches neither branch.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String action;
        if (intent.getAction() == null) {
            action = "";
        } else {
            action = intent.getAction();
        }

        // The action is cleared on the intent object itself, so a later replay of the same intent,
        // as from onServiceConnected, does nothing. An intent with no action is treated as "" and
        // also does nothing.
        intent.setAction("");

        if (action.equals(BluetoothConnectorService.ATTEMPT_TO_OPEN_RAW_ACTION)) {
            Intent bluetoothConnectorIntent = new Intent(getApplicationContext(), BluetoothConnectorService.class);
            bluetoothConnectorIntent.setAction(BluetoothConnectorService.ATTEMPT_TO_OPEN_RAW_ACTION);
            getApplicationContext().startService(bluetoothConnectorIntent);
        } else if (action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
            Parcelable[] scannedTags = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            // The extra is removed as well, so this intent cannot yield the same tag again.
            intent.removeExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (scannedTags != null && scannedTags.length > 0) {
                // Only the first record of the first NDEF message is used. Its payload bytes
                // become a String in the platform default charset.
                NdefMessage msg = (NdefMessage) scannedTags[0];
                String nfcData = new String(msg.getRecords()[0].getPayload());
                if (!pairingInProgress) {
                    new NfcAsyncTask(this).execute(nfcData);
                }
            }
        }
    }

    @SuppressWarnings("unused")
    public void setPairingInProgress(boolean pairingInProgress) {
        this.pairingInProgress = pairingInProgress;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Starts true; only the final branch asks the superclass whether the item was handled.
        boolean handled = true;

        int id = item.getItemId();
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.action_show_log) {
            ReportAnswersEvent.reportEvent(AnswerEvents.SHOW_LOG.toString());
            new ShowLogFragment().show(getSupportFragmentManager(), AnswerEvents.SHOW_LOG.toString());
        } else if (id == R.id.about_dialog) {


            // Any AboutDialogFragment already attached is removed in the same transaction that
            // shows the new one, leaving one about dialog at a time.
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();

            AboutDialogFragment aboutDialog = (AboutDialogFragment) getSupportFragmentManager()
                    .findFragmentByTag(AboutDialogFragment.TAG);
            if (aboutDialog != null) {
                ft.remove(aboutDialog);
            }

            new AboutDialogFragment().show(ft, AboutDialogFragment.TAG);
        } else {
            handled =  super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
