/*
 * Drives MainActivity under Robolectric through its Overview, Connect and Settings tabs by tapping
 * views found by their text. Each test checks what a tap leads to: permission requests, the app's
 * system details page, started activities and services, toasts and dialogs. Preferences written
 * through ReadSync and AutoConnection are read back to show that switches keep their state across
 * tab rebuilds. They also show that the automatic-connection switch needs a remembered pager. The
 * last test builds each secondary activity on its own and checks its first screen.
 */
package com.ed.t900phone;

import static com.ed.t900phone.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Switch;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The main screen, its tabs, permission rows, switches and the rows that open other screens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Screens start EspNet's and ChatClient's threads: stopped after each test. */
    @Before @After public void fresh() throws Exception { reset(); }

    /**
     * Finds a Switch anywhere under the window's decor view by its content description, so the
     * lookup works on whichever tab is showing; tests call it again after a tab change rather than
     * holding an earlier switch.
     */
    private static Switch toggle(Activity a, String description) {
        return (Switch) find(a.getWindow().getDecorView(),
                v -> v instanceof Switch && description.contentEquals(v.getContentDescription()));
    }

    /**
     * setup takes the activity through create, start and resume, so its views exist before any
     * tap.
     */
    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test public void tabsRenderSwitchAndGoBack() {
        MainActivity a = main();
        assertNotNull(text(a, "Meet your other screen."));
        tap(a, "Connect");
        assertNotNull(text(a, "Connect your EST900"));
        // The Overview text is gone once Connect shows, so only one tab's content is present at a
        // time.
        assertNull(text(a, "Your phone, on your pager."));
        tap(a, "Settings");
        assertNotNull(text(a, "Bridge settings"));
        assertNotNull("version footer", text(a, "EST900 PHONE BRIDGE  /  1.0"));
        // Back from a tab other than Overview returns to Overview instead of finishing.
        a.onBackPressed();
        assertNotNull(text(a, "Your phone, on your pager."));
        assertFalse(a.isFinishing());
        // The bindings tick every second: a pager saved elsewhere shows without a rebuild.
        AutoConnection.remember(app, "00:11:22:33:44:55");
        // Advancing the main looper one second lets the periodic binding refresh show the pager
        // that was remembered outside the screen.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(text(a, "Ready when you are."));
        assertNotNull(text(a, "Automatic connection is on"));
        a.onBackPressed();
        assertTrue("back from Overview finishes", a.isFinishing());
    }

    @Test public void permissionRowsAndReadSyncSwitches() {
        MainActivity a = main();
        tap(a, "Settings");
        tap(a, "Nearby devices");
        // One tap on Nearby devices asks for all three permissions in a single request.
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        tap(a, "Read SMS access");
        assertArrayEquals(new String[]{Manifest.permission.READ_SMS},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // A granted row opens the app's system page instead of asking again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        tap(a, "Contacts");
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details page is addressed to the app's own package through a package: URI.
        assertEquals("package:com.ed.t900phone", details.getDataString());

        // Each pair is a switch's content description and the ReadSync preference key it writes.
        for (String[] s : new String[][]{{"Sync SMS read status", "sms-enabled"},
                {"Mark read when cleared on phone", "cleared-enabled"}}) {
            assertTrue(toggle(a, s[0]).isChecked());
            toggle(a, s[0]).performClick();
            // Reading with a default of true means the assertion passes only if false was actually
            // stored.
            assertFalse(s[1], ReadSync.preferences(app).getBoolean(s[1], true));
        }
        // Switching away and back rebuilds Settings, so the switches must take their state from
        // the stored preferences.
        tap(a, "Overview");
        tap(a, "Settings");
        assertFalse("persisted off after a rebuild", toggle(a, "Sync SMS read status").isChecked());
        assertFalse(toggle(a, "Mark read when cleared on phone").isChecked());
    }

    @Test public void automaticConnectionNeedsASavedPager() {
        MainActivity a = main();
        tap(a, "Connect");
        Switch automatic = toggle(a, "Automatic connection");
        automatic.performClick();
        // Without a remembered pager the click is refused: a toast appears, the switch falls back
        // to off, the preference stays off and no service starts.
        assertEquals("Select a paired pager first", ShadowToast.getTextOfLatestToast());
        assertFalse(automatic.isChecked());
        assertFalse(AutoConnection.enabled(a));
        assertNull(shadowOf(app).getNextStartedService());

        AutoConnection.remember(app, "00:11:22:33:44:55");
        automatic.performClick();
        assertTrue(automatic.isChecked());
        assertTrue(AutoConnection.enabled(a));
        // With a pager remembered, turning the switch on starts BridgeService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BridgeService.class.getName(), started.getComponent().getClassName());
        while (shadowOf(app).getNextStoppedService() != null) { } // the refused click's stop
        // Turning the switch off again stops BridgeService; the earlier stop records were drained
        // first, so this stop is the next one read.
        automatic.performClick();
        assertFalse("switch off pauses", AutoConnection.enabled(a));
        assertEquals(BridgeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void rowsOpenTheirScreens() {
        MainActivity a = main();
        // One list of rows per tab, in the same order as names. Each row pairs a label with either
        // the activity class it should start or the intent action it should use.
        Object[][][] tabs = {{{"Calendar", CalendarSettingsActivity.class}},
                {{"ESTnet", EspNetActivity.class}, {"Open Bluetooth settings", Settings.ACTION_BLUETOOTH_SETTINGS}},
                {{"OTA Updates", UpdateActivity.class}, {"ChatGPT", ChatActivity.class},
                        {"Google Calendar", CalendarSettingsActivity.class},
                        {"Notification access", Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS}}};
        String[] names = {"Overview", "Connect", "Settings"};
        for (int t = 0; t < 3; t++) {
            tap(a, names[t]);
            for (Object[] row : tabs[t]) {
                tap(a, (String) row[0]);
                Intent next = shadowOf(a).getNextStartedActivity();
                assertNotNull(row[0] + " opened nothing", next);
                // Class entries are compared with the started component's class name, and action
                // strings with the intent's action.
                if (row[1] instanceof Class<?> c) assertEquals(row[0].toString(), c.getName(), next.getComponent().getClassName());
                else assertEquals(row[0].toString(), row[1], next.getAction());
            }
        }
        // Without access an Overview row leads to the Settings tab; with it, the help opens.
        tap(a, "Overview");
        tap(a, "Favorite contacts");
        // Without contacts access, the Favorite contacts row switches to the Settings tab,
        // recognised by its heading.
        assertNotNull(text(a, "Bridge settings"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        tap(a, "Overview");
        tap(a, "Favorite contacts");
        // With access granted, the same row shows a dialog and starts no activity.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** Every other screen opens and shows its content under the host. */
    @Test public void otherScreensOpen() {
        Activity espNet = Robolectric.buildActivity(EspNetActivity.class).setup().get();
        assertNotNull(text(espNet, "Welcome to ESTnet"));
        assertNotNull(text(espNet, "Sign in"));
        Activity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        assertNotNull(text(chat, "No ChatGPT account"));
        assertNotNull(text(chat, "Sign in with ChatGPT"));
        Activity calendar = Robolectric.buildActivity(CalendarSettingsActivity.class).setup().get();
        assertNotNull(text(calendar, "Allow calendar access"));
        // The Tasks authorization stays hidden until the advanced row is tapped.
        assertNull(text(calendar, "Authorize Google Tasks"));
        tap(calendar, "Google Tasks · advanced");
        assertNotNull(text(calendar, "Authorize Google Tasks"));
        Activity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        assertNotNull(text(update, "Check for a signed app update"));
        // Back on the update screen finishes the activity.
        tap(update, "Back");
        assertTrue(update.isFinishing());
    }
}
