/*
 * Holds one process-wide NotificationHistory, loaded from the "closed" key of the
 * "notification-history" preferences as NO_WRAP Base64. Every close rewrites the whole encoded set
 * with a synchronous commit. Load or save failures only set BridgeService.status, and a failed
 * load leaves an empty history.
 */
package com.ed.t900phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

final class NotificationHistoryStore {
    private static NotificationHistoryStore instance;
    private final Context context;
    private NotificationHistory history = new NotificationHistory();

    private NotificationHistoryStore(Context context) {
        this.context = context;
        try {
            SharedPreferences preferences = context.getSharedPreferences("notification-history", Context.MODE_PRIVATE);
            String encoded = preferences.getString("closed", null);
            if (encoded != null) history = NotificationHistory.decode(Base64.decode(encoded, Base64.NO_WRAP));
        } catch (Exception e) {
            BridgeService.status = "Notification receipt history could not be loaded";
        }
    }

    static synchronized NotificationHistoryStore get(Context context) {
        // The singleton keeps the application context rather than the caller's.
        if (instance == null) instance = new NotificationHistoryStore(context.getApplicationContext());
        return instance;
    }

    synchronized boolean contains(String fingerprint) {
        return history.contains(fingerprint);
    }

    synchronized void close(String fingerprint) {
        try {
            // An invalid fingerprint throws here and is reported as a save failure, with nothing
            // written.
            history.close(fingerprint);
            SharedPreferences preferences = context.getSharedPreferences("notification-history", Context.MODE_PRIVATE);
            if (!preferences.edit()
                    .putString("closed", Base64.encodeToString(history.encode(), Base64.NO_WRAP))
                    .commit()) BridgeService.status = "Could not save notification receipt history";
        } catch (Exception e) {
            BridgeService.status = "Could not save notification receipt history";
        }
    }
}
