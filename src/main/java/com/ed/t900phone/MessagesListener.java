/*
 * Turns notifications from supported messaging, calendar and tasks packages into pager message
 * frames. It keeps them in a bounded table of entries keyed by event id and offers eligible frames
 * to EspNet and BridgeService. accept filters each posted notification and hands it to
 * acceptMessage or acceptCalendar. Those fingerprint the content with SHA-256, get an id and token
 * from EventIds, build a Protocol frame and store an Entry. An entry is sent only while it is
 * active, not handled in ReadSync, not closed in NotificationHistoryStore and still backed by a
 * posted notification. Replies go back through the entry's stored RemoteInput action.
 */
package com.ed.t900phone;

import android.app.Notification;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

public class MessagesListener extends NotificationListenerService {
    /**
     * Set when the listener connects and cleared on disconnect; onDestroy clears it only while it
     * still points at this service, so other classes reach the live listener through it or see
     * null.
     */
    static volatile MessagesListener instance;
    /**
     * Entries by EventIds number, in insertion order; trimEntries caps each conversation at 20
     * entries and the whole table at 768.
     */
    private final LinkedHashMap<Integer, Entry> entries = new LinkedHashMap<>();
    /**
     * Last calendar material (time, title, text) per notification key, so a calendar repost with
     * unchanged content is ignored; capped at 96 keys in acceptCalendar.
     */
    private final Map<String, String> latest = new LinkedHashMap<>();

    StatusBarNotification[] activeNotifications() {
        return getActiveNotifications();
    }

    /**
     * Rebuilds state from what is posted now. Every entry is first made inactive and loses its
     * action. Each active notification is then accepted again, so matching fingerprints revive and
     * regain their reply action. Any entry still inactive afterwards is closed in history, so it
     * is never sent. Clearing latest first keeps calendar notifications with unchanged text from
     * being skipped, and replay then offers what remains eligible.
     */
    @Override synchronized public void onListenerConnected() {
        instance = this;
        ReadSync.get(this).refresh();
        latest.clear();
        for (Entry e : entries.values()) { e.action = null; e.active = false; }
        for (StatusBarNotification s : activeNotifications()) accept(s);
        for (Entry e : entries.values()) if (!e.active) NotificationHistoryStore.get(this).close(e.fingerprint);
        replay();
        if (BridgeService.instance != null) BridgeService.instance.notificationsChanged();
    }
    @Override public void onListenerDisconnected() { instance = null; }
    @Override public void onDestroy() { if (instance == this) instance = null; super.onDestroy(); }
    @Override public void onNotificationPosted(StatusBarNotification s) { accept(s); }
    @Override synchronized public void onNotificationRemoved(StatusBarNotification s,
            RankingMap rankingMap, int reason) {
        if (NotificationSource.supported(s.getPackageName())) {
            ReadSync.get(this).removed(s.getKey(), reason);
        }
        for (Entry e : entries.values()) {
            // Drops the reply action for every group entry of this key, and for one-to-one entries
            // unless the user cancelled, cleared all or clicked the notification; so a one-to-one
            // thread swiped away can still be answered through sendReply.
            if (!e.key.equals(s.getKey()) || !(e.group || reason != NotificationListenerService
                    .REASON_CANCEL && reason != NotificationListenerService.REASON_CANCEL_ALL
                    && reason != NotificationListenerService.REASON_CLICK)) continue;
            e.action = null;
        }
        // Every entry of the removed key goes inactive and is closed in history, so eligible
        // rejects it and neither replay nor a later repost of the same message sends it again.
        for (Entry e : entries.values()) if (e.key.equals(s.getKey())) {
            e.active = false; NotificationHistoryStore.get(this).close(e.fingerprint);
        }
        // Forgetting the calendar material lets identical content posted again under this key be
        // accepted.
        latest.remove(s.getKey());
        EspNet.reconcile(this);
        if (BridgeService.instance != null) BridgeService.instance.notificationsChanged();
    }

    /**
     * Marks every entry for this key timed at or before until inactive and closes it in history;
     * reply actions are left as they are.
     */
    private void retire(String key, long until) {
        for (Entry e : entries.values()) if (e.key.equals(key) && e.time <= until) {
            e.active = false; NotificationHistoryStore.get(this).close(e.fingerprint);
        }
        latest.remove(key);
        if (BridgeService.instance != null) BridgeService.instance.notificationsChanged();
    }

