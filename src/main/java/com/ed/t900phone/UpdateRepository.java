/*
 * Fetches a signed update manifest for one device and downloads the artifact it names into the
 * cache. check reads at most 1536 bytes of the manifest and builds a Release, whose constructor
 * verifies the signature and every field. check then compares the release number and hash with
 * those stored per device in the "ota" preferences, and stores the new ones before returning.
 * download fetches Release.path into a ".part" file, checks its length and SHA-256 through
 * verified, then renames it to its hash-named file. Every request goes through connection, which
 * accepts only paths under "/v2/updates/" on ORIGIN and turns off redirects.
 */
package com.ed.t900phone;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class UpdateRepository {
    static final String ORIGIN = "https://api.updates.example";

    /**
     * A Release can only be built from a manifest that passed every check, because the constructor
     * throws SecurityException on any broken rule; envelope keeps the raw bytes as received.
     */
    static final class Release {
        final byte[] envelope;
        final String target;
        final String version;
        final String hash;
        final String path;
        final int number;
        final int size;
        final boolean required;

        Release(byte[] data, String selected) throws Exception {
            // The same 1536-byte cap as check, so a Release built directly is bounded too.
            if (data.length > 1536) throw new SecurityException("Manifest too large");
            envelope = data;
            JSONObject signed = new JSONObject(new String(data, StandardCharsets.UTF_8));
            // verify returns the decoded payload only when the signature matches, so every field
            // below comes from signed content, never from the outer envelope.
            byte[] body = UpdateSignature.verify(signed.getString("payload"), signed.getString("signature"), UpdateTrust.PUBLIC_KEY);
            JSONObject object = new JSONObject(new String(body, StandardCharsets.UTF_8));
            target = object.getString("target");
            version = object.getString("version");
            hash = object.getString("sha256");
            path = object.getString("path");
            long release = object.getLong("release");
            long size = object.getLong("size");
            // The target must match the requested device. The release must fit in an int for the
            // cast below. The size limit is 6,553,600 bytes for supported pager models and
            // 83,886,080 for "android". The required field must be a JSON boolean, because
            // getBoolean would also accept the string "true".
            if (object.getInt("schema") != 1 || !target.equals(selected) || (!PagerModel.supported(target) && !target.equals("android")) || release < 1 || release > Integer.MAX_VALUE || size < 1 || size > (PagerModel.supported(target) ? 6_553_600L : 83_886_080L) || !(object.get("required") instanceof Boolean)) {
                throw new SecurityException("Wrong update target or size");
            }
            // The path is derived from the hash; for a pager target with hash h it must be exactly
            // "/v2/updates/artifacts/h.bin".
            if (!version.matches("[0-9a-z.-]{1,23}") || !hash.matches("[0-9a-f]{64}") || !path.equals("/v2/updates/artifacts/" + hash + (PagerModel.supported(target) ? ".bin" : ".apk"))) {
                throw new SecurityException("Invalid update metadata");
            }
            // The range checks above keep both casts lossless.
            number = (int) release;
            this.size = (int) size;
            required = object.getBoolean("required");
        }
    }

    /**
     * download calls this after each written block with a value from 0 to 100.
     */
    interface Progress {
        void update(int percent);
    }

    /**
     * Only builds the connection; nothing is sent until a response is requested. With redirects
     * off, a 3xx response fails the callers' status checks. Identity encoding keeps the
     * Content-Length equal to the raw byte count that download compares.
     */
    static HttpsURLConnection connection(String path) throws Exception {
        if (!path.startsWith("/v2/updates/")) throw new SecurityException("Invalid update path");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(20_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    /**
     * Returns null on 404, meaning no release is published for this device. Any other status
     * except 200 raises IOException.
     */
    static Release check(Context context, String device) throws Exception {
        if (!PagerModel.supported(device) && !device.equals("android")) throw new SecurityException("Unknown device");
        HttpsURLConnection connection = connection("/v2/updates/stable/" + device + ".json");
        try {
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) return null;
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("Update service unavailable (" + code + ")");
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] block = new byte[256];
                for (int count; (count = input.read(block)) != -1; ) {
                    // The check runs before writing: with 1400 bytes buffered, a 256-byte read
                    // gives 1656, which is over 1536, so it throws.
                    if (data.size() + count > 1536) throw new IOException("Manifest too large");
                    data.write(block, 0, count);
                }
            }
            Release result = new Release(data.toByteArray(), device);
            SharedPreferences preferences = context.getSharedPreferences("ota", Context.MODE_PRIVATE);
            // A default of 0 and an empty hash mean no release has been recorded for this device
            // yet.
            int saved = preferences.getInt(device + "-highest", 0);
            String savedHash = preferences.getString(device + "-hash", "");
            // Reject rollbacks and a different artifact published under an already seen release number.
            if (result.number < saved || (result.number == saved && !savedHash.isEmpty() && !savedHash.equals(result.hash))) {
                throw new SecurityException("Older or reused release rejected");
            }
            // commit writes synchronously and reports failure. The number is recorded before any
            // download, so later manifests with a lower number are rejected even if this download
            // never happens.
            if (!preferences.edit().putInt(device + "-highest", result.number).putString(device + "-hash", result.hash).commit()) {
                throw new IOException("Cannot save update metadata");
            }
            return result;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A missing file or a wrong length returns false without hashing. The comparison is against
     * lowercase hex, which the manifest pattern requires.
     */
    static boolean verified(File file, Release release) throws Exception {
        if (!file.isFile() || file.length() != release.size) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] block = new byte[8192];
            for (int count; (count = input.read(block)) != -1; ) digest.update(block, 0, count);
        }
        return release.hash.equals(UpdateSignature.hex(digest.digest()));
    }

    static File download(Context context, Release release, Progress progress) throws Exception {
        File directory = new File(context.getCacheDir(), "updates");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create update cache");
        // Named by hash, so a previously verified file is returned below with no network request.
        File destination = new File(directory, release.hash + (PagerModel.supported(release.target) ? ".bin" : ".apk"));
        if (verified(destination, release)) return destination;
        File temp = new File(directory, destination.getName() + ".part");
        HttpsURLConnection connection = connection(release.path);
        try {
            // A length of -1, meaning unknown, also fails this check.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || connection.getContentLengthLong() != release.size) {
                throw new IOException("Update length mismatch");
            }
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(temp)) {
                byte[] block = new byte[8192];
                int total = 0;
                for (int count; (count = input.read(block)) != -1; ) {
                    total += count;
                    // Checked before writing, so the file never grows past the signed size: with
                    // size 10,000, two 8192-byte blocks reach 16,384 and throw.
                    if (total > release.size) throw new IOException("Update exceeds signed size");
                    output.write(block, 0, count);
                    // The long multiply avoids overflow: 83,886,080 × 100 is larger than
                    // Integer.MAX_VALUE.
                    progress.update((int) (total * 100L / release.size));
                }
                // Forces the bytes to storage before they are hashed and renamed.
                output.getFD().sync();
            }
            if (!verified(temp, release)) throw new SecurityException("Downloaded update failed verification");
            // After a successful rename the temp file no longer exists, so the finally block only
            // deletes leftovers from a failure.
            if (!temp.renameTo(destination)) throw new IOException("Cannot save update");
            return destination;
        } finally {
            connection.disconnect();
            if (temp.exists()) temp.delete();
        }
    }
}
