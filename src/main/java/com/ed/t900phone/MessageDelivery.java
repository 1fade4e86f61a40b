/*
 * Holds outgoing notification frames until a receipt acknowledges them, keyed by the two ints at
 * offsets 4 and 8, with at most 768 entries. Callers loop next, then started before writing, then
 * written after the write completes; acknowledge removes a frame on a positive receipt. Retries
 * use growing delays and take priority over new frames. New frames start only while fewer than
 * four sent frames await a receipt. A frame that uses all six attempts stays queued but paused
 * until reconnected resets every counter.
 */
package com.ed.t900phone;

import java.util.LinkedHashMap;
import java.util.function.Predicate;

final class MessageDelivery {
  /**
   * Retries do not count against this limit; it only gates first attempts.
   */
  static final int WINDOW = 4;
  static final int MAX_ATTEMPTS = 6;
  static final int CAPACITY = 768;
  /**
   * Indexed by attempts minus one: after the first write the retry is due in 5 s, after the third
   * in 20 s, and after the sixth the 60 s wait ends in the paused state.
   */
  private static final long[] DELAYS = {5000, 10000, 20000, 40000, 60000, 60000};
  private static final class Pending {
    final byte[] frame;
    int attempts;
    boolean writing;
    long due;
    /**
     * Cloned so later changes to the caller's array do not alter the queued frame.
     */
    Pending(byte[] message) { frame = message.clone(); }
    /**
     * A frame is paused once it has used every attempt, is not being written and its last wait has
     * run out.
     */
    boolean paused(long now) {
      return !writing && attempts >= MAX_ATTEMPTS && now >= due;
    }
  }

  /**
   * Insertion order makes next favour the oldest frame in each pass.
   */
  private final LinkedHashMap<Long, Pending> pending = new LinkedHashMap<>();

  private static long key(int id, int token) {
    // The id goes in the high 32 bits and the token in the low 32. The mask stops sign
    // extension: id 1 with token -1 gives 0x00000001FFFFFFFF rather than -1.
    return (long) id << 32 | token & 0xffffffffL;
  }
  private static long key(byte[] frame) {
    return key(Protocol.integer(frame, 4), Protocol.integer(frame, 8));
  }

  static boolean tracks(byte[] frame) {
    return frame != null && frame.length >= 20 && Protocol.header(frame, frame[3]) &&
        Protocol.activeNotification(frame) && Protocol.integer(frame, 4) != 0 &&
        Protocol.integer(frame, 8) != 0;
  }

  /**
   * A duplicate key returns true without replacing the queued frame or resetting its attempts;
   * false means the frame is untracked or the queue is full.
   */
  boolean offer(byte[] frame) {
    if (!tracks(frame)) return false;
    long id = key(frame);
    if (pending.containsKey(id)) return true;
    if (pending.size() >= CAPACITY) return false;
    pending.put(id, new Pending(frame));
    return true;
  }

  int size() { return pending.size(); }
  void clear() { pending.clear(); }

  void remove(byte[] frame) {
    if (tracks(frame)) pending.remove(key(frame));
  }
  void removeIf(Predicate<byte[]> expired) {
    pending.values().removeIf(message -> expired.test(message.frame));
  }
  // After reconnecting, every pending message starts over with no attempts counted.
  void reconnected() {
    for (Pending message : pending.values()) {
      message.writing = false;
      message.attempts = 0;
      message.due = 0;
    }
  }

  byte[] next(long now) {
    int active = 0;
    for (Pending message : pending.values()) {
      // Only one write may be in flight, so nothing is offered while any frame is being written.
      if (message.writing) return null;
      if (message.attempts > 0 && !message.paused(now)) active++;
    }
    // Due retries are chosen before any new frame.
    for (Pending message : pending.values()) {
      if (message.attempts > 0 && message.attempts < MAX_ATTEMPTS && now >= message.due)
        return message.frame;
    }
    // For example, with four frames sent and awaiting receipts, no new frame starts, but a due
    // retry still can.
    if (active < WINDOW) for (Pending message : pending.values()) {
      if (message.attempts == 0) return message.frame;
    }
    return null;
  }

  void started(byte[] frame) {
    if (!tracks(frame)) return;
    Pending message = pending.get(key(frame));
    // Ignored when a write is already in flight or attempts are exhausted, so attempts never
    // exceed 6.
    if (message != null && !message.writing && message.attempts < MAX_ATTEMPTS) {
      message.attempts++;
      message.writing = true;
    }
  }

  void written(byte[] frame, long now) {
    if (!tracks(frame)) return;
    Pending message = pending.get(key(frame));
    if (message != null && message.writing) {
      message.writing = false;
      // attempts is at least 1 here because started incremented it: after attempt 3 the frame is
      // due 20000 ms later.
      message.due = now + DELAYS[message.attempts - 1];
    }
  }

  /**
   * A receipt is exactly 13 bytes with type 14, nonzero ids and a status byte of 0 or 1.
   */
  static boolean receipt(byte[] frame) {
    return Protocol.header(frame, 14) && frame.length == 13 &&
        Protocol.integer(frame, 4) != 0 && Protocol.integer(frame, 8) != 0 &&
        (frame[12] == 0 || frame[12] == 1);
  }

  void acknowledge(byte[] frame) {
    // Status 0 leaves the frame queued for retry.
    if (receipt(frame) && frame[12] == 1) pending.remove(key(frame));
  }

  boolean paused(long now) {
    for (Pending message : pending.values()) if (message.paused(now)) return true;
    return false;
  }

  /**
   * Returns at most 400 ms when a frame is ready. Otherwise it returns the soonest retry wait,
   * bounded below by 400 and above by ordinary. With ordinary 1000, a retry due in 250 ms gives
   * 400 and one due in 700 ms gives 700.
   */
  int delay(long now, int ordinary) {
    if (next(now) != null) return Math.min(400, ordinary);
    long result = ordinary;
    for (Pending message : pending.values()) {
      if (message.writing || message.attempts == 0 || message.paused(now)) continue;
      result = Math.min(result, Math.max(400, message.due - now));
    }
    return (int) result;
  }
}
