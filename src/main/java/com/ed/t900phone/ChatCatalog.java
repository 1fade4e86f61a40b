/*
 * Streams a JSON object and collects slug and display_name pairs from its models array, keeping
 * entries whose visibility is list and whose slug and label are each 1 to 200 characters. Input is
 * capped at 32 MiB and 512 entries, and a missing or repeated models field is an error.
 */
package com.ed.t900phone;

import android.util.JsonReader;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bounded parser for the model catalog. */
final class ChatCatalog {
    static JSONArray read(java.io.InputStream body) throws Exception {
        // 33554432 bytes is 32 MiB; it is an array so both read overrides can decrement it.
        final int[] bytesLeft = {33554432};
        java.io.InputStream capped = new java.io.FilterInputStream(body) {
            @Override public int read() throws java.io.IOException {
                int value = super.read();
                if (value != -1 && --bytesLeft[0] < 0) {
                    throw new java.io.IOException("Model catalog too large");
                }
                return value;
            }
            @Override public int read(byte[] buffer, int offset, int count)
                    throws java.io.IOException {
                // Asks for at most the remaining budget but never 0 bytes, so once the budget is
                // spent one more byte is read, pushes it below zero and raises the error; at end
                // of stream -1 comes back and nothing is charged.
                int allowed = Math.min(count, Math.max(1, bytesLeft[0]));
                int value = in.read(buffer, offset, allowed);
                if (value > 0 && (bytesLeft[0] -= value) < 0) {
                    throw new java.io.IOException("Model catalog too large");
                }
                return value;
            }
        };
        JSONArray models = new JSONArray();
        try (JsonReader reader = new JsonReader(new InputStreamReader(capped, StandardCharsets.UTF_8))) {
            reader.beginObject();
            boolean sawModels = false;
            while (reader.hasNext()) {
                String field = reader.nextName();
                if (!field.equals("models")) { reader.skipValue(); continue; }
                if (sawModels) throw new java.io.IOException("Duplicate model catalog");
                reader.beginArray();
                int seen = 0;
                while (reader.hasNext()) {
                    // Overflow aborts the whole read instead of truncating the list.
                    if (++seen > 512) throw new java.io.IOException("Too many models");
                    String slug = "", label = "", visibility = "";
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String key = reader.nextName();
                        if (key.equals("slug")) slug = reader.nextString();
                        else if (key.equals("display_name")) label = reader.nextString();
                        else if (key.equals("visibility")) visibility = reader.nextString();
                        else reader.skipValue();
                    }
                    reader.endObject();
                    if (visibility.equals("list") && !slug.isEmpty() &&
                            slug.length() <= 200 && !label.isEmpty() && label.length() <= 200) {
                        models.put(new JSONObject().put("slug", slug).put("display_name", label));
                    }
                }
                reader.endArray();
                sawModels = true;
            }
            reader.endObject();
            // An empty models array is accepted and yields an empty list; only a missing field
            // fails.
            if (!sawModels) throw new java.io.IOException("No model catalog returned");
        }
        return models;
    }
}
