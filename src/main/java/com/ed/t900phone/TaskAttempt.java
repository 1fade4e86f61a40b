/*
 * Runs one keyed post at most once, recording its payload and result in a Ledger so a repeat with
 * the same payload returns the stored result.
 */
package com.ed.t900phone;

final class TaskAttempt {
  interface Ledger {
    String payload(String key);
    int result(String key);
    boolean begin(String key, String payload);
    void finish(String key, int result);
  }

  interface Token { String read() throws Exception; }
  interface Post { int send(String token) throws Exception; }

  static int execute(Ledger store, String key, String payload, Token token, Post post) {
    String previous = store.payload(key);
    // A different payload under a used key returns 2 without posting.
    if (previous != null) return previous.equals(payload) ? store.result(key) : 2;
    final String fresh;
    try {
      // The token is read before begin, so a failed read returns 1 and leaves no ledger entry
      // behind.
      fresh = token.read();
    } catch (Exception e) {
      return 1;
    }
    if (!store.begin(key, payload)) return 2;
    int result;
    try {
      result = post.send(fresh);
      // Results outside 0–3 are treated as 3.
      if (result < 0 || result > 3) result = 3;
    } catch (Exception e) {
      result = 3; // delivery outcome is unknown
    }
    store.finish(key, result);
    return result;
  }
}
