/*
 * Runs one pager firmware check or transfer at a time on a single background thread and reports
 * progress through the shared status string. Runs start from the user through push or from a pager
 * request through frame, and both go through start, which claims the active flag, captures the
 * connected pager's address and queues the work. Receipts reach frame on the caller's thread and
 * are handed to the worker through the bounded receipt queue, which exchange and receive read.
 * Every send and receive first checks the bridge link against the captured address, so a
 * disconnect or a switch to another pager fails the run.
 */
package com.ed.t900phone;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class PagerUpdate {
    /**
     * Written by the worker task and its progress callbacks and read from other threads, hence
     * volatile.
     */
    static volatile String status = "Check for signed pager updates";
    /**
     * Single thread, so a run queued from a finally block begins only after the current task has
     * returned.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * True while a run is claimed or running; start sets it with compareAndSet and the task's
     * finally clears it.
     */
    private static final AtomicBoolean active = new AtomicBoolean();
    /**
     * Holds up to 32 receipts; when it is full, offer drops the new frame and exchange covers the
     * loss by resending after its timeout.
     */
    private static final BlockingQueue<byte[]> receipts = new ArrayBlockingQueue<>(32);
    /**
     * linkLost is set by disconnected and reset by start, and once it is set bridge throws for the
     * rest of the run; pendingDownload pairs with pendingId below.
     */
    private static volatile boolean pendingDownload, linkLost;
    /**
     * pendingId of 0 means nothing is queued, and ids from push are odd and so never 0; current
     * holds the installed release number from offset 13 of the last accepted frame.
     */
    private static volatile int pendingId = 0, current = 0;
    /**
     * Pager address captured by start; bridge refuses the link once the connected address differs
     * from it.
     */
    private static volatile String device = "";

    static boolean busy() { return active.get(); }

    /**
     * Returns the model saved for the connected pager under its address in the ota-models
     * preferences, or empty when no pager is connected or nothing is saved.
     */
    static String selectedTarget(Context context) {
        String pager = AutoConnection.address(context);
        return pager == null ? "" : context.getSharedPreferences("ota-models", Context.MODE_PRIVATE)
                .getString(pager, "");
    }

    /**
     * Saves only supported models; commit writes synchronously, so false means a null pager, an
     * unsupported model or a failed write.
     */
    static boolean selectTarget(Context context, String pager, String model) {
        return pager != null && PagerModel.supported(model) && context.getSharedPreferences(
                "ota-models", Context.MODE_PRIVATE).edit().putString(pager, model).commit();
    }

    static void disconnected() {
        if (active.get()) {
            linkLost = true;
            // Wakes a worker blocked on the receipt queue so it notices the lost link.
            receipts.offer(new byte[0]);
        }
    }

    /**
     * Accepts only 24-byte 0x3f frames; actions 5 and 6 are the pager asking for a run with the id
     * at offset 4 (6 also downloads), and any other action is a receipt for the running task.
     */
    static void frame(Context context, byte[] message) {
        if (!Protocol.header(message, 0x3f) || message.length != 24) return;
        // Refreshed from offset 13 of every accepted frame, the same field start reads as the
        // installed release number.
        current = Protocol.integer(message, 13);
        int action = message[8] & 0xff;
        if (action == 5 || action == 6) {
            start(context, Protocol.integer(message, 4), action == 6, true);
        } else {
            // A copy is queued so later changes to message do not reach the worker.
            receipts.offer(message.clone());
        }
    }

    static void push(Context context) {
        // ORing in 1 makes the random id odd and therefore nonzero; with automatic false, no
        // result codes are sent and a busy updater ignores the call.
        start(context, new SecureRandom().nextInt() | 1, true, false);
    }

    /**
     * Builds a zeroed little-endian message of the given length (at least 8): 'T', '9', byte 1,
     * the action, then the id at offset 4, with callers filling in the rest.
     */
    private static byte[] header(int action, int id, int length) {
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[] {'T', '9', 1, (byte) action}).putInt(id).array();
    }

    private static void send(byte[] message) throws IOException {
        bridge().otaFrame(message);
    }

    /**
     * Throws unless the pager captured by start is still connected, so any send or receive aborts
     * once the link drops or another pager is connected.
     */
    private static BridgeService bridge() throws IOException {
        BridgeService service = BridgeService.instance;
        if (linkLost || service == null || !BridgeService.connected()
                || !AutoConnection.address(service).equals(device))
            throw new IOException("Pager disconnected; reconnect and retry");
        return service;
    }

    private static byte[] receive(long milliseconds) throws Exception {
        // Checked before and after waiting, so the empty wake-up frame from disconnected, or a
        // drop during the wait, surfaces as an IOException and not as a stray frame.
        bridge();
        byte[] message = receipts.poll(milliseconds, TimeUnit.MILLISECONDS);
        bridge();
        return message;
    }

    /**
     * Waits for the receipt with the request's id, the expected action and the expected offset at
     * 9; each of up to 4 sends waits up to 12 s, so a silent pager fails only after about 48 s.
     */
    private static byte[] exchange(byte[] request, int action, int offset) throws Exception {
        int id = Protocol.integer(request, 4);
        for (int attempt = 0; attempt < 4; ++attempt) {
            send(request);
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(12);
            while (System.nanoTime() < deadline) {
                byte[] response = receive(Math.max(1, TimeUnit.NANOSECONDS.toMillis(
                        deadline - System.nanoTime())));
                // No frame arrived within this attempt's 12 s, so the request is sent again.
                if (response == null) break;
                if (response.length != 24 || Protocol.integer(response, 4) != id) continue;
                // Action 7 with a matching id is a rejection and ends the run without retrying.
                if (response[8] == 7)
                    throw new IOException("Pager rejected update. "
                            + "Check the selected pager model and its OTA Updates page.");
                if ((response[8] & 0xff) == action && Protocol.integer(response, 9) == offset)
                    return response;
            }
        }
        throw new IOException("Pager update receipt timed out; safe to retry");
    }

    /**
     * Sends the release envelope in 500-byte pieces, each with 16-bit offset and total-length
     * fields, and waits for an action 1 receipt at the piece's end; a 1200-byte envelope expects
     * receipts at 500, 1000 and 1200, and the last receipt is returned.
     */
    private static byte[] offer(UpdateRepository.Release release, int id) throws Exception {
        byte[] response = null;
        for (int offset = 0; offset < release.envelope.length;) {
            int length = Math.min(500, release.envelope.length - offset);
            byte[] packet = header(0x3c, id, 12 + length);
            ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN).putShort(8, (short) offset)
                    .putShort(10, (short) release.envelope.length);
            System.arraycopy(release.envelope, offset, packet, 12, length);
            response = exchange(packet, 1, offset + length);
            offset += length;
        }
        return response;
    }

    /**
     * Reports an outcome code to the pager in a 0x3e message; send failures are swallowed so
     * reporting never replaces the run's own status.
     */
    private static void result(int id, int code) {
        try {
            byte[] message = header(0x3e, id, 9);
            message[8] = (byte) code;
            send(message);
        } catch (Exception ignored) {}
    }

    /**
     * Asks the pager for its model with 0x3e code 6 and waits up to 3 s; an action 8 reply carries
     * the wire model at offset 9, which must be supported and is saved for this pager, while
     * action 7 or silence falls back to the saved choice.
     */
    private static String resolveTarget(Context context) throws Exception {
        int id = new SecureRandom().nextInt() | 1;
        byte[] request = header(0x3e, id, 9);
        request[8] = 6;
        send(request);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
        while (System.nanoTime() < deadline) {
            byte[] response = receive(Math.max(1, TimeUnit.NANOSECONDS.toMillis(
                    deadline - System.nanoTime())));
            if (response == null) break;
            if (response.length != 24 || Protocol.integer(response, 4) != id) continue;
            if ((response[8] & 0xff) == 8) {
                String model = PagerModel.fromWire(Protocol.integer(response, 9));
                if (model == null) throw new IOException("This pager model is not supported by this app update");
                if (selectTarget(context, device, model)) return model;
                throw new IOException("Cannot save pager model");
            }
            if ((response[8] & 0xff) == 7) break;
        }
        // The pager did not report its model; fall back to the one saved for it.
        bridge();
        String saved = selectedTarget(context);
        if (PagerModel.supported(saved)) return saved;
        throw new IOException("Choose your pager model on this Updates page, then retry");
    }

    private static void start(Context context, int requestedId, boolean download, boolean automatic) {
        // A pager request arriving while busy replaces any earlier pending one; a manual push
        // arriving while busy is dropped.
        if (!active.compareAndSet(false, true)) {
            if (automatic) {
                pendingDownload = download;
                pendingId = requestedId;
            }
            return;
        }
        Context application = context.getApplicationContext();
        device = AutoConnection.address(application);
        // Stale frames are cleared so the run sees only receipts that arrive after it began.
        receipts.clear();
        linkLost = false;
        worker.execute(() -> {
            BridgeService bridgeService = null;
            try {
                bridgeService = bridge();
                // OTA mode stays on until finally turns it off, whether the run succeeds or fails.
                bridgeService.otaMode(true);
                status = "Identifying pager…";
                String model = resolveTarget(application);
                status = "Checking updates for " + PagerModel.label(model) + "…";
                UpdateRepository.Release release = UpdateRepository.check(application, model);
                if (release == null) {
                    status = "No pager release published yet";
                    if (automatic) result(requestedId, 4);
                    return;
                }
                // The offer receipt reports the pager's state: offset 13 is the installed release
                // number, 17 the battery level, 18 the update state and 19 the streaming flags.
                byte[] receipt = offer(release, requestedId);
                int installed = current = Protocol.integer(receipt, 13);
                // An installed number equal to or above the release counts as up to date.
                if (release.number <= installed) {
                    status = "Pager is up to date";
                    return;
                }
                status = (release.required ? "Required update " : "Update ")
                        + release.version + " available";
                // A check-only request (pager action 5) stops after reporting that an update is
                // available.
                if (!download) return;
                if (receipt[18] == 4) {
                    status = "Update already downloaded. Select UPDATE on the pager.";
                    return;
                }
                int batt = receipt[17] & 0xff;
                // 0xff means no battery reading and is refused just like a low battery.
                if (batt == 0xff || batt <= 20)
                    throw new IOException("Charge the pager above 20% before transferring");
                File image = UpdateRepository.download(application, release,
                        percent -> status = "Downloading pager update: " + percent + "%");
                // Start (code 1) must be acknowledged with action 2 at offset 0 before any image
                // data is sent.
                byte[] start = header(0x3e, requestedId, 9);
                start[8] = 1;
                exchange(start, 2, 0);
                // Bit 7 of byte 19 offers streaming and bits 1–5 give the window in frames; for
                // 0x88 the window is (0x88 >> 1) & 0x1f = 4, and without the bit or bridge support
                // the fixed window of 4 is used.
                boolean streamOffer = (receipt[19] & 0x80) != 0 && bridgeService.otaStreamingAvailable();
                int window = streamOffer ? ((receipt[19] >> 1) & 0x1f) : PagerUpdateTransfer.WINDOW;
                if (streamOffer && (window < 1 || window > 8))
                    throw new IOException("Unsupported pager update window");
                // Priority follows the pager's flag even when the bridge cannot stream.
                bridgeService.otaTransferPriority((receipt[19] & 0x80) != 0);
                long started = System.nanoTime();
                PagerUpdateTransfer.send(image, release.size, requestedId, window, streamOffer, new PagerUpdateTransfer.Link() {
                    @Override
                    public void send(byte[][] frames) throws Exception { bridge().otaBatch(frames); }

                    @Override
                    public byte[] receive(long milliseconds) throws Exception {
                        return PagerUpdate.receive(milliseconds);
                    }
                }, confirmed -> {
                    // At least 1 ms so the rate never divides by zero; for example, 250,000 bytes
                    // after 50,000 ms gives 5,000 B/s, shown as 5.0 KB/s.
                    long elapsed = Math.max(1, (System.nanoTime() - started) / 1_000_000);
                    long rate = confirmed * 1000L / elapsed;
                    status = "Transferring to pager: "
                            + (confirmed * 100 / release.size) + "% / "
                            + String.format(Locale.US, "%.1f KB/s", rate / 1000.0);
                });
                // Commit (code 2) expects action 4 echoing the full image size as its offset.
                byte[] commit = header(0x3e, requestedId, 9);
                commit[8] = 2;
                exchange(commit, 4, release.size);
                status = "Downloaded to pager. Select UPDATE in its OTA Updates setting.";
            } catch (Exception exception) {
                // The exception's message is shown as it is; the messages thrown in this class are
                // written for the user.
                status = exception.getMessage() == null
                        ? "Update failed; safe to retry" : exception.getMessage();
                if (automatic) result(requestedId, 5);
            } finally {
                // active is cleared before the pending start so its compareAndSet succeeds, and
                // the queue is cleared so this run's late receipts cannot reach the next run.
                if (bridgeService != null) bridgeService.otaMode(false);
                active.set(false);
                receipts.clear();
                // The pending request is taken and cleared first, and the new run is queued behind
                // this task on the same worker.
                int nextId = pendingId;
                pendingId = 0;
                if (nextId != 0) start(application, nextId, pendingDownload, true);
            }
        });
    }
}
