package com.ed.t900phone;

import java.net.URI;

import org.json.JSONArray;

/** One finished ChatGPT answer: its text, the cited pages ({url, title}) and whether it searched the web. */
final class ChatReply {
    final String answer;
    final JSONArray sources;
    final boolean researched;

    ChatReply(String answer, JSONArray sources, boolean researched) {
        this.answer = answer; this.sources = sources; this.researched = researched;
    }

    /**
     * The URL itself when it is an absolute http or https address with a host, no user info and at
     * most 2048 characters; otherwise "" so it is never shown as a link or sent on.
     */
    static String safeUrl(String url) {
        if (url == null || url.isEmpty() || url.length() > 2048) return "";
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            boolean web = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
            return web && uri.getHost() != null && !uri.getHost().isEmpty() && uri.getRawUserInfo() == null ? url : "";
        } catch (Exception e) { return ""; }
    }
}
