/*
 * Stand-in for the weblink server: a server that commands printers through the app over TLS
 * websockets. It runs on 127.0.0.1 with an ephemeral port; url() gives the address a test puts
 * into the app's weblink URL setting.
 *
 * Certificates (made once with OpenSSL 3.0 and keytool; the CA key was not kept):
 *   ca.cnf: [ca] default_ca=wl | [wl] database=index.txt serial=serial new_certs_dir=. default_md=sha256
 *           policy=any unique_subject=no | [any] commonName=supplied
 *           [ca_ext] basicConstraints=critical,CA:TRUE keyUsage=critical,keyCertSign,cRLSign subjectKeyIdentifier=hash
 *           [server_ext] subjectAltName=DNS:localhost,IP:127.0.0.1 extendedKeyUsage=serverAuth keyUsage=digitalSignature,keyEncipherment
 *           [client_ext] extendedKeyUsage=clientAuth keyUsage=digitalSignature,keyEncipherment
 *   touch index.txt; echo 01 > serial
 *   D="-batch -notext -config ca.cnf -startdate 20200101000000Z -enddate 20541231235959Z"
 *   openssl req -new -newkey rsa:2048 -nodes -subj "/CN=Weblink Test CA" -keyout ca.key -out ca.csr
 *   openssl req -new -newkey rsa:2048 -nodes -subj "/CN=localhost" -keyout server.key -out server.csr
 *   openssl req -new -newkey rsa:2048 -nodes -subj "/CN=bluetoothconnector-client" -keyout client.key -out client.csr
 *   openssl ca $D -selfsign -keyfile ca.key -in ca.csr -extensions ca_ext -out zebra_ca_chain
 *   openssl ca $D -cert zebra_ca_chain -keyfile ca.key -in server.csr -extensions server_ext -out server.crt
 *   openssl ca $D -cert zebra_ca_chain -keyfile ca.key -in client.csr -extensions client_ext -out client.crt
 *   openssl pkcs12 -export -name client -inkey client.key -in client.crt -certfile zebra_ca_chain \
 *       -passout pass:KEYSTORE_PASSWORD_PLACEHOLDER -out penguin_pc_lan
 *   openssl pkcs12 -export -name server -inkey server.key -in server.crt -certfile zebra_ca_chain \
 *       -passout pass:changeit -out weblink-server.p12
 *   keytool -importcert -noprompt -alias ca -file zebra_ca_chain -storetype PKCS12 -keystore weblink-ca.p12 -storepass changeit
 * zebra_ca_chain and penguin_pc_lan went to src/main/res/raw, weblink-server.p12 and weblink-ca.p12 to
 * stubs/host-resources/standin.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.SSLParametersWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public class WeblinkServerStandIn {
    public static final String PROTOCOL_V3 = "v3.weblink.zebra.com";
    public static final String PROTOCOL_V1 = "v1.weblink.zebra.com";
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    /** One message the server got on a channel, binary or text, in arrival order. */
    public static final class Frame {
        public final boolean binary;
        public final byte[] data;

        Frame(boolean binary, byte[] data) {
            this.binary = binary;
            this.data = data;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return (binary ? "binary:" : "text:") + text();
        }
    }

    /**
     * One websocket connection. A connection whose first frame is an open-channel JSON
     * ({"channel_name":...}) is a secondary channel of that name; any other is a main channel.
     */
    public final class Channel {
        private final WebSocket socket;
        private final String protocol;
        private final Map<String, String> headers;
        private final List<Frame> frames = new ArrayList<>();
        private String name;
        private Integer closeCode;

        Channel(WebSocket socket, String protocol, Map<String, String> headers) {
            this.socket = socket;
            this.protocol = protocol;
            this.headers = headers;
        }

        /** The subprotocol agreed in the handshake. */
        public String protocol() {
            return protocol;
        }

        /** The client's handshake headers (Authorization included), names case-insensitive. */
        public Map<String, String> headers() {
            return headers;
        }

        /** The channel_name of a secondary channel; null for a main channel or before the first frame. */
        public String name() {
            synchronized (WeblinkServerStandIn.this) {
                return name;
            }
        }

        public boolean isMain() {
            synchronized (WeblinkServerStandIn.this) {
                return !frames.isEmpty() && name == null;
            }
        }

        public List<Frame> frames() {
            synchronized (WeblinkServerStandIn.this) {
                return new ArrayList<>(frames);
            }
        }

        /** Waits for the first frame whose text contains the given string. */
        public Frame awaitFrame(final String containing, long timeoutMs) throws InterruptedException, TimeoutException {
            return await(timeoutMs, "a frame containing " + containing, () -> {
                for (Frame frame : frames) {
                    if (frame.text().contains(containing)) {
                        return frame;
                    }
                }
                return null;
            });
        }

        public void sendBinary(byte[] data) {
            socket.send(data);
        }

        public void sendBinary(String text) {
            socket.send(text.getBytes(StandardCharsets.UTF_8));
        }

        /** Closes with a close frame carrying the code (1000 normal, 1011 and others abnormal). */
        public void close(int code) {
            socket.close(code, "closed by server stand-in");
        }

        public boolean isOpen() {
            return socket.isOpen();
        }

        /** Waits until the connection has closed and returns the close code the server saw. */
        public int awaitClosed(long timeoutMs) throws InterruptedException, TimeoutException {
            return await(timeoutMs, "channel closed", () -> closeCode);
        }

        @Override
        public String toString() {
            return "Channel(" + (name != null ? name : "main") + ", " + protocol + ")";
        }
    }

    private interface Check<T> {
        T get();
    }

    private final List<String> protocols;
    private final List<Channel> channels = new ArrayList<>();
    private Server server;

    /**
     * @param protocols the subprotocols this server agrees on, preferred first; none given means
     *                  v3.weblink.zebra.com, then v1.weblink.zebra.com
     */
    public WeblinkServerStandIn(String... protocols) {
        this.protocols = protocols.length > 0 ? Arrays.asList(protocols) : Arrays.asList(PROTOCOL_V3, PROTOCOL_V1);
    }

    /** Binds 127.0.0.1 on an ephemeral port and returns once the server listens. */
    public void start() throws Exception {
        KeyStore serverStore = loadStore("weblink-server.p12");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverStore, STORE_PASSWORD);
        KeyStore caStore = loadStore("weblink-ca.p12");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(caStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SSLParameters parameters = new SSLParameters();
        parameters.setNeedClientAuth(true);

        List<IProtocol> offered = new ArrayList<>();
        for (String protocol : protocols) {
            offered.add(new Protocol(protocol));
        }
        Draft draft = new Draft_6455(Collections.emptyList(), offered);
        server = new Server(Collections.singletonList(draft));
        server.setWebSocketFactory(new SSLParametersWebSocketServerFactory(context, parameters));
        server.setReuseAddr(true);
        server.setDaemon(true);
        server.start();
        if (!server.started.await(10, TimeUnit.SECONDS) || server.startError != null) {
            throw new IllegalStateException("weblink server stand-in did not start", server.startError);
        }
    }

    public int port() {
        return server.getPort();
    }

    public String url() {
        return "wss://localhost:" + port() + "/weblink/";
    }

    /** Every connection so far, in the order they opened. */
    public List<Channel> channels() {
        synchronized (this) {
            return new ArrayList<>(channels);
        }
    }

    /** The first main channel, once it has sent its first frame. */
    public Channel awaitMain(long timeoutMs) throws InterruptedException, TimeoutException {
        return awaitMain(0, timeoutMs);
    }

    /** The index-th main channel (0 the first, 1 the one after a reconnect, ...). */
    public Channel awaitMain(final int index, long timeoutMs) throws InterruptedException, TimeoutException {
        return await(timeoutMs, "main channel " + index, () -> {
            int seen = 0;
            for (Channel channel : channels) {
                if (channel.isMain() && seen++ == index) {
                    return channel;
                }
            }
            return null;
        });
    }

    /** The first secondary channel whose open-channel JSON named it channelName. */
    public Channel awaitChannel(final String channelName, long timeoutMs) throws InterruptedException, TimeoutException {
        return await(timeoutMs, "channel " + channelName, () -> {
            for (Channel channel : channels) {
                if (channelName.equals(channel.name)) {
                    return channel;
                }
            }
            return null;
        });
    }

    public void stop() throws InterruptedException {
        if (server != null) {
            server.stop(1000);
        }
    }

    private synchronized <T> T await(long timeoutMs, String what, Check<T> check) throws InterruptedException, TimeoutException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        T result;
        while ((result = check.get()) == null) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                throw new TimeoutException("weblink server stand-in: no " + what + " within " + timeoutMs + " ms; channels: " + channels);
            }
            wait(left);
        }
        return result;
    }

    private static KeyStore loadStore(String resource) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = WeblinkServerStandIn.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("missing test resource standin/" + resource);
            }
            store.load(in, STORE_PASSWORD);
        }
        return store;
    }

    private synchronized void record(WebSocket socket, boolean binary, byte[] data) {
        Channel channel = socket.getAttachment();
        if (channel == null) {
            return;
        }
        if (channel.frames.isEmpty()) {
            channel.name = channelNameOf(data);
        }
        channel.frames.add(new Frame(binary, data));
        notifyAll();
    }

    private static String channelNameOf(byte[] firstFrame) {
        try {
            JsonNode node = new ObjectMapper().readTree(firstFrame);
            if (node != null && node.isObject() && node.has("channel_name")) {
                return node.get("channel_name").asText();
            }
        } catch (Exception e) {
            // not JSON: a main channel
        }
        return null;
    }

    private final class Server extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception startError;

        Server(List<Draft> drafts) {
            super(new InetSocketAddress("127.0.0.1", 0), drafts);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Iterator<String> it = handshake.iterateHttpFields(); it.hasNext(); ) {
                String field = it.next();
                headers.put(field, handshake.getFieldValue(field));
            }
            Channel channel = new Channel(conn, conn.getProtocol().getProvidedProtocol(), Collections.unmodifiableMap(headers));
            synchronized (WeblinkServerStandIn.this) {
                conn.setAttachment(channel);
                channels.add(channel);
                WeblinkServerStandIn.this.notifyAll();
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            record(conn, false, message.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer message) {
            byte[] data = new byte[message.remaining()];
            message.get(data);
            record(conn, true, data);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            synchronized (WeblinkServerStandIn.this) {
                Channel channel = conn.getAttachment();
                if (channel != null) {
                    channel.closeCode = code;
                }
                WeblinkServerStandIn.this.notifyAll();
            }
        }

        /**
         * The app's close frame ends the channel: after answering it, Java-WebSocket's TLS channel
         * now and then misses the end of the connection that follows, and onClose never comes.
         */
        @Override
        public void onClosing(WebSocket conn, int code, String reason, boolean remote) {
            if (remote) {
                onClose(conn, code, reason, true);
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                startError = ex;
                started.countDown();
            }
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
