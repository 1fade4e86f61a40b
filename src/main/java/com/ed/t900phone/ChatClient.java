/*
 * Manages ChatGPT accounts. It signs in through a browser-based authorization-code flow with a
 * loopback callback, and keeps each account's tokens, model choice and settings in one JSON state
 * that is sealed into shared preferences. It also sends pager questions to the responses endpoint.
 * One instance per process is reached through get, and public methods synchronize on it. Sign-in
 * runs on the auth executor, while model loading, asking and token revocation run on the work
 * executor; results reach callers through the status field or through callbacks posted to the main
 * thread. The generation counter ties each background job to the account active when it started,
 * and authAttempt does the same for sign-in attempts.
 */
package com.ed.t900phone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

// Owns ChatGPT account state and the requests made with it.

final class ChatClient {
    /**
     * Created lazily by get under the class lock, so every caller in the process shares the same
     * state and executors.
     */
    private static ChatClient singleton;

    private final Context context;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single thread for model refreshes, questions and revocation, so these jobs run one after
     * another in submission order.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * Separate single thread for sign-in, so a sign-in waiting up to three minutes for the browser
     * does not block questions on the work thread.
     */
    private final ExecutorService auth = Executors.newSingleThreadExecutor();
    /**
     * Runs the watchdog that disconnects a stalled inference request after a fixed total time.
     */
    private final ScheduledExecutorService deadlines = Executors.newSingleThreadScheduledExecutor();
    /**
     * Holds "host", "active" (the selected client_id) and "accounts", an array of per-account
     * objects; every change is persisted through save.
     */
    private JSONObject state;
    /**
     * Bumped whenever the active account or its tokens change; background jobs capture it at start
     * and abort if it differs when they try to write.
     */
    private int generation = 0;
    /**
     * Bumped by cancelSignIn; a running sign-in compares its captured value against this and
     * quietly stops once it no longer matches.
     */
    private int authAttempt = 0;
    /**
     * The in-flight responses connection, kept so select and signOut can disconnect it from
     * another thread.
     */
    private volatile HttpURLConnection inference;
    private ServerSocket listener;
    /**
     * Guards ask so that only one question is in flight; it is cleared on the main thread after
     * the callback is scheduled.
     */
    private boolean asking = false;
    /**
     * User-facing progress or error text, written from several threads and read by the UI.
     */
    volatile String status = "Sign in to use your ChatGPT plan.";
    volatile boolean signingIn = false;

    /**
     * Stores the application context rather than the caller's, so the singleton does not hold on
     * to an activity.
     */
    static synchronized ChatClient get(Context context) {
        if (singleton == null) singleton = new ChatClient(context.getApplicationContext());
        return singleton;
    }

    private ChatClient(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("chatgpt", Context.MODE_PRIVATE);
        // A missing, unreadable or corrupt stored blob falls back to an empty state instead of
        // failing construction.
        try { state = new JSONObject(EspNetVault.open(prefs.getString("accounts", ""), "chatgpt-accounts-v1")); }
        catch (Exception e) { state = new JSONObject(); }
        try {
            // First run only: generates a random host id that is later sent as ext_agent_host_id,
            // and starts an empty account list, then saves it.
            if (!state.has("host")) {
                state.put("host", "urn:uuid:" + UUID.randomUUID()); state.put("accounts", new JSONArray()); save();
            }
        } catch (Exception e) { status = "Secure account storage unavailable."; }
        // An account counts as connected once it has a refresh token; without a chosen model the
        // user is told to refresh models.
        if (signedIn()) status = model().isEmpty() ? "Connected. Refresh models to finish setup." : "Connected. Ready for pager questions.";
    }

    private synchronized void save() throws Exception {
        // Uses commit rather than apply so a failed write surfaces as an exception that callers
        // turn into a status message.
        if (!prefs.edit().putString("accounts", EspNetVault.seal(state.toString(), "chatgpt-accounts-v1")).commit()) throw new IOException("Could not save account");
    }

