package com.zebra.connectionmanager.aidl;

parcelable ConnectionType;
