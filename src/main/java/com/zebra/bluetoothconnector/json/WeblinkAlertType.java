package com.zebra.bluetoothconnector.json;

/** Alert types used by Weblink for its json API. */
public enum WeblinkAlertType {
  /**
   * With no toString override, toString() gives the constant name, ERROR or WARNING.
   */
  ERROR,
  WARNING
}
