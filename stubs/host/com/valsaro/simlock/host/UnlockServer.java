/*
 * Stand-in for the unlock server, which can't be had here: the JDK's HttpServer on 127.0.0.1, on
 * a free port. It registers the device key of an attestation request, refuses an unlock for a key
 * that it does not hold, and grants permanent, temporary and partial unlocks in the layout that
 * TrustletProtocol reads; once the trustlet acknowledges a grant, it answers the message for the
 * user. Plain HTTP: SecureHttpClient sends a plain http URL without TLS.
 */
package com.valsaro.simlock.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UnlockServer {

    /** Unlock types, as TrustletProtocol names them. */
    private static final int TEMPORARY = 1;
    private static final int PERMANENT = 2;
    private static final int PARTIAL = 3;

    /** A temporary unlock lasts 30 days. */
    public static final int TEMPORARY_SECONDS = 30 * 24 * 3600;

    private final HttpServer server;

    private final Set<String> keys = ConcurrentHashMap.newKeySet();

    /** The message for the user of each grant not yet acknowledged, by device key. */
    private final Map<String, String> grants = new ConcurrentHashMap<>();

    public UnlockServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/unlock/unlock", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/unlock/unlock";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] response = respond(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (response == null) {
            exchange.sendResponseHeaders(400, -1);
        } else {
            exchange.sendResponseHeaders(200, response.length);
            exchange.getResponseBody().write(response);
        }
        exchange.close();
    }

    /**
     * Requests: 'A' key ':' IMEI, 'U' type key ':' IMSI, 'K' key. Null for a request it can't read.
     */
    private byte[] respond(String request) {
        int colon = request.indexOf(':');
        if (request.startsWith("A") && colon > 1) {
            // The IMEI after the colon is never checked.
            keys.add(request.substring(1, colon));
            return text("The device key is registered.");
        } else if (request.startsWith("U") && colon > 2) {
            String key = request.substring(2, colon);
            return keys.contains(key) ? grant(key, request.charAt(1) - '0') : error(1);
        } else if (request.startsWith("K")) {
            String message = grants.remove(request.substring(1));
            return message != null ? text(message) : error(2);
        }
        return null;
    }

    private byte[] grant(String key, int type) {
        long now = System.currentTimeMillis();
        int seconds = 0;
        if (type == PERMANENT) {
            grants.put(key, "The SIM lock of this device is removed for good.");
        } else if (type == TEMPORARY) {
            seconds = TEMPORARY_SECONDS;
            grants.put(key, "The SIM lock of this device is lifted until "
                    + DateFormat.getDateInstance().format(new Date(now + seconds * 1000L)) + ".");
        } else if (type == PARTIAL) {
            grants.put(key, "The SIM lock of this device is partly lifted.");
        } else {
            return error(2);
        }
        // A 16-byte header with the message length at 2 and no error text (length at 12), then the
        // settings: their length, major and minor version, the unlock type, the start in
        // milliseconds and the duration in seconds, then 320 bytes for HMAC, signature and MAC,
        // which stay empty: the stand-in trustlet checks none. The start lies 332 bytes from the end.
        return ByteBuffer.allocate(360).put(0, (byte) 40).putShort(2, (short) 360).putInt(12, 0)
                .putInt(16, 340).putShort(20, (short) 1).putShort(22, (short) 0).putInt(24, type)
                .putLong(28, now).putInt(36, seconds).array();
    }

    private static byte[] text(String message) {
        return ("<" + message).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] error(int code) {
        return ByteBuffer.allocate(5).put((byte) '!').putInt(code).array();
    }
}
