/*
 * Turns phone-state broadcasts into CallState transitions and pushes the resulting frame to EspNet
 * and BridgeService whenever observe reports a change. One static CallState is shared by the
 * receiver and by the static helpers that other code calls to read the current call, decline it,
 * silence it or set a baseline. Every access synchronizes on that instance. current also re-polls
 * TelephonyManager, because a broadcast that ends ringing may be missed. After each transition, an
 * answered call id is taken from the state and reported to ReadSync.
 */
package com.ed.t900phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

public final class IncomingCallReceiver extends BroadcastReceiver {
  /**
   * Shared between broadcast deliveries and the static helpers; all reads and writes happen inside
   * synchronized (state).
   */
  private static final CallState state = new CallState();

  /**
   * Both permissions are required; without them broadcasts are ignored and current does not poll
   * the platform.
   */
  static boolean permitted(Context context) {
    return context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) ==
        PackageManager.PERMISSION_GRANTED &&
        context.checkSelfPermission(android.Manifest.permission.READ_CALL_LOG) ==
        PackageManager.PERMISSION_GRANTED;
  }

  @Override public void onReceive(Context context, Intent intent) {
    if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction()) ||
        !permitted(context)) return;
    String callState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
    if (callState == null) return;
    boolean offered = TelephonyManager.EXTRA_STATE_RINGING.equals(callState);
    // Any state other than ringing, idle or off-hook is dropped before touching the shared state.
    if (!offered && !TelephonyManager.EXTRA_STATE_IDLE.equals(callState) &&
        !TelephonyManager.EXTRA_STATE_OFFHOOK.equals(callState)) return;
    // The number is read only while ringing; other states pass a null number.
    String number = offered ? intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER) : null;
    int next = offered ? CallState.RINGING : TelephonyManager.EXTRA_STATE_OFFHOOK.equals(callState)
        ? CallState.OFFHOOK : CallState.IDLE;
    synchronized (state) {
      if (state.observe(next, number, contact(context, number), SystemClock.elapsedRealtime())) {
        EspNet.offer(context, state.frame());
        if (BridgeService.instance != null) BridgeService.instance.postMessage(state.frame());
      }
      // Runs even when observe reports no change, so an answered call recorded earlier is still
      // published.
      publishAnswered(context);
    }
  }

  private static void publishAnswered(Context context) {
    // 0 means no answered call is waiting to be reported.
    int call = state.takeAnswered();
    if (call != 0) ReadSync.get(context).answeredCall(call);
  }

  /**
   * Returns the first match's display name, or "Unknown Caller" for these cases: SmsRules rejects
   * the number, contacts permission is missing, there is no match, or the query throws a
   * RuntimeException.
   */
  private static String contact(Context context, String number) {
    number = SmsRules.number(number);
    if (!SmsRules.canReply(number)) return "Unknown Caller";
    if (context.checkSelfPermission(android.Manifest.permission.READ_CONTACTS) !=
        PackageManager.PERMISSION_GRANTED) return "Unknown Caller";
    try (Cursor cursor = context.getContentResolver().query(
        Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
        new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
    } catch (RuntimeException ignored) {}
    return "Unknown Caller";
  }

  /**
   * Returns null when nothing is ringing. callState stays -1 if permissions are missing or the
   * query throws, and then the frame is returned unchanged.
   */
  static byte[] current(Context context) {
    synchronized (state) {
      if (!state.ringing) return null;
      int callState = -1;
      try { if (permitted(context)) callState = context.getSystemService(TelephonyManager.class).getCallState(); }
      catch (RuntimeException ignored) {}
      // A ring older than 180000 ms (three minutes) is cleared regardless of the platform state.
      if (SystemClock.elapsedRealtime() - state.started > 180000) state.update(false, null, null, 0);
      else if (callState == TelephonyManager.CALL_STATE_IDLE || callState == TelephonyManager.CALL_STATE_OFFHOOK) {
        state.observe(callState, null, null, 0);
        publishAnswered(context);
      }
      return state.frame();
    }
  }

  /**
   * Records whether a call is already off hook, but only when no call is ringing; a missing
   * permission or an exception leaves active unchanged.
   */
  static void baseline(Context context) {
    synchronized (state) {
      try {
        if (!state.ringing) state.active = permitted(context) && context.getSystemService(TelephonyManager.class)
            .getCallState() == TelephonyManager.CALL_STATE_OFFHOOK;
      }
      catch (RuntimeException ignored) {}
    }
  }

  /**
   * Refreshes via current first. It then returns false for another call id and true when the call
   * has already stopped ringing. A waiting call or a missing ANSWER_PHONE_CALLS permission returns
   * false.
   */
  static boolean decline(Context context, int call) {
    synchronized (state) {
      current(context);
      if (state.id != call) return false;
      if (!state.ringing) return true;
      if (state.waiting || context.checkSelfPermission(
          android.Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED)
        return false;
      try {
        boolean offered = context.getSystemService(TelephonyManager.class).getCallState() ==
            TelephonyManager.CALL_STATE_RINGING;
        // The platform is asked again, so a call answered since current ran counts as already
        // handled.
        if (!offered) return true;
        if (!state.canDecline(call, offered, state.waiting)) return false;
        return context.getSystemService(TelecomManager.class).endCall();
      } catch (RuntimeException ignored) { return false; }
    }
  }

  static boolean eligible(byte[] frame) {
    synchronized (state) { return state.eligible(frame); }
  }

  /**
   * Follows the same id and ringing checks as decline, then asks TelecomManager to silence the
   * ringer.
   */
  static boolean silence(Context context, int call) {
    synchronized (state) {
      current(context);
      if (state.id != call) return false;
      if (!state.ringing) return true;
      try {
        context.getSystemService(TelecomManager.class).silenceRinger();
        return true;
      } catch (RuntimeException ignored) { return false; }
    }
  }
}
