package com.ed.t900phone;

import static com.ed.t900phone.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.Switch;

import com.ed.t900phone.standin.PagerStandIn;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.ZoneId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Connecting a pager from the Connect tab, backoff on a lost link, the automatic switch. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:02";
    private final Application app = RuntimeEnvironment.getApplication();
    private PagerStandIn pager;
    /**
     * Holds the service that startRequested created, so stop can destroy it.
     */
    private ServiceController<BridgeService> bridge;

    /** Starts BridgeService from the intent the app asked Android to start, as the host would. */
    private BridgeService startRequested() {
        // Takes the next queued start intent; null means the app never asked Android to start a
        // service.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", started);
        assertEquals(BridgeService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1; the short idle lets the service begin its connection before the
        // test checks it.
        bridge = Robolectric.buildService(BridgeService.class, started).create().startCommand(0, 1);
        idle(100);
        return bridge.get();
    }

    private String notificationText() {
        // Notification id 1 is the foreground id asserted in
        // connectTabStartsBridgeAndLinkBecomesReady.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Before public void start() throws Exception {
        reset();
        pager = PagerStandIn.install(app, ADDRESS, "Meshtastic 02ab");
    }

    @After public void stop() {
        // Skips the destroy when BridgeService.instance no longer points at this test's service,
        // as after automaticSwitchPausesAndResumes destroys it itself.
        if (bridge != null && BridgeService.instance == bridge.get()) bridge.destroy();
    }

    @Test public void connectTabStartsBridgeAndLinkBecomesReady() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main, "Connect");
        tap(main, "Meshtastic 02ab");
        BridgeService service = startRequested();
        assertEquals("the service saves the pager", ADDRESS, AutoConnection.address(app));
        assertTrue(BridgeService.connected());
        // After 3 s the pager must have received a frame of type 4 and a clock frame of type 17.
        idle(3000);
        assertFalse("info frame 4", pager.written(4).isEmpty());
        byte[] clock = pager.written(17).get(0);
        // The clock frame holds unsigned little-endian seconds at offset 4, masked with
        // 0xffffffffL so the int reads as unsigned, and the signed UTC offset in seconds at offset
        // 8; the seconds must be within 120 s of now.
        long seconds = ByteBuffer.wrap(clock).order(ByteOrder.LITTLE_ENDIAN).getInt(4) & 0xffffffffL;
        assertEquals(System.currentTimeMillis() / 1000.0, seconds, 120);
        assertEquals(ZoneId.systemDefault().getRules().getOffset(java.time.Instant.ofEpochSecond(seconds))
                .getTotalSeconds(), ByteBuffer.wrap(clock).order(ByteOrder.LITTLE_ENDIAN).getInt(8));
        assertEquals("Connected to EST900", BridgeService.status);
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Connected to your EST900", notificationText());
        // The Connect tab shows the new state only after this further second.
        idle(1100);
        assertNotNull(text(main, "Connected"));
        assertNotNull(text(main, "Connected to EST900"));
    }

    /** A lost link retries at 2 s; repeated failures double the wait; success resets it to 2 s. */
    @Test public void lostLinkRetriesWithDoublingBackoff() throws Exception {
        // Saving the pager and restoring with automatic connection on is what queues the start
        // that startRequested takes.
        AutoConnection.remember(app, ADDRESS);
        AutoConnection.restore(app, true);
        startRequested();
        assertTrue(BridgeService.connected());
        pager.drop();
        idle(10);
        assertFalse(BridgeService.connected());
        assertEquals("Waiting for your EST900", notificationText());
        // 1.8 s and then 0.4 s more bracket the 2 s retry from both sides.
        idle(1800);
        assertFalse("reconnected before the 2 s backoff", BridgeService.connected());
        idle(400);
        assertTrue("reconnected after 2 s", BridgeService.connected());
        assertEquals("Connected to your EST900", notificationText());
        // Out of range: attempts at 2 s, 6 s and 14 s fail, the next waits 16 s (until 30 s).
        pager.inRange(false);
        pager.drop();
        // By 14.5 s the attempts at 2, 6 and 14 s have failed; the next one waits 16 s, until 30
        // s.
        idle(14500);
        assertFalse(BridgeService.connected());
        pager.inRange(true);
        // Back in range at 14.5 s, still down at 29.5 s because no attempt falls before 30 s, and
        // up by 30.5 s.
        idle(15000);
        assertFalse("backoff did not double", BridgeService.connected());
        idle(1000);
        assertTrue(BridgeService.connected());
        // A new drop must reconnect within 2.2 s, so the wait went back to 2 s instead of doubling
        // again to 32 s.
        pager.drop();
        idle(2200);
        assertTrue("backoff not reset after success", BridgeService.connected());
    }

    /** The switch: on without a saved pager is refused; off pauses and stops the service; on resumes. */
    @Test public void automaticSwitchPausesAndResumes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main, "Connect");
        // The switch is found by its content description.
        Switch toggle = (Switch) find(main.getWindow().getDecorView(),
                v -> v instanceof Switch && "Automatic connection".contentEquals(v.getContentDescription()));
        // With no saved pager, checking the switch is undone and no service start is queued.
        toggle.setChecked(true);
        assertFalse("no pager saved", toggle.isChecked());
        assertNull(shadowOf(app).getNextStartedService());

        tap(main, "Meshtastic 02ab");
        startRequested();
        assertTrue(BridgeService.connected());
        tap(main, "Refresh paired pagers");
        // Looked up again after Refresh; it must now be on because connecting from the list saved
        // the pager.
        toggle = (Switch) find(main.getWindow().getDecorView(),
                v -> v instanceof Switch && "Automatic connection".contentEquals(v.getContentDescription()));
        assertTrue(toggle.isChecked());
        toggle.setChecked(false);
        assertFalse(AutoConnection.enabled(app));
        // Switching off records automatic connection as disabled and asks Android to stop the
        // service; the test then destroys the service itself, after which the status says paused.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(BridgeService.class.getName(), stopped.getComponent().getClassName());
        bridge.destroy();
        assertFalse(BridgeService.connected());
        assertEquals("Automatic connection paused", BridgeService.status);

        // Switching back on keeps the saved address and queues a new start.
        toggle.setChecked(true);
        assertTrue(AutoConnection.enabled(app));
        assertEquals(ADDRESS, AutoConnection.address(app));
        startRequested();
        assertTrue("resumed link", BridgeService.connected());
    }
}
