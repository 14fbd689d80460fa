package com.zebra.connectionmanager.aidl;

parcelable ConnMgrBluetoothConnection;
