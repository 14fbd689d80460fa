package com.zebra.connectionmanager.aidl;

parcelable DiscoveredPrinterConnMgr;
