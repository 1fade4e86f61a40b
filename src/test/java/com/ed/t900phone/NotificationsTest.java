package com.ed.t900phone;

import static com.ed.t900phone.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Person;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.ed.t900phone.standin.CalendarProvider;
import com.ed.t900phone.standin.PagerStandIn;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Chat notifications (wrapped 38, retried until receipt 14) and calendar reminders. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:04";
    private final Application app = RuntimeEnvironment.getApplication();
    private PagerStandIn pager;
    private ServiceController<BridgeService> bridge;
    private ServiceController<MessagesListener> listener;
    /**
     * Notification ids come from this counter so each post gets its own key, except where a test
     * reuses an id on purpose.
     */
    private int nextId = 1;

    /**
     * The pager is installed before connect, and its write log is cleared last, so frames written
     * while connecting are not counted by any test.
     */
    @Before public void start() throws Exception {
        reset();
        pager = PagerStandIn.install(app, ADDRESS, "Meshtastic 04ab");
        bridge = connect(app, ADDRESS);
        listener = Robolectric.buildService(MessagesListener.class).create();
        listener.get().onListenerConnected();
        pager.clearWritten();
    }

    @After public void stop() { listener.destroy(); bridge.destroy(); }

    private static Person person(String name, String uri) {
        return new Person.Builder().setName(name).setUri(uri).build();
    }

    private Notification.Builder builder() {
        return new Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.sym_def_app_icon);
    }

    /**
     * Builds a one-message chat as seen by the user Me, with the given title and group flag; a
     * null title leaves the conversation untitled.
     */
    private static Notification.MessagingStyle chat(String title, boolean group, Person from, String text) {
        return new Notification.MessagingStyle(person("Me", null)).setConversationTitle(title)
                .setGroupConversation(group).addMessage(text, 1_700_000_000_000L, from);
    }

    /** Posts as Android does: the notification is in the shade, then the listener hears of it. */
    private StatusBarNotification post(String pkg, int id, Notification n) {
        // The user and uid are this process's and the post time is now. The notification is made
        // active in the listener's shadow before onNotificationPosted, so a lookup of active
        // notifications finds it.
        StatusBarNotification s = new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis());
        shadowOf(listener.get()).addActiveNotification(s);
        listener.get().onNotificationPosted(s);
        return s;
    }

    /** Posts n again under s's key, as an app updates a notification still in the shade. */
    private void repost(StatusBarNotification s, Notification n) {
        // Package, op package, id, uid and user are kept, so the new StatusBarNotification carries
        // the same key as s.
        listener.get().onNotificationPosted(new StatusBarNotification(s.getPackageName(), s.getOpPkg(), s.getId(),
                null, s.getUid(), 0, n, s.getUser(), null, System.currentTimeMillis()));
    }

    private static String ascii(byte[] w, int at, int length) { return new String(w, at, length, StandardCharsets.US_ASCII); }

    /** Frames 38 written whose inner message has this text, as "inner type|name|number|group bit|label". */
    private List<String> wrapped(String text) {
        List<String> out = new ArrayList<>();
        for (byte[] w : pager.written(38)) {
            // Fields read from each frame 38: inner type at byte 20, name length at 17, and a
            // little-endian 16-bit body length at 18 and 19. The label's length is at 29 and its
            // bytes start at 30, and the inner fields begin right after the label.
            int type = w[20], name = w[17], body = (w[18] & 0xff) | (w[19] & 0xff) << 8, o = 30 + w[29];
            // Only inner type 8 has a byte with the number's length; after it come the name, the
            // number and the body, in that order.
            int digits = type == 8 ? w[o++] : 0;
            // An entry is kept only when its decoded body equals text; the group bit is byte 16
            // masked with 2, so it reads 0 or 2.
            if (ascii(w, o + name + digits, body).equals(text)) out.add(type + "|" + ascii(w, o, name) + "|"
                    + ascii(w, o + name, digits) + "|" + (w[16] & 2) + "|" + ascii(w, 30, w[29]));
        }
        return out;
    }

    @Test public void chatNotificationsReachPagerUntilReceipt() {
        // A one-to-one chat whose sender URI is a tel: number; the expected entry shows the number
        // with its spaces dropped as +15551230001.
        post(NotificationSource.GOOGLE, nextId++, builder().setStyle(chat(null, false,
                person("Ada", "tel:+1 555 123 0001"), "Lunch at noon?")).build());
        idle(1000);
        assertEquals(List.of("8|Ada|+15551230001|0|"), wrapped("Lunch at noon?"));
        // No receipt: written again after MessageDelivery's 5 s, then receipt 14 status 1 closes it.
        idle(5500);
        assertEquals(2, wrapped("Lunch at noon?").size());
        // Receipt 14 is 13 bytes: the header, eight bytes copied from offsets 4 to 11 of the first
        // written frame 38, and status 1 in byte 12.
        byte[] receipt = {'T', '9', 1, 14, 0, 0, 0, 0, 0, 0, 0, 0, 1};
        System.arraycopy(pager.written(38).get(0), 4, receipt, 4, 8);
        pager.send(receipt);
        // Thirty more seconds add no write, which shows the receipt stopped the retries.
        idle(30000);
        assertEquals(2, wrapped("Lunch at noon?").size());

        pager.autoReceipts(true);
        // A Messenger notification without MessagingStyle, whose sender and text come from its
        // title and content text.
        post(NotificationSource.MESSENGER, nextId++, builder().setContentTitle("Bea")
                .setContentText("On my way")
                .setCategory(Notification.CATEGORY_MESSAGE).build());
        post(NotificationSource.INSTAGRAM, nextId++, builder().setStyle(chat(null, false,
                person("cy_photos", null), "Nice shot")).build());
        post(NotificationSource.GOOGLE, nextId++, builder().setStyle(chat("Family", true,
                person("Dan", null), "Dinner at 7")).build());
        idle(70000);
        // Each once (a repeat would be a second entry).
        assertEquals(List.of("15|Bea||0|"), wrapped("On my way"));
        assertEquals(List.of("26|cy_photos||0|"), wrapped("Nice shot"));
        // The group chat carries the conversation title as the name, the group bit as 2, and the
        // sender Dan as the label.
        assertEquals(List.of("29|Family||2|Dan"), wrapped("Dinner at 7"));
    }

    /** Own reply, removal and a delivered message re-posted: no more writes; other apps are ignored. */
    @Test public void ownMessageAndRemovalRetireMessages() {
        Notification.MessagingStyle first = chat(null, false, person("Eve", null), "Are you up?");
        StatusBarNotification eve = post(NotificationSource.GOOGLE, nextId++, builder().setStyle(first).build());
        StatusBarNotification fay = post(NotificationSource.MESSENGER, nextId++, builder()
                .setContentTitle("Fay").setContentText("Call me")
                .setCategory(Notification.CATEGORY_MESSAGE).build());
        // A package outside the listed sources, which must produce no frame.
        post("com.whatsapp", nextId++, builder().setStyle(chat(null, false, person("Gus", null), "Hi")).build());
        idle(1000);
        assertEquals(1, wrapped("Are you up?").size());
        assertEquals(1, wrapped("Call me").size());
        assertTrue(wrapped("Hi").isEmpty());
        // The user answers Eve in Google Messages; Fay's notification is swiped away.
        repost(eve, builder().setStyle(first.addMessage("Yes", 1_700_000_100_000L, (Person) null)).build());
        // The removal comes with a user-cancel reason.
        listener.get().onNotificationRemoved(fay, null, NotificationListenerService.REASON_CANCEL);
        idle(70000);
        assertEquals("retired by own message", 1, wrapped("Are you up?").size());
        assertEquals("retired by removal", 1, wrapped("Call me").size());
        // Eve writes twice after the answer: the first stays open when the second reposts the chat.
        for (String text : new String[] {"Still there?", "Hello?"}) {
            // The timestamp is computed before addMessage runs, from the current message count: 2
            // (Are you up? and Yes) gives 1_700_000_200_000, then 3 gives 1_700_000_300_000, so
            // each message is later than the one before.
            repost(eve, builder().setStyle(first.addMessage(text,
                    first.getMessages().size() * 100_000L + 1_700_000_000_000L, person("Eve", null))).build());
            idle(1000);
        }
        idle(70000);
        // No receipts are sent before this point, so a second write of the first message shows it
        // stayed open after the later repost.
        assertTrue("retried after the repost", wrapped("Still there?").size() > 1);

        pager.autoReceipts(true);
        Notification hal = builder().setStyle(chat(null, false, person("Hal", null), "Done")).build();
        post(NotificationSource.INSTAGRAM, 99, hal);
        idle(2000);
        post(NotificationSource.INSTAGRAM, 99, hal);
        idle(70000);
        assertEquals("delivered message sent again", 1, wrapped("Done").size());
    }

    /** A Google Calendar reminder reaches the pager (frame 22) only for a selected calendar. */
    @Test public void calendarReminderOnlyForSelectedCalendar() {
        CalendarProvider calendars = CalendarProvider.install();
        // Both calendars belong to the same account; only id 1, Work, is selected below.
        calendars.addCalendar(1, "me@example.com", "com.google", "Work", true);
        calendars.addCalendar(2, "me@example.com", "com.google", "Birthdays", true);
        CalendarBridge.preferences(app).edit().putString("account", "me@example.com")
                .putStringSet("calendars", Set.of("1")).commit();
        pager.autoReceipts(true);
        String[][] reminders = {{"Standup", "1"}, {"Cake", "2"}};
        for (String[] r : reminders) {
            Notification n = builder().setContentTitle(r[0]).setContentText("in 10 minutes")
                    .setCategory(Notification.CATEGORY_EVENT).build();
            // The calendar id travels as a long extra on the notification, to be matched against
            // the selected ids.
            n.extras.putLong("calendar_id", Long.parseLong(r[1]));
            post(NotificationSource.CALENDAR, nextId++, n);
        }
        idle(3000);
        List<String> titles = new ArrayList<>();
        // Each title is read from frame 22, with its length at byte 17 and its text from offset
        // 20.
        for (byte[] f : pager.written(22)) titles.add(ascii(f, 20, f[17]));
        assertEquals(List.of("Standup"), titles);
        // Without a configured account nothing is forwarded.
        CalendarBridge.preferences(app).edit().remove("account").commit();
        post(NotificationSource.CALENDAR, nextId++, builder().setContentTitle("Review")
                .setCategory(Notification.CATEGORY_REMINDER).build());
        idle(3000);
        assertEquals(1, pager.written(22).size());
    }
}
