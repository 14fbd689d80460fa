/*
 * Binds a PrinterListAdapter.ViewHolder to its row. The constructor looks up the friendlyName and
 * macAddress TextViews in the source view and stores them on the holder. unbind nulls them again,
 * so the holder no longer refers to the views.
 */
package com.zebra.bluetoothconnector.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zebra.bluetoothconnector.R;

public class PrinterListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private PrinterListAdapter.ViewHolder target;

  @UiThread
  public PrinterListAdapter$ViewHolder_ViewBinding(PrinterListAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.friendlyName = Utils.findRequiredViewAsType(source, R.id.friendlyName, "field 'friendlyName'", TextView.class);
    target.macAddress = Utils.findRequiredViewAsType(source, R.id.macAddress, "field 'macAddress'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PrinterListAdapter.ViewHolder target = this.target;
    // target is cleared on the first call, so a second unbind throws IllegalStateException instead
    // of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.friendlyName = null;
    target.macAddress = null;
  }
}
