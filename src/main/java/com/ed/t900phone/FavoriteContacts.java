package com.ed.t900phone;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.List;

/**
 * Starred Android contacts as the favourites set the pager asks for with frame 9: begin marker
 * 10, one frame 11 per contact (index from 0), end marker 12, each carrying the request id.
 */
final class FavoriteContacts {
    private static final int LIMIT = 64;

    /** Without READ_CONTACTS, or when the lookup fails, only the two markers with 0 come back. */
    static List<byte[]> frames(Context context, int request) {
        List<byte[]> entries = new ArrayList<>();
        if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            try (Cursor contacts = context.getContentResolver().query(Contacts.CONTENT_URI,
                    new String[] {Contacts._ID, Contacts.DISPLAY_NAME}, Contacts.STARRED + " = ?",
                    new String[] {"1"}, Contacts.DISPLAY_NAME)) {
                while (contacts != null && entries.size() < LIMIT && contacts.moveToNext()) {
                    String[] phone = phone(context, contacts.getLong(0));
                    // Starred contacts without a phone number are left out.
                    if (phone != null) entries.add(Protocol.favorite(request, entries.size(),
                            contacts.getString(1), phone[0], phone[1]));
                }
            } catch (RuntimeException e) {
                entries.clear();
                BridgeService.status = "Favorite contacts could not be read";
            }
        }
        List<byte[]> frames = new ArrayList<>();
        frames.add(Protocol.favoritesMarker(request, 10, entries.size()));
        frames.addAll(entries);
        frames.add(Protocol.favoritesMarker(request, 12, entries.size()));
        return frames;
    }

    /**
     * The contact's default (super-primary) number, else its first, with its type label such as
     * "Mobile"; null when it has none.
     */
    private static String[] phone(Context context, long contact) {
        String[] first = null;
        try (Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[] {Phone.NUMBER, Phone.TYPE, Phone.LABEL, Phone.IS_SUPER_PRIMARY},
                Phone.CONTACT_ID + " = ?", new String[] {Long.toString(contact)}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String number = cursor.getString(0);
                if (number == null || number.isEmpty()) continue;
                String[] found = {number, Phone.getTypeLabel(context.getResources(),
                        cursor.getInt(1), cursor.getString(2)).toString()};
                if (cursor.getInt(3) != 0) return found;
                if (first == null) first = found;
            }
        }
        return first;
    }
}
