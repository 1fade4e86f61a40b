package com.ed.t900phone;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * Ids for events sent to the pager. SMS and notifications share one counter kept in the
 * "event-ids" preferences (key "last"), so their numbers never collide; 0 is skipped.
 */
final class EventIds {
    static final class Id {
        final int number, token;

        private Id(int number, int token) {
            this.number = number;
            this.token = token;
        }
    }

    private static final SecureRandom random = new SecureRandom();

    /** A new id with a random non-zero token, or null when the counter could not be saved. */
    static Id nextSms(Context context) {
        int token;
        do token = random.nextInt(); while (token == 0);
        return next(context, token);
    }

    /**
     * A new id whose token is the first 8 hex digits of the fingerprint (0 becomes 1), or null
     * when the counter could not be saved.
     */
    static Id notification(Context context, String fingerprint) {
        int token = (int) Long.parseLong(fingerprint.substring(0, 8), 16);
        return next(context, token == 0 ? 1 : token);
    }

    private static synchronized Id next(Context context, int token) {
        SharedPreferences prefs = context.getSharedPreferences("event-ids", Context.MODE_PRIVATE);
        int number = prefs.getInt("last", 0) + 1;
        if (number == 0) number = 1;
        return prefs.edit().putInt("last", number).commit() ? new Id(number, token) : null;
    }

    private EventIds() {}
}
