// Stands in for the force device: a plain stand-in for the Bluetooth LE peripheral, built on
// Robolectric's Bluetooth shadows. While reachable and not connected it advertises its name to the
// app's LE scans; connectGatt connects it; it offers the command and notify characteristics,
// answers the 0x41 <command> 0x19 frames, announces TC5k;<firmware>;<protocol> once notifications
// are on, and streams the readings it is given as S<number>/ between ISOM! and STOP!.
package com.wellalin.dynamometer.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class ForceDevice {

    private static final UUID SERVICE = UUID.fromString("00005000-0000-1000-8000-00805f9b34fb");
    private static final UUID COMMAND = UUID.fromString("00005a02-0000-1000-8000-00805f9b34fb");
    private static final UUID DATA = UUID.fromString("00005a01-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** One streamed reading per this many ms while streaming. */
    public static final long READING_INTERVAL_MS = 100;
    /** Advertising interval while reachable and not connected. */
    public static final long ADVERTISING_INTERVAL_MS = 500;
    /** GATT_ERROR, what Android reports for a connection attempt that fails. */
    private static final int GATT_ERROR = 133;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothManager manager;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final byte[] scanRecord;
    private final ArrayDeque<Integer> readings = new ArrayDeque<>();
    private final List<String> commands = new ArrayList<>();
    private String firmware = "1.2.3";
    private String protocol = "2";
    private boolean reachable = true;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean connected;
    private boolean notifying;
    private boolean streaming;
    private boolean ticking;
    private int lastReading;
    private int tare;

    private final Runnable advertiser = new Runnable() {
        @Override
        public void run() {
            if (reachable && !connected) {
                for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    cb.onLeScan(device, -60, scanRecord);
                }
            }
            handler.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            ticking = false;
            if (!streaming || readings.isEmpty()) {
                return;
            }
            lastReading = readings.poll();
            send("S" + (lastReading - tare) + "/");
            stream();
        }
    };

    private ForceDevice(Context context, String name, String address) {
        manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Advertising data: flags, then the complete local name.
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        scanRecord = new byte[n.length + 5];
        scanRecord[0] = 2;
        scanRecord[1] = 1;
        scanRecord[2] = 6;
        scanRecord[3] = (byte) (n.length + 1);
        scanRecord[4] = 9;
        System.arraycopy(n, 0, scanRecord, 5, n.length);
        shadowOf(device).setGattConnectionInterceptor(this::connecting);
        handler.post(advertiser);
    }

    /**
     * Switches Bluetooth on and puts a device with this name (the app lists names containing
     * ACTIV5) and upper-case address within reach. Callbacks run on the main looper.
     */
    public static ForceDevice register(Context context, String name, String address) {
        return new ForceDevice(context, name, address);
    }

    public void setVersions(String firmware, String protocol) {
        this.firmware = firmware;
        this.protocol = protocol;
    }

    /**
     * Replaces the readings still to stream; each is sent once, READING_INTERVAL_MS apart, while
     * streaming (ISOM! .. STOP!). Readings given while the app is READY are consumed there.
     */
    public void setReadings(int... values) {
        readings.clear();
        for (int v : values) {
            readings.add(v);
        }
        stream();
    }

    /** Command texts received, in order (frames without their 0x41 and 0x19). */
    public List<String> getCommands() {
        return commands;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Switched off or out of range: drops a live connection and refuses connection attempts. */
    public void setReachable(boolean reachable) {
        this.reachable = reachable;
        if (!reachable) {
            disconnectFromDevice();
        }
    }

    /** The device ends the connection (the app sees STATE_DISCONNECTED). */
    public void disconnectFromDevice() {
        if (connected) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    private void connecting(BluetoothGatt g) {
        BluetoothGattCallback cb = shadowOf(g).getGattCallback();
        shadowOf(g).setGattCallback(new Link(cb));
        // Posted, so connectGatt has returned its gatt to the app first. A gatt closed meanwhile
        // never connects, as on Android.
        handler.post(() -> {
            if (shadowOf(g).isClosed()) {
                return;
            }
            if (!reachable) {
                cb.onConnectionStateChange(g, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(COMMAND,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(DATA,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            data.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(data);
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).allowCharacteristicNotification(data);
            gatt = g;
            app = cb;
            connected = true;
            notifying = false;
            streaming = false;
            if (!manager.getConnectedDevices(BluetoothProfile.GATT).contains(device)) {
                shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            }
            shadowOf(g).notifyConnection(device.getAddress());
        });
    }

    private void dropped() {
        connected = false;
        notifying = false;
        streaming = false;
        // ShadowBluetoothManager has no removal: unlist the device from its static list.
        List<?> listed = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
        listed.removeIf(d -> device.equals(ReflectionHelpers.callInstanceMethod(d, "device")));
    }

    private void receive(byte[] frame) {
        if (frame == null || frame.length < 2 || frame[0] != 0x41 || frame[frame.length - 1] != 0x19) {
            return;
        }
        String command = new String(frame, 1, frame.length - 2, StandardCharsets.US_ASCII);
        commands.add(command);
        if (command.equals("ISOM!")) {
            streaming = true;
            stream();
        } else if (command.equals("STOP!")) {
            streaming = false;
        } else if (command.equals("TARE!")) {
            tare = lastReading;
        }
    }

    private void stream() {
        if (streaming && !ticking && !readings.isEmpty()) {
            ticking = true;
            handler.postDelayed(tick, READING_INTERVAL_MS);
        }
    }

    private void send(String text) {
        if (!connected || !notifying) {
            return;
        }
        byte[] value = text.getBytes(StandardCharsets.US_ASCII);
        BluetoothGattCharacteristic data = gatt.getService(SERVICE).getCharacteristic(DATA);
        data.setValue(value);
        app.onCharacteristicChanged(gatt, data, value);
    }

    /** Sits between the shadow gatt and the app's callback to see what the app writes. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback target;

        Link(BluetoothGattCallback target) {
            this.target = target;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g == gatt && newState == BluetoothProfile.STATE_DISCONNECTED) {
                dropped();
            }
            // Delivered later, as on Android, and never to a gatt closed meanwhile: an app that
            // calls disconnect() and then close() hears nothing back.
            handler.post(() -> {
                if (!shadowOf(g).isClosed()) {
                    target.onConnectionStateChange(g, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            target.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (g == gatt && CCCD.equals(d.getUuid())
                    && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying = true;
                handler.post(() -> send("TC5k;" + firmware + ";" + protocol));
            }
            target.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (g == gatt) {
                receive(c.getValue());
            }
            target.onCharacteristicWrite(g, c, status);
        }
    }
}
