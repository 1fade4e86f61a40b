package com.ed.t900phone;

import static com.ed.t900phone.AppTestSupport.reset;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Find-my-phone (72 → 73) and find-my-pager (70, 71) frames as DeviceFinder and BridgeService use them. */
@RunWith(RobolectricTestRunner.class)
public class FinderWireTest {
    @Before public void fresh() throws Exception { reset(); }

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static void reply(byte[] reply, int id, int start, int code) {
        assertEquals(10, reply.length);
        assertTrue(Protocol.header(reply, 73));
        assertEquals(id, Protocol.integer(reply, 4));
        assertEquals(start, reply[8]);
        assertEquals(code, reply[9]);
        assertTrue(Protocol.priorityResult(reply));
    }

    @Test public void phoneFinderRequestsAnsweredByDeviceFinder() {
        Application app = RuntimeEnvironment.getApplication();
        // A stop is accepted (code 0) and records its id, so a start with that id is acknowledged
        // without ringing again.
        reply(DeviceFinder.receive(app, FinderWire.request(72, 0x1234567, false, now())), 0x1234567, 0, 0);
        reply(DeviceFinder.receive(app, FinderWire.request(72, 0x1234567, true, now())), 0x1234567, 1, 0);
        // Stale (expired 70 s ago) and future (expiry 130 s ahead) requests are refused as expired.
        reply(DeviceFinder.receive(app, FinderWire.request(72, 88, true, now() - 100)), 88, 1, 3);
        reply(DeviceFinder.receive(app, FinderWire.request(72, 89, false, now() + 100)), 89, 0, 3);
        assertFalse(app.getSharedPreferences("device-finder", 0).contains("seen:88"));
        // Not a phone-finder request: no reply at all.
        byte[] pagerRequest = FinderWire.request(70, 90, true, now());
        assertNull(DeviceFinder.receive(app, pagerRequest));
        byte[] zeroId = FinderWire.request(72, 0, true, now());
        assertNull(DeviceFinder.receive(app, zeroId));
        byte[] badFlag = FinderWire.request(72, 91, true, now());
        badFlag[12] = 2;
        assertNull(DeviceFinder.receive(app, badFlag));
        assertNull(DeviceFinder.receive(app, Arrays.copyOf(FinderWire.request(72, 92, true, now()), 14)));
    }

    @Test public void pagerFinderRequestFreshnessAndResult() {
        // The request DeviceFinder.findPager sends: 13 bytes, id, expiry = now + 30, start flag.
        byte[] request = FinderWire.request(0x46, -5, true, 1_000_000L);
        assertArrayEquals(new byte[] {'T', '9', 1, 70, -5, -1, -1, -1, (byte) 0x5e, 0x42, 0x0f, 0, 1}, request);
        assertTrue(FinderWire.request(request, 70));
        assertFalse(FinderWire.request(request, 72));
        // BridgeService drops it unless now ≤ expiry ≤ now + 60 (expiry unsigned).
        assertTrue(FinderWire.fresh(request, 1_000_030L));
        assertFalse(FinderWire.fresh(request, 1_000_031L));
        assertTrue(FinderWire.fresh(request, 999_970L));
        assertFalse(FinderWire.fresh(request, 999_969L));
        byte[] y2038 = FinderWire.request(0x46, 1, false, 0x7ffffff0L);
        assertTrue(FinderWire.fresh(y2038, 0x80000000L));

        // Result 71 as DeviceFinder.result and BridgeService accept it: 10 bytes, id ≠ 0.
        byte[] result = FinderWire.reply(request, 0);
        assertArrayEquals(new byte[] {'T', '9', 1, 71, -5, -1, -1, -1, 1, 0}, result);
        assertTrue(FinderWire.result(result, 71));
        assertFalse(FinderWire.result(result, 73));
        assertFalse(FinderWire.result(Arrays.copyOf(result, 9), 71));
        assertFalse(FinderWire.result(FinderWire.reply(FinderWire.request(0x46, 0, true, 1), 0), 71));

        // The phone alert: a tone for the first 900 ms of each 1500 ms period, alternating.
        assertEquals(2000, FinderWire.frequency(0));
        assertEquals(2600, FinderWire.frequency(150));
        assertTrue(FinderWire.frequency(899) > 0);
        assertEquals(0, FinderWire.frequency(900));
        assertEquals(0, FinderWire.frequency(1499));
        assertEquals(2000, FinderWire.frequency(6000));
    }
}
