package com.ed.t900phone;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * The saved pager and the automatic-connection switch, as "address" and "enabled" in the
 * "auto-connection" preferences. The switch counts only while an address is saved.
 */
final class AutoConnection {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("auto-connection", Context.MODE_PRIVATE);
    }

    static String address(Context context) { return prefs(context).getString("address", null); }

    static boolean enabled(Context context) {
        return prefs(context).getBoolean("enabled", false) && address(context) != null;
    }

    static boolean remember(Context context, String address) {
        return prefs(context).edit().putString("address", address).putBoolean("enabled", true).commit();
    }

    /** Turns the switch on only when a pager is saved; MainActivity re-reads enabled afterwards. */
    static void resume(Context context) {
        if (address(context) != null && prefs(context).edit().putBoolean("enabled", true).commit())
            start(context);
    }

    static void pause(Context context) {
        prefs(context).edit().putBoolean("enabled", false).commit();
        if (!EspNet.enabled(context)) context.stopService(new Intent(context, BridgeService.class));
    }

    /**
     * reconnect selects whether a service that is already running gets the start command too.
     * MainActivity passes true (on resume and after a permission answer): onStartCommand then
     * retries a missing link at once instead of waiting out the backoff, e.g. after Nearby devices
     * was just granted. EspNet's sign-in passes false: it only needs the service alive for the
     * relay, so a running service is left alone.
     */
    static void restore(Context context, boolean reconnect) {
        if (!enabled(context) && !EspNet.enabled(context)) return;
        if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
            || context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) return;
        if (reconnect || BridgeService.instance == null) start(context);
    }

    /** Same start as MainActivity.connect, without an address: the service reads the saved one. */
    private static void start(Context context) {
        try {
            context.startForegroundService(new Intent(context, BridgeService.class));
        } catch (RuntimeException e) {
            BridgeService.status = "Could not start the pager connection";
        }
    }
}
