/*
 * Shows the app's settings as a base screen and three sub-screens (Weblink URL, proxy,
 * authentication), swapped inside one fragment by clearing and reloading XML resources. Each
 * reload is followed by initSummary, which fills summaries from stored values, and by a build
 * method that attaches change listeners to the new preference objects. While resumed, the fragment
 * listens to shared-preference changes so that summaries follow edits. Listeners check and
 * normalise the printer MAC, check the Weblink URL, report analytics events, and ask before
 * restarting Weblink when the URL changes during a live link.
 */
package com.zebra.bluetoothconnector.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.zebra.bluetoothconnector.GlobalVariables;
import com.zebra.bluetoothconnector.MainActivity;
import com.zebra.bluetoothconnector.R;
import com.zebra.bluetoothconnector.UI.NoticeDialogHelper;
import com.zebra.bluetoothconnector.WeblinkStatus;
import com.zebra.bluetoothconnector.comm.SelectedPrinterManager;
import com.zebra.bluetoothconnector.event.RestartWeblinkConnectionEvent;
import com.zebra.bluetoothconnector.fabric.AnswerAttributes;
import com.zebra.bluetoothconnector.fabric.AnswerEvents;
import com.zebra.bluetoothconnector.fabric.ReportAnswersEvent;
import com.zebra.bluetoothconnector.fabric.SetupCrashlytics;
import com.zebra.connectionmanager.aidl.ConnMgrBluetoothConnection;

import java.util.Formatter;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

/**
 * Used to display the settings UI for this app.
 */
