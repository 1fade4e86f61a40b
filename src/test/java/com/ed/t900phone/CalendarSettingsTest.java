/*
 * Drives CalendarSettingsActivity through taps and dialog clicks over an installed
 * CalendarProvider with four calendars on three accounts. It checks what the activity writes to
 * CalendarBridge preferences and to the calendars' SYNC_EVENTS column. setUp resets process state,
 * grants read and write calendar permissions and keeps the provider and preferences for the tests.
 * One test walks through account choice, calendar selection, refresh, Google Tasks authorization
 * and the setup dialog that shows the package's signing fingerprint; the other checks what
 * choosing the same or a different account keeps or clears. text() and collect() flatten every
 * TextView in the window into one string for contains checks.
 */
package com.ed.t900phone;

import static com.ed.t900phone.AppTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ed.t900phone.standin.CalendarProvider;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CalendarSettingsTest {
    private CalendarProvider calendars;
    private SharedPreferences prefs;

    @Before public void setUp() throws Exception {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        calendars = CalendarProvider.install();
        // Work has false in the last argument, and the chooser later lists it as "Work (needs
        // sync)"; Family on the same account has true.
        calendars.addCalendar(1, "ann@gmail.com", "com.google", "Work", false);
        calendars.addCalendar(2, "ann@gmail.com", "com.google", "Family", true);
        calendars.addCalendar(3, "bob@gmail.com", "com.google", "Bob", true);
        // This local calendar's account is not among the accounts the chooser offers.
        calendars.addCalendar(4, "phone@local", "LOCAL", "Phone", false);
        prefs = CalendarBridge.preferences(app);
    }

    @Test public void accountCalendarsRefreshTasksAndSetupThroughClicks() {
        // "abc" as the signing certificate: its SHA-1 is the well-known a9993e36…
        Application app = RuntimeEnvironment.getApplication();
        // The signing certificate is set on the package info the package manager returns, before
        // the activity is built, so the setup dialog can read it.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[]{new Signature("abc".getBytes(StandardCharsets.US_ASCII))});
        // setup() takes the activity through create, start, resume and visible, so its views can
        // be found and tapped.
        Activity activity = Robolectric.buildActivity(CalendarSettingsActivity.class).setup().get();

        tap(activity, "Choose Google account");
        AlertDialog accounts = ShadowAlertDialog.getLatestAlertDialog();
        // Each Google account appears once even though ann owns two calendars, and the local
        // calendar's account is left out.
        assertArrayEquals(new CharSequence[]{"ann@gmail.com", "bob@gmail.com"}, shadowOf(accounts).getItems());
        shadowOf(accounts).clickOnItem(0);
        idle(0);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Only ann's calendars are offered, and Work carries "(needs sync)", matching its false
        // flag in setUp.
        assertArrayEquals(new CharSequence[]{"Family", "Work (needs sync)"}, shadowOf(choice).getItems());
        shadowOf(choice).clickOnItem(1);
        // Checking item 1 (Work) and then confirming saves the selection as the id set {"1"}.
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Set.of("1"), prefs.getStringSet("calendars", null));
        assertEquals(3, prefs.getInt("revision", 0)); // account, save, refresh
        // Saving turned on event sync for calendar 1; calendar 2 was already syncing.
        assertEquals(1, syncEvents(1));
        assertEquals(1, syncEvents(2));
        assertTrue(text(activity).contains("Included on your pager"));

        // The Tasks controls are reached by tapping this advanced row first.
        tap(activity, "Google Tasks · advanced");
        tap(activity, "Authorize Google Tasks");
        assertTrue(prefs.getBoolean("tasks_enabled", false));
        assertTrue(text(activity).contains("Tasks: authorized."));
        // Disabling stores false; the default of true in getBoolean makes the check fail if the
        // key were simply missing.
        tap(activity, "Disable Tasks access");
        assertFalse(prefs.getBoolean("tasks_enabled", true));

        tap(activity, "Google Tasks setup");
        // The setup dialog gives the package name and the certificate's SHA-1 as colon-separated
        // upper-case hex.
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("Package: com.ed.t900phone\nSHA-1: "
                + "A9:99:3E:36:47:06:81:6A:BA:3E:25:71:78:50:C2:6C:9C:D0:D8:9D\n"));
    }

    @Test public void switchingAccountClearsSelectionAndTasks() {
        // Starts already set up for ann with calendar 1 and Tasks on, so the activity opens with a
        // "Change account" action.
        prefs.edit().putString("account", "ann@gmail.com").putStringSet("calendars", Set.of("1"))
                .putBoolean("tasks_enabled", true).commit();
        Activity activity = Robolectric.buildActivity(CalendarSettingsActivity.class).setup().get();
        tap(activity, "Change account");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // same account: kept
        idle(0);
        assertEquals(Set.of("1"), prefs.getStringSet("calendars", null));
        assertTrue(prefs.getBoolean("tasks_enabled", false));
        tap(activity, "Change account");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle(0);
        assertEquals("bob@gmail.com", prefs.getString("account", ""));
        // A switch stores an empty calendar set rather than removing the key, so getStringSet
        // returns an empty set, not null.
        assertTrue(prefs.getStringSet("calendars", null).isEmpty());
        assertFalse(prefs.getBoolean("tasks_enabled", true));
        // After the switch, the calendar chooser opens at once with only Bob's calendar.
        assertArrayEquals(new CharSequence[]{"Bob"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    }

    /**
     * Reads SYNC_EVENTS for one calendar id straight from the content resolver, and
     * try-with-resources closes the cursor; the row is expected to exist, because moveToFirst's
     * result is not checked.
     */
    private int syncEvents(long id) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars.SYNC_EVENTS},
                "_id=?", new String[]{String.valueOf(id)}, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Joins the text of every TextView in the window, shown or not, each followed by '|', so one
     * contains check can span the whole screen.
     */
    private static String text(Activity activity) { return collect(activity.getWindow().getDecorView(), new StringBuilder()).toString(); }

    private static StringBuilder collect(View view, StringBuilder out) {
        // Buttons and EditTexts extend TextView, so their labels are collected too.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        return out;
    }
}
