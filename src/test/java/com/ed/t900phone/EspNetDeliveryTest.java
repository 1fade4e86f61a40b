/*
 * Robolectric tests of EspNet delivery. Each test resets app state, installs a PagerStandIn, signs
 * the owner in to the relay and connects BridgeService to the pager. The pair helper drives the
 * Pair dialog, reads the provision frame 47 that the phone writes, answers it with result 48 and
 * builds EspNetCrypto keys from that frame. The up and down helpers then use those keys to seal
 * uploads and to open frames queued on the relay. The tests cover pairing, an SMS reply and
 * receipt with Bluetooth dropped, ringing the pager through the relay, and JSON requests the pager
 * sends as frames 49.
 */
package com.ed.t900phone;

import static com.ed.t900phone.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import com.ed.t900phone.standin.PagerStandIn;
import com.ed.t900phone.standin.RelayService;
import com.ed.t900phone.standin.Services;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.Predicate;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowSubscriptionManager;

/** ESTnet delivery through the pager and relay stand-ins; the static helpers serve EspNetActivityTest too. */
@RunWith(RobolectricTestRunner.class)
public class EspNetDeliveryTest {
    /**
     * PASSWORD signs in the owner and also creates the second account in pagerInternetRequests;
     * ADDRESS is the Bluetooth address the pager is installed and connected under.
     */
    static final String PASSWORD = "correct horse battery", ADDRESS = "AA:BB:CC:DD:EE:01";
    private final Application app = RuntimeEnvironment.getApplication();
    private Services services;
    private PagerStandIn pager;
    private ServiceController<BridgeService> bridge;
    private ServiceController<MessagesListener> listener;
    /**
     * Lets a polled condition throw, so await can wrap database queries and decryption directly.
     */
    interface Check { boolean ok() throws Exception; }
    /**
     * Milliseconds of the last simulated network return. It is static, so back-to-back awaits
     * share the one-second throttle; starting at 0 makes the first failed poll fire at once.
     */
    private static long kicked;

