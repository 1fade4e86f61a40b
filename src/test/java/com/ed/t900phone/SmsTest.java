/*
 * Builds incoming SMS broadcasts the way telephony sends them, as raw GSM PDUs, and checks what
 * the app writes to the pager and how it handles the pager's replies. Each test starts from
 * reset(), a contacts provider holding one mobile contact, the three SMS and contacts permissions,
 * and a pager connected through BridgeService. Frame 7 carries each SMS to the pager, along with
 * an event id and token. A reply frame 6 that echoes that id and token is answered with a result
 * frame 3. That frame carries a status byte, and on success the app sends the text through
 * SmsManager on the SMS's subscription.
 */
package com.ed.t900phone;

import static com.ed.t900phone.AppTestSupport.*;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_16BE;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionManager;

import com.ed.t900phone.standin.ContactsProvider;
import com.ed.t900phone.standin.PagerStandIn;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowSubscriptionManager;

/** SMS_RECEIVED → SmsReceiver → frame 7 on the pager; reply 6 goes out on its route. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    /**
     * The Robolectric application, which receives the broadcasts and whose SmsManager shadows
     * record outgoing texts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private PagerStandIn pager;
    private ServiceController<BridgeService> bridge;

    @Before public void setUp() throws Exception {
        reset();
        ContactsProvider.install().addContact("Ada Lovelace", "+1 (555) 123-4567", Phone.TYPE_MOBILE, false);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.SEND_SMS);
        pager = PagerStandIn.install(app, "C0:FF:EE:00:00:03", "Meshtastic 03ab");
        // The bridge must be connected before any broadcast, so that frame 7 has a pager to go to.
        // tearDown destroys it.
        bridge = connect(app, "C0:FF:EE:00:00:03");
    }

    @After public void tearDown() { bridge.destroy(); }

    /** SMS_RECEIVED as telephony sends it: a GSM SMS-DELIVER PDU (UCS-2) per part, concatenated by UDH. */
    static Intent sms(String from, int subscription, String... parts) {
        Object[] pdus = new Object[parts.length];
        String digits = from.replace("+", "");
        for (int i = 0; i < parts.length; i++) {
            // One PDU per part. All parts share the sender and the timestamp and differ only in
            // their UDH sequence number and text.
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            // no SMSC, SMS-DELIVER (+UDHI), originator, PID 0, UCS-2, 2024-03-15 12:30:00 UTC
            p.writeBytes(new byte[] {0, (byte) (parts.length > 1 ? 0x44 : 4), (byte) digits.length(),
                    (byte) (from.startsWith("+") ? 0x91 : 0x81)});
            // The originator's digits come after its digit count and address type. The type marks
            // the number as international only when it starts with "+".
            semiOctets(p, digits);
            p.writeBytes(new byte[] {0, 8});
            // Seven octets of swapped digits: year, month, day, hour, minute, second, then a zone
            // octet of 0.
            semiOctets(p, "24031512300000");
            // UCS-2 text takes two bytes per character, so "Meet at the " becomes 24 bytes.
            byte[] text = parts[i].getBytes(UTF_16BE);
            // Concatenation header: the header length, then an element with the same reference for
            // every part, the part count and a 1-based sequence number.
            byte[] udh = parts.length > 1 ? new byte[] {5, 0, 3, 42, (byte) parts.length, (byte) (i + 1)}
                    : new byte[0];
            // With UCS-2 the user-data length counts octets. ByteArrayOutputStream.write keeps
            // only the low byte, so 6 + 2 × characters must stay at or below 255. The first part
            // gives 6 + 24 = 30.
            p.write(udh.length + text.length);
            p.writeBytes(udh);
            p.writeBytes(text);
            pdus[i] = p.toByteArray();
        }
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", pdus)
                .putExtra("format", SmsMessage.FORMAT_3GPP)
                .putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, subscription);
    }

    /**
     * Packs decimal digits two to an octet, with the first digit in the low nibble. An odd length
     * is padded with 0xF, so "15551234567" becomes 51 55 21 43 65 F7.
     */
    private static void semiOctets(ByteArrayOutputStream p, String d) {
        for (int i = 0; i < d.length(); i += 2)
            p.write((d.charAt(i) - '0') | (i + 1 < d.length() ? d.charAt(i + 1) - '0' : 0xF) << 4);
    }

    /** A pager reply frame (2, 6, 16, 27, 30–32): request@4, event id@8, token@12, text. */
    static byte[] reply(int type, int request, int id, int token, String text) {
        // Little-endian, with the text starting at 16. US_ASCII writes one byte per character, so
        // text.length() fits the buffer exactly.
        return ByteBuffer.allocate(16 + text.length()).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[] {'T', '9', 1, (byte) type}).putInt(request).putInt(id).putInt(token)
                .put(text.getBytes(US_ASCII)).array();
    }

    /** Status byte of the n-th result 3 the pager got for request. */
    static int result(PagerStandIn pager, int request, int n) {
        // A one-element array lets the lambda record the match. The whole frame list is rescanned
        // on each poll until the n-th result for that request appears, or until 5000 ms pass.
        byte[][] found = new byte[1][];
        assertTrue("result " + request, await(() -> {
            int seen = 0;
            for (byte[] f : pager.written(3))
                if (Protocol.integer(f, 4) == request && ++seen == n) found[0] = f;
            return found[0] != null;
        }, 5000));
        // The status byte sits at offset 8. The tests read 1 as sent and 0 as refused.
        return found[0][8];
    }

    /** The last text the app's SmsManager sent on that subscription. */
    static TextSmsParams sent(Application app, int subscription) {
        // Returns null when nothing was sent on that subscription, which the last test relies on.
        return shadowOf(app.getSystemService(SmsManager.class).createForSubscriptionId(subscription))
                .getLastSentTextMessageParams();
    }

    @Test public void smsReachesPagerWithContactNameAndReplyGoesToItsRoute() {
        // The sender's digits match the contact's formatted number only through loose phone
        // lookup. The two parts must be joined into one text.
        Intent broadcast = sms("+15551234567", 2, "Meet at the ", "north gate");
        app.sendBroadcast(broadcast);
        assertTrue(await(() -> pager.written(7).size() == 1, 5000));
        byte[] f = pager.written(7).get(0);
        int id = Protocol.integer(f, 4), token = Protocol.integer(f, 8);
        // Frame 7 as read here: name, number and text lengths at 17, 20 and 18, with the strings
        // following from 21 in the order name, number, text.
        assertEquals("Ada Lovelace", new String(f, 21, f[17], US_ASCII));
        assertEquals("+15551234567", new String(f, 21 + f[17], f[20], US_ASCII));
        assertEquals("Meet at the north gate", new String(f, 21 + f[17] + f[20], f[18], US_ASCII));
        // The PDU timestamp in seconds since the epoch. The zone octet is 0, so it is read as UTC.
        assertEquals(1710505800, Protocol.integer(f, 12));
        // 1 marks the SMS as replyable, since it has an international number on a known
        // subscription.
        assertEquals(1, f[16]);

        app.sendBroadcast(broadcast);                           // delivered again: same route, no new id
        // Gives a possible second frame 7 up to 3 s to appear. Every copy must then repeat the
        // first id and token.
        ShadowLooper.idleMainLooper(3, SECONDS);
        for (byte[] again : pager.written(7)) {
            assertEquals(id, Protocol.integer(again, 4));
            assertEquals(token, Protocol.integer(again, 8));
        }
        // The stored last id is still the first one, so the duplicate did not allocate a new id.
        assertEquals(id, app.getSharedPreferences("event-ids", 0).getInt("last", 0));

        // A reply that echoes the id and token reaches the original number on subscription 2.
        pager.send(reply(6, 0x5101, id, token, "On my way"));
        assertEquals(1, result(pager, 0x5101, 1));
        assertEquals("+15551234567", sent(app, 2).getDestinationAddress());
        assertEquals("On my way", sent(app, 2).getText());
    }

    @Test public void smsRepliesThatCannotGoOut() {
        app.sendBroadcast(sms("12", 2, "Code 0042"));           // short code: no reply route
        assertTrue(await(() -> pager.written(7).size() == 1, 5000));
        byte[] code = pager.written(7).get(0);
        // Two digits with no "+" yield 0: there is no reply route.
        assertEquals(0, code[16]);
        assertEquals("12", new String(code, 21, code[17], US_ASCII));
        pager.send(reply(6, 0x61, Protocol.integer(code, 4), Protocol.integer(code, 8), "Hi"));
        assertEquals(0, result(pager, 0x61, 1));
        // Id 999 was never issued, so the lookup fails and the status message says so.
        pager.send(reply(6, 0x62, 999, 1, "Nobody"));            // route never stored
        assertEquals(0, result(pager, 0x62, 1));
        assertEquals("The original SMS recipient is no longer saved", BridgeService.status);

        // Subscription -1 names no SIM, so a reply needs a default SMS subscription.
        app.sendBroadcast(sms("+15551234567", -1, "No SIM named"));
        assertTrue(await(() -> pager.written(7).size() == 2, 5000));
        byte[] f = pager.written(7).get(1);
        pager.send(reply(6, 0x63, Protocol.integer(f, 4), Protocol.integer(f, 8), "Which SIM"));
        assertEquals(0, result(pager, 0x63, 1));
        assertEquals("Choose a default SMS SIM in Android settings", BridgeService.status);
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        // The SIM problem is removed so that only the missing SEND_SMS permission can refuse the
        // next reply.
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
        pager.send(reply(6, 0x64, Protocol.integer(f, 4), Protocol.integer(f, 8), "No permission"));
        assertEquals(0, result(pager, 0x64, 1));
        assertEquals("Grant SMS permission in the bridge app", BridgeService.status);
        assertNull(sent(app, 1));
        assertNull(sent(app, 2));
    }
}
