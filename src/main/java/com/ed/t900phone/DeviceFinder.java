/*
 * Handles a find-my-device exchange in both directions. receive takes a request from the pager and
 * runs it on the main looper. It either stops the current alert or plays a fixed tone clip on the
 * alarm stream at full volume. Each request gets a reply code: 0 accepted, 1 failed, 2 not
 * allowed, 3 stale. findPager sends this phone's own start or stop request to the pager under a
 * random id, and result matches the pager's answer against that id to update the status text.
 * Audio, focus, wake lock, volume and notification state live in static fields that stopPhone
 * tears down.
 */
package com.ed.t900phone;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.security.SecureRandom;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Pager finder request/stop control and bounded phone alert playback. */
final class DeviceFinder {
    /**
     * Timers, focus changes, playback markers and the onMain work are all dispatched through this
     * main-looper handler.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final int NOTIFICATION = 9005;
    static final String STOP = "com.ed.t900phone.STOP_FINDER";
    /**
     * Latest pager-finder message. It is volatile because other code reads it while handler
     * callbacks write it.
     */
    static volatile String status = "Play five loud alerts on your pager.";
    /**
     * stopPhone checks this to decide whether BridgeService must be told to switch finder audio
     * back off.
     */
    static volatile boolean phoneRinging = false;
    private static Context context;
    private static AudioManager audio;
    private static AudioFocusRequest focus;
    private static AudioTrack track;
    private static PowerManager.WakeLock wake;
    /**
     * phoneId is the id of the pager request ringing here, so a stop only silences its own alert.
     * pagerId is the id of this phone's last request to the pager, and zero means none.
     */
    private static int phoneId, pagerId;
    /**
     * Whether the last findPager call was a stop; result uses it to pick which kind of answer to
     * accept.
     */
    private static boolean stopping;
    /**
     * Kept as a single instance so removeCallbacks can cancel the pending fallback stop.
     */
    private static final Runnable finish = DeviceFinder::stopPhone;
    /**
     * Posted 30 s after each findPager call and cancelled when a matching result arrives.
     */
    private static final Runnable timeout = () -> status = "No reply from pager. Check its connection and software version.";

    /**
     * Exact-alarm access is only checked from SDK level 37 upward; below that this returns true.
     */
    static boolean allowed(Context c) {
        return Build.VERSION.SDK_INT < 37
                || c.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }
    static void permission(Activity a) {
        a.startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:" + a.getPackageName())));
    }

    /**
     * Undoes any alarm volume left raised by an alert that never reached stopPhone, because the
     * original level was committed to preferences before raising it.
     */
    static void initialize(Context c) {
        context = c.getApplicationContext();
        restoreVolume();
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences("device-finder", Context.MODE_PRIVATE);
    }
    /**
     * Puts the alarm stream back only if it still sits at the level this class set, so a level the
     * user changed since is kept. Example: saved 3, set 7, current 7 restores 3, while current 5
     * stays 5. Both keys are cleared either way.
     */
    private static void restoreVolume() {
        if (context == null) return;
        AudioManager m = context.getSystemService(AudioManager.class);
        int original = prefs().getInt("volume", -1), set = prefs().getInt("set-volume", -1);
        try {
            if (original >= 0 && m.getStreamVolume(AudioManager.STREAM_ALARM) == set)
                m.setStreamVolume(AudioManager.STREAM_ALARM, original, 0);
            prefs().edit().remove("volume").remove("set-volume").commit();
        } catch (RuntimeException ignored) {}
    }

    /**
     * Each resource is null-checked before release, so this can run from several end paths, even
     * twice for one alert.
     */
    static void stopPhone() {
        // Cancels the fallback timer so an earlier alert's timer cannot cut a later alert short.
        main.removeCallbacks(finish);
        boolean wasRinging = phoneRinging;
        phoneRinging = false;
        if (track != null) {
            // stop may throw on a track that never initialized; release still runs after it.
            try { track.stop(); } catch (RuntimeException ignored) {}
            track.release(); track = null;
        }
        if (audio != null && focus != null) audio.abandonAudioFocusRequest(focus);
        focus = null;
        restoreVolume();
        if (wake != null && wake.isHeld()) wake.release();
        wake = null;
        if (context != null) context.getSystemService(NotificationManager.class).cancel(NOTIFICATION);
        if (wasRinging && BridgeService.instance != null)
            try { BridgeService.instance.finderAudio(false); }
            catch (RuntimeException ignored) {}
    }

