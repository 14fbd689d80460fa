package com.zebra.bluetoothconnector.json;

/** Alert states used by Weblink for its json API. */
public enum WeblinkAlertState {
  /**
   * With no toString override, toString() gives the constant name, SET or CLEAR.
   */
  SET,
  CLEAR
}
