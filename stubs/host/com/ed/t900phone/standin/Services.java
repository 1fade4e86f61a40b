// Stand-in for the HTTPS servers the app names and a test machine cannot reach: one
// com.sun.net.httpserver HttpsServer on 127.0.0.1:443 that plays, by Host header, the ESTnet relay
// (RelayService), the update server (UpdateService), OpenAI (OpenAiService) and Google Tasks
// (TasksService). The hostnames reach it through -Djdk.net.hosts.file and a trust store in
// surefire's argLine. Start it inside the Robolectric sandbox (a test's @Before): an SSLContext made
// outside the sandbox fails every handshake once Conscrypt is installed.
package com.ed.t900phone.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Services {
    private static final char[] PASSWORD = "standin".toCharArray();

    private final HttpsServer server;
    private final ExecutorService pool;
    private final RelayService relay = new RelayService();
    private final UpdateService updates;
    private final OpenAiService openai = new OpenAiService();
    private final TasksService tasks = new TasksService();

    private Services(File updatesFolder) throws Exception {
        updates = new UpdateService(updatesFolder);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/standin-key.p12")) { store.load(in, PASSWORD); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::dispatch);
        // Long polls hold a thread each, so a few more threads than concurrent clients.
        pool = Executors.newFixedThreadPool(16, r -> { Thread t = new Thread(r, "standin-https"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.start();
    }

    /** Binds 127.0.0.1:443 and serves until stop(); updatesFolder may be null (every update path 404s). */
    public static Services start(File updatesFolder) throws Exception { return new Services(updatesFolder); }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    public RelayService relay() { return relay; }
    public UpdateService updates() { return updates; }
    public OpenAiService openai() { return openai; }
    public TasksService tasks() { return tasks; }

    private void dispatch(HttpExchange x) throws IOException {
        String host = x.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        HttpHandler handler = switch (host) {
            case "api.pager-relay.example" -> relay;
            case "api.updates.example" -> updates;
            case "auth.openai.com", "api.openai.com" -> openai;
            case "tasks.googleapis.com" -> tasks;
            default -> null;
        };
        try {
            if (handler == null) send(x, 404, "text/plain", "Unknown host " + host);
            else handler.handle(x);
        } catch (Exception e) {
            // Answers 500 when the handler failed before sending headers; otherwise the stream is cut.
            if (x.getResponseCode() == -1) send(x, 500, "text/plain", String.valueOf(e));
        } finally { x.close(); }
    }

    /**
     * Plays the browser for an authorize URL the app opened: GET, then follow every redirect
     * (including the http loopback callback) and return the last response's status and body.
     */
    public static String browse(String address) throws IOException {
        for (int hops = 0; ; hops++) {
            HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
            c.setInstanceFollowRedirects(false); c.setConnectTimeout(8000); c.setReadTimeout(15000);
            try {
                int code = c.getResponseCode();
                String next = c.getHeaderField("Location");
                if (code / 100 == 3 && next != null && hops < 10) { address = new URL(new URL(address), next).toString(); continue; }
                InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
                return code + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } finally { c.disconnect(); }
        }
    }

    // Helpers shared by the handlers.

    static byte[] body(HttpExchange x) throws IOException { return x.getRequestBody().readAllBytes(); }

    /** Decodes a query string or form body ("a=1&b=2"); null gives an empty map. */
    static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) for (String p : raw.split("&")) {
            String[] kv = p.split("=", 2);
            m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }

    static String encode(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    /** The token after "Bearer " in Authorization, or "". */
    static String bearer(HttpExchange x) {
        String a = x.getRequestHeaders().getFirst("Authorization");
        return a != null && a.regionMatches(true, 0, "Bearer ", 0, 7) ? a.substring(7).trim() : "";
    }

    static void send(HttpExchange x, int code, String type, String body) throws IOException {
        send(x, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }

    static void json(HttpExchange x, int code, Object json) throws IOException {
        send(x, code, "application/json; charset=utf-8", json.toString());
    }
}
