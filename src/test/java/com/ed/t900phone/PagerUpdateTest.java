/*
 * Exercises the pager update flow under Robolectric, with a PagerStandIn linked to a BridgeService
 * and an update server from services() that records the manifest paths it is asked for. The phone
 * and pager talk in command frames 0x3e and 24-byte receipts 0x3f. The transfer helper runs
 * PagerUpdateTransfer on a worker thread while the test thread idles the main looper and answers
 * each data frame the pager sees with a scripted receipt. Each test starts from reset() with a
 * fresh link and an empty write log, so frame indexes count from zero. Teardown waits for
 * PagerUpdate to stop being busy before it destroys the service and stops the server.
 */
package com.ed.t900phone;

import static com.ed.t900phone.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothGatt;

import com.ed.t900phone.standin.PagerStandIn;
import com.ed.t900phone.standin.Services;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Pager update — model, update server, and the transfer's windows against the pager's receipts. */
@RunWith(RobolectricTestRunner.class)
public class PagerUpdateTest {
    /**
     * Used for both install and connect, so the two addresses must match for the bridge to reach
     * this pager.
     */
    private static final String PAGER = "C0:FF:EE:00:00:22";
    /**
     * Its root is also the update server's file area: the signed-manifest test writes under it at
     * the same stable/ path the server is then asked for.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private Services services;
    private PagerStandIn pager;
    private ServiceController<BridgeService> bridge;

    @Before public void start() throws Exception {
        // reset() must run first so the server, pager and bridge below start from cleared static
        // state.
        reset();
        services = services(folder.getRoot());
        pager = PagerStandIn.install(app, PAGER, "Meshtastic 22ab");
        bridge = connect(app, PAGER);
        // Drops frames written while connecting, so command(0) is the first frame a test itself
        // provokes.
        pager.clearWritten();
    }

    @After public void stop() throws Exception {
        // Lets a transfer still running in the background finish before its link and server are
        // torn down.
        await(() -> !PagerUpdate.busy(), 5000);
        if (bridge != null) bridge.destroy();
        if (services != null) services.stop();
    }

    /** The pager's 24-byte update frame 0x3f: id, action, offset, installed release, battery, state, flags. */
    private static byte[] receipt(int id, int action, int offset, int state) {
        // Layout: bytes 0–3 are the header, 4–7 the id, 8 the action, 9–12 the offset, 13–16 the
        // release (always 3), 17 the battery (80) and 18 the state. The last five bytes stay zero,
        // so flags are always clear.
        ByteBuffer b = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {'T', '9', 1, 0x3f})
                .putInt(id).put((byte) action).putInt(offset).putInt(3);
        // array() returns the whole 24-byte backing array whatever the buffer's position.
        return b.put((byte) 80).put((byte) state).array();
    }

    /** The next command frame 0x3e (id, code) the phone sends. */
    private byte[] command(int before) throws Exception {
        // Waits until more than before 0x3e frames exist and returns the one at index before, so
        // callers ask for 0, then 1, and so on in order.
        assertTrue("frame 0x3e", await(() -> pager.written(0x3e).size() > before, 5000));
        return pager.written(0x3e).get(before);
    }

    @Test public void pagerAsksModelReportedNothingPublished() throws Exception {
        pager.send(receipt(0x2201, 6, 0, 0));
        byte[] identify = command(0);
        // Byte 8 follows the 4-byte header and the 4-byte id, so it is the command code.
        assertEquals(6, identify[8]);
        // The answer echoes the identify frame's id, sends action 8, and puts 2 in the offset
        // field. The assertions below show that this selects PagerModel.PCB.
        pager.send(receipt(Protocol.integer(identify, 4), 8, 2, 0));
        byte[] result = command(1);
        // The final frame answers the pager's first request, with id 0x2201 as bytes 01 22 00 00,
        // and carries code 4.
        assertArrayEquals(new byte[] {'T', '9', 1, 0x3e, 0x01, 0x22, 0, 0, 4}, result);
        assertEquals("No pager release published yet", PagerUpdate.status);
        assertEquals(List.of("/v2/updates/stable/esp900-pcb-v1.json"), services.updates().requests());
        assertEquals(PagerModel.PCB, PagerUpdate.selectedTarget(app));
    }

    @Test public void pushWithSavedModelRefusesForeignSignedManifest() throws Exception {
        // 64 hex characters, so it has the length of a SHA-256 digest written in hex; the artifact
        // path is built from it.
        String hash = "cd".repeat(32);
        byte[] payload = new JSONObject().put("schema", 1).put("target", PagerModel.HELTEC).put("version", "9.0")
                .put("release", 9).put("size", 4000).put("sha256", hash).put("required", false)
                .put("path", "/v2/updates/artifacts/" + hash + ".bin").toString().getBytes(StandardCharsets.UTF_8);
        // A key pair made fresh on each run gives a signature that is valid for the payload but
        // made with a key other than the app's, which is why the push is expected to be rejected.
        KeyPairGenerator keys = KeyPairGenerator.getInstance("EC");
        keys.initialize(new ECGenParameterSpec("secp256r1"));
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keys.generateKeyPair().getPrivate());
        signer.update(payload);
        File manifest = new File(folder.getRoot(), "stable/" + PagerModel.HELTEC + ".json");
        manifest.getParentFile().mkdirs();
        // The manifest wraps the Base64 payload and Base64 signature in one JSON object at
        // stable/<target>.json.
        Files.writeString(manifest.toPath(), new JSONObject().put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(signer.sign())).toString());

        Activity a = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        // Lets the activity's start-up work run before any taps.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        tap(a, "Pager model: Choose pager model");
        // Item 1 of the model chooser is the one the later request shows to be PagerModel.HELTEC.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        tap(a, "Download & send pager update");
        byte[] identify = command(0);
        // Older firmware cannot tell its model (7): the saved choice is used.
        pager.send(receipt(Protocol.integer(identify, 4), 7, 0, 0));
        // Waits up to 8 seconds for the rejection text to appear anywhere in the activity's view
        // tree.
        assertTrue(await(() -> find(a.getWindow().getDecorView(), "Update signature rejected") != null, 8000));
        assertEquals(List.of("/v2/updates/stable/" + PagerModel.HELTEC + ".json"), services.updates().requests());
        assertEquals("a manual push reports nothing to the pager", 1, pager.written(0x3e).size());
    }

    /** PagerUpdateTransfer over the service's update queue; after data frame i the pager sends receipts[i] (null: silent). */
    private Future<?> transfer(File file, int window, boolean streaming, List<Integer> progress, byte[]... receipts)
            throws Exception {
        // The transfer reads pager receipts from this private static queue. Clearing it drops
        // receipts left over from an earlier transfer in the same test.
        BlockingQueue<byte[]> incoming = ReflectionHelpers.getStaticField(PagerUpdate.class, "receipts");
        incoming.clear();
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // Runs off the test thread because that thread must keep idling the main looper and
        // feeding receipts while the transfer blocks in receive.
        Future<?> run = worker.submit(() -> {
            PagerUpdateTransfer.transfer(file, (int) file.length(), 0x5150, window, streaming,
                    new PagerUpdateTransfer.Link() {
                        @Override public void send(byte[][] frames) { BridgeService.instance.otaBatch(frames); }
                        // A timed-out poll returns null, which is how an unanswered window shows
                        // up to the transfer.
                        @Override public byte[] receive(long ms) throws Exception { return incoming.poll(ms, TimeUnit.MILLISECONDS); }
                    }, progress::add, 1200);
            return null;
        });
        // The executor takes no more work, and its thread ends once the single task returns.
        worker.shutdown();
        // Data frames are 0x40 when streaming and 0x3d otherwise.
        int type = streaming ? 0x40 : 0x3d;
        // Runs for at most 2000 steps of 20 ms looper time plus a 5 ms sleep. seen persists across
        // steps, so each new data frame is answered once, by receipts[seen] (the fourth frame gets
        // receipts[3], for example).
        for (int seen = 0, step = 0; !run.isDone() && step < 2000; step++, Thread.sleep(5)) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            for (List<byte[]> sent = pager.written(type); seen < sent.size(); seen++)
                if (seen < receipts.length && receipts[seen] != null) pager.send(receipts[seen]);
        }
        // Fails if the step limit ran out before the transfer returned or threw.
        assertTrue("transfer ended", run.isDone());
        return run;
    }

    private List<Integer> offsets(int type) {
        List<Integer> out = new ArrayList<>();
        // Bytes 8–11 of a data frame hold its offset; the file bytes start at 12.
        for (byte[] f : pager.written(type)) out.add(Protocol.integer(f, 8));
        return out;
    }

    @Test public void transferFollowsThePagersReceipts() throws Exception {
        byte[] image = new byte[2300];
        // A fixed seed keeps the image bytes the same on every run.
        new Random(22).nextBytes(image);
        File file = folder.newFile("image.bin");
        Files.write(file.toPath(), image);
        List<Integer> progress = new ArrayList<>();
        // Window 2 (1000 bytes): the first window goes unanswered and is resent whole; the second is
        // confirmed half-way, so only its second frame is resent; code 7 with state 3 counts as a receipt.
        transfer(file, 2, false, progress, null, null, null, receipt(0x5150, 3, 1000, 0),
                null, receipt(0x5150, 3, 1500, 0), receipt(0x5150, 3, 2000, 0),
                receipt(0x5150, 7, 2300, 3)).get();
        // Frames 0–3 get null, null, null and then 1000, so two frames go unanswered and both are
        // sent again. Frame 5 (offset 1500) gets 1500, frame 6 (1500 again) gets 2000, and frame 7
        // (2000) gets the final code 7.
        assertEquals(List.of(0, 500, 0, 500, 1000, 1500, 1500, 2000), offsets(0x3d));
        // Progress is reported once per confirmed offset, ending at the file length.
        assertEquals(List.of(1000, 1500, 2000, 2300), progress);
        byte[] last = pager.written(0x3d).get(7);
        // The last frame carries only the 300-byte tail, 2000 to 2299, after its 12-byte prefix.
        assertArrayEquals(Arrays.copyOfRange(image, 2000, 2300), Arrays.copyOfRange(last, 12, last.length));

        // Streaming window 3: the window's last frame carries the high bit; any other code 7 aborts.
        // The pager's streaming flag raises the link's priority for fast mode, and leaving restores it.
        pager.clearWritten();
        BridgeService.instance.otaMode(true);
        BridgeService.instance.otaTransferPriority(true);
        idle(100);
        // Reads the service's private gatt field so its shadow can report the requested connection
        // priority.
        ShadowBluetoothGatt link = shadowOf((BluetoothGatt) ReflectionHelpers.getField(BridgeService.instance, "gatt"));
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, link.getConnectionPriority());
        Future<?> streamed = transfer(file, 3, true, new ArrayList<>(), null, null, receipt(0x5150, 7, 0, 1));
        // 1000 | Integer.MIN_VALUE sets the top bit of the third frame's offset to mark the end of
        // the window, and no frame follows the rejecting receipt.
        assertEquals(List.of(0, 500, 1000 | Integer.MIN_VALUE), offsets(0x40));
        try { streamed.get(); fail("code 7 must abort"); }
        catch (ExecutionException e) { assertTrue(e.getCause().getMessage().startsWith("Pager rejected update.")); }
        BridgeService.instance.otaMode(false);
        idle(100);
        // Turning otaMode off alone is enough to bring the priority back to balanced.
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_BALANCED, link.getConnectionPriority());
    }
}
