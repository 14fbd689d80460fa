/*
 * Assigns the ErrorFragment's two text view fields from the inflated layout and clears them in
 * unbind. unbind may run once; a second call throws IllegalStateException.
 */
package com.zebra.bluetoothconnector.UI;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zebra.bluetoothconnector.R;

public class ErrorFragment_ViewBinding implements Unbinder {
  private ErrorFragment target;

  @UiThread
  public ErrorFragment_ViewBinding(ErrorFragment target, View source) {
    this.target = target;

    // Throws if either id is missing from the layout or is not a TextView; the quoted text names
    // the field in that message.
    target.errorHeadline = Utils.findRequiredViewAsType(source, R.id.errorHeadline, "field 'errorHeadline'", TextView.class);
    target.errorDescription = Utils.findRequiredViewAsType(source, R.id.errorDescription, "field 'errorDescription'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ErrorFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields keeps the fragment from holding views after its view is destroyed.
    target.errorHeadline = null;
    target.errorDescription = null;
  }
}
