/*
 * Builds a screen with two cards. One checks, downloads, verifies and installs an app update, and
 * the other sets the connected pager's model and starts a pager update through PagerUpdate.
 * Background work runs on a single-thread executor gated by the volatile busy flag. Workers only
 * write the volatile status string, and the refresh runnable copies status, PagerUpdate.status and
 * the chosen model into the views every 500 ms while the activity is resumed. check records the
 * newest release above the installed version code and downloads it at once if it is required.
 * downloadOrInstall downloads and validates the chosen release and hands it to a PackageInstaller
 * session whose result reaches UpdateInstallReceiver.
 */
package com.ed.t900phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpdateActivity extends Activity {
  /**
   * Created while the activity is constructed on the main thread, so refresh runs there and may
   * touch views.
   */
  private final Handler handler = new Handler();
  /**
   * One thread, so a check and an install never run at the same time.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Set on the UI thread before work is queued and cleared in the worker's finally block, so taps
   * are ignored until the current job ends.
   */
  private volatile boolean busy;
  /**
   * Written by workers and download progress callbacks; read only by refresh.
   */
  private volatile String status = "Check for a signed app update";
  /**
   * The newest release above the installed build, or null after an up-to-date result; null makes
   * downloadOrInstall run a check instead.
   */
  private UpdateRepository.Release release;
  private File apk;
  private TextView appStatus, pagerStatus, pagerModel;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    getWindow().setStatusBarColor(BridgeUi.BG);
    getWindow().setNavigationBarColor(BridgeUi.BG);
    ScrollView scroller = new ScrollView(this);
    scroller.setBackgroundColor(BridgeUi.BG);
    LinearLayout root = BridgeUi.column(this);
    BridgeUi.pad(root, 20, 24);
    scroller.addView(root);
    setContentView(scroller);

    root.addView(BridgeUi.text(this, "EST900 updates", 27, BridgeUi.TEXT, true));
    BridgeUi.space(root, 10);
    root.addView(BridgeUi.text(this, "Signed releases from updates.example", 13, BridgeUi.ICE, false));
    BridgeUi.space(root, 22);

    LinearLayout app = BridgeUi.card(this);
    BridgeUi.pad(app, 18, 18);
    app.addView(BridgeUi.text(this, "Phone Bridge", 20, BridgeUi.TEXT, true));
    BridgeUi.space(app, 10);
    appStatus = BridgeUi.text(this, status, 14, BridgeUi.MUTED, false);
    app.addView(appStatus);
    BridgeUi.space(app, 16);
    app.addView(BridgeUi.button(this, "Check app updates", true, this::check));
    BridgeUi.space(app, 10);
    app.addView(BridgeUi.button(this, "Download / install app update", false,
        this::downloadOrInstall));
    root.addView(app);
    BridgeUi.space(root, 18);

    LinearLayout pager = BridgeUi.card(this);
    BridgeUi.pad(pager, 18, 18);
    pager.addView(BridgeUi.text(this, "Your pager", 20, BridgeUi.TEXT, true));
    BridgeUi.space(pager, 10);
    pagerStatus = BridgeUi.text(this, PagerUpdate.status, 14, BridgeUi.MUTED, false);
    pager.addView(pagerStatus);
    BridgeUi.space(pager, 16);
    pagerModel = BridgeUi.button(this, "Pager model", false, this::choosePagerModel);
    pager.addView(pagerModel);
    BridgeUi.space(pager, 10);
    pager.addView(BridgeUi.text(this,
        "For older firmware, choose the model once for each connected pager. New PCB firmware identifies itself automatically.",
        13, BridgeUi.MUTED, false));
    BridgeUi.space(pager, 14);
    // A pager update only starts with a Bluetooth connection; otherwise a status message explains
    // why.
    pager.addView(BridgeUi.button(this, "Download & send pager update", true, () -> {
      if (!BridgeService.connected()) {
        PagerUpdate.status = "Connect to your pager over Bluetooth first";
        return;
      }
      PagerUpdate.push(this);
    }));
    BridgeUi.space(pager, 14);
    pager.addView(BridgeUi.text(this,
        "Keep the pager above 20% battery. After transfer, select UPDATE on the pager. Required releases download automatically when the pager checks while idle; installation still needs your confirmation.",
        13, BridgeUi.MUTED, false));
    root.addView(pager);
    BridgeUi.space(root, 20);
    root.addView(BridgeUi.button(this, "Back", false, this::finish));
  }

  @Override protected void onResume() {
    super.onResume();
    // Posting at once shows current text on resume; refresh then reposts itself every 500 ms.
    handler.post(refresh);
  }

  @Override protected void onPause() {
    // Removing the callbacks stops the refresh loop while the screen is not visible.
    handler.removeCallbacks(refresh);
    super.onPause();
  }

  @Override protected void onDestroy() {
    // shutdown lets a running job finish but accepts no new ones.
    worker.shutdown();
    super.onDestroy();
  }

  private void choosePagerModel() {
    if (PagerUpdate.busy()) {
      PagerUpdate.status = "Wait for the current update operation to finish";
      return;
    }
    // The address is captured before the dialog opens so the click handler can tell whether the
    // same pager is still connected.
    final String address = AutoConnection.address(this);
    if (!BridgeService.connected() || address == null) {
      PagerUpdate.status = "Connect to the pager you want to configure first";
      return;
    }
    new AlertDialog.Builder(this)
        .setTitle("Connected pager model")
        .setItems(new String[]{"EST900 PCB", "Hand-wired EST900"}, (ignored, selected) -> {
          // Rechecked on selection because the connection or an update may have changed while the
          // dialog was open; saving then could attach the model to the wrong pager.
          if (PagerUpdate.busy() || !BridgeService.connected()
              || !address.equals(AutoConnection.address(this))) {
            PagerUpdate.status = "Pager connection changed; choose the model again";
            return;
          }
          // The first list entry maps to PCB; any other index picks the second model constant.
          String target = selected == 0 ? PagerModel.PCB : PagerModel.HELTEC;
          PagerUpdate.status = PagerUpdate.selectTarget(this, address, target)
              ? PagerModel.label(target) + " selected. Ready to check updates."
              : "Could not save pager model";
        })
        .setNegativeButton("Cancel", null)
        .show();
  }

  private final Runnable refresh = new Runnable() {
    @Override public void run() {
      appStatus.setText(status);
      pagerStatus.setText(PagerUpdate.status);
      pagerModel.setText("Pager model: " + PagerModel.label(
          PagerUpdate.selectedTarget(UpdateActivity.this)));
      handler.postDelayed(this, 500);
    }
  };

  private long installed() throws Exception {
    return getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
  }

  private void check() {
    if (busy) return;
    busy = true;
    status = "Checking…";
    worker.execute(() -> {
      try {
        UpdateRepository.Release next = UpdateRepository.check(this, "android");
        // Only a strictly higher version number counts. An equal or lower one takes the else
        // branch, which clears release and apk.
        if (next != null && next.number > installed()) {
          release = next;
          // Clears the file from an earlier release so it is not paired with the new one.
          apk = null;
          status = (next.required ? "Required update " : "Update ")
              + next.version + " available";
          if (next.required) {
            // A required release is downloaded straight away, with progress shown as, e.g.,
            // "Downloading required update: 40%"; a failed download or validation lands in the
            // catch, whose message becomes the status.
            apk = UpdateRepository.download(this, next,
                percent -> status = "Downloading required update: " + percent + "%");
            validateApk(apk, next);
            status = "Required update downloaded. Tap Download / install to continue.";
          }
        } else {
          release = null;
          apk = null;
          status = "App is up to date";
        }
      } catch (Exception e) {
        status = "Update check failed: " + e.getMessage();
      } finally {
        busy = false;
      }
    });
  }

  /**
   * Without a known release this only runs a check, so the first tap looks for an update.
   */
  private void downloadOrInstall() {
    if (busy) return;
    if (release == null) {
      check();
      return;
    }
    // Without permission to install packages, this opens that setting for this app and returns
    // before busy is set, so the user can tap again after granting it.
    if (!getPackageManager().canRequestPackageInstalls()) {
      status = "Allow updates from EST900 Phone Bridge, then tap install again.";
      startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + getPackageName())));
      return;
    }
    busy = true;
    // The release is read on the UI thread before the worker starts, so the worker uses the one
    // chosen at tap time.
    UpdateRepository.Release target = release;
    worker.execute(() -> {
      try {
        apk = UpdateRepository.download(this, target,
            percent -> status = "Downloading app update: " + percent + "%");
        validateApk(apk, target);
        install(apk);
        status = "Confirm the update in Android's installer.";
      } catch (Exception e) {
        status = "Install failed: " + e.getMessage();
      } finally {
        busy = false;
      }
    });
  }

  /**
   * Checks in order: the file hash via UpdateRepository.verified, then the archive's package name,
   * a version code equal to the release number and above the installed one, and signing info
   * present. Example: installed 41 and release 42 pass only if the archive reports 42. Each
   * failure throws SecurityException, and the caller shows its message.
   */
  private void validateApk(File file, UpdateRepository.Release target) throws Exception {
    if (!UpdateRepository.verified(file, target)) throw new SecurityException("APK hash mismatch");
    PackageManager pm = getPackageManager();
    PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
    PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
    if (archive == null || !getPackageName().equals(archive.packageName)
        || archive.getLongVersionCode() != target.number
        || archive.getLongVersionCode() <= installed.getLongVersionCode()
        || archive.signingInfo == null) {
      throw new SecurityException("Wrong application or version");
    }
    // Signer lists must match element by element, so an APK signed with another key is refused
    // even when name and version are right.
    if (!Arrays.equals(installed.signingInfo.getApkContentsSigners(),
        archive.signingInfo.getApkContentsSigners())) {
      throw new SecurityException("Application signing certificate changed");
    }
  }

  /**
   * Opens a full-install session for this package that requires the user to confirm, writes the
   * APK into it and commits. The outcome arrives later as a broadcast.
   */
  private void install(File file) throws Exception {
    PackageInstaller installer = getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    params.setAppPackageName(getPackageName());
    // Declaring the size up front lets the installer check and reserve space.
    params.setSize(file.length());
    params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
    int sessionId = installer.createSession(params);
    boolean committed = false;
    try (PackageInstaller.Session session = installer.openSession(sessionId);
         InputStream input = new FileInputStream(file)) {
      try (OutputStream output = session.openWrite("base.apk", 0, file.length())) {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        // fsync forces the written bytes to storage before the stream closes and the session is
        // committed.
        session.fsync(output);
      }
      // The session id as request code keeps each session's PendingIntent separate. It is mutable
      // because the installer adds its status extras to the broadcast intent.
      session.commit(PendingIntent.getBroadcast(this, sessionId,
          new Intent(this, UpdateInstallReceiver.class).setAction("com.ed.t900phone.UPDATE_RESULT"),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
      committed = true;
    } finally {
      // An uncommitted session is dropped so it does not linger in the installer.
      if (!committed) installer.abandonSession(sessionId);
    }
  }
}
