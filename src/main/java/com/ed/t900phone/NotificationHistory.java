/*
 * Keeps the closed notification fingerprints in insertion order, capped at 1024 with the oldest
 * dropped first, and converts the set to and from a versioned binary form.
 */
package com.ed.t900phone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashSet;

final class NotificationHistory {
    static final int CAPACITY = 1024;
    private static final int VERSION = 0x54394E31;
    private final LinkedHashSet<String> closed = new LinkedHashSet<>();

    boolean contains(String fingerprint) {
        return closed.contains(fingerprint);
    }

    void close(String fingerprint) {
        // Only 64 lowercase hex characters are accepted. Re-adding a known fingerprint leaves its
        // old place in the set, so it is not refreshed against eviction.
        if (fingerprint == null || !fingerprint.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException();
        }
        closed.add(fingerprint);
        while (closed.size() > CAPACITY) closed.remove(closed.iterator().next());
    }

    byte[] encode() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: version int, count int, then one writeUTF string per fingerprint, oldest first.
        out.writeInt(VERSION);
        out.writeInt(closed.size());
        for (String fingerprint : closed) out.writeUTF(fingerprint);
        out.flush();
        return bytes.toByteArray();
    }

    static NotificationHistory decode(byte[] value) throws IOException {
        // writeUTF stores each 64-character ASCII fingerprint in 66 bytes (2-byte length plus 64),
        // so a full history is 8 + 1024 × 66 = 67592 bytes; anything larger is rejected before
        // parsing.
        if (value.length > Integer.BYTES * 2 + CAPACITY * 66) throw new IOException();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(value));
        if (in.readInt() != VERSION) throw new IOException();
        int count = in.readInt();
        if (count < 0 || count > CAPACITY) throw new IOException();
        NotificationHistory history = new NotificationHistory();
        for (int i = 0; i < count; i++) {
            try {
                String fingerprint = in.readUTF();
                // Duplicates, invalid strings and trailing bytes all surface as IOException, so a
                // malformed blob fails as a whole.
                if (history.contains(fingerprint)) throw new IOException();
                history.close(fingerprint);
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
        }
        if (in.available() != 0) throw new IOException();
        return history;
    }
}
