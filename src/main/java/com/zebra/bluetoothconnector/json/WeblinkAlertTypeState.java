package com.zebra.bluetoothconnector.json;

/** Alert type and state combinations used by Weblink for its json API. */
public enum WeblinkAlertTypeState {
  ERROR_SET("ERROR CONDITION"),
  ERROR_CLEARED("ERROR CLEARED"),
  WARNING_SET("WARNING"),
  WARNING_CLEARED("WARNING CLEARED");

  private final String typeState;

  WeblinkAlertTypeState(final String typeState){
    this.typeState = typeState;
  }

  /**
   * Returns the display text, e.g. ERROR_SET gives "ERROR CONDITION"; use name() for the constant,
   * since valueOf() does not accept this text.
   */
  @Override
  public String toString() {
    return typeState;
  }
}
