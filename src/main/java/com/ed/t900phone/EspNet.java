/*
 * Queues frames for the pager, seals each one and relays the envelopes over JSON HTTPS calls, and
 * also forwards pager RPC requests that arrive over Bluetooth. Static entry points hand work to
 * one single-thread scheduled executor. That thread owns the SQLite queue, session token, pairing
 * JSON and cipher, and it runs pump every five seconds. Two further executors only make blocking
 * long-poll and slow-query calls, then post their results back to that thread. Frames flow from
 * save into the pending table, pump seals and uploads them, and the feed opens incoming envelopes
 * in handleSecure. storage must run before any database or key access.
 */
package com.ed.t900phone;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** End-to-end encrypted internet relay for pager frames. */
final class EspNet {
    /**
     * Each HTTPS request path is appended to this prefix.
     */
    static final String BASE = "https://api.pager-relay.example/v2";
    /**
     * Created lazily by get and kept for the life of the process.
     */
    private static EspNet instance;
    /**
     * Volatile because the worker thread writes these while callers on other threads read them
     * directly.
     */
    static volatile String status = "Sign in to use internet delivery", pagerConnection = "offline";
    /**
     * Recomputed after each successful pump as the count of rows in state pending, uploaded or
     * cancel.
     */
    static volatile int pendingCount;
    /**
     * Relay presence time in epoch seconds; connectionSummary treats 0 as never seen.
     */
    static volatile long pagerLastSeen;
    private final Context context;
    /**
     * Runs every state-changing task in turn, so the fields below need no locks as long as they
     * are only touched inside submit or scheduled work.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Blocks on the long poll, leaving the main worker free for the five-second sweep.
     */
    private final ExecutorService feedWorker = Executors.newSingleThreadExecutor();
    /**
     * Runs slow RPC paths; movieBusy limits it to one request at a time.
     */
    private final ExecutorService movieWorker = Executors.newSingleThreadExecutor();
    private boolean movieBusy;
    /**
     * Set when a long poll is started and cleared in finishFeed, so at most one poll is
     * outstanding.
     */
    private boolean feedInFlight;
    /**
     * Poll gate in elapsedRealtime milliseconds; 0 lets the next pollFeed start at once.
     */
    private long feedAfter;
    /**
     * Seconds before the next poll after a failure: 5, 10, 20, and so on up to 300.
     */
    private int feedBackoff = 5;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Null until storage first opens the database.
     */
    private SQLiteDatabase db;
    /**
     * token and account are read from preferences by storage; crypto and pairing stay null until a
     * pairing is saved.
     */
    private String token = "", account = ""; private EspNetCrypto crypto; private JSONObject pairing;
    /**
     * nextAttempt is a wall-clock millisecond gate for pump; backoff is in seconds and doubles to
     * 300.
     */
    private long nextAttempt; private int backoff = 5;
    /**
     * Provisioning state; pump resends provisionFrame to the pager at provisionAddress whenever
     * more than five seconds have passed since provisionAt.
     */
    private int provisionRequest; private byte[] provisionFrame; private String provisionAddress; private long provisionAt;
    /**
     * clockAt 0 and clockOffset MIN_VALUE make the first relay-only pump queue a clock frame.
     */
    private long clockAt; private int clockOffset = Integer.MIN_VALUE;
    /**
     * Rebuilds one pager RPC request from its Bluetooth fragments.
     */
    private final PeerWire.Assembly peerAssembly = new PeerWire.Assembly();
    interface Api { JSONObject request(String path, String token, JSONObject body) throws Exception; }
    /**
     * Static and replaceable; every request call goes through this, and it defaults to the HTTPS
     * transport below.
     */
    static Api api = EspNet::https;
    /**
     * Lets queued lambdas throw checked exceptions, which safe then turns into a status message.
     */
    @FunctionalInterface private interface Work { void run() throws Exception; }

