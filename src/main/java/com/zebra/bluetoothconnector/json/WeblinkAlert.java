package com.zebra.bluetoothconnector.json;

import com.zebra.connectionmanager.aidl.Alert;

/**
 * Wraps an Alert for Weblink.
 */
public class WeblinkAlert {
  public Alert alert;

  /**
   * Stores the given Alert as is, null included; the field stays public and mutable.
   */
  public WeblinkAlert(final Alert alert) {
    this.alert = alert;
  }
}
