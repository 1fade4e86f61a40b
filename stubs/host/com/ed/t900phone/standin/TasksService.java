// Stand-in for the Google Tasks REST API at tasks.googleapis.com, default list only, in memory:
// GET /tasks/v1/lists/@default/tasks (dueMin inclusive, dueMax exclusive, showCompleted,
// showHidden, maxResults, pageToken) and POST of the same path (insert). Any non-empty Bearer
// token is accepted and recorded.
package com.ed.t900phone.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores tasks and serves them as JSON; both POST and test setup build them through add, and GET
 * filters them in list order. Unlike the Google Tasks API, these tasks carry no etag, selfLink or
 * position, the list response has no etag, and nextPageToken is just the decimal index of the
 * first item on the next page.
 */
public final class TasksService implements HttpHandler {
    private static final String PATH = "/tasks/v1/lists/@default/tasks";
    private final List<JSONObject> items = Collections.synchronizedList(new ArrayList<>());
    private final List<String> tokens = Collections.synchronizedList(new ArrayList<>());

    /** The stored tasks in list order ({id, title, notes, due, status, ...}); tests may add to it. */
    public List<JSONObject> items() { return items; }
    /** Every Bearer token presented, in order. */
    public List<String> tokens() { return tokens; }

    /** Stores a task as insert does and returns it (due is kept as its date at 00:00:00.000Z). */
    public JSONObject add(String title, String notes, String due, String status) throws Exception {
        JSONObject task = new JSONObject().put("kind", "tasks#task").put("id", UUID.randomUUID().toString().replace("-", ""))
                .put("title", title).put("status", status == null ? "needsAction" : status)
                .put("updated", DateTimeFormatter.ISO_INSTANT.format(Instant.now().truncatedTo(ChronoUnit.MILLIS)));
        if (notes != null) task.put("notes", notes);
        // Google keeps only the date of a due time.
        if (due != null) task.put("due", OffsetDateTime.parse(due).toLocalDate() + "T00:00:00.000Z");
        if ("completed".equals(task.getString("status"))) task.put("completed", task.getString("updated"));
        items.add(task);
        return task;
    }

    @Override public void handle(HttpExchange x) throws IOException {
        if (!PATH.equals(x.getRequestURI().getPath())) { error(x, 404, "Not Found", "NOT_FOUND"); return; }
        String token = Services.bearer(x);
        if (token.isEmpty()) { error(x, 401, "Request is missing required authentication credential.", "UNAUTHENTICATED"); return; }
        tokens.add(token);
        try {
            if ("POST".equals(x.getRequestMethod())) {
                JSONObject b = new JSONObject(new String(Services.body(x), StandardCharsets.UTF_8));
                Services.json(x, 200, add(b.optString("title"), b.has("notes") ? b.getString("notes") : null,
                        b.has("due") ? b.getString("due") : null, b.has("status") ? b.getString("status") : null));
            } else if ("GET".equals(x.getRequestMethod())) {
                Map<String, String> q = Services.form(x.getRequestURI().getRawQuery());
                Instant min = q.containsKey("dueMin") ? OffsetDateTime.parse(q.get("dueMin")).toInstant() : null;
                Instant max = q.containsKey("dueMax") ? OffsetDateTime.parse(q.get("dueMax")).toInstant() : null;
                boolean completed = !"false".equals(q.get("showCompleted")), hidden = "true".equals(q.get("showHidden"));
                int limit = Math.max(1, Math.min(100, Integer.parseInt(q.getOrDefault("maxResults", "20"))));
                int from = Integer.parseInt(q.getOrDefault("pageToken", "0"));
                List<JSONObject> found = new ArrayList<>();
                synchronized (items) {
                    for (JSONObject t : items) {
                        Instant due = t.has("due") ? OffsetDateTime.parse(t.getString("due")).toInstant() : null;
                        if ((min != null || max != null) && due == null) continue;
                        if (min != null && due.isBefore(min) || max != null && !due.isBefore(max)) continue;
                        if (!completed && "completed".equals(t.optString("status")) || !hidden && t.optBoolean("hidden")) continue;
                        found.add(t);
                    }
                }
                JSONArray page = new JSONArray();
                for (int i = from; i < Math.min(found.size(), from + limit); i++) page.put(found.get(i));
                JSONObject r = new JSONObject().put("kind", "tasks#tasks").put("items", page);
                if (from + limit < found.size()) r.put("nextPageToken", String.valueOf(from + limit));
                Services.json(x, 200, r);
            } else error(x, 405, "Method Not Allowed", "INVALID_ARGUMENT");
        } catch (Exception e) { error(x, 400, "Invalid value: " + e.getMessage(), "INVALID_ARGUMENT"); }
    }

    private static void error(HttpExchange x, int code, String message, String status) throws IOException {
        try { Services.json(x, code, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message).put("status", status))); }
        catch (org.json.JSONException e) { throw new IOException(e); }
    }
}
