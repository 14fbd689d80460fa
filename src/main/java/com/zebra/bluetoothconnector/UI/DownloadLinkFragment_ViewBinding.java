/*
 * Wires a DownloadLinkFragment to its inflated layout. The constructor sets the fragment's
 * storeName field and routes download-link clicks to openDownloadLink, and unbind undoes both.
 * Each instance can be unbound once; a second call throws.
 */
package com.zebra.bluetoothconnector.UI;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zebra.bluetoothconnector.R;

public class DownloadLinkFragment_ViewBinding implements Unbinder {
  private DownloadLinkFragment target;

  private View downloadLinkView;

  @UiThread
  public DownloadLinkFragment_ViewBinding(final DownloadLinkFragment target, View source) {
    this.target = target;

    View view;
    // Throws if the layout lacks this id or the view is not a TextView; the quoted text names the
    // field in that error.
    target.storeName = Utils.findRequiredViewAsType(source, R.id.storeName, "field 'storeName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.downloadLink, "method 'openDownloadLink'");
    downloadLinkView = view;
    // DebouncingOnClickListener drops repeat clicks that arrive before the current one has been
    // handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openDownloadLink();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DownloadLinkFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.storeName = null;

    // Clearing the listener removes the view's reference to the fragment, which the anonymous
    // listener captured.
    downloadLinkView.setOnClickListener(null);
    downloadLinkView = null;
  }
}
