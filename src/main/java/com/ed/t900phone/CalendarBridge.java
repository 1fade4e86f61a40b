/*
 * Reads the device calendar provider for Google-account calendars and turns the chosen calendars'
 * instances for one local day into a list of wire frames. Google Tasks due that day can be added
 * to the same list, and a separate check decides whether a calendar notification should pass. The
 * chosen account and calendar IDs live in the private "calendar" preferences, which every method
 * here reads; refreshSelected also stores its last sync time there. day runs refreshSelected,
 * keeps only the stored calendars that still exist, and queries their instances. It then sorts the
 * entries and encodes them through CalendarWire as a begin frame, one frame per event and a result
 * frame.
 */
package com.ed.t900phone;

import android.Manifest;
import android.accounts.Account;
import android.app.Notification;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CalendarBridge {
    /**
     * Status codes carried in the result frame built by day; only STATUS_OK lets event frames be
     * sent.
     */
    static final int STATUS_OK = 0;
    static final int STATUS_PERMISSION = 1;
    static final int STATUS_NO_SELECTION = 2;
    static final int STATUS_ERROR = 3;

    /**
     * A calendar row from the provider; id is the provider's _ID as text, and syncing is true when
     * SYNC_EVENTS is nonzero.
     */
    static final class Calendar {
        final String id;
        final String name;
        final String account;
        final boolean syncing;

        Calendar(String id, String name, String account, boolean syncing) {
            this.id = id;
            this.name = name;
            this.account = account;
            this.syncing = syncing;
        }
    }

    /**
     * One entry to send. start and end are minutes after local midnight, from 0 to 1440. Bit 1 of
     * flags marks all-day entries, and tasks use 3 so they sort among the all-day entries.
     */
    static final class Event {
        int start;
        int end;
        int flags;
        String title;
        String location;
        String calendar;

        Event(int start, int end, int flags, String title, String location, String calendar) {
            this.start = start;
            this.end = end;
            this.flags = flags;
            this.title = title;
            this.location = location;
            this.calendar = calendar;
        }
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("calendar", Context.MODE_PRIVATE);
    }

    /**
     * Empty string when no account has been chosen; callers treat that the same as having nothing
     * selected.
     */
    static String account(Context context) {
        return preferences(context).getString("account", "");
    }

    /**
     * Returns an empty list rather than failing when READ_CALENDAR is denied, so callers see the
     * same result as having no calendars.
     */
    static List<Calendar> calendars(Context context) {
        List<Calendar> calendars = new ArrayList<>();
        if (context.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return calendars;
        }
        String[] projection = {
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.SYNC_EVENTS,
        };
        // Only calendars of type "com.google" are listed, ordered by display name ignoring case; a
        // null cursor gives an empty list.
        try (Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, projection,
                CalendarContract.Calendars.ACCOUNT_TYPE + "=?", new String[]{"com.google"},
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + " COLLATE NOCASE")) {
            while (cursor != null && cursor.moveToNext()) {
                calendars.add(new Calendar(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getInt(3) != 0));
            }
        }
        return calendars;
    }

    static Set<String> selected(Context context) {
        // Copies the stored set into a new HashSet, since a set returned by getStringSet must not
        // be modified by callers.
        return new HashSet<>(preferences(context).getStringSet("calendars", java.util.Collections.emptySet()));
    }

    /**
     * Turns on SYNC_EVENTS for selected calendars of the chosen account that have it off, then
     * requests an expedited manual sync of that account. Returns -1 when read or write permission
     * is missing, 0 when nothing is selected or the call is throttled, and otherwise the number of
     * rows the provider updated.
     */
    static int refreshSelected(Context context, boolean force) {
        if (context.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return -1;
        }
        if (account(context).isEmpty() || selected(context).isEmpty()) return 0;
        long now = System.currentTimeMillis();
        long lastSync = preferences(context).getLong("last_sync", 0);
        // Throttles to one request per five minutes unless forced. With last_sync 1,000,000 and
        // now 1,200,000, the gap of 200,000 is under 300,000, so it returns 0. A clock that moved
        // back before last_sync skips the throttle.
        if (!force && now >= lastSync && now - lastSync < 5 * 60_000) return 0;
        int changed = 0;
        Set<String> selectedIds = selected(context);
        for (Calendar calendar : calendars(context)) {
            // Calendars of another account, unselected ones and ones already syncing are left
            // unchanged.
            if (!calendar.account.equals(account(context)) || !selectedIds.contains(calendar.id)
                    || calendar.syncing) continue;
            android.content.ContentValues values = new android.content.ContentValues();
            values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
            changed += context.getContentResolver().update(
                    ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, Long.parseLong(calendar.id)),
                    values,
                    null,
                    null);
        }
        // The sync request and the timestamp are written even when no row changed, so a forced
        // call always starts a sync.
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(new Account(account(context), "com.google"),
                CalendarContract.AUTHORITY, extras);
        // commit writes synchronously, so the new timestamp is stored before the method returns.
        preferences(context).edit().putLong("last_sync", now).commit();
        return changed;
    }

    /**
     * Builds the frames for one day key. A key that CalendarWire cannot turn into a date gives an
     * empty list with no frames. Otherwise the list is a begin frame, count event frames and a
     * result frame, and count is 0 unless status stays STATUS_OK.
     */
    static List<byte[]> day(Context context, int requestId, int dateKey) {
        List<byte[]> frames = new ArrayList<>();
        List<Event> events = new ArrayList<>();
        int status = STATUS_OK;
        boolean truncated = false;
        LocalDate date = CalendarWire.date(dateKey);
        if (date == null) return frames;
        ZoneId zone = ZoneId.systemDefault();
        // The day bounds are local midnights, so a day with a clock change spans 23 or 25 hours.
        long dayStart = date.atStartOfDay(zone).toInstant().toEpochMilli();
        long dayEnd = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();

        if (context.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            status = STATUS_PERMISSION;
        } else {
            try {
                // The call is not forced, so day requests start at most one sync per five minutes.
                // Its return value is ignored, so missing write permission does not block the
                // read.
                refreshSelected(context, false);
                Map<String, String> selectedNames = new HashMap<>();
                Set<String> selectedIds = selected(context);
                for (Calendar calendar : calendars(context)) {
                    if (calendar.account.equals(account(context)) && selectedIds.contains(calendar.id)) {
                        selectedNames.put(calendar.id, calendar.name);
                    }
                }
                // If none of the selected IDs matches a current calendar of the chosen account,
                // the day is reported as having no selection.
                if (selectedNames.isEmpty()) {
                    status = STATUS_NO_SELECTION;
                } else {
                    // Instances URIs take the begin and end millis as path segments; the provider
                    // expands recurring events into the instances overlapping that range.
                    android.net.Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                    ContentUris.appendId(builder, dayStart);
                    ContentUris.appendId(builder, dayEnd);
                    // One "?" per selected ID, so three IDs give "calendar_id IN (?,?,?)" with the
                    // map's keys as arguments.
                    String selection = CalendarContract.Instances.CALENDAR_ID + " IN ("
                            + String.join(",", java.util.Collections.nCopies(selectedNames.size(), "?")) + ")";
                    String[] projection = {
                            CalendarContract.Instances.BEGIN,
                            CalendarContract.Instances.END,
                            CalendarContract.Instances.ALL_DAY,
                            CalendarContract.Instances.TITLE,
                            CalendarContract.Instances.EVENT_LOCATION,
                            CalendarContract.Instances.CALENDAR_ID,
                    };
                    try (Cursor cursor = context.getContentResolver().query(builder.build(), projection,
                            selection, selectedNames.keySet().toArray(new String[0]),
                            CalendarContract.Instances.ALL_DAY + " DESC,"
                                    + CalendarContract.Instances.BEGIN + " ASC")) {
                        while (cursor != null && cursor.moveToNext()) {
                            long begin = cursor.getLong(0);
                            long end = cursor.getLong(1);
                            boolean allDay = cursor.getInt(2) != 0;
                            if (allDay) {
                                // All-day instances are stored as UTC midnights
                                LocalDate startDate = Instant.ofEpochMilli(begin).atZone(ZoneId.of("UTC"))
                                        .toLocalDate();
                                LocalDate endDate = Instant.ofEpochMilli(end).atZone(ZoneId.of("UTC"))
                                        .toLocalDate();
                                // An all-day instance covers startDate up to but not including
                                // endDate. A one-day event whose endDate is one day after
                                // startDate therefore matches only startDate.
                                if (date.isBefore(startDate) || !date.isBefore(endDate)) {
                                    continue;
                                }
                            } else if (begin >= dayEnd || end <= dayStart) {
                                continue;
                            }
                            // Stops reading after 33 calendar events and marks the day truncated;
                            // tasks added below can still raise the list past 33.
                            if (events.size() >= 33) {
                                truncated = true;
                                break;
                            }
                            String title = cursor.getString(3);
                            String location = cursor.getString(4);
                            // Times are clipped to the day. An event from 22:00 the evening before
                            // to 01:30 gets start 0 and end 90, while one from 09:30 to 10:15 gets
                            // 570 and 615. All-day events always span 0 to 1440.
                            events.add(new Event(
                                    allDay || begin <= dayStart ? 0
                                            : Instant.ofEpochMilli(begin).atZone(zone).getHour() * 60
                                            + Instant.ofEpochMilli(begin).atZone(zone).getMinute(),
                                    allDay || end >= dayEnd ? 24 * 60
                                            : Instant.ofEpochMilli(end).atZone(zone).getHour() * 60
                                            + Instant.ofEpochMilli(end).atZone(zone).getMinute(),
                                    allDay ? 1 : 0,
                                    Protocol.ascii(title, 80).isEmpty() ? "Untitled event" : title,
                                    location,
                                    selectedNames.get(cursor.getString(5))));
                        }
                    }
                    SharedPreferences prefs = preferences(context);
                    // Tasks are added only when enabled in preferences and at least one selected
                    // calendar was found.
                    if (prefs.getBoolean("tasks_enabled", false)) {
                        try {
                            String token = GoogleTasks.token(context);
                            // The query asks for tasks due within the UTC day. The startsWith
                            // check below then keeps only items whose due string begins with the
                            // same date.
                            org.json.JSONObject result = GoogleTasks.read(token,
                                    "https://tasks.googleapis.com/tasks/v1/lists/@default/tasks?showCompleted=false&showHidden=false&maxResults=100&dueMin=" + Uri.encode(date + "T00:00:00Z") +
                                            "&dueMax=" + Uri.encode(date.plusDays(1) + "T00:00:00Z"));
                            org.json.JSONArray items = result.optJSONArray("items");
                            // A further page means more tasks are due than were returned, so the
                            // day is marked truncated without fetching that page.
                            if (!result.optString("nextPageToken").isEmpty()) truncated = true;
                            if (items != null) {
                                for (int index = 0; index < items.length(); index++) {
                                    org.json.JSONObject item = items.getJSONObject(index);
                                    String due = item.optString("due");
                                    if (due.startsWith(date.toString())) {
                                        String name = item.optString("title");
                                        // Each task becomes a full-day entry with flags 3, no
                                        // location and a fixed calendar label.
                                        events.add(new Event(0, 24 * 60, 3,
                                                Protocol.ascii(name, 80).isEmpty() ? "Untitled task" : name, "", "Google Tasks"));
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                            // A task failure keeps the calendar events and STATUS_OK; it only sets
                            // the service's status text.
                            BridgeService.status = "Calendar loaded; Google Tasks needs authorization or internet";
                        }
                    }
                }
            } catch (SecurityException ignored) {
                // A failure part way through leaves status non-OK, so any events already gathered
                // are not sent because count becomes 0.
                status = STATUS_PERMISSION;
            } catch (Exception ignored) {
                status = STATUS_ERROR;
            }
        }

        // Entries with bit 1 set, both all-day events and tasks, come first. The rest follow by
        // start minute, then by title ignoring case.
        events.sort((left, right) -> {
            int allDayCompare = Integer.compare(right.flags & 1, left.flags & 1);
            if (allDayCompare != 0) return allDayCompare;
            if (left.start != right.start) return Integer.compare(left.start, right.start);
            return left.title.compareToIgnoreCase(right.title);
        });
        // Entries beyond the wire cap are dropped after sorting, so the earliest entries are the
        // ones kept.
        if (events.size() > CalendarWire.MAX_EVENTS) truncated = true;
        int count = status == STATUS_OK ? Math.min(events.size(), CalendarWire.MAX_EVENTS) : 0;
        // The begin frame carries the number of events actually sent and whether any were left
        // out.
        frames.add(CalendarWire.begin(requestId, dateKey, count, truncated));
        for (int index = 0; index < count; index++) {
            Event event = events.get(index);
            frames.add(CalendarWire.event(requestId, index, event.start, event.end, event.flags,
                    event.title, event.location, event.calendar));
        }
        frames.add(CalendarWire.result(requestId, 21, status));
        return frames;
    }

    /**
     * Returns false when no account or no selection is stored. Otherwise the first of
     * "calendar_id" or "calendarId" that holds a number decides, by whether that ID is in the
     * selection. Notifications carrying neither key pass.
     */
    static boolean notificationAllowed(Context context, Notification notification) {
        if (account(context).isEmpty() || selected(context).isEmpty()) return false;
        for (String key : new String[]{"calendar_id", "calendarId"}) {
            Object value = notification.extras.get(key);
            if (value instanceof Number) {
                return selected(context).contains(String.valueOf(((Number) value).longValue()));
            }
        }
        return true;
    }
}
