/*
 * Splits JSON messages for the peer link into frames carrying at most 480 payload bytes,
 * reassembles incoming frames into strings, and checks which request routes may be used. Each
 * frame carries 'T', '9', 1, the action, a nonzero message id, the total length and the frame's
 * offset. Assembly accepts only frames that continue the current message in order.
 */
package com.ed.t900phone;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class PeerWire {
    /**
     * Largest encoded message in bytes; it fits in the 16-bit length field.
     */
    static final int LIMIT = 8_192;
    static final int CHUNK = 480;

    /**
     * A 1000-byte body becomes frames at offsets 0, 480 and 960 carrying 480, 480 and 40 bytes,
     * each stating a total of 1000; a zero id, an empty body or a body over 8192 bytes throws.
     */
    static List<byte[]> frames(int action, int id, String json) {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        if (id == 0 || bytes.length == 0 || bytes.length > LIMIT)
            throw new IllegalArgumentException();
        List<byte[]> out = new ArrayList<>();
        for (int offset = 0; offset < bytes.length; offset += CHUNK) {
            int length = Math.min(CHUNK, bytes.length - offset);
            byte[] frame = new byte[12 + length];
            frame[0] = 'T';
            frame[1] = '9';
            frame[2] = 1;
            frame[3] = (byte) action;
            ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).putInt(4, id)
                    .putShort(8, (short) bytes.length).putShort(10, (short) offset);
            System.arraycopy(bytes, offset, frame, 12, length);
            out.add(frame);
        }
        return out;
    }

    /**
     * control allows only the fixed list of exact routes; otherwise only the profile, the
     * directory (optionally paged with after=) and single users pass, with names made of a
     * lowercase letter and then 2–11 lowercase letters, digits or underscores, so /peer/user/ab
     * fails and /peer/user/abc passes.
     */
    static boolean allowed(String route, boolean control) {
        if (control)
            return Arrays.asList("/peer/identity", "/peer/profile", "/peer/send", "/peer/settle",
                    "/peer/settle-receipt", "/movies/browse", "/sports/scores", "/apps/query")
                    .contains(route);
        return route.equals("/peer/profile")
                || route.matches("/peer/directory(?:\\?after=[a-z][a-z0-9_]{2,11})?")
                || route.matches("/peer/user/[a-z][a-z0-9_]{2,11}");
    }

    /**
     * Holds one message in progress in unsynchronized fields.
     */
    static final class Assembly {
        int id, total;
        ByteArrayOutputStream data = new ByteArrayOutputStream();

        String accept(byte[] frame) { return accept(frame, 0x31); }

        /**
         * Returns the decoded string when a frame completes its message; otherwise returns null.
         */
        String accept(byte[] frame, int action) {
            if (frame.length < 13 || frame.length > 12 + CHUNK
                    || !Protocol.header(frame, action)) return null;
            int messageId = Protocol.integer(frame, 4);
            // Length and offset are read as unsigned little-endian 16-bit values.
            int length = (frame[8] & 0xff) | ((frame[9] & 0xff) << 8);
            int offset = (frame[10] & 0xff) | ((frame[11] & 0xff) << 8);
            // A frame may not run past the declared total.
            if (messageId == 0 || length < 1 || length > LIMIT || offset + frame.length - 12 > length)
                return null;
            // An offset-0 frame always starts a fresh message and discards any partial one.
            if (offset == 0) {
                id = messageId;
                total = length;
                data.reset();
            }
            // Frames must arrive in order for the same message; anything else drops it.
            if (id != messageId || total != length || offset != data.size()) {
                data.reset();
                id = 0;
                return null;
            }
            data.write(frame, 12, frame.length - 12);
            if (data.size() != total) return null;
            String out = new String(data.toByteArray(), StandardCharsets.UTF_8);
            // The buffer is emptied, so a stray continuation frame is refused until the next
            // offset-0 frame.
            data.reset();
            return out;
        }
    }
}
