package com.ed.t900phone;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.getStaticField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ed.t900phone.standin.Services;

import java.io.File;
import java.net.BindException;
import java.time.Duration;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * What the tests share: one reset of the app's process-wide state, and the helpers that drive the host
 * (the start, stubs/host/.../Start, drives it with them too).
 */
public final class AppTestSupport {
    private AppTestSupport() {}

    /**
     * A new process: the app's singletons and statics outlive a test's Application under Robolectric.
     * EspNet's and ChatClient's threads are stopped (and EspNet's database closed) before they are dropped.
     */
    static void reset() throws Exception {
        Object espNet = getStaticField(EspNet.class, "instance"), chat = getStaticField(ChatClient.class, "singleton");
        if (espNet != null) for (String name : new String[] {"feedWorker", "movieWorker", "worker", "db"}) {
            Object o = getField(espNet, name);
            if (o instanceof ExecutorService e) { e.shutdown(); e.awaitTermination(3, TimeUnit.SECONDS); }
            else if (o != null) ((SQLiteDatabase) o).close();
        }
        if (chat != null) {
            ((ChatClient) chat).cancelSignIn(); // closes its loopback sign-in listener
            for (String name : new String[] {"work", "auth", "deadlines"}) ((ExecutorService) getField(chat, name)).shutdownNow();
        }
        for (Class<?> c : new Class<?>[] {EspNet.class, SmsStore.class, ReadSync.class, NotificationHistoryStore.class})
            set(c, "instance", null);
        set(ChatClient.class, "singleton", null);
        BridgeService.instance = null; BridgeService.status = "Disconnected"; MessagesListener.instance = null;
        EspNet.status = "Sign in to use internet delivery"; EspNet.pagerConnection = "offline";
        EspNet.pagerLastSeen = 0; EspNet.pendingCount = 0;
        set(DeviceFinder.class, "context", null);
        DeviceFinder.stopPhone(); // a ring left playing
        set(DeviceFinder.class, "audio", null, "phoneId", 0, "pagerId", 0, "stopping", false);
        DeviceFinder.status = "Play five loud alerts on your pager.";
        PagerUpdate.status = "Check for signed pager updates";
        set(PagerUpdate.class, "pendingDownload", false, "linkLost", false, "pendingId", 0, "current", 0, "device", "");
        ((Collection<?>) getStaticField(PagerUpdate.class, "receipts")).clear();
    }

    private static void set(Class<?> c, Object... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) setStaticField(c, (String) namesAndValues[i], namesAndValues[i + 1]);
    }

    /** Runs the main looper's clock on by ms and all that is due by then; idle(0) runs what is due now. */
    public static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Until done, runs the main looper in steps of 100 ms of its clock, for up to ms of real time. */
    public static boolean await(BooleanSupplier done, long ms) {
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); idle(100)) {
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        return true;
    }

    /** As MainActivity.connect: BridgeService started for the pager stand-in's address; the link awaited, 3 s run. */
    static ServiceController<BridgeService> connect(Application app, String address) {
        ServiceController<BridgeService> bridge = Robolectric.buildService(BridgeService.class,
                new Intent(app, BridgeService.class).putExtra("address", address)).create().startCommand(0, 1);
        assertTrue("link to " + address, await(BridgeService::connected, 5000));
        idle(3000);
        return bridge;
    }

    /** Services.start, waiting (bounded) while another test JVM on this machine holds port 443. */
    public static Services services(File folder) throws Exception {
        for (int tries = 1; ; tries++, Thread.sleep(200)) {
            try { return Services.start(folder); }
            catch (BindException e) { if (tries >= 300) throw e; }
        }
    }

    public static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup g && i < g.getChildCount(); i++) {
            View found = find(g.getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    static <T extends View> T find(Activity a, Class<T> type, Predicate<T> match) {
        return type.cast(find(a.getWindow().getDecorView(), v -> type.isInstance(v) && match.test(type.cast(v))));
    }

    /** The shown TextView under root whose text is exactly this. */
    static TextView find(View root, String text) {
        return (TextView) find(root, v -> v instanceof TextView t && v.isShown() && text.contentEquals(t.getText()));
    }

    public static TextView text(Activity a, String text) { return find(a.getWindow().getDecorView(), text); }

    /** Taps the nearest tappable view around the text, as a finger would, and runs what the tap posted. */
    public static void tap(Activity a, String text) {
        View view = text(a, text);
        assertNotNull("no view shows " + text, view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle(0);
    }
}
