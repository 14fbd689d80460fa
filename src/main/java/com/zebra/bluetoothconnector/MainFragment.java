/*
 * Drives the main screen's two tabs: tab 0 shows a status area and tab 1 shows the
 * discovered-printer list. updateDashboardFragment picks one fragment for
 * selectedPrinterFragmentContainer: an error plus download links when the connection manager app
 * is missing, an error while the service is a ZebraConnMgrServiceNull, and otherwise the
 * selected-printer or no-printer view. It runs on resume, on ConnMgrConnectedEvent and through
 * update. Other EventBus events show the selected printer, a permission error, or retry snackbars,
 * one with a per-second countdown. Child fragments are looked up by tag in the activity's fragment
 * manager and reused when found.
 */
package com.zebra.bluetoothconnector;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.zebra.bluetoothconnector.UI.DownloadLinkFragment;
import com.zebra.bluetoothconnector.UI.ErrorFragment;
import com.zebra.bluetoothconnector.UI.NoPrinterSelectedFragment;
import com.zebra.bluetoothconnector.UI.PrinterSelectedFragment;
import com.zebra.bluetoothconnector.comm.NoPrinterSelectedConnection;
import com.zebra.bluetoothconnector.comm.SelectedPrinterManager;
import com.zebra.bluetoothconnector.event.ConnMgrConnectedEvent;
import com.zebra.bluetoothconnector.event.OpenConnectionManagerPermissionEvent;
import com.zebra.bluetoothconnector.event.RetryingBluetoothConnectionEvent;
import com.zebra.bluetoothconnector.event.RetryingWeblinkConnectionEvent;
import com.zebra.bluetoothconnector.event.SelectedPrinterEvent;
import com.zebra.bluetoothconnector.event.StopRetryingWeblinkConnectionEvent;
import com.zebra.bluetoothconnector.fabric.AnswerEvents;
import com.zebra.bluetoothconnector.fabric.ReportAnswersEvent;
import com.zebra.connectionmanager.aidl.ConnMgrBluetoothConnection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainFragment extends Fragment {

    public static final String TAG = MainFragment.class.getName();

    @BindView(R.id.statusContainer)
    ScrollView statusContainer;
    @BindView(R.id.discoveryContainer)
    LinearLayout discoveryContainer;
    @BindView(R.id.mainTabLayout)
    TabLayout tabLayout;
    PermissionsHelper permissionsHelper;
    /**
     * Set in onCreateView and released in onDestroyView, so the bound views are valid only between
     * those two calls.
     */
    private Unbinder unbinder;
    /**
     * Holds the running reconnect countdown. A new RetryingWeblinkConnectionEvent cancels it
     * before starting another, and the snackbar's cancel action stops it.
     */
    private CountDownTimer countDownTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The subscription lasts from onCreate to onDestroy, not with the view, so events can
        // arrive between onDestroyView and onDestroy.
        EventBus.getDefault().register(this);
        permissionsHelper = new PermissionsHelper();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_fragment, container, false);
        unbinder = ButterKnife.bind(this, view);

        setupTabs();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        unbinder.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();

        updateDashboardFragment();

        // If a printer reconnect thread is still active on resume, weblink status is forced
        // offline and RetryingBluetoothConnectionEvent is posted, which shows the retry snackbar
        // again through createRetrySnackbar.
        if(GlobalVariables.getInstance().getPrinterReconnectThreadActive()) {
            GlobalVariables.getInstance().setWeblinkStatus(WeblinkStatus.OFFLINE);
            EventBus.getDefault().post(new RetryingBluetoothConnectionEvent());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void updateStatusOnline(ConnMgrConnectedEvent event) {
        updateDashboardFragment();
    }

    /**
     * Selecting tab 0 from another tab fires onTabSelected, which refreshes the status view. When
     * tab 0 is already selected no callback fires, because onTabReselected is empty, so the
     * refresh is called directly.
     */
    public void update() {
        if (tabLayout.getSelectedTabPosition() == 0) {
            displayStatusContainerAndUpdateFragment();
        } else {
            tabLayout.getTabAt(0).select();
        }
    }

    private void displayStatusContainerAndUpdateFragment() {
        statusContainer.setVisibility(View.VISIBLE);
        discoveryContainer.setVisibility(View.GONE);
        updateDashboardFragment();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void updateStatusConnectionManagerPermissions(OpenConnectionManagerPermissionEvent event) {
        showErrorFragment(getString(R.string.please_open_connection_manager),
                getString(R.string.please_open_connection_manager_summary));
    }

    public void updateDashboardFragment() {

        // Links from an earlier missing-app state are removed once the app is present.
        // removeFragment ignores tags that were never added.
        if (permissionsHelper.isConnectionManagerInstalled(getActivity())) {
                removeFragment(DownloadLinkFragment.PLAY_STORE_TAG);
                removeFragment(DownloadLinkFragment.APP_GALLERY_TAG);
                removeFragment(DownloadLinkFragment.ZEBRA_WEBSITE_TAG);


                // While the service instance is a ZebraConnMgrServiceNull, init is requested again
                // and an error shown. A later ConnMgrConnectedEvent reruns this method and reaches
                // the printer branch.
                if (ConnMgrService.getInstance() instanceof ZebraConnMgrServiceNull) {
                    ConnMgrService.initConnMgrService(getActivity().getApplicationContext());
                    showErrorFragment(getString(R.string.no_connection_manager_header),
                            getString(R.string.no_connection_manager_description));
                } else {
                    ConnMgrBluetoothConnection connection = SelectedPrinterManager.getSelectedPrinter(getActivity());

                    // A NoPrinterSelectedConnection result shows the no-printer view; any other
                    // connection shows the selected printer.
                    if (connection instanceof NoPrinterSelectedConnection) {
                        showNoPrinterSelectedFragment();
                    } else {
                        showSelectedPrinterFragment();
                    }
                }
            }
            else {
                // The error and the download links are placed in separate containers, so both are
                // visible together.
                showErrorFragment(getString(R.string.connection_manager_missing),
                    getString(R.string.connection_manager_required));
                 showConnMgrDownloadLinks();
        }
    }

    private void showConnMgrDownloadLinks() {
        // If neither the store package nor the app gallery package is present, only the website
        // link is shown. Otherwise a link appears for each of the two that is installed, so both
        // can appear at once. The website and store links share playStoreFragmentContainer.
        if(!isGooglePlayInstalled(getActivity())
                && !PackageHelper.isAppInstalled(getActivity(), "com.rhomobile.appgallery")) {
            DownloadLinkFragment zebraWebsiteFragment = DownloadLinkFragment.newInstance(getString(R.string.zebras_website));
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.playStoreFragmentContainer, zebraWebsiteFragment, DownloadLinkFragment.ZEBRA_WEBSITE_TAG)
                    .commit();

            zebraWebsiteFragment.setOnDownloadLinkClick(new DownloadLinkFragment.OnDownloadLinkClick() {
                @Override
                public void onDownloadLinkClick() {
                    // Opens the vendor website through ACTION_VIEW, which the system resolves to a
                    // browser.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.printer-vendor.example")));
                }
            });

        } else {
            if (MainFragment.isGooglePlayInstalled(getActivity())) {
                DownloadLinkFragment playStoreFragment = DownloadLinkFragment.newInstance(getString(R.string.google_play));
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.playStoreFragmentContainer, playStoreFragment, DownloadLinkFragment.PLAY_STORE_TAG)
                        .commit();

                playStoreFragment.setOnDownloadLinkClick(new DownloadLinkFragment.OnDownloadLinkClick() {
                    @Override
                    public void onDownloadLinkClick() {
                        // The market: scheme opens the store's details page for the connection
                        // manager package.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.zebra.connectionmanager")));
                    }
                });
            }

            if (PackageHelper.isAppInstalled(getActivity(), "com.rhomobile.appgallery")) {
                DownloadLinkFragment appGalleryFragment = DownloadLinkFragment.newInstance(getString(R.string.zebra_appgallery));
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.appGalleryFragmentContainer, appGalleryFragment, DownloadLinkFragment.APP_GALLERY_TAG)
                        .commit();

                appGalleryFragment.setOnDownloadLinkClick(new DownloadLinkFragment.OnDownloadLinkClick() {
                    @Override
                    public void onDownloadLinkClick() {

                        Intent appStartIntent = getActivity().getPackageManager()
                                .getLaunchIntentForPackage("com.rhomobile.appgallery");
                        // getLaunchIntentForPackage returns null when the package has no
                        // launchable activity; the click then does nothing.
                        if (null != appStartIntent) {
                            getActivity().startActivity(appStartIntent);
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns true only when the store package exists and its label is non-null and not "market"
     * in any letter case. For example, a label of "Market" gives false. A missing package raises
     * NameNotFoundException and gives false.
     */
    public static boolean isGooglePlayInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            PackageInfo info = pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
            String label = (String) info.applicationInfo.loadLabel(pm);
            app_installed = (label != null && !label.equalsIgnoreCase("market"));
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * An ErrorFragment found by tag is reused only while it shows the same header; another error
     * gets a new one.
     */
    public void showErrorFragment(String header, String description) {
        ErrorFragment errorFragment = (ErrorFragment) getActivity()
                .getSupportFragmentManager()
                .findFragmentByTag(ErrorFragment.TAG);
        // Only headers are compared: the same header with a new description keeps the existing
        // fragment and its old description.
        if (errorFragment == null || !header.equals(errorFragment.getArguments().getString(ErrorFragment.HEADLINE_KEY))) {
            errorFragment = ErrorFragment.newInstance(header, description);
        }

        // The replace runs even for a reused fragment, which puts it back in the container if
        // another fragment had taken its place.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.selectedPrinterFragmentContainer, errorFragment, ErrorFragment.TAG)
                .commit();
    }

    public void showSelectedPrinterFragment() {
        PrinterSelectedFragment printerSelectedFragment = (PrinterSelectedFragment) getActivity()
                .getSupportFragmentManager()
                .findFragmentByTag(PrinterSelectedFragment.TAG);
        if (printerSelectedFragment == null) {
            printerSelectedFragment = new PrinterSelectedFragment();
        } else {
            // An existing instance is refreshed in place and then committed again by the same
            // replace, keeping its state.
            printerSelectedFragment.refreshContents();
        }

        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.selectedPrinterFragmentContainer, printerSelectedFragment, PrinterSelectedFragment.TAG)
                .commit();
    }

    public void showNoPrinterSelectedFragment() {
        NoPrinterSelectedFragment noPrinterSelectedFragment = (NoPrinterSelectedFragment) getActivity()
                .getSupportFragmentManager()
                .findFragmentByTag(NoPrinterSelectedFragment.TAG);
        // Unlike the selected-printer view, a found instance is reused without any refresh.
        if (noPrinterSelectedFragment == null) {
            noPrinterSelectedFragment = new NoPrinterSelectedFragment();
        }

        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.selectedPrinterFragmentContainer, noPrinterSelectedFragment, NoPrinterSelectedFragment.TAG)
                .commit();
    }

    public void removeFragment(String fragmentTag) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);

        // Nothing is committed when no fragment carries the tag.
        if (fragment != null) {
            fragmentManager
                    .beginTransaction()
                    .remove(fragment)
                    .commit();
        }
    }

    private void setupTabs() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 always shows the status view. Position 1 switches to discovery only
                // when the connection manager is installed; otherwise the tab is selected but the
                // status container stays visible.
                switch (tab.getPosition()) {
                    case 0:
                        displayStatusContainerAndUpdateFragment();
                        break;
                    case 1:
                        if (permissionsHelper.isConnectionManagerInstalled(getActivity())) {
                            statusContainer.setVisibility(View.GONE);
                            discoveryContainer.setVisibility(View.VISIBLE);

                            ReportAnswersEvent.reportEvent(AnswerEvents.DISCOVER_PRINTERS.toString());

                            DiscoveredPrinterListFragment dplf = (DiscoveredPrinterListFragment) getActivity()
                                    .getSupportFragmentManager()
                                    .findFragmentByTag(DiscoveredPrinterListFragment.TAG);
                            // A list fragment found by tag is reused, so discovery results survive
                            // switching tabs.
                            if (dplf == null) {
                                dplf = new DiscoveredPrinterListFragment();
                            }
                            getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.discoveryContainer, dplf, DiscoveredPrinterListFragment.TAG)
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                    .commit();
                        }
                        break;
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void printerSelected(SelectedPrinterEvent event) {
        // Shows the selected printer on each SelectedPrinterEvent, whichever tab is active.
        showSelectedPrinterFragment();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void createRetrySnackbar(RetryingBluetoothConnectionEvent event) {
        // A fixed LENGTH_LONG message with no countdown. Each event builds a new snackbar anchored
        // to the activity's mainContent view.
        Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.mainContent), getString(R.string.bluetooth_connection_lost_retrying), Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();

        snackbarView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.near_black));
        TextView textView = (TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);

        snackbar.show();
    }

    /**
     * No thread mode is given, so EventBus runs this on the posting thread. The timer and showing
     * are pushed to the UI thread through runOnUiThread.
     */
    @Subscribe
    @SuppressWarnings("unused")
    public void createSnackbarWithCountdown(final RetryingWeblinkConnectionEvent event) {

        // The opening text has no number of seconds; the first onTick replaces it with the full
        // message.
        final Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.mainContent), getString(R.string.reconnecting_in) + " " + getString(R.string.sec), Snackbar.LENGTH_INDEFINITE);
        View snackbarView = snackbar.getView();
            final String connectionLostRetryingString = getString(R.string.connection_lost_retrying);
            final String secondsString = getString(R.string.sec);

        snackbarView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.near_black));
        TextView textView = (TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);


        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Ticks once per second for event.getReconnectTimeout() milliseconds. The text
                // shows whole seconds left, truncated: 9500 ms left shows 9. A countdown still
                // running from an earlier retry stops here.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                countDownTimer = new CountDownTimer(
                        event.getReconnectTimeout(),
                        1000L) {
                    public void onTick(long millisUntilFinished) {
                        snackbar.setText(connectionLostRetryingString + " "
                                + millisUntilFinished / 1000L + " "
                                + secondsString);
                    }

                    public void onFinish() {
                        snackbar.dismiss();

                    }
                };

                snackbar.setAction(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // onFinish is called directly to dismiss the snackbar, and cancel stops
                        // further ticks. StopRetryingWeblinkConnectionEvent then lets subscribers
                        // end the retry.
                        countDownTimer.onFinish();
                        countDownTimer.cancel();
                        EventBus.getDefault().post(new StopRetryingWeblinkConnectionEvent());
                        snackbar.dismiss();
                    }
                });

                snackbar.show();
                countDownTimer.start();
            }
        });
    }
}
