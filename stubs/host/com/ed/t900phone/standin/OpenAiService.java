// Stand-in for OpenAI's sign-in server auth.openai.com (authorize with PKCE and agent client
// registration, token grant and refresh with an RS256 id token from its own key, JWKS, OpenID
// configuration, revocation) and for api.openai.com (/v1/models catalog, /v1/responses streamed as
// server-sent events). No model: the answer is computed from the question's words.
package com.ed.t900phone.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OpenAiService implements HttpHandler {
    static final String ISSUER = "https://auth.openai.com";
    static final String KID = "standin-rs256-1";
    /** Listed model slugs; the last one rejects the web_search tool. */
    public static final List<String> MODELS = List.of("gpt-5.1", "gpt-5-mini", "gpt-5-nano");
    private static final String NO_WEB = "gpt-5-nano";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final KeyPair key;
    private final Set<String> clients = ConcurrentHashMap.newKeySet();
    private final Map<String, JSONObject> codes = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private final List<String> revoked = Collections.synchronizedList(new ArrayList<>());
    private final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<>());

    /** The person signed in at the browser when authorize runs; sub is derived from it. */
    public volatile String email = "pager.owner@example.com";
    /** When set, authorize redirects with error=access_denied (the user pressed Cancel). */
    public volatile boolean deny = false;
    /** When cleared, the granted scope lacks chatgpt.tokens.use.direct (plan access unticked). */
    public volatile boolean planAccess = true;
    /** Lifetime in seconds of issued access and id tokens. */
    private static final long EXPIRES_IN = 3600;

    public OpenAiService() {
        // A fresh 2048-bit RSA pair made per instance signs every id token, so these tokens verify
        // only against this instance's jwks answer and never against the real issuer's published
        // keys; tokens from another instance fail here too.
        try { KeyPairGenerator g = KeyPairGenerator.getInstance("RSA"); g.initialize(2048); key = g.generateKeyPair(); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Tokens posted to the revocation endpoint, in order. */
    public List<String> revoked() { return revoked; }
    /** JSON bodies posted to /v1/responses, in order. */
    public List<JSONObject> requests() { return requests; }
    /** The body of the last /v1/responses request, or null. */
    public JSONObject lastRequest() { synchronized (requests) { return requests.isEmpty() ? null : requests.get(requests.size() - 1); } }
    /** The sub claim issued for an email. */
    private static String subject(String email) { return "user-" + b64(sha256(email)).substring(0, 24); }

    @Override public void handle(HttpExchange x) throws IOException {
        String host = x.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", ""), path = x.getRequestURI().getPath();
        String method = x.getRequestMethod(), route = method + " " + host + path;
        try {
            switch (route) {
                case "GET auth.openai.com/api/accounts/authorize" -> authorize(x);
                case "POST auth.openai.com/api/accounts/oauth/token" -> token(x);
                case "POST auth.openai.com/oauth/revoke" -> revoke(x);
                case "GET auth.openai.com/.well-known/jwks.json" -> Services.json(x, 200, jwks());
                case "GET auth.openai.com/.well-known/openid-configuration" -> Services.json(x, 200, new JSONObject()
                        .put("issuer", ISSUER).put("authorization_endpoint", ISSUER + "/api/accounts/authorize")
                        .put("token_endpoint", ISSUER + "/api/accounts/oauth/token").put("jwks_uri", ISSUER + "/.well-known/jwks.json")
                        .put("revocation_endpoint", ISSUER + "/oauth/revoke")
                        .put("response_types_supported", new JSONArray().put("code"))
                        .put("id_token_signing_alg_values_supported", new JSONArray().put("RS256"))
                        .put("code_challenge_methods_supported", new JSONArray().put("S256")));
                case "GET api.openai.com/v1/models" -> { if (authorized(x)) Services.json(x, 200, catalog()); }
                case "POST api.openai.com/v1/responses" -> { if (authorized(x)) respond(x); }
                default -> Services.json(x, 404, apiError("Not found: " + method + " " + path, "invalid_request_error", null, "not_found"));
            }
        } catch (IOException e) { throw e; } catch (Exception e) { throw new IOException(e); }
    }

    private void authorize(HttpExchange x) throws Exception {
        Map<String, String> q = Services.form(x.getRequestURI().getRawQuery());
        String client = q.getOrDefault("client_id", ""), redirect = q.getOrDefault("redirect_uri", "");
        if (!"code".equals(q.get("response_type")) || !"S256".equals(q.get("code_challenge_method")) || q.getOrDefault("code_challenge", "").isEmpty()
                || !redirect.startsWith("http://127.0.0.1:") || !q.getOrDefault("scope", "").contains("openid")
                || !(client.equals("dynamic_agent_client") || clients.contains(client))) {
            Services.json(x, 400, new JSONObject().put("error", "invalid_request")); return;
        }
        // The agent client registers a new client for each new sign-in.
        if (client.equals("dynamic_agent_client")) { client = "oaiapp_" + random().substring(0, 22); clients.add(client); }
        String state = Services.encode(q.getOrDefault("state", "")), target;
        if (deny) target = redirect + "?error=access_denied&state=" + state;
        else {
            String code = "ac_" + random(), scope = q.get("scope");
            if (!planAccess) scope = scope.replace("chatgpt.tokens.use.direct", "").trim().replaceAll("\\s+", " ");
            codes.put(code, new JSONObject().put("client_id", client).put("redirect_uri", redirect).put("code_challenge", q.get("code_challenge"))
                    .put("nonce", q.getOrDefault("nonce", "")).put("scope", scope).put("email", email));
            target = redirect + "?code=" + code + "&state=" + state + "&client_id=" + Services.encode(client);
        }
        x.getResponseHeaders().set("Location", target);
        Services.send(x, 302, "text/plain", "");
    }

    private void token(HttpExchange x) throws Exception {
        Map<String, String> f = Services.form(new String(Services.body(x), StandardCharsets.UTF_8));
        String type = f.getOrDefault("grant_type", ""), client = f.getOrDefault("client_id", "");
        JSONObject grant;
        if (type.equals("authorization_code")) {
            grant = codes.remove(f.getOrDefault("code", ""));
            if (grant != null && !(grant.getString("client_id").equals(client) && grant.getString("redirect_uri").equals(f.get("redirect_uri"))
                    && b64(sha256(f.getOrDefault("code_verifier", ""))).equals(grant.getString("code_challenge")))) grant = null;
        } else if (type.equals("refresh_token")) {
            grant = refreshTokens.get(f.getOrDefault("refresh_token", ""));
            if (grant != null && grant.getString("client_id").equals(client)) refreshTokens.remove(f.get("refresh_token"));
            else grant = null;
        } else { Services.json(x, 400, new JSONObject().put("error", "unsupported_grant_type")); return; }
        if (grant == null) { Services.json(x, 400, new JSONObject().put("error", "invalid_grant")); return; }
        long now = System.currentTimeMillis() / 1000L, life = EXPIRES_IN;
        String access = "at_" + random(), refresh = "rt_" + random();
        accessTokens.put(access, now + life); refreshTokens.put(refresh, grant);
        Services.json(x, 200, new JSONObject().put("access_token", access).put("token_type", "Bearer").put("expires_in", life)
                .put("refresh_token", refresh).put("scope", grant.getString("scope")).put("id_token", idToken(grant, now, life)));
    }

    private void revoke(HttpExchange x) throws Exception {
        String token = Services.form(new String(Services.body(x), StandardCharsets.UTF_8)).getOrDefault("token", "");
        revoked.add(token);
        refreshTokens.remove(token); accessTokens.remove(token);
        Services.send(x, 200, "application/json", "");
    }

    private String idToken(JSONObject grant, long now, long life) throws Exception {
        String mail = grant.getString("email"), sub = subject(mail);
        JSONObject claims = new JSONObject().put("iss", ISSUER).put("aud", grant.getString("client_id")).put("sub", sub)
                .put("email", mail).put("email_verified", true).put("iat", now).put("auth_time", now).put("exp", now + life)
                .put("https://api.openai.com/auth", new JSONObject().put("chatgpt_account_id", "acct-" + sub.substring(5))
                        .put("chatgpt_user_id", sub).put("chatgpt_plan_type", "plus"));
        if (!grant.getString("nonce").isEmpty()) claims.put("nonce", grant.getString("nonce"));
        String signed = b64(new JSONObject().put("alg", "RS256").put("typ", "JWT").put("kid", KID).toString().getBytes(StandardCharsets.UTF_8))
                + "." + b64(claims.toString().getBytes(StandardCharsets.UTF_8));
        Signature s = Signature.getInstance("SHA256withRSA"); s.initSign(key.getPrivate());
        s.update(signed.getBytes(StandardCharsets.US_ASCII));
        return signed + "." + b64(s.sign());
    }

    private JSONObject jwks() throws Exception {
        RSAPublicKey k = (RSAPublicKey) key.getPublic();
        return new JSONObject().put("keys", new JSONArray().put(new JSONObject().put("kty", "RSA").put("use", "sig").put("alg", "RS256")
                .put("kid", KID).put("n", b64(unsigned(k.getModulus()))).put("e", b64(unsigned(k.getPublicExponent())))));
    }

    private static JSONObject catalog() throws Exception {
        JSONArray m = new JSONArray();
        for (String slug : MODELS) m.put(new JSONObject().put("slug", slug).put("display_name", slug.toUpperCase(java.util.Locale.ROOT).replace("-MINI", " mini").replace("-NANO", " nano"))
                .put("visibility", "list").put("supported_in_api", true));
        // A hidden entry, as the real catalog has, which ChatCatalog drops.
        m.put(new JSONObject().put("slug", "internal-preview").put("display_name", "Internal preview").put("visibility", "hide"));
        return new JSONObject().put("models", m);
    }

    /** Answers 401 unless the request carries an unexpired access token this stand-in issued. */
    private boolean authorized(HttpExchange x) throws Exception {
        Long until = accessTokens.get(Services.bearer(x));
        if (until != null && until > System.currentTimeMillis() / 1000L) return true;
        Services.json(x, 401, apiError("Invalid or expired access token.", "invalid_request_error", null, "invalid_api_key"));
        return false;
    }

    private void respond(HttpExchange x) throws Exception {
        JSONObject body = new JSONObject(new String(Services.body(x), StandardCharsets.UTF_8));
        requests.add(body);
        String model = body.optString("model");
        boolean web = false;
        JSONArray tools = body.optJSONArray("tools");
        for (int i = 0; tools != null && i < tools.length(); i++) web |= "web_search".equals(tools.getJSONObject(i).optString("type"));
        // The question is the last user turn; earlier user turns count the conversation's length.
        Object input = body.opt("input");
        String question = input instanceof String ? (String) input : "";
        int turn = input instanceof String ? 1 : 0;
        if (input instanceof JSONArray) for (int i = 0; i < ((JSONArray) input).length(); i++) {
            JSONObject item = ((JSONArray) input).getJSONObject(i);
            if ("user".equals(item.optString("role"))) { turn++; question = text(item.opt("content")); }
        }
        if (!MODELS.contains(model)) { Services.json(x, 400, apiError("The requested model '" + model + "' does not exist.", "invalid_request_error", "model", "model_not_found")); return; }
        if (question.trim().isEmpty()) { Services.json(x, 400, apiError("The input has no user question.", "invalid_request_error", "input", "invalid_value")); return; }
        if (web && model.equals(NO_WEB)) { Services.json(x, 400, apiError("Tool 'web_search' is not supported with " + model + ".", "invalid_request_error", "tools", "unsupported_parameter")); return; }

        // Closing punctuation is dropped so the answer reads as a sentence.
        question = question.trim().replaceAll("[?.!]+$", "");
        String[] words = question.split("\\s+");
        List<String> reversed = new ArrayList<>(Arrays.asList(words)); Collections.reverse(reversed);
        // The real endpoint answers from a model; here the text is derived from the words alone.
        // Take "Where are you?" with one earlier user turn: turn is 2, the "?" is dropped, and
        // there are three words. The answer is "Turn 2: you asked 3 words. Backwards: you are
        // Where."
        String answer = "Turn " + turn + ": you asked " + words.length + (words.length == 1 ? " word" : " words") + ". Backwards: " + String.join(" ", reversed) + ".";
        // No search is run, unlike the real web_search tool. The cited page is a made-up address
        // on search.example built from the question, and the title is fixed text plus the
        // question.
        String title = "Web results for " + question, url = "https://search.example/results?q=" + Services.encode(question);
        int start = 0, end = 0;
        // start and end bracket exactly the title within the answer, and the url_citation
        // annotation later reports these two indices.
        if (web) { answer += " Found: "; start = answer.length(); answer += title; end = answer.length(); answer += "."; }

        String id = "resp_" + random().substring(0, 24), msg = "msg_" + random().substring(0, 24), search = "ws_" + random().substring(0, 24);
        long created = System.currentTimeMillis() / 1000L;
        JSONObject response = new JSONObject().put("id", id).put("object", "response").put("created_at", created).put("status", "in_progress")
                .put("model", model).put("output", new JSONArray()).put("tools", tools == null ? new JSONArray() : tools);
        x.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        x.getResponseHeaders().set("Cache-Control", "no-cache");
        x.sendResponseHeaders(200, 0);
        try (OutputStream out = x.getResponseBody()) {
            int[] seq = {0};
            Event e = (type, fields) -> {
                fields.put("type", type).put("sequence_number", seq[0]++);
                out.write(("event: " + type + "\ndata: " + fields + "\n\n").getBytes(StandardCharsets.UTF_8)); out.flush();
            };
            e.emit("response.created", new JSONObject().put("response", new JSONObject(response.toString())));
            e.emit("response.in_progress", new JSONObject().put("response", new JSONObject(response.toString())));
            JSONArray output = new JSONArray();
            if (web) {
                e.emit("response.output_item.added", new JSONObject().put("output_index", 0).put("item", new JSONObject().put("id", search).put("type", "web_search_call").put("status", "in_progress")));
                for (String stage : new String[] {"in_progress", "searching", "completed"})
                    e.emit("response.web_search_call." + stage, new JSONObject().put("output_index", 0).put("item_id", search));
                JSONObject call = new JSONObject().put("id", search).put("type", "web_search_call").put("status", "completed")
                        .put("action", new JSONObject().put("type", "search").put("query", question));
                e.emit("response.output_item.done", new JSONObject().put("output_index", 0).put("item", call));
                output.put(call);
            }
            int index = output.length();
            JSONObject part = new JSONObject().put("type", "output_text").put("text", "").put("annotations", new JSONArray());
            JSONObject item = new JSONObject().put("id", msg).put("type", "message").put("status", "in_progress").put("role", "assistant").put("content", new JSONArray());
            e.emit("response.output_item.added", new JSONObject().put("output_index", index).put("item", new JSONObject(item.toString())));
            e.emit("response.content_part.added", new JSONObject().put("item_id", msg).put("output_index", index).put("content_index", 0).put("part", new JSONObject(part.toString())));
            // One delta per word, keeping its following space.
            for (String delta : answer.split("(?<= )"))
                e.emit("response.output_text.delta", new JSONObject().put("item_id", msg).put("output_index", index).put("content_index", 0).put("delta", delta));
            JSONArray annotations = new JSONArray();
            if (web) {
                JSONObject citation = new JSONObject().put("type", "url_citation").put("start_index", start).put("end_index", end).put("url", url).put("title", title);
                annotations.put(citation);
                e.emit("response.output_text.annotation.added", new JSONObject().put("item_id", msg).put("output_index", index).put("content_index", 0)
                        .put("annotation_index", 0).put("annotation", citation));
            }
            part.put("text", answer).put("annotations", annotations);
            e.emit("response.output_text.done", new JSONObject().put("item_id", msg).put("output_index", index).put("content_index", 0).put("text", answer));
            e.emit("response.content_part.done", new JSONObject().put("item_id", msg).put("output_index", index).put("content_index", 0).put("part", part));
            item.put("status", "completed").put("content", new JSONArray().put(part));
            e.emit("response.output_item.done", new JSONObject().put("output_index", index).put("item", item));
            output.put(item);
            e.emit("response.completed", new JSONObject().put("response", response.put("status", "completed").put("output", output)));
        }
    }

    private interface Event { void emit(String type, JSONObject fields) throws Exception; }

    /** Text of a message content: a string, or the text of its parts. */
    private static String text(Object content) {
        if (!(content instanceof JSONArray)) return content == null ? "" : content.toString();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < ((JSONArray) content).length(); i++) { JSONObject p = ((JSONArray) content).optJSONObject(i); if (p != null) b.append(p.optString("text")); }
        return b.toString();
    }

    private static JSONObject apiError(String message, String type, String param, String code) throws org.json.JSONException {
        return new JSONObject().put("error", new JSONObject().put("message", message).put("type", type).put("param", param == null ? JSONObject.NULL : param).put("code", code));
    }

    private static byte[] unsigned(BigInteger v) {
        byte[] b = v.toByteArray();
        return b.length > 1 && b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    private static byte[] sha256(String s) {
        try { return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

    private static String random() { byte[] b = new byte[32]; RANDOM.nextBytes(b); return b64(b); }
}