    /**
     * pump first runs after one second, then five seconds after each run ends. Regaining a default
     * network clears both the pump and feed gates and pumps at once; if registering the callback
     * fails, the timed sweep still runs.
     */
    private EspNet(Context context) {
        this.context = context; worker.scheduleWithFixedDelay(() -> safe(this::pump), 1, 5, TimeUnit.SECONDS);
        try { context.getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() { @Override public void onAvailable(Network n) { submit(() -> { nextAttempt = feedAfter = 0; pump(); }); } }); }
        catch (RuntimeException ignored) { }
    }
    /**
     * Keeps the application context, so a short-lived caller's context is not retained by the
     * singleton.
     */
    static synchronized EspNet get(Context c) { return instance != null ? instance : (instance = new EspNet(c.getApplicationContext())); }
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("espnet", Context.MODE_PRIVATE); }
    static boolean enabled(Context c) { return prefs(c).getBoolean("enabled", false); }
    static String username(Context c) { return prefs(c).getString("username", ""); }

    /**
     * Frames without a relay key are ignored; the rest are saved on the worker thread.
     */
    static void offer(Context c, byte[] frame) {
        if (enabled(c) && EspNetWire.key(frame) != null) get(c).submit(() -> get(c).save(frame));
    }
    static void reconcile(Context c) { if (enabled(c)) get(c).submit(() -> get(c).reconcile()); }
    /**
     * Only 13-byte receipts whose last byte is 1 count. A delivery receipt cancels the matching m:
     * row through close. A type 40 or 42 read receipt closes its r: row outright and drops the
     * stored frame.
     */
    static void received(Context c, byte[] frame) {
        if (!enabled(c) || frame.length != 13 || frame[12] != 1) return;
        if (MessageDelivery.receipt(frame)) get(c).submit(() -> get(c).close("m:" + EspNetWire.number(frame, 4) + ":" + EspNetWire.number(frame, 8)));
        else if (Protocol.header(frame, 40) || Protocol.header(frame, 42)) get(c).submit(() -> { EspNet e = get(c); e.storage(); e.db.execSQL("UPDATE pending SET state='closed',frame=NULL WHERE key=?", new Object[]{"r:" + EspNetWire.number(frame, 4) + ":" + EspNetWire.number(frame, 8)}); });
    }

    /**
     * Every state-changing task enters the single worker thread through here.
     */
    private void submit(Work work) { worker.execute(() -> safe(work)); }
    /**
     * Swallows the failure so the scheduled sweep keeps running. A server error reason becomes
     * friendly text; any other error shows a generic offline message.
     */
    private void safe(Work work) { try { work.run(); } catch (Exception e) { status = e instanceof ApiFailure ? friendly(((ApiFailure) e).reason) : "Internet unavailable; messages stay queued"; } }

    /**
     * Safe to call repeatedly. pending holds one sealed frame per key with its state and
     * millisecond expiry and update times. secure_out caches the sealed envelope for a key.
     * secure_commands records each executed command by pair and sequence.
     */
    private void storage() throws Exception {
        if (db == null) {
            db = context.openOrCreateDatabase("espnet-relay.db", Context.MODE_PRIVATE, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS pending (key TEXT PRIMARY KEY, frame TEXT, state TEXT NOT NULL, expires INTEGER NOT NULL, updated INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS secure_out(key TEXT PRIMARY KEY, envelope TEXT NOT NULL, fingerprint TEXT NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS secure_counter(pair TEXT PRIMARY KEY, seq INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS secure_commands(pair TEXT NOT NULL, seq INTEGER NOT NULL, result TEXT, expires INTEGER NOT NULL, PRIMARY KEY(pair,seq))");
        }
        // The session token is loaded only while none is held and delivery is enabled, so a token
        // set by login is not overwritten.
        if (token.isEmpty() && enabled(context)) { token = EspNetVault.open(prefs(context).getString("session", ""), "session"); account = prefs(context).getString("account", ""); }
        // The pairing is sealed under the account id, so account must be loaded first; an
        // unconfirmed pairing restarts provisioning.
        if (crypto == null && enabled(context) && prefs(context).contains("pairing")) {
            pairing = new JSONObject(EspNetVault.open(prefs(context).getString("pairing", ""), "pair:" + account));
            crypto = new EspNetCrypto(username(context), pairing.getString("pair"), EspNetCrypto.unhex(pairing.getString("root")));
            if (!pairing.optBoolean("confirmed")) resumeProvision();
        }
    }

    static void trace(String message) { Log.i("T900EspNet", message); }

    /**
     * Logs the endpoint without its query string, and any /peer/user/ path as /peer/user; for
     * example "/secure/relay?pair=ab&wait=25" logs as "/secure/relay". ok stays false when the
     * call throws.
     */
    static JSONObject request(String path, String token, JSONObject body) throws Exception {
        long start = SystemClock.elapsedRealtime();
        String name = path.split("\\?", 2)[0];
        if (name.startsWith("/peer/user/")) name = "/peer/user";
        trace("HTTP start " + name); boolean ok = false;
        try { JSONObject response = api.request(path, token, body); ok = true; return response; }
        finally { trace("HTTP end " + name + " ok=" + ok + " ms=" + (SystemClock.elapsedRealtime() - start)); }
    }
    /**
     * Reads are capped at 60 s for browse and app queries, 35 s for the GET long poll ending in
     * "&wait=25", and 12 s otherwise. Redirects are not followed, and the bearer header is sent
     * only with a non-empty token.
     */
    private static JSONObject https(String path, String token, JSONObject body) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(BASE + path).openConnection();
        c.setConnectTimeout(8000);
        // Slow queries and the relay long poll get longer read timeouts.
        c.setReadTimeout(path.equals("/movies/browse") || path.equals("/apps/query") ? 60000 : (body == null && path.startsWith("/secure/relay?") && path.endsWith("&wait=25") ? 35000 : 12000)); c.setInstanceFollowRedirects(false); c.setRequestProperty("Accept", "application/json"); if (!token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
        if (BridgeService.connected()) c.setRequestProperty("X-ESPnet-BT", "1");
        try {
            // With a null body the request stays a GET; otherwise the JSON is posted with a fixed
            // length.
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                c.setRequestMethod("POST"); c.setDoOutput(true); c.setFixedLengthStreamingMode(data.length);
                c.setRequestProperty("Content-Type", "application/json"); try (OutputStream out = c.getOutputStream()) { out.write(data); }
            }
            // Codes of 400 and above are read from the error stream, which may be null, leaving an
            // empty buffer.
            int code = c.getResponseCode(); try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                // Replies over 16384 bytes fail with an IOException, which callers report as a
                // connection failure.
                if (in != null) { byte[] buffer = new byte[2048]; int read; while ((read = in.read(buffer)) != -1) { if (out.size() + read > 16384) throw new IOException("Response too large"); out.write(buffer, 0, read); } }
                // An empty body fails JSON parsing. Any non-2xx code, including an unfollowed 3xx,
                // raises ApiFailure with the reply's error field, or service_unavailable when it
                // has none.
                JSONObject parsed = new JSONObject(out.toString(StandardCharsets.UTF_8)); if (code < 200 || code >= 300) throw new ApiFailure(code, parsed.optString("error", "service_unavailable")); return parsed;
            }
        } finally { c.disconnect(); }
    }
    /**
     * Extends IOException, so it passes through the same catch blocks as network errors while
     * keeping the HTTP code and server reason.
     */
    static final class ApiFailure extends IOException { final int code; final String reason; ApiFailure(int code, String reason) { this.code = code; this.reason = reason; } }
    /**
     * Unknown reasons fall back to a generic message saying the queue is kept.
     */
    static String friendly(String error) {
        switch (error) { case "invalid_login": return "Username or password is incorrect"; case "username_unavailable": return "That username is already taken"; case "invalid_username": return "Use 3–12 letters, numbers or underscores; start with a letter"; case "password_12_to_64_characters": return "Use a password with 12–64 characters"; case "rate_limited": return "Too many attempts; try again in a minute"; case "sign_in_required": return "Sign in again to resume internet delivery"; case "pair_again": return "Pair your pager again to restore encrypted delivery"; case "end_to_end_update_required": return "Install the matching encrypted ESTnet update"; case "not_found": return "ESTnet server update is not live yet"; default: return "ESTnet unavailable; queued messages are retained"; }
    }

    /**
     * create registers through /accounts, otherwise /login. When the returned account differs from
     * the stored one, the queue, secure tables, pairing and peer state are wiped, so nothing
     * sealed for one account reaches another. The second storage call loads a pairing for the new
     * account.
     */
    void login(String username, String password, boolean create, Consumer<String> done) {
        submit(() -> {
            try {
                JSONObject result = request(create ? "/accounts" : "/login", "", new JSONObject().put("username", username).put("password", password).put("role", "phone"));
                storage(); String nextAccount = result.getString("account_id");
                if (!nextAccount.equals(account)) {
                    pagerConnection = "offline"; pagerLastSeen = 0; peerForwarded.clear(); peerLastId = 0; db.delete("pending", null, null); db.delete("secure_out", null, null);
                    db.delete("secure_counter", null, null); db.delete("secure_commands", null, null); prefs(context).edit().remove("pairing").commit();
                    crypto = null; pairing = null; provisionFrame = null;
                }
                token = result.getString("token"); account = nextAccount;
                SharedPreferences.Editor e = prefs(context).edit();
                // commit is synchronous, so a failed write surfaces as an error instead of the
                // login seeming to succeed.
                if (!e.putString("session", EspNetVault.seal(token, "session")).putString("account", account).putString("username", result.getString("username")).putBoolean("enabled", true).commit()) throw new IOException("Unable to save login");
                storage(); nextAttempt = feedAfter = 0; status = crypto == null ? "Signed in. Pair your pager to enable encrypted delivery." : "Signed in. Encrypted delivery ready.";
                // Restoring the connection, replaying messages and the callback all run on the
                // main thread.
                main.post(() -> { AutoConnection.restore(context, false); if (MessagesListener.instance != null) MessagesListener.instance.replay(); done.accept(null); });
            } catch (Exception e) { String error = e instanceof ApiFailure ? friendly(((ApiFailure)e).reason) : "Could not reach ESTnet. Please try again."; main.post(() -> done.accept(error)); }
        });
    }
    /**
     * The logout call comes first, so without a network nothing local is cleared and the caller is
     * told to retry online.
     */
    void signOut(Consumer<String> done) {
        submit(() -> {
            try {
                storage(); request("/logout", token, new JSONObject()); db.delete("pending", null, null); prefs(context).edit().clear().commit();
                db.delete("secure_out", null, null); db.delete("secure_counter", null, null); db.delete("secure_commands", null, null);
                account = ""; token = ""; pagerConnection = "offline"; pagerLastSeen = 0; peerForwarded.clear(); peerLastId = 0; crypto = null; pairing = null; provisionFrame = null; pendingCount=0; status="Signed out";
                main.post(() -> { if (!AutoConnection.enabled(context)) context.stopService(new Intent(context, BridgeService.class)); done.accept(null); });
            } catch (Exception e) { main.post(() -> done.accept("Connect to the internet to sign out and clear the server queue.")); }
        });
    }

    /**
     * Sealed under the account, matching the key storage uses to open it.
     */
    private void savePair() throws Exception { if (!prefs(context).edit().putString("pairing", EspNetVault.seal(pairing.toString(), "pair:" + account)).commit()) throw new IOException("Could not save encryption keys"); }
    /**
     * provisionAt 0 makes the next pump send the rebuilt frame at once.
     */
    private void resumeProvision() throws Exception { provisionRequest=pairing.getInt("request"); provisionAddress=pairing.getString("address"); provisionAt=0; provisionFrame=EspNetWire.provision(provisionRequest,username(context),pairing.getString("token"),pairing.getString("pair"),EspNetCrypto.unhex(pairing.getString("root"))); }
    /**
     * Requires a Bluetooth link to the pager. Fresh keys are made when there is no pairing, the
     * pairing is already confirmed, or the pager address changed; otherwise the same unconfirmed
     * keys are resent. New keys clear the secure tables and return uploaded rows to pending, so
     * they are sealed again under the new pair.
     */
    void syncPager(Consumer<String> done) {
        submit(() -> {
            try { if (!BridgeService.connected()) throw new IllegalStateException(); storage();
                // The random request id is forced non-zero, and the sequence starts at 0.
                if (pairing==null || pairing.optBoolean("confirmed") || !Objects.equals(pairing.optString("address"), AutoConnection.address(context))) { JSONObject response=request("/pager-session",token,new JSONObject()); int id=new SecureRandom().nextInt(); if(id==0)id=1; pairing=new JSONObject().put("root",EspNetCrypto.hex(EspNetCrypto.random(32))).put("pair",EspNetCrypto.hex(EspNetCrypto.random(16))).put("request",id).put("token",response.getString("token")).put("address",AutoConnection.address(context)).put("confirmed",false).put("active",false).put("sequence",0); savePair(); crypto=new EspNetCrypto(username(context),pairing.getString("pair"),EspNetCrypto.unhex(pairing.getString("root"))); db.delete("secure_out",null,null); db.delete("secure_counter",null,null); db.delete("secure_commands",null,null); db.execSQL("UPDATE pending SET state='pending' WHERE state='uploaded'"); }
                resumeProvision(); status = PagerModel.pairingHelp(); nextAttempt=0; main.post(() -> done.accept(null)); }
            catch (Exception e) { main.post(() -> done.accept(e instanceof ApiFailure ? friendly(((ApiFailure)e).reason) : "Open Pair from phone on your Bluetooth-connected pager, then try again.")); }
        });
    }
    /**
     * Accepts only a 25-byte type 48 reply that matches the current request id in bytes 4 to 7 and
     * the 16-byte pair id in bytes 9 to 24. Byte 8 equal to 1 confirms the keys and stops
     * provisioning; any other value asks the user to retry.
     */
    static void provisionResult(Context c, byte[] frame) {
        if (!enabled(c)) return; get(c).submit(() -> { EspNet e=get(c); e.storage(); if(e.pairing!=null && frame.length==25 && Protocol.header(frame,48) && Protocol.integer(frame,4)==e.provisionRequest && Arrays.equals(Arrays.copyOfRange(frame,9,25),EspNetCrypto.unhex(e.pairing.getString("pair")))) { if(frame[8]==1) { e.pairing.put("confirmed",true); e.savePair(); e.provisionFrame=null; e.nextAttempt=0; status="Keys saved. Activating encrypted delivery..."; } else status="Open Pair from phone on the pager, then retry"; } });
    }

    /**
     * The counter is saved before it is used, so a crash never reuses a sequence number. Valid
     * values run from 1 to 0xffffffff; at 4294967295 the next value is 2^32 and pairing again is
     * required.
     */
    private long nextSequence() throws Exception { if(!pairing.has("sequence")) throw new GeneralSecurityException("Pair again to restore nonce state"); long n=pairing.getLong("sequence")+1; if(n<1||n>0xffffffffL) throw new GeneralSecurityException("Pair again to renew keys"); pairing.put("sequence",n); savePair(); return n; }
    /**
     * The fingerprint binds pair, frame digest, created and expires. An unchanged retry gets the
     * cached envelope back with its old sequence, while any change consumes a new sequence and
     * replaces the cache.
     */
    private JSONObject encrypted(String key, byte[] frame, long created, long expires) throws Exception {
        String fingerprint = crypto.pair + ":" + EspNetCrypto.hex(MessageDigest.getInstance("SHA-256").digest(frame)) + ":" + created + ":" + expires;
        try (Cursor cursor = db.rawQuery("SELECT envelope,fingerprint FROM secure_out WHERE key=?", new String[]{key})) {
            if (cursor.moveToFirst() && fingerprint.equals(cursor.getString(1))) return new JSONObject(cursor.getString(0));
        }
        JSONObject envelope = crypto.seal(frame, "down", nextSequence(), created, expires);
        ContentValues values = new ContentValues(); values.put("key", key); values.put("envelope", envelope.toString()); values.put("fingerprint", fingerprint);
        if (db.insertWithOnConflict("secure_out", null, values, SQLiteDatabase.CONFLICT_REPLACE) < 0) throw new IOException("Could not save encrypted packet"); return envelope;
    }
    private JSONObject upload(String key, byte[] frame, long created, long expires) throws Exception { return request("/secure/relay", token, new JSONObject().put("envelope", encrypted(key, frame, created, expires))); }

    /**
     * Call frames carry number and name lengths in bytes 9 and 10, with the ASCII text starting at
     * byte 11. A byte 8 of 0 with a stored frame reads the caller from the stored frame.
     */
    private void save(byte[] frame) throws Exception {
        if (!enabled(context)) return; storage(); String key = EspNetWire.key(frame); if (key == null) return; long now = System.currentTimeMillis();
        if (key.startsWith("c:") && frame.length == 11 + (frame[9] & 0xff) + (frame[10] & 0xff)) {
            long started = now; byte[] existing = frame;
            try (Cursor cursor = db.rawQuery("SELECT frame,updated FROM pending WHERE key=?", new String[]{key})) { if (cursor.moveToFirst()) { started = cursor.getLong(1); if (frame[8] == 0 && cursor.getString(0) != null) existing = Base64.decode(EspNetVault.open(cursor.getString(0), account + key), Base64.NO_WRAP); } }
            String number = new String(existing, 11, existing[9] & 0xff, StandardCharsets.US_ASCII);
            String name = new String(existing, 11 + (existing[9] & 0xff), existing[10] & 0xff, StandardCharsets.US_ASCII);
            String notice = "m:" + EspNetWire.number(frame, 4) + ":4294967294";
            // One incoming-call notice is queued per call, under an m: key whose second field is
            // 4294967294. It waits for a non-empty number, plus a name, a byte 8 of 0, or three
            // seconds since the stored row's update time.
            if (!number.isEmpty() && (!name.isEmpty() || frame[8] == 0 || now - started >= 3000) && DatabaseUtils.longForQuery(db, "SELECT count(*) FROM pending WHERE key=?", new String[]{notice}) == 0) {
                byte[] banner = Protocol.numberedMessage(Protocol.integer(frame, 4), Protocol.CALL_TOKEN, started, number, "Incoming call: " + (name.isEmpty() ? "Unknown Caller" : name), !name.isEmpty(), 7, name);
                // Sets the type byte at offset 3 before the banner is queued through this same
                // method.
                banner[3] = 45;
                save(banner);
            }
        }
        // An r: key also cancels the m: row with the same two numbers.
        if (key.startsWith("r:")) close("m:" + key.substring(2));
        try (Cursor cursor = db.rawQuery("SELECT frame,state,updated FROM pending WHERE key=?", new String[]{key})) {
            if (cursor.moveToFirst()) {
                // A message the pager has already acknowledged is never queued again.
                if (cursor.getString(1).equals("closed") && key.startsWith("m:")) return;
                String encrypted = cursor.getString(0);
                // An identical frame is skipped; an identical call frame is queued again after 15 seconds.
                boolean call = key.startsWith("c:");
                if (encrypted != null && Arrays.equals(Base64.decode(EspNetVault.open(encrypted, account + key), Base64.NO_WRAP), frame) && (!call || now - cursor.getLong(2) < 15000)) return;
            }
        }
        // The 4096-row cap applies only to new keys. Up to 256 of the oldest closed rows are
        // evicted first; if the table is still full, the frame is dropped and the status reports
        // it.
        if (DatabaseUtils.longForQuery(db, "SELECT count(*) FROM pending WHERE key=?", new String[]{key}) == 0 && DatabaseUtils.longForQuery(db, "SELECT count(*) FROM pending", null) >= 4096) { db.execSQL("DELETE FROM pending WHERE key IN (SELECT key FROM pending WHERE state='closed' ORDER BY updated LIMIT 256)"); if (DatabaseUtils.longForQuery(db, "SELECT count(*) FROM pending", null) >= 4096) { status = "Internet queue full; active phone notifications will retry"; return; } }
        // Lifetimes: f: keys 30 s, c: frames with byte 8 equal to 1 60 s, s: keys three minutes,
        // everything else 30 days.
        long lifetime=key.startsWith("f:") ? 30000 : key.startsWith("c:") && frame[8] == 1 ? 60000 : key.startsWith("s:") ? 180000 : 30L*24*60*60*1000;
        ContentValues values=new ContentValues(); values.put("key",key); values.put("frame",EspNetVault.seal(Base64.encodeToString(frame,Base64.NO_WRAP),account+key)); values.put("state","pending");
        // A finder request also expires no later than the unsigned epoch seconds in bytes 8 to 11,
        // multiplied by 1000.
        boolean finderRequest=FinderWire.request(frame,70); long expires=now+lifetime; values.put("expires",finderRequest?Math.min(expires,(Protocol.integer(frame,8)&0xffffffffL)*1000):expires); values.put("updated",now);
        // Replacing the row resets it to pending, so pump uploads the new frame.
        db.insertWithOnConflict("pending",null,values,SQLiteDatabase.CONFLICT_REPLACE);
        // Drops the cached envelope so a resaved frame, such as a repeated call after 15 s, is
        // sealed with a new sequence.
        db.delete("secure_out","key=?",new String[]{key});
    }
    /**
     * Rows already in cancel or closed are left alone. Otherwise the row becomes a frameless
     * cancel marker kept for 30 days, and pump uploads a cancel frame for it.
     */
    private void close(String key) throws Exception {
        storage(); try (Cursor cursor=db.rawQuery("SELECT state FROM pending WHERE key=?",new String[]{key})) { if(cursor.moveToFirst()&&(cursor.getString(0).equals("cancel")||cursor.getString(0).equals("closed"))) return; }
        ContentValues values=new ContentValues(); values.put("key",key); values.putNull("frame"); values.put("state","cancel"); values.put("expires",System.currentTimeMillis()+2592000000L); values.put("updated",System.currentTimeMillis());
        db.insertWithOnConflict("pending",null,values,SQLiteDatabase.CONFLICT_REPLACE);
        db.delete("secure_out","key=?",new String[]{key});
    }
    /**
     * Keys have the form m:a:b. The numbers are parsed as long and cast to int so values above
     * 2^31 keep their bits. Call notices are skipped, and messages the listener no longer finds
     * eligible are cancelled.
     */
    private void reconcile() throws Exception {
        if(!enabled(context)||MessagesListener.instance==null) return; storage(); List<String> stale=new ArrayList<>();
        try(Cursor cursor=db.rawQuery("SELECT key FROM pending WHERE key LIKE 'm:%' AND state IN ('pending','uploaded')",null)) { while(cursor.moveToNext()) { String key=cursor.getString(0), parts[]=key.split(":"); if(!parts[2].equals("4294967294")&&!MessagesListener.instance.eligible((int)Long.parseLong(parts[1]),(int)Long.parseLong(parts[2]))) stale.add(key); } }
        for(String key:stale) close(key);
    }

    /**
     * Provisioning resends run even before the keys are confirmed, but only while Bluetooth links
     * the same pager address that was paired.
     */
    private void pump() throws Exception {
        if(!enabled(context)) return; storage(); long now=System.currentTimeMillis();
        if(provisionFrame != null && BridgeService.connected() && Objects.equals(provisionAddress,AutoConnection.address(context)) && now-provisionAt > 5000) { provisionAt=now; BridgeService.instance.postMessage(provisionFrame); }
        if(crypto==null) { status="Pair your pager to enable encrypted delivery"; return; }
        if(!pairing.optBoolean("confirmed")) return;
        if(now<nextAttempt) return;
        // The first pass after confirmation registers the pair with the relay and returns uploaded
        // rows to pending, so the newly active pair receives them again.
        try { if(!pairing.optBoolean("active")) { db.execSQL("UPDATE pending SET state='pending' WHERE state='uploaded'"); request("/secure/pair", token, new JSONObject().put("pair", crypto.pair)); pairing.put("active", true); savePair(); }
            pollFeed();
            reconcile();
            for (byte[] local : ReadSync.get(context).pending()) save(local);
            byte[] call = IncomingCallReceiver.current(context); if (call != null) save(call);
            // pending expiry is in milliseconds and secure_commands expiry in seconds; cached
            // envelopes without a pending row are removed.
            db.delete("pending","expires<?",new String[]{Long.toString(now)}); db.delete("secure_commands","expires<?",new String[]{Long.toString(now/1000)}); db.execSQL("DELETE FROM secure_out WHERE key NOT IN (SELECT key FROM pending)");
            boolean bluetooth=BridgeService.connected(); List<String[]> items=new ArrayList<>(); byte[] clock=CalendarWire.time(now, ZoneId.systemDefault()); int offset=Protocol.integer(clock,8);
            // Without Bluetooth, a clock frame is queued once a day or when the zone offset in
            // bytes 8 to 11 of the clock frame changes.
            if(!bluetooth && (clockAt==0 || now-clockAt>=86400000L || offset!=clockOffset)) { save(clock); clockAt=now; clockOffset=offset; }
            // At most 16 rows per pass, with cancels, r: and f: rows first and then the oldest
            // update time.
            try(Cursor cursor=db.rawQuery("SELECT key,frame,state,updated,expires FROM pending WHERE state IN ('pending','cancel') ORDER BY CASE WHEN state='cancel' OR key LIKE 'r:%' OR key LIKE 'f:%' THEN 0 ELSE 1 END,updated LIMIT 16",null)) { while(cursor.moveToNext()) items.add(new String[]{cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),cursor.getString(4)}); }
            for(String[] row:items) {
                // Cancels are sent even over Bluetooth. The 12-byte frame is 'T', '9', 1, '.',
                // then the key's two numbers as little-endian ints at offsets 4 and 8, and the row
                // is closed once the upload succeeds.
                String key=row[0]; if(row[2].equals("cancel")) { String parts[]=key.split(":"); byte[] cancel=new byte[12]; cancel[0]='T'; cancel[1]='9'; cancel[2]=1; cancel[3]='.'; ByteBuffer.wrap(cancel).order(ByteOrder.LITTLE_ENDIAN).putInt(4,(int)Long.parseLong(parts[1])).putInt(8,(int)Long.parseLong(parts[2])); upload(key,cancel,Long.parseLong(row[3])/1000,Long.parseLong(row[4])/1000); db.execSQL("UPDATE pending SET state='closed' WHERE key=?",new Object[]{key}); continue; }
                if(bluetooth) continue; // While Bluetooth is connected, frames stay in the local queue.
                // Message rows wait for the listener, except the call notices.
                if(key.startsWith("m:") && !key.endsWith(":4294967294") && MessagesListener.instance==null) continue;
                JSONObject response=upload(key,Base64.decode(EspNetVault.open(row[1],account+key),Base64.NO_WRAP),Long.parseLong(row[3])/1000,Long.parseLong(row[4])/1000);
                // The state changes only while the row still holds the sealed frame that was
                // uploaded. A relay reply of "closed" closes it; any other reply marks it
                // uploaded.
                db.execSQL("UPDATE pending SET state=? WHERE key=? AND frame=?",new Object[]{response.optString("state").equals("closed")?"closed":"uploaded",key,row[1]});
            }
            // A full pass clears the backoff. While provisioning, its status text is kept.
            pendingCount=(int)DatabaseUtils.longForQuery(db,"SELECT count(*) FROM pending WHERE state IN ('pending','uploaded','cancel')",null); backoff=5; nextAttempt=0; if(provisionFrame==null) status=bluetooth ? "Bluetooth connected · ESTnet ready" : "Internet relay active · " + pendingCount + " queued";
        } catch(Exception e) { nextAttempt=now+backoff*1000L; backoff=Math.min(300,backoff*2); if(e instanceof ApiFailure && ((ApiFailure)e).code==401) { nextAttempt=now+300000; status="Sign in again to resume ESTnet"; } throw e; }
    }

    // Keep one long request pending on the relay. Each reply schedules the next poll, so messages
    // do not wait for the five-second sweep, which remains only as a fallback.
    private void pollFeed() {
        // Starts a poll only when none is outstanding, the gate has passed, and the session and
        // pairing are fully active.
        if (feedInFlight || SystemClock.elapsedRealtime() < feedAfter || !enabled(context)
                || crypto == null || pairing == null || !pairing.optBoolean("confirmed")
                || !pairing.optBoolean("active") || token.isEmpty()) return;
        // The token and pair are captured, so finishFeed can drop a reply meant for an older
        // session.
        String expectedToken = token, expectedPair = crypto.pair; feedInFlight = true;
        feedWorker.execute(() -> {
            JSONObject response = null; Exception failure = null;
            // A GET (null body) with wait=25, which the transport gives a 35 s read timeout.
            try { response = request("/secure/relay?pair=" + expectedPair + "&wait=25", expectedToken, null); }
            catch (Exception e) { failure = e; }
            JSONObject ready = response; Exception readyFailure = failure;
            // The reply goes back to the worker thread, so only that thread touches the shared
            // state.
            submit(() -> finishFeed(expectedToken, expectedPair, ready, readyFailure));
        });
    }
    /**
     * Stale replies are dropped and polling restarts for the current session. Otherwise the next
     * poll waits 200 ms after an empty reply, 1 s (Bluetooth) or 5 s after items, the feed backoff
     * after a failure, or five minutes after a 401.
     */
    private void finishFeed(String expectedToken, String expectedPair, JSONObject response, Exception failure) throws Exception {
        feedInFlight = false;
        if (!enabled(context) || crypto == null || !token.equals(expectedToken) || !crypto.pair.equals(expectedPair)) {
            pollFeed(); return;
        }
        long nextDelay = 200;
        try {
            if (failure != null) throw failure;
            handleFeed(response); feedBackoff = 5;
            JSONArray immediatePeer = response.optJSONArray("peer_items");
            if (response.getJSONArray("items").length() > 0 ||
                    (immediatePeer != null && immediatePeer.length() > 0)) nextDelay = BridgeService.connected() ? 1000 : 5000;
        } catch (Exception e) {
            nextDelay = e instanceof ApiFailure && ((ApiFailure)e).code == 401 ? 300000 : feedBackoff * 1000L;
            feedBackoff = Math.min(300, feedBackoff * 2); throw e;
        } finally {
            feedAfter = SystemClock.elapsedRealtime() + nextDelay;
            // Cancelling the previous timer leaves one scheduled poll at a time.
            if (feedTimer != null) feedTimer.cancel(false);
            feedTimer = worker.schedule(() -> safe(this::pollFeed), nextDelay, TimeUnit.MILLISECONDS);
        }
    }
    private ScheduledFuture<?> feedTimer;
    /**
     * Presence updates the static fields. Each item is opened for the "up" direction against the
     * current epoch second. Rejected items are skipped without settling; handled ones are settled
     * by key and seq. An exception from handleSecure leaves the rest unsettled and starts the feed
     * backoff.
     */
    private void handleFeed(JSONObject response) throws Exception {
        long now=System.currentTimeMillis(); boolean bluetooth=BridgeService.connected();
        JSONObject presence=response.optJSONObject("pager_presence");
        if(presence!=null) { pagerConnection=presence.optString("connection","offline"); pagerLastSeen=presence.optLong("last_seen"); }
        // While Bluetooth is connected, forward peer envelopes to the pager, each at most once per 20 seconds.
        JSONArray peer=response.optJSONArray("peer_items");
        // The peer id is random with its low bit set, so it is always odd and never 0.
        if(bluetooth&&peer!=null) for(int i=0;i<peer.length();++i) { JSONObject envelope=peer.getJSONObject(i).getJSONObject("envelope"); String key=envelope.getString("id"); long forwarded=peerForwarded.getOrDefault(key,0L); if(now-forwarded>=20000) { trace("Peer feed forward ageMs=" + (now-envelope.optLong("created",now/1000)*1000) + " repeat=" + (forwarded!=0)); peerForwarded.put(key,now); sendPeer(54,new SecureRandom().nextInt()|1,envelope.toString()); } }
        // Entries older than 60 s are pruned, so the map stays bounded.
        peerForwarded.entrySet().removeIf(e -> now-e.getValue()>60000);
        JSONArray items = response.getJSONArray("items");
        for (int i = 0; i < items.length(); ++i) {
            JSONObject envelope = items.getJSONObject(i).getJSONObject("envelope"); byte[] frame;
            try { frame = crypto.open(envelope, "up", System.currentTimeMillis() / 1000); }
            catch (Exception rejected) { status = "Rejected an invalid encrypted packet"; continue; }
            handleSecure(frame, envelope);
            request("/secure/settle", token, new JSONObject().put("pair", crypto.pair).put("key", envelope.getString("key")).put("version", envelope.getLong("seq")));
        }
    }

    /**
     * Maps a peer envelope id to the last time in milliseconds it was forwarded.
     */
    private final Map<String,Long> peerForwarded=new HashMap<>();
    /**
     * The last RPC id, request and reply, so a repeated request gets the same reply without
     * another HTTP call.
     */
    private int peerLastId; private String peerLastRequest="", peerLastResponse="";
    /**
     * Fragments are built on the calling thread and handed to the bridge on the main thread; they
     * are dropped if no bridge exists.
     */
    private void sendPeer(int type,int id,String body) { List<byte[]> chunks=PeerWire.frames(type,id,body); trace("BLE queued type=" + type + " id=" + id + " fragments=" + chunks.size()); main.post(()->{ BridgeService bridge=BridgeService.instance; if(bridge!=null) bridge.peerBatch(chunks); }); }

    /** Handles a pager RPC request received over Bluetooth. */
    void peerFrame(byte[] frame) { String value=peerAssembly.accept(frame); if(value==null) return;
        // accept returns null until every fragment of a request has arrived; the id is read only
        // after that.
        int id=peerAssembly.id; long queuedAt=SystemClock.elapsedRealtime(); trace("Pager RPC queued id=" + id);
        submit(()->{ trace("Pager RPC start id=" + id + " waitMs=" + (SystemClock.elapsedRealtime()-queuedAt));
            // With delivery disabled or Bluetooth gone, the request gets no reply at all.
            JSONObject response=new JSONObject(); try { if(!enabled(context)||!BridgeService.connected()) return; storage();
            if(peerLastId==id&&value.equals(peerLastRequest)) { sendPeer(50,id,peerLastResponse); return; }
            // Paths that PeerWire.allowed rejects are answered with code 400.
            JSONObject rpc=new JSONObject(value); String path=rpc.getString("path"); JSONObject body=rpc.optJSONObject("body"); if(!PeerWire.allowed(path,body!=null)) throw new ApiFailure(400, "invalid_peer_request");
            // Slow paths are handed to movieRpc, which sends its own reply later.
            if(path.equals("/movies/browse")||path.equals("/sports/scores")||path.equals("/apps/query")) { movieRpc(id,value,path,body); return; }
            // Server errors keep their code and reason; anything else is reported as 503
            // internet_unavailable.
            response.put("code",200).put("data",request(path,token,body)); } catch(Exception e) { boolean api=e instanceof ApiFailure; response.put("code",api?((ApiFailure)e).code:503).put("data",new JSONObject().put("error", api?((ApiFailure)e).reason:"internet_unavailable")); }
            peerLastId=id; peerLastRequest=value; peerLastResponse=response.toString(); sendPeer(50,id,peerLastResponse); }); }
    /**
     * Only one slow query runs at a time; a second one gets 503 movie_search_busy. The reply is
     * sent and cached only if Bluetooth is still connected and the token and account match those
     * captured at the start. movieBusy is cleared on the worker thread in every case.
     */
    private void movieRpc(int id,String raw,String path,JSONObject body) throws Exception {
        if(movieBusy) { sendPeer(50,id,new JSONObject().put("code",503).put("data",new JSONObject().put("error","movie_search_busy")).toString()); return; }
        movieBusy=true; String authToken=token, sessionAccount=account;
        movieWorker.execute(()->{ JSONObject response=new JSONObject(); try { response.put("code",200).put("data",request(path,authToken,body)); } catch(Exception e) { try { response.put("code",e instanceof ApiFailure?((ApiFailure)e).code:503).put("data",new JSONObject().put("error",e instanceof ApiFailure?((ApiFailure)e).reason:"internet_unavailable")); } catch(JSONException ignored) { } }
            String json=response.toString(); submit(()->{ movieBusy=false; if(!enabled(context)||!BridgeService.connected()||!authToken.equals(token)||!sessionAccount.equals(account)) return; peerLastId=id; peerLastRequest=raw; peerLastResponse=json; sendPeer(50,id,json); }); });
    }
    /**
     * Disabled delivery or a disallowed path is reported as sign_in_required; the callback runs on
     * the main thread.
     */
    void peerApi(String path, JSONObject body, BiConsumer<JSONObject,String> done) {
        submit(() -> { try { storage(); if(!enabled(context) || !PeerWire.allowed(path, body != null)) throw new ApiFailure(401, "sign_in_required"); JSONObject response=request(path,token,body); main.post(()->done.accept(response,null)); }
            catch(Exception e){ main.post(()->done.accept(null,e instanceof ApiFailure?friendly(((ApiFailure)e).reason):"Could not reach ESTnet")); } });
    }
    static String connectionSummary() {
        if(BridgeService.connected()) return "Connected via Bluetooth";
        // Relay presence counts as connected only with the "espnet" connection and a sighting
        // within the last 75 seconds.
        if("espnet".equals(pagerConnection) && System.currentTimeMillis()/1000-pagerLastSeen<=75) return "Connected via ESTnet";
        return pagerLastSeen==0 ? "Pager offline" : "Pager offline · Last seen " + DateUtils.getRelativeTimeSpanString(pagerLastSeen*1000, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
    }

    /**
     * Finder requests (type 72) get a response that is queued and uploaded at once instead of
     * waiting for pump. Finder results (type 71) go straight to DeviceFinder.
     */
    private void handleSecure(byte[] frame, JSONObject envelope) throws Exception {
        if (FinderWire.request(frame, 72)) {
            byte[] response = DeviceFinder.receive(context, frame); save(response); String key = EspNetWire.key(response);
            try (Cursor c = db.rawQuery("SELECT updated,expires FROM pending WHERE key=?", new String[]{key})) { if (c.moveToFirst()) upload(key, response, c.getLong(0) / 1000, c.getLong(1) / 1000); }
            return;
        }
        if (FinderWire.result(frame, 71)) { DeviceFinder.result(frame); return; }
        // Commands are keyed by pair and envelope seq. A stored result is resent unchanged. A row
        // with no result means an earlier attempt did not finish, so the command is reported as
        // failed instead of being run again.
        if (EspNetWire.command(frame)) {
            long seq = envelope.getLong("seq"); byte[] remembered = null; boolean exists;
            try (Cursor c = db.rawQuery("SELECT result FROM secure_commands WHERE pair=? AND seq=?", new String[]{crypto.pair, Long.toString(seq)})) { exists = c.moveToFirst(); if (exists && c.getString(0) != null) remembered = Base64.decode(EspNetVault.open(c.getString(0), "command:" + crypto.pair + ":" + seq), Base64.DEFAULT); }
            // The guard row is written before the command runs, so a crash part-way through can
            // never run it a second time.
            if (!exists) { ContentValues row=new ContentValues(); row.put("pair",crypto.pair); row.put("seq",seq); row.put("expires",envelope.getLong("expires")); if(db.insertOrThrow("secure_commands",null,row)<0) throw new IOException("Replay protection unavailable"); }
            byte[] response = remembered;
            if (response == null) {
                // Type 36 declines the call whose id is in bytes 8 to 11; other commands are sent
                // as phone replies.
                boolean done = exists ? false : Protocol.header(frame, 36)
                        ? IncomingCallReceiver.decline(context, Protocol.integer(frame, 8)) : PhoneReplies.send(context, frame);
                response = Protocol.groupReply(frame) ? Protocol.groupResult(Protocol.integer(frame, 4), done) : Protocol.result(Protocol.integer(frame, 4), done);
                // A type-36 command is answered with a type-37 result.
                if (frame[3] == 36) response[3] = 37;
                // The result is sealed under a context holding pair and seq, which the lookup
                // above must repeat exactly to open it.
                db.execSQL("UPDATE secure_commands SET result=? WHERE pair=? AND seq=?", new Object[]{EspNetVault.seal(Base64.encodeToString(response,Base64.DEFAULT), "command:" + crypto.pair + ":" + seq), crypto.pair, seq});
            }
            save(response); String key = EspNetWire.key(response);
            // The result is uploaded at once using the row's own created and expiry seconds; a
            // missing row is an error.
            try (Cursor c = db.rawQuery("SELECT updated,expires FROM pending WHERE key=?", new String[]{key})) { if (!c.moveToFirst()) throw new IOException("Result not saved"); upload(key, response, c.getLong(0) / 1000, c.getLong(1) / 1000); }
            return;
        }
        // Frames that are neither finder nor command traffic must be receipts.
        handleReceipt(frame);
    }
    private void handleReceipt(byte[] frame) throws Exception {
        // A delivery receipt closes the m: row, drops its frame and tells the listener.
        if (MessageDelivery.receipt(frame) && frame[12] == 1) { String key = "m:" + EspNetWire.number(frame, 4) + ":" + EspNetWire.number(frame, 8); db.execSQL("UPDATE pending SET state='closed',frame=NULL WHERE key=?", new Object[]{key}); if (MessagesListener.instance != null) MessagesListener.instance.delivered(Protocol.integer(frame, 4), Protocol.integer(frame, 8)); return; }
        // Anything other than a 13-byte type 40 or 42 receipt ending in 1 is rejected; the error
        // propagates, so the feed item is not settled.
        if (frame.length != 13 || frame[12] != 1 || !Protocol.header(frame, 40) && !Protocol.header(frame, 42)) throw new GeneralSecurityException("Unsupported receipt");
        // Type 42 acknowledges a call by the id in bytes 4 to 7; type 40 acknowledges a message by
        // both numbers.
        if (frame[3] == 42) ReadSync.get(context).acknowledgeCall(Protocol.integer(frame, 4)); else ReadSync.get(context).acknowledge(Protocol.integer(frame, 4), Protocol.integer(frame, 8));
        db.execSQL("UPDATE pending SET state='closed',frame=NULL WHERE key=?", new Object[]{"r:" + EspNetWire.number(frame, 4) + ":" + EspNetWire.number(frame, 8)});
    }
}
