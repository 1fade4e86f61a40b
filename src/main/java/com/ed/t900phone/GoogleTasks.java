/*
 * Gets a Google access token for the Tasks scope and calls the Google Tasks REST API for the
 * account chosen in CalendarBridge. insert builds a newline-separated payload and a per-request
 * task id, and hands both to TaskAttempt.execute. It also passes a SharedPreferences ledger, a
 * token supplier and the HTTP call that returns a 0 to 3 result code. read fetches one JSON object
 * over GET with a size cap. token blocks on the authorization client and turns any need for user
 * interaction into AuthorizationNeeded.
 */
package com.ed.t900phone;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class GoogleTasks {
  static final String SCOPE = "https://www.googleapis.com/auth/tasks";

  /**
   * Thrown when the token cannot be obtained without the user: tasks are disabled in preferences,
   * authorization needs a resolution, no token is returned, or the account changed during insert.
   */
  static final class AuthorizationNeeded extends Exception {}

  /**
   * Throws IllegalStateException when no account is chosen, so callers must handle that before
   * asking for authorization.
   */
  static AuthorizationRequest authorization(Context context) {
    String account = CalendarBridge.account(context);
    if (account.isEmpty()) throw new IllegalStateException("Choose a Google account first");
    return AuthorizationRequest.builder()
        .setAccount(new Account(account, "com.google"))
        .setRequestedScopes(Collections.singletonList(new Scope(SCOPE)))
        .build();
  }

  /**
   * Blocks for up to 20 seconds via Tasks.await, which throws on timeout and cannot be called on
   * the main thread, so this must run on a worker thread.
   */
  static String token(Context context) throws Exception {
    if (!CalendarBridge.preferences(context).getBoolean("tasks_enabled", false)) {
      throw new AuthorizationNeeded();
    }
    AuthorizationResult result = Tasks.await(
        Identity.getAuthorizationClient(context).authorize(authorization(context)), 20, TimeUnit.SECONDS);
    // A resolution means the user must grant access in an activity, which cannot happen from here,
    // so it is reported the same way as a missing token.
    if (result.hasResolution() || result.getAccessToken() == null) throw new AuthorizationNeeded();
    return result.getAccessToken();
  }

  static HttpURLConnection connection(String address, String token) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(15000);
    // Redirects are not followed, so any 3xx comes back as the response code: insert maps it to 3
    // and read throws an IOException.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestProperty("Authorization", "Bearer " + token);
    return connection;
  }

  /**
   * Synchronized so that two inserts cannot interleave their ledger writes. The ledger stores the
   * payload under the task id and the result code under the id plus "-result".
   */
  static synchronized int insert(Context context, CalendarWire.TaskRequest request) {
    String account = CalendarBridge.account(context);
    SharedPreferences ledger = context.getSharedPreferences("calendar_tasks", Context.MODE_PRIVATE);
    // Unsigned so negative ids never give a minus sign: id -1 gives "task-4294967295".
    String taskId = "task-" + Integer.toUnsignedString(request.id);
    String payload = account + "\n" + request.day + "\n" + request.title;
    return TaskAttempt.execute(new TaskAttempt.Ledger() {
      @Override public String payload(String task) { return ledger.getString(task, null); }
      // A missing result reads as 3, the same code used for an outcome that is not known.
      @Override public int result(String task) { return ledger.getInt(task + "-result", 3); }
      // Stores the payload and marks the result unknown before any request is sent. commit writes
      // synchronously and its success is returned.
      @Override public boolean begin(String task, String value) {
        return ledger.edit().putString(task, value).putInt(task + "-result", 3).commit();
      }
      @Override public void finish(String task, int value) {
        ledger.edit().putInt(task + "-result", value).commit();
      }
    }, taskId, payload, () -> {
      String fresh = token(context);
      // The chosen account may have changed while the token was requested.
      if (!account.equals(CalendarBridge.account(context))) throw new AuthorizationNeeded();
      return fresh;
    }, bearer -> {
      HttpURLConnection connection = null;
      try {
        JSONObject body = new JSONObject()
            .put("title", request.title)
            .put("due", CalendarWire.date(request.day).toString() + "T00:00:00.000Z");
        connection = connection("https://tasks.googleapis.com/tasks/v1/lists/@default/tasks", bearer);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // Fixed-length streaming sends Content-Length up front and streams the body without
        // buffering it.
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
        // For example 201 gives 0, 403 gives 1, 404 gives 2, and 500 or an unfollowed 302 gives 3.
        int response = connection.getResponseCode();
        // 0 accepted, 1 authorization refused, 2 rejected, 3 unknown
        return response >= 200 && response < 300 ? 0
            : response == 401 || response == 403 ? 1
            : response >= 400 && response < 500 ? 2 : 3;
      } finally {
        if (connection != null) connection.disconnect();
      }
    });
  }

  static JSONObject read(String token, String address) throws Exception {
    HttpURLConnection connection = connection(address, token);
    try {
      // Any status other than 200 throws, including redirects, because connection disables them.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Google Tasks unavailable");
      try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[4096]; int count;
        while ((count = input.read(buffer)) >= 0) {
          // Checked before writing, so the buffer never holds more than 1048576 bytes; a larger
          // body fails instead of being cut short.
          if (output.size() + count > 1024 * 1024) throw new IOException("Response too large");
          output.write(buffer, 0, count);
        }
        // JSONObject throws if the body is not a JSON object.
        return new JSONObject(output.toString("UTF-8"));
      }
    } finally { connection.disconnect(); }
  }
}
