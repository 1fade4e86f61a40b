/*
 * Runs as an instrumentation that reports on calendar reading. It prints the selection size and
 * can force a sync of the selected calendars. It then lists every provider calendar and tomorrow's
 * instance counts, runs CalendarBridge.day for four dates and checks each returned batch. The
 * "sync_selected" argument, read in onCreate, is the only input. The report text goes back through
 * finish under the "stream" key, with RESULT_OK only when every day returns STATUS_OK and no step
 * throws.
 */
package com.ed.t900phone;

import android.accounts.Account;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CalendarReadCheck extends Instrumentation {
    @Override
    public void onCreate(Bundle arguments) {
        super.onCreate(arguments);
        // Only the exact string "true" turns on the forced sync; a missing argument bundle leaves
        // it off.
        syncSelected = arguments != null && "true".equals(arguments.getString("sync_selected"));
        // start runs onStart on a new thread, so the flag has to be set before this call.
        start();
    }

    private boolean syncSelected;

    /**
     * Appends the sync settings, one line per calendar in the provider, and per-calendar instance
     * counts for the given date, using the selection and account stored by CalendarBridge.
     */
    private static void diagnose(Context context, LocalDate date, StringBuilder text) {
        Account account = new Account(CalendarBridge.account(context), "com.google");
        // Reports the system-wide auto-sync switch and whether the chosen account auto-syncs
        // calendar data.
        text.append("Master auto sync: ").append(ContentResolver.getMasterSyncAutomatically())
                .append("; Calendar auto sync: ")
                .append(ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY)).append('\n');
        Set<String> selected = CalendarBridge.selected(context);
        Map<String, String> names = new HashMap<>();
        Map<String, Boolean> accounts = new HashMap<>();
        // No selection is passed, so calendars of every account type appear here, unlike in
        // CalendarBridge.calendars.
        try (Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{
                        CalendarContract.Calendars._ID,
                        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                        CalendarContract.Calendars.ACCOUNT_NAME,
                        CalendarContract.Calendars.ACCOUNT_TYPE,
                        CalendarContract.Calendars.SYNC_EVENTS,
                }, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String id = cursor.getString(0);
                String displayName = cursor.getString(1);
                // Display names containing "@" are printed as a generic label instead.
                if (displayName != null && displayName.contains("@")) {
                    displayName = "Google account calendar";
                }
                boolean matchingAccount = CalendarBridge.account(context).equals(cursor.getString(2));
                names.put(id, displayName);
                accounts.put(id, matchingAccount);
                text.append("Calendar ").append(id).append(" [").append(displayName)
                        .append("] type=").append(cursor.getString(3))
                        .append(" selected=").append(selected.contains(id))
                        .append(" accountMatch=").append(matchingAccount)
                        .append(" sync=").append(cursor.getInt(4)).append('\n');
            }
        }
        long begin = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long end = date.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        android.net.Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, begin);
        ContentUris.appendId(builder, end);
        Map<String, int[]> counts = new HashMap<>();
        // An unfiltered instance query over the local day, covering all calendars whether selected
        // or not.
        try (Cursor cursor = context.getContentResolver().query(builder.build(),
                new String[]{
                        CalendarContract.Instances.CALENDAR_ID,
                        CalendarContract.Instances.TITLE,
                        CalendarContract.Instances.BEGIN,
                        CalendarContract.Instances.END,
                        CalendarContract.Instances.ALL_DAY,
                }, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String calendarId = cursor.getString(0);
                String title = cursor.getString(1);
                int[] totals = counts.get(calendarId);
                if (totals == null) {
                    totals = new int[2];
                    counts.put(calendarId, totals);
                }
                // Per calendar ID, index 0 counts all-day instances and index 1 counts timed ones.
                totals[cursor.getInt(4) != 0 ? 0 : 1]++;
                // Titles containing either fixed substring get an extra line with their calendar's
                // selection and account match and their local start and end.
                if (title != null && (title.toLowerCase(Locale.ROOT).contains("avery")
                        || title.toLowerCase(Locale.ROOT).contains("chap"))) {
                    text.append("Named appointment in instances: calendar=").append(calendarId)
                            .append(" selected=").append(selected.contains(calendarId))
                            .append(" accountMatch=").append(accounts.get(calendarId))
                            .append(" start=").append(java.time.Instant.ofEpochMilli(cursor.getLong(2))
                                    .atZone(ZoneId.systemDefault()))
                            .append(" end=").append(java.time.Instant.ofEpochMilli(cursor.getLong(3))
                                    .atZone(ZoneId.systemDefault()))
                            .append('\n');
                }
            }
        }
        // The label says tomorrow because onStart passes today plus one day.
        for (Map.Entry<String, int[]> entry : counts.entrySet()) {
            text.append("Tomorrow calendar ").append(entry.getKey())
                    .append(": allDay=").append(entry.getValue()[0])
                    .append(" timed=").append(entry.getValue()[1]).append('\n');
        }
    }

    @Override
    public void onStart() {
        // The work runs on its own named thread, and finish is called once at the end whatever
        // happened.
        new Thread(() -> {
            Bundle result = new Bundle();
            StringBuilder text = new StringBuilder();
            // Stays RESULT_CANCELED if an exception comes before the day loop sets RESULT_OK.
            int status = Activity.RESULT_CANCELED;
            try {
                Context context = getTargetContext();
                int selected = CalendarBridge.selected(context).size();
                text.append("Selected calendars: ").append(selected).append('\n');
                if (syncSelected) {
                    text.append("Selected calendars newly enabled for sync: ")
                            .append(CalendarBridge.refreshSelected(context, true)).append('\n');
                }
                LocalDate today = LocalDate.now(ZoneId.systemDefault());
                diagnose(context, today.plusDays(1), text);
                LocalDate[] dates = {
                        today,
                        today.plusDays(1),
                        LocalDate.of(today.getYear(), 3, 8),
                        LocalDate.of(today.getYear(), 11, 1),
                };
                // RESULT_OK reports success to the instrumentation runner; any failing day cancels it
                status = Activity.RESULT_OK;
                for (int index = 0; index < dates.length; index++) {
                    LocalDate date = dates[index];
                    // Request IDs 101 to 104 follow the order of the dates array.
                    List<byte[]> batch = CalendarBridge.day(context, 101 + index,
                            CalendarWire.key(date));
                    // Reads the status from byte 8 of the last frame and the count from byte 12 of
                    // the first frame, masking with 255 to read them unsigned.
                    int requestStatus = batch.get(batch.size() - 1)[8] & 255;
                    int count = batch.get(0)[12] & 255;
                    text.append("Day ").append(date).append(": status ").append(requestStatus)
                            .append(", events ").append(count).append('\n');
                    // One failing day is enough to report RESULT_CANCELED, though the remaining
                    // days still run.
                    if (requestStatus != CalendarBridge.STATUS_OK) status = Activity.RESULT_CANCELED;
                    // Only tomorrow's batch is unpacked event by event.
                    if (date.equals(today.plusDays(1))) {
                        for (int event = 1; event <= count; event++) {
                            byte[] payload = batch.get(event);
                            // Events whose byte 13 has bit 1 clear are treated as timed. Their
                            // start minute is bytes 9 and 10 taken low byte first, and their title
                            // is payload[14] ASCII bytes starting at offset 17.
                            if ((payload[13] & 1) == 0) {
                                int start = payload[9] & 255 | (payload[10] & 255) << 8;
                                String title = new String(payload, 17, payload[14] & 255,
                                        java.nio.charset.StandardCharsets.US_ASCII);
                                // A start of 570 prints as 09:30, since 570 / 60 is 9 and 570 % 60
                                // is 30.
                                text.append("Timed event in pager batch: ")
                                        .append(String.format(Locale.ROOT, "%02d:%02d",
                                                start / 60, start % 60))
                                        .append(" chapelMatch=")
                                        .append(title.toLowerCase(Locale.ROOT).contains("chap"))
                                        .append('\n');
                            }
                        }
                    }
                    // A batch must be the begin frame, count event frames and the result frame; a
                    // mismatch throws and cancels the run.
                    if (batch.size() != count + 2) {
                        throw new IllegalStateException("Batch frame count");
                    }
                }
                // Builds a time frame for the current moment and appends the value
                // Protocol.integer reads from it at offset 8.
                text.append("Timezone offset seconds: ").append(Protocol.integer(CalendarWire.time(
                        System.currentTimeMillis(), ZoneId.systemDefault()), 8))
                        .append('\n');
            } catch (Exception e) {
                // Only the exception's class name goes into the report.
                text.append("Calendar read check failed: ")
                        .append(e.getClass().getSimpleName()).append('\n');
                status = Activity.RESULT_CANCELED;
            }
            // The runner receives the report under "stream" together with the result code.
            result.putString("stream", text.toString());
            finish(status, result);
        }, "calendar-read-check").start();
    }
}
