/*
 * Parses a pager frame asking to send a new SMS into an id, number and body, returning null when
 * any check fails.
 */
package com.ed.t900phone;

import java.nio.charset.StandardCharsets;

final class NewSmsRequest {
    final int id;
    final String number;
    final String body;
    private NewSmsRequest(int id, String number, String body) {
        this.id = id;
        this.number = number;
        this.body = body;
    }

    static NewSmsRequest decode(byte[] frame) {
        // Layout: id read at offset 4, number length in byte 8, number from byte 9, body to the
        // end; a 1 to 32 byte number plus a 1 to 400 byte body gives 9 + 1 + 1 = 11 to 9 + 32 +
        // 400 = 441 bytes.
        if (!Protocol.header(frame, 13) || frame.length < 11
                || frame.length > 441) return null;
        int id = Protocol.integer(frame, 4);
        int numberLength = frame[8] & 255;
        int bodyLength = frame.length - 9 - numberLength;
        if (id == 0 || numberLength < 1 || numberLength > 32 || bodyLength < 1 || bodyLength > 400) {
            return null;
        }
        // Bytes are signed, so any value above 127 is negative and fails the printable-ASCII test;
        // a newline is allowed only in the body.
        for (int i = 9; i < frame.length; i++) {
            if (frame[i] < 32 || frame[i] > 126) {
                if (i < 9 + numberLength || frame[i] != '\n') return null;
            }
        }
        String number = new String(frame, 9, numberLength, StandardCharsets.US_ASCII);
        String body = new String(frame, 9 + numberLength, bodyLength, StandardCharsets.US_ASCII);
        // The number must be one SmsRules can reply to and already be in SmsRules.number's
        // normalized form.
        if (!SmsRules.canReply(number) || !SmsRules.number(number).equals(number)) return null;
        return new NewSmsRequest(id, number, body);
    }
}