    /**
     * Returns the first action that has a PendingIntent, needs no authentication and has at least
     * one RemoteInput allowing free-form text, or null when none does; sendReply fills only those
     * free-form inputs.
     */
    private android.app.Notification.Action replyAction(Notification notification) {
        if (notification.actions != null) {
            for (android.app.Notification.Action action : notification.actions) {
                if (action.actionIntent == null || action.isAuthenticationRequired()
                        || action.getRemoteInputs() == null) continue;
                for (RemoteInput input : action.getRemoteInputs()) {
                    if (input.getAllowFreeFormInput()) return action;
                }
            }
        }
        return null;
    }

    synchronized private void accept(StatusBarNotification posted) {
        // Skips packages outside NotificationSource.supported and any group summary,
        // foreground-service or ongoing notification; calendar and tasks packages take their own
        // path.
        if (!NotificationSource.supported(posted.getPackageName())
                || (posted.getNotification().flags
                        & (Notification.FLAG_GROUP_SUMMARY | Notification.FLAG_FOREGROUND_SERVICE
                                | Notification.FLAG_ONGOING_EVENT)) != 0) return;
        if (NotificationSource.calendar(posted.getPackageName())) {
            acceptCalendar(posted);
            return;
        }
        boolean messenger = NotificationSource.MESSENGER.equals(posted.getPackageName());
        boolean instagram = NotificationSource.INSTAGRAM.equals(posted.getPackageName());
        boolean chat = messenger || instagram;
        Notification notification = posted.getNotification();
        // Recovering the builder exposes the notification's Style, and through it the
        // MessagingStyle message list read below.
        Notification.Builder builder = Notification.Builder.recoverBuilder(this, notification);
        android.app.Notification.Style style = builder.getStyle();
        android.app.Notification.MessagingStyle messaging = style instanceof android.app.Notification
                .MessagingStyle ? (android.app.Notification.MessagingStyle) style : null;
        // Without MessagingStyle a notification is kept only if its category is "msg" or it comes
        // from one of the two chat packages with a free-form reply action.
        if (messaging == null && !"msg".equals(notification.category)
                && (!chat || replyAction(notification) == null)) return;
        // An empty MessagingStyle list leaves nothing to show, so every entry of the key is
        // retired.
        if (messaging != null && messaging.getMessages().isEmpty()) {
            retire(posted.getKey(), Long.MAX_VALUE);
            return;
        }
        if (messaging != null) {
            android.app.Notification.MessagingStyle.Message latest = messaging.getMessages()
                    .get(messaging.getMessages().size() - 1);
            // A null sender marks the user's own message. When that is the newest one the whole
            // key is retired. Entries of this key whose conversation differs from the current
            // shortcut id also lose their reply action, and when there is no shortcut id, all of
            // them do.
            if (latest.getSenderPerson() == null) {
                for (Entry e : entries.values()) if (e.key.equals(posted.getKey())
                        && (notification.getShortcutId() == null
                                || !e.conversation.equals(notification.getShortcutId()))) e.action = null;
                retire(posted.getKey(), Long.MAX_VALUE); return;
            }
            for (android.app.Notification.MessagingStyle.Message msg : messaging.getMessages()) {
                // Each own message retires the key's entries up to its time. Later messages stay
                // open and re-activate by fingerprint, so only messages after the user's last one
                // stay active.
                if (msg.getSenderPerson() == null) { retire(posted.getKey(), msg.getTimestamp()); continue; }
                // Messages without text are skipped; each other one becomes its own entry with the
                // sender name, contact URI and message timestamp.
                if (msg.getText() != null) acceptMessage(posted, messaging,
                        String.valueOf(msg.getSenderPerson().getName()),
                        String.valueOf(msg.getText()), msg.getSenderPerson().getUri(),
                        msg.getTimestamp(), messenger, instagram);
            }
        } else {
            // Without MessagingStyle the title acts as sender, the big text (else the plain text)
            // as body, and the post time as timestamp.
            acceptMessage(posted, null,
                    String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE, "")),
                    String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT,
                            notification.extras.getCharSequence(Notification.EXTRA_TEXT, ""))),
                    null, posted.getPostTime(), messenger, instagram);
        }
        if (BridgeService.instance != null) BridgeService.instance.notificationsChanged();
        // Offers every entry of this key that is still eligible, so a repost offers again the
        // messages not yet marked delivered, while closed or handled ones stay silent.
        for (Entry e : entries.values()) if (e.key.equals(posted.getKey())
                && eligible(e.id, e.token)) {
            EspNet.offer(this, e.frame);
            if (BridgeService.instance != null) BridgeService.instance.postMessage(e.frame);
        }
    }

    private void acceptMessage(StatusBarNotification posted,
            android.app.Notification.MessagingStyle style, String sender, String text, String uri,
            long time, boolean messenger, boolean instagram) {
        // A message with an empty sender or empty text is dropped.
        if (sender.isEmpty() || text.isEmpty()) return;
        boolean chat = messenger || instagram;
        Notification notification = posted.getNotification();
        boolean group = style != null && style.isGroupConversation()
                || notification.extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, false);
        // The conversation id is the shortcut id when present, otherwise the notification key for
        // chat apps and group chats, otherwise the sender name. So for a plain notification
        // without a shortcut, two senders under one key count as two conversations.
        String conversation = notification.getShortcutId() != null ? notification.getShortcutId()
                : chat || group ? posted.getKey() : sender;
        String material = time + "\n" + sender + "\n" + text;
        android.app.Notification.Action reply = replyAction(notification);
        // Earlier entries on this key keep the new reply action only if package, group flag and
        // conversation all match. Otherwise the key now shows another thread, so they lose the
        // action, go inactive and are closed in history.
        for (Entry e : entries.values()) if (e.key.equals(posted.getKey())) {
            boolean same = e.packageName.equals(posted.getPackageName())&& e.group == group
                    && e.conversation.equals(conversation);
            e.action = same ? reply : null;
            if (!same) {
                e.active = false;
                NotificationHistoryStore.get(this).close(e.fingerprint);
            }
        }
        String fingerprint;
        // The fingerprint is the lowercase hex SHA-256 of key, time, sender and text joined by
        // newlines: 64 characters, the form NotificationHistory.close accepts. If hashing fails,
        // the message is dropped.
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((posted.getKey() + "\n" + material).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) hex.append(String.format("%02x", b & 255));
            fingerprint = hex.toString();
        } catch (Exception e) { return; }
        // MessagingStyle reposts carry earlier messages again. A known fingerprint just revives
        // its entry, active only if it still has this group flag and conversation; no new id or
        // frame is made.
        for (Entry e : entries.values()) if (e.fingerprint.equals(fingerprint)) {
            e.active = e.group == group && e.conversation.equals(conversation);
            return;
        }
        EventIds.Id id = EventIds.notification(this, fingerprint);
        // Without an id from EventIds the message is neither stored nor sent.
        if (id == null) return;
        String numberedSender = ReplyRecipient.resolve(this, posted.getPackageName(), group,
                uri, sender);
        // pinnedReply is true only when ReplyRecipient resolved a number and
        // SmsStore.rememberFallback accepted it. It lets the numbered frame offer a reply even
        // when the notification has no reply action.
        boolean pinnedReply = numberedSender != null && SmsStore.get(this).rememberFallback(
                id.number, id.token, numberedSender, sender, text, time);
        Entry entry = new Entry();
        entry.id = id.number; entry.token = id.token; entry.time = time; entry.key = posted.getKey();
        entry.packageName = posted.getPackageName(); entry.conversation = conversation;
        entry.action = reply; entry.fingerprint = fingerprint; entry.active = true; entry.group = group;
        // The title comes from the style, else from the conversation-title extra. Group frames use
        // it via Protocol.groupTitle, chat frames use Protocol.message, and all others get a
        // numbered frame carrying the resolved number.
        CharSequence title = style != null ? style.getConversationTitle() : null;
        if (title == null) title = notification.extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE);
        // Source codes: 26 Instagram, 15 Messenger, 29 other group chats, 5 numbered SMS-style
        entry.frame = group ? Protocol.groupMessage(entry.id, entry.token, time,
                Protocol.groupTitle(title, sender), text, reply != null,
                instagram ? 26 : messenger ? 15 : 29)
                : chat ? Protocol.message(entry.id, entry.token, time, sender, text, reply != null,
                        instagram ? 26 : 15)
                : Protocol.numberedMessage(entry.id, entry.token, time, sender, text,
                        reply != null || pinnedReply, 5, numberedSender);
        // Wraps the frame with package and conversation. For a non-chat, non-group entry with a
        // resolved number the conversation becomes "number:" plus that number, and group frames
        // also carry the sender name.
        entry.frame = Protocol.conversation(entry.frame, posted.getPackageName(),
                chat || group || numberedSender == null ? conversation : "number:" + numberedSender,
                group ? sender : "");
        ReadSync.get(this).track(id.number, id.token, posted.getKey(), time, numberedSender, text);
        entries.put(id.number, entry);
        // Insertion comes before trimming, so the new entry itself is evicted if it has the oldest
        // time in a full conversation.
        trimEntries(entry);
    }

    /**
     * An entry is sendable only with a matching token, while active, not handled in ReadSync and
     * not closed in history. A notification with the same key and package must also still be
     * posted, and calendar entries must still pass CalendarBridge.notificationAllowed. Any
     * exception while listing notifications gives false.
     */
    synchronized boolean eligible(int id, int token) {
        Entry entry = entries.get(id);
        if (entry == null || entry.token != token || !entry.active
                || ReadSync.get(this).handled(id, token)
                || NotificationHistoryStore.get(this).contains(entry.fingerprint)) return false;
        try {
            for (StatusBarNotification s : activeNotifications()) if (entry.key.equals(s.getKey())
                    && entry.packageName.equals(s.getPackageName())) {
                if (NotificationSource.calendar(entry.packageName)
                        && !CalendarBridge.notificationAllowed(this, s.getNotification())) return false;
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Closing the fingerprint stops further sends, while the entry stays in the table with its
     * reply action; a stale token is ignored.
     */
    synchronized void delivered(int id, int token) {
        Entry entry = entries.get(id);
        if (entry != null && entry.token == token) {
            NotificationHistoryStore.get(this).close(entry.fingerprint);
        }
    }

    /**
     * Offers every eligible entry; called after reconnecting and after a calendar refresh.
     */
    synchronized void replay() {
        for (Entry e : entries.values()) if (eligible(e.id, e.token)) {
            EspNet.offer(this, e.frame);
            if (BridgeService.instance != null) BridgeService.instance.postMessage(e.frame);
        }
    }

    /**
     * Re-runs accept on posted calendar and tasks notifications, where latest keeps unchanged ones
     * from becoming new entries; replay then offers whatever is eligible.
     */
    synchronized void refreshCalendar() {
        try {
            for (StatusBarNotification s : activeNotifications()) {
                if (NotificationSource.calendar(s.getPackageName())) accept(s);
            }
        } catch (Exception ignored) {}
        replay();
    }

    private void acceptCalendar(StatusBarNotification posted) {
        Notification n = posted.getNotification();
        if (!CalendarBridge.notificationAllowed(this, n)) return;
        // A null category passes; any other must be event, reminder or alarm.
        if (n.category != null && !Notification.CATEGORY_EVENT.equals(n.category)
                && !Notification.CATEGORY_REMINDER.equals(n.category)
                && !Notification.CATEGORY_ALARM.equals(n.category)) return;
        String title = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE, ""));
        String text = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT,
                n.extras.getCharSequence(Notification.EXTRA_TEXT, "")));
        if (title.isEmpty()) return;
        // An empty body falls back to the title, so a title-only reminder still carries text; the
        // time is the notification's when if positive, else the post time.
        if (text.isEmpty()) text = title;
        long time = n.when > 0 ? n.when : posted.getPostTime();
        String material = time + "\n" + title + "\n" + text;
        // The same time, title and text as last accepted for this key marks a repost, which is
        // ignored.
        if (material.equals(latest.get(posted.getKey()))) return;
        String fingerprint;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                    (posted.getKey() + "\n" + material).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) hex.append(String.format("%02x", b & 255));
            fingerprint = hex.toString();
        } catch (Exception e) { return; }
        EventIds.Id id = EventIds.notification(this, fingerprint);
        if (id == null) return;
        // Each new item deactivates older entries of the same key, so only the newest content of a
        // calendar notification can be sent.
        for (Entry e : entries.values()) if (e.key.equals(posted.getKey())) e.active = false;
        latest.put(posted.getKey(), material);
        Entry entry = new Entry();
        entry.id = id.number; entry.token = id.token; entry.time = time;
        entry.key = posted.getKey(); entry.conversation = posted.getKey();
        entry.packageName = posted.getPackageName(); entry.fingerprint = fingerprint;
        entry.active = true;
        // Calendar frames use the direct-message form with reply disabled, and no action is
        // stored.
        entry.frame = Protocol.message(entry.id, entry.token, time, title, text, false,
                22);
        entries.put(entry.id, entry);
        trimEntries(entry);
        // LinkedHashMap keeps first-insertion order, so past 96 keys the earliest-seen keys are
        // dropped first.
        while (latest.size() > 96) {
            latest.remove(latest.keySet().iterator().next());
        }
        ReadSync.get(this).track(entry.id, entry.token, posted.getKey(), time, null, text);
        if (BridgeService.instance != null) BridgeService.instance.notificationsChanged();
        // Offered here, since accept returns before its own send loop on the calendar path.
        if (eligible(entry.id, entry.token)) {
            EspNet.offer(this, entry.frame);
            if (BridgeService.instance != null) BridgeService.instance.postMessage(entry.frame);
        }
    }

    /**
     * Two entries share a conversation when package, group flag and conversation id all match.
     */
    private static boolean sameConversation(Entry a, Entry b) {
        return a.packageName.equals(b.packageName) && a.group == b.group
                && a.conversation.equals(b.conversation);
    }

    /**
     * Example: a 21st entry in one conversation removes that conversation's entry with the
     * smallest time. Then, while the table holds more than 768 entries, the oldest entry overall
     * goes.
     */
    private void trimEntries(Entry entry) {
        int count = 0;
        for (Entry e : entries.values()) if (sameConversation(e, entry)) count++;
        while (count > 20) {
            removeOldest(entry);
            count--;
        }
        while (entries.size() > 768) removeOldest(null);
    }

    /**
     * A null argument searches all entries; ties keep the first in insertion order. The removed
     * fingerprint is closed in history, so the same message posted again later is not sent.
     */
    private void removeOldest(Entry conversation) {
        Entry oldest = null;
        for (Entry e : entries.values()) {
            if (conversation != null && !sameConversation(e, conversation)) continue;
            if (oldest == null || e.time < oldest.time) oldest = e;
        }
        if (oldest != null) {
            NotificationHistoryStore.get(this).close(oldest.fingerprint);
            entries.remove(oldest.id);
        }
    }

    /**
     * True only if the first posted notification with this key and package still shows the entry's
     * conversation (its shortcut id, else its key). A group reply is refused once that
     * notification shows another thread or is gone.
     */
    private boolean groupActive(Entry entry) {
        try {
            for (StatusBarNotification s : activeNotifications()) {
                if (entry.key.equals(s.getKey()) && entry.packageName.equals(s.getPackageName()))
                    return entry.conversation.equals(s.getNotification().getShortcutId() != null
                            ? s.getNotification().getShortcutId() : s.getKey());
            }
        } catch (Exception ignored) {}
        return false;
    }

    private boolean replyMatches(Entry entry, int token, int source) {
        // Sources 30 to 32 are the group-chat reply codes
        boolean group = source >= 30 && source <= 32;
        // Needs a matching token, a package that owns the source code, a group flag matching the
        // code's kind and a stored action; group entries also need groupActive.
        return entry != null && entry.token == token
                && NotificationSource.matches(entry.packageName, source)
                && entry.group == group && entry.action != null && (!entry.group || groupActive(entry));
    }

    synchronized boolean hasReply(int id, int token, int source) {
        return replyMatches(entries.get(id), token, source);
    }

    synchronized boolean isGroup(int id, int token) {
        Entry entry = entries.get(id);
        return entry != null && entry.token == token && entry.group;
    }

    /**
     * Returns 1 after sending and 0 when no matching reply exists. It also returns 0 when the
     * PendingIntent was cancelled, and the action is then dropped so hasReply turns false. Any
     * other failure returns -1, and BridgeService.status marks the reply as uncertain.
     */
    synchronized int sendReply(int id, int token, String message, Context context, int source) {
        Entry entry = entries.get(id);
        if (!replyMatches(entry, token, source)) return 0;
        try {
            Bundle results = new Bundle();
            // Only free-form inputs receive the message, all inputs go to addResultsToIntent, and
            // the results source is marked as free-form input.
            for (RemoteInput input : entry.action.getRemoteInputs()) {
                if (input.getAllowFreeFormInput()) results.putCharSequence(input.getResultKey(), message);
            }
            Intent intent = new Intent();
            RemoteInput.addResultsToIntent(entry.action.getRemoteInputs(), intent, results);
            RemoteInput.setResultsSource(intent, RemoteInput.SOURCE_FREE_FORM_INPUT);
            entry.action.actionIntent.send(context, 0, intent);
            return 1;
        } catch (android.app.PendingIntent.CanceledException e) {
            entry.action = null;
            return 0;
        } catch (Exception ignored) {
            BridgeService.status = (source == 27
                    ? "Instagram" : source == 16 ? "Messenger" : "Google Messages")
                    + " reply status uncertain";
            return -1;
        }
    }

    /**
     * One accepted message or calendar item: the EventIds id and token, message time, notification
     * key, conversation id, content fingerprint and encoded frame. It also keeps the group flag,
     * whether its notification currently shows it, and the reply action or null.
     */
    private static class Entry {
        int id;
        int token;
        long time;
        String key;
        String packageName;
        String conversation;
        String fingerprint;
        byte[] frame;
        boolean group;
        boolean active;
        android.app.Notification.Action action;
    }

}
