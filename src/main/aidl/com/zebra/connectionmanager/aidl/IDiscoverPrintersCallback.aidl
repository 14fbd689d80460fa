package com.zebra.connectionmanager.aidl;

import com.zebra.connectionmanager.aidl.ConnectionType;
import com.zebra.connectionmanager.aidl.DiscoveredPrinterConnMgr;

/** Told of each printer a discovery finds, then of its end or failure, per connection type. */
interface IDiscoverPrintersCallback {
    void onFoundPrinter(in ConnectionType connectionType, in DiscoveredPrinterConnMgr discoveredPrinter);
    void onFinished(in ConnectionType connectionType);
    void onError(in ConnectionType connectionType, String errorMessage);
}
