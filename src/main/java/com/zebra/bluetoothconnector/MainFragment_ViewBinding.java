/*
 * Fills in MainFragment's status and discovery containers and its tab layout from a view tree, and
 * empties those fields on unbind. There is no one-argument constructor, so the caller must pass
 * the fragment's root view. The target reference doubles as a bound flag: once unbind clears it,
 * another unbind throws.
 */
package com.zebra.bluetoothconnector;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Binds the two tab containers and the tab layout for MainFragment. A missing id in the layout
 * throws during construction.
 */
public class MainFragment_ViewBinding implements Unbinder {
  private MainFragment target;

  @UiThread
  public MainFragment_ViewBinding(MainFragment target, View source) {
    this.target = target;

    target.statusContainer = Utils.findRequiredViewAsType(source, R.id.statusContainer, "field 'statusContainer'", ScrollView.class);
    target.discoveryContainer = Utils.findRequiredViewAsType(source, R.id.discoveryContainer, "field 'discoveryContainer'", LinearLayout.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.mainTabLayout, "field 'tabLayout'", TabLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping these references keeps the fragment from holding views of a layout it no longer
    // shows.
    target.statusContainer = null;
    target.discoveryContainer = null;
    target.tabLayout = null;
  }
}
