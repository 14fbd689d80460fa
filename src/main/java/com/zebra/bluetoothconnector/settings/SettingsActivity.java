package com.zebra.bluetoothconnector.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.zebra.bluetoothconnector.R;

/**
 * Hosts SettingsFragment (a framework PreferenceFragment) under a Toolbar that serves as the
 * support action bar, whose title the fragment sets. Up is handed to the fragment, which either
 * returns to its top screen or to the main screen.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settingsContent, new SettingsFragment(), SettingsFragment.TAG)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            SettingsFragment settingsFragment = (SettingsFragment) getFragmentManager()
                    .findFragmentByTag(SettingsFragment.TAG);
            if (settingsFragment != null) {
                settingsFragment.buttonUp();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
