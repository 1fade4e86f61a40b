package com.ed.t900phone;

/** Phone number rules shared by SMS routes, replies and calls. */
final class SmsRules {
    /** Keeps a leading '+' and the digits 0-9, drops everything else; null gives "". */
    static String number(String value) {
        if (value == null) return "";
        String trimmed = value.trim();
        StringBuilder out = new StringBuilder(trimmed.startsWith("+") ? "+" : "");
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c >= '0' && c <= '9') out.append(c);
        }
        return out.toString();
    }

    /** A normalised number an SMS can go to: an optional '+' and 3 to 31 digits. */
    static boolean canReply(String number) {
        return number != null && number.matches("\\+?[0-9]{3,31}");
    }

    private SmsRules() {}
}
