/*
 * Keeps one conversation as a JSON array of turns, oldest first, each holding its own random turn
 * id, its parent's id, question, answer, sources and a researched flag. parent finds the turn a
 * request continues, input walks parent links back to build the alternating user and assistant
 * messages for a follow-up, and record appends the new turn and trims to LIMIT. encode gives the
 * text the constructor reads back.
 */
package com.ed.t900phone;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Saved turns and reply context for one conversation. */
final class ChatHistory {
    static final int LIMIT = 64;
    private final JSONArray turns;

    ChatHistory(String stored) throws Exception { turns = new JSONArray(stored); }
    String encode() { return turns.toString(); }
    JSONObject latest() throws Exception {
        if (turns.length() == 0) throw new IOException("No saved answer yet.");
        return turns.getJSONObject(turns.length() - 1);
    }
    /**
     * Searches backward from limit - 1, so the newest match wins and only positions below limit
     * count; returns -1 when absent.
     */
    private int indexOf(String id, int limit) throws Exception {
        for (int i = limit - 1; i >= 0; i--) if (id.equals(turns.getJSONObject(i).getString("turn"))) return i;
        return -1;
    }
    /**
     * A previous_turn id must be in the array or the request fails. Without it, matching question
     * and answer text picks the newest equal turn, or else a new detached turn that is stored only
     * by record; with either text empty the request starts a new conversation.
     */
    JSONObject parent(JSONObject request) throws Exception {
        String id = request.optString("previous_turn");
        if (!id.isEmpty()) {
            int index = indexOf(id, turns.length());
            if (index < 0) throw new IOException("Chat expired or account changed. Choose New.");
            return turns.getJSONObject(index);
        }
        String question = request.optString("previous_question");
        String answer = request.optString("previous_answer");
        if (question.isEmpty() || answer.isEmpty()) return null;
        for (int i = turns.length() - 1; i >= 0; i--) {
            JSONObject item = turns.getJSONObject(i);
            if (question.equals(item.getString("question")) &&
                    answer.equals(item.getString("answer"))) return item;
        }
        return turn("", question, answer);
    }
    JSONArray input(JSONObject parent) throws Exception {
        List<JSONObject> path = new ArrayList<>();
        // Each earlier turn is searched only before the position of the turn that follows it.
        int limit = turns.length();
        // With turns A, B, C where C's parent is B and B's parent is A, starting at C: B is sought
        // below 3 and found at 1, then A below 1; a trimmed ancestor returns -1 and ends the walk.
        for (JSONObject item = parent; item != null;) {
            path.add(item); String previous = item.getString("parent");
            if (previous.isEmpty()) break; limit = indexOf(previous, limit);
            item = limit < 0 ? null : turns.getJSONObject(limit);
        }
        JSONArray output = new JSONArray();
        // URL text is limited to 8192 characters across the whole walk, each link costing its
        // length plus one newline; turns are emitted oldest first, so older turns spend the budget
        // first.
        int sourceBudget = 8192;
        for (int i = path.size() - 1; i >= 0; i--) {
            JSONObject item = path.get(i);
            output.put(new JSONObject().put("role", "user").put("content", item.getString("question")));
            String answer = item.getString("answer");
            JSONArray sources = item.optJSONArray("sources");
            if (sources != null && sources.length() > 0 && sourceBudget > 0) {
                StringBuilder links = new StringBuilder();
                for (int s = 0; s < Math.min(8, sources.length()); s++) {
                    JSONObject source = sources.optJSONObject(s);
                    String url = source == null ? "" : ChatReply.safeUrl(source.optString("url"));
                    if (!url.isEmpty() && url.length() + 1 <= sourceBudget) {
                        links.append('\n').append(url); sourceBudget -= url.length() + 1;
                    }
                }
                if (links.length() > 0) {
                    answer += "\nSources from that earlier lookup (may now be outdated):" + links;
                }
            }
            output.put(new JSONObject().put("role", "assistant").put("content", answer));
        }
        return output;
    }
    private static JSONObject turn(String parent, String question, String answer)
            throws Exception {
        return new JSONObject().put("turn", UUID.randomUUID().toString())
                .put("parent", parent).put("question", question).put("answer", answer);
    }

    JSONObject record(JSONObject parent, String question, String answer) throws Exception {
        return record(parent, question, answer, new JSONArray(), false);
    }

    JSONObject record(JSONObject parent, String question, String answer,
                      JSONArray sources, boolean researched) throws Exception {
        // A parent not yet in the array, such as the detached turn from parent, is appended first
        // so the new turn's parent id resolves.
        if (parent != null && indexOf(parent.getString("turn"), turns.length()) < 0) turns.put(parent);
        JSONObject item = turn(parent == null ? "" : parent.getString("turn"), question, answer)
                .put("sources", sources).put("researched", researched);
        // The trim below drops from the front: 64 stored turns plus an added parent and this item
        // make 66, so the two oldest go.
        turns.put(item);
        while (turns.length() > LIMIT) turns.remove(0);
        return item;
    }
}
