/*
 * Builds and recognises the binary frames sent to and from the device. Each frame starts with 'T',
 * '9', version 1 and a command byte, followed by little-endian fields. Text goes through ascii,
 * which turns it into printable ASCII and caps its length, so name lengths fit the one-byte length
 * fields and bodies fit the two-byte ones. conversation wraps an already built message frame in a
 * type 38 frame with an eight-byte id derived from a hash. Readers such as integer assume the
 * caller has already checked the length.
 */
package com.ed.t900phone;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;

public final class Protocol {
    /**
     * A fixed nonzero token lets call ids pass the identity check in readState.
     */
    static final int CALL_TOKEN = -2;

    static boolean header(byte[] data, int command) {
        return data != null && data.length >= 4 && data[0] == 'T' && data[1] == '9' && data[2] == 1
                && data[3] == command;
    }

    static boolean groupReply(byte[] data) {
        return header(data, 30) || header(data, 31) || header(data, 32);
    }

    /**
     * True for a nine-byte frame of type 3, 0x23 or 0x25, or a ten-byte 0x49 frame, when the id at
     * offset 4 is nonzero.
     */
    static boolean priorityResult(byte[] data) {
        return ((header(data, 0x03) || header(data, 0x23) || header(data, 0x25)) && data.length == 9
                || header(data, 0x49) && data.length == 10) && integer(data, 4) != 0;
    }

    static String groupTitle(CharSequence subject, String fallback) {
        String title = ascii(subject, 39);
        return title.isEmpty() ? ascii(fallback + "", 39) : title;
    }

    static byte[] groupMessage(int id, int token, long millis, String group, String text, boolean alert, int type) {
        byte[] data = message(id, token, millis, group, text, alert, type);
        // Byte 16 is the alert byte, so bit 0x02 marks a group frame alongside alert bit 0x01;
        // conversation reads this bit.
        data[16] |= 0x02;
        return data;
    }

