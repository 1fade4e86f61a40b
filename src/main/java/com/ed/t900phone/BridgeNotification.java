package com.ed.t900phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The ongoing notification BridgeService runs in the foreground with, under id 1 on the "bridge"
 * channel. Tapping it opens MainActivity.
 */
final class BridgeNotification {
    private static final String CHANNEL = "bridge";

    static void createChannel(Context context) {
        context.getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel(CHANNEL, "Pager connection", NotificationManager.IMPORTANCE_LOW));
    }

    static Notification build(Context context, boolean connected) {
        PendingIntent open = PendingIntent.getActivity(context, 0,
            new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("EST900 Phone Bridge")
            .setContentText(connected ? "Connected to your EST900" : "Waiting for your EST900")
            .setContentIntent(open).setOngoing(true).build();
    }

    /** Re-posts the foreground notification (id 1) with the new link state. */
    static void update(Context context, boolean connected) {
        context.getSystemService(NotificationManager.class).notify(1, build(context, connected));
    }
}
