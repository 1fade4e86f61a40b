/*
 * Checks the call path between the phone and a connected pager. PHONE_STATE broadcasts become call
 * frames 33 written to the pager, and the pager's mute and decline commands come back as result
 * frames. start() resets process state, installs a contact and the pager at ADDRESS, sets the
 * phone idle, connects BridgeService and clears recorded frames. Each test then alternates phone()
 * broadcasts with command() frames and asserts on the ids, names, numbers and result bytes written
 * to the pager. The Telecom shadow counts endCall() calls so that a decline can be seen.
 */
package com.ed.t900phone;

import static com.ed.t900phone.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.ed.t900phone.standin.ContactsProvider;
import com.ed.t900phone.standin.PagerStandIn;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

/** An incoming call reaches the pager (33); mute 34 → 35, decline 36 → 37, answered → 0x29. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallsTest.Telecom.class)
public class CallsTest {
    /**
     * The address the pager is installed under, which connect() passes to BridgeService.
     */
    private static final String ADDRESS = "C0:FF:EE:00:00:07";
    private final Application app = RuntimeEnvironment.getApplication();
    private PagerStandIn pager;
    private ServiceController<BridgeService> bridge;

    /** Robolectric's TelecomManager never ends a call; this one does, as a phone app would. */
    @Implements(TelecomManager.class)
    public static class Telecom extends ShadowTelecomManager {
        /**
         * Static and outliving each test, so start() sets it back to 0.
         */
        static int ended;
        /**
         * Counts each request to end a call and reports success.
         */
        @Implementation @Override public boolean endCall() { ended++; return true; }
    }

    @Before public void start() throws Exception {
        reset();
        Telecom.ended = 0;
        // The contact's number is stored formatted, and a ringing "+1 (555) 123-0001" must still
        // resolve to this name.
        ContactsProvider.install().addContact("Ada Lovelace", "+1 555 123 0001",
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, false);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_CONTACTS);
        pager = PagerStandIn.install(app, ADDRESS, "Meshtastic 07ab");
        phone(TelephonyManager.EXTRA_STATE_IDLE, null); // no call left over from an earlier test
        bridge = connect(app, ADDRESS);
        // Drops frames written while connecting, so written(...) sees only this test's frames.
        pager.clearWritten();
    }

    @After public void stop() { bridge.destroy(); }

    /** The phone changes state and Android broadcasts PHONE_STATE. */
    private void phone(String state, String number) {
        // The TelephonyManager's call state is set to match the broadcast before it is sent, so
        // both agree; any other string maps to CALL_STATE_IDLE.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(
                TelephonyManager.EXTRA_STATE_RINGING.equals(state) ? TelephonyManager.CALL_STATE_RINGING
                : TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state) ? TelephonyManager.CALL_STATE_OFFHOOK
                : TelephonyManager.CALL_STATE_IDLE);
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state);
        // A null number leaves the extra out, as in the idle and off-hook broadcasts.
        if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        // One second of looper time lets the receiver run and the frame reach the pager.
        idle(1000);
    }

    /** The last call frame 33: {id, ringing, name, number}. */
    private String[] call() {
        // Every recorded frame of type 33; the last one in the list is taken as the current state.
        List<byte[]> calls = pager.written(33);
        assertFalse("no call frame", calls.isEmpty());
        byte[] f = calls.get(calls.size() - 1);
        // Layout read here: id as an int at offset 4, ringing byte at 8, name length at 9, number
        // length at 10, then name and number from 11; for example, "Ada Lovelace" gives f[9]=12,
        // so the number starts at 23.
        return new String[] {String.valueOf(Protocol.integer(f, 4)), String.valueOf(f[8]),
                new String(f, 11, f[9], StandardCharsets.US_ASCII),
                new String(f, 11 + f[9], f[10], StandardCharsets.US_ASCII)};
    }

    /** The pager sends a 12-byte command (34 mute, 36 decline); returns the result byte of its answer. */
    private int command(int type, int request, int call) {
        // 'T', '9', version 1 and the type, then the request id and call id as little-endian ints:
        // 12 bytes in all.
        pager.send(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[] {'T', '9', 1, (byte) type}).putInt(request).putInt(call).array());
        // Two seconds of looper time for the command to be handled and answered.
        idle(2000);
        // The answer has type+1 and is 9 bytes long, with the request id at offset 4 and the
        // result in byte 8; -1 means no such answer arrived.
        for (byte[] f : pager.written(type + 1))
            if (f.length == 9 && Protocol.integer(f, 4) == request) return f[8];
        return -1;
    }

    @Test public void ringingCallReachesPagerAndPagerAnswersIt() {
        // Formatted as a dialer would show it; the frame carries it with only '+' and the digits,
        // "+15551230001", and it matches the contact.
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+1 (555) 123-0001");
        String[] ring = call();
        // The expected array reuses ring[0], so only ringing=1, the name and the number are
        // checked, and the id may be any value.
        assertArrayEquals(new String[] {ring[0], "1", "Ada Lovelace", "+15551230001"}, ring);
        int id = Integer.parseInt(ring[0]);
        // Mute and then decline for the same call both answer 1, and the decline ends the call
        // through endCall() once.
        assertEquals("mute result 35", 1, command(34, 501, id));
        assertEquals("decline result 37", 1, command(36, 502, id));
        assertEquals(1, Telecom.ended);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Going idle sends a frame with the same id, ringing 0, and empty name and number.
        assertArrayEquals(new String[] {ring[0], "0", "", ""}, call());
        assertTrue("a declined call is not answered", pager.written(0x29).isEmpty());

        phone(TelephonyManager.EXTRA_STATE_RINGING, "+15559990000");
        String[] second = call();
        // Each new ringing call gets a fresh id.
        assertNotEquals(ring[0], second[0]);
        // No contact matches this number, so the name sent is "Unknown Caller".
        assertEquals("Unknown Caller", second[2]);
        // Going off-hook while this call rings counts as answering it, which writes frame 0x29
        // with the call id at offset 4 and Protocol.CALL_TOKEN at offset 8.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        byte[] answered = pager.written(0x29).get(0);
        assertEquals(Integer.parseInt(second[0]), Protocol.integer(answered, 4));
        assertEquals(Protocol.CALL_TOKEN, Protocol.integer(answered, 8));
    }

    /** Decline: a repeated request is not acted on twice; another call, a waiting call or no permission fail. */
    @Test public void declineRules() {
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+15551230001");
        int id = Integer.parseInt(call()[0]);
        // A decline for an id other than the ringing call fails with 0.
        assertEquals(0, command(36, 601, id + 1));
        shadowOf(app).denyPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        // Without ANSWER_PHONE_CALLS the decline fails too.
        assertEquals(0, command(36, 602, id));
        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        // Request 603 succeeds and ends the call, the first endCall() of this test.
        assertEquals(1, command(36, 603, id));
        pager.clearWritten();
        // Cleared first, so command() can only find the answer to the repeated request 603.
        assertEquals("repeat answered again", 1, command(36, 603, id));
        assertEquals("repeat not acted on twice", 1, Telecom.ended);
        // A call rings while another is active: it may not be declined, and taking it is no answer.
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+15551230001");
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+15559990000");
        int waiting = Integer.parseInt(call()[0]);
        // The second call rings while the first is off-hook, so declining it fails.
        assertEquals(0, command(36, 604, waiting));
        // Going off-hook again must neither end a call nor produce a 0x29 frame carrying the
        // waiting call's id.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertEquals(1, Telecom.ended);
        for (byte[] f : pager.written(0x29)) assertNotEquals(waiting, Protocol.integer(f, 4));
        // Without READ_CALL_LOG the broadcast carries no number: nothing is sent.
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG);
        // Cleared so that any frame 33 would have to come from the next ringing.
        pager.clearWritten();
        // The number is still in the broadcast, yet nothing reaches the pager: the missing
        // permission, not the extra, is what stops it.
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+15551230001");
        assertTrue(pager.written(33).isEmpty());
    }
}
