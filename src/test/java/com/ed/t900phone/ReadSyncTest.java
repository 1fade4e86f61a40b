/*
 * Checks how ReadSync turns reads into pager updates. A text received by broadcast (frame 7) and a
 * chat notification (frame 38) are forwarded to a linked pager. Marking the SMS read in the
 * provider, or the user removing the notification, then yields read updates 0x27, and an answered
 * call yields 0x29. Receipts 40 and 42 with status 1 settle these, so after the link drops and
 * returns only unsettled updates are sent again. The second test drives ReadSync directly to pin
 * down which removal reasons and provider rows count as read, and that two preference switches
 * turn both sources off.
 */
package com.ed.t900phone;

import static com.ed.t900phone.AppTestSupport.*;
import static com.ed.t900phone.SmsTest.*;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.Person;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.ed.t900phone.standin.PagerStandIn;
import com.ed.t900phone.standin.SmsProvider;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** SMS read in the provider and cleared notifications → read update 0x27, closed by receipts 40/42. */
@RunWith(RobolectricTestRunner.class)
public class ReadSyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SmsProvider sms;

    @Before public void setUp() throws Exception {
        reset();
        sms = SmsProvider.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
    }

    private static String keys(List<byte[]> frames) {
        // Keys are sorted and joined with spaces, so the comparison ignores send order and an
        // empty list gives "".
        return frames.stream().map(Protocol::readKey).sorted().collect(Collectors.joining(" "));
    }

    private static byte[] receipt(int type, int id, int token, int status) {
        // 13 bytes: header, id at 4, token at 8, and a status byte at 12.
        return ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {'T', '9', 1, (byte) type})
                .putInt(id).putInt(token).put((byte) status).array();
    }

    @Test public void readSmsAndClearedNotificationReachPagerUntilAcknowledged() {
        PagerStandIn pager = PagerStandIn.install(app, "C0:FF:EE:00:00:08", "Meshtastic 08ab");
        ServiceController<BridgeService> bridge = connect(app, "C0:FF:EE:00:00:08");
        ServiceController<MessagesListener> listener = Robolectric.buildService(MessagesListener.class).create();
        listener.get().onListenerConnected();

        app.sendBroadcast(sms("+15552223333", 1, "Are you up?"));
        assertTrue(await(() -> pager.written(7).size() == 1, 5000));
        byte[] text = pager.written(7).get(0);
        // The same text is added to the provider unread, with a differently formatted number, and
        // its row id is kept for markRead.
        long row = sms.addInbox("+1 555-222-3333", "Are you up?", 1710505800000L, false);
        ShadowLooper.idleMainLooper(2, SECONDS);
        // Two seconds of looper time pass with the row still unread, and no read update may go
        // out.
        assertTrue(pager.written(0x27).isEmpty());                            // still unread
        sms.markRead(row);
        // The key is built from the forwarded frame's id and token.
        String smsKey = "39:" + Protocol.integer(text, 4) + ":" + Protocol.integer(text, 8);
        assertTrue(await(() -> keys(pager.written(0x27)).equals(smsKey), 5000));

        Notification n = new Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setStyle(new Notification.MessagingStyle(new Person.Builder().setName("Me").build())
                        .addMessage("Dinner?", 1710505900000L, new Person.Builder().setName("Gus").build()))
                .build();
        StatusBarNotification s = new StatusBarNotification(NotificationSource.GOOGLE, NotificationSource.GOOGLE, 9,
                null, 10123, 0, n, Process.myUserHandle(), null, System.currentTimeMillis());
        // The notification is made active before it is posted, as a live notification would be.
        shadowOf(listener.get()).addActiveNotification(s);
        listener.get().onNotificationPosted(s);
        assertTrue(await(() -> !pager.written(38).isEmpty(), 5000));
        byte[] chat = pager.written(38).get(0);
        assertTrue(new String(chat, US_ASCII).endsWith("Dinner?"));
        // A user cancel counts as clearing, so the chat now has its own read update.
        listener.get().onNotificationRemoved(s, null, NotificationListenerService.REASON_CANCEL);
        String chatKey = "39:" + Protocol.integer(chat, 4) + ":" + Protocol.integer(chat, 8);
        assertTrue(await(() -> pager.written(0x27).size() == 2, 5000));
        // The TreeSet sorts the two keys the same way keys() does.
        assertEquals(String.join(" ", new java.util.TreeSet<>(List.of(smsKey, chatKey))), keys(pager.written(0x27)));

        ReadSync.get(app).answeredCall(77);
        assertTrue(await(() -> pager.written(0x29).size() == 1, 5000));
        pager.send(receipt(40, Protocol.integer(text, 4), Protocol.integer(text, 8), 1));
        // Status 0 does not settle the chat update, so it stays pending.
        pager.send(receipt(40, Protocol.integer(chat, 4), Protocol.integer(chat, 8), 0));   // not a confirmation
        // The call receipt uses type 42 and the fixed CALL_TOKEN with the call's id 77.
        pager.send(receipt(42, 77, Protocol.CALL_TOKEN, 1));
        ShadowLooper.idleMainLooper(3, SECONDS);
        pager.clearWritten();
        // After the write log is cleared, the reconnected link shows only what is still pending:
        // the chat update, and no call frame.
        pager.drop();                                                         // a new link sends what is pending
        assertTrue(await(() -> !pager.written(0x27).isEmpty(), 10000));
        ShadowLooper.idleMainLooper(3, SECONDS);
        assertEquals(chatKey, keys(pager.written(0x27)));
        assertTrue(pager.written(0x29).isEmpty());
        listener.destroy();
        bridge.destroy();
    }

    @Test public void whatCountsAsReadAndTheSwitches() {
        ReadSync sync = ReadSync.get(app);
        // refresh is called first so the tracking below uses the current switch settings.
        sync.refresh();
        sync.track(1, 11, "key-a", 1000, null, "Hello");
        // An app cancel is not a user action, and key-b was never tracked, so nothing is queued.
        sync.removed("key-a", NotificationListenerService.REASON_APP_CANCEL);   // not the user's doing
        sync.removed("key-b", NotificationListenerService.REASON_CANCEL);       // another notification
        assertEquals("", keys(sync.pending()));
        sync.removed("key-a", NotificationListenerService.REASON_CLICK);
        assertEquals("39:1:11", keys(sync.pending()));
        sync.acknowledge(1, 11);
        // The entry was already read and acknowledged, so a later removal queues nothing again.
        sync.removed("key-a", NotificationListenerService.REASON_CANCEL_ALL);   // already read
        assertEquals("", keys(sync.pending()));

        // The tracked SMS body ends in "\n"; a row only matches if both number and text agree.
        sync.track(2, 22, "sms", 1000, "+15552223333", "Dinner at 8?\n");
        sms.addInbox("+15552223333", "Dinner at 9?", 1, true);                  // other text
        sms.addInbox("+15552224444", "Dinner at 8?\n", 1, true);                // other number
        // Matches despite the formatted number and the CRLF ending, but is inserted unread, so
        // nothing is queued until it is marked read below.
        long row = sms.addInbox("+1 (555) 222-3333", "Dinner at 8?\r\n", 1, false);
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertEquals("", keys(sync.pending()));
        sms.markRead(row);
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertEquals("39:2:22", keys(sync.pending()));
        // A queued update also counts as handled before any acknowledgement.
        assertTrue(sync.handled(2, 22));
        sync.acknowledge(2, 22);

        ReadSync.preferences(app).edit().putBoolean("sms-enabled", false).putBoolean("cleared-enabled", false).commit();
        // The switches are read by refresh, so it must follow the preference commit.
        sync.refresh();
        sync.track(3, 33, "key-c", 1000, null, "Hi");
        sync.track(4, 44, "sms", 1000, "+15552225555", "Off");
        sync.removed("key-c", NotificationListenerService.REASON_CANCEL);
        sms.addInbox("+15552225555", "Off", 1, true);
        ShadowLooper.idleMainLooper(1, SECONDS);
        // With both switches off, neither a user cancel nor a matching read SMS queues anything.
        assertEquals("", keys(sync.pending()));
    }
}
