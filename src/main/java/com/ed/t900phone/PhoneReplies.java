/*
 * Checks reply frames from the device and hands each valid one to the SMS store or the
 * notification listener, while keeping any reply from being sent twice. Each attempt gets a key
 * built from its frame type and identifiers in the "replies" preferences. The key is written as
 * false before sending and rewritten with the result afterwards, so a repeated frame gets the
 * stored outcome back instead of a second send. Type 13 frames go to sendNew, which keys by
 * request id and also stores the number and body. Failures put a readable message in
 * BridgeService.status.
 */
package com.ed.t900phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.nio.charset.StandardCharsets;

final class PhoneReplies {
    /**
     * Writes the message to the shared BridgeService.status and the log, then returns false so it
     * can end a boolean expression, as it does where duplicates are refused.
     */
    private static boolean failed(String status) {
        BridgeService.status = status;
        Log.w("T900Bridge", status);
        return false;
    }

    /**
     * Synchronized so that two calls cannot both pass the contains check before either has written
     * its key.
     */
    static synchronized boolean send(Context context, byte[] frame) {
        if (Protocol.header(frame, 13)) return sendNew(context, frame);
        boolean smsReply = Protocol.header(frame, 6);
        boolean notificationReply = Protocol.header(frame, 2) || Protocol.header(frame, 16) || Protocol.header(frame, 27);
        boolean groupReply = Protocol.groupReply(frame);
        // Sixteen header bytes plus at least one text byte; 416 allows at most 400 text bytes.
        if ((!smsReply && !notificationReply && !groupReply) || frame.length < 17 || frame.length > 416) return false;
        int id = Protocol.integer(frame, 4), messageId = Protocol.integer(frame, 8), token = Protocol.integer(frame, 12);
        if (id == 0 || messageId == 0 || token == 0) return false;
        // A byte above 127 decodes to U+FFFD, which is above 126, so the loop rejects it along
        // with every control character except newline.
        String text = new String(frame, 16, frame.length - 16, StandardCharsets.US_ASCII);
        for (int i = 0; i < text.length(); i++)
            if ((text.charAt(i) < 32 || text.charAt(i) > 126) && text.charAt(i) != '\n') return false;

        SharedPreferences prefs = context.getSharedPreferences("replies", Context.MODE_PRIVATE);
        // Including frame[3] keeps replies of different types to the same message as separate
        // attempts.
        String key = "reply-" + frame[3] + "-" + Integer.toUnsignedString(id) + "-" + Integer.toUnsignedString(messageId)
                + "-" + Integer.toUnsignedString(token);
        // A stored true repeats the earlier success; a stored false, including an attempt marked
        // but never finished, is refused.
        if (prefs.contains(key)) return prefs.getBoolean(key, false)
                || failed("Reply was already attempted; not sending a duplicate");
        SmsStore store = SmsStore.get(context);
        boolean local = Protocol.header(frame, 16) || Protocol.header(frame, 27);
        // Group replies keep their own type (30 to 32), types 27 and 16 keep theirs, and types 2
        // and 6 both become 2.
        byte replyKind = groupReply ? frame[3] : Protocol.header(frame, 27) ? 27
                : Protocol.header(frame, 16) ? (byte) 16 : 2;
        boolean savedFallback = store.canFallback(messageId, token);
        boolean activeAction = MessagesListener.instance != null && MessagesListener.instance.hasReply(messageId, token, replyKind);
        Log.i("T900Bridge", "Reply type=" + frame[3] + " savedSmsFallback=" + savedFallback
                + " notificationAction=" + activeAction);
        if (!groupReply && MessagesListener.instance != null && MessagesListener.instance.isGroup(messageId, token))
            return failed("Group replies cannot use individual SMS fallback");
        if (smsReply && !store.has(messageId, token)) return failed("The original SMS recipient is no longer saved");
        // A non-SMS reply needs a live notification action, unless it is a plain type 2 reply with
        // a saved SMS fallback.
        if (!smsReply && (groupReply || local || !savedFallback) && !activeAction)
            return failed(!groupReply && !local ? "Reply failed; SMS fallback recipient number is unavailable"
                    : "Reply Unavailable");
        // Mark the attempt before handing it off so it is never sent twice.
        if (!prefs.edit().putBoolean(key, false).commit()) return failed("Could not save the reply request");
        // This default message stays the status if nothing in the send path replaces it.
        BridgeService.status = "Phone could not accept the reply";
        // SMS replies go straight to the store. Group and plain type 2 replies go through
        // ReplyAttempt with the listener first and the store fallback second, and the listener
        // supplier yields 0 when no listener exists. Types 16 and 27 succeed only when sendReply
        // returns 1.
        boolean success = smsReply ? store.send(messageId, token, text)
                : groupReply ? ReplyAttempt.send(
                        () -> MessagesListener.instance == null ? 0
                                : MessagesListener.instance.sendReply(messageId, token, text, context, replyKind),
                        () -> store.fallback(messageId, token, text), false)
                : local ? (MessagesListener.instance != null
                        && MessagesListener.instance.sendReply(messageId, token, text, context, replyKind) == 1)
                : ReplyAttempt.send(() -> MessagesListener.instance == null ? 0
                        : MessagesListener.instance.sendReply(messageId, token, text, context, 2),
                        () -> store.fallback(messageId, token, text));
        prefs.edit().putBoolean(key, success).commit();
        Log.i("T900Bridge", success ? "Reply accepted by phone" : BridgeService.status);
        return success;
    }

    private static boolean sendNew(Context context, byte[] frame) {
        NewSmsRequest request = NewSmsRequest.decode(frame);
        if (request == null) return false;
        SharedPreferences prefs = context.getSharedPreferences("replies", Context.MODE_PRIVATE);
        String key = "new-sms-" + Integer.toUnsignedString(request.id), payload = request.number
                + "\n" + request.body;
        // A repeated id succeeds only if the number and body match and the earlier send succeeded;
        // a different payload under a used id returns false without sending.
        if (prefs.contains(key))
            return payload.equals(prefs.getString(key, "")) && prefs.getBoolean(key + "-sent", false);
        // The payload and an unsent flag are saved before sending, so a crash mid-send leaves the
        // request marked unsent.
        if (!prefs.edit().putString(key, payload).putBoolean(key + "-sent", false).commit()) return false;
        boolean success = SmsStore.get(context).sendNew(request.number, request.body);
        prefs.edit().putBoolean(key + "-sent", success).commit();
        return success;
    }
}
