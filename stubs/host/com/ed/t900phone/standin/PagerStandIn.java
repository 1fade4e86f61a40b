// Stand-in for the EST900 pager, played through Robolectric's Bluetooth shadows: a bonded device
// named "Meshtastic …" whose GATT service d8d90001-… has the INBOX (…0002, written by the phone),
// the OUTBOX (…0003, read and notified) and its 0x2902 descriptor. Every connectGatt the app makes
// to it connects at once (MTU, discovery, subscription and writes complete through the shadows);
// it records the frames the phone writes and serves the frames a test queues on the OUTBOX
// (notify, then answer the read).
//
// The app reposts every Bluetooth callback to a main-thread Handler and paces its queue with
// delayed ticks (400 ms apart), so after each action a test must run the main looper:
// shadowOf(Looper.getMainLooper()).idle() for what is due now, idleFor(Duration) to let ticks,
// writes, reads and reconnect backoff run.
package com.ed.t900phone.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public final class PagerStandIn {
    private static final UUID SERVICE = UUID.fromString("d8d90001-6ba1-461f-9fa8-5dcae273eafd");
    private static final UUID INBOX = UUID.fromString("d8d90002-6ba1-461f-9fa8-5dcae273eafd");
    private static final UUID OUTBOX = UUID.fromString("d8d90003-6ba1-461f-9fa8-5dcae273eafd");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Message frames the pager acknowledges with receipt 14 (Protocol message builders, 38 wrapper). */
    private static final Set<Integer> MESSAGES = Set.of(1, 7, 8, 15, 22, 26, 29, 38);

    private final String address;
    private final BluetoothGattService service =
        new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic inbox = new BluetoothGattCharacteristic(INBOX,
        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattCharacteristic outbox = new BluetoothGattCharacteristic(OUTBOX,
        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ);
    private final BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(CCCD,
        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
    /** Frames waiting on the OUTBOX; the head is its current value, an empty OUTBOX reads as 0 bytes. */
    private final ArrayDeque<byte[]> pending = new ArrayDeque<>();
    private final List<byte[]> written = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean subscribed, receipts, inRange = true;

    private PagerStandIn(String address) {
        this.address = address;
        outbox.addDescriptor(cccd);
        service.addCharacteristic(inbox);
        service.addCharacteristic(outbox);
        outbox.setValue(new byte[0]);
    }

    /**
     * Bonds the pager to the phone's adapter (Bluetooth on), grants BLUETOOTH_CONNECT and
     * BLUETOOTH_SCAN, and answers every later connectGatt to it.
     */
    public static PagerStandIn install(Context app, String address, String name) {
        PagerStandIn pager = new PagerStandIn(address);
        Application application = (Application) app.getApplicationContext();
        shadowOf(application).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(adapter).setEnabled(true);
        shadowOf(device).setGattConnectionInterceptor(pager::connected);
        return pager;
    }

    /** Called by the shadow inside connectGatt, before the app holds the new gatt. */
    private void connected(BluetoothGatt created) {
        ShadowBluetoothGatt shadow = shadowOf(created);
        app = shadow.getGattCallback();
        shadow.setGattCallback(relay);
        if (!inRange) {
            relay.onConnectionStateChange(created, 133, BluetoothGatt.STATE_DISCONNECTED);
            return;
        }
        gatt = created;
        subscribed = false;
        // A connected link accepts connection priority requests, as Android's stack does.
        shadow.setRequestConnectionPriorityResult(true);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(outbox);
        shadow.notifyConnection(address);
    }

    /** Sits between the shadow and the app's callback: records writes and advances the OUTBOX. */
    private final BluetoothGattCallback relay = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            app.onConnectionStateChange(g, status, state);
        }
        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }
        @Override public void onServiceChanged(BluetoothGatt g) { app.onServiceChanged(g); }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (g == gatt && d == cccd)
                subscribed = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, d, status);
        }
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] frame = c == inbox ? c.getValue().clone() : null;
            if (frame != null) written.add(frame);
            app.onCharacteristicWrite(g, c, status);
            if (frame != null && receipts && frame.length >= 20 && MESSAGES.contains(frame[3] & 0xff)
                    && integer(frame, 4) != 0 && integer(frame, 8) != 0) {
                byte[] receipt = {'T', '9', 1, 14, 0, 0, 0, 0, 0, 0, 0, 0, 1};
                System.arraycopy(frame, 4, receipt, 4, 8);
                send(receipt);
            }
        }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c,
                byte[] value, int status) {
            // The read took the head frame off the OUTBOX; the next one (or nothing) is served next.
            if (c == outbox && !pending.isEmpty() && pending.peek() == value) pending.remove();
            outbox.setValue(pending.isEmpty() ? new byte[0] : pending.peek());
            app.onCharacteristicRead(g, c, value, status);
        }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c,
                byte[] value) {
            app.onCharacteristicChanged(g, c, value);
        }
    };

    private static int integer(byte[] data, int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8
            | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
    }

    private boolean linked() {
        return gatt != null && !shadowOf(gatt).isClosed() && shadowOf(gatt).isConnected();
    }

    /**
     * The pager puts a frame on its OUTBOX and notifies (when the phone is subscribed); the app then
     * reads it. A 24-byte update frame 63 travels in the notification itself and is not queued.
     * Frames sent while the link is down wait for the read the app makes on reconnecting.
     */
    public void send(byte[] frame) {
        byte[] value = frame.clone();
        boolean inline = value.length == 24 && value[0] == 'T' && value[1] == '9' && value[2] == 1
            && value[3] == 63;
        if (!inline) {
            pending.add(value);
            outbox.setValue(pending.peek());
        }
        if (linked() && subscribed) relay.onCharacteristicChanged(gatt, outbox, value);
    }

    /** Every frame the phone wrote to the INBOX, in order. */
    public List<byte[]> written() { return new ArrayList<>(written); }

    /** The written frames whose type (byte 3) is {@code type}. */
    public List<byte[]> written(int type) {
        List<byte[]> out = new ArrayList<>();
        for (byte[] frame : written) if (frame.length >= 4 && (frame[3] & 0xff) == type) out.add(frame);
        return out;
    }

    public void clearWritten() { written.clear(); }

    /** When on, each message frame written (1/7/8/15/22/26/29, wrapper 38) gets receipt 14 status 1. */
    public void autoReceipts(boolean on) { receipts = on; }

    /** The link goes down (disconnected callback); the app's reconnect finds the pager again. */
    public void drop() {
        if (linked()) shadowOf(gatt).notifyDisconnection(address);
        subscribed = false;
    }

    /** Out of range, every connection attempt fails (status 133, disconnected), so backoff grows. */
    public void inRange(boolean on) { inRange = on; }
}
