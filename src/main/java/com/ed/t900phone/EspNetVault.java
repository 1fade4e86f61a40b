package com.ed.t900phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals text stored on the phone: AES-256-GCM with the purpose as associated data, so a value
 * cannot be moved to another purpose. Text form: Base64 (no wrap) of IV (12 bytes) + ciphertext +
 * tag (16 bytes). The key is the app's own, made once and kept in private preferences.
 */
final class EspNetVault {
    static String seal(String plain, String purpose) throws GeneralSecurityException {
        byte[] iv = EspNetCrypto.random(12);
        byte[] box = cipher(Cipher.ENCRYPT_MODE, iv, purpose).doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(ByteBuffer.allocate(12 + box.length).put(iv).put(box).array(), Base64.NO_WRAP);
    }

    static String open(String sealed, String purpose) throws GeneralSecurityException {
        byte[] data;
        try { data = Base64.decode(sealed, Base64.NO_WRAP); } catch (IllegalArgumentException e) { throw new AEADBadTagException("Sealed text is not Base64"); }
        if (data.length < 12 + 16) throw new AEADBadTagException("Sealed text is too short");
        byte[] iv = new byte[12]; System.arraycopy(data, 0, iv, 0, 12);
        return new String(cipher(Cipher.DECRYPT_MODE, iv, purpose).doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, byte[] iv, String purpose) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key(), "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(purpose.getBytes(StandardCharsets.UTF_8));
        return cipher;
    }

    /**
     * The 32-byte key in preferences "espnet-vault" (key "key", Base64), kept apart from the
     * "espnet" preferences that sign-out clears. Made on first use; a failed commit throws so
     * nothing is sealed under a key that would be lost.
     */
    private static synchronized byte[] key() throws GeneralSecurityException {
        SharedPreferences prefs = application().getSharedPreferences("espnet-vault", Context.MODE_PRIVATE);
        String stored = prefs.getString("key", null);
        if (stored != null) return Base64.decode(stored, Base64.NO_WRAP);
        byte[] key = EspNetCrypto.random(32);
        if (!prefs.edit().putString("key", Base64.encodeToString(key, Base64.NO_WRAP)).commit()) throw new GeneralSecurityException("Could not save the vault key");
        return key;
    }

    /** Callers pass no Context, so the process's application is looked up from the framework. */
    private static Context application() throws GeneralSecurityException {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null) return (Context) app;
        } catch (ReflectiveOperationException ignored) { }
        throw new GeneralSecurityException("Vault storage unavailable");
    }
}
