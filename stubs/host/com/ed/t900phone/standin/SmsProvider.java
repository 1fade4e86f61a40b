// Stand-in for Android's SMS provider (Telephony.Sms, authority sms), which Robolectric lacks: an
// in-memory SQLite table of messages (address, body, date, read, type, sub_id) answering content://sms,
// content://sms/#, content://sms/inbox and content://sms/inbox/# under Android's column names, so
// the app's selections run as written. Inserts and updates notify observers of the changed URI, so
// a ContentObserver on content://sms with descendants fires. Register it with install() inside the
// Robolectric sandbox.
package com.ed.t900phone.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.Telephony.Sms;
import android.telephony.SubscriptionManager;

import org.robolectric.Robolectric;

public final class SmsProvider extends ContentProvider {
    private static final String AUTHORITY = "sms";
    private static final int ALL = 1, MESSAGE = 2, INBOX = 3, INBOX_MESSAGE = 4;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URIS.addURI(AUTHORITY, null, ALL);
        URIS.addURI(AUTHORITY, "#", MESSAGE);
        URIS.addURI(AUTHORITY, "inbox", INBOX);
        URIS.addURI(AUTHORITY, "inbox/#", INBOX_MESSAGE);
    }

    private SQLiteDatabase db;

    /** Registers a fresh provider under sms in the current Robolectric context. */
    public static SmsProvider install() {
        return Robolectric.setupContentProvider(SmsProvider.class, AUTHORITY);
    }

    /** Adds an inbox message with no subscription; returns its row id. */
    public long addInbox(String address, String body, long date, boolean read) {
        return addInbox(address, body, date, read, SubscriptionManager.INVALID_SUBSCRIPTION_ID);
    }

    /** Adds an inbox message through insert, so observers fire; returns its row id. */
    public long addInbox(String address, String body, long date, boolean read, int subscription) {
        ContentValues values = new ContentValues();
        values.put(Sms.ADDRESS, address);
        values.put(Sms.BODY, body);
        values.put(Sms.DATE, date);
        values.put(Sms.READ, read ? 1 : 0);
        values.put(Sms.SUBSCRIPTION_ID, subscription);
        return ContentUris.parseId(insert(Sms.Inbox.CONTENT_URI, values));
    }

    /** Marks a message read through update on content://sms/ID, so observers fire; returns the count. */
    public int markRead(long id) {
        ContentValues values = new ContentValues();
        values.put(Sms.READ, 1);
        return update(ContentUris.withAppendedId(Sms.CONTENT_URI, id), values, null, null);
    }

    @Override public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT,"
                        + " date INTEGER, read INTEGER NOT NULL DEFAULT 0, type INTEGER NOT NULL DEFAULT "
                        + Sms.MESSAGE_TYPE_INBOX + ", sub_id INTEGER NOT NULL DEFAULT "
                        + SubscriptionManager.INVALID_SUBSCRIPTION_ID + ")");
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
        return db.query("sms", projection, where(match, uri, selection), args(match, uri, selectionArgs),
                null, null, sortOrder == null ? Sms.DEFAULT_SORT_ORDER : sortOrder);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        int match = URIS.match(uri);
        if (match != ALL && match != INBOX) throw new IllegalArgumentException("Cannot insert into " + uri);
        ContentValues row = new ContentValues(values);
        if (match == INBOX) row.put(Sms.TYPE, Sms.MESSAGE_TYPE_INBOX);
        if (!row.containsKey(Sms.DATE)) row.put(Sms.DATE, System.currentTimeMillis());
        long id = db.insertOrThrow("sms", null, row);
        Uri inserted = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(inserted, null);
        return inserted;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = URIS.match(uri);
        int count = db.update("sms", values, where(match, uri, selection), args(match, uri, selectionArgs));
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = URIS.match(uri);
        int count = db.delete("sms", where(match, uri, selection), args(match, uri, selectionArgs));
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** No MIME types: the app never asks. */
    @Override public String getType(Uri uri) {
        return null;
    }

    /** The URI's own condition (inbox type, row id) ANDed with the caller's selection. */
    private static String where(int match, Uri uri, String selection) {
        String base;
        switch (match) {
            case ALL: base = null; break;
            case MESSAGE: base = "_id = ?"; break;
            case INBOX: base = "type = " + Sms.MESSAGE_TYPE_INBOX; break;
            case INBOX_MESSAGE: base = "type = " + Sms.MESSAGE_TYPE_INBOX + " AND _id = ?"; break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (selection == null || selection.isEmpty()) return base;
        return base == null ? selection : "(" + base + ") AND (" + selection + ")";
    }

    private static String[] args(int match, Uri uri, String[] selectionArgs) {
        if (match != MESSAGE && match != INBOX_MESSAGE) return selectionArgs;
        String[] all = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        all[0] = uri.getLastPathSegment();
        if (selectionArgs != null) System.arraycopy(selectionArgs, 0, all, 1, selectionArgs.length);
        return all;
    }
}
