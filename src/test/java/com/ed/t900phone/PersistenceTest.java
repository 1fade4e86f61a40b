/*
 * Checks that SmsStore's routes and ReadSync's read state are stored in SharedPreferences as
 * Base64 blobs, decode back to byte-identical encodings, and are found again after reset(), which
 * the setUp comment treats as a new process. Each decoder must throw IOException on a flipped bit,
 * a missing or extra byte, and a structural fault: a repeated route, or a pending CLEARED on an
 * unread entry. A corrupt saved blob makes the store start empty and set BridgeService.status.
 */
package com.ed.t900phone;

import static com.ed.t900phone.AppTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.SharedPreferences;
import android.service.notification.NotificationListenerService;
import android.util.Base64;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SmsRoutes (SmsStore) and ReadState (ReadSync) survive a restart; corrupt data is refused. */
@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {
    private Application app;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        reset(); // also mid-test: a new process, whose SmsStore and ReadSync reload from preferences
    }

    /**
     * Lets decoders that throw the checked IOException be passed as method references.
     */
    private interface Decode { void run(byte[] data) throws IOException; }

    /**
     * Passes only when decode throws IOException. Returning normally fails the test, and any other
     * exception propagates and fails it too.
     */
    private static void refused(Decode decode, byte[] data) {
        try {
            decode.run(data);
            fail("accepted corrupt data");
        } catch (IOException expected) {
        }
    }

    private static byte[] stored(SharedPreferences prefs, String key) {
        return Base64.decode(prefs.getString(key, ""), Base64.NO_WRAP);
    }

    @Test public void smsRoutesPersistAndRefuseCorruptData() throws Exception {
        // receive returns a frame whose bytes 4–7 and 8–11 are the route's id and token.
        byte[] first = SmsStore.get(app).receive("+1 555 123 4567", "Hello", 1_000_000L, 2);
        byte[] second = SmsStore.get(app).receive("+15550001111", "Second", 2_000_000L, 1);
        int id = Protocol.integer(first, 4), token = Protocol.integer(first, 8);
        SharedPreferences prefs = app.getSharedPreferences("sms-routes", 0);
        byte[] data = stored(prefs, "records");
        SmsRoutes routes = SmsRoutes.decode(data);
        SmsRoutes.Route route = routes.find(id, token);
        // The stored address has the spaces removed, while the name keeps the number as it
        // arrived.
        assertEquals("+15551234567", route.address);
        assertEquals("+1 555 123 4567", route.name);
        assertEquals("Hello", route.body);
        assertEquals(2, route.subscription);
        assertEquals(1_000_000L, route.time);
        assertEquals(64, route.fingerprint.length());
        assertNotNull(routes.find(Protocol.integer(second, 4), Protocol.integer(second, 8)));
        // Re-encoding the decoded routes reproduces the stored bytes exactly.
        assertArrayEquals(data, routes.encode());

        reset();
        // After the reset the store reloads from preferences and still knows the route.
        assertTrue(SmsStore.get(app).has(id, token));
        // The same SMS delivered again after a restart maps to its stored route.
        assertArrayEquals(first, SmsStore.get(app).receive("+1 555 123 4567", "Hello", 1_000_000L, 2));

        Decode decode = SmsRoutes::decode;
        byte[] bad = data.clone();
        // Flipping the low bit of the first byte must be caught.
        bad[0] ^= 1;
        refused(decode, bad);
        refused(decode, Arrays.copyOf(data, data.length - 1));
        refused(decode, Arrays.copyOf(data, data.length + 1));
        SmsRoutes one = new SmsRoutes();
        one.add(route);
        byte[] single = one.encode();
        // Builds a blob with the 8-byte prefix once and the single record twice: twice has length
        // 2L−8, and the copy places bytes 8 to L−1 again from index L.
        byte[] twice = Arrays.copyOf(single, single.length * 2 - 8);
        System.arraycopy(single, 8, twice, single.length, single.length - 8);
        // Byte 7 is set to 2 for the two copies, so only the repeated route is left to make the
        // decoder refuse it.
        twice[7] = 2;
        refused(decode, twice);

        // At most 768 routes, the oldest dropped first.
        for (int i = 1; i <= 769; i++) one.add(new SmsRoutes.Route(i, 1, -1, i, "+15550000000", "n", "b", "f"));
        SmsRoutes full = SmsRoutes.decode(one.encode());
        assertNull(full.find(id, token));
        assertNull(full.find(1, 1));
        assertNotNull(full.find(2, 1));
        assertNotNull(full.find(769, 1));

        // A store whose saved routes are corrupt starts empty and says so.
        prefs.edit().putString("records", Base64.encodeToString(bad, Base64.NO_WRAP)).commit();
        reset();
        // Cleared so that the assertion below can only see the message set by the failed load.
        BridgeService.status = "";
        assertFalse(SmsStore.get(app).has(id, token));
        assertEquals("Stored SMS routes could not be loaded", BridgeService.status);
    }

    @Test public void readStatePersistsAndRefusesCorruptData() throws Exception {
        ReadSync sync = ReadSync.get(app);
        // The body arrives with CRLF and is stored as the hash of "Body\n", so line endings are
        // normalized before hashing.
        sync.track(11, 12, "0|com.google.android.apps.messaging|1|null|10001", 1_000L, "+15551234567", "Body\r\n");
        sync.track(13, 14, "0|com.whatsapp|2|null|10001", 2_000L, null, "Other");
        // A click removal marks the second entry read and queues a CLEARED update for it.
        sync.removed("0|com.whatsapp|2|null|10001", NotificationListenerService.REASON_CLICK);
        SharedPreferences prefs = ReadSync.preferences(app);
        byte[] data = stored(prefs, "state");
        List<ReadState.Entry> entries = ReadState.decode(data).all();
        assertEquals(2, entries.size());
        // Entries come back in the order they were tracked.
        ReadState.Entry sms = entries.get(0), cleared = entries.get(1);
        assertEquals("+15551234567", sms.number);
        assertEquals(ReadState.hash("Body\n"), sms.body);
        assertFalse(sms.read);
        assertEquals(ReadState.hash("0|com.whatsapp|2|null|10001"), cleared.notification);
        // An entry tracked without a number stores an empty body here, not a hash.
        assertEquals("", cleared.body);
        assertTrue(cleared.read);
        assertEquals(ReadState.CLEARED, cleared.pending);
        assertArrayEquals(data, ReadState.decode(data).encode());

        reset();
        // Only the cleared notification still has an update pending after the restart. The unread
        // SMS entry sends nothing and is not handled.
        List<byte[]> pending = ReadSync.get(app).pending();
        assertEquals(1, pending.size());
        assertArrayEquals(Protocol.readState(13, 14), pending.get(0));
        assertTrue(ReadSync.get(app).handled(13, 14));
        assertFalse(ReadSync.get(app).handled(11, 12));

        Decode decode = ReadState::decode;
        byte[] bad = data.clone();
        // A flipped bit in byte 3 must be caught, as the first byte was for routes.
        bad[3] ^= 1;
        refused(decode, bad);
        refused(decode, Arrays.copyOf(data, data.length - 1));
        refused(decode, Arrays.copyOf(data, data.length + 1));
        byte[] unread = data.clone();
        unread[unread.length - 2] = 0; // pending CLEARED on an entry not read
        refused(decode, unread);

        // The same corrupt blob, saved under "state", makes the reloaded ReadSync start with
        // nothing pending.
        prefs.edit().putString("state", Base64.encodeToString(bad, Base64.NO_WRAP)).commit();
        reset();
        BridgeService.status = "";
        assertTrue(ReadSync.get(app).pending().isEmpty());
        assertEquals("Read sync state could not be loaded", BridgeService.status);
    }
}
