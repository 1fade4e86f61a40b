/*
 * Checks how reply frames from the pager are carried out through notification reply actions or
 * SMS, and the result code sent back for each. post() puts a chat notification with a RemoteInput
 * action in front of MessagesListener. entry() finds the pager's type-38 copy to learn its id and
 * token, and reply() sends a reply frame and reads the result. fired() collects the texts
 * delivered to the actions, and sent() shows any SMS given to subscription 1. The tests cover a
 * repeated request firing once, SMS fallback once the action is gone, an uncertain outcome with no
 * fallback, new-SMS frame 13, and which reply types each app and group conversations accept.
 */
package com.ed.t900phone;

import static com.ed.t900phone.AppTestSupport.*;
import static com.ed.t900phone.SmsTest.*;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;

import com.ed.t900phone.standin.PagerStandIn;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSubscriptionManager;

/** Pager replies 2/16/27/30–32/13 through PhoneReplies and ReplyAttempt, each answered by result 3. */
@RunWith(RobolectricTestRunner.class)
public class RepliesTest {
    /**
     * Every reply action's broadcast uses this action string, which fired() filters on.
     */
    private static final String REPLY = "com.ed.t900phone.test.REPLY";
    private final Application app = RuntimeEnvironment.getApplication();
    private PagerStandIn pager;
    private ServiceController<BridgeService> bridge;
    private ServiceController<MessagesListener> listener;

    @Before public void setUp() throws Exception {
        reset();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // Subscription 1 is the default, so sent(app, 1) and the SmsManager for subscription 1 see
        // any fallback text.
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
        pager = PagerStandIn.install(app, "C0:FF:EE:00:00:06", "Meshtastic 06ab");
        pager.autoReceipts(true);
        bridge = connect(app, "C0:FF:EE:00:00:06");
        listener = Robolectric.buildService(MessagesListener.class).create();
        listener.get().onListenerConnected();
    }

    @After public void tearDown() { listener.destroy(); bridge.destroy(); }

    private PendingIntent broadcast(int code) {
        // Explicit by package and mutable, so the platform can add the RemoteInput results to it.
        // Each request code gives a distinct PendingIntent.
        return PendingIntent.getBroadcast(app, code, new Intent(REPLY).setPackage(app.getPackageName()),
                PendingIntent.FLAG_MUTABLE);
    }

    /** The host posts a chat notification with a RemoteInput reply action to the listener. */
    private StatusBarNotification post(String pkg, int id, String sender, String uri, String text, boolean group,
            PendingIntent action) {
        Notification.MessagingStyle style = new Notification.MessagingStyle(new Person.Builder().setName("Me").build())
                .addMessage(text, 1710505800000L + id, new Person.Builder().setName(sender).setUri(uri).build());
        // A group post gets a title and the group flag, which changes the reply types it accepts.
        if (group) style.setConversationTitle("Climbing crew").setGroupConversation(true);
        Notification n = new Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setStyle(style).addAction(new Notification.Action.Builder(null, "Reply", action)
                        .addRemoteInput(new RemoteInput.Builder("reply").setLabel("Reply").build()).build()).build();
        StatusBarNotification s = new StatusBarNotification(pkg, pkg, id, null, 10123, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis());
        shadowOf(listener.get()).addActiveNotification(s);
        listener.get().onNotificationPosted(s);
        return s;
    }

    /** Id and token of the message frame (wrapper 38) the pager got for text. */
    private int[] entry(String text) {
        // A one-element array lets the lambda hand back the last matching frame.
        byte[][] f = new byte[1][];
        assertTrue(text, await(() -> {
            for (byte[] w : pager.written(38)) if (new String(w, US_ASCII).endsWith(text)) f[0] = w;
            return f[0] != null;
        }, 5000));
        return new int[] {Protocol.integer(f[0], 4), Protocol.integer(f[0], 8)};
    }

    private int reply(int type, int request, int[] entry, String text) {
        pager.send(SmsTest.reply(type, request, entry[0], entry[1], text));
        return result(pager, request, 1);
    }

    /** Texts the reply actions received through their RemoteInput results. */
    private List<String> fired() {
        // String.valueOf turns a missing result into "null", so a broadcast without reply text
        // still shows up in the list.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> REPLY.equals(i.getAction()))
                .map(i -> String.valueOf(RemoteInput.getResultsFromIntent(i).getCharSequence("reply")))
                .collect(Collectors.toList());
    }

    private void removed(StatusBarNotification s, int reason) {
        listener.get().onNotificationRemoved(s, null, reason);
    }

