/*
 * Sets the bridge loop's sleep state, poll interval and next operation from incoming frames and
 * the time of the last clock sync. A 0x21 frame with byte 8 set to 1 wakes the device, and a
 * five-byte 0x1C frame with 0 or 1 sets the state. Any other frame leaves it unchanged.
 */
package com.ed.t900phone;

final class PowerPolicy {
    static final int IDLE = 0, WRITE = 1, READ = 2, CLOCK = 3;

    static boolean sleeping(byte[] frame, boolean current) {
        if (Protocol.header(frame, 0x21) && frame.length >= 11 && frame[8] == 1) return false;
        if (!Protocol.header(frame, 0x1C) || frame.length != 5 || (frame[4] != 0 && frame[4] != 1)) return current;
        return frame[4] == 1;
    }

    static boolean syncClock(boolean sleeping, long lastSync, long now) {
        return lastSync == 0 || (!sleeping && now - lastSync >= 30000);
    }

    static int tick(boolean sleeping, boolean workPending) {
        return sleeping && !workPending ? 10000 : 400;
    }

    /**
     * Priority order: a 0x21 frame, then a clock sync, then a priority result, then a requested
     * read, then any other frame. A sync is due on the first pass, every 30 s while awake, or
     * while awake with a dirty clock.
     */
    static int operation(boolean sleeping, long lastSync, long now, boolean clockDirty, boolean readRequested, byte[] frame) {
        if (Protocol.header(frame, 0x21)) return WRITE;
        if (syncClock(sleeping, lastSync, now) || (!sleeping && clockDirty)) return CLOCK;
        if (frame != null && Protocol.priorityResult(frame)) return WRITE;
        if (readRequested) return READ;
        return frame == null ? IDLE : WRITE;
    }
}
