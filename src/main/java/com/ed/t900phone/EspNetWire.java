package com.ed.t900phone;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** Which frames the internet relay carries, and the pairing frame for the pager. */
final class EspNetWire {
    /**
     * The relay queue key, or null for frames the relay never carries. A newer frame with the
     * same key replaces the older one. Ids are unsigned decimals.
     */
    static String key(byte[] frame) {
        // Message rows are the listener's notifications; an SMS reaches the relay as one of those.
        if (Protocol.activeNotification(frame) || Protocol.header(frame, 46) && frame.length == 12)
            return "m:" + number(frame, 4) + ":" + number(frame, 8);
        // A call banner uses token -2 (CALL_TOKEN).
        if (Protocol.header(frame, 45) && frame.length >= 20) return "m:" + number(frame, 4) + ":4294967294";
        if (Protocol.readUpdate(frame)) return "r:" + number(frame, 4) + ":" + number(frame, 8);
        if (Protocol.header(frame, 33) && frame.length >= 11) return "c:" + number(frame, 4);
        if (FinderWire.request(frame, 70) || FinderWire.result(frame, 73)) return "f:" + number(frame, 4);
        // Every result EspNet answers a command with has a key, even with id 0.
        if ((Protocol.header(frame, 3) || Protocol.header(frame, 35) || Protocol.header(frame, 37)) && frame.length == 9)
            return "s:" + number(frame, 4);
        if (Protocol.header(frame, 17) && frame.length == 12) return "t:clock";
        return null;
    }

    static String number(byte[] frame, int offset) {
        return Integer.toUnsignedString(Protocol.integer(frame, offset));
    }

    /**
     * Frame 47: request@4, pair (16 bytes)@8, root (32 bytes)@24, then a length byte and the
     * ASCII username, then a length byte and the ASCII relay token; at most 512 bytes.
     */
    static byte[] provision(int request, String username, String token, String pairHex, byte[] root) {
        byte[] pair = EspNetCrypto.unhex(pairHex), user = username.getBytes(StandardCharsets.US_ASCII),
                secret = token.getBytes(StandardCharsets.US_ASCII);
        int size = 58 + user.length + secret.length;
        if (pair.length != 16 || root.length != 32 || user.length > 255 || secret.length > 255 || size > 512)
            throw new IllegalArgumentException("Invalid provision frame");
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {'T', '9', 1, 47}).putInt(request)
                .put(pair).put(root).put((byte) user.length).put(user).put((byte) secret.length).put(secret).array();
    }

    /** A pager command the relay may carry: the same frames BridgeService acts on over Bluetooth. */
    static boolean command(byte[] frame) {
        if (Protocol.header(frame, 36)) return frame.length == 12 && Protocol.integer(frame, 4) != 0 && Protocol.integer(frame, 8) != 0;
        if (Protocol.header(frame, 13)) return NewSmsRequest.decode(frame) != null;
        return (Protocol.header(frame, 2) || Protocol.header(frame, 6) || Protocol.header(frame, 16) || Protocol.header(frame, 27)
                || Protocol.groupReply(frame)) && frame.length >= 17 && frame.length <= 416;
    }
}