    private JSONObject account() {
        // Returns the entry whose client_id equals "active"; when nothing is active or no entry
        // matches, callers get null and must handle it.
        JSONArray a = state.optJSONArray("accounts"); String id = state.optString("active");
        if (a != null) for (int i = 0; i < a.length(); i++) {
            JSONObject c = a.optJSONObject(i); if (c != null && id.equals(c.optString("client_id"))) return c;
        }
        return null;
    }
    /**
     * Signed in means an active account with a non-empty refresh token; an expired access token
     * still counts because access() refreshes it.
     */
    synchronized boolean signedIn() { JSONObject c = account(); return c != null && !c.optString("refresh_token").isEmpty(); }
    synchronized String label() { JSONObject c = account(); return c == null ? "No ChatGPT account" : c.optString("email", "ChatGPT account") + " · " + c.optString("label"); }
    synchronized JSONArray accounts() {
        JSONArray r = new JSONArray();
        JSONArray a = state.optJSONArray("accounts");
        if (a != null) try {
            // Builds id and label pairs for a picker; an entry without client_id throws and ends
            // the loop, so only the entries before it are returned.
            for (int i = 0; i < a.length(); i++) { JSONObject c = a.getJSONObject(i); r.put(new JSONObject().put("id", c.getString("client_id")).put("label", c.optString("email", "ChatGPT account") + " · " + c.optString("label"))); }
        } catch (Exception ignored) {}
        return r;
    }
    synchronized void select(String id) {
        cancelSignIn();
        // Changing the active account bumps generation and drops any running inference, so work
        // started for the previous account cannot write into the new one.
        try { state.put("active", id); generation++; disconnectInference(); save(); status = signedIn() ? "Connected. Ready for pager questions." : "Sign in to reconnect this account."; }
        catch (Exception e) { status = "Could not select account."; }
    }
    /**
     * Never returns null, which lets callers loop over the result without checks.
     */
    synchronized JSONArray models() { JSONObject c = account(); return c == null ? new JSONArray() : c.optJSONArray("models") == null ? new JSONArray() : c.optJSONArray("models"); }
    synchronized String model() { JSONObject c = account(); return c == null ? "" : c.optString("model"); }

    // The setting is per account and defaults on.
    synchronized boolean webResearch() { JSONObject c = account(); return c == null || c.optBoolean("web_research", true); }
    /**
     * Writes the flag on the active account only; with no account it just sets a status.
     */
    synchronized void webResearch(boolean allowed) {
        try {
            if (account() == null) status = "Sign in first.";
            else { account().put("web_research", allowed); save(); status = allowed ? "Web research enabled." : "Web research turned off."; }
        } catch (Exception e) { status = "Could not save web research setting."; }
    }

    /**
     * Returns a copy made by re-parsing, so callers cannot change the stored reply through it.
     */
    synchronized JSONObject lastReply() {
        try { JSONObject c = account(); JSONObject r = c == null ? null : c.optJSONObject("last_reply"); return r == null ? null : new JSONObject(r.toString()); }
        catch (Exception e) { return null; }
    }
    synchronized void model(String slug) {
        // Only a slug present in the account's loaded model list is stored; any other value is
        // ignored without changing status.
        try { JSONArray m = models(); for (int i = 0; i < m.length(); i++) if (slug.equals(m.getJSONObject(i).getString("slug"))) { account().put("model", slug); save(); return; } }
        catch (Exception e) { status = "Could not save model."; }
    }
    /**
     * Reads the volatile field once so a concurrent clear between the check and the call cannot
     * cause a null dereference.
     */
    private void disconnectInference() { HttpURLConnection c = inference; if (c != null) c.disconnect(); }