    /**
     * Output layout: the event's first 20 bytes with the type changed to 38, so bytes 17 to 19
     * still give the event's name and text lengths. Then come the original type, eight id bytes,
     * the label length, the label and the rest of the event. The ten added bytes are type, id and
     * length; a 60-byte event with a 14-byte label gives 84 bytes.
     */
    static byte[] conversation(byte[] event, String packageName, String key, String sender) {
        String label = ascii(sender, 39);
        if ((event[16] & 0x02) != 0 && label.isEmpty()) label = "Unknown sender";
        byte[] u = label.getBytes(StandardCharsets.US_ASCII);
        byte[] id;
        try {
            // The id is the first eight bytes of a SHA-256 hash over package, group or direct, and
            // key, so group and direct conversations with the same key get different ids.
            id = MessageDigest.getInstance("SHA-256").digest((packageName + "\n" + ((event[16] & 0x02) != 0 ? "group" : "direct")
                    + "\n" + key).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        int size = event.length + 10 + u.length;
        byte[] out = new byte[size];
        if (size > 512) throw new IllegalArgumentException("Conversation frame too large");
        System.arraycopy(event, 0, out, 0, 20);
        out[3] = 38;
        out[20] = event[3]; // Original frame type.
        System.arraycopy(id, 0, out, 21, 8);
        boolean zero = true;
        for (int i = 21; i < 29; i++) zero &= out[i] == 0;
        // An all-zero id is changed so the conversation id is never zero.
        if (zero) out[28] = 1;
        out[29] = (byte) u.length;
        System.arraycopy(u, 0, out, 30, u.length);
        System.arraycopy(event, 20, out, 30 + u.length, event.length - 20);
        return out;
    }

    /**
     * Covers the same types as activeNotification plus 0x01 and 0x07.
     */
    static boolean incomingMessage(byte[] data) {
        return data != null && data.length >= 20 && (data[3] == 0x01 || data[3] == 0x05 || data[3] == 0x07
                || data[3] == 0x08 || data[3] == 0x0F || data[3] == 0x16 || data[3] == 0x1A
                || data[3] == 0x1D || data[3] == 0x26);
    }

    static boolean activeNotification(byte[] data) {
        return data != null && data.length >= 20 && (data[3] == 0x05 || data[3] == 0x08
                || data[3] == 0x0F || data[3] == 0x16 || data[3] == 0x1A || data[3] == 0x1D
                || data[3] == 0x26);
    }

    static byte[] message(int id, int token, long millis, String sender, String body, boolean alert) {
        return message(id, token, millis, sender, body, alert, 1);
    }

    /**
     * Layout: a four-byte header, then id, token, whole seconds (millis/1000 cut to int), the
     * alert byte, the name length byte, a two-byte text length, the name and the text. Sender "Al"
     * with body "Hi" gives 24 bytes.
     */
    static byte[] message(int id, int token, long millis, String sender, String body, boolean alert, int type) {
        byte[] name = ascii(sender, 39).getBytes(StandardCharsets.US_ASCII);
        byte[] text = ascii(body, 400).getBytes(StandardCharsets.US_ASCII);
        return ByteBuffer.allocate(20 + name.length + text.length).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {
                'T', '9', 1, (byte) type }).putInt(id).putInt(token).putInt((int) (millis / 1000)).put(
                (byte) (alert ? 1 : 0)).put((byte) name.length).putShort((short) text.length).put(name).put(text)
                .array();
    }

    /**
     * Like message, but the type is 7 when kind is 1 and 8 otherwise. An extra digits length byte
     * at offset 20 makes 21 fixed bytes, and the digits sit between the name and the text.
     */
    static byte[] numberedMessage(int id, int token, long millis, String sender, String body, boolean alert,
            int kind, String phone) {
        byte[] name = ascii(sender, 39).getBytes(StandardCharsets.US_ASCII);
        byte[] text = ascii(body, 400).getBytes(StandardCharsets.US_ASCII);
        byte[] digits = ascii(phone, 32).getBytes(StandardCharsets.US_ASCII);
        ByteBuffer buffer = ByteBuffer.allocate(21 + name.length + digits.length + text.length)
                .order(ByteOrder.LITTLE_ENDIAN);
        byte command = (byte) (kind == 1 ? 7 : 8);
        return buffer.put(new byte[] { 'T', '9', 1, command }).putInt(id).putInt(token)
                .putInt((int) (millis / 1000)).put((byte) (alert ? 1 : 0)).put((byte) name.length)
                .putShort((short) text.length).put((byte) digits.length).put(name).put(digits).put(text).array();
    }

    static byte[] favoritesMarker(int request, int type, int count) {
        // Nine bytes: a header with the caller's type, the request id, then a one-byte count.
        return ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] { 'T', '9', 1,
                (byte) type }).putInt(request).put((byte) count).array();
    }

    static byte[] favorite(int id, int index, String name, String phone, String type) {
        byte[] n = ascii(name, 39).getBytes(StandardCharsets.US_ASCII);
        byte[] digits = ascii(phone, 32).getBytes(StandardCharsets.US_ASCII);
        byte[] t = ascii(type, 23).getBytes(StandardCharsets.US_ASCII);
        // Type 11 with a twelve-byte fixed part: header, id, index, then the three length bytes,
        // followed by the name, digits and type strings.
        return ByteBuffer.allocate(12 + n.length + digits.length + t.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[] { 'T', '9', 1, 11 }).putInt(id).put((byte) index).put((byte) n.length)
                .put((byte) digits.length).put((byte) t.length).put(n).put(digits).put(t).array();
    }

    static byte[] result(int id, boolean success) {
        return ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] { 'T', '9', 1, 3 })
                .putInt(id).put((byte) (success ? 1 : 0)).array();
    }

    static byte[] readState(int id, int token) {
        // A zero id or token is rejected so these frames always carry a full identity.
        if (id == 0 || token == 0) throw new IllegalArgumentException("Read identity");
        return ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[] { 'T', '9', 1, 0x27 }).putInt(id).putInt(token).array();
    }

    static byte[] answeredCall(int call) {
        byte[] data = readState(call, CALL_TOKEN);
        // Reuses the read-state layout under type 0x29.
        data[3] = 0x29;
        return data;
    }

    static boolean readUpdate(byte[] frame) {
        return (header(frame, 0x27) || header(frame, 0x29)) && frame.length == 12;
    }

    static String readKey(byte[] frame) {
        // Uses signed values, so callers must ensure at least 12 bytes, as readUpdate checks.
        return frame[3] + ":" + integer(frame, 4) + ":" + integer(frame, 8);
    }

    static byte[] groupResult(int id, boolean success) {
        byte[] result = result(id, success);
        // A failed group result carries 2 instead of 0 in byte 8.
        if (!success) result[8] = 2;
        return result;
    }

    static int integer(byte[] data, int offset) {
        // Throws IndexOutOfBoundsException when fewer than offset+4 bytes exist.
        return ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * NFKD splits accented letters so their marks drop out, for example "é" becomes "e". Runs of
     * whitespace become one space, and leading whitespace is dropped. Typographic quotes, dashes
     * and ellipsis map to ASCII, and anything else becomes "?". For example, "Café  “hi”" gives
     * Cafe "hi". A null value gives "".
     */
    static String ascii(CharSequence value, int max) {
        String normalized = Normalizer.normalize(value == null ? "" : value.toString(), Normalizer.Form.NFKD);
        StringBuilder out = new StringBuilder();
        boolean pendingSpace = false;
        for (int i = 0; i < normalized.length() && out.length() < max;) {
            int point = normalized.codePointAt(i);
            i += Character.charCount(point);
            int type = Character.getType(point);
            if (type == Character.FORMAT || type == Character.NON_SPACING_MARK
                    || type == Character.ENCLOSING_MARK) continue;
            if (Character.isWhitespace(point) || Character.isSpaceChar(point)) {
                pendingSpace |= out.length() > 0;
                continue;
            }
            String replacement = point >= 0x20 && point <= 0x7E ? String.valueOf((char) point)
                    : (point == 0x2018 || point == 0x2019) ? "'"
                    : (point == 0x201C || point == 0x201D) ? "\""
                    : ((point >= 0x2010 && point <= 0x2015) || point == 0x2212) ? "-"
                    : point == 0x2026 ? "..." : "?";
            // The pending space is written only once a visible character follows, so no trailing
            // space is added from whitespace.
            if (pendingSpace && out.length() < max) {
                out.append(' ');
                pendingSpace = false;
            }
            // A multi-character replacement can be cut at max, so "..." may be partly written.
            for (int r = 0; r < replacement.length() && out.length() < max; r++) out.append(replacement.charAt(r));
        }
        return out.toString().trim();
    }
}
