/*
 * Keeps one shared store of SMS routes, each tying an id and token to a phone number,
 * subscription, time, name and text, saved in the private shared preferences "sms-routes" as
 * Base64 of SmsRoutes.encode(). get builds the instance once and loads the "records" and
 * "fallbacks" sets, and every non-private instance method is synchronized, so routes change for
 * one caller at a time. receive turns an incoming text into a saved route and returns the frame
 * from Protocol.numberedMessage. send, fallback and sendNew resolve a number and subscription and
 * pass the body to SmsManager. Many failures set BridgeService.status and return null or false.
 */
package com.ed.t900phone;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;

final class SmsStore {
  /**
   * Created lazily by get and then shared by every caller in the process.
   */
  private static SmsStore instance;
  private final Context context;
  /**
   * Routes for received messages, looked up by id and token; receive replaces this object
   * wholesale when it rolls back a failed save.
   */
  private SmsRoutes records = new SmsRoutes();
  /**
   * Routes added through rememberFallback, stored under their own "fallbacks" key and searched
   * only by canFallback and fallback.
   */
  private SmsRoutes fallbacks = new SmsRoutes();

  static synchronized SmsStore get(Context context) {
    // Keeping the application context stops the long-lived singleton from holding on to a
    // short-lived activity or service.
    if (instance == null) instance = new SmsStore(context.getApplicationContext());
    return instance;
  }

  private SmsStore(Context context) {
    this.context = context;
    load();
  }

  /**
   * Each key loads on its own, so a bad value resets only that set to empty; a missing key leaves
   * the empty default in place.
   */
  private void load() {
    try {
      String encoded = context.getSharedPreferences("sms-routes", Context.MODE_PRIVATE)
          .getString("records", null);
      if (encoded != null) records = SmsRoutes.decode(
          android.util.Base64.decode(encoded, android.util.Base64.NO_WRAP));
    } catch (Exception e) {
      records = new SmsRoutes();
      BridgeService.status = "Stored SMS routes could not be loaded";
    }
    try {
      String encoded = context.getSharedPreferences("sms-routes", Context.MODE_PRIVATE)
          .getString("fallbacks", null);
      if (encoded != null) fallbacks = SmsRoutes.decode(
          android.util.Base64.decode(encoded, android.util.Base64.NO_WRAP));
    } catch (Exception e) {
      fallbacks = new SmsRoutes();
    }
  }

