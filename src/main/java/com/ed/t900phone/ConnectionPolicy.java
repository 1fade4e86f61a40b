package com.ed.t900phone;

/** Bluetooth address check and reconnect backoff. */
final class ConnectionPolicy {
    private static final int MAX_DELAY = 60000;

    /** A Bluetooth address XX:XX:XX:XX:XX:XX in hex (either case). */
    static boolean valid(String address) {
        return address != null && address.matches("[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}");
    }

    /** The delay after the next failure: doubled, at most 60 s. */
    static int nextDelay(int delay) {
        return Math.min(MAX_DELAY, delay * 2);
    }

    private ConnectionPolicy() {}
}
