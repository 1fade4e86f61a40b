/*
 * Keeps a bounded, insertion-ordered record of delivered messages, keyed by id and token, noting
 * whether each is read and which read event still has to be reported. New entries are added by
 * track, and once there are more than 768 the oldest is dropped. mark sets an entry read once and
 * stores its source as pending until acknowledge clears it; clear marks every entry sharing a
 * notification hash. encode and decode save the state as a stream of typed fields behind a magic
 * value, and decode checks every rule the methods keep.
 */
package com.ed.t900phone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

final class ReadState {
    static final int CAPACITY = 768, SMS = 1, CLEARED = 2;

    /**
     * The notification is a 64-character hash as produced by hash, the body is empty or such a
     * hash, and the number has at most 32 characters.
     */
    static final class Entry {
        final int id, token;
        final long time;
        final String notification, number, body;
        boolean read;
        /**
         * Zero means nothing to report; otherwise it holds the source passed to mark.
         */
        int pending;

        Entry(int id, int token, long time, String notification, String number, String body) {
            if (id == 0 || token == 0 || time <= 0 || notification.length() != 64 || number.length() > 32
                    || (!body.isEmpty() && body.length() != 64))
                throw new IllegalArgumentException("Invalid read state");
            this.id = id;
            this.token = token;
            this.time = time;
            this.notification = notification;
            this.number = number;
            this.body = body;
        }
    }

    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();

    static String key(int id, int token) {
        return id + ":" + token;
    }

    /**
     * Produces 64 lowercase hex characters, the length that Entry requires.
     */
    static String hash(String value) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)))
                out.append(String.format("%02x", b & 0xFF));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String bodyHash(String body) {
        // CRLF becomes LF first, so the same text hashes alike whichever line endings it arrived
        // with.
        return hash(body.replace("\r\n", "\n"));
    }

    boolean track(Entry entry) {
        String key = key(entry.id, entry.token);
        if (entries.containsKey(key)) return false;
        entries.put(key, entry);
        while (entries.size() > CAPACITY) entries.remove(entries.keySet().iterator().next());
        return true;
    }

    List<Entry> all() {
        return new ArrayList<>(entries.values());
    }

    boolean mark(int id, int token, int source) {
        Entry entry = entries.get(key(id, token));
        // Only the first mark counts, so a later source cannot replace the pending one.
        if (entry == null || entry.read) return false;
        entry.read = true;
        entry.pending = source;
        return true;
    }

    boolean clear(String notification) {
        boolean changed = false;
        for (Entry entry : entries.values())
            if (entry.notification.equals(notification)) changed |= mark(entry.id, entry.token, CLEARED);
        return changed;
    }

    boolean acknowledge(int id, int token) {
        Entry entry = entries.get(key(id, token));
        if (entry == null || entry.pending == 0) return false;
        entry.pending = 0;
        return true;
    }

    byte[] encode() throws IOException {
        ByteArrayOutputStream storage = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(storage);
        // The decoder checks this magic value before reading any entries.
        out.writeInt(0x54395231);
        out.writeInt(entries.size());
        for (Entry e : entries.values()) {
            out.writeInt(e.id);
            out.writeInt(e.token);
            out.writeLong(e.time);
            out.writeUTF(e.notification);
            out.writeUTF(e.number);
            out.writeUTF(e.body);
            out.writeBoolean(e.read);
            out.writeByte(e.pending);
        }
        out.flush();
        return storage.toByteArray();
    }

    static ReadState decode(byte[] data) throws IOException {
        // The size cap is applied before any parsing.
        if (data.length > 256 * 1024) throw new IOException("Read state too large");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        if (in.readInt() != 0x54395231) throw new IOException("Read state version");
        int count = in.readInt();
        if (count < 0 || count > CAPACITY) throw new IOException("Read state count");
        ReadState state = new ReadState();
        for (int i = 0; i < count; i++) {
            Entry e;
            try {
                e = new Entry(in.readInt(), in.readInt(), in.readLong(), in.readUTF(), in.readUTF(),
                        in.readUTF());
                e.read = in.readBoolean();
                e.pending = in.readUnsignedByte();
            } catch (IllegalArgumentException bad) {
                throw new IOException(bad);
            }
            // Rejects pending values above CLEARED, pending on an unread entry, and duplicate
            // keys, because track returns false for a key it already holds.
            if (e.pending > CLEARED || (!e.read && e.pending != 0)
                    || !state.track(e)) throw new IOException("Invalid read state");
        }
        // Any bytes after the last entry make the data invalid.
        if (in.available() != 0) throw new IOException("Trailing read state");
        return state;
    }
}