  /**
   * Writes only the records set. commit blocks and returns whether the write reached storage,
   * which receive relies on to decide whether to roll back.
   */
  private boolean save() {
    try {
      String encoded = android.util.Base64.encodeToString(records.encode(),
          android.util.Base64.NO_WRAP);
      return context.getSharedPreferences("sms-routes", Context.MODE_PRIVATE).edit()
          .putString("records", encoded).commit();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Returns the display name of the first matching contact, or the number itself when contacts
   * can't be read, the lookup fails or the name is blank.
   */
  private String contact(String number) {
    if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
        != PackageManager.PERMISSION_GRANTED) return number;
    Uri uri = Uri.withAppendedPath(
        ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
    try (Cursor cursor = context.getContentResolver().query(uri,
             new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        String name = cursor.getString(0);
        if (name != null && !name.isEmpty()) return name;
      }
    } catch (Exception ignored) {}
    return number;
  }

  synchronized byte[] receive(String number, String text, long sent, int subscription) {
    // Numbers longer than 128 characters and empty numbers or texts are refused before any id is
    // used.
    if (number == null || number.isEmpty() || number.length() > 128
        || text == null || text.isEmpty()) return null;
    final String fingerprint;
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // The same number, send time, SIM and text always hash to the same key, so a repeated
      // delivery is recognised, while the same text sent at another time gets its own route.
      byte[] key = digest.digest((number + "\n" + sent + "\n" + subscription + "\n" + text)
          .getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      // Masking to 0–255 gives exactly two hex digits per byte, e.g. byte -1 becomes "ff", so the
      // fingerprint is always 64 characters.
      for (byte value : key) hex.append(String.format("%02x", value & 0xff));
      fingerprint = hex.toString();
    } catch (Exception e) {
      return null;
    }
    // A message delivered again maps to the route already stored for it.
    SmsRoutes.Route existing = records.fingerprint(fingerprint);
    // A duplicate gets its stored frame back without using a new id or writing preferences.
    if (existing != null) return frame(existing);
    EventIds.Id id = EventIds.nextSms(context);
    // When no id can be allocated, the message is dropped and nothing is stored.
    if (id == null) return null;
    SmsRoutes.Route route = new SmsRoutes.Route(id.number, id.token, subscription, sent,
        SmsRules.number(number),
        Protocol.ascii(contact(number), 39),
        Protocol.ascii(text, 400), fingerprint);
    final SmsRoutes previous;
    try {
      // An encode and decode round trip makes an independent copy, taken before add, which is
      // restored if the commit fails.
      previous = SmsRoutes.decode(records.encode());
      records.add(route);
    } catch (Exception e) {
      BridgeService.status = "SMS route could not be saved";
      return null;
    }
    // Restoring the copy keeps memory in step with storage, and returning null means no frame
    // refers to a route that was never saved.
    if (!save()) {
      records = previous;
      BridgeService.status = "SMS route could not be saved";
      return null;
    }
    return frame(route);
  }

  /**
   * Rebuilds the same frame from a stored route, so first deliveries and repeats produce identical
   * output; the reply flag comes from whether the address passes SmsRules.canReply.
   */
  private byte[] frame(SmsRoutes.Route route) {
    return Protocol.numberedMessage(route.id, route.token, route.time, route.name,
        route.body, SmsRules.canReply(route.address), 1, route.address);
  }

  synchronized void replay() {}

  /**
   * Searches only received-message routes; fallback routes are checked with canFallback.
   */
  synchronized boolean has(int id, int token) {
    return records.find(id, token) != null;
  }

  synchronized boolean canFallback(int id, int token) {
    return fallbacks.find(id, token) != null;
  }

  synchronized boolean rememberFallback(int id, int token, String number,
      String name, String text, long time) {
    // Builds on a copy and swaps it in only after the commit succeeds. The fingerprint is the id
    // as 64 hex digits, e.g. id -1 becomes 4294967295: 56 zeros followed by "ffffffff".
    // An invalid subscription means the default SMS SIM is chosen when sending.
    if (!SmsRules.canReply(number)) return false;
    try {
      SmsRoutes candidate = SmsRoutes.decode(fallbacks.encode());
      String fingerprint = String.format("%064x", Integer.toUnsignedLong(id));
      candidate.add(new SmsRoutes.Route(id, token, SubscriptionManager.INVALID_SUBSCRIPTION_ID, time,
          SmsRules.number(number),
          Protocol.ascii(name, 39),
          Protocol.ascii(text, 400), fingerprint));
      if (!context.getSharedPreferences("sms-routes", Context.MODE_PRIVATE).edit()
          .putString("fallbacks", android.util.Base64.encodeToString(
              candidate.encode(), android.util.Base64.NO_WRAP)).commit()) return false;
      fallbacks = candidate;
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  synchronized boolean fallback(int id, int token, String body) {
    return sendRoute(fallbacks.find(id, token), body);
  }

  synchronized boolean send(int id, int token, String body) {
    return sendRoute(records.find(id, token), body);
  }

  /**
   * An unknown id and token pair returns false without changing the status text.
   */
  private boolean sendRoute(SmsRoutes.Route route, String body) {
    return route != null && sendNumber(route.address, route.subscription, body);
  }

  synchronized boolean sendNew(String number, String body) {
    // An invalid subscription makes sendNumber use the default SMS SIM.
    return sendNumber(number, SubscriptionManager.INVALID_SUBSCRIPTION_ID, body);
  }

  /**
   * Checks run in order: replyable number, SEND_SMS permission, usable subscription. Only the last
   * two set a status message.
   */
  private boolean sendNumber(String number, int configured, String body) {
    if (!SmsRules.canReply(number)) return false;
    if (context.checkSelfPermission(Manifest.permission.SEND_SMS)
        != PackageManager.PERMISSION_GRANTED) {
      BridgeService.status = "Grant SMS permission in the bridge app";
      return false;
    }
    // A valid configured SIM wins; otherwise the default SMS SIM is used, and when none is set
    // that value is also invalid and sending stops.
    int subscription = SubscriptionManager.isValidSubscriptionId(configured) ? configured
        : SubscriptionManager.getDefaultSmsSubscriptionId();
    if (!SubscriptionManager.isValidSubscriptionId(subscription)) {
      BridgeService.status = "Choose a default SMS SIM in Android settings";
      return false;
    }
    try {
      SmsManager sms = context.getSystemService(SmsManager.class)
          .createForSubscriptionId(subscription);
      // divideMessage splits the body into SMS-sized parts. A single part goes as one text, and
      // anything longer is sent as multipart so the receiving phone joins it. true means Android
      // accepted the request; no sent or delivery callbacks are attached.
      ArrayList<String> parts = sms.divideMessage(body);
      if (parts.size() == 1) {
        sms.sendTextMessage(number, null, body, null, null);
      } else {
        sms.sendMultipartTextMessage(number, null, parts, null, null);
      }
      return true;
    } catch (Exception e) {
      BridgeService.status = "Android could not accept the SMS reply";
      return false;
    }
  }
}
