package com.ed.t900phone;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Process-wide read state of the items offered to the pager. The ReadState is saved as Base64 of
 * its encoding under "state", the unacknowledged answered calls as a comma list under "calls", both
 * in the "read-sync" preferences beside the two switches "sms-enabled" and "cleared-enabled".
 */
final class ReadSync {
    private static ReadSync instance;
    private final Context context;
    private ReadState state = new ReadState();
    private final LinkedHashSet<Integer> calls = new LinkedHashSet<>();
    private boolean clearedEnabled, observing;
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override public void onChange(boolean self) { scan(); }
    };

    static synchronized ReadSync get(Context context) {
        if (instance == null) instance = new ReadSync(context.getApplicationContext());
        return instance;
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("read-sync", Context.MODE_PRIVATE);
    }

    private ReadSync(Context context) {
        this.context = context;
        SharedPreferences preferences = preferences(context);
        clearedEnabled = preferences.getBoolean("cleared-enabled", true);
        try {
            String encoded = preferences.getString("state", null);
            if (encoded != null) state = ReadState.decode(Base64.decode(encoded, Base64.NO_WRAP));
            for (String call : preferences.getString("calls", "").split(","))
                if (!call.isEmpty()) calls.add(Integer.parseInt(call));
        } catch (Exception e) {
            // Unreadable data starts empty: earlier items are then no longer synced.
            state = new ReadState();
            calls.clear();
            BridgeService.status = "Read sync state could not be loaded";
        }
    }

    /** The SMS body hash is kept only with a number, since SMS matching needs both. */
    synchronized void track(int id, int token, String key, long time, String number, String text) {
        String phone = number == null ? "" : number;
        if (state.track(new ReadState.Entry(id, token, time, ReadState.hash(key), phone,
                phone.isEmpty() ? "" : ReadState.bodyHash(text)))) save(false);
    }

    /** Only a user cancel, cancel-all or click counts as clearing the notification. */
    synchronized void removed(String key, int reason) {
        if (clearedEnabled && (reason == NotificationListenerService.REASON_CANCEL
                || reason == NotificationListenerService.REASON_CANCEL_ALL
                || reason == NotificationListenerService.REASON_CLICK)
                && state.clear(ReadState.hash(key))) save(true);
    }

    /**
     * Re-reads both switches. The SMS provider is watched only while SMS sync is on and READ_SMS is
     * granted; while watched, the inbox is checked at once.
     */
    synchronized void refresh() {
        SharedPreferences preferences = preferences(context);
        clearedEnabled = preferences.getBoolean("cleared-enabled", true);
        boolean watch = preferences.getBoolean("sms-enabled", true)
                && context.checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED;
        if (watch != observing) {
            if (watch) context.getContentResolver().registerContentObserver(
                    Telephony.Sms.CONTENT_URI, true, observer);
            else context.getContentResolver().unregisterContentObserver(observer);
            observing = watch;
        }
        if (watch) scan();
    }

    /** Marks unread entries whose number and body hash match an inbox SMS Android marked read. */
    private synchronized void scan() {
        if (!observing) return;
        Map<String, List<ReadState.Entry>> wanted = new HashMap<>();
        for (ReadState.Entry e : state.all()) if (!e.read && !e.number.isEmpty())
            wanted.computeIfAbsent(e.number, n -> new ArrayList<>()).add(e);
        if (wanted.isEmpty()) return;
        boolean changed = false;
        try (Cursor cursor = context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[] {Telephony.Sms.ADDRESS, Telephony.Sms.BODY},
                Telephony.Sms.READ + " = ?", new String[] {"1"}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String address = cursor.getString(0), body = cursor.getString(1);
                if (address == null || body == null) continue;
                List<ReadState.Entry> entries = wanted.get(SmsRules.number(address));
                if (entries == null) continue;
                String hash = ReadState.bodyHash(body);
                for (ReadState.Entry e : entries)
                    if (e.body.equals(hash)) changed |= state.mark(e.id, e.token, ReadState.SMS);
            }
        } catch (RuntimeException e) {
            BridgeService.status = "SMS read status could not be checked";
        }
        if (changed) save(true);
    }

    synchronized boolean handled(int id, int token) {
        for (ReadState.Entry e : state.all()) if (e.id == id && e.token == token) return e.read;
        return false;
    }

    /** A read update per entry still to be confirmed, then an answered-call update per call. */
    synchronized List<byte[]> pending() {
        List<byte[]> frames = new ArrayList<>();
        for (ReadState.Entry e : state.all())
            if (e.pending != 0) frames.add(Protocol.readState(e.id, e.token));
        for (int call : calls) frames.add(Protocol.answeredCall(call));
        return frames;
    }

    synchronized void acknowledge(int id, int token) {
        if (state.acknowledge(id, token)) save(true);
    }

    synchronized void answeredCall(int call) {
        if (calls.add(call)) save(true);
    }

    synchronized void acknowledgeCall(int call) {
        if (calls.remove(call)) save(true);
    }

    /** Saves with commit; notify tells the running service that pending() changed. */
    private void save(boolean notify) {
        try {
            if (!preferences(context).edit()
                    .putString("state", Base64.encodeToString(state.encode(), Base64.NO_WRAP))
                    .putString("calls", calls.stream().map(String::valueOf).collect(Collectors.joining(",")))
                    .commit()) BridgeService.status = "Could not save read sync state";
        } catch (Exception e) {
            BridgeService.status = "Could not save read sync state";
        }
        BridgeService service = BridgeService.instance;
        if (notify && service != null) service.readSyncChanged();
    }
}
