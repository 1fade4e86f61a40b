/*
 * Names the packages whose notifications are read and maps reply source codes to them; supported
 * covers the three messaging packages plus the calendar and tasks pair.
 */
package com.ed.t900phone;

final class NotificationSource {
    static final String GOOGLE = "com.google.android.apps.messaging";
    static final String MESSENGER = "com.facebook.orca";
    static final String INSTAGRAM = "com.instagram.android";
    static final String CALENDAR = "com.google.android.calendar";
    static final String TASKS = "com.google.android.apps.tasks";

    static boolean calendar(String packageName) {
        return CALENDAR.equals(packageName) || TASKS.equals(packageName);
    }

    static boolean supported(String packageName) {
        return GOOGLE.equals(packageName) || MESSENGER.equals(packageName)
                || INSTAGRAM.equals(packageName) || calendar(packageName);
    }

    // Maps a reply source code (direct or group form) to the app that owns it.
    static boolean matches(String packageName, int source) {
        // Codes 27 and 32 give INSTAGRAM, 16 and 31 MESSENGER, and 2 and 30 GOOGLE.
        String expected = source == 27
                || source == 32 ? INSTAGRAM : source == 16
                || source == 31 ? MESSENGER : source == 2
                || source == 30 ? GOOGLE : "";
        return expected.equals(packageName);
    }

    /**
     * True selects MESSENGER, false selects GOOGLE.
     */
    static boolean matches(String packageName, boolean messenger) {
        return (messenger ? MESSENGER : GOOGLE).equals(packageName);
    }
}