    synchronized void cancelSignIn() {
        // Bumping authAttempt invalidates the running attempt before its socket is closed, so its
        // checks fail even if accept returns in between.
        authAttempt++; signingIn = false;
        // Closing the loopback server unblocks its bounded accept loop immediately.
        if (listener != null) try { listener.close(); } catch (IOException ignored) {}
        listener = null;
    }

    /**
     * Encodes each key and value as UTF-8 form data in map order; fields supplies a LinkedHashMap,
     * so parameters keep the order they were listed in.
     */
    private static String form(Map<String,String> values) throws Exception {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String,String> e : values.entrySet()) {
            if (b.length() > 0) b.append('&');
            b.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return b.toString();
    }
    /**
     * Reads arguments as key, value pairs; an odd count throws on the missing value, and a
     * repeated key keeps only its last value.
     */
    private static Map<String,String> fields(String... values) {
        Map<String,String> m = new LinkedHashMap<String,String>();
        for (int i = 0; i < values.length; i += 2) m.put(values[i], values[i + 1]);
        return m;
    }

    /**
     * Refuses anything but https to the two service hosts, and redirects are not followed, so a
     * bearer token is only sent to those hosts.
     */
    private static HttpURLConnection connection(String address, String token, String body, String type) throws Exception {
        URL url = new URL(address); String host = url.getHost();
        if (!url.getProtocol().equals("https") || (!host.equals("auth.openai.com") && !host.equals("api.openai.com"))) throw new SecurityException("Invalid service address");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(8000); c.setReadTimeout(15000); c.setInstanceFollowRedirects(false);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type", type);
            // Sending a fixed length lets the body be streamed with a Content-Length header
            // instead of chunked encoding.
            byte[] b = body.getBytes(StandardCharsets.UTF_8); c.setFixedLengthStreamingMode(b.length);
            try (OutputStream o = c.getOutputStream()) { o.write(b); }
        }
        return c;
    }
    /**
     * Reads the whole stream up to 524288 bytes; a chunk that would push the total past that limit
     * aborts with an error, and a null stream gives an empty string.
     */
    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[4096]; int n;
            while ((n = input.read(b)) != -1) { if (out.size() + n > 524288) throw new IOException("Service response too large"); out.write(b, 0, n); }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
    /**
     * Parses a 200 response as JSON, with an empty body giving an empty object; other codes become
     * an IOException carrying ChatProtocol.friendly's text.
     */
    private static JSONObject json(String address, String token, String body, boolean form) throws Exception {
        HttpURLConnection c = connection(address, token, body, form ? "application/x-www-form-urlencoded" : "application/json");
        try { int code = c.getResponseCode(); if (code != 200) {
            // The error may be an object with a code field or a plain string under "error"; an
            // unparsable body leaves the code empty.
            String raw = read(c.getErrorStream()), errorCode = ""; try { JSONObject o = new JSONObject(raw); Object err = o.opt("error"); errorCode = err instanceof JSONObject ? ((JSONObject)err).optString("code") : o.optString("error"); } catch (Exception ignored) {}
            // A 401 always maps to "unauthorized", while a 429 maps to "rate_limit" only when the
            // body gave no code of its own.
            if (code == 401) errorCode = "unauthorized"; if (code == 429 && errorCode.isEmpty()) errorCode = "rate_limit"; throw new IOException(ChatProtocol.friendly(errorCode));
        } String raw = read(c.getInputStream()); return raw.isEmpty() ? new JSONObject() : new JSONObject(raw); }
        finally { c.disconnect(); }
    }
    /**
     * Accepts only a Bearer token whose scope contains the direct-use scope. The expiry is stored
     * as an absolute epoch second, for example now 1000 plus expires_in 3600 gives 4600.
     */
    private static void tokens(JSONObject account, JSONObject r) throws Exception {
        if (!"Bearer".equalsIgnoreCase(r.getString("token_type")) || !ChatProtocol.scope(r.getString("scope"), "chatgpt.tokens.use.direct")) throw new SecurityException("Allow ChatGPT plan access when signing in.");
        String access = r.getString("access_token"), refresh = r.getString("refresh_token");
        if (access.isEmpty() || refresh.isEmpty()) throw new SecurityException("Incomplete account permission");
        account.put("access_token", access).put("refresh_token", refresh).put("scope", r.getString("scope")).put("expires", System.currentTimeMillis() / 1000L + r.getLong("expires_in"));
        if (r.has("id_token")) account.put("id_token", r.getString("id_token"));
    }

    /**
     * With add set, or with no active account, the flow starts with the dynamic client; otherwise
     * it re-authenticates the active account using its client id and hints.
     */
    void signIn(boolean add) {
        final int mine; final String client, subject, idToken, email, host;
        synchronized (this) {
            cancelSignIn();
            // Values are captured under the lock so the background thread uses a consistent view
            // even if the account changes meanwhile.
            mine = authAttempt;
            JSONObject c = add ? null : account();
            client = c == null ? "dynamic_agent_client" : c.optString("client_id");
            subject = c == null ? "" : c.optString("sub"); idToken = c == null ? "" : c.optString("id_token");
            email = c == null ? "" : c.optString("email"); host = state.optString("host");
            signingIn = true; status = "Opening secure ChatGPT sign-in...";
        }
        auth.execute(() -> {
            ServerSocket server = null;
            try {
                String nonce = ChatProtocol.random(), stateValue = ChatProtocol.random(), verifier = ChatProtocol.random();
                // Port 0 picks a free port on loopback only; the one-second accept timeout lets
                // the loop notice cancellation about once a second.
                server = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1")); server.setSoTimeout(1000);
                String redirect = "http://127.0.0.1:" + server.getLocalPort() + "/auth/callback";
                // The listener is published only if this attempt is still current, so cancelSignIn
                // can close it; a stale attempt returns, and the finally block closes the socket.
                synchronized (this) { if (mine != authAttempt) return; listener = server; }
                // PKCE: the challenge derived from the verifier goes in the URL, and the verifier
                // itself is sent only in the later code exchange.
                String challenge = ChatProtocol.challenge(verifier);
                Map<String,String> q = fields(
                    "client_id", client, "response_type", "code", "redirect_uri", redirect,
                    "scope", "openid profile email offline_access resource.invoke chatgpt.tokens.use.direct",
                    "resource", "https://api.openai.com/v1", "state", stateValue, "nonce", nonce,
                    "code_challenge", challenge, "code_challenge_method", "S256", "ext_agent_host_id", host);
                if (client.equals("dynamic_agent_client")) q.put("agent_name_hint", "EST900 Phone Bridge");
                else { if (!idToken.isEmpty()) q.put("id_token_hint", idToken); if (!email.isEmpty()) q.put("login_hint", email); }
                String url = "https://auth.openai.com/api/accounts/authorize?" + form(q);
                // Starts the browser on the main thread after rechecking the attempt, so a sign-in
                // cancelled in the meantime opens nothing.
                main.post(() -> {
                    synchronized (this) { if (mine != authAttempt) return; }
                    try { context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
                    catch (Exception e) { cancelSignIn(); status = "No browser available for sign-in."; }
                });
                // Waits up to 180000 ms, three minutes, for a valid callback; stray connections do
                // not end the wait.
                long deadline = SystemClock.elapsedRealtime() + 180000; Map<String,String> query = null;
                while (SystemClock.elapsedRealtime() < deadline) {
                    synchronized (this) { if (mine != authAttempt) return; }
                    // An accept timeout or a broken connection throws an IOException, which the
                    // catch below swallows so the loop checks again.
                    try (Socket browser = server.accept()) {
                        browser.setSoTimeout(1500); InputStream in = browser.getInputStream(); StringBuilder line = new StringBuilder(); int ch;
                        // Reads only the request line, dropping CR and stopping at LF, and rejects
                        // lines over 16384 characters.
                        while ((ch = in.read()) != -1 && ch != '\n') { if (line.length() > 16384) throw new IOException("Invalid callback"); if (ch != '\r') line.append((char) ch); }
                        String[] parts = line.toString().split(" ");
                        try {
                            if (parts.length != 3 || !parts[0].equals("GET")) throw new IOException();
                            URI uri = new URI(parts[1]); if (!"/auth/callback".equals(uri.getPath())) throw new IOException(); query = new HashMap<>();
                            // A repeated parameter name rejects the callback; a request with no
                            // query makes getRawQuery null, and the resulting exception also
                            // yields an invalid callback.
                            for (String p : uri.getRawQuery().split("&")) { String[] kv = p.split("=", 2); if (query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : "") != null) throw new IOException(); }
                            // The state value must echo the random one sent, which ties the
                            // callback to this attempt.
                            if (!stateValue.equals(query.get("state"))) throw new IOException();
                        } catch (Exception e) { query = null; }
                        String msg = query == null ? "Invalid sign-in callback." : "Sign-in received. You can return to EST900 Phone Bridge.";
                        byte[] body = msg.getBytes(StandardCharsets.UTF_8);
                        // An invalid callback gets a 400 and the loop keeps waiting, while a valid
                        // one gets a 200 and ends the loop.
                        browser.getOutputStream().write(((query == null ? "HTTP/1.1 400 Bad Request" : "HTTP/1.1 200 OK") + "\r\nContent-Type: text/plain; charset=utf-8\r\nCache-Control: no-store\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                        browser.getOutputStream().write(body); if (query != null) break;
                    }
                    catch (IOException ignored) {}
                }
                if (query == null) throw new IOException("Sign-in timed out. Please try again.");
                if (query.containsKey("error")) throw new IOException("Sign-in canceled or plan access was not granted.");
                // The callback may name the client; for an existing client a missing value falls
                // back to that client, but a different value is rejected below.
                String returned = query.get("client_id"); if (returned == null && !client.equals("dynamic_agent_client")) returned = client;
                if (returned == null || !returned.matches("oaiapp_[A-Za-z0-9_-]{1,240}") || (!client.equals("dynamic_agent_client") && !client.equals(returned))) throw new SecurityException("Invalid client registration");
                String code = query.get("code"); if (code == null || code.isEmpty()) throw new SecurityException("Missing authorization code");
                // Exchanges the code using the same redirect URI and the PKCE verifier generated
                // for this attempt.
                JSONObject token = json("https://auth.openai.com/api/accounts/oauth/token", null, form(fields(
                    "grant_type", "authorization_code", "client_id", returned, "code", code,
                    "code_verifier", verifier, "redirect_uri", redirect, "resource", "https://api.openai.com/v1")), true);
                // The ID token is checked by ChatProtocol.identity against the published key set,
                // the client, the nonce sent in the URL and the current time.
                JSONObject identity = ChatProtocol.identity(token.getString("id_token"), json("https://auth.openai.com/.well-known/jwks.json", null, null, false), returned, nonce, System.currentTimeMillis() / 1000L);
                // Re-authenticating an existing account must return the same subject, so a
                // different login cannot overwrite it.
                if (!subject.isEmpty() && !subject.equals(identity.getString("sub"))) throw new SecurityException("Account changed. Use Add account instead.");
                synchronized (this) {
                    if (mine != authAttempt) return;
                    JSONArray arr = state.getJSONArray("accounts"); JSONObject c = null;
                    // A client id that is already stored reuses that entry; a new one is labelled
                    // by position, for example a third account becomes "Account 3".
                    for (int i = 0; i < arr.length(); i++) if (returned.equals(arr.getJSONObject(i).optString("client_id"))) c = arr.getJSONObject(i);
                    if (c == null) { c = new JSONObject().put("client_id", returned).put("label", "Account " + (arr.length() + 1)); arr.put(c); }
                    c.put("sub", identity.getString("sub")).put("email", identity.optString("email", "ChatGPT"));
                    // The lock is held while tokens are stored and the account is made active,
                    // with generation bumped so older jobs cannot overwrite the new tokens.
                    tokens(c, token); state.put("active", returned); generation++; disconnectInference(); save(); status = "Connected. Loading available models...";
                }
                // Called outside the lock because it captures the new generation and queues work
                // on another thread.
                refreshModels();
            } catch (Exception e) { synchronized (this) { if (mine == authAttempt) status = safe(e, "Could not complete sign-in. Please try again."); } }
            finally {
                if (server != null) try { server.close(); } catch (Exception ignored) {}
                // Only the attempt that is still current clears these fields, so a newer attempt's
                // listener and flag survive an older attempt finishing.
                synchronized (this) { if (mine == authAttempt) { signingIn = false; listener = null; } }
            }
        });
    }

    /**
     * Only IOException and SecurityException messages, which this class writes, are shown to the
     * user; other exceptions and null messages get the fallback.
     */
    private static String safe(Exception error, String fallback) {
        return error instanceof IOException || error instanceof SecurityException ? error.getMessage() == null ? fallback : error.getMessage() : fallback;
    }

    /**
     * Works on a copy of the account so the token request runs without holding the lock. A refresh
     * happens when expiry is within 60 seconds: expires 1000 and now 950 give 950 + 60 = 1010,
     * which is at least 1000, so it refreshes.
     */
    private String access(int expected) throws Exception {
        JSONObject snapshot;
        synchronized (this) { if (expected != generation || !signedIn()) throw new IOException("Sign in to ChatGPT in phone app."); snapshot = new JSONObject(account().toString()); }
        if (snapshot.optLong("expires") <= System.currentTimeMillis() / 1000L + 60) {
            JSONObject token = json("https://auth.openai.com/api/accounts/oauth/token", null, form(fields(
                "grant_type", "refresh_token", "client_id", snapshot.getString("client_id"),
                "refresh_token", snapshot.getString("refresh_token"), "resource", "https://api.openai.com/v1")), true);
            tokens(snapshot, token);
            // The new tokens go into the stored account only if no account switch happened during
            // the network call.
            synchronized (this) { if (expected != generation) throw new IOException("Account changed. Please retry."); tokens(account(), token); save(); }
        }
        return snapshot.getString("access_token");
    }
    /**
     * An empty model list is an error; otherwise the list is stored under a generation check.
     */
    private JSONArray loadModels(int expected, String token) throws Exception {
        HttpURLConnection c = connection("https://api.openai.com/v1/models", token, null, null);
        final JSONArray loaded;
        try { int code = c.getResponseCode(); if (code != 200) throw new IOException(ChatProtocol.friendly(code == 401 ? "unauthorized" : code == 429 ? "rate_limit" : "")); loaded = ChatCatalog.read(c.getInputStream()); }
        finally { c.disconnect(); }
        if (loaded.length() == 0) throw new IOException("No models available for this account.");
        synchronized (this) {
            if (expected != generation) throw new IOException("Account changed.");
            String current = model(); boolean present = false;
            // The current choice is kept if it is still offered; otherwise the first loaded model
            // becomes the default.
            for (int i = 0; i < loaded.length(); i++) present |= current.equals(loaded.getJSONObject(i).getString("slug"));
            account().put("models", loaded); if (!present) account().put("model", loaded.getJSONObject(0).getString("slug")); save(); return loaded;
        }
    }
    void refreshModels() {
        final int expected; synchronized (this) { expected = generation; }
        // Status text is the only result; callers read it after the work thread finishes.
        work.execute(() -> { try { loadModels(expected, access(expected)); status = "Connected. Ready for pager questions."; } catch (Exception e) { status = safe(e, "Could not load models. Try again."); } });
    }

    synchronized int sessionGeneration() { return generation; }

    /**
     * Holds a partial wake lock for at most 100000 ms so the request can finish while the screen
     * is off, and fetches models first if none was chosen yet.
     */
    private ChatReply infer(String question, JSONArray input, int expected) throws Exception {
        PowerManager.WakeLock wake = null; HttpURLConnection c = null; ScheduledFuture<?> watchdog = null;
        try {
            wake = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EST900:ChatGPT");
            wake.acquire(100000); String token = access(expected); if (model().isEmpty()) loadModels(expected, token);
            final String model; final boolean web;
            // The model and research flag are read together under the generation check, so the
            // request matches the account the job started for.
            synchronized (this) { if (expected != generation) throw new IOException("Account changed. Please retry."); model = model(); web = webResearch(); }
            c = connection("https://api.openai.com/v1/responses", token, ChatProtocol.request(model, question, input, web).toString(), "application/json");
            // The read timeout bounds each wait for data at 60 seconds, while the watchdog cuts
            // the whole response off at 75 seconds even if data keeps trickling in.
            inference = c; c.setReadTimeout(60000); watchdog = deadlines.schedule(c::disconnect, 75, TimeUnit.SECONDS);
            // Checked again after publishing the connection, so a switch that happened just before
            // is caught here rather than waiting for the response.
            synchronized (this) { if (expected != generation) throw new IOException("Account changed. Please retry."); }
            // A 401 or 429 replaces whatever code the body gave; the param and the research flag
            // let ChatProtocol.requestError pick a message.
            int code = c.getResponseCode(); if (code != 200) { String raw = read(c.getErrorStream()), errorCode = ""; String param = ""; try { JSONObject err = new JSONObject(raw).getJSONObject("error"); errorCode = err.optString("code"); param = err.optString("param"); } catch (Exception ignored) {} if (code == 401) errorCode = "unauthorized"; if (code == 429) errorCode = "rate_limit"; throw new IOException(ChatProtocol.requestError(errorCode, param, web)); }
            // Streamed progress messages update status only while the account is unchanged.
            try { return ChatProtocol.streamReply(c.getInputStream(), message -> { synchronized (this) { if (generation == expected) status = message; } }, web); }
            catch (SocketTimeoutException timeout) { throw new IOException("Research timed out. Try a narrower question or a specific page."); }
        } finally { if (watchdog != null) watchdog.cancel(false); if (c != null) c.disconnect(); inference = null; if (wake != null && wake.isHeld()) wake.release(); }
    }

    /**
     * Hashes the account subject and the upper-cased session id, so the same pager session gets
     * separate, unguessable keys per account; the key also labels the sealed blob.
     */
    private synchronized String historyKey(String sessionId, int expected) throws Exception {
        if (expected != generation || !signedIn()) throw new IOException("Sign in to ChatGPT in phone app.");
        if (!ConnectionPolicy.valid(sessionId)) throw new IOException("Reconnect the pager by Bluetooth.");
        String key = account().getString("sub") + "\n" + sessionId.toUpperCase(Locale.ROOT);
        return "chat-history-v1-" + ChatProtocol.b64(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Convenience form without a session: nothing is read from or saved to history, and only the
     * answer text reaches the callback.
     */
    void ask(JSONObject request, BiConsumer<String, String> callback) {
        ask(request, null, (result, error) -> callback.accept(result == null ? null : result.optString("answer"), error));
    }

    void ask(JSONObject request, String sessionId, BiConsumer<JSONObject, String> callback) {
        final int expected;
        // A second question while one is running is refused through a callback on the main thread,
        // keeping the reply order uniform for callers.
        synchronized (this) { if (asking) { main.post(() -> callback.accept(null, "ChatGPT is busy. Please retry.")); return; } asking = true; expected = generation; }
        work.execute(() -> {
            String error = null; JSONObject successResult = null;
            try {
                String key = sessionId == null ? null : historyKey(sessionId, expected);
                String blob = key == null ? null : prefs.getString(key, null);
                // A session without stored history starts from an empty array.
                ChatHistory history = new ChatHistory(blob == null ? "[]" : EspNetVault.open(blob, key));
                boolean restore = request.optBoolean("restore");
                // Restore only returns the latest stored turn and makes no request, so it needs a
                // session-backed history.
                if (restore && key == null) throw new IOException("Reconnect the pager by Bluetooth.");
                if (restore) {
                    JSONObject latest = history.latest(); successResult = new JSONObject()
                        .put("turn", latest.getString("turn"))
                        .put("answer", latest.getString("answer")).put("question", latest.getString("question"))
                        .put("sources", latest.optJSONArray("sources") == null ? new JSONArray() : latest.optJSONArray("sources"))
                        .put("researched", latest.optBoolean("researched"));
                } else {
                    // The parent turn comes from the request, so the question continues from that
                    // earlier turn's context.
                    String question = ChatProtocol.question(request); JSONObject parent = history.parent(request); status = "Asking Chat...";
                    ChatReply reply = infer(question, history.input(parent), expected); successResult = new JSONObject()
                        .put("answer", reply.answer).put("question", question).put("sources", reply.sources)
                        .put("researched", reply.researched);
                    if (key != null) {
                        JSONObject stored = history.record(parent, question, reply.answer, reply.sources, reply.researched);
                        // History is saved only if the account is unchanged, and a failed commit
                        // turns the whole answer into an error.
                        synchronized (this) { if (expected != generation) throw new IOException("Account changed. Please retry."); if (!prefs.edit().putString(key, EspNetVault.seal(history.encode(), key)).commit()) throw new IOException("Could not save this chat on the phone."); }
                        successResult.put("turn", stored.getString("turn"));
                    }
                }
                // The result is kept as last_reply on the account so lastReply can show it later.
                synchronized (this) { if (expected != generation) throw new IOException("Account changed. Please retry."); account().put("last_reply", successResult); save(); status = successResult.optBoolean("researched") ? "Web answer ready. Sources are below." : "Answer ready."; }
            } catch (Exception e) { successResult = null; error = safe(e, "ChatGPT unavailable. Please retry."); }
            final String publicError = error; final JSONObject publicResult = successResult;
            // The asking flag is cleared on the main thread before the callback runs; if the
            // account changed in the meantime, the caller gets an account-changed error even when
            // the answer succeeded.
            main.post(() -> { synchronized (this) { asking = false; if (expected == generation && publicError != null) status = publicError; if (expected != generation) { callback.accept(null, "Account changed. Please retry."); return; } } callback.accept(publicResult, publicError); });
        });
    }
    /**
     * Clears tokens locally first, so the phone is signed out even when the network is down;
     * revocation then uses a copy made before clearing.
     */
    void signOut() {
        final JSONObject snapshot;
        // The client id, subject, email and label stay, so the account remains listed and signIn
        // can re-authenticate it with the same client.
        try { synchronized (this) { cancelSignIn(); if (account() == null) return; snapshot = new JSONObject(account().toString()); generation++; disconnectInference(); for (String key : new String[] { "access_token", "refresh_token", "id_token", "models", "model", "expires", "last_reply" }) account().remove(key); save(); status = "Signed out."; } }
        catch (Exception e) { status = "Could not clear account. Try again."; return; }
        work.execute(() -> {
            try {
                // The revocation address comes from the discovery document, and connection still
                // refuses it unless it is https on one of the two allowed hosts.
                JSONObject discovery = json("https://auth.openai.com/.well-known/openid-configuration", null, null, false);
                json(discovery.getString("revocation_endpoint"), null, form(fields("token", snapshot.getString("refresh_token"), "token_type_hint", "refresh_token", "client_id", snapshot.getString("client_id"))), true);
            } catch (Exception e) { status = "Signed out locally. Remote revocation was not confirmed; disconnect EST900 in ChatGPT Settings."; }
        });
    }
}
