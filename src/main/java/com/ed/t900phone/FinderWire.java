package com.ed.t900phone;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Find-my-pager (70 request, 71 result) and find-my-phone (72 request, 73 reply) frames.
 * Request: header, id@4, expiry seconds@8, start flag@12 (13 bytes). Reply/result: header, id@4,
 * start flag@8, code@9 (10 bytes); codes 0 ok, 1 failed, 2 no alarm permission, 3 expired.
 */
final class FinderWire {
    /** A request may live 30 s; a receiver accepts expiries at most 60 s ahead. */
    private static final int LIFETIME = 30, AHEAD = 60;

    static byte[] request(int type, int id, boolean start, long seconds) {
        return ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[] { 'T', '9', 1, (byte) type }).putInt(id)
                .putInt((int) (seconds + LIFETIME)).put((byte) (start ? 1 : 0)).array();
    }

    static boolean request(byte[] frame, int type) {
        return Protocol.header(frame, type) && frame.length == 13 && Protocol.integer(frame, 4) != 0
                && (frame[12] == 0 || frame[12] == 1);
    }

    /** The unsigned expiry at byte 8 is not past and not more than 60 s ahead of now. */
    static boolean fresh(byte[] frame, long now) {
        long expiry = Protocol.integer(frame, 8) & 0xffffffffL;
        return now <= expiry && expiry <= now + AHEAD;
    }

    /** Answer to a request: the next type up, same id, the request's start flag and the code. */
    static byte[] reply(byte[] frame, int code) {
        return ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[] { 'T', '9', 1, (byte) (frame[3] + 1) }).putInt(Protocol.integer(frame, 4))
                .put(frame[12]).put((byte) code).array();
    }

    static boolean result(byte[] frame, int type) {
        return Protocol.header(frame, type) && frame.length == 10 && Protocol.integer(frame, 4) != 0;
    }

    /**
     * Tone in Hz at a time in the alert clip: each 1500 ms period sounds for its first 900 ms,
     * alternating 2000 and 2600 Hz every 150 ms, then is silent (0).
     */
    static int frequency(int ms) {
        int in = ms % 1500;
        if (in >= 900) return 0;
        return (in / 150) % 2 == 0 ? 2000 : 2600;
    }

    private FinderWire() {}
}
