/*
 * Sends an update image from a file to the pager in 500-byte frames within a sliding window,
 * resending from the last acknowledged offset until every byte is confirmed. The caller supplies a
 * Link that sends frame batches and polls for receipts, and a Progress callback that receives each
 * new acknowledged total. Non-streaming mode sends 0x3d frames, at most 4 per window; streaming
 * mode sends 0x40 frames, up to 8 per window, and flags the last frame of each window.
 */
package com.ed.t900phone;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

final class PagerUpdateTransfer {
    /**
     * Payload bytes per frame; a receipt must land on a multiple of this unless it equals the full
     * size.
     */
    static final int CHUNK = 500;
    /**
     * The default window, and the largest allowed without streaming.
     */
    static final int WINDOW = 4;

    /**
     * Defaults to non-streaming mode, a window of 4 and a 12 s receipt timeout.
     */
    static void send(File file, int size, int id, Link link, Progress progress) throws Exception {
        transfer(file, size, id, link, progress, 12_000);
    }

    static void send(File file, int size, int id, int window, boolean streaming, Link link,
            Progress progress) throws Exception {
        transfer(file, size, id, window, streaming, link, progress, 12_000);
    }

    static void transfer(File file, int size, int id, Link link, Progress progress,
            long timeoutMs) throws Exception {
        transfer(file, size, id, WINDOW, false, link, progress, timeoutMs);
    }

    /**
     * Each window covers up to window × 500 bytes from the acknowledged offset and gets up to 4
     * sends, and any receipt that advances the offset restarts the timeout; with size 2300 and
     * window 4, frames 0–1500 go first, a stall after a receipt at 1000 resends only 1000 and
     * 1500, and the last window is one 300-byte frame.
     */
    static void transfer(File file, int size, int id, int window, boolean streaming, Link link,
            Progress progress, long timeoutMs) throws Exception {
        if (window < 1 || window > 8 || (!streaming && window > WINDOW))
            throw new IOException("Invalid pager transfer window");
        // A file that no longer matches the release size is refused before any frame is sent.
        if (size <= 0 || file.length() != size) throw new IOException("Update file size changed");
        try (RandomAccessFile source = new RandomAccessFile(file, "r")) {
            for (int acknowledged = 0; acknowledged < size;) {
                int windowEnd = Math.min(size, acknowledged + window * CHUNK);
                boolean confirmedWindow = false;
                // A retry is rebuilt from the acknowledged offset, so it resends only the part not
                // yet confirmed.
                for (int attempt = 0; attempt < 4 && !confirmedWindow; ++attempt) {
                    ArrayList<byte[]> batch = new ArrayList<>();
                    for (int offset = acknowledged; offset < windowEnd; ) {
                        int length = Math.min(CHUNK, windowEnd - offset);
                        // In streaming mode the last frame of a window carries the high bit.
                        byte[] packet = ByteBuffer.allocate(12 + length)
                                .order(ByteOrder.LITTLE_ENDIAN)
                                .put(new byte[] {'T', '9', 1, (byte) (streaming ? 0x40 : 0x3d)})
                                .putInt(id)
                                .putInt(offset | (streaming && offset + length == windowEnd
                                        ? Integer.MIN_VALUE : 0))
                                .array();
                        source.seek(offset);
                        source.readFully(packet, 12, length);
                        batch.add(packet);
                        offset += length;
                    }
                    link.send(batch.toArray(new byte[0][]));
                    long deadline = System.nanoTime() + timeoutMs * 1_000_000;
                    while (!confirmedWindow && acknowledged < windowEnd) {
                        long remaining = deadline - System.nanoTime();
                        if (remaining <= 0) break;
                        // Rounds the remaining nanoseconds up to whole milliseconds so a wait is
                        // never cut to zero.
                        byte[] reply = link.receive(Math.max(1, (remaining + 999_999) / 1_000_000));
                        if (reply == null) break;
                        if (!Protocol.header(reply, 0x3f) || reply.length != 24
                                || Protocol.integer(reply, 4) != id) continue;
                        int action = reply[8] & 0xff;
                        int confirmed = Protocol.integer(reply, 9);
                        if (action != 3 && action != 7) continue;
                        // Action 7 is a rejection unless byte 18 is 3; in that case it is handled
                        // as a receipt, like action 3.
                        if (action == 7 && (reply[18] & 0xff) != 3)
                            throw new IOException("Pager rejected update. "
                                    + "Check its OTA Updates page and battery.");
                        // A receipt that is negative, beyond the current window or off a frame
                        // boundary (other than the exact end) aborts the transfer.
                        if (confirmed < 0 || confirmed > windowEnd
                                || confirmed != size && confirmed % CHUNK != 0)
                            throw new IOException("Invalid pager update receipt");
                        // Duplicate or stale receipts are ignored and leave the deadline
                        // unchanged.
                        if (confirmed > acknowledged) {
                            acknowledged = confirmed;
                            progress.confirmed(acknowledged);
                            deadline = System.nanoTime() + timeoutMs * 1_000_000;
                            confirmedWindow = acknowledged == windowEnd;
                        }
                    }
                }
                // All 4 sends ended without the whole window being confirmed.
                if (!confirmedWindow)
                    throw new IOException("Pager update receipt timed out; safe to retry");
            }
        }
    }

    /**
     * A null from receive is treated as a timeout for the current send.
     */
    interface Link {
        void send(byte[][] messages) throws Exception;
        byte[] receive(long timeoutMs) throws Exception;
    }

    /**
     * Called with the total bytes acknowledged so far, and only when that total grows.
     */
    interface Progress { void confirmed(int bytes); }
}