public class SettingsFragment extends PreferenceFragment implements
    OnSharedPreferenceChangeListener {
  public static final String TAG = SettingsFragment.class.getName();
  /**
   * The MAC Address is normally 48 bits long represented in hex, so it would contain 12 characters.
   */
  private static final int MAC_ADDRESS_LENGTH_WITH_NO_SEPARATORS = 12;
  /**
   * The minimum polling interval.
   */
  private static final int MINIMUM_POLLING_INTERVAL = 15;
  /**
   * Resource ID of the XML screen now loaded; buttonUp compares it with R.xml.preferences to
   * choose between leaving the settings and going back to the base screen.
   */
  private int preferenceID;
  /**
   * Contents of the last QR scan, set in onActivityResult; a scan that returns no contents is kept
   * as an empty string.
   */
  private String scanResult = null;
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    preferenceID = R.xml.preferences;
    this.getActivity().setTitle(getString(R.string.settings_title));
    addPreferencesFromResource(preferenceID);
    // Listeners can only be attached after the XML is loaded, because findPreference finds
    // preferences only on the current screen.
    buildBasePreferences();
    // With readAgain false, XML defaults are written only if they have not been applied before, so
    // values the user already changed are kept.
    PreferenceManager.setDefaultValues(getActivity(), preferenceID, false);
    // Walks the whole tree so that each preference starts with a summary matching its stored
    // value.
    initSummary(getPreferenceScreen());
  }

  /**
   * Used to change the preference screen and set the title.
   */
  private void changePreferenceScreen(int prefID, int title) {
    preferenceID = prefID;
    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
    // Clearing first stops the previous screen's preferences from stacking under the new ones. The
    // reloaded preferences are new objects without listeners, so callers must run the matching
    // build method afterwards.
    getPreferenceScreen().removeAll();
    addPreferencesFromResource(prefID);
    initSummary(getPreferenceScreen());
  }
  /**
   * Used to handle the pressing of up.
   */
  public void buttonUp(){
    // if we are the top screen go back to the main activity
    if (preferenceID == R.xml.preferences) {
      // From the base screen, up leaves the settings by starting MainActivity.
      Intent intent = new Intent(getActivity(), MainActivity.class);
      startActivity(intent);
    } else {
      // otherwise go back to the top of preferences
      changePreferenceScreen(R.xml.preferences, R.string.action_settings);
      // changePreferenceScreen recreated the base preferences, so their listeners must be attached
      // again.
      buildBasePreferences();
    }
  }
  @Override
  public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {
    final String clicked = preference.getKey();

    // Returning true marks the click as handled. Any other key returns false, and the framework
    // handles it in the default way.
    boolean go = false;
    switch (clicked) {
      case "weblink_url_preferences":
        changePreferenceScreen(R.xml.weblink_url_preferences,
            R.string.pref_title_weblink_url);
        buildWeblinkUrlPreferences();
        go = true;
        break;
      case "proxy_server_preferences":
        changePreferenceScreen(R.xml.proxy_preferences,
            R.string.pref_title_weblink_proxy);
        buildProxyPreferences();
        go = true;
        break;
      case "authentication_entries_preferences":
        changePreferenceScreen(R.xml.authentication_preferences,
            R.string.authentication_entries_title);
        buildAuthenticationPreferences();
        go = true;
        break;
      default:
        break;
    }

    return go;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registered here and unregistered in onPause, so summaries are only updated while the
    // fragment is in the foreground.
    getPreferenceScreen().getSharedPreferences()
      .registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    getPreferenceScreen().getSharedPreferences()
      .unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
      String key) {
    // findPreference returns null when the changed key is not on the current screen.
    // updatePrefSummary then does nothing, because each check it makes is an instanceof test,
    // which is false for null.
    final Preference p = findPreference(key);
    updatePrefSummary(p);
  }

  private void initSummary(Preference p) {
    // Groups, including the screen itself, are walked recursively; only leaf preferences get a
    // summary.
    if (p instanceof PreferenceGroup) {
      PreferenceGroup pGrp = (PreferenceGroup) p;
      for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
        initSummary(pGrp.getPreference(i));
      }
    } else {
      updatePrefSummary(p);
    }
  }

  private void updatePrefSummary(Preference p) {
    if (p instanceof ListPreference) {
      ListPreference listPref = (ListPreference) p;
      // Shows the readable entry for the stored value rather than the raw value.
      p.setSummary(listPref.getEntry());
    }
    if (p instanceof EditTextPreference) {
      final EditTextPreference editTextPref = (EditTextPreference) p;
      StringBuilder stringBuilder = new StringBuilder();
      Formatter formatter = new Formatter(stringBuilder);
      final String key = editTextPref.getKey();
      final String value = editTextPref.getText();

      // A null, empty or "none" MAC shows the explanatory summary. Any other value is formatted
      // into the currently_selected resource string.
      if(key.equals(getString(R.string.PREF_KEY_PRINTER_MAC))){
        if(value == null || value.isEmpty() || value.contentEquals(getString(R.string.none))) {
          editTextPref.setSummary(getString(R.string.pref_summary_printer_mac));
        } else{
          formatter.format(getString(R.string.currently_selected), value);
          editTextPref.setSummary(formatter.toString());
        }
      } else if(key.equals(getString(R.string.PREF_KEY_WEBLINK_URL))){
        editTextPref.setSummary(prettyUpUrl(value));
      } else if (key.equals(getString(R.string.PREF_KEY_WEBLINK_SCAN_URL))) {
          // The scan preference only starts a QR scan, so it shows no stored text.
          editTextPref.setSummary("");
      } else if (p.getTitle().toString().toLowerCase().contains(getString(R.string.password))){
        p.setSummary("******");
      } else {
        p.setSummary(value);
      }
    }

    if (p instanceof MultiSelectListPreference) {
      EditTextPreference editTextPref = (EditTextPreference) p;
      p.setSummary(editTextPref.getText());
    }
  }

  private String prettyUpUrl(final String value){
    if(value == null || value.isEmpty() || value.contentEquals("https://")){
      return getString(R.string.none);
    } else{
      return value;
    }
  }

  /**
   * This is where the preferences are wired up.
   */
  private void buildBasePreferences() {

    // The MAC listener accepts three spellings: twelve hex digits, six pairs split by colons or
    // hyphens, or three groups of four split by dots.
    findPreference(getString(R.string.PREF_KEY_PRINTER_MAC)).setOnPreferenceChangeListener(
        new OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The input is lower-cased before matching and upper-cased after tidying, so the case
            // the user types never matters.
            final String macAddress = ((String) newValue).toLowerCase();
            final boolean isValidMacWithNoSpaces = Pattern
                .compile("^([0-9A-Fa-f]{"+ MAC_ADDRESS_LENGTH_WITH_NO_SEPARATORS+"})$").matcher(macAddress).find();
              final boolean isValidMACAddressWithHyphensAndColons = Pattern.compile("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$").matcher(macAddress).find();
          final boolean isValidMacAddressInTriplicateFormat = Pattern.compile("^([0-9A-Fa-f]{4}[.]){2}([0-9A-Fa-f]{4})$").matcher(macAddress).find();

            final boolean isValidMACAddress = isValidMacAddressInTriplicateFormat || isValidMACAddressWithHyphensAndColons || isValidMacWithNoSpaces;

            if(isValidMACAddress == false){
              final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
              builder.setTitle(getString(R.string.invalid_mac_address));
              builder.setMessage(getString(R.string.invalid_mac_address_summary));
              builder.setPositiveButton(android.R.string.ok, null);
              builder.show();
            } else {
              // insert colons and force upper case
              String formattedMac = macAddress.replaceAll("[.:-]", "");
              // For "001a.2b3c.4d5e", stripping separators gives "001a2b3c4d5e". The loop appends
              // two characters at a time with a colon after each pair except the last, where
              // secondNibble 12 is not below 12. Upper-casing then gives "00:1A:2B:3C:4D:5E".
              final StringBuilder tidyMac = new StringBuilder();
              for (int firstNibble = 0; firstNibble < formattedMac.length(); firstNibble += 2) {
                final int secondNibble  = firstNibble + 2;
                tidyMac.append(formattedMac.substring(firstNibble, secondNibble ));
                if (secondNibble  < MAC_ADDRESS_LENGTH_WITH_NO_SEPARATORS) {
                  tidyMac.append(":");
                }
              }
              formattedMac = tidyMac.toString().toUpperCase();
              // save and update summary
              final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
              // The normalised MAC is stored here because the listener returns false, which stops
              // the framework from saving the raw entry.
              sharedPref.edit().putString(getResources().getString(R.string.PREF_KEY_PRINTER_MAC), formattedMac).apply();
              final Formatter formatter = new Formatter(new StringBuilder());
              formatter.format(getString(R.string.currently_selected), formattedMac);
              EditTextPreference etp = ((EditTextPreference) preference);
              etp.setSummary(formatter.toString());
              // setText keeps the preference's own text in step with the stored, formatted value.
              etp.setText(formattedMac);
              // set up the selected printer
              try {
                // A failure to select the printer is only logged; the formatted MAC stays saved
                // and the analytics event is still reported.
                SelectedPrinterManager.setSelectedPrinter(getActivity(), new ConnMgrBluetoothConnection(formattedMac));
              } catch (final Exception e) {
                  Log.e(TAG, "onPreferenceChange()", e);
              }
              ReportAnswersEvent.reportEvent(AnswerEvents.CHANGED_MAC_MANUALLY
                      .toString());
            }
            // False in both branches: invalid input is dropped, and valid input has already been
            // saved in its formatted form.
            return false;
          }
        });
    findPreference(getString(R.string.PREF_KEY_BTWEDGE_CONNECT_ON_REBOOT)).setOnPreferenceChangeListener(
            new OnPreferenceChangeListener() {
              @Override
              public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The cast relies on this preference producing Boolean values. The event records
                // the new state, and returning true lets the framework save it.
                final Boolean value = (Boolean) newValue;
                ReportAnswersEvent.reportEvent(AnswerEvents.CONNECT_ON_REBOOT
                                .toString(),
                        AnswerAttributes.ENABLED
                                .toString(), value.toString());
                return true;
              }
            });
    findPreference(getString(R.string.PREF_KEY_BTWEDGE_AUTO_SELECT_PRINTER)).setOnPreferenceChangeListener(
            new OnPreferenceChangeListener() {
              @Override
              public boolean onPreferenceChange(Preference preference, Object newValue) {
                final Boolean value = (Boolean) newValue;
                ReportAnswersEvent.reportEvent(AnswerEvents.AUTOSELECT_PRINTER
                                .toString(),
                        AnswerAttributes.ENABLED
                                .toString(), value.toString());
                return true;
              }
            });
    findPreference(getString(R.string.PREF_KEY_ERROR_REPORTING)).setOnPreferenceChangeListener(
            new OnPreferenceChangeListener() {
              @Override
              public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Disabling shows a notice dialog only. Because the listener returns true, the
                // false value is still saved.
                if (!((Boolean) newValue)) {
                  NoticeDialogHelper.showNoticeDialog((FragmentActivity) getActivity(), R.string.error_reporting_disable_confirmation,
                          R.string.error_reporting_disable_confirmation_message);
                } else {
                  // SetupCrashlytics reads the stored value, which the framework writes only after this returns.
                  preference.getSharedPreferences().edit().putBoolean(preference.getKey(), true).commit();
                  SetupCrashlytics.setupCrashlytics(getActivity().getApplicationContext());
                }
                ReportAnswersEvent.reportEvent(AnswerEvents.ERROR_REPORTING
                                .toString(),
                        AnswerAttributes.ENABLED
                                .toString(), newValue.toString());
                return true;
              }
            });
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode,
                               final Intent data) {
    // parseActivityResult returns null for results that did not come from the barcode scanner, and
    // those go to the superclass.
    final IntentResult result = IntentIntegrator.parseActivityResult(
            requestCode, resultCode, data);

    if (result != null) {
      scanResult = result.getContents();

      // A scan that returned no contents fills the field with an empty string rather than null.
      if (scanResult == null) {
        scanResult = "";
      }

      // Only the scan preference's edit field is filled here. The value is stored only when it is
      // confirmed and that preference's change listener accepts it.
      Log.i(TAG, "Scan Result: " + scanResult);

      ((EditTextPreference) findPreference(getString(R.string.PREF_KEY_WEBLINK_SCAN_URL))).getEditText().setText(scanResult, TextView.BufferType.EDITABLE);
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  private void buildWeblinkUrlPreferences() {
    findPreference(getString(R.string.PREF_KEY_WEBLINK_SCAN_URL)).setTitle(
            getString(R.string.pref_title_weblink_scan_url));

    final PackageManager pm = getActivity().getPackageManager();

    final EditTextPreference scanUrlPref = (EditTextPreference) findPreference(getString(R.string.PREF_KEY_WEBLINK_SCAN_URL));

    // Without a camera the scan preference is taken off the screen, so none of its listeners are
    // attached.
    if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) == false) {
      final PreferenceScreen screen = getPreferenceScreen();

      screen.removePreference(scanUrlPref);
    } else {
      scanUrlPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          // The scanner is started for this fragment, so its result returns to onActivityResult
          // here. Only QR formats are requested.
          IntentIntegrator integrator = IntentIntegrator
                  .forFragment(SettingsFragment.this);
          integrator
                  .setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
          integrator.setPrompt("Scan the QR Code");
          integrator.setBeepEnabled(true);
          integrator.setBarcodeImageEnabled(true);
          integrator.initiateScan();
          return true;
        }
      });
      findPreference(getString(R.string.PREF_KEY_WEBLINK_SCAN_URL)).setOnPreferenceChangeListener(
              new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                  EditTextPreference urlPref = (EditTextPreference) findPreference(getString(R.string.PREF_KEY_WEBLINK_URL));
                  // The scanned value runs through the URL preference's own listener, so the
                  // whitespace check, restart dialog and analytics apply to scans too. That
                  // listener is attached further down in this method, before any user change can
                  // happen.
                  boolean retVal = urlPref.getOnPreferenceChangeListener().onPreferenceChange(urlPref, newValue);
                    if(retVal) {
                      // On acceptance, the URL preference is updated both in its edit field and in
                      // storage through setText, and the change is reported as a scan.
                      urlPref.getEditText().setText((String)newValue, TextView.BufferType.EDITABLE);
                      urlPref.setText((String)newValue);
                      ReportAnswersEvent.reportEvent(AnswerEvents.WEBLINK
                                      .toString(),
                              AnswerAttributes.URL_CHANGE_METHOD
                                      .toString(), "Scan");
                    }
                  // The same result decides whether the scan preference keeps the new value as
                  // well.
                  return retVal;
                }
              });
    }
    findPreference(getString(R.string.PREF_KEY_WEBLINK_URL)).setOnPreferenceChangeListener(
            new OnPreferenceChangeListener() {
              @Override
              public boolean onPreferenceChange(final Preference preference, Object newValue) {

                final boolean containsWhitespace = Pattern.compile("\\s").matcher((String)newValue).find();
                // While the link is up the restart dialog decides: cancel puts the old URL back.
                boolean restartAsked = false;

                if(containsWhitespace == true){
                  final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                  builder.setTitle(getString(R.string.invalid_url));
                  builder.setMessage(getString(R.string.invalid_url_summary));
                  builder.setPositiveButton(android.R.string.ok, null);
                  builder.show();
                } else if(GlobalVariables.getInstance().getWeblinkStatus() == WeblinkStatus.CONNECTING
                        || GlobalVariables.getInstance().getWeblinkStatus() == WeblinkStatus.ONLINE){
                  // While Weblink is connecting or online, the user must confirm a restart. The
                  // listener still returns true, so the new URL is stored at once, and cancel
                  // writes the old one back.
                  final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                  builder.setTitle(getString(R.string.restart_weblink_title));
                  builder.setMessage(getString(R.string.restart_weblink_summary));
                  final String weblinkAddress = (String) newValue;
                  // Read before the framework stores the new value, so cancel can put back what
                  // was there.
                  final String oldAddress = ((EditTextPreference) preference).getText();
                  builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      // save change
                      final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                      sharedPref.edit().putString(getResources().getString(R.string.PREF_KEY_WEBLINK_URL), weblinkAddress).apply();
                      // OK marks Weblink offline and posts a RestartWeblinkConnectionEvent on the
                      // default EventBus for its subscribers to act on.
                      GlobalVariables.getInstance().setWeblinkStatus(WeblinkStatus.OFFLINE);
                      // ask weblink to stop and start up again
                      EventBus.getDefault().post(new RestartWeblinkConnectionEvent());
                    }
                  });
                  builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      ((EditTextPreference) preference).setText(oldAddress);
                      dialog.dismiss();
                    }
                  });
                  builder.show();
                  restartAsked = true;
                }

                // Analytics are reported for each valid URL, whether or not a restart dialog was
                // shown or later cancelled.
                if(containsWhitespace == false) {
                  // The restart dialog's OK sets OFFLINE itself, so cancelling it leaves the status.
                  if (!restartAsked) {
                    GlobalVariables.getInstance().setWeblinkStatus(WeblinkStatus.OFFLINE);
                  }
                  ReportAnswersEvent.reportEvent(AnswerEvents.WEBLINK
                          .toString(),
                          AnswerAttributes.URL_CHANGE_METHOD
                                  .toString(), "Standard");
                  ReportAnswersEvent.reportEvent(AnswerEvents.WEBLINK
                          .toString(),
                          AnswerAttributes.SERVER_TYPE
                                  .toString(), checkConnectionType(((String) newValue).toLowerCase()));
                }
                return !containsWhitespace;
              }
            });
  }
  /**
   * Sorts the URL by path fragment, checked in order: ".../zebra/weblink/..." gives "zebra.war",
   * ".../weblink/connect/..." gives "PPME", and anything else gives "Other". The caller
   * lower-cases the URL first because contains is case-sensitive.
   */
  private String checkConnectionType(final String weblinkURL){
    String type = "Other";
    if (weblinkURL.contains("/zebra/weblink/")) {
      type = "zebra.war";
    } else if (weblinkURL.contains("/weblink/connect/")) {
      type = "PPME";
    }
    return type;
  }
  private void buildProxyPreferences() {
    // Only the proxy-enabled switch gets a listener here. It reports the new state and returns
    // true so the value is saved.
    findPreference(getString(R.string.PREF_KEY_WEBLINK_PROXY_ENABLED)).setOnPreferenceChangeListener(
            new OnPreferenceChangeListener() {
              @Override
              public boolean onPreferenceChange(Preference preference, Object newValue) {
                final Boolean value = (Boolean) newValue;
                ReportAnswersEvent.reportEvent(AnswerEvents.PROXY
                                .toString(),
                        AnswerAttributes.ENABLED
                                .toString(), value.toString());
                return true;
              }
            });
  }
  private void buildAuthenticationPreferences() {
    // Only the first authentication entry's enabled switch is wired up. It reports its new state
    // and returns true so the framework saves it.
    findPreference(getString(R.string.PREF_KEY_AUTHENTICATION_1_ENABLED)).setOnPreferenceChangeListener(
            new OnPreferenceChangeListener() {
              @Override
              public boolean onPreferenceChange(Preference preference, Object newValue) {
                final Boolean value = (Boolean) newValue;
                ReportAnswersEvent.reportEvent(AnswerEvents.AUTHENTICATION_ONE
                                .toString(),
                        AnswerAttributes.ENABLED
                                .toString(), value.toString());
                return true;
              }
            });
  }
}
