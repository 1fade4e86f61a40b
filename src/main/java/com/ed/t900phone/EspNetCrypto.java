package com.ed.t900phone;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * End-to-end crypto between the paired phone and pager; the relay only sees envelopes
 * {pair, key, seq, created, expires, box}.
 *
 * fields(a, b, ...) = for each text: its UTF-8 length as a 4-byte little-endian int, then the
 * bytes (numbers as decimal text).
 * Box key per direction = HMAC-SHA256(root, fields(direction, username, pair)).
 * Item key = hex(HMAC-SHA256(HMAC-SHA256(root, fields("key", username, pair)), UTF-8 of
 * EspNetWire.key(frame))), so the relay can replace an item without learning which it is.
 * IV = first 4 bytes of SHA-256(UTF-8 direction), then seq as an 8-byte little-endian long.
 * AAD = fields(direction, pair, key, seq, created, expires).
 * box = Base64 (standard, padded) of AES-256-GCM ciphertext + 16-byte tag.
 */
final class EspNetCrypto {
    private static final SecureRandom RANDOM = new SecureRandom();
    final String pair;
    private final String username;
    private final byte[] root;

    EspNetCrypto(String username, String pairHex, byte[] root32) {
        this.username = username; this.pair = pairHex; this.root = root32.clone();
    }

    JSONObject seal(byte[] frame, String direction, long seq, long created, long expires) throws GeneralSecurityException, JSONException {
        String item = EspNetWire.key(frame);
        // Only frames the relay carries have a key; EspNet seals nothing else.
        if (item == null) throw new IllegalArgumentException("The relay does not carry this frame");
        String key = hex(hmac(hmac(root, fields("key", username, pair)), item.getBytes(StandardCharsets.UTF_8)));
        byte[] box = cipher(Cipher.ENCRYPT_MODE, direction, key, seq, created, expires).doFinal(frame);
        return new JSONObject().put("pair", pair).put("key", key).put("seq", seq).put("created", created)
                .put("expires", expires).put("box", Base64.getEncoder().encodeToString(box));
    }

    /** Throws on another pair, an expired envelope (now after expires), or any changed field. */
    byte[] open(JSONObject envelope, String direction, long nowSeconds) throws GeneralSecurityException {
        if (!pair.equals(envelope.optString("pair"))) throw new GeneralSecurityException("Envelope for another pair");
        long seq = envelope.optLong("seq"), created = envelope.optLong("created"), expires = envelope.optLong("expires");
        if (nowSeconds > expires) throw new GeneralSecurityException("Envelope expired");
        byte[] box;
        try { box = Base64.getDecoder().decode(envelope.optString("box")); } catch (IllegalArgumentException e) { throw new AEADBadTagException("Box is not Base64"); }
        if (box.length < 16) throw new AEADBadTagException("Box is too short");
        return cipher(Cipher.DECRYPT_MODE, direction, envelope.optString("key"), seq, created, expires).doFinal(box);
    }

    private Cipher cipher(int mode, String direction, String key, long seq, long created, long expires) throws GeneralSecurityException {
        byte[] iv = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .put(MessageDigest.getInstance("SHA-256").digest(direction.getBytes(StandardCharsets.UTF_8)), 0, 4).putLong(seq).array();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(hmac(root, fields(direction, username, pair)), "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(fields(direction, pair, key, Long.toString(seq), Long.toString(created), Long.toString(expires)));
        return cipher;
    }

    private static byte[] fields(String... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String part : parts) {
            byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
            out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length).array(), 0, 4);
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    static String hex(byte[] data) {
        return UpdateSignature.hex(data);
    }

    static byte[] unhex(String text) {
        if (text.length() % 2 != 0) throw new IllegalArgumentException("Invalid hex");
        byte[] out = new byte[text.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(text.charAt(2 * i), 16), low = Character.digit(text.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) throw new IllegalArgumentException("Invalid hex");
            out[i] = (byte) (high << 4 | low);
        }
        return out;
    }

    static byte[] random(int length) {
        byte[] out = new byte[length]; RANDOM.nextBytes(out);
        return out;
    }
}
