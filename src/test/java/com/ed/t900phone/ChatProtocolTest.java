/*
 * Tests the sign-in and streamed-reply helpers of ChatProtocol and ChatReply without any network.
 * The token test makes a fresh RSA key pair, publishes its public half as a one-entry JWKS, and
 * signs RS256 ID tokens with the private half, so identity must accept the good token and refuse
 * every altered one. The stream tests build server-sent-event text in memory and pass it to
 * streamReply, which returns the answer, sources and research flag and reports progress through a
 * callback. The last two tests pin URL filtering and the PKCE challenge derivation.
 */
package com.ed.t900phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatProtocolTest {
    private static final String CLIENT = "oaiapp_test", NONCE = "n0nce";

    /**
     * Encodes the UTF-8 bytes with ChatProtocol.b64, the same encoding used for the token parts
     * and the JWKS numbers.
     */
    private static String b64(String s) { return ChatProtocol.b64(s.getBytes(StandardCharsets.UTF_8)); }

    /**
     * toByteArray is two's complement, so a positive number whose top bit is set gets an extra
     * leading zero byte; JWKS n and e are unsigned big-endian, so that byte is dropped, e.g. 257
     * bytes for a 2048-bit modulus become 256.
     */
    private static String unsigned(BigInteger v) {
        byte[] b = v.toByteArray();
        return ChatProtocol.b64(b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b);
    }

    /**
     * Builds a compact JWS: base64 header and claims joined by a dot, signed with SHA256withRSA
     * over the ASCII bytes of that string, and the signature appended as the third part. The kid
     * chooses whether the key is found in the JWKS.
     */
    private static String token(KeyPair keys, String kid, JSONObject claims) throws Exception {
        String signed = b64(new JSONObject().put("alg", "RS256").put("typ", "JWT").put("kid", kid).toString()) + "." + b64(claims.toString());
        Signature s = Signature.getInstance("SHA256withRSA"); s.initSign(keys.getPrivate());
        s.update(signed.getBytes(StandardCharsets.US_ASCII));
        return signed + "." + ChatProtocol.b64(s.sign());
    }

    /**
     * Claims that pass every check: the expected issuer, an audience array that contains CLIENT
     * among others, the expected nonce, expiry 600 s after now and issue time 5 s before it. Each
     * bad token below changes exactly one of these.
     */
    private static JSONObject claims(long now) throws Exception {
        return new JSONObject().put("iss", "https://auth.openai.com").put("aud", new JSONArray().put("other").put(CLIENT))
                .put("nonce", NONCE).put("exp", now + 600).put("iat", now - 5).put("sub", "user-1").put("email", "a@b.c");
    }

    @Test public void idTokenVerifiesAgainstJwksAndBadTokensAreRefused() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA"); g.initialize(2048);
        KeyPair keys = g.generateKeyPair(); RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
        JSONObject jwks = new JSONObject().put("keys", new JSONArray().put(new JSONObject().put("kid", "k1").put("kty", "RSA")
                .put("alg", "RS256").put("n", unsigned(pub.getModulus())).put("e", unsigned(pub.getPublicExponent()))));
        // The time is passed into identity instead of read from the clock, so an exp of now - 1 is
        // expired on every run.
        long now = 1_700_000_000L;
        String good = token(keys, "k1", claims(now)), parts[] = good.split("\\.");
        JSONObject got = ChatProtocol.identity(good, jwks, CLIENT, NONCE, now);
        assertEquals("user-1", got.getString("sub"));
        assertEquals("a@b.c", got.getString("email"));
        // One change per entry: another nonce, an audience string without CLIENT, another issuer,
        // expiry one second past, a kid missing from the JWKS, and the good header and signature
        // wrapped around a payload with a different sub, so the signature no longer matches.
        String[] bad = {
            token(keys, "k1", claims(now).put("nonce", "other")),
            token(keys, "k1", claims(now).put("aud", "someone_else")),
            token(keys, "k1", claims(now).put("iss", "https://evil.example")),
            token(keys, "k1", claims(now).put("exp", now - 1)),
            token(keys, "k9", claims(now)),
            parts[0] + "." + b64(claims(now).put("sub", "user-2").toString()) + "." + parts[2],
        };
        for (String t : bad) {
            // Every refusal must be a SecurityException carrying the same user-facing message,
            // whichever check failed.
            try { ChatProtocol.identity(t, jwks, CLIENT, NONCE, now); fail("accepted " + t); }
            catch (SecurityException e) { assertEquals("Could not verify ChatGPT sign-in. Please try again.", e.getMessage()); }
        }
    }

    /**
     * Writes each event as one SSE record: an event line with the JSON type, a data line with the
     * whole JSON, and a blank line closing the record.
     */
    private static String sse(JSONObject... events) {
        StringBuilder s = new StringBuilder();
        for (JSONObject e : events) s.append("event: ").append(e.optString("type")).append("\ndata: ").append(e).append("\n\n");
        return s.toString();
    }

    private static JSONObject ev(String type) throws Exception { return new JSONObject().put("type", type); }

    private static JSONObject cite(String url, String title) throws Exception {
        return ev("response.output_text.annotation.added").put("annotation",
                new JSONObject().put("type", "url_citation").put("url", url).put("title", title));
    }

    /**
     * progress::add collects each progress message in order, and web says whether web research is
     * on for this reply.
     */
    private static ChatReply read(String stream, List<String> progress, boolean web) throws Exception {
        return ChatProtocol.streamReply(new ByteArrayInputStream(stream.getBytes(StandardCharsets.UTF_8)), progress::add, web);
    }

    @Test public void responsesStreamGivesAnswerSourcesAndProgress() throws Exception {
        List<String> progress = new ArrayList<>();
        // Three web-search stages, then text deltas around three citations: a first one, the same
        // URL with another title, and a javascript: URL; the stream then completes and ends with a
        // [DONE] line.
        ChatReply reply = read(sse(ev("response.created"), ev("response.web_search_call.in_progress"),
                ev("response.web_search_call.searching"), ev("response.web_search_call.completed"),
                ev("response.output_text.delta").put("delta", "Paris is "),
                cite("https://en.wikipedia.org/wiki/Paris", "Paris - Wikipedia"),
                cite("https://en.wikipedia.org/wiki/Paris", "again"), cite("javascript:alert(1)", "x"),
                ev("response.output_text.delta").put("delta", "the capital."), ev("response.completed"))
                + "data: [DONE]\n\n", progress, true);
        assertEquals("Paris is the capital.", reply.answer);
        assertTrue(reply.researched);
        // One source only: the repeated URL keeps its first title, and the javascript: URL is
        // dropped.
        assertEquals(1, reply.sources.length());
        assertEquals("https://en.wikipedia.org/wiki/Paris", reply.sources.getJSONObject(0).getString("url"));
        assertEquals("Paris - Wikipedia", reply.sources.getJSONObject(0).getString("title"));
        // One message per web_search_call stage; response.created and the text events add none.
        assertEquals(Arrays.asList("Starting web research...", "Searching the web...", "Reading web results..."), progress);
    }

    @Test public void failedErrorEmptyAndCutStreamsThrowReadableMessages() throws Exception {
        JSONObject delta = ev("response.output_text.delta").put("delta", "partial");
        // Each pair is a stream and the IOException message it must cause: a failed response with
        // a rate-limit code, an error event about the tools parameter, a reply whose only text is
        // whitespace, and a stream that stops after a delta without completing.
        String[][] cases = {
            {sse(delta, ev("response.failed").put("response", new JSONObject().put("error",
                    new JSONObject().put("code", "rate_limit_exceeded")))), "ChatGPT usage limit reached. Try again later."},
            {sse(ev("error").put("code", "invalid_value").put("param", "tools[0]").put("message", "no")),
                    "Web research is not available for this model or account. Turn it off or choose another model."},
            {sse(ev("response.output_text.delta").put("delta", "  "), ev("response.completed")), "ChatGPT returned no answer. Please retry."},
            {sse(delta), "ChatGPT unavailable. Please retry."},
        };
        for (String[] c : cases) {
            try { read(c[0], new ArrayList<>(), true); fail("no error for " + c[0]); }
            catch (IOException e) { assertEquals(c[1], e.getMessage()); }
        }
    }

    @Test public void safeUrlKeepsOnlyPlainWebAddresses() {
        String good = "https://example.com/a?b=1";
        assertEquals(good, ChatReply.safeUrl(good));
        StringBuilder longUrl = new StringBuilder("https://example.com/");
        while (longUrl.length() <= 2048) longUrl.append('a');
        // Non-web schemes, embedded credentials, a missing host, a relative path and the over-long
        // URL must each come back as the empty string.
        for (String u : new String[] {"javascript:alert(1)", "ftp://example.com/f", "https://user:pw@example.com/",
                "https:///path", "/relative", longUrl.toString()})
            assertEquals(u, "", ChatReply.safeUrl(u));
    }

    @Test public void pkceChallengeMatchesRfc7636Example() throws Exception {
        // The verifier and challenge from RFC 7636: the challenge is the unpadded base64url
        // SHA-256 of the verifier.
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM",
                ChatProtocol.challenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"));
    }
}
