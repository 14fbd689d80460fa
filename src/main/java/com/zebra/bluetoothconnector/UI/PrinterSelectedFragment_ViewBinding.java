/*
 * Connects PrinterSelectedFragment's view fields and click handlers to its layout. The constructor
 * looks up each required view by id, checks its type, stores it on the fragment, and attaches
 * click listeners to the toggle and disconnect buttons. unbind undoes all of this and may run only
 * once.
 */
package com.zebra.bluetoothconnector.UI;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zebra.bluetoothconnector.R;

public class PrinterSelectedFragment_ViewBinding implements Unbinder {
  private PrinterSelectedFragment target;

  /**
   * The two clickable views are kept here so unbind can remove their listeners.
   */
  private View view2131689680;

  private View view2131689621;

  @UiThread
  public PrinterSelectedFragment_ViewBinding(final PrinterSelectedFragment target, View source) {
    this.target = target;

    View view;
    // Fails with an exception if the id is missing from the layout. The description string names
    // the field and method in that error, and castView then checks that the view is an
    // ImageButton.
    view = Utils.findRequiredView(source, R.id.toggleServiceBtn, "field 'toggleServiceButton' and method 'handleToggleService'");
    target.toggleServiceButton = Utils.castView(view, R.id.toggleServiceBtn, "field 'toggleServiceButton'", ImageButton.class);
    view2131689680 = view;
    // DebouncingOnClickListener ignores rapid repeated clicks, so a double tap calls the
    // fragment's handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.handleToggleService();
      }
    });
    view = Utils.findRequiredView(source, R.id.disconnectButton, "field 'disconnectButton' and method 'handleDisconnect'");
    target.disconnectButton = Utils.castView(view, R.id.disconnectButton, "field 'disconnectButton'", ImageButton.class);
    view2131689621 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.handleDisconnect();
      }
    });
    target.toggleServiceLabel = Utils.findRequiredViewAsType(source, R.id.toggleServiceLabel, "field 'toggleServiceLabel'", TextView.class);
    target.macAddress = Utils.findRequiredViewAsType(source, R.id.dashboardMacAddress, "field 'macAddress'", TextView.class);
    target.printerFriendlyName = Utils.findRequiredViewAsType(source, R.id.dashboardPrinterFriendlyName, "field 'printerFriendlyName'", TextView.class);
    target.weblinkState = Utils.findRequiredViewAsType(source, R.id.weblinkState, "field 'weblinkState'", TextView.class);
    target.bluetoothIcon = Utils.findRequiredViewAsType(source, R.id.printerActivityImage, "field 'bluetoothIcon'", ImageView.class);
    target.background = Utils.findRequiredViewAsType(source, R.id.weblinkStatusBackground, "field 'background'", RelativeLayout.class);
    target.dashboardPrinterStatus = Utils.findRequiredViewAsType(source, R.id.dashboardPrinterStatus, "field 'dashboardPrinterStatus'", ImageView.class);
    target.dashboardPrinterStatusCircle = Utils.findRequiredViewAsType(source, R.id.dashboardPrinterStatusCircle, "field 'dashboardPrinterStatusCircle'", FrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PrinterSelectedFragment target = this.target;
    // A second unbind throws IllegalStateException because target is set to null first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toggleServiceButton = null;
    target.toggleServiceLabel = null;
    target.disconnectButton = null;
    target.macAddress = null;
    target.printerFriendlyName = null;
    target.weblinkState = null;
    target.bluetoothIcon = null;
    target.background = null;
    target.dashboardPrinterStatus = null;
    target.dashboardPrinterStatusCircle = null;

    // Removing the listeners drops the views' references to the fragment through the click
    // callbacks.
    view2131689680.setOnClickListener(null);
    view2131689680 = null;
    view2131689621.setOnClickListener(null);
    view2131689621 = null;
  }
}
