/*
 * Runs CalendarReadCheck against an installed CalendarProvider that holds three calendars and four
 * events, then reads back the text stream and result code the check hands to finish(). setUp
 * clears process-wide state with reset(), seeds the provider, and stores the chosen account and
 * calendar set in CalendarBridge preferences. Each test builds a Run, gives it the application
 * context, calls onCreate and blocks on a latch until finish() fires. One test grants calendar
 * permissions and asks for selected calendars to be synced; the other grants none and expects
 * failure.
 */
package com.ed.t900phone;

import static com.ed.t900phone.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ed.t900phone.standin.CalendarProvider;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CalendarReadCheckTest {
    /**
     * Both days are taken in the default zone, the same zone at() uses, so event times and
     * expected day labels agree.
     */
    private final LocalDate today = LocalDate.now(ZoneId.systemDefault()), tomorrow = today.plusDays(1);

    /** The check as `am instrument` runs it; finish() is where the runner would take the result. */
    static final class Run extends CalendarReadCheck {
        /**
         * Counted down once in finish(); run() waits on it for up to 20 s, so the result is read
         * only after finish() has stored it.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Holds 99 until finish() stores the runner's code, so a run that never finished cannot
         * pass for RESULT_OK (-1) or for 0.
         */
        int code = 99;
        String stream;

        @Override public void finish(int resultCode, Bundle results) {
            code = resultCode;
            // The whole report is the "stream" entry of the results bundle, and the tests search
            // it line by line.
            stream = results.getString("stream");
            done.countDown();
        }
    }

    @Before public void setUp() throws Exception {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        CalendarProvider calendars = CalendarProvider.install();
        // Calendar 1 starts with false in the last argument; after the sync_selected run it is
        // reported as sync=1 and counted as newly enabled.
        calendars.addCalendar(1, "ann@gmail.com", "com.google", "Work", false);
        // Its display name is the account itself, and the stream reports it as [Google account
        // calendar] with sync=1.
        calendars.addCalendar(2, "ann@gmail.com", "com.google", "ann@gmail.com", true);
        // A local calendar on another account, reported with accountMatch=false and sync=0.
        calendars.addCalendar(3, "phone@local", "LOCAL", "Phone", false);
        calendars.addEvent(1, "Chapel rehearsal", at(tomorrow, 9, 30), at(tomorrow, 10, 30), false, "Nave");
        // The all-day Holiday runs from tomorrow's UTC midnight to the next one, yet the check
        // still counts it under tomorrow as allDay=1.
        long utcMidnight = tomorrow.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        calendars.addEvent(1, "Holiday", utcMidnight, utcMidnight + 86_400_000L, true, null);
        // Lunch is today on the selected calendar, which gives today's count of 1.
        calendars.addEvent(1, "Lunch", at(today, 12, 0), at(today, 13, 0), false, null);
        // An event on calendar 2, which is not selected: it shows in the per-calendar tomorrow
        // counts but not in the day totals or the pager batch.
        calendars.addEvent(2, "Other", at(tomorrow, 11, 0), at(tomorrow, 12, 0), false, null);
        // Only calendar 1 is selected, under the account that owns calendars 1 and 2.
        CalendarBridge.preferences(app).edit().putString("account", "ann@gmail.com")
                .putStringSet("calendars", Set.of("1")).commit();
    }

    @Test public void streamListsCalendarsDaysAndTomorrowsTimedEvents() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        Bundle arguments = new Bundle();
        // Asks the check to turn on sync for selected calendars that lack it; calendar 1 is the
        // only one, hence "newly enabled for sync: 1".
        arguments.putString("sync_selected", "true");
        Run run = run(arguments);
        String s = run.stream;
        assertEquals(s, Activity.RESULT_OK, run.code);
        assertTrue(s, s.contains("Selected calendars: 1\nSelected calendars newly enabled for sync: 1\n"));
        assertTrue(s, s.contains("Calendar 1 [Work] type=com.google selected=true accountMatch=true sync=1\n"));
        assertTrue(s, s.contains("Calendar 2 [Google account calendar] type=com.google selected=false accountMatch=true sync=1\n"));
        assertTrue(s, s.contains("Calendar 3 [Phone] type=LOCAL selected=false accountMatch=false sync=0\n"));
        assertTrue(s, s.contains("Tomorrow calendar 1: allDay=1 timed=1\n"));
        assertTrue(s, s.contains("Tomorrow calendar 2: allDay=0 timed=1\n"));
        Map<LocalDate, Integer> events = Map.of(today, 1, tomorrow, 2); // selected calendar only
        // Besides today and tomorrow, two fixed dates of this year are checked; getOrDefault
        // expects 0 events on them unless one of them is today or tomorrow.
        for (LocalDate day : new LocalDate[]{today, tomorrow, LocalDate.of(today.getYear(), 3, 8), LocalDate.of(today.getYear(), 11, 1)})
            assertTrue(s, s.contains("Day " + day + ": status 0, events " + events.getOrDefault(day, 0) + "\n"));
        // Tomorrow the selected calendar has one timed event, the 09:30 rehearsal; the all-day
        // Holiday and calendar 2's event stay out of the pager batch.
        assertTrue(s, s.contains("Timed event in pager batch: 09:30 chapelMatch=true\n"));
        // With limit -1, split keeps trailing empty pieces, so the number of pieces minus one is
        // the exact count of occurrences, here 1.
        assertEquals(s, 1, s.split("Timed event in pager batch", -1).length - 1);
    }

    @Test public void failingDaysReportFailureToTheRunner() throws Exception {
        // No calendar permission: every day answers status 1 and the run is not OK.
        Run run = run(null);
        // 0 is the failure code, distinct from RESULT_OK (-1) and from Run's starting 99.
        assertEquals(run.stream, 0, run.code);
        assertTrue(run.stream, run.stream.contains("Day " + tomorrow + ": status 1, events 0\n"));
        // With no arguments and no permission, no sync line is written.
        assertTrue(run.stream, !run.stream.contains("newly enabled"));
    }

    /**
     * A null bundle means sync_selected is not requested.
     */
    private static Run run(Bundle arguments) throws InterruptedException {
        Run run = new Run();
        // What ActivityThread's init() gives an instrumentation targeting this package.
        ReflectionHelpers.setField(android.app.Instrumentation.class, run, "mAppContext", RuntimeEnvironment.getApplication());
        // onCreate starts the check, and the result comes back through finish().
        run.onCreate(arguments);
        assertTrue("finish() not called", run.done.await(20, TimeUnit.SECONDS));
        return run;
    }

    /**
     * Epoch milliseconds for a wall-clock time on a day in the default zone; for example,
     * at(tomorrow, 9, 30) is the rehearsal's start.
     */
    private static long at(LocalDate day, int hour, int minute) {
        return day.atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