    /** Polls, running the main looper; once a second the network "returns", which pumps EspNet at once. */
    static void await(String what, Check check, long ms) throws Exception {
        // The check runs before any idling, so a condition that is already true returns at once;
        // otherwise each pass idles 100 ms and sleeps 20 ms.
        for (long end = System.currentTimeMillis() + ms; !check.ok(); Thread.sleep(20)) {
            // The failure message carries EspNet.status to show how far the flow got.
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what + " (" + EspNet.status + ")");
            idle(100);
            if (System.currentTimeMillis() - kicked < 1000) continue;
            kicked = System.currentTimeMillis();
            ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            // Every registered network callback gets onAvailable with a null Network.
            for (ConnectivityManager.NetworkCallback c : shadowOf(cm).getNetworkCallbacks()) c.onAvailable(null);
        }
    }
    /** The first column of the first row of a query on EspNet's queue database. */
    static String rows(String sql, String... args) {
        // Opens the queue database by EspNet's file name and returns null when no row matches;
        // try-with-resources closes both the cursor and the database.
        try (SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("espnet-relay.db", 0, null);
             Cursor c = db.rawQuery(sql, args)) { return c.moveToFirst() ? c.getString(0) : null; }
    }

    @Before public void start() throws Exception {
        // Resetting first keeps state from an earlier test out of this one.
        reset(); services = services(null);
        pager = PagerStandIn.install(app, ADDRESS, "Meshtastic T900");
        // The sentinel is non-null, so the await below passes only once the callback reports null;
        // an error string leaves it to time out.
        String[] error = {"pending"};
        EspNet.get(app).login("owner", PASSWORD, true, e -> error[0] = e);
        await("sign in", () -> error[0] == null, 10000);
        bridge = connect(app, ADDRESS);
    }
    @After public void stop() throws Exception {
        // Only deliveryWithoutBluetooth creates the listener.
        if (listener != null) listener.destroy();
        bridge.destroy(); services.stop(); reset();
    }

    /** "Pair pager securely"; the pager answers provision frame 47 with result 48 (first refusing, if asked). */
    private EspNetCrypto pair(boolean refuseFirst) throws Exception {
        // Taps the button, then confirms the dialog it opens.
        tap(Robolectric.buildActivity(EspNetActivity.class).setup().get(), "Pair pager securely");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("provision frame 47", () -> !pager.written(47).isEmpty(), 15000);
        byte[] f = pager.written(47).get(0);
        // Frame 47 as read here: bytes 8–23 are the pair id (hex-encoded), 24–55 a 32-byte key,
        // byte 56 the username length, then the name, then a length byte and a session token. For
        // "owner" (5 bytes) the name fills 57–61, the token length sits at 62 and the token starts
        // at 63.
        int user = f[56]; String pair = EspNetCrypto.hex(Arrays.copyOfRange(f, 8, 24));
        assertEquals("owner", new String(f, 57, user));
        // The relay must know the token as the pager's session for the owner.
        assertEquals("pager:owner", services.relay().session(new String(f, 58 + user, f[57 + user])));
        // 25 bytes in all: the 4-byte header, frame 47's request id at 4–7, a status byte at 8 (0
        // here, a refusal) and the 16-byte pair id at 9–24.
        byte[] result = ByteBuffer.allocate(25).order(ByteOrder.LITTLE_ENDIAN).put(new byte[]{'T', '9', 1, 48})
                .putInt(Protocol.integer(f, 4)).put((byte) 0).put(f, 8, 16).array();
        if (refuseFirst) {
            // A clone is sent because byte 8 of result is changed below.
            pager.send(result.clone());
            await("refusal", () -> "Open Pair from phone on the pager, then retry".equals(EspNet.status), 10000);
            assertFalse(services.relay().paired(pair));
        }
        // Status 1 accepts the pairing.
        result[8] = 1; pager.send(result);
        await("pair registered", () -> services.relay().paired(pair), 15000);
        return new EspNetCrypto("owner", pair, Arrays.copyOfRange(f, 24, 56));
    }
    /** The pager uploads a frame sealed "up" (through EspNetCrypto's own cipher). */
    private void up(EspNetCrypto keys, byte[] frame, String key, long seq) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Reflection reaches EspNetCrypto's private cipher, so the upload is sealed exactly as the
        // app seals it; the arguments are mode, direction, key, seq, created and expires.
        Method m = EspNetCrypto.class.getDeclaredMethod("cipher", int.class, String.class, String.class, long.class, long.class, long.class); m.setAccessible(true);
        byte[] box = ((Cipher) m.invoke(keys, Cipher.ENCRYPT_MODE, "up", key, seq, now, now + 600)).doFinal(frame);
        // The envelope repeats the same key, seq and times that were bound into the cipher; expiry
        // is 600 s after creation.
        services.relay().upload(keys.pair, RelayService.UP, new JSONObject().put("pair", keys.pair).put("key", key)
                .put("seq", seq).put("created", now).put("expires", now + 600).put("box", Base64.getEncoder().encodeToString(box)));
    }
    /** The first frame queued "down" for the pager that matches, opened with the pager's keys. */
    private byte[] down(EspNetCrypto keys, Predicate<byte[]> p) throws Exception {
        // Nothing is removed from the queue here, so later calls see the same frames again; null
        // when no opened frame matches.
        for (JSONObject e : services.relay().pending(keys.pair, RelayService.DOWN)) {
            byte[] f = keys.open(e, "down", System.currentTimeMillis() / 1000); if (p.test(f)) return f;
        }
        return null;
    }
    /**
     * A 4-byte header, then three little-endian ints at 4, 8 and 12; any bytes past 16 stay zero
     * for the caller to fill.
     */
    private static byte[] frame(int type, int size, int a, int b, int c) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).put(new byte[]{'T', '9', 1, (byte) type}).putInt(a).putInt(b).putInt(c).array();
    }

    @Test public void pairPagerSecurely() throws Exception {
        // Covers a refusal followed by acceptance; the relay's pair for the owner must be the id
        // that pair returned.
        assertEquals(pair(true).pair, services.relay().pair("owner"));
    }

    @Test public void deliveryWithoutBluetooth() throws Exception {
        EspNetCrypto keys = pair(false);
        // The permission and a default subscription let the SMS fallback send.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
        // Taking the pager out of range and dropping the link leaves only the relay path.
        pager.inRange(false); pager.drop();
        await("Bluetooth down", () -> !BridgeService.connected(), 10000);

        // A Google Messages notification becomes a message frame that goes up sealed.
        MessagesListener l = (listener = Robolectric.buildService(MessagesListener.class).create()).get(); l.onListenerConnected();
        Notification n = new Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle("+15551234567").setContentText("Are you coming?").setCategory(Notification.CATEGORY_MESSAGE).build();
        ((ShadowNotificationListenerService) Shadow.extract(l)).addActiveNotification(NotificationSource.GOOGLE, 7, n);
        l.onNotificationPosted(l.getActiveNotifications()[0]);
        byte[][] message = new byte[1][];
        // Matches an incoming-message frame whose bytes contain the notification text.
        await("sealed message", () -> (message[0] = down(keys, f -> Protocol.incomingMessage(f) && new String(f).contains("Are you coming?"))) != null, 15000);
        // The message id at offset 4 and the token at offset 8 address the reply and the receipt
        // below.
        int id = Protocol.integer(message[0], 4), token = Protocol.integer(message[0], 8);

        // The reply command runs once (SMS fallback); a redelivery of its seq is answered and settled without a second send.
        byte[] reply = frame(2, 25, 501, id, token);
        System.arraycopy("On my way".getBytes(), 0, reply, 16, 9);
        up(keys, reply, "a1", 1);
        // Waits for result frame type 3 carrying command id 501 at offset 4.
        await("reply result", () -> down(keys, f -> Protocol.header(f, 3) && Protocol.integer(f, 4) == 501) != null, 15000);
        // Byte 8 of the result is 1 for success.
        assertEquals(1, down(keys, f -> Protocol.header(f, 3))[8]);
        SmsManager sms = app.getSystemService(SmsManager.class).createForSubscriptionId(1);
        assertEquals("+15551234567 On my way", shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress()
                + " " + shadowOf(sms).getLastSentTextMessageParams().getText());
        shadowOf(sms).clearLastSentTextMessageParams();
        // Same seq 1 under a new key: a redelivery that must settle with no second SMS.
        up(keys, reply, "a2", 1);
        await("redelivery settled", () -> services.relay().pending(keys.pair, RelayService.UP).isEmpty(), 15000);
        assertNull(shadowOf(sms).getLastSentTextMessageParams());

        // The pager's receipt closes the message; presence shows on the Connect tab.
        byte[] receipt = Arrays.copyOf(frame(14, 16, id, token, 0), 13); receipt[12] = 1;
        up(keys, receipt, "a3", 2);
        // The pending row key uses unsigned decimals; an id of -1 gives "m:4294967295:…".
        String key = "m:" + Integer.toUnsignedString(id) + ":" + Integer.toUnsignedString(token);
        await("receipt", () -> "closed".equals(rows("SELECT state FROM pending WHERE key=?", key)), 15000);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Connect tab is found by its content description.
        find(main, View.class, v -> "Connect".contentEquals(String.valueOf(v.getContentDescription()))).performClick();
        await("presence", () -> find(main, TextView.class, t -> "Connected via ESTnet".contentEquals(t.getText())) != null, 15000);

        // An envelope sealed under other keys is rejected and left unsettled.
        up(new EspNetCrypto("owner", keys.pair, new byte[32]), receipt, "a4", 3);
        await("rejection", () -> "Rejected an invalid encrypted packet".equals(EspNet.status), 15000);
        // The rejected upload stays queued: one pending entry.
        assertEquals(1, services.relay().pending(keys.pair, RelayService.UP).size());
    }

    /** Find my pager over ESTnet: with Bluetooth down, the Overview's ring goes up sealed as 70 and the pager's 71 sets the status. */
    @Test public void findPagerOverRelay() throws Exception {
        EspNetCrypto keys = pair(false);
        pager.inRange(false); pager.drop();
        await("Bluetooth down", () -> !BridgeService.connected(), 10000);
        tap(Robolectric.buildActivity(MainActivity.class).setup().get(), "Ring pager · 5 alerts");
        byte[][] ring = new byte[1][];
        await("sealed request 70", () -> (ring[0] = down(keys, f -> FinderWire.request(f, 70))) != null, 15000);
        // Byte 12 is the start flag, 1 for ring.
        assertEquals(1, ring[0][12]);
        assertTrue(FinderWire.fresh(ring[0], System.currentTimeMillis() / 1000));
        // Result code 0, uploaded with seq 1.
        up(keys, FinderWire.reply(ring[0], 0), "f1", 1);
        await("result 71", () -> "Pager confirmed: playing five alerts.".equals(DeviceFinder.status), 15000);
    }

    @Test public void pagerInternetRequests() throws Exception {
        // Creates the account the directory request below should list.
        EspNet.request("/accounts", "", new JSONObject().put("username", "zoe").put("password", PASSWORD));
        // Each rpc uses its own id, so answers are matched by the id at offset 4.
        JSONObject users = rpc(11, new JSONObject().put("path", "/peer/directory"));
        assertEquals("zoe", users.getJSONObject("data").getJSONArray("users").getJSONObject(0).getString("username"));
        JSONObject movies = rpc(12, new JSONObject().put("path", "/movies/browse").put("body", new JSONObject().put("query", "heat")));
        assertEquals("heat 1", movies.getJSONObject("data").getJSONArray("results").getJSONObject(0).getString("title"));
        assertEquals("200 200", users.getInt("code") + " " + movies.getInt("code"));
        JSONObject refused = rpc(13, new JSONObject().put("path", "/logout").put("body", new JSONObject()));
        // /logout is refused with 400.
        assertEquals("400 invalid_peer_request", refused.getInt("code") + " " + refused.getJSONObject("data").getString("error"));
    }
    /** Sends a request as frames 49 from the pager and reassembles the frames 50 answering it. */
    private JSONObject rpc(int id, JSONObject request) throws Exception {
        for (byte[] f : PeerWire.frames(49, id, request.toString())) pager.send(f);
        String[] answer = new String[1];
        await("answer " + id, () -> {
            // A fresh Assembly on each poll re-reads every frame 50 written so far; frames stop
            // being fed once an answer is complete.
            PeerWire.Assembly assembly = new PeerWire.Assembly();
            for (byte[] f : pager.written(50)) if (Protocol.integer(f, 4) == id && answer[0] == null) answer[0] = assembly.accept(f, 50);
            return answer[0] != null;
        }, 15000);
        return new JSONObject(answer[0]);
    }
}
