package com.ed.t900phone;

import static com.ed.t900phone.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.ed.t900phone.standin.ContactsProvider;
import com.ed.t900phone.standin.PagerStandIn;
import com.ed.t900phone.standin.Services;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** New Google Task (23 → 24) and favourite contacts (9 → 10/11/12) over the pager. */
@RunWith(RobolectricTestRunner.class)
public class PagerRequestsTest {
    private static final String PAGER = "C0:FF:EE:00:00:11";
    private final Application app = RuntimeEnvironment.getApplication();
    private Services services;
    private PagerStandIn pager;
    private ServiceController<BridgeService> bridge;

    @Before public void start() throws Exception {
        reset();
        services = services(null);
        // The account and tasks_enabled stored here let the first task through; the tests later
        // flip tasks_enabled to check refusal.
        CalendarBridge.preferences(app).edit().putString("account", "me@example.com")
                .putBoolean("tasks_enabled", true).commit();
        pager = PagerStandIn.install(app, PAGER, "Meshtastic 11ab");
        bridge = connect(app, PAGER);
        // Cleared after connecting so reply counts start from zero.
        pager.clearWritten();
    }

    @After public void stop() {
        // The null checks cover a setup that failed before these fields were assigned.
        if (bridge != null) bridge.destroy();
        if (services != null) services.stop();
    }

    /**
     * Frame 23 layout: header, little-endian id, the due date as the yyyymmdd integer 20300314,
     * one byte of title length, then the title, for 13 + title length bytes.
     */
    private static byte[] task(int id, String title) {
        byte[] t = title.getBytes(StandardCharsets.US_ASCII);
        return ByteBuffer.allocate(13 + t.length).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {'T', '9', 1, 23})
                .putInt(id).putInt(20300314).put((byte) t.length).put(t).array();
    }

    /** Sends a task request and returns the status of its result 24. */
    private int post(int id, String title) throws Exception {
        // The count taken before sending lets the new reply be picked by index even when earlier
        // results are already recorded.
        int before = pager.written(24).size();
        pager.send(task(id, title));
        // Waits up to 8000 ms for a new result; the status returned is its byte 8.
        assertTrue("result 24 for " + id, await(() -> pager.written(24).size() > before, 8000));
        byte[] result = pager.written(24).get(before);
        assertEquals(9, result.length);
        assertEquals(id, Protocol.integer(result, 4));
        return result[8];
    }

    private List<String> titles() {
        List<String> out = new ArrayList<>();
        // Lists each task as title@due; the due date appears as 2030-03-14T00:00:00.000Z for the
        // 20300314 that every request sends.
        for (var item : services.tasks().items()) out.add(item.optString("title") + "@" + item.optString("due"));
        return out;
    }

    @Test public void newTaskIsPostedOnceAndNeedsAuthorisation() throws Exception {
        assertEquals(0, post(501, "Call the plumber"));
        assertEquals(List.of("Call the plumber@2030-03-14T00:00:00.000Z"), titles());
        assertEquals("Google Task created", BridgeService.status);
        // The same id straight again gets nothing back; after another id it gets the stored result.
        pager.send(task(501, "Call the plumber"));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(1, pager.written(24).size());
        CalendarBridge.preferences(app).edit().putBoolean("tasks_enabled", false).commit();
        // With tasks_enabled off, the new id 502 gets status 1, and the service status asks for
        // authorization.
        assertEquals("not authorised", 1, post(502, "Water plants"));
        assertEquals("Authorize Google Tasks on phone", BridgeService.status);
        // Id 501 now gets its stored 0 back without a second task being posted.
        assertEquals("ledger repeat", 0, post(501, "Call the plumber"));
        assertEquals(1, titles().size());
        // Authorised later, the refused task can still be created.
        CalendarBridge.preferences(app).edit().putBoolean("tasks_enabled", true).commit();
        assertEquals(0, post(503, "Water plants"));
        assertEquals(2, titles().size());
        // Another task under a used id is refused, not posted (2).
        assertEquals(2, post(501, "Something else"));
        assertEquals(2, titles().size());
    }

    private List<byte[]> favourites(int request) throws Exception {
        pager.clearWritten();
        // Request 9 is eight bytes: the header and the little-endian request id.
        pager.send(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {'T', '9', 1, 9})
                .putInt(request).array());
        // Marker 12 ends a reply, so waiting up to 5000 ms for it means the whole reply has been
        // written; frames of types 10 to 12 are then gathered in write order.
        assertTrue("marker 12", await(() -> !pager.written(12).isEmpty(), 5000));
        List<byte[]> out = new ArrayList<>();
        for (byte[] f : pager.written()) if (f[3] >= 10 && f[3] <= 12) out.add(f);
        return out;
    }

    @Test public void favouritesListStarredContactsWithTheirDefaultNumber() throws Exception {
        ContactsProvider contacts = ContactsProvider.install();
        contacts.addContact("Zoe", "+15550001", Phone.TYPE_MOBILE, true);
        // Ann has a home number and a work number added with the last flag true; the expected
        // frame uses the work number.
        long ann = contacts.addContact("Ann", "+15550002", Phone.TYPE_HOME, true);
        contacts.addPhone(ann, "+15550003", Phone.TYPE_WORK, null, true);
        // Bob has no number and Cy is not starred, so neither appears.
        contacts.addContact("Bob", null, 0, true);
        contacts.addContact("Cy", "+15550004", Phone.TYPE_MOBILE, false);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);

        List<byte[]> frames = favourites(61);
        List<String> seen = new ArrayList<>();
        for (byte[] f : frames) {
            assertEquals(61, Protocol.integer(f, 4));
            seen.add(f[3] == 11 ? f[8] + ":" + new String(f, 12, f.length - 12, StandardCharsets.US_ASCII)
                    : f[3] + "/" + f[8]);
        }
        // Markers print as type/byte 8, which is 2 for the two listed contacts. Contact frames
        // print byte 8 (0 for Ann, 1 for Zoe, in name order), then the packed name, number and
        // label.
        assertEquals(List.of("10/2", "0:Ann+15550003Work", "1:Zoe+15550001Mobile", "12/2"), seen);

        // The same request again gets nothing; without contacts access only the empty markers go.
        pager.clearWritten();
        pager.send(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {'T', '9', 1, 9})
                .putInt(61).array());
        // Repeating request id 61 brings no opening marker.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(pager.written(10).isEmpty());
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        frames = favourites(62);
        // With READ_CONTACTS denied, only the two markers are written, each with 0 where the count
        // was 2.
        assertEquals(2, frames.size());
        assertArrayEquals(Protocol.favoritesMarker(62, 10, 0), frames.get(0));
        assertArrayEquals(Protocol.favoritesMarker(62, 12, 0), frames.get(1));
    }
}
