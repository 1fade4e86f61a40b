package com.ed.t900phone;

import static com.ed.t900phone.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.service.notification.NotificationListenerService;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;


import com.ed.t900phone.standin.CalendarProvider;
import com.ed.t900phone.standin.ContactsProvider;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;

/** The frames carry 'T','9',1,TYPE; a repeated new-SMS request sends once. */
@RunWith(RobolectricTestRunner.class)
public class FramesTest {
    private Application app;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        reset();
    }

    /**
     * Wraps Protocol.header in an assertion whose message names the expected type, so a failure
     * reports which frame type was wrong.
     */
    private static void header(byte[] frame, int type) {
        assertTrue("header " + type, Protocol.header(frame, type));
    }

    /**
     * Returns the first frame whose header has the given type and whose integer at offset 4 equals
     * id, or null when none matches; the test uses it to pick one frame out of ReadSync's pending
     * list.
     */
    private static byte[] find(List<byte[]> frames, int type, int id) {
        for (byte[] f : frames) if (Protocol.header(f, type) && Protocol.integer(f, 4) == id) return f;
        return null;
    }

    @Test public void repairedFramesCarryTheirHeaderThroughTheirCallers() {
        // Results 3, retyped to 35/37 by BridgeService for mute/decline: all 9-byte priority results.
        byte[] result = Protocol.result(501, true);
        header(result, 3);
        assertEquals(501, Protocol.integer(result, 4));
        // Byte 8 holds the boolean outcome: 1 for the true result here, 0 for the false results
        // below.
        assertEquals(1, result[8]);
        for (int type : new int[] {35, 37}) {
            byte[] retyped = Protocol.result(502, false);
            // Overwriting byte 3 changes only the type; the frame stays 9 bytes, and
            // priorityResult must still accept it for 35 and 37.
            retyped[3] = (byte) type;
            assertTrue(Protocol.priorityResult(retyped));
            assertEquals(0, retyped[8]);
        }

        // Call 33 through IncomingCallReceiver; answering it yields ReadSync's answered-call 0x29.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS);
        ContactsProvider contacts = ContactsProvider.install();
        contacts.addContact("Ann", "+15551234567", Phone.TYPE_MOBILE, true);
        contacts.addContact("Bob", "+15550001111", Phone.TYPE_HOME, false);
        IncomingCallReceiver receiver = new IncomingCallReceiver();
        // IDLE is delivered before RINGING, so the ring arrives as a change from an idle line, as
        // it would on a device.
        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+1 555 123 4567"));
        // The shadow TelephonyManager is also put into the ringing state before current is read,
        // so the ring is visible both from the broadcast and from the call state.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        byte[] call = IncomingCallReceiver.current(app);
        header(call, 33);
        assertEquals(1, call[8]);
        // Bytes 9 and 10 hold the name and number lengths, and both strings are packed from offset
        // 11: 3 for Ann plus 12 for the number gives 15 bytes. The spaced number from the
        // broadcast appears as +15551234567, matching the starred contact.
        assertEquals("Ann+15551234567", new String(call, 11, call[9] + call[10], StandardCharsets.US_ASCII));
        assertTrue(IncomingCallReceiver.eligible(call));
        // The call's id links it to the answered-call update that is queued once the line goes off
        // hook.
        int id = Protocol.integer(call, 4);
        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null));
        byte[] answered = find(ReadSync.get(app).pending(), 0x29, id);
        assertNotNull(answered);
        // Offset 8 of the answered frame carries Protocol.CALL_TOKEN, and readUpdate accepts the
        // frame as a read update.
        assertEquals(Protocol.CALL_TOKEN, Protocol.integer(answered, 8));
        assertTrue(Protocol.readUpdate(answered));

        // Read update 0x27 for a tracked notification the user cleared.
        ReadSync sync = ReadSync.get(app);
        // The key follows Android's notification key form, user|package|id|tag|uid. removed gets
        // the same key, and the read update for id 7001 then echoes the 9 passed here at offset 8.
        sync.track(7001, 9, "0|com.example|1|null|10001", 1_700_000_000_000L, null, "hi");
        sync.removed("0|com.example|1|null|10001", NotificationListenerService.REASON_CANCEL);
        byte[] read = find(sync.pending(), 0x27, 7001);
        assertNotNull(read);
        assertEquals(9, Protocol.integer(read, 8));

        // Favourites 10, 11 per starred contact, 12 for request 91.
        List<byte[]> favourites = FavoriteContacts.frames(app, 91);
        // Three frames come back: the opening marker, one frame for Ann, the only starred contact,
        // and the closing marker. Bob is not starred and yields no frame.
        assertEquals(3, favourites.size());
        header(favourites.get(0), 10);
        byte[] ann = favourites.get(1);
        header(ann, 11);
        assertEquals(91, Protocol.integer(ann, 4));
        // From offset 12 to the end, the contact frame packs the name, the number and the type
        // label with no separators.
        assertEquals("Ann+15551234567Mobile", new String(ann, 12, ann.length - 12, StandardCharsets.US_ASCII));
        header(favourites.get(2), 12);

        // Calendar day 19, 20, 21 as CalendarBridge builds it, and the clock 17.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        CalendarProvider calendar = CalendarProvider.install();
        calendar.addCalendar(5, "me@example.com", "com.google", "Home", true);
        ZoneId zone = ZoneId.systemDefault();
        // The event starts at 09:30 local time on the requested day and ends 1,800,000 ms, thirty
        // minutes, later.
        long begin = LocalDate.of(2025, 3, 5).atTime(9, 30).atZone(zone).toInstant().toEpochMilli();
        calendar.addEvent(5, "Dentist", begin, begin + 1_800_000, false, "Clinic");
        // The account and the selected calendar id 5 are stored where CalendarBridge reads them,
        // so the event's calendar is among those the day request includes.
        CalendarBridge.preferences(app).edit().putString("account", "me@example.com")
                .putStringSet("calendars", Set.of("5")).commit();
        // 77 is the request id, echoed at offset 4 of the first frame; the day is passed as the
        // yyyymmdd integer echoed at offset 8.
        List<byte[]> day = CalendarBridge.day(app, 77, 20250305);
        assertEquals(3, day.size());
        header(day.get(0), 19);
        assertEquals(77, Protocol.integer(day.get(0), 4));
        assertEquals(20250305, Protocol.integer(day.get(0), 8));
        // Byte 12 of the day header is 1 with the single event added.
        assertEquals(1, day.get(0)[12]);
        header(day.get(1), 20);
        // The mask keeps the low 16 bits of the integer read at offset 9; 570 is the 09:30 start
        // as minutes after midnight, 9 × 60 + 30.
        assertEquals(570, Protocol.integer(day.get(1), 9) & 0xffff);
        header(day.get(2), 21);
        assertEquals(CalendarBridge.STATUS_OK, day.get(2)[8]);
        // The clock frame is built for a fixed +02:00 zone, independent of the device zone used
        // for the event.
        byte[] clock = CalendarWire.time(begin, ZoneId.of("+02:00"));
        header(clock, 17);
        // Offset 4 holds the instant in epoch seconds, and offset 8 holds the zone offset in
        // seconds, 2 × 3600 = 7200.
        assertEquals(begin / 1000, Protocol.integer(clock, 4));
        assertEquals(7200, Protocol.integer(clock, 8));
    }

    /**
     * Builds the phone-state broadcast the receiver gets; the number extra is null for states that
     * carry none.
     */
    private static Intent phoneState(String state, String number) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    @Test public void repeatedNewSmsRequestSendsOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // The default SMS subscription is set to 1, and the shadow is taken from the SmsManager
        // for that same subscription; the sent-message assertions read that shadow.
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
        ShadowSmsManager sms = shadowOf(app.getSystemService(SmsManager.class).createForSubscriptionId(1));
        byte[] number = "+15551234567".getBytes(StandardCharsets.US_ASCII);
        byte[] frame = newSms(4242, number, "On my way");
        assertTrue(PhoneReplies.send(app, frame));
        assertEquals("+15551234567", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("On my way", sms.getLastSentTextMessageParams().getText());
        // Cleared here so that the final assertNull shows neither later call sent anything.
        sms.clearLastSentTextMessageParams();

        // Resending the identical frame still returns true, yet nothing new reaches the shadow.
        assertTrue(PhoneReplies.send(app, frame));
        // Same id with another text is neither sent nor reported as sent.
        assertFalse(PhoneReplies.send(app, newSms(4242, number, "Something else")));
        assertNull(sms.getLastSentTextMessageParams());
    }

    /**
     * Builds new-SMS frame 13: header, little-endian id, one byte of number length, the number,
     * then the text to the end. For a 12-byte number and the 9-byte "On my way", the buffer is 9 +
     * 12 + 9 = 30 bytes.
     */
    private static byte[] newSms(int id, byte[] number, String body) {
        byte[] text = body.getBytes(StandardCharsets.US_ASCII);
        return ByteBuffer.allocate(9 + number.length + text.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[] {'T', '9', 1, 13}).putInt(id).put((byte) number.length).put(number).put(text).array();
    }
}
