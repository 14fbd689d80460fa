package com.zebra.connectionmanager.aidl;

parcelable ConnMgrConnectionA;