    @Test public void notificationReplyFiresActionOnceThenFallsBackToVerifiedNumber() {
        StatusBarNotification s = post(NotificationSource.GOOGLE, 1, "Bob", "tel:+1 555 000 1111", "Lunch?", false,
                broadcast(1));
        int[] bob = entry("Lunch?");
        // Type 2 with the entry's id and token fires the notification action and returns 1.
        assertEquals(1, reply(2, 0x201, bob, "Yes at noon"));
        assertEquals(List.of("Yes at noon"), fired());
        pager.send(SmsTest.reply(2, 0x201, bob[0], bob[1], "Yes at noon"));   // the pager repeats it
        // The repeated request gets result 1 again, but the action does not fire a second time and
        // no SMS is sent.
        assertEquals(1, result(pager, 0x201, 2));
        assertEquals(1, fired().size());
        assertNull(sent(app, 1));

        removed(s, NotificationListenerService.REASON_APP_CANCEL);            // the action is gone
        assertEquals(1, reply(2, 0x202, bob, "Running late"));
        // Once the action is gone, the reply goes by SMS to the sender's tel number with its
        // spaces removed.
        assertEquals("+15550001111", sent(app, 1).getDestinationAddress());
        assertEquals("Running late", sent(app, 1).getText());
        assertEquals(1, fired().size());
    }

    @Test public void unknownOutcomeSendsNoSecondTextAndNewSmsGoesOnce() {
        // With activity checks on, starting an activity that nothing resolves fails.
        shadowOf(app).checkActivities(true);                                  // the action cannot start
        post(NotificationSource.GOOGLE, 2, "Cy", "tel:+15550002222", "Call me", false,
                PendingIntent.getActivity(app, 2, new Intent("com.example.NOBODY"), PendingIntent.FLAG_MUTABLE));
        // The outcome is unknown, so the result is 0, the status says so, and no SMS is sent in
        // its place.
        assertEquals(0, reply(2, 0x301, entry("Call me"), "Soon"));
        assertEquals("Google Messages reply status uncertain", BridgeService.status);
        assertNull(sent(app, 1));

        byte[] number = "+15557770000".getBytes(US_ASCII), body = "New hello".getBytes(US_ASCII);
        // Frame 13: header, request id, one length byte for the number, the number, then the body
        // to the end (9 + 12 + 9 = 30 bytes).
        byte[] request = ByteBuffer.allocate(9 + number.length + body.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[] {'T', '9', 1, 13}).putInt(0x302).put((byte) number.length).put(number).put(body)
                .array();
        pager.send(request);
        assertEquals(1, result(pager, 0x302, 1));
        assertEquals("+15557770000", sent(app, 1).getDestinationAddress());
        assertEquals("New hello", sent(app, 1).getText());
        // Clears the last sent message, so the null below proves that the repeated request sent
        // nothing.
        shadowOf(app.getSystemService(SmsManager.class).createForSubscriptionId(1)).clearLastSentTextMessageParams();
        pager.send(request);
        // The repeated request still gets result 1 without a second SMS.
        assertEquals(1, result(pager, 0x302, 2));
        assertNull(sent(app, 1));
    }

    @Test public void chatAndGroupRepliesUseTheActionOnly() {
        StatusBarNotification messenger = post(NotificationSource.MESSENGER, 3, "Dee", null, "Movie?", false,
                broadcast(3));
        StatusBarNotification insta = post(NotificationSource.INSTAGRAM, 4, "Eve", null, "Nice pic", false,
                broadcast(4));
        StatusBarNotification group = post(NotificationSource.GOOGLE, 5, "Fay", "tel:+15550003333", "Rope?", true,
                broadcast(5));
        int[] dee = entry("Movie?"), eve = entry("Nice pic"), crew = entry("Rope?");
        // Each app's entries take only its own reply type: 16 for Messenger, 27 for Instagram, 30
        // for the group.
        assertEquals(0, reply(27, 0x401, dee, "Wrong app"));                  // Messenger entry, Instagram code
        assertEquals(1, reply(16, 0x402, dee, "Sure"));
        assertEquals(1, reply(27, 0x403, eve, "Thanks"));
        assertEquals(0, reply(2, 0x404, crew, "Not direct"));                 // no one-to-one SMS for a group
        assertEquals(1, reply(30, 0x405, crew, "Bringing it"));
        // Only the three accepted replies fired their actions, in order.
        assertEquals(List.of("Sure", "Thanks", "Bringing it"), fired());

        removed(messenger, NotificationListenerService.REASON_APP_CANCEL);
        removed(insta, NotificationListenerService.REASON_APP_CANCEL);
        removed(group, NotificationListenerService.REASON_CANCEL);
        // Once the Messenger action is gone there is no SMS fallback, because Dee has no tel URI
        // and this reply type is tied to the app.
        assertEquals(0, reply(16, 0x406, dee, "Still?"));
        assertEquals(0, reply(27, 0x407, eve, "Still?"));
        assertEquals(2, reply(30, 0x408, crew, "Still?"));                    // a failed group reply gets 2
        assertEquals("Reply Unavailable", BridgeService.status);
        assertEquals(3, fired().size());
        // None of these replies, failed or not, fell back to SMS.
        assertNull(sent(app, 1));
    }
}
