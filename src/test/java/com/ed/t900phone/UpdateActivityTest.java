/*
 * Exercises the update screen and the install-result receiver under Robolectric. The first test
 * taps the check button against a services instance built over a temporary folder and expects a
 * single manifest request that reports up to date. It then writes a manifest there signed with a
 * freshly generated P-256 key and expects the signature to be rejected. The second test feeds
 * package-installer session statuses to UpdateInstallReceiver and checks the confirmation
 * notification, the started confirm activity and the failure toast.
 */
package com.ed.t900phone;

import static com.ed.t900phone.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.ed.t900phone.standin.Services;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    /**
     * A fresh folder per test, so manifests written in one test never reach the other.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Services services;

    @Before public void setUp() throws Exception { reset(); services = services(folder.getRoot()); }

    /**
     * services stays null if setUp failed before assigning it.
     */
    @After public void tearDown() { if (services != null) services.stop(); }

    @Test public void checkReportsUpToDateThenRefusesForeignSignedManifest() throws Exception {
        Activity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        tap(activity, "Check app updates");
        await(activity, "App is up to date");
        // Exactly one request, for the stable Android manifest.
        assertEquals(List.of("/v2/updates/stable/android.json"), services.updates().requests());

        // 64 hex characters, the length of a SHA-256 digest in hex. The artifact path reuses it.
        String hash = "ab".repeat(32);
        byte[] payload = new JSONObject().put("schema", 1).put("target", "android").put("version", "2.0")
                .put("release", 2).put("size", 1000).put("sha256", hash).put("required", false)
                .put("path", "/v2/updates/artifacts/" + hash + ".apk").toString().getBytes(StandardCharsets.UTF_8);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        // Generated at run time, so it differs from any key the app carries.
        KeyPair foreign = generator.generateKeyPair();
        // The signature covers the exact payload bytes, which are base64-encoded into the manifest
        // next to it.
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(foreign.getPrivate());
        signer.update(payload);
        Base64.Encoder b64 = Base64.getEncoder();
        File manifest = new File(folder.getRoot(), "stable/android.json");
        // The new temporary folder has no stable directory yet.
        manifest.getParentFile().mkdirs();
        Files.writeString(manifest.toPath(), new JSONObject().put("payload", b64.encodeToString(payload))
                .put("signature", b64.encodeToString(signer.sign())).toString());
        tap(activity, "Check app updates");
        await(activity, "Update check failed: Update signature rejected");
    }

    @Test public void installResultNotifiesCancelsOrWarns() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action: the app shows notification 900 and starts the confirm intent it was
        // handed.
        deliver(app, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        assertEquals("Tap to confirm installation", shadowOf(manager).getNotification(900)
                .extras.getString("android.text"));
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).getNextStartedActivity().getAction());
        // Success clears that notification without a toast.
        deliver(app, PackageInstaller.STATUS_SUCCESS, null);
        assertNull(shadowOf(manager).getNotification(900));
        assertNull(ShadowToast.getLatestToast());
        // A failure status leaves a toast pointing to retry.
        deliver(app, PackageInstaller.STATUS_FAILURE_CONFLICT, null);
        assertEquals("Update was not installed. You can retry from Settings → Updates.", ShadowToast.getTextOfLatestToast());
    }

    /** As the package installer reports a session: a broadcast to the PendingIntent the app committed. */
    private static void deliver(Application app, int status, Intent confirm) {
        // An explicit class so the broadcast reaches UpdateInstallReceiver, with the status under
        // EXTRA_STATUS.
        Intent result = new Intent("com.ed.t900phone.UPDATE_RESULT").setClass(app, UpdateInstallReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (confirm != null) result.putExtra(Intent.EXTRA_INTENT, confirm);
        app.sendBroadcast(result);
        idle(0);
    }

    /** Lets the worker answer and go idle while the screen's 500 ms refresh runs, up to 15 s. */
    private static void await(Activity activity, String status) {
        // Both conditions are required: the status text can appear before the worker finishes, and
        // the private busy flag turns false only once the screen is idle.
        assertTrue("Status never became: " + status,
                AppTestSupport.await(() -> text(activity, status) != null && !ReflectionHelpers.<Boolean>getField(activity, "busy"), 15_000));
    }
}
