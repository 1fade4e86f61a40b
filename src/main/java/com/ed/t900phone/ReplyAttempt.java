package com.ed.t900phone;

/**
 * Runs a notification reply and decides whether the SMS fallback may run. The action returns 1
 * when sent, 0 when there was nothing to reply to and -1 when the outcome is unknown; an unknown
 * outcome never falls back, so the text is not sent twice.
 */
final class ReplyAttempt {
    @FunctionalInterface
    interface Action {
        int send();
    }

    @FunctionalInterface
    interface Fallback {
        boolean send();
    }

    static boolean send(Action action, Fallback fallback) {
        return send(action, fallback, true);
    }

    static boolean send(Action action, Fallback fallback, boolean fallbackAllowed) {
        int result = action.send();
        if (result == 1) return true;
        return result == 0 && fallbackAllowed && fallback.send();
    }

    private ReplyAttempt() {}
}
