/*
 * Process-wide holder for flags that several components share: an eagerly created singleton whose
 * getters and setters only read and write plain fields. Weblink status starts OFFLINE, and
 * ConnMgrService sets it back to OFFLINE when the remote service disconnects. The other three
 * flags all start false.
 */
package com.zebra.bluetoothconnector;

public class GlobalVariables {
    /**
     * Created when the class loads, so getInstance never returns null and every caller sees the
     * same flags.
     */
    private static GlobalVariables INSTANCE = new GlobalVariables();
    private boolean launchedFromConnector = false;
    private WeblinkStatus weblinkStatus = WeblinkStatus.OFFLINE;
    private boolean printerReconnectThreadActive = false;
    private boolean weblinkReconnectThreadActive = false;

    private GlobalVariables() {};

    public static GlobalVariables getInstance() { return INSTANCE; }

    public WeblinkStatus getWeblinkStatus() {
        return weblinkStatus;
    }

    public void setWeblinkStatus(WeblinkStatus weblinkStatus) {
        this.weblinkStatus = weblinkStatus;
    }

    public boolean isLaunchedFromConnector() {
        return launchedFromConnector;
    }

    public void setLaunchedFromConnector(boolean launchedFromConnector) {
        this.launchedFromConnector = launchedFromConnector;
    }

    public boolean getPrinterReconnectThreadActive() {
        return printerReconnectThreadActive;
    }

    public void setPrinterReconnectThreadActive(boolean state) {
        this.printerReconnectThreadActive = state;
    }

    public boolean getWeblinkReconnectThreadActive() {
        return weblinkReconnectThreadActive;
    }

    public void setWeblinkReconnectThreadActive(boolean state) {
        this.weblinkReconnectThreadActive = state;
    }

}