    /**
     * Returns null for packets that FinderWire.request(packet, 72) rejects. Otherwise it waits at
     * most 4 s for onMain; on timeout, interruption or an exception it cancels the task and
     * answers code 1.
     */
    static byte[] receive(Context c, byte[] packet) {
        if (!FinderWire.request(packet, 72)) return null;
        // Already on the main looper: a direct call avoids posting to its own queue and then
        // blocking on it.
        if (Looper.myLooper() == Looper.getMainLooper()) return onMain(c, packet);
        FutureTask<byte[]> task = new FutureTask<>(() -> onMain(c, packet));
        main.post(task);
        try { return task.get(4, TimeUnit.SECONDS); }
        catch (Exception e) { task.cancel(false); return FinderWire.reply(packet, 1); }
    }
    /**
     * Decides whether to start or stop the phone alert and builds the reply. The id sits at offset
     * 4, and byte 12 is zero for a stop.
     */
    private static byte[] onMain(Context c, byte[] packet) {
        context = c.getApplicationContext();
        long now = System.currentTimeMillis() / 1000;
        int id = Protocol.integer(packet, 4);
        // Stale or future packets are rejected before any seen state is stored.
        if (!FinderWire.fresh(packet, now)) return FinderWire.reply(packet, 3);

        String seenKey = "seen:" + Integer.toUnsignedString(id);
        // A stop only silences the alert started under the same id. It still records the id as
        // seen, so a delayed start with that id within 120 s is ignored.
        if (packet[12] == 0) {
            if (id == phoneId) stopPhone();
            prefs().edit().putLong(seenKey, now).commit();
            return FinderWire.reply(packet, 0);
        }
        // A repeated start within 120 s is acknowledged without ringing again: seen at 1000 with
        // now 1100 gives 1000 > 980, so the reply is 0.
        long last = prefs().getLong(seenKey, 0);
        if (last > now - 120) {
            return FinderWire.reply(packet, 0);
        }
        if (!allowed(c)) return FinderWire.reply(packet, 2);
        if (BridgeService.instance == null) return FinderWire.reply(packet, 1);
        audio = c.getSystemService(AudioManager.class);
        // Don't ring during a call or any other non-normal audio mode.
        if (audio.getMode() != AudioManager.MODE_NORMAL) return FinderWire.reply(packet, 1);
        // Clears any previous alert before taking ownership under the new id.
        stopPhone(); phoneId = id;
        // Any runtime failure below removes the seen key so the pager can retry at once, tears
        // down partial state and replies 1.
        try {
            BridgeService.instance.finderAudio(true); phoneRinging = true;
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            // Transient focus; any loss, a negative change code, ends the alert.
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attrs)
                    .setOnAudioFocusChangeListener(x -> { if (x < 0) stopPhone(); }, main).build();
            if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                stopPhone(); return FinderWire.reply(packet, 1);
            }
            int before = audio.getStreamVolume(AudioManager.STREAM_ALARM),
                    max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            // Original and raised levels are committed synchronously before the volume changes, so
            // restoreVolume can undo them later. A failed commit aborts through the catch.
            if (!prefs().edit().putInt("volume", before).putInt("set-volume", max).commit()) throw new IllegalStateException();
            audio.setStreamVolume(AudioManager.STREAM_ALARM, max, 0);
            // Five 0.9-second alerts, 1.5 s apart, with a short fade in and out.
            short[] pcm = new short[24000 * 69 / 10]; double phase = 0;
            for (int i = 0; i < pcm.length; i++) {
                // Phase accumulates sample by sample, so a change of frequency does not make the
                // waveform jump. A zero frequency yields silence.
                int ms = i * 1000 / 24000; int hz = FinderWire.frequency(ms);
                phase += 2 * Math.PI * hz / 24000;
                // in is the position in a 36000-sample cycle. The envelope ramps over 120 samples
                // at each end of the 21600-sample tone and is clamped to 0 in the gap. Example: in
                // 60 gives 0.5, in 25000 gives 0.
                int in = i % (24000 * 15 / 10); double envelope =
                        Math.max(0, Math.min(1, Math.min(in, 24000 * 9 / 10 - in) / 120.0));
                pcm[i] = (short) (hz == 0 ? 0 : Math.sin(phase) * 30000 * envelope);
            }
            // Static mode holds the whole clip in one buffer, two bytes per mono 16-bit sample.
            track = new AudioTrack.Builder().setAudioAttributes(attrs)
                    .setAudioFormat(new AudioFormat.Builder().setSampleRate(24000)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(pcm.length * 2).build();
            // Routes to the built-in speaker when one is listed.
            for (AudioDeviceInfo out : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
                if (out.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) { track.setPreferredDevice(out); break; }
            if (track.write(pcm, 0, pcm.length) != pcm.length) throw new IllegalStateException();
            // The marker at the last frame fires when playback ends. The listener ignores a track
            // that has since been replaced.
            track.setNotificationMarkerPosition(pcm.length);
            track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                @Override public void onMarkerReached(AudioTrack t) { if (t == track) stopPhone(); }
                @Override public void onPeriodicNotification(AudioTrack t) {}
            }, main);
            // Prunes seen ids older than 120 s in the same commit that records this one.
            SharedPreferences.Editor editor = prefs().edit();
            for (String key : prefs().getAll().keySet())
                if (key.startsWith("seen:") && prefs().getLong(key, 0) < now - 120) editor.remove(key);
            if (!editor.putLong(seenKey, now).commit()) throw new IllegalStateException();
            wake = c.getSystemService(PowerManager.class).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "EST900:finder");
            // The wake lock times out after 12 s even if stopPhone never runs.
            wake.acquire(12000);
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            NotificationChannel ch = new NotificationChannel(
                    "finder", "Find my phone", NotificationManager.IMPORTANCE_LOW);
            // The channel has no sound, so the notification adds nothing over the alert.
            ch.setSound(null, null); nm.createNotificationChannel(ch);
            PendingIntent stop = PendingIntent.getService(c, 0,
                    new Intent(c, BridgeService.class).setAction(STOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            nm.notify(NOTIFICATION, new Notification.Builder(c, "finder")
                    .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                    .setContentTitle("Finding your phone").setContentText("Playing five alerts. Tap Stop when found.")
                    .setOngoing(true).addAction(new Notification.Action.Builder(null, "Stop", stop).build()).build());
            phoneRinging = true; track.play();
            // Also stop a moment after the fifth alert, besides the end marker.
            main.postDelayed(finish, 7600);
            return FinderWire.reply(packet, 0);
        } catch (RuntimeException e) { prefs().edit().remove(seenKey).commit(); stopPhone(); return FinderWire.reply(packet, 1); }
    }

    /**
     * A start picks a fresh nonzero random id, since zero means no request. A stop reuses the last
     * id so the pager can match it. A stop with no prior request, or no link at all, only sets
     * status.
     */
    static void findPager(Context c, boolean stop) {
        if (stop && pagerId == 0) { status = "No active finder request."; return; }
        if (!BridgeService.connected() && !EspNet.enabled(c)) { status = "Connect to your pager first."; return; }
        if (!stop)
            do { pagerId = new SecureRandom().nextInt(); }
            while (pagerId == 0);
        stopping = stop;
        byte[] request = FinderWire.request(0x46, pagerId, !stop, System.currentTimeMillis() / 1000);
        status = stop ? "Asking pager to stop…" : "Contacting pager…";
        // Restarts the 30 s no-reply timer for the newest request.
        main.removeCallbacks(timeout); main.postDelayed(timeout, 30000);
        EspNet.offer(c, request);
        BridgeService instance = BridgeService.instance;
        if (instance != null) instance.finderFrame(request);
    }
    /**
     * Accepts only a 0x47 result for the current id whose kind fits the last request. Byte 8 is 1
     * for a start answer, which is expected while stopping is false. Byte 9 is the pager's code: 0
     * success, 3 expired, anything else failure.
     */
    static void result(byte[] packet) { main.post(() -> {
        if (!FinderWire.result(packet, 0x47) || Protocol.integer(packet, 4) != pagerId
                || (packet[8] == 1) == stopping) return;
        main.removeCallbacks(timeout);
        status = packet[9] == 0 ? (packet[8] == 1 ? "Pager confirmed: playing five alerts."
                : "Pager alert stopped.") : (packet[9] == 3 ? "Request expired. Try again."
                : "Pager could not play the alert.");
    }); }
    private DeviceFinder() {}
}
