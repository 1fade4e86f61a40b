// Stand-in for Android's calendar provider (CalendarContract, authority com.android.calendar), which
// Robolectric lacks: an in-memory SQLite database with the Calendars and Events tables and an
// Instances view queried by time range (instances/when/BEGIN/END), under Android's column names so
// the app's selections and sort orders run as written. Events are single instances (no recurrence).
// Register it with install() inside the Robolectric sandbox.
package com.ed.t900phone.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import org.robolectric.Robolectric;

public final class CalendarProvider extends ContentProvider {
    private static final int CALENDARS = 1, CALENDAR = 2, EVENTS = 3, INSTANCES = 4;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URIS.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        URIS.addURI(CalendarContract.AUTHORITY, "calendars/#", CALENDAR);
        URIS.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        URIS.addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES);
    }

    private SQLiteDatabase db;

    /** Registers a fresh provider under com.android.calendar in the current Robolectric context. */
    public static CalendarProvider install() {
        return Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
    }

    /** Adds a calendar row with the given id; notifies observers of Calendars.CONTENT_URI. */
    public long addCalendar(long id, String accountName, String accountType, String displayName,
            boolean syncEvents) {
        ContentValues values = new ContentValues();
        values.put(Calendars._ID, id);
        values.put(Calendars.ACCOUNT_NAME, accountName);
        values.put(Calendars.ACCOUNT_TYPE, accountType);
        values.put(Calendars.CALENDAR_DISPLAY_NAME, displayName);
        values.put(Calendars.SYNC_EVENTS, syncEvents ? 1 : 0);
        db.insertOrThrow("calendars", null, values);
        changed(Calendars.CONTENT_URI);
        return id;
    }

    /**
     * Adds an event that is its own single instance and returns its id. All-day events are given
     * as UTC midnights, as Android stores them. Notifies observers of Events.CONTENT_URI.
     */
    public long addEvent(long calendarId, String title, long begin, long end, boolean allDay,
            String location) {
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, calendarId);
        values.put(Events.TITLE, title);
        values.put(Events.DTSTART, begin);
        values.put(Events.DTEND, end);
        values.put(Events.ALL_DAY, allDay ? 1 : 0);
        values.put(Events.EVENT_LOCATION, location);
        long id = db.insertOrThrow("events", null, values);
        changed(Events.CONTENT_URI);
        return id;
    }

    @Override public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT,"
                        + " account_name TEXT, account_type TEXT, sync_events INTEGER NOT NULL DEFAULT 0)");
                d.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER"
                        + " NOT NULL, title TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER,"
                        + " allDay INTEGER NOT NULL DEFAULT 0)");
                d.execSQL("CREATE VIEW instances AS SELECT _id, _id AS event_id, calendar_id, title,"
                        + " eventLocation, dtstart AS \"begin\", dtend AS \"end\", allDay FROM events");
            }

            @Override public void onUpgrade(SQLiteDatabase d, int from, int to) {
                throw new IllegalStateException("in-memory database has one version");
            }
        }.getWritableDatabase();
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = URIS.match(uri);
        if (match == INSTANCES) {
            // As Android: instances overlapping [BEGIN, END], ends inclusive.
            String[] range = {uri.getPathSegments().get(3), uri.getPathSegments().get(2)};
            return db.query("instances", projection, where("\"begin\" <= ? AND \"end\" >= ?", selection),
                    args(range, selectionArgs), null, null, sortOrder);
        }
        return db.query(table(match, uri), projection, where(idWhere(match), selection),
                args(idArgs(match, uri), selectionArgs), null, null, sortOrder);
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = URIS.match(uri);
        int count = db.update(table(match, uri), values, where(idWhere(match), selection),
                args(idArgs(match, uri), selectionArgs));
        if (count > 0) changed(uri);
        return count;
    }

    /** The app never inserts; tests use addCalendar and addEvent. */
    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("insert " + uri);
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete " + uri);
    }

    /** No MIME types: the app never asks. */
    @Override public String getType(Uri uri) {
        return null;
    }

    private static String table(int match, Uri uri) {
        switch (match) {
            case CALENDARS: case CALENDAR: return "calendars";
            case EVENTS: return "events";
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String idWhere(int match) {
        return match == CALENDAR ? "_id = ?" : null;
    }

    private static String[] idArgs(int match, Uri uri) {
        return match == CALENDAR ? new String[] {uri.getLastPathSegment()} : null;
    }

    private static String where(String base, String selection) {
        if (selection == null || selection.isEmpty()) return base;
        return base == null ? selection : "(" + base + ") AND (" + selection + ")";
    }

    private static String[] args(String[] first, String[] rest) {
        if (first == null) return rest;
        if (rest == null) return first;
        String[] all = java.util.Arrays.copyOf(first, first.length + rest.length);
        System.arraycopy(rest, 0, all, first.length, rest.length);
        return all;
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
