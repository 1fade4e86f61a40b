// Stand-in for Android's contacts provider (ContactsContract, authority com.android.contacts), which
// Robolectric lacks: an in-memory SQLite database of contacts (display name, starred) and their
// phones, answering Contacts.CONTENT_URI, Phone.CONTENT_URI (data/phones) and PhoneLookup
// (phone_lookup/NUMBER) under Android's column names, so the app's selections and sort orders run
// as written. Register it with install() inside the Robolectric sandbox.
package com.ed.t900phone.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1, PHONES = 2, LOOKUP = 3;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URIS.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        URIS.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        URIS.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", LOOKUP);
    }

    private SQLiteDatabase db;

    /** Registers a fresh provider under com.android.contacts in the current Robolectric context. */
    public static ContactsProvider install() {
        return Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /**
     * Adds a contact and, unless number is null, one phone of that type (a Phone.TYPE_* constant)
     * with no label, not marked default. Returns the contact id.
     */
    public long addContact(String name, String number, int phoneType, boolean starred) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("starred", starred ? 1 : 0);
        long contact = db.insertOrThrow("contacts", null, values);
        if (number != null) addPhone(contact, number, phoneType, null, false);
        return contact;
    }

    /**
     * Adds a phone to a contact; label is the custom label used with Phone.TYPE_CUSTOM, and
     * primary marks it the contact's default number (IS_PRIMARY and IS_SUPER_PRIMARY). Returns
     * the data row id.
     */
    public long addPhone(long contact, String number, int type, String label, boolean primary) {
        ContentValues values = new ContentValues();
        values.put("contact_id", contact);
        values.put("data1", number);
        values.put("data2", type);
        values.put("data3", label);
        values.put("is_primary", primary ? 1 : 0);
        values.put("is_super_primary", primary ? 1 : 0);
        return db.insertOrThrow("phones", null, values);
    }

    @Override public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                        + " starred INTEGER NOT NULL DEFAULT 0)");
                d.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER"
                        + " NOT NULL, data1 TEXT, data2 INTEGER, data3 TEXT, is_primary INTEGER NOT NULL"
                        + " DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0)");
                // Phone.CONTENT_URI rows: the data row joined with its contact's columns.
                d.execSQL("CREATE VIEW phone_data AS SELECT p._id AS _id, p.contact_id AS contact_id,"
                        + " c.display_name AS display_name, c.starred AS starred,"
                        + " 'vnd.android.cursor.item/phone_v2' AS mimetype, p.data1 AS data1,"
                        + " p.data2 AS data2, p.data3 AS data3, p.is_primary AS is_primary,"
                        + " p.is_super_primary AS is_super_primary FROM phones p JOIN contacts c"
                        + " ON c._id = p.contact_id");
                // PhoneLookup rows: one per matching phone, _id being the contact's.
                d.execSQL("CREATE VIEW phone_lookup AS SELECT contact_id AS _id, contact_id, _id AS data_id,"
                        + " display_name, starred, data1 AS number, data2 AS type, data3 AS label"
                        + " FROM phone_data");
            }

            @Override public void onUpgrade(SQLiteDatabase d, int from, int to) {
                throw new IllegalStateException("in-memory database has one version");
            }
        }.getWritableDatabase();
        return true;
    }

    @SuppressWarnings("deprecation") // compare(a, b) is the loose match PhoneLookup has always used
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        switch (URIS.match(uri)) {
            case CONTACTS:
                return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONES:
                return db.query("phone_data", projection, selection, selectionArgs, null, null, sortOrder);
            case LOOKUP: {
                // Matching as Android's PhoneLookup: digits compared loosely, ignoring formatting
                // and a differing country prefix.
                String number = uri.getLastPathSegment();
                List<String> ids = new ArrayList<>();
                try (Cursor phones = db.rawQuery("SELECT _id, data1 FROM phones", null)) {
                    while (phones.moveToNext())
                        if (PhoneNumberUtils.compare(number, phones.getString(1))) ids.add(phones.getString(0));
                }
                String match = "data_id IN (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
                if (selection != null && !selection.isEmpty()) match = "(" + match + ") AND (" + selection + ")";
                if (selectionArgs != null) Collections.addAll(ids, selectionArgs);
                return db.query("phone_lookup", projection, match, ids.toArray(new String[0]), null, null,
                        sortOrder);
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** The app only reads contacts; tests use addContact and addPhone. */
    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("insert " + uri);
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update " + uri);
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete " + uri);
    }

    /** No MIME types: the app never asks. */
    @Override public String getType(Uri uri) {
        return null;
    }
}
