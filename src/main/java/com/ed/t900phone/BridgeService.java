/*
 * Runs a foreground Android service that keeps one Bluetooth LE GATT link to a bonded pager.
 * Outgoing frames are written to one characteristic, and another is read whenever a notification
 * says the pager has data. Most state is touched only on the main-thread handler: GATT callbacks
 * repost onto it, and a self-rescheduling tick drops stale frames, picks the next frame, and lets
 * PowerPolicy choose among writing, reading the outbox or syncing the clock. Setup runs in a fixed
 * order: connect, MTU request, service discovery, notification subscription, then ready. Only one
 * GATT operation is in flight at a time, guarded by busy and timed by operationStarted. Any
 * failure goes through retry, which closes the link and schedules a reconnect with a growing
 * delay.
 */
package com.ed.t900phone;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds two outgoing lists: queue for ordinary frames and otaQueue for update frames.
 * Delivery-tracked message frames live apart in deliveries and are only offered when queue is
 * empty.
 */
public class BridgeService extends Service {
    /**
     * GATT service that discovery must find; without it the connection is retried.
     */
    private static final UUID SERVICE =
        UUID.fromString("d8d90001-6ba1-461f-9fa8-5dcae273eafd");
    /**
     * Characteristic that every outgoing frame is written to.
     */
    private static final UUID INBOX =
        UUID.fromString("d8d90002-6ba1-461f-9fa8-5dcae273eafd");
    /**
     * Characteristic that is subscribed for notifications and read to fetch the pager's frames.
     */
    private static final UUID OUTBOX =
        UUID.fromString("d8d90003-6ba1-461f-9fa8-5dcae273eafd");
    /**
     * Human-readable connection state, overwritten by retry, by request handlers and by delivery
     * warnings. It is volatile because code outside the handler can read it.
     */
    static volatile String status = "Disconnected";
    /**
     * Set in onCreate and cleared in onDestroy. Posted runnables compare it with this instance so
     * that work queued by a destroyed service does nothing.
     */
    static BridgeService instance;
    private static final String DELIVERY_WARNING =
        "Pager receipt missing; pending messages will retry after reconnection";

    /**
     * Created on the thread that builds the service, so every posted lambda and the tick run on
     * that thread's looper.
     */
    private final Handler handler = new Handler();
    private String address;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic inbox;
    private BluetoothGattCharacteristic outbox;
    /**
     * Ordinary outgoing frames, head first. A frame is removed only after its write callback
     * succeeds or when pruning drops it. Most add paths refuse to grow it past 192 frames, and
     * read-sync frames stop at 160.
     */
    private final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    /**
     * Update frames, deduplicated by content and capped at 16. The tick sends them ahead of queue
     * unless the head is a header-33 or priority-result frame.
     */
    private final ArrayDeque<byte[]> otaQueue = new ArrayDeque<>();
    /**
     * True while fast update mode is on. It shortens the tick to 20 ms and makes each write
     * callback repost the tick at once.
     */
    private boolean otaFast = false;
    /**
     * Records that high connection priority was requested, so that leaving fast mode asks for a
     * normal priority again.
     */
    private boolean otaBoostRequested = false;
    /**
     * Created lazily the first time fast mode starts, then reused.
     */
    private PowerManager.WakeLock otaWakeLock;
    /**
     * Tracked message frames waiting for pager receipts. It decides when a frame is offered again
     * and when delivery counts as paused.
     */
    private final MessageDelivery deliveries = new MessageDelivery();
    private boolean deliveryWarning = false;
    /**
     * Keys of read-update frames already queued on this connection. It is cleared on subscription
     * and on close so that pending updates are queued again after a reconnect.
     */
    private final HashSet<String> readSyncSent = new HashSet<>();
    private final ChatBridge chatBridge = new ChatBridge(this);
    /**
     * The frame whose write is in flight, or null. Pruning compares by identity so the in-flight
     * frame is never removed before its callback.
     */
    private byte[] writing;
    /**
     * Pager power state derived by PowerPolicy.sleeping from frames in both directions. It feeds
     * the tick delay, the operation choice and the connection priority chosen after an update.
     */
    private boolean pagerSleeping = false;
    /**
     * Set whenever the pager may have data to read. PowerPolicy can then choose a READ, which
     * clears it.
     */
    private boolean outboxPending = false;
    /**
     * True only between starting the notification descriptor write and its callback;
     * onDescriptorWrite ignores callbacks outside that window.
     */
    private boolean subscriptionPending = false;
    /**
     * Set by clock broadcasts and calendar changes; a CLOCK operation clears it.
     */
    private boolean clockDirty = false;
    /**
     * Set when the calendar revision must be sent. The tick sends it only while the pager is
     * awake, so the flag survives a sleeping pager.
     */
    private boolean calendarConfigDirty = false;
    /**
     * True while a read, write or subscription is in flight. The tick starts nothing new while it
     * is set, and the 10 s timeout applies.
     */
    private boolean busy = false;
    /**
     * True only after the subscription succeeds. It is volatile because connected() reads it from
     * other threads.
     */
    private volatile boolean ready = false;

    /**
     * Returns null whenever no connection attempt is open, since close sets gatt to null.
     */
    Object chatLink() { return gatt; }

    /**
     * Copies the static into a local so that a concurrent onDestroy cannot null it between the
     * check and the read.
     */
    static boolean connected() {
        BridgeService service = instance;
        return service != null && service.ready;
    }

