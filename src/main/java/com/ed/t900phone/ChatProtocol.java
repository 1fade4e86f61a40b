package com.ed.t900phone;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** OpenAI sign-in helpers (PKCE, id token) and the Responses API request and stream for ChatClient. */
final class ChatProtocol {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String UNAVAILABLE = "ChatGPT unavailable. Please retry.";
    private static final String INSTRUCTIONS = "Your answer is read on a small pager screen. Answer briefly in plain"
            + " text: a few short sentences, no Markdown, tables or code blocks, unless the user asks for more detail.";
    private static final String WEB = " Search the web when the question needs current facts or a specific website.";

    /** 32 random bytes as 43 base64url characters: used for state, nonce and the PKCE verifier. */
    static String random() { byte[] b = new byte[32]; RANDOM.nextBytes(b); return b64(b); }

    /** PKCE S256: base64url of the SHA-256 of the verifier. */
    static String challenge(String verifier) throws Exception {
        return b64(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
    }

    static String b64(byte[] bytes) { return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }

    /** Whether the space-separated scope list grants wanted. */
    static boolean scope(String scopes, String wanted) { return Arrays.asList(scopes.trim().split("\\s+")).contains(wanted); }

    /**
     * Verifies an RS256 id token with the JWKS key named by its kid and checks issuer, audience,
     * nonce, exp (after now) and iat (not after now); now is epoch seconds. Returns the claims. Any
     * failure throws SecurityException, whose message ChatClient shows.
     */
    static JSONObject identity(String idToken, JSONObject jwks, String clientId, String nonce, long now) throws Exception {
        try {
            String[] parts = idToken.split("\\.", -1);
            if (parts.length != 3) throw new SecurityException();
            JSONObject header = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
            if (!"RS256".equals(header.getString("alg"))) throw new SecurityException();
            String kid = header.getString("kid"); JSONArray keys = jwks.getJSONArray("keys"); JSONObject jwk = null;
            for (int i = 0; i < keys.length() && jwk == null; i++) {
                JSONObject k = keys.getJSONObject(i); if (kid.equals(k.optString("kid")) && "RSA".equals(k.optString("kty"))) jwk = k;
            }
            if (jwk == null) throw new SecurityException();
            RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                    new BigInteger(1, Base64.getUrlDecoder().decode(jwk.getString("n"))), new BigInteger(1, Base64.getUrlDecoder().decode(jwk.getString("e")))));
            Signature signature = Signature.getInstance("SHA256withRSA"); signature.initVerify(key);
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!signature.verify(Base64.getUrlDecoder().decode(parts[2]))) throw new SecurityException();
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            Object aud = claims.get("aud"); boolean audience = clientId.equals(aud);
            if (aud instanceof JSONArray) for (int i = 0; i < ((JSONArray) aud).length(); i++) audience |= clientId.equals(((JSONArray) aud).get(i));
            if (!"https://auth.openai.com".equals(claims.getString("iss")) || !audience || !nonce.equals(claims.getString("nonce"))
                    || claims.getLong("exp") <= now || claims.getLong("iat") > now) throw new SecurityException();
            return claims;
        } catch (Exception e) { throw new SecurityException("Could not verify ChatGPT sign-in. Please try again."); }
    }

    /** A user message for an API error code. */
    static String friendly(String code) {
        if ("unauthorized".equals(code)) return "ChatGPT sign-in expired. Sign in again in phone app.";
        if ("rate_limit".equals(code) || "rate_limit_exceeded".equals(code)) return "ChatGPT usage limit reached. Try again later.";
        return UNAVAILABLE;
    }

    /** Like friendly, but names a rejected web_search tool while web research is on. */
    static String requestError(String code, String param, boolean web) {
        if (web && (param != null && param.startsWith("tools") || code != null && code.contains("tool")))
            return "Web research is not available for this model or account. Turn it off or choose another model.";
        return friendly(code);
    }

    /** Printable ASCII for the pager, keeping line breaks (at most one blank line in a row). */
    static String readable(String text) {
        StringBuilder out = new StringBuilder();
        for (String line : (text == null ? "" : text.replace('\u2022', '-')).split("\r\n|\r|\n", -1))
            out.append(Protocol.ascii(line, Integer.MAX_VALUE)).append('\n');
        return out.toString().replaceAll("\n{3,}", "\n\n").trim();
    }

    /** The trimmed question of a pager or test request: 1 to 400 characters. */
    static String question(JSONObject request) throws Exception {
        String question = request.optString("question").trim();
        if (question.isEmpty() || question.length() > 400) throw new IOException("Ask a question of 1 to 400 characters.");
        return question;
    }

    /** The streamed Responses API body: earlier turns, then the question. */
    static JSONObject request(String model, String question, JSONArray input, boolean web) throws Exception {
        JSONArray turns = new JSONArray();
        for (int i = 0; i < input.length(); i++) turns.put(input.get(i));
        turns.put(new JSONObject().put("role", "user").put("content", question));
        JSONObject body = new JSONObject().put("model", model).put("instructions", web ? INSTRUCTIONS + WEB : INSTRUCTIONS)
                .put("input", turns).put("stream", true).put("store", false);
        if (web) body.put("tools", new JSONArray().put(new JSONObject().put("type", "web_search")));
        return body;
    }

    /**
     * Reads the server-sent events of a streamed response until response.completed: text deltas
     * make the answer, url_citation annotations the sources (each safe URL once), web search calls
     * report progress and mark the reply researched. A failure event, a stream that ends before
     * completion, or an empty answer throws IOException with a message for the user.
     */
    static ChatReply streamReply(InputStream stream, Consumer<String> progress, boolean web) throws Exception {
        StringBuilder answer = new StringBuilder(), data = new StringBuilder();
        JSONArray sources = new JSONArray(); Set<String> cited = new HashSet<>();
        boolean researched = false, completed = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            while (!completed) {
                String line = reader.readLine();
                if (line != null && !line.isEmpty()) {
                    // Only data lines matter: the event type is repeated inside the JSON.
                    if (line.startsWith("data:")) { if (data.length() > 0) data.append('\n'); data.append(line.substring(line.startsWith("data: ") ? 6 : 5)); }
                    continue;
                }
                // A blank line (or the end of the stream) completes one event.
                String payload = data.toString(); data.setLength(0);
                if (!payload.isEmpty() && !payload.equals("[DONE]")) {
                    JSONObject event = new JSONObject(payload);
                    switch (event.optString("type")) {
                        case "response.output_text.delta": answer.append(event.optString("delta")); break;
                        case "response.output_text.annotation.added": {
                            JSONObject annotation = event.optJSONObject("annotation");
                            String url = annotation == null || !"url_citation".equals(annotation.optString("type")) ? "" : ChatReply.safeUrl(annotation.optString("url"));
                            String title = annotation == null ? "" : annotation.optString("title").trim();
                            if (!url.isEmpty() && cited.add(url)) sources.put(new JSONObject().put("url", url).put("title", title.isEmpty() ? url : title));
                            break;
                        }
                        case "response.web_search_call.in_progress": researched = true; progress.accept("Starting web research..."); break;
                        case "response.web_search_call.searching": researched = true; progress.accept("Searching the web..."); break;
                        case "response.web_search_call.completed": researched = true; progress.accept("Reading web results..."); break;
                        case "response.completed": completed = true; break;
                        case "response.failed": {
                            JSONObject response = event.optJSONObject("response"), error = response == null ? null : response.optJSONObject("error");
                            throw new IOException(error == null ? UNAVAILABLE : requestError(error.optString("code"), error.optString("param"), web));
                        }
                        case "error": {
                            JSONObject error = event.optJSONObject("error") == null ? event : event.optJSONObject("error");
                            throw new IOException(requestError(error.optString("code"), error.optString("param"), web));
                        }
                        default: break;
                    }
                }
                if (line == null) break;
            }
        }
        if (!completed) throw new IOException(UNAVAILABLE);
        String text = answer.toString().trim();
        if (text.isEmpty()) throw new IOException("ChatGPT returned no answer. Please retry.");
        return new ChatReply(text, sources, researched);
    }

    /**
     * The reply JSON for the pager: {answer, turn, question, sources: [{title, host}] (the valid ones
     * among the first 8), researched}, all ASCII. The answer is cut (ending "...") to the longest
     * prefix whose JSON fits PeerWire.LIMIT bytes (8192).
     */
    static JSONObject pagerReply(JSONObject reply) throws Exception {
        JSONArray sources = new JSONArray(), cited = reply.optJSONArray("sources");
        for (int i = 0; cited != null && i < Math.min(8, cited.length()); i++) {
            JSONObject source = cited.optJSONObject(i);
            String url = source == null ? "" : ChatReply.safeUrl(source.optString("url"));
            if (url.isEmpty()) continue;
            String host = Protocol.ascii(new URI(url).getHost(), 253), title = Protocol.ascii(source.optString("title"), 80);
            sources.put(new JSONObject().put("title", title.isEmpty() ? host : title).put("host", host));
        }
        String question = readable(reply.optString("question")), answer = readable(reply.optString("answer"));
        JSONObject out = new JSONObject().put("turn", reply.optString("turn"))
                .put("question", question.substring(0, Math.min(400, question.length())))
                .put("sources", sources).put("researched", reply.optBoolean("researched"));
        out.put("answer", answer);
        if (fits(out)) return out;
        // The longest answer prefix, ending "...", that fits; question (400) and 8 short sources
        // leave room for at least that.
        int low = 0, high = answer.length();
        while (low < high) {
            int mid = (low + high + 1) >>> 1;
            if (fits(out.put("answer", answer.substring(0, mid).trim() + "..."))) low = mid; else high = mid - 1;
        }
        return out.put("answer", answer.substring(0, low).trim() + "...");
    }

    private static boolean fits(JSONObject reply) { return reply.toString().getBytes(StandardCharsets.UTF_8).length <= PeerWire.LIMIT; }
}
