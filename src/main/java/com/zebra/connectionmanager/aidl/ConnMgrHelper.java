/*
 * Shared constants for a connection-manager exchange: string keys for the error message, response
 * code, response data and exception class entries, plus integer response codes from SUCCESS at 0
 * to BT_RADIO_DISABLED at 7.
 */
package com.zebra.connectionmanager.aidl;

public class ConnMgrHelper {
    public static final String ERROR_MSG = "ERROR_MSG";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_DATA = "RESPONSE_DATA";
    public static final String EXCEPTION_CLASS = "EXCEPTION_CLASS";
    public static final int SUCCESS = 0;
    public static final int COMMUNICATION_ERROR = 1;
    public static final int ERROR = 2;
    public static final int INVALID_READ_WRITE_UID = 3;
    public static final int READ_WRITE_NOT_ACTIVE = 4;
    public static final int PRINTING_CHANNEL_UNAVAILABLE = 5;
    public static final int BT_SECURITY_TOO_LOW = 6;
    public static final int BT_RADIO_DISABLED = 7;

}
