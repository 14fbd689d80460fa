// Stand-in for the printer maker's SDK: what every connection reestablisher shares, a timeout
// counted from construction and the wait for the printer to answer again.
package com.zebra.sdk.comm.internal;

import android.os.SystemClock;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.ConnectionReestablisher;
import com.zebra.sdk.util.internal.Sleeper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeoutException;

public abstract class ConnectionReestablisherBase implements ConnectionReestablisher {

    private static final byte[] GET_FIRMWARE_VERSION = "! U1 getvar \"appl.name\"\r\n".getBytes(StandardCharsets.UTF_8);
    private static final long RETRY_INTERVAL_MS = 500;
    private static final long ANSWER_POLL_MS = 50;
    private static final long ANSWER_WAIT_MS = 1000;

    protected Connection zebraPrinterConnection;
    private final long timeout;
    private final long startTime;

    public ConnectionReestablisherBase(Connection connection, long timeout) {
        this.zebraPrinterConnection = connection;
        this.timeout = timeout;
        this.startTime = SystemClock.elapsedRealtime();
    }

    /**
     * Throws once more than the timeout has passed since this reestablisher was made.
     */
    protected void timeoutCheck() throws TimeoutException {
        if (SystemClock.elapsedRealtime() - startTime > timeout) {
            throw new TimeoutException("Printer did not come back within " + timeout + " ms");
        }
    }

    /**
     * Opens the connection and asks the printer for its firmware version until it answers,
     * checking the timeout between tries. The connection is left open.
     *
     * @return the answer without its quotes
     */
    protected String waitForPrinterToComeOnlineViaSgdAndGetFwVer(Connection connection) throws TimeoutException {
        while (true) {
            try {
                if (!connection.isConnected()) {
                    connection.open();
                }
                connection.write(GET_FIRMWARE_VERSION);
                String answer = readQuotedAnswer(connection);
                if (answer != null) {
                    return answer;
                }
            } catch (ConnectionException e) {
                try {
                    connection.close();
                } catch (ConnectionException ignored) {
                }
            }
            Sleeper.sleep(RETRY_INTERVAL_MS);
            timeoutCheck();
        }
    }

    /**
     * Reads until a whole quoted answer has come, or returns null when none came in time.
     */
    private static String readQuotedAnswer(Connection connection) throws ConnectionException {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        for (long waited = 0; ; waited += ANSWER_POLL_MS) {
            byte[] data = connection.read();
            received.write(data, 0, data.length);
            String text = new String(received.toByteArray(), StandardCharsets.UTF_8);
            int open = text.indexOf('"');
            int close = open < 0 ? -1 : text.indexOf('"', open + 1);
            if (close >= 0) {
                return text.substring(open + 1, close);
            }
            if (waited >= ANSWER_WAIT_MS) {
                return null;
            }
            Sleeper.sleep(ANSWER_POLL_MS);
        }
    }
}
