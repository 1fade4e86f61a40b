/*
 * Checks a P-256 ECDSA signature over a Base64 manifest payload before returning it, and converts
 * digests to the lowercase hex used for artifact hashes.
 */
package com.ed.t900phone;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

final class UpdateSignature {
    // NIST P-256, SHA-256, ASN.1 DER signatures.
    static byte[] verify(String encodedPayload, String encodedSignature, String encodedKey) throws Exception {
        // Null and overlong encoded strings are rejected before decoding; malformed Base64 makes
        // decode throw IllegalArgumentException.
        if (encodedPayload == null || encodedPayload.length() > 1100 || encodedSignature == null || encodedSignature.length() > 104) {
            throw new SecurityException("Invalid update signature");
        }
        byte[] payload = Base64.getDecoder().decode(encodedPayload);
        byte[] signature = Base64.getDecoder().decode(encodedSignature);
        if (payload.length == 0 || payload.length > 824) throw new SecurityException("Invalid manifest size");
        // A payload containing a zero byte is rejected before it is used as text.
        for (byte value : payload) if (value == 0) throw new SecurityException("Invalid manifest text");
        KeyFactory keyFactory = KeyFactory.getInstance("EC");
        PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(encodedKey)));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(payload);
        // The payload is returned only after this succeeds.
        if (!verifier.verify(signature)) throw new SecurityException("Update signature rejected");
        return payload;
    }

    static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        // Masking with 0xff turns a signed byte into 0–255, so -1 becomes "ff". Locale.ROOT keeps
        // the output ASCII.
        for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return value.toString();
    }
}
