/*
 * Handles the broadcast from the session committed by UpdateActivity, branching on EXTRA_STATUS,
 * which counts as STATUS_FAILURE when absent.
 */
package com.ed.t900phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/** Shows Android's install confirmation and reports the install result. */
public class UpdateInstallReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent result) {
    int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS,
        PackageInstaller.STATUS_FAILURE);
    // Installation waits on the user. The confirmation intent is put in a notification and also
    // launched directly, so either path reaches the installer.
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent confirm = result.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
      if (confirm == null) return;
      // Starting an activity from a receiver's context needs a new task.
      confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      // Creating a channel that already exists does not reset it, so this can run on every result.
      manager.createNotificationChannel(new NotificationChannel("updates",
          "Software updates", NotificationManager.IMPORTANCE_DEFAULT));
      PendingIntent opener = PendingIntent.getActivity(context, 900, confirm,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // Id 900 is shared with the cancel on success, which clears this notification.
      manager.notify(900, new Notification.Builder(context, "updates")
          .setSmallIcon(android.R.drawable.stat_sys_download_done)
          .setContentTitle("EST900 app update ready")
          .setContentText("Tap to confirm installation")
          .setContentIntent(opener)
          .setAutoCancel(true)
          .build());
      try {
        context.startActivity(confirm);
      } catch (RuntimeException ignored) {
        // The notification remains available if Android blocks immediate launch.
      }
    } else if (status == PackageInstaller.STATUS_SUCCESS) {
      context.getSystemService(NotificationManager.class).cancel(900);
    } else {
      Toast.makeText(context,
          "Update was not installed. You can retry from Settings → Updates.",
          Toast.LENGTH_LONG).show();
    }
  }
}
