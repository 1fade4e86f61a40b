// Stand-in for the ESTnet relay server (https://api.pager-relay.example/v2), used by host tests in
// place of the real service: accounts with PBKDF2-hashed passwords, bearer sessions, pairs, sealed
// envelopes queued per pair and direction (replaced by key and seq), long poll, settles, pager
// presence, the peer profile and directory, and the slow data services computed from their input.
// All state is in memory. The pager's side is played through the public methods below.
package com.ed.t900phone.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RelayService implements HttpHandler {
    /** Directions as EspNet seals them: "down" phone → pager, "up" pager → phone. */
    public static final String DOWN = "down", UP = "up";
    /** Directory page size; presence counts for 75 s (EspNet's rule); long polls wait at most 30 s. */
    static final int PAGE = 10; static final long RECENT = 75, MAX_WAIT = 30, MONTH = 30L * 86400;

    private static final class Account {
        final String id, username; final byte[] salt, hash; boolean discoverable = true;
        final JSONObject fields = new JSONObject(); String pair; long active, pagerSeen, btSeen;
        Account(String id, String username, byte[] salt, byte[] hash) { this.id = id; this.username = username; this.salt = salt; this.hash = hash; }
    }
    private static final class Session { final Account account; final boolean pager; Session(Account a, boolean pager) { account = a; this.pager = pager; } }
    private static final class Pair {
        final String id; final Account account;
        final Map<String, Map<String, JSONObject>> queued = new HashMap<>(); final Map<String, Map<String, Long>> settled = new HashMap<>();
        Pair(String id, Account account) { this.id = id; this.account = account; }
        Map<String, JSONObject> queue(String dir) { return queued.computeIfAbsent(dir, d -> new HashMap<>()); }
        Map<String, Long> settled(String dir) { return settled.computeIfAbsent(dir, d -> new HashMap<>()); }
    }
    @SuppressWarnings("serial") private static final class Failure extends Exception { final int code; final String error; Failure(int code, String error) { this.code = code; this.error = error; } }

    private final TreeMap<String, Account> accounts = new TreeMap<>(); // by username, sorted for the directory
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Pair> pairs = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public RelayService() { }

    @Override public void handle(HttpExchange x) throws IOException {
        int code; JSONObject out;
        try {
            String path = x.getRequestURI().getPath(); out = route(x, path); code = path.equals("/v2/accounts") ? 201 : 200;
        } catch (Failure f) { code = f.code; out = error(f.error); }
        catch (JSONException | IllegalArgumentException e) { code = 400; out = error("bad_request"); }
        catch (Exception e) { code = 503; out = error("service_unavailable"); }
        // The host JVM's HttpURLConnection cannot read a 401 answer to a fixed-length POST (it throws
        // HttpRetryException; Android's does not), so such answers go out as 403 with the same error.
        if (code == 401 && x.getRequestMethod().equals("POST")) code = 403;
        byte[] data = out.toString().getBytes(StandardCharsets.UTF_8);
        try (x) { x.getResponseHeaders().set("Content-Type", "application/json"); x.sendResponseHeaders(code, data.length); x.getResponseBody().write(data); }
    }

    private JSONObject route(HttpExchange x, String path) throws Exception {
        if (!path.startsWith("/v2/")) throw new Failure(404, "not_found");
        path = path.substring(3); byte[] raw = x.getRequestBody().readAllBytes();
        JSONObject body = x.getRequestMethod().equals("POST") ? new JSONObject(raw.length == 0 ? "{}" : new String(raw, StandardCharsets.UTF_8)) : null;
        Map<String, String> query = query(x.getRequestURI().getRawQuery());
        if (path.equals("/accounts") || path.equals("/login")) return signIn(post(body), path.equals("/accounts"));
        String auth = x.getRequestHeaders().getFirst("Authorization"), token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        Session s = session(token, "1".equals(x.getRequestHeaders().getFirst("X-ESPnet-BT")));
        switch (path) {
            case "/logout": post(body); return logout(s.account);
            case "/pager-session": post(body); return new JSONObject().put("token", token(s.account, true));
            case "/secure/pair": return register(s.account, post(body).getString("pair"));
            case "/secure/relay": return body == null ? poll(s, token, query.get("pair"), Long.parseLong(query.getOrDefault("wait", "0"))) : upload(s, body.getJSONObject("envelope"));
            case "/secure/settle": post(body); return new JSONObject().put("settled", settle(s, body.getString("pair"), body.getString("key"), body.getLong("version")));
            case "/peer/profile": return body == null ? profile(s.account) : update(s.account, body);
            case "/peer/directory": return directory(s.account, query.getOrDefault("after", ""));
            case "/movies/browse": case "/sports/scores": case "/apps/query": return data(path, post(body));
            default: if (path.startsWith("/peer/user/") && body == null) return user(path.substring(11).toLowerCase(Locale.ROOT));
                throw new Failure(404, "not_found");
        }
    }

    // ---- accounts and sessions ----

    private synchronized JSONObject signIn(JSONObject b, boolean create) throws Exception {
        String name = b.optString("username").toLowerCase(Locale.ROOT), password = b.optString("password"); Account a = accounts.get(name);
        if (create) {
            if (!name.matches("[a-z][a-z0-9_]{2,11}")) throw new Failure(400, "invalid_username");
            if (password.length() < 12 || password.length() > 64) throw new Failure(400, "password_12_to_64_characters");
            if (a != null) throw new Failure(409, "username_unavailable");
            byte[] salt = bytes(16); a = new Account(hex(bytes(8)), name, salt, hash(password, salt)); accounts.put(name, a);
        } else if (a == null || !MessageDigest.isEqual(a.hash, hash(password, a.salt))) throw new Failure(401, "invalid_login");
        a.active = now();
        return new JSONObject().put("account_id", a.id).put("username", a.username).put("token", token(a, false));
    }
    private static byte[] hash(String password, byte[] salt) throws GeneralSecurityException {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 20000, 256)).getEncoded();
    }
    private synchronized String token(Account a, boolean pager) { String t = hex(bytes(32)); sessions.put(t, new Session(a, pager)); return t; }
    /** A live session, else 401. Each request refreshes activity: the pager's marks it seen, the phone's reports Bluetooth. */
    private synchronized Session session(String token, boolean bluetooth) throws Failure {
        Session s = sessions.get(token); if (s == null) throw new Failure(401, "sign_in_required");
        long now = now(); s.account.active = now;
        if (s.pager) s.account.pagerSeen = now; else s.account.btSeen = bluetooth ? now : 0;
        return s;
    }
    /** Ends every session of the account and clears its pair and queued items. */
    private synchronized JSONObject logout(Account a) throws JSONException {
        sessions.values().removeIf(s -> s.account == a); if (a.pair != null) pairs.remove(a.pair); a.pair = null; notifyAll();
        return new JSONObject().put("signed_out", true);
    }

    // ---- pairs and the relay queue ----

    /** One pager per account: a new pair replaces the previous one and its queue. */
    private synchronized JSONObject register(Account a, String pair) throws Failure, JSONException {
        if (!pair.matches("[0-9a-f]{32}")) throw new Failure(400, "invalid_pair");
        Pair p = pairs.get(pair); if (p != null && p.account != a) throw new Failure(409, "pair_again");
        if (p == null) { if (a.pair != null) pairs.remove(a.pair); pairs.put(pair, new Pair(pair, a)); a.pair = pair; notifyAll(); }
        return new JSONObject().put("pair", pair).put("registered", true);
    }
    private Pair owned(Account a, String pair) throws Failure { Pair p = pairs.get(pair); if (p == null || p.account != a) throw new Failure(409, "pair_again"); return p; }
    private static String receiving(Session s) { return s.pager ? DOWN : UP; }

    private synchronized JSONObject upload(Session s, JSONObject e) throws Failure, JSONException {
        return new JSONObject().put("state", put(owned(s.account, e.getString("pair")), s.pager ? UP : DOWN, e));
    }
    /** "closed" when the receiver already settled this key at this seq or later; an older seq than the queued one is ignored. */
    private String put(Pair p, String dir, JSONObject e) throws JSONException {
        String key = e.getString("key"); long seq = e.getLong("seq"); e.getLong("created"); e.getString("box");
        if (e.getLong("expires") < now()) return "expired";
        if (p.settled(dir).getOrDefault(key, 0L) >= seq) return "closed";
        JSONObject old = p.queue(dir).get(key); if (old != null && old.getLong("seq") > seq) return "superseded";
        p.queue(dir).put(key, new JSONObject(e.toString())); notifyAll(); return "queued";
    }
    /** Unexpired items for a direction, oldest seq first. */
    private List<JSONObject> items(Pair p, String dir) {
        long now = now(); p.queue(dir).values().removeIf(e -> e.optLong("expires") < now);
        List<JSONObject> list = new ArrayList<>(p.queue(dir).values()); list.sort(Comparator.comparingLong(e -> e.optLong("seq"))); return list;
    }
    /** Answers at once when items wait, else waits up to min(wait, 30) s for one; the reply stays under EspNet's 16 KiB limit. */
    private synchronized JSONObject poll(Session s, String token, String pair, long wait) throws Exception {
        Pair p = owned(s.account, pair); String dir = receiving(s); long end = System.currentTimeMillis() + Math.max(0, Math.min(MAX_WAIT, wait)) * 1000, left;
        List<JSONObject> list;
        while ((list = items(p, dir)).isEmpty() && (left = end - System.currentTimeMillis()) > 0) {
            wait(left);
            if (sessions.get(token) != s) throw new Failure(401, "sign_in_required");
            if (pairs.get(p.id) != p) throw new Failure(409, "pair_again");
        }
        Account a = s.account; if (s.pager) a.pagerSeen = now();
        JSONArray items = new JSONArray(); int size = 0;
        for (JSONObject e : list) { size += e.toString().length() + 16; if (size > 12000 && items.length() > 0) break; items.put(new JSONObject().put("envelope", e)); }
        JSONObject out = new JSONObject().put("items", items);
        if (!s.pager) out.put("pager_presence", new JSONObject().put("connection", now() - a.pagerSeen <= RECENT ? "espnet" : "offline").put("last_seen", a.pagerSeen));
        return out;
    }
    private synchronized boolean settle(Session s, String pair, String key, long version) throws Failure, JSONException { return settle(owned(s.account, pair), receiving(s), key, version); }
    /** Removes the queued item for key when its seq ≤ version; later uploads up to version answer "closed". */
    private boolean settle(Pair p, String dir, String key, long version) throws JSONException {
        JSONObject e = p.queue(dir).get(key); boolean removed = e != null && e.getLong("seq") <= version;
        if (removed) p.queue(dir).remove(key);
        p.settled(dir).merge(key, version, Math::max); return removed;
    }

    // ---- the pager's side, for tests ----

    /** The envelopes queued for a direction ("down": what the pager would fetch, which marks it seen). */
    public synchronized List<JSONObject> pending(String pair, String direction) throws JSONException {
        Pair p = pairs.get(pair); if (p == null) return List.of();
        if (DOWN.equals(direction(direction))) p.account.pagerSeen = now();
        List<JSONObject> copy = new ArrayList<>(); for (JSONObject e : items(p, direction)) copy.add(new JSONObject(e.toString())); return copy;
    }
    /** Queues an envelope as an upload in that direction ("up": from the pager, which marks it seen); returns the state the relay answers. */
    public synchronized String upload(String pair, String direction, JSONObject envelope) throws JSONException {
        Pair p = pairs.get(pair); if (p == null) throw new IllegalStateException("pair not registered: " + pair);
        if (UP.equals(direction(direction))) p.account.pagerSeen = now();
        return put(p, direction, envelope);
    }
    public synchronized boolean paired(String pair) { return pairs.containsKey(pair); }
    /** The pair registered for a username, or null. */
    public synchronized String pair(String username) { Account a = accounts.get(username.toLowerCase(Locale.ROOT)); return a == null ? null : a.pair; }
    /** The username of a live session token ("pager:" prefix for a pager session), or null. */
    public synchronized String session(String token) { Session s = sessions.get(token); return s == null ? null : (s.pager ? "pager:" : "") + s.account.username; }
    private static String direction(String d) { if (!UP.equals(d) && !DOWN.equals(d)) throw new IllegalArgumentException("direction " + d); return d; }

    // ---- peer profile and directory ----

    private synchronized JSONObject profile(Account a) throws JSONException { return new JSONObject(a.fields.toString()).put("username", a.username).put("discoverable", a.discoverable); }
    private synchronized JSONObject update(Account a, JSONObject b) throws JSONException {
        for (String k : b.keySet()) { if (k.equals("discoverable")) a.discoverable = b.getBoolean(k); else if (!k.equals("username") && !k.equals("connection") && !k.equals("last_seen")) a.fields.put(k, b.get(k)); }
        return profile(a);
    }
    private static long lastSeen(Account a) { return Math.max(a.pagerSeen, a.btSeen); }
    private static String connection(Account a) { long now = now(); return now - a.btSeen <= RECENT ? "bt" : now - a.pagerSeen <= RECENT ? "espnet" : "offline"; }
    /** Discoverable accounts other than the caller, active in the last 30 days, by username after the cursor. */
    private synchronized JSONObject directory(Account me, String after) throws JSONException {
        JSONArray users = new JSONArray(); String next = ""; long now = now();
        for (Account a : accounts.tailMap(after, false).values()) {
            if (a == me || !a.discoverable || now - Math.max(a.active, lastSeen(a)) > MONTH) continue;
            if (users.length() == PAGE) { next = users.getJSONObject(PAGE - 1).getString("username"); break; }
            users.put(new JSONObject().put("username", a.username).put("connection", connection(a)).put("last_seen", lastSeen(a)));
        }
        return new JSONObject().put("users", users).put("next", next);
    }
    /** A hidden account shows only its name (it can still be messaged by exact username). */
    private synchronized JSONObject user(String name) throws Failure, JSONException {
        Account a = accounts.get(name); if (a == null) throw new Failure(404, "user_not_found");
        return a.discoverable ? profile(a).put("connection", connection(a)).put("last_seen", lastSeen(a)) : new JSONObject().put("username", a.username).put("discoverable", false);
    }

    // ---- slow data services: entries computed from the query ----

    private JSONObject data(String path, JSONObject b) throws Exception {
        String service = path.substring(1, path.indexOf('/', 1)), query = b.optString("query", "").trim(); if (query.isEmpty()) query = b.toString();
        int page = Math.max(1, b.optInt("page", 1)); JSONArray results = new JSONArray();
        for (int i = 1; i <= 5; i++) {
            int n = (page - 1) * 5 + i; byte[] h = MessageDigest.getInstance("SHA-256").digest((service + ":" + query + ":" + n).getBytes(StandardCharsets.UTF_8));
            String detail = service.equals("movies") ? "Year " + (1950 + (h[0] & 0x3f)) : service.equals("sports") ? "Score " + (h[0] & 7) + "-" + (h[1] & 7) : "Result " + n + " for " + query;
            results.put(new JSONObject().put("id", hex(h).substring(0, 12)).put("title", query + " " + n).put("detail", detail));
        }
        return new JSONObject().put("service", service).put("query", query).put("page", page).put("results", results);
    }

    // ---- helpers ----

    private static JSONObject post(JSONObject body) throws Failure { if (body == null) throw new Failure(405, "method_not_allowed"); return body; }
    private static JSONObject error(String error) { return new JSONObject(Map.of("error", error)); }
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>(); if (raw == null) return q;
        for (String part : raw.split("&")) { String[] kv = part.split("=", 2); q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : ""); }
        return q;
    }
    private static long now() { return System.currentTimeMillis() / 1000; }
    private byte[] bytes(int n) { byte[] b = new byte[n]; random.nextBytes(b); return b; }
    private static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte v : b) s.append(String.format("%02x", v)); return s.toString(); }
}
