package com.ed.t900phone;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * The phone number an SMS fallback reply may go to for a one-to-one Google Messages sender.
 * Messenger, Instagram and group conversations never get one.
 */
final class ReplyRecipient {
    /**
     * In order: the number of a {@code tel:} person URI, else the single number of the contacts
     * whose display name equals the sender (needs READ_CONTACTS), else the sender itself when it
     * is written as a phone number. The result is normalised by SmsRules; null when none can be
     * replied to.
     */
    static String resolve(Context context, String packageName, boolean group, String uri,
            String sender) {
        if (group || !NotificationSource.GOOGLE.equals(packageName)) return null;
        if (uri != null && uri.startsWith("tel:")) {
            String number = SmsRules.number(Uri.decode(uri.substring(4)));
            if (SmsRules.canReply(number)) return number;
        }
        String contact = contact(context, sender);
        if (contact != null) return contact;
        if (sender != null && sender.trim().matches("\\+?[0-9 ()./-]+")) {
            String number = SmsRules.number(sender);
            if (SmsRules.canReply(number)) return number;
        }
        return null;
    }

    /** The one distinct repliable number among phones of contacts named exactly {@code name}. */
    private static String contact(Context context, String name) {
        if (name == null || name.isEmpty() || context.checkSelfPermission(
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return null;
        String found = null;
        try (Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
                ContactsContract.Data.DISPLAY_NAME + "=?", new String[] { name }, null)) {
            if (cursor == null) return null;
            while (cursor.moveToNext()) {
                String number = SmsRules.number(cursor.getString(0));
                if (!SmsRules.canReply(number)) continue;
                // Two different numbers under that name: the sender is not verified.
                if (found != null && !found.equals(number)) return null;
                found = number;
            }
        } catch (RuntimeException e) {
            return null;
        }
        return found;
    }

    private ReplyRecipient() {}
}
