/*
 * Robolectric tests of find-my-pager and find-my-phone over a pager connected through
 * BridgeService. The Overview buttons write request frames 70, and the status text follows the
 * pager's 71 replies or a 30 s timeout. Requests 72 from the pager make DeviceFinder ring on the
 * alarm stream, raise its volume, post a notification with a Stop action and answer with 73. The
 * PcmTrack shadow records how many samples are written, so the length of the alert can be checked.
 */
package com.ed.t900phone;

import static com.ed.t900phone.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.ed.t900phone.standin.PagerStandIn;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

/** Find my pager (70 → 71) and find my phone (72 → 73, ring, Stop). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FinderTest.PcmTrack.class)
public class FinderTest {
    /** The host's AudioTrack shadow lacks the 16-bit write the alert uses; this takes the samples as a device would. */
    @Implements(AudioTrack.class)
    public static class PcmTrack extends ShadowAudioTrack {
        /**
         * Static, so start zeroes it; holds the size of the last 16-bit write.
         */
        static int samples;
        /**
         * Reports the whole buffer as written.
         */
        @Implementation protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            samples = size;
            return size;
        }
    }

    private static final String PAGER = "C0:FF:EE:00:00:13";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private PagerStandIn pager;
    private ServiceController<BridgeService> bridge;

    @Before public void start() throws Exception {
        reset();
        PcmTrack.samples = 0;
        // A known volume of 3 lets the tests see it raised to the maximum and later restored.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        pager = PagerStandIn.install(app, PAGER, "Meshtastic 13ab");
        bridge = connect(app, PAGER);
        // Frames written while connecting are cleared, so next(type, 0) sees only the test's own
        // frames.
        pager.clearWritten();
    }

    /**
     * The null check covers a start that failed before connecting.
     */
    @After public void stop() { if (bridge != null) bridge.destroy(); }

    /**
     * Seconds, the unit of the requests' expiry field.
     */
    private static long now() { return System.currentTimeMillis() / 1000; }

    /** Waits for the next frame of this type the phone writes. */
    private byte[] next(int type, int before) throws Exception {
        // before is how many frames of this type were already seen, so index before is the next
        // one; the wait is 5 s.
        assertTrue("frame " + type, await(() -> pager.written(type).size() > before, 5000));
        return pager.written(type).get(before);
    }

    private void shows(Activity a, String status) {
        // Advances the main looper one second so pending status updates run before the text check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull("shows " + status, text(a, status));
    }

    @Test public void overviewButtonsRingAndStopThePager() throws Exception {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(a, "Ring pager · 5 alerts");
        byte[] ring = next(70, 0);
        assertTrue(FinderWire.request(ring, 70));
        assertEquals(1, ring[12]);
        assertTrue(FinderWire.fresh(ring, now()));
        // A reply for another request is ignored; the pager's own result sets the status.
        pager.send(FinderWire.reply(FinderWire.request(70, Protocol.integer(ring, 4) + 1, true, now()), 0));
        shows(a, "Contacting pager…");
        pager.send(FinderWire.reply(ring, 0));
        shows(a, "Pager confirmed: playing five alerts.");

        tap(a, "Stop pager alert");
        // The stop reuses the ring's id and clears the flag at byte 12.
        byte[] stop = next(70, 1);
        assertEquals(Protocol.integer(ring, 4), Protocol.integer(stop, 4));
        assertEquals(0, stop[12]);
        pager.send(FinderWire.reply(stop, 0));
        shows(a, "Pager alert stopped.");

        // No answer within 30 s says so.
        tap(a, "Ring pager · 5 alerts");
        next(70, 2);
        // Advancing 30 s of looper time triggers the no-reply timeout.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        shows(a, "No reply from pager. Check its connection and software version.");
    }

    /** The pager asks the phone to ring; returns the reply 73. */
    private byte[] ask(byte[] request) throws Exception {
        // Counting first lets next pick out the reply to this request.
        int before = pager.written(73).size();
        pager.send(request);
        byte[] reply = next(73, before);
        assertEquals(Protocol.integer(request, 4), Protocol.integer(reply, 4));
        // The reply echoes the request's start flag (byte 12) in byte 8; byte 9 holds the result
        // code.
        assertEquals(request[12], reply[8]);
        return reply;
    }

    @Test public void pagerRingsThePhoneUntilStop() throws Exception {
        byte[] request = FinderWire.request(72, 4242, true, now());
        assertEquals(0, ask(request)[9]);
        assertTrue(DeviceFinder.phoneRinging);
        AudioTrack track = org.robolectric.util.ReflectionHelpers.getStaticField(DeviceFinder.class, "track");
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        assertEquals(android.media.AudioAttributes.USAGE_ALARM, track.getAudioAttributes().getUsage());
        // 6.9 s × 24,000 samples/s = 165,600 samples.
        assertEquals("6.9 s at 24 kHz", 165_600, PcmTrack.samples);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        Notification shown = shadowOf(notifications).getNotification(9005);
        assertEquals("Stop", shown.actions[0].title.toString());

        // The notification's Stop reaches the service as Android would start it.
        Intent stop = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        assertEquals("com.ed.t900phone.STOP_FINDER", stop.getAction());
        // Delivers the Stop intent through startCommand; the ring ends, the volume returns to 3,
        // notification 9005 goes away and the link stays up.
        bridge.withIntent(stop).startCommand(0, 2);
        assertFalse(DeviceFinder.phoneRinging);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertNull(shadowOf(notifications).getNotification(9005));
        assertTrue("link kept", BridgeService.connected());

        // The same request again is answered but does not ring.
        assertEquals(0, ask(request)[9]);
        assertFalse(DeviceFinder.phoneRinging);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test public void staleRequestPagerStopAndTheRingsOwnEnd() throws Exception {
        // Created 100 s in the past, the request is refused with code 3.
        assertEquals(3, ask(FinderWire.request(72, 77, true, now() - 100))[9]);
        assertFalse(DeviceFinder.phoneRinging);
        // The pager's stop for the ringing id silences it.
        assertEquals(0, ask(FinderWire.request(72, 78, true, now()))[9]);
        assertTrue(DeviceFinder.phoneRinging);
        // A stop with the ringing id 78 silences the phone and restores the volume.
        assertEquals(0, ask(FinderWire.request(72, 78, false, now()))[9]);
        assertFalse(DeviceFinder.phoneRinging);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // Left alone, five alerts end after 7.6 s at the latest and the volume comes back.
        assertEquals(0, ask(FinderWire.request(72, 79, true, now()))[9]);
        // Eight seconds is past the 7.6 s limit for the five alerts.
        ShadowLooper.idleMainLooper(Duration.ofSeconds(8).toMillis(), TimeUnit.MILLISECONDS);
        assertFalse(DeviceFinder.phoneRinging);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertNull(shadowOf(notifications).getNotification(9005));
    }
}
