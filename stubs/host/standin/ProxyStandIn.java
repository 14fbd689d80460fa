/*
 * Stand-in for an HTTP proxy between the app and the weblink server: it serves CONNECT host:port
 * on 127.0.0.1 (ephemeral port), tunnels the bytes both ways and records every target it served,
 * so a test can show the link went through it. Other methods get 405.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ProxyStandIn {
    private final List<String> connectTargets = new ArrayList<>();
    private final List<Socket> sockets = new ArrayList<>();
    private ServerSocket serverSocket;

    public void start() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "proxy-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** host:port of this proxy, for the app's proxy setting. */
    public String address() {
        return "127.0.0.1:" + port();
    }

    /** The host:port of every CONNECT it tunnelled, in order. */
    public synchronized List<String> connectTargets() {
        return new ArrayList<>(connectTargets);
    }

    public void stop() {
        closeQuietly(serverSocket);
        synchronized (this) {
            for (Socket socket : sockets) {
                closeQuietly(socket);
            }
            sockets.clear();
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket client = serverSocket.accept();
                track(client);
                startThread(() -> serve(client));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket client) {
        Socket upstream = null;
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String requestLine = readHeader(in).split("\r\n", 2)[0];
            String[] parts = requestLine.split(" ");
            if (parts.length < 2 || !parts[0].equals("CONNECT")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String target = parts[1];
            int colon = target.lastIndexOf(':');
            try {
                upstream = new Socket(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
            } catch (IOException | RuntimeException e) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            track(upstream);
            synchronized (this) {
                connectTargets.add(target);
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            final Socket server = upstream;
            startThread(() -> pump(server, client));
            pump(client, server);
        } catch (IOException e) {
            // client went away
        } finally {
            if (upstream == null) {
                closeQuietly(client);
            }
        }
    }

    /** Reads the request up to the empty line, byte by byte so nothing after it is consumed. */
    private static String readHeader(InputStream in) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int matched = 0;
        byte[] end = {'\r', '\n', '\r', '\n'};
        while (matched < end.length) {
            int b = in.read();
            if (b < 0 || header.size() > 16384) {
                throw new IOException("incomplete proxy request");
            }
            header.write(b);
            matched = (b == end[matched]) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        return header.toString(StandardCharsets.US_ASCII);
    }

    /** Copies from one socket to the other; at the end both are closed. */
    private static void pump(Socket from, Socket to) {
        byte[] buffer = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // one side closed
        } finally {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private synchronized void track(Socket socket) {
        sockets.add(socket);
    }

    private static void startThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "proxy-stand-in-tunnel");
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
