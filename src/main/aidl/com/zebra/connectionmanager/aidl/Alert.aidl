package com.zebra.connectionmanager.aidl;

parcelable Alert;