    /**
     * On API 34 and later the foreground type is declared again, adding media playback only while
     * audio plays. Earlier versions keep the type set in onCreate.
     */
    void finderAudio(boolean playing) {
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(1, BridgeNotification.build(this, ready),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
                    | (playing ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : 0));
        }
    }
    /**
     * Start time of the current setup step or GATT operation. The tick retries after 20 s while
     * not ready, or after 10 s while busy.
     */
    private long operationStarted = 0;
    /**
     * Starts at 2000 ms and is advanced by ConnectionPolicy.nextDelay after each retry. Bluetooth
     * turning on and a successful subscription reset it.
     */
    private int reconnectDelay = 2000;
    /**
     * Ids of the last request handled per kind. A repeated id skips the work: decline and mute
     * still answer with the cached result, while favorites, calendar and task repeats are ignored.
     */
    private int lastFavoritesRequest = 0;
    private int lastDeclineRequest = 0;
    private boolean lastDeclineResult = false;
    private int lastMuteRequest = 0;
    private boolean lastMuteResult = false;
    private int lastCalendarRequest = 0;
    private int lastTaskRequest = 0;
    /**
     * Elapsed-realtime of the last clock sync, given to PowerPolicy; zero after close so a new
     * link treats the clock as never synced.
     */
    private long lastTimeSync = 0;
    /**
     * Single thread, so calendar day lookups and task inserts run one at a time off the handler;
     * each posts its result back.
     */
    private final ExecutorService calendarWorker = Executors.newSingleThreadExecutor();
    /**
     * discovering blocks a second MTU or discovery path once service discovery has started.
     * observingCalendar makes calendar observer registration happen once.
     */
    private boolean loopStarted = false, discovering = false, observingCalendar = false;

    /**
     * Bumps the stored calendar revision (for example 5 becomes 6), then marks the clock and
     * calendar config dirty so the next awake tick sends the new revision.
     */
    private final Runnable calendarDataChanged = () -> {
        CalendarBridge.preferences(this).edit()
            .putInt("revision", CalendarBridge.preferences(this).getInt("revision", 0) + 1).commit();
        calendarSettingsChanged();
    };

    /**
     * Debounces provider changes: each change cancels the pending bump and reschedules it 1500 ms
     * later, so a burst of edits bumps the revision once.
     */
    private final ContentObserver calendarChanges = new ContentObserver(handler) {
        @Override public void onChange(boolean ignored) {
            handler.removeCallbacks(calendarDataChanged);
            handler.postDelayed(calendarDataChanged, 1500);
        }
    };

    /**
     * Only marks the clock dirty; the tick decides when the sync is actually written.
     */
    private final BroadcastReceiver clockChanges = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            clockDirty = true;
        }
    };

    /**
     * Ignored once another instance has replaced this one or the service is destroyed.
     */
    private final Runnable reconnect = () -> {
        if (instance == this) connect();
    };

    /**
     * Bluetooth turning on cancels any pending reconnect and reconnects at once with the base
     * delay. Turning off tears the link down through retry.
     */
    private final BroadcastReceiver bluetoothChanges = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                handler.removeCallbacks(reconnect);
                reconnectDelay = 2000;
                connect();
            } else if (state == BluetoothAdapter.STATE_OFF
                     || state == BluetoothAdapter.STATE_TURNING_OFF) {
                retry("Waiting for phone Bluetooth");
            }
        }
    };

    /**
     * Main scheduler. It checks timeouts, prunes, picks one frame, and starts at most one GATT
     * operation per run, then reschedules itself.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // A tick from an old instance stops here and is not rescheduled.
            if (instance != BridgeService.this) return;
            long now = SystemClock.elapsedRealtime();
            // Timeouts apply only while a GATT object exists: 20 s for the whole setup sequence,
            // 10 s for a single read or write.
            if (gatt != null && ((!ready && now - operationStarted > 20000)
                    || (busy && now - operationStarted > 10000))) {
                retry("Bluetooth timed out; reconnecting");
            }
            if (ready && !busy) {
                long currentSeconds = System.currentTimeMillis() / 1000;
                // Drops type-70 finder requests that FinderWire no longer considers fresh at the
                // current wall-clock second.
                queue.removeIf(frame -> FinderWire.request(frame, 70)
                    && !FinderWire.fresh(frame, currentSeconds));
                if (calendarConfigDirty && !pagerSleeping) {
                    // 8-byte revision frame: header bytes, then the revision as a little-endian
                    // int at offset 4. For example, revision 7 fills bytes 4 to 7 with 07 00 00
                    // 00.
                    byte[] revision = new byte[]{'T', '9', 1, 25, 0, 0, 0, 0};
                    ByteBuffer.wrap(revision).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(4, CalendarBridge.preferences(BridgeService.this).getInt("revision", 0));
                    enqueue(revision);
                    calendarConfigDirty = false;
                }
                // A current-call frame whose byte 8 is zero is offered again on every tick.
                // enqueue keeps only the newest header-33 frame, so this does not pile up.
                byte[] currentCall = IncomingCallReceiver.current(BridgeService.this);
                if (currentCall != null && currentCall[8] == 0) enqueue(currentCall);
                // Removes head frames that are no longer wanted: header-33 frames that
                // IncomingCallReceiver rejects, and active-notification frames whose ids the
                // listener no longer accepts, or all of them when there is no listener.
                while (!queue.isEmpty()
                        && ((Protocol.header(queue.peek(), 33)
                             && !IncomingCallReceiver.eligible(queue.peek()))
                        || (Protocol.activeNotification(queue.peek())
                            && (MessagesListener.instance == null
                                || !MessagesListener.instance.eligible(
                                    Protocol.integer(queue.peek(), 4),
                                    Protocol.integer(queue.peek(), 8)))))) {
                    queue.remove();
                }
                // Tracked deliveries are considered only when the ordinary queue is empty, so next
                // may be null.
                byte[] next = queue.isEmpty() ? nextDelivery(now) : queue.peek();
                // Pending update frames go first unless a call or priority result is waiting.
                boolean nextIsOta = !otaQueue.isEmpty()
                    && !Protocol.header(next, 33)
                    && !Protocol.priorityResult(next);
                if (nextIsOta) next = otaQueue.peek();
                // Runs before any operation so the paused-delivery warning appears or clears even
                // when nothing is sent.
                deliveryStatus(now);
                // Pending update frames always force a write.
                switch (nextIsOta ? PowerPolicy.WRITE : PowerPolicy.operation(
                        pagerSleeping, lastTimeSync, now, clockDirty, outboxPending, next)) {
                    // Reads the outbox. Clearing outboxPending first means a notification arriving
                    // during the read sets it again and causes another read.
                    case PowerPolicy.READ -> {
                        outboxPending = false;
                        busy = true;
                        operationStarted = now;
                        if (!gatt.readCharacteristic(outbox)) {
                            retry("Bluetooth read could not start");
                        }
                    }
                    // Writes the current wall-clock time and the system zone. The write callback
                    // then frees busy like any other write.
                    case PowerPolicy.CLOCK -> {
                        lastTimeSync = now;
                        clockDirty = false;
                        write(CalendarWire.time(System.currentTimeMillis(), ZoneId.systemDefault()));
                    }
                    // Sends either the queue head or an update frame; it stays queued until
                    // onCharacteristicWrite removes it.
                    case PowerPolicy.WRITE -> write(next);
                    default -> { }
                }
            }
            // While not ready the tick polls every 2 s; once ready, tickDelay sets the pace.
            handler.postDelayed(this, ready ? tickDelay(now) : 2000);
        }
    };

    /**
     * GATT callbacks arrive off the main thread. Each one reposts to the handler and ignores
     * objects other than the current gatt, so callbacks from a closed link are dropped.
     */
    private final BluetoothGattCallback callbacks = new BluetoothGattCallback() {
        // The pager changed its service table. Update mode is abandoned, setup state is reset and
        // discovery runs again, so the link goes back through subscription before it is ready.
        @Override public void onServiceChanged(BluetoothGatt changedGatt) {
            handler.post(() -> {
                if (changedGatt != gatt) return;
                if (otaFast) {
                    PagerUpdate.disconnected();
                    applyOtaMode(false);
                    otaQueue.clear();
                }
                setReady(false); busy = subscriptionPending = false;
                outboxPending = false; writing = null; inbox = outbox = null; discovering = true;
                operationStarted = SystemClock.elapsedRealtime();
                status = "Pager services changed; discovering update";
                Log.i("T900Bridge", status);
                if (!changedGatt.discoverServices()) retry("Bluetooth service refresh failed");
            });
        }

        // Failure or disconnect leads to retry. A first connection moves on to the MTU request;
        // later duplicate connected events are ignored because of ready or discovering.
        @Override public void onConnectionStateChange(BluetoothGatt changedGatt,
                int code, int state) {
            handler.post(() -> {
                if (changedGatt != gatt) return;
                if (code != BluetoothGatt.GATT_SUCCESS || state == BluetoothGatt.STATE_DISCONNECTED) {
                    retry("Disconnected; reconnecting");
                } else if (state == BluetoothGatt.STATE_CONNECTED && !ready && !discovering) {
                    operationStarted = SystemClock.elapsedRealtime();
                    // Requests the largest MTU. onMtuChanged then insists on at least 515.
                    if (!changedGatt.requestMtu(517)) retry("MTU request failed");
                }
            });
        }

        // Setup continues only once, and only if the negotiated MTU is at least 515; otherwise the
        // link is retried.
        @Override public void onMtuChanged(BluetoothGatt changedGatt, int mtu, int status) {
            handler.post(() -> {
                if (changedGatt != gatt || ready || discovering) return;
                if (status != BluetoothGatt.GATT_SUCCESS || mtu < 515) {
                    retry("EST900 requires Bluetooth MTU 515 or larger");
                    return;
                }
                discovering = true;
                operationStarted = SystemClock.elapsedRealtime();
                if (!changedGatt.discoverServices()) retry("Service discovery failed");
            });
        }

        // Needs the bridge service with both characteristics and a notification descriptor on the
        // outbox, or the connection is retried with a status naming the missing piece.
        @Override public void onServicesDiscovered(BluetoothGatt changedGatt, int code) {
            handler.post(() -> {
                if (changedGatt != gatt || ready) return;
                BluetoothGattService service = changedGatt.getService(SERVICE);
                if (code != BluetoothGatt.GATT_SUCCESS) {
                    retry("Bluetooth service discovery failed");
                } else if (service == null) {
                    // Logs every service found so the mismatch can be inspected.
                    for (BluetoothGattService item : changedGatt.getServices()) {
                        Log.i("T900Bridge", "Discovered service " + item.getUuid());
                    }
                    retry("SMS service not found. Forget EST900 in Bluetooth settings and pair again.");
                } else {
                    inbox = service.getCharacteristic(INBOX);
                    outbox = service.getCharacteristic(OUTBOX);
                    if (inbox == null || outbox == null) {
                        retry("EST900 bridge service incomplete");
                        return;
                    }
                    // Client Characteristic Configuration descriptor, the standard switch that
                    // turns notifications on at the remote side.
                    BluetoothGattDescriptor enable = outbox.getDescriptor(
                        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    Log.i("T900Bridge", "Outbox properties=" + outbox.getProperties()
                        + " descriptors=" + outbox.getDescriptors().size());
                    // setCharacteristicNotification only enables local delivery; the descriptor
                    // write below is what tells the pager to send notifications.
                    if (enable == null
                            || !changedGatt.setCharacteristicNotification(outbox, true)) {
                        retry("Update pager firmware for event-driven Bluetooth");
                        return;
                    }
                    // Marks busy so the tick starts nothing while the subscription write is in
                    // flight; the 10 s busy timeout covers it.
                    subscriptionPending = busy = true;
                    operationStarted = SystemClock.elapsedRealtime();
                    // Uses the form that returns a status code; anything other than success means
                    // the write never started.
                    if (changedGatt.writeDescriptor(enable,
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                            != BluetoothGatt.GATT_SUCCESS) {
                        retry("Bluetooth subscription failed");
                    }
                }
            });
        }

        // Completes setup: the link becomes ready, outboxPending forces an immediate read, and
        // state that depends on the pager is rebuilt.
        @Override public void onDescriptorWrite(BluetoothGatt changedGatt,
                BluetoothGattDescriptor descriptor, int code) {
            handler.post(() -> {
                if (changedGatt != gatt || !subscriptionPending) return;
                if (code != BluetoothGatt.GATT_SUCCESS) {
                    retry("Bluetooth subscription failed");
                    return;
                }
                subscriptionPending = false;
                // outboxPending makes the first tick read whatever the pager queued while
                // disconnected.
                setReady(true); busy = false; outboxPending = true;
                reconnectDelay = 2000;
                status = "Connected to EST900";
                // Lets the delivery tracker offer pending messages again on the new link.
                deliveries.reconnected();
                deliveryWarning = false;
                // An ongoing call is offered at once, ahead of the other queued frames.
                byte[] call = IncomingCallReceiver.current(BridgeService.this);
                if (call != null) enqueue(call);
                handler.removeCallbacks(reconnect);
                // Removing before posting keeps exactly one tick scheduled.
                handler.removeCallbacks(tick);
                handler.post(tick);
                // 4-byte frame with no payload, queued after any call frame.
                byte[] info = {'T', '9', 1, 4};
                enqueue(info);
                // Bumping the revision makes the next awake tick send a fresh calendar revision
                // frame to the newly connected pager.
                CalendarBridge.preferences(BridgeService.this).edit()
                    .putInt("revision", CalendarBridge.preferences(BridgeService.this)
                        .getInt("revision", 0) + 1).commit();
                calendarSettingsChanged();
                // Replays current notifications so the pager's view matches the phone after a
                // reconnect.
                if (MessagesListener.instance != null) MessagesListener.instance.replay();
                // Clears the sent keys and drops queued read updates, then queues every pending
                // one again, so nothing is lost or duplicated across the reconnect.
                readSyncSent.clear();
                queue.removeIf(Protocol::readUpdate);
                flushReadSync();
                ReadSync.get(BridgeService.this).refresh();
            });
        }

        // A notification carries data in two ways. A 24-byte header-63 value goes straight to
        // PagerUpdate; any other value only updates the sleep state and schedules a read of the
        // outbox.
        @Override public void onCharacteristicChanged(BluetoothGatt changedGatt,
                BluetoothGattCharacteristic characteristic, byte[] value) {
            handler.post(() -> {
                if (changedGatt == gatt && characteristic == outbox) {
                    if (Protocol.header(value, 63)
                            && value.length == 24) {
                        PagerUpdate.frame(BridgeService.this, value);
                        return;
                    }
                    // Reposting the tick at once makes the next run choose READ, because
                    // outboxPending is now set.
                    pagerSleeping = PowerPolicy.sleeping(value, pagerSleeping);
                    outboxPending = true;
                    handler.removeCallbacks(tick);
                    handler.post(tick);
                }
            });
        }

        // A successful write releases busy and, if a frame was in flight, removes that exact array
        // from both queues and reports it to the delivery tracker.
        @Override public void onCharacteristicWrite(BluetoothGatt changedGatt,
                BluetoothGattCharacteristic characteristic, int code) {
            handler.post(() -> {
                if (changedGatt != gatt) return;
                if (code != BluetoothGatt.GATT_SUCCESS) {
                    retry("Bluetooth write failed; check pairing PIN");
                    return;
                }
                if (writing != null) {
                    if (Protocol.header(writing, 50)
                            || Protocol.header(writing, 54)) {
                        // Traces header-50 and header-54 writes with the time since the write
                        // started.
                        EspNet.trace("BLE write done type=" + writing[3]
                            + " id=" + Protocol.integer(writing, 4)
                            + " ms=" + (SystemClock.elapsedRealtime() - operationStarted));
                    }
                    deliveries.written(writing, SystemClock.elapsedRealtime());
                    // Tracked frames and frames of types 0x3c to 0x3e set outboxPending, so the
                    // pager's reply is read promptly.
                    if (MessageDelivery.tracks(writing)
                            || (writing.length >= 4 && writing[3] >= 0x3c && writing[3] <= 0x3e)) {
                        outboxPending = true;
                    }
                    // ArrayDeque.remove compares with equals, and arrays compare by identity, so
                    // only this instance is removed, even if an equal copy is queued.
                    queue.remove(writing);
                    otaQueue.remove(writing);
                }
                writing = null;
                busy = false;
                // Tops up read-sync frames now that one queue slot may be free.
                flushReadSync();
                handler.removeCallbacks(tick);
                // In fast mode the next update frame goes out right away; otherwise the normal
                // tick delay applies.
                handler.postDelayed(tick, otaFast ? 0 : tickDelay(SystemClock.elapsedRealtime()));
            });
        }

        // Dispatches a read value by header and length. Each branch handles one frame kind and
        // most set outboxPending and repost the tick, because the pager may hold more frames.
        @Override public void onCharacteristicRead(BluetoothGatt changedGatt,
                BluetoothGattCharacteristic characteristic, byte[] value, int code) {
            handler.post(() -> {
                if (changedGatt != gatt) return;
                if (code != BluetoothGatt.GATT_SUCCESS) {
                    retry("Bluetooth read failed; check pairing PIN");
                    return;
                }
                busy = false;
                if (otaFast) {
                    handler.removeCallbacks(tick);
                    handler.post(tick);
                }
                // A type-72 finder request is answered by DeviceFinder, and the answer goes to the
                // head of the queue.
                if (FinderWire.request(value, 72)) {
                    queue.addFirst(DeviceFinder.receive(BridgeService.this, value));
                    outboxPending = true;
                    handler.removeCallbacks(tick);
                    handler.post(tick);
                    return;
                }
                if (FinderWire.result(value, 71)) {
                    DeviceFinder.result(value);
                    outboxPending = true;
                    handler.removeCallbacks(tick);
                    handler.post(tick);
                    return;
                }
                // Update frames read from the outbox go to PagerUpdate, like the 24-byte ones
                // received by notification.
                if (Protocol.header(value, 63)) {
                    PagerUpdate.frame(BridgeService.this, value);
                    outboxPending = true;
                    handler.removeCallbacks(tick);
                    handler.post(tick);
                    return;
                }
                // Frames for chatBridge carry the pager's Bluetooth address along.
                if (Protocol.header(value, 58)) {
                    chatBridge.frame(value, changedGatt.getDevice().getAddress());
                    outboxPending = true;
                    handler.removeCallbacks(tick);
                    handler.post(tick);
                    return;
                }
                if (Protocol.header(value, 49)) {
                    EspNet.get(BridgeService.this).peerFrame(value);
                    outboxPending = true;
                    handler.removeCallbacks(tick);
                    handler.post(tick);
                    return;
                }
                // A 25-byte header-48 value goes to EspNet and returns without rescheduling the
                // tick or setting outboxPending.
                if (Protocol.header(value, 48)
                        && value.length == 25) {
                    EspNet.provisionResult(BridgeService.this, value);
                    return;
                }
                // A 13-byte header-40 value with flag byte 12 equal to 0 or 1. When the flag is 1,
                // the read-sync entry keyed by the ints at offsets 4 and 8 is acknowledged.
                if (Protocol.header(value, 40)
                        && value.length == 13
                        && value[12] <= 1 && value[12] >= 0) {
                    EspNet.received(BridgeService.this, value);
                    if (value[12] == 1) {
                        ReadSync.get(BridgeService.this).acknowledge(
                            Protocol.integer(value, 4), Protocol.integer(value, 8));
                    }
                    outboxPending = true;
                    handler.removeCallbacks(tick);
                    handler.post(tick);
                    return;
                }
                // Same shape as header 40, but the int at offset 8 must equal CALL_TOKEN, and only
                // the id at offset 4 is acknowledged.
                if (Protocol.header(value, 42)
                        && value.length == 13
                        && Protocol.integer(value, 8) == Protocol.CALL_TOKEN
                        && value[12] <= 1 && value[12] >= 0) {
                    EspNet.received(BridgeService.this, value);
                    if (value[12] == 1) {
                        ReadSync.get(BridgeService.this).acknowledgeCall(
                            Protocol.integer(value, 4));
                    }
                    outboxPending = true;
                    handler.removeCallbacks(tick);
                    handler.post(tick);
                    return;
                }
                // A 12-byte decline request with non-zero request and target ints. It also marks
                // the pager awake, and the type-37 answer goes to the head of the queue.
                if (Protocol.header(value, 36)
                        && value.length == 12
                            && Protocol.integer(value, 4) != 0
                            && Protocol.integer(value, 8) != 0) {
                    pagerSleeping = false;
                    int request = Protocol.integer(value, 4);
                    // A resent request skips the decline. For example, request 17 seen twice
                    // declines once, and both times it answers with the cached result.
                    if (request != lastDeclineRequest) {
                        lastDeclineRequest = request;
                        lastDeclineResult = IncomingCallReceiver.decline(BridgeService.this,
                            Protocol.integer(value, 8));
                    }
                    byte[] response = Protocol.result(request, lastDeclineResult);
                    response[3] = 37;
                    queue.addFirst(response);
                    handler.removeCallbacks(tick);
                    handler.post(tick);
                    return;
                }
                // Mute works like decline, answering with type 35, but it does not change the
                // sleep state or repost the tick.
                if (Protocol.header(value, 34)
                        && value.length == 12
                            && Protocol.integer(value, 4) != 0
                            && Protocol.integer(value, 8) != 0) {
                    int request = Protocol.integer(value, 4);
                    if (request != lastMuteRequest) {
                        lastMuteRequest = request;
                        lastMuteResult = IncomingCallReceiver.silence(BridgeService.this,
                            Protocol.integer(value, 8));
                    }
                    byte[] response = Protocol.result(request, lastMuteResult);
                    response[3] = 35;
                    queue.addFirst(response);
                    if (!lastMuteResult) {
                        status = "Per-call silence requires phone-app integration; SMS remains available";
                    }
                    return;
                }
                // A 5-byte power frame whose byte 4 is 0 or 1 only updates the sleep state.
                if (Protocol.header(value, 28)
                        && value.length == 5
                        && (value[4] == 0 || value[4] == 1)) {
                    pagerSleeping = PowerPolicy.sleeping(value, pagerSleeping);
                    return;
                }
                // A delivery receipt clears the tracked frame. When byte 12 is 1, the listener is
                // told the ids at offsets 4 and 8 were delivered.
                if (MessageDelivery.receipt(value)) {
                    EspNet.received(BridgeService.this, value);
                    deliveries.acknowledge(value);
                    if (value[12] == 1 && MessagesListener.instance != null) {
                        MessagesListener.instance.delivered(
                            Protocol.integer(value, 4), Protocol.integer(value, 8));
                    }
                    deliveryStatus(SystemClock.elapsedRealtime());
                    outboxPending = true;
                    handler.removeCallbacks(tick);
                    handler.post(tick);
                    return;
                }
                // A calendar day request needs a non-zero id, a date CalendarWire accepts, and an
                // id different from the last one. It drops queued day frames of types 19 to 21,
                // except the one in flight, before building the new day.
                if (Protocol.header(value, 18) && value.length == 12) {
                    int request = Protocol.integer(value, 4), date = Protocol.integer(value, 8);
                    if (request == 0 || CalendarWire.date(date) == null
                            || request == lastCalendarRequest) return;
                    lastCalendarRequest = request;
                    queue.removeIf(frame -> frame != writing && (
                        Protocol.header(frame, 19)
                            || Protocol.header(frame, 20)
                            || Protocol.header(frame, 21)));
                    calendarWorker.execute(() -> {
                        List<byte[]> day = CalendarBridge.day(BridgeService.this, request, date);
                        // The day is queued only if it is still the latest request. For example,
                        // if request 5 is superseded by 6 before its lookup ends, the day for 5 is
                        // discarded.
                        handler.post(() -> {
                            if (instance == BridgeService.this && request == lastCalendarRequest)
                                calendarBatch(day, request);
                        });
                    });
                } else if (Protocol.header(value, 23)) {
                    CalendarWire.TaskRequest task = CalendarWire.task(value);
                    if (task == null || task.id == lastTaskRequest) return;
                    lastTaskRequest = task.id;
                    calendarWorker.execute(() -> {
                        // A result of 0 means created and 1 means authorisation is needed.
                        int result = GoogleTasks.insert(BridgeService.this, task);
                        handler.post(() -> {
                            if (instance == BridgeService.this) {
                                queue.addFirst(CalendarWire.result(
                                    task.id, 24, result));
                                status = result == 0 ? "Google Task created"
                                    : result == 1 ? "Authorize Google Tasks on phone"
                                        : "Google Task status unavailable";
                            }
                        });
                    });
                } else if (Protocol.header(value, 9)
                        && value.length == 8) {
                    int request = Protocol.integer(value, 4);
                    if (request == 0 || request == lastFavoritesRequest) return;
                    lastFavoritesRequest = request;
                    List<byte[]> favorites = FavoriteContacts.frames(BridgeService.this, request);
                    // All or nothing. For example, 180 queued plus 20 favorites makes 200, over
                    // 192, so only a failure marker (12, 0) is queued.
                    if (queue.size() + favorites.size() > 192) {
                        queue.addFirst(Protocol.favoritesMarker(
                            request, 12, 0));
                        status = "Favorites sync queue full; try again";
                        return;
                    }
                    // Pushing in reverse keeps the list order at the head: a, b, c are pushed as
                    // c, b, a and sent as a, b, c.
                    for (int index = favorites.size() - 1; index >= 0; index--)
                        queue.addFirst(favorites.get(index));
                } else if ((Protocol.header(value, 2)
                        || Protocol.header(value, 6)
                        || Protocol.header(value, 16)
                        || Protocol.header(value, 27)
                        || Protocol.groupReply(value))
                        && value.length >= 17
                        && value.length <= 416
                    || Protocol.header(value, 13)
                        && NewSmsRequest.decode(value) != null) {
                    // Header-6 and header-13 requests skip the SMS fallback check in the status
                    // chain below.
                    boolean newSms = Protocol.header(value, 6)
                        || Protocol.header(value, 13);
                    boolean sent = PhoneReplies.send(BridgeService.this, value);
                    // Group replies answer with a group result; all others answer with a plain
                    // result keyed by the request id at offset 4.
                    byte[] result = Protocol.groupReply(value)
                        ? Protocol.groupResult(Protocol.integer(value, 4), sent)
                        : Protocol.result(Protocol.integer(value, 4), sent);
                    queue.addFirst(result);
                    // The first matching case sets the status. A failed plain reply reports a
                    // missing fallback number only when SmsStore has none for the ids at offsets 8
                    // and 12.
                    if (sent) status = "Message accepted by phone";
                    else if (Protocol.groupReply(value))
                        status = "Reply Unavailable";
                    else if (Protocol.header(value, 27))
                        status = "Instagram reply unavailable or failed";
                    else if (Protocol.header(value, 16))
                        status = "Messenger reply unavailable or failed";
                    else if (!newSms && !SmsStore.get(BridgeService.this)
                            .canFallback(Protocol.integer(value, 8),
                                Protocol.integer(value, 12)))
                        status = "Reply failed; SMS fallback recipient number is unavailable";
                }
            });
        }
    };

    /**
     * Becomes the live instance, enters the foreground before any connection starts, registers for
     * Bluetooth and clock broadcasts, and starts calendar observation if permitted.
     */
    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        DeviceFinder.initialize(this);
        BridgeNotification.createChannel(this);
        if (EspNet.enabled(this)) EspNet.get(this);
        // API 34 and later require the foreground service type to be stated.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(1, BridgeNotification.build(this, false),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
        } else {
            startForeground(1, BridgeNotification.build(this, false));
        }
        // Bluetooth adapter state is a system broadcast, so the receiver is exported to receive
        // it.
        registerReceiver(bluetoothChanges,
            new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
            Context.RECEIVER_EXPORTED);
        IntentFilter clockFilter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        clockFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        clockFilter.addAction(Intent.ACTION_DATE_CHANGED);
        registerReceiver(clockChanges, clockFilter, Context.RECEIVER_NOT_EXPORTED);
        IncomingCallReceiver.baseline(this);
        observeCalendars();
        ReadSync.get(this).refresh();
    }

    /**
     * Handles a finder stop, an optional new device address, and starting the connect and tick
     * loop once. It stops itself when neither auto connection nor EspNet is enabled.
     */
    @Override public int onStartCommand(Intent intent, int flags, int id) {
        if (intent != null && DeviceFinder.STOP.equals(intent.getAction())) {
            DeviceFinder.stopPhone();
            return START_STICKY;
        }
        // A newly selected address is saved before anything else. If it differs from the current
        // one, the old link and its tracked deliveries are dropped.
        if (intent != null && intent.hasExtra("address")) {
            String selected = intent.getStringExtra("address");
            if (!AutoConnection.remember(this, selected)) {
                status = "Could not save the selected EST900";
                stopSelf();
                return START_NOT_STICKY;
            }
            if (!selected.equals(address)) {
                close(); deliveries.clear(); handler.removeCallbacks(reconnect); address = selected;
            }
        }
        if (!AutoConnection.enabled(this) && !EspNet.enabled(this)) { stopSelf(); return START_NOT_STICKY; }
        // The saved address is always reread, so a connect uses the stored value even without an
        // extra.
        address = AutoConnection.address(this);
        // The loop starts once. Later starts only reconnect when no link is open, cancelling any
        // delayed reconnect first.
        if (!loopStarted) {
            loopStarted = true;
            connect();
            handler.post(tick);
        } else if (gatt == null) {
            handler.removeCallbacks(reconnect);
            connect();
        }
        return START_STICKY;
    }

    /**
     * Routes one outgoing frame. Tracked frames go to deliveries, header-33 frames replace older
     * ones at the head, repeated incoming-message frames are dropped, and the rest join the tail
     * if there is room.
     */
    void enqueue(byte[] frame) {
        if (frame == null) return;
        // EspNet sees every non-null frame before any dedupe or capacity check.
        EspNet.offer(this, frame);
        if (MessageDelivery.tracks(frame)) {
            // When deliveries is full, ineligible entries are pruned once and the offer retried
            // before the frame is given up with a status message.
            if (!deliveries.offer(frame)) {
                pruneDeliveries();
                if (!deliveries.offer(frame)) status = "Pending message queue full; reconnect to replay active notifications";
            }
            return;
        }
        pagerSleeping = PowerPolicy.sleeping(frame, pagerSleeping);
        if (Protocol.header(frame, 33)) {
            // Only the latest incoming-call frame is kept, ahead of everything else.
            queue.removeIf(item -> item != writing
                && Protocol.header(item, 33));
            queue.addFirst(frame);
            return;
        }
        // An incoming-message frame with the same type and the same id at offset 4 as one already
        // queued is dropped.
        for (byte[] existing : queue) {
            if (Protocol.incomingMessage(existing)
                    && existing[3] == frame[3]
                    && Protocol.integer(existing, 4) == Protocol.integer(frame, 4)) {
                return;
            }
        }
        if (queue.size() >= 192) {
            status = "Bridge queue full; reconnect to replay messages";
            return;
        }
        queue.add(frame);
    }

    /**
     * Runs on the handler. Stale finder requests are discarded, any queued request with the same
     * id is replaced except the in-flight one, and the frame goes to the head with an immediate
     * read scheduled.
     */
    void finderFrame(byte[] frame) {
        handler.post(() -> {
        if (instance != this || !ready) return;
        if (FinderWire.request(frame, 70)
                && !FinderWire.fresh(frame, System.currentTimeMillis() / 1000)) return;
        queue.removeIf(item -> item != writing && FinderWire.request(item, 70)
            && Protocol.integer(item, 4) == Protocol.integer(frame, 4));
        queue.addFirst(frame);
        outboxPending = true;
        handler.removeCallbacks(tick);
        handler.post(tick);
        });
    }

    /**
     * Thread-safe entry point: the frame is queued on the handler, and the tick is kicked only if
     * no operation is in flight.
     */
    void postMessage(byte[] frame) {
        handler.post(() -> {
            if (instance != this) return;
            enqueue(frame);
            if (ready && !busy) {
                handler.removeCallbacks(tick);
                handler.post(tick);
            }
        });
    }

    void otaFrame(byte[] frame) { otaBatch(new byte[][] { frame }); }

    /**
     * Adds update frames that are not already pending. If the queue would grow past 16, the link
     * is retried instead; frames added before that point stay until close clears otaQueue.
     */
    void otaBatch(byte[][] frames) {
        handler.post(() -> {
            if (instance != this || !ready) return;
            for (byte[] frame : frames) {
                boolean duplicate = false;
                for (byte[] pending : otaQueue) if (Arrays.equals(pending, frame)) duplicate = true;
                if (duplicate) continue;
                if (otaQueue.size() >= 16) { retry("Bluetooth update queue stalled; reconnect and retry"); return; }
                otaQueue.addLast(frame);
            }
            if (!busy) { handler.removeCallbacks(tick); handler.post(tick); }
        });
    }

    /**
     * Switches fast mode on the handler and reruns the tick so the new delay applies at once.
     */
    void otaMode(boolean enabled) {
        handler.post(() -> {
            if (instance != this) return;
            applyOtaMode(enabled);
            handler.removeCallbacks(tick);
            handler.post(tick);
        });
    }
    /**
     * Streaming needs the inbox characteristic to support write without response.
     */
    boolean otaStreamingAvailable() {
        return ready && inbox != null
            && (inbox.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
    }
    /**
     * Only turning it on is handled, and only in fast mode while ready; a SecurityException leaves
     * the boost flag unchanged.
     */
    void otaTransferPriority(boolean enabled) {
        handler.post(() -> {
            if (instance != this || !ready || !otaFast || !enabled) return;
            try { otaBoostRequested = gatt.requestConnectionPriority(
                    BluetoothGatt.CONNECTION_PRIORITY_HIGH); }
            catch (SecurityException ignored) { }
        });
    }
    /**
     * Entering fast mode holds a partial wake lock for up to 600 000 ms. It is not reference
     * counted, so one release frees it however often it was acquired.
     */
    private void applyOtaMode(boolean enabled) {
        boolean previous = otaFast;
        otaFast = enabled;
        if (enabled) {
            if (otaWakeLock == null) {
                otaWakeLock = getSystemService(PowerManager.class).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "EST900:PagerUpdate");
                otaWakeLock.setReferenceCounted(false);
            }
            if (!otaWakeLock.isHeld()) otaWakeLock.acquire(600_000);
        } else {
            if (otaWakeLock != null && otaWakeLock.isHeld()) otaWakeLock.release();
            // Leaving fast mode keeps only the in-flight frame and 9-byte header-62 frames whose
            // byte 8 is 4 or 5 (PagerUpdate's final results, queued just before it leaves).
            otaQueue.removeIf(frame -> frame != writing
                && (!Protocol.header(frame, 62)
                || frame.length != 9 || frame[8] != 4 && frame[8] != 5));
        }
        // The priority is restored only when fast mode actually ends and a boost was requested:
        // low power if the pager sleeps, balanced otherwise.
        if (!enabled && previous && otaBoostRequested) {
            if (gatt != null) try { gatt.requestConnectionPriority(
                    pagerSleeping ? BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER
                                  : BluetoothGatt.CONNECTION_PRIORITY_BALANCED); }
                catch (SecurityException ignored) { }
            otaBoostRequested = false;
        }
    }

    /**
     * Accepts the whole batch or none of it, keeping the queue within 192. It does not post to the
     * handler; it changes queue on the calling thread.
     */
    void peerBatch(List<byte[]> frames) {
        if (instance != this || !ready || queue.size() + frames.size() > 192) {
            EspNet.trace("BLE batch deferred ready=" + ready
                + " queue=" + queue.size());
            return;
        }
        EspNet.trace("BLE batch accepted fragments=" + frames.size()
            + " queueBefore=" + queue.size() + " sleeping=" + pagerSleeping);
        for (byte[] frame : frames) queue.addLast(frame);
        if (!busy) { handler.removeCallbacks(tick); handler.post(tick); }
    }

    /**
     * False when no listener exists, so tracked frames are never sent without one.
     */
    private boolean eligibleDelivery(byte[] frame) {
        MessagesListener listener = MessagesListener.instance;
        return listener != null && listener.eligible(
            Protocol.integer(frame, 4), Protocol.integer(frame, 8));
    }

    /**
     * Without a listener nothing is pruned, since eligibility cannot be checked.
     */
    private void pruneDeliveries() {
        if (MessagesListener.instance != null)
            deliveries.removeIf(item -> !eligibleDelivery(item));
    }

    /**
     * EspNet reconciles on the caller's thread; pruning and the tick kick happen on the handler.
     */
    void notificationsChanged() {
        EspNet.reconcile(this);
        handler.post(() -> {
            if (instance != this) return;
            pruneDeliveries();
            if (ready && !busy) {
                handler.removeCallbacks(tick);
                handler.post(tick);
            }
        });
    }

    /**
     * Returns the next due tracked frame, removing ineligible ones as it goes. It returns null
     * when nothing is due or there is no listener.
     */
    private byte[] nextDelivery(long now) {
        if (MessagesListener.instance == null) return null;
        while (true) {
            byte[] frame = deliveries.next(now);
            if (frame == null || eligibleDelivery(frame)) return frame;
            deliveries.remove(frame);
        }
    }

    /**
     * Acts only on changes: entering the paused state sets the warning once. Leaving it restores
     * the connected text, but only if the warning is still what status shows.
     */
    private void deliveryStatus(long now) {
        boolean warning = deliveries.paused(now);
        if (warning && !deliveryWarning) status = DELIVERY_WARNING;
        else if (!warning && deliveryWarning && DELIVERY_WARNING.equals(status))
            status = "Connected to EST900";
        deliveryWarning = warning;
    }

    /**
     * Update work polls every 20 ms. Otherwise PowerPolicy chooses from sleep state and pending
     * work, and deliveries may shorten the delay when a listener exists.
     */
    private int tickDelay(long now) {
        if (otaFast || !otaQueue.isEmpty()) return 20;
        int delay = PowerPolicy.tick(pagerSleeping, !queue.isEmpty() || outboxPending);
        return MessagesListener.instance == null ? delay : deliveries.delay(now, delay);
    }

    /**
     * Replaces queued read updates other than the in-flight one with the current pending set,
     * forgetting their keys so they can be queued again.
     */
    void readSyncChanged() {
        handler.post(() -> {
            if (instance != this) return;
            queue.removeIf(frame -> {
                if (frame == writing || !Protocol.readUpdate(frame)) return false;
                readSyncSent.remove(Protocol.readKey(frame));
                return true;
            });
            flushReadSync();
            if (ready && !busy) { handler.removeCallbacks(tick); handler.post(tick); }
        });
    }

    /**
     * Queues each pending read update whose key is new, stopping at 160 queued frames to leave
     * room for other traffic. Skipped ones are tried again on the next flush.
     */
    private void flushReadSync() {
        if (!ready) return;
        for (byte[] frame : ReadSync.get(this).pending()) {
            if (queue.size() >= 160) return;
            String key = Protocol.readKey(frame);
            if (readSyncSent.add(key)) queue.add(frame);
        }
    }

    /**
     * Registers for event and calendar changes once READ_CALENDAR is granted. It is called again
     * on each settings change, so a permission granted later still takes effect.
     */
    private void observeCalendars() {
        if (!observingCalendar && checkSelfPermission(Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED) {
            getContentResolver().registerContentObserver(
                CalendarContract.Events.CONTENT_URI, true, calendarChanges);
            getContentResolver().registerContentObserver(
                CalendarContract.Calendars.CONTENT_URI, true, calendarChanges);
            observingCalendar = true;
        }
    }

    /**
     * Also marks the clock dirty, so the pager gets the time again after calendar settings change.
     */
    void calendarSettingsChanged() {
        handler.post(() -> {
            observeCalendars();
            clockDirty = true;
            calendarConfigDirty = true;
            if (MessagesListener.instance != null)
                MessagesListener.instance.refreshCalendar();
        });
    }

    /**
     * Called on the handler once a worker lookup finishes. For example, 185 queued plus 10 day
     * frames makes 195, over 192, so only the failure result is queued.
     */
    private void calendarBatch(List<byte[]> frames, int request) {
        // A day is queued whole or replaced by a failure result with type 21 and STATUS_ERROR.
        // Reverse pushes keep its order at the head.
        if (queue.size() + frames.size() > 192) {
            queue.addFirst(CalendarWire.result(request, 21, CalendarBridge.STATUS_ERROR));
            status = "Calendar queue full; retry";
            return;
        }
        for (int index = frames.size() - 1; index >= 0; index--)
            queue.addFirst(frames.get(index));
    }

    /**
     * Opens one link at a time. It does nothing without auto connection, without an address, or
     * while a GATT object exists; Bluetooth being off or an unbonded device leads to retry.
     */
    private void connect() {
        if (!AutoConnection.enabled(this) || address == null || gatt != null) return;
        try {
            BluetoothAdapter adapter = getSystemService(BluetoothManager.class).getAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                retry("Waiting for phone Bluetooth");
                return;
            }
            BluetoothDevice device = adapter.getRemoteDevice(address);
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                retry("Pair the saved EST900 in Bluetooth settings");
                return;
            }
            status = "Connecting automatically to EST900";
            // A direct connection, not auto-connect, over LE. The setup timeout is counted from
            // here.
            gatt = device.connectGatt(this, false, callbacks, BluetoothDevice.TRANSPORT_LE);
            operationStarted = SystemClock.elapsedRealtime();
            if (gatt == null) retry("Waiting for EST900");
        } catch (SecurityException e) {
            retry("Grant Nearby devices permission");
        }
    }
    /**
     * The notification is refreshed only on an actual change, and only for the live instance.
     */
    private void setReady(boolean value) {
        if (ready == value) return;
        ready = value;
        if (instance == this) BridgeNotification.update(this, value);
    }

    /**
     * Ends update mode and resets all per-link state, dropping read updates so flushReadSync can
     * queue them again. Ordinary queued frames and deliveries are kept for the next link.
     */
    private void close() {
        PagerUpdate.disconnected();
        applyOtaMode(false);
        otaQueue.clear();
        setReady(false); discovering = busy = subscriptionPending = outboxPending = pagerSleeping = false; lastTimeSync = 0; outbox = null; inbox = null; writing = null; readSyncSent.clear();
        queue.removeIf(Protocol::readUpdate);
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    /**
     * Closes the link and schedules one reconnect at the current delay, then advances the delay
     * for the next failure. Auto connection being off leaves only the close.
     */
    private void retry(String reason) {
        status = reason;
        Log.i("T900Bridge", reason);
        close();
        handler.removeCallbacks(reconnect);
        if (AutoConnection.enabled(this)) handler.postDelayed(reconnect, reconnectDelay);
        reconnectDelay = ConnectionPolicy.nextDelay(reconnectDelay);
    }

    /**
     * Marks the frame in flight before the write starts, so the callback and pruning know which
     * frame it is.
     */
    private void write(byte[] value) {
        busy = true;
        writing = value;
        operationStarted = SystemClock.elapsedRealtime();
        if (Protocol.header(value, 50)
                || Protocol.header(value, 54)) {
            // Traces header-50 and header-54 writes with the little-endian 16-bit offset in bytes
            // 10 and 11.
            EspNet.trace("BLE write start type=" + value[3] + " id="
                + Protocol.integer(value, 4) + " offset="
                + ((value[10] & 0xff) | ((value[11] & 0xff) << 8)));
        }
        deliveries.started(value);
        // Header-64 frames are written without response; all others wait for the write callback.
        int type = Protocol.header(value, 64)
            ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        if (gatt.writeCharacteristic(inbox, value, type)
                != BluetoothGatt.GATT_SUCCESS) {
            retry("Bluetooth write could not start");
        }
    }

    /**
     * Clears instance first so pending runnables and GATT callbacks stop acting, then removes
     * every posted callback, unregisters observers and receivers, and closes the link.
     */
    @Override public void onDestroy() {
        DeviceFinder.stopPhone();
        instance = null;
        handler.removeCallbacksAndMessages(null);
        getContentResolver().unregisterContentObserver(calendarChanges);
        unregisterReceiver(bluetoothChanges);
        unregisterReceiver(clockChanges);
        calendarWorker.shutdown();
        close();
        stopForeground(STOP_FOREGROUND_REMOVE);
        status = AutoConnection.enabled(this)
            ? "Automatic connection waiting to resume" : "Automatic connection paused";
        super.onDestroy();
    }

    /**
     * Returning null means clients cannot bind; the service is only started.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
