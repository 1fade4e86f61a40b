/*
 * Keeps a bounded table of SMS routes keyed by id and token and turns it into a versioned binary
 * form and back. add keeps the newest route last and drops the oldest once the table passes 768
 * entries. find is a direct lookup and fingerprint a linear scan. decode rebuilds the table
 * through add and rejects a wrong version, a bad count, repeated keys and leftover bytes.
 */
package com.ed.t900phone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;

/**
 * SMS routes by id and token, in insertion order; past 768 the oldest is dropped.
 */
final class SmsRoutes {
    /**
     * decode rejects any encoding whose first int is not VERSION.
     */
    private static final int CAPACITY = 768, VERSION = 0x54395331;

    static final class Route {
        final int id, token, subscription;
        final long time;
        final String address, name, body, fingerprint;

        Route(int id, int token, int subscription, long time, String address, String name,
                String body, String fingerprint) {
            this.id = id;
            this.token = token;
            this.subscription = subscription;
            this.time = time;
            this.address = address;
            this.name = name;
            this.body = body;
            this.fingerprint = fingerprint;
        }
    }

    private final LinkedHashMap<String, Route> routes = new LinkedHashMap<>();

    /**
     * Tokens print as signed decimals, so id 7 with token -3 gives "7:-3".
     */
    private static String key(int id, int token) {
        return id + ":" + token;
    }

    /** Replaces any route with the same id and token; the new one counts as the newest. */
    void add(Route route) {
        String key = key(route.id, route.token);
        // put alone keeps an existing key's old position, so the remove is what moves a replaced
        // route to the newest end.
        routes.remove(key);
        routes.put(key, route);
        while (routes.size() > CAPACITY) routes.remove(routes.keySet().iterator().next());
    }

    Route find(int id, int token) {
        return routes.get(key(id, token));
    }

    Route fingerprint(String fingerprint) {
        // Scans in insertion order, so the oldest route with that fingerprint wins.
        for (Route route : routes.values()) if (route.fingerprint.equals(fingerprint)) return route;
        return null;
    }

    byte[] encode() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: version, count, then per route three ints, a long and four writeUTF strings; a
        // null string or one over 65535 encoded bytes makes writing fail.
        out.writeInt(VERSION);
        out.writeInt(routes.size());
        for (Route r : routes.values()) {
            out.writeInt(r.id);
            out.writeInt(r.token);
            out.writeInt(r.subscription);
            out.writeLong(r.time);
            out.writeUTF(r.address);
            out.writeUTF(r.name);
            out.writeUTF(r.body);
            out.writeUTF(r.fingerprint);
        }
        out.flush();
        return bytes.toByteArray();
    }

    static SmsRoutes decode(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        if (in.readInt() != VERSION) throw new IOException("SMS routes version");
        int count = in.readInt();
        // A count above CAPACITY cannot come from encode, because add never leaves more than
        // CAPACITY routes.
        if (count < 0 || count > CAPACITY) throw new IOException("SMS routes count");
        SmsRoutes table = new SmsRoutes();
        for (int i = 0; i < count; i++) {
            Route route = new Route(in.readInt(), in.readInt(), in.readInt(), in.readLong(),
                    in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF());
            // encode never writes the same id and token twice, so a repeat marks corrupt data.
            if (table.find(route.id, route.token) != null) throw new IOException("Duplicate SMS route");
            table.add(route);
        }
        // On a ByteArrayInputStream, available() is exactly the number of unread bytes.
        if (in.available() != 0) throw new IOException("Trailing SMS routes");
        return table;
    }
}
