/*
 * Takes pager frames from the peer link, reassembles each request, answers it through the shared
 * ChatClient and sends the reply back as frames on the link it came from. activeId allows only one
 * question at a time, and response turns both answers and problems into JSON bodies for the pager.
 */
package com.ed.t900phone;

import android.os.SystemClock;

import org.json.JSONObject;

/** Answers ChatGPT questions that arrive from the pager over the peer link. */
final class ChatBridge {
    private final BridgeService service;
    private Object assemblyLink;
    /**
     * Partial frames belong to one link; the assembly is replaced whenever service.chatLink()
     * returns a different object.
     */
    private PeerWire.Assembly assembly = new PeerWire.Assembly();
    /**
     * activeId 0 means idle; the last* fields hold the most recent successful answer and what it
     * answered.
     */
    private int activeId, lastId, lastSession;
    private Object activeLink;
    private long lastAt;
    private String lastRequest = "", lastResponse = "", lastAddress = "";

    ChatBridge(BridgeService service) { this.service = service; }

    void frame(byte[] frame, String remoteId) {
        if (!BridgeService.connected()) return;
        Object link = service.chatLink();
        if (link != assemblyLink) { assembly = new PeerWire.Assembly(); assemblyLink = link; }
        String request = assembly.accept(frame, 58);
        if (request == null) return;
        int id = assembly.id;
        ChatClient chat = ChatClient.get(service);
        int session = chat.sessionGeneration();
        if (!ConnectionPolicy.valid(remoteId)) {
            send(id, response(null, "Reconnect the pager by Bluetooth."), link); return;
        }
        // Resend the cached reply for a repeated request within three minutes.
        if (id == lastId && session == lastSession && request.equals(lastRequest) &&
                remoteId.equals(lastAddress) &&
                SystemClock.elapsedRealtime() - lastAt < 180000L) {
            send(id, lastResponse, link); return;
        }
        // A frame from another request or link is told the bridge is busy; a repeat of the running
        // request is dropped, since its answer is still coming.
        if (activeId != 0) {
            if (id != activeId || link != activeLink) send(id,
                    response(null, "ChatGPT is busy. Please retry."), link);
            return;
        }
        try {
            JSONObject body = new JSONObject(request);
            if (!body.optBoolean("restore")) ChatProtocol.question(body);
            activeId = id; activeLink = link;
            chat.ask(body, remoteId, (reply, problem) -> {
                activeId = 0; activeLink = null;
                String text = response(reply, problem);
                // Only answers are cached, so a question that failed is asked again when it is
                // retried.
                if (reply != null) { lastId = id; lastSession = session; lastRequest = request;
                    lastResponse = text; lastAddress = remoteId;
                    lastAt = SystemClock.elapsedRealtime(); }
                send(id, text, link);
            });
        } catch (Exception e) {
            activeId = 0; activeLink = null;
            send(id, response(null, "Invalid question. Please try again."), link);
        }
    }

    private static String response(JSONObject reply, String problem) {
        try {
            if (reply != null) return ChatProtocol.pagerReply(reply).toString();
            return new JSONObject().put("error", ChatProtocol.readable(
                    problem == null ? "ChatGPT unavailable." : problem)).toString();
        } catch (Exception e) { return "{\"error\":\"ChatGPT unavailable.\"}"; }
    }

    /**
     * Replies are dropped if the service instance was replaced, the link changed or the connection
     * ended while the question ran.
     */
    private void send(int id, String body, Object link) {
        if (BridgeService.instance == service && service.chatLink() == link &&
                BridgeService.connected()) {
            service.peerBatch(PeerWire.frames(59, id, body));
        }
    }
}
