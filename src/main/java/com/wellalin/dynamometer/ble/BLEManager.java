/*
 * Scans for nearby Bluetooth LE devices whose advertised name passes a filter, opens a GATT
 * connection to a chosen address, and turns the device's notifications into pressure values and
 * user-state changes on the hosting MainActivity, to which the context is always cast. Control
 * runs from connect to onConnectionStateChange, which starts service discovery, then to
 * onServicesDiscovered, which stores the write characteristic and enables notifications. The
 * device's version notification triggers a time command, and the write callbacks chain on to the
 * ISOM! command that starts readings. Each command is text framed between a leading 0x41 byte and
 * a trailing 0x19 byte. Connection and streaming flags live in Singleton, while the reconnect
 * count and press state are static fields, and one main-looper Handler runs the scan-stop, ping,
 * auto-disconnect and press-reset timers.
 */
package com.wellalin.dynamometer.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.wellalin.dynamometer.R;
import com.wellalin.dynamometer.activity.MainActivity;
import com.wellalin.dynamometer.data.source.ActivforceDataSource;
import com.wellalin.dynamometer.data.source.ActivforceRepository;
import com.wellalin.dynamometer.dialog.ConnectionFailedDialog;
import com.wellalin.dynamometer.fragment.DevicePickerFragment;
import com.wellalin.dynamometer.model.User;
import com.wellalin.dynamometer.model.UserState;
import com.wellalin.dynamometer.util.PreferencesUtils;
import com.sydalio.android.Sydalio;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@SuppressLint("NewApi")
public class BLEManager {

    /**
     * Scan window in milliseconds: startScanning posts mStopRunnable this long after the scan
     * begins, so each scan lasts about 5 seconds unless it is stopped earlier.
     */
    public static final int SCANNING_STOP_DELAY_INTERVAL = 5000;
    private static final String TAG = BLEManager.class.getSimpleName();
    /**
     * Keep-alive period of 360000 ms, which is 6 minutes, after which mDevicePingRunnable sends
     * ISOM! again and schedules itself once more.
     */
    private static final int DEVICE_PING_INTERVAL = 360000;
    /**
     * Idle limit of 600000 ms, which is 10 minutes, counted from a connection or from the last
     * restartAutoDisconnectCountdown call, after which disconnect runs on its own.
     */
    private static final int DEVICE_AUTO_DISCONNECT_INTERVAL = 600000;
    /**
     * Window of 1000 ms between the steps of a double squeeze; if the next step does not arrive in
     * time, mDevicePressStateRunnable sets the state back to INITIAL.
     */
    private static final int DEVICE_PRESS_STATE_RESET_INTERVAL = 1000;
    /**
     * Crossing level for squeeze detection; the comparisons are strict, so a reading of exactly 12
     * counts as neither above nor below and never completes a step.
     */
    private static final int deviceDoubleTapThreshold = 12;
    private final BluetoothAdapter adapter;
    private final PreferencesUtils preferencesUtils;
    private final ActivforceDataSource dataSource;
    private final Handler mTimeHandler;
    /**
     * Names of found devices, deduplicated apart from devices, so two devices with the same name
     * give one entry here but two entries in devices.
     */
    private final ArrayList<String> deviceNames;
    private final ArrayList<BluetoothDevice> devices;
    /**
     * These three fields are static, so every instance shares them and outside code may set them;
     * this flag gates the automatic reconnect after a drop and is set back to true on every
     * confirmed connection.
     */
    public static boolean shouldAttemptReconnect = true;
    public static DevicePressState devicePressState = DevicePressState.INITIAL;
    /**
     * Reconnect counter read by the disconnect handler: -1 before any connection, 0 once
     * connected, and 1 after the single automatic attempt; a value of 2 makes the next drop
     * restart scanning and show the device picker, though code here never assigns 2.
     */
    public static int reconnectAttempts = -1;
    /**
     * Set by connect and checked by tareDevice; disconnect leaves it as it is.
     */
    private String mBluetoothDeviceAddress = "";
    /**
     * Current GATT client, or null; connect closes any previous client before replacing it, so
     * only one is held at a time.
     */
    private BluetoothGatt mBluetoothGatt;
    private boolean mScanning = false;
    /**
     * Device that reached the confirmed connected state; while it is set, connect refuses that
     * same address and every scan result reports it again.
     */
    private BluetoothDevice mSelectedDevice;
    /**
     * Write characteristic found in onServicesDiscovered; every command path checks it for null,
     * because disconnects clear it and it stays null until services are discovered.
     */
    private BluetoothGattCharacteristic writeChar;
    private BluetoothManager manager;
    private Context context;
    /**
     * Selects what notifications feed; onCharacteristicChanged parses readings only while this is
     * PRESSURE.
     */
    private CurrentManager cm = null;
    private PressureManager pressureManager;
    /**
     * Previous reading, so that a threshold crossing is judged between two consecutive readings.
     */
    private int lastDeviceValue;
    private ConnectionFailedDialog connectionFailedDialog;
    /**
     * Starts a scan and shows CONNECTING when no device is connected; stopScanningForReal removes
     * it from the handler together with mStopRunnable.
     */
    private Runnable mStartRunnable = new Runnable() {
        @Override
        public void run() {
            startScanning();
            if (!isDeviceConnected()) {
                ((MainActivity) context).userStateChange(UserState.CONNECTING);
            }

        }
    };
    /**
     * Posted by startScanning to end the scan after the scan window; if no device connected in the
     * meantime, the UI moves to NOT_CONNECTED.
     */
    private Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            stopScanning();
            if (!isDeviceConnected()) {
                ((MainActivity) context).userStateChange(UserState.NOT_CONNECTED);
            }

        }
    };
    /*
    Meant to reset double squeeze state detection
     */
    private Runnable mDevicePressStateRunnable = () -> devicePressState = DevicePressState.INITIAL;
    /**
     * Reposts itself after each run, so the ping repeats every 6 minutes until disconnect or a
     * lost connection removes it from the handler.
     */
    private Runnable mDevicePingRunnable = new Runnable() {
        @Override
        public void run() {
            startIsometricExecution();
            mTimeHandler.postDelayed(mDevicePingRunnable, DEVICE_PING_INTERVAL);
        }
    };
    /**
     * Method reference, so the timer runs the full disconnect, including its UI update and GATT
     * teardown.
     */
    private Runnable mAutoDisconnectRunnable = this::disconnect;

    /**
     * The context must be a MainActivity, because the casts throughout and the enable request
     * below depend on it. Singleton is initialized here because every connection check goes
     * through it.
     */
    public BLEManager(Context context) {
        this.context = context;
        this.preferencesUtils = new PreferencesUtils(context);
        this.dataSource = new ActivforceRepository(context);
        mTimeHandler = new Handler(this.context.getMainLooper());
        Singleton.initialize(this.context);
        this.manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        // When the system offers no Bluetooth service, the adapter stays null; startScanning then
        // does nothing and connect reports NOT_CONNECTED.
        if (manager != null) {
            this.adapter = manager.getAdapter();
        } else {
            this.adapter = null;
        }
        deviceNames = new ArrayList<>();
        devices = new ArrayList<>();


        // A disabled adapter prompts the user to turn Bluetooth on; the intent is started on the
        // UI thread with request code 10, so the answer comes back through MainActivity's result
        // handling.
        if (adapter != null && !adapter.isEnabled()) {
            Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((MainActivity) context).runOnUiThread(() -> {
                ((MainActivity) context).startActivityForResult(enableBluetooth, 10);
            });
        }
        // Readings are ignored until a confirmed connection sets PRESSURE.
        setCm(CurrentManager.NONE);

        if (this.pressureManager == null) {
            this.pressureManager = new PressureManager();
        }
    }

    /**
     * Clears the local state, including the stored device versions, and notifies the UI first, so
     * they reset even when no GATT connection exists. Closing the gatt brings no disconnect callback.
     */
    public void disconnect() {

        mSelectedDevice = null;
        // The timers are cancelled first, so neither the ping nor a later auto-disconnect acts on
        // a link that is being torn down.
        mTimeHandler.removeCallbacks(mDevicePingRunnable);
        mTimeHandler.removeCallbacks(mAutoDisconnectRunnable);
        // Clearing the stored versions lets the next device's version notification write its own
        // values, because onCharacteristicChanged stores them only while they hold NO_DATA.
        preferencesUtils.clearProtocolVersion();
        preferencesUtils.clearFirmwareVersion();

        Singleton.getInstance().changeConnectionState(false);
        Singleton.getInstance().setBleInIsom(false);
        setCm(CurrentManager.NONE);
        ((MainActivity) context).userStateChange(UserState.NOT_CONNECTED);
        if (mBluetoothGatt == null) {
            return;
        }
        // Reflection reaches hidden platform methods: refresh drops the cached service table and
        // removeBond removes the pairing; a failure is only logged, so the teardown continues.
        refreshDeviceCache(mBluetoothGatt);
        try {
            BluetoothDevice btDevice = mBluetoothGatt.getDevice();
            Method m = btDevice.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(mBluetoothGatt.getDevice(), (Object[]) null);
        } catch (Exception e) {
            Log.e("fail", e.getMessage());
        }

        if (mBluetoothGatt == null) {
            return;
        }
        // Both references are nulled afterwards, so later commands and tareDevice see no
        // connection.
        mBluetoothGatt.disconnect();
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        writeChar = null;
    }

    /**
     * Only one scan runs at a time: mScanning blocks a second start, and each start schedules its
     * own stop after 5000 ms. Results arrive in managerScanFeedback.
     */
    public void startScanning() {

        if (adapter != null && !mScanning) {
            if (!isDeviceConnected()) {
                ((MainActivity) context).userStateChange(UserState.CONNECTING);
            }
            mScanning = true;
            adapter.startLeScan(managerScanFeedback);
            mTimeHandler.postDelayed(mStopRunnable, SCANNING_STOP_DELAY_INTERVAL);
        }
    }

    /**
     * Unlike stopScanning, this also cancels the pending stop and start runnables, so a scan that
     * ends because of a connection does not later push NOT_CONNECTED or begin a new scan.
     */
    public void stopScanningForReal() {
        mScanning = false;
        adapter.stopLeScan(managerScanFeedback);
        mTimeHandler.removeCallbacks(mStopRunnable);
        mTimeHandler.removeCallbacks(mStartRunnable);
    }

    /**
     * Stops only the radio scan and leaves pending runnables in place; the adapter and flag checks
     * make a second call do nothing.
     */
    private void stopScanning() {
        if (adapter != null && mScanning) {
            mScanning = false;
            adapter.stopLeScan(managerScanFeedback);
        }
    }

    private void printMessageToLog(String message) {
        Log.d(TAG, message);
    }

    /**
     * Connects asynchronously, and the outcome arrives later in
     * deviceFeedback.onConnectionStateChange. The early return reports NOT_CONNECTED when this
     * address is already the selected device, when no adapter exists, or when the address is not
     * in valid MAC form.
     */
    public void connect(final String address) {

        // Checks if already connected
        if (mSelectedDevice != null && address.equals(mSelectedDevice.getAddress()) ||
                adapter == null ||
                address == null ||
                !BluetoothAdapter.checkBluetoothAddress(address)) {
            ((MainActivity) context).userStateChange(UserState.NOT_CONNECTED);
            return;
        }

        // Initialize device
        BluetoothDevice mDevice = adapter.getRemoteDevice(address);
        if (mDevice == null) {
            ((MainActivity) context).userStateChange(UserState.NOT_CONNECTED);
            return;
        }

        // Connect to GATT server, closing the previous one, which a dropped link leaves open
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        // Passing false for autoConnect asks for a direct connection attempt. The cache refresh
        // right after makes discovery read the device's current service table, and the stored
        // address is what tareDevice checks.
        mBluetoothGatt = mDevice.connectGatt(context, false, deviceFeedback);
        refreshDeviceCache(mBluetoothGatt);
        mBluetoothDeviceAddress = address;
    }

    /**
     * refresh is not public API, so it is looked up by reflection; any failure in the lookup or
     * the call is logged and ignored.
     */
    private void refreshDeviceCache(BluetoothGatt gatt) {
        try {
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                refreshMethod.invoke(gatt);
            }
        } catch (Exception e) {
            Log.e(TAG, "An exception occurred while refreshing device");
        }
    }

    private BluetoothGattCallback deviceFeedback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status,
                                            int newState) {
            printMessageToLog(String.valueOf(newState));

            // A connected state counts only if the system's list of connected GATT devices
            // includes this device; otherwise the link is torn down and a new scan starts.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                shouldAttemptReconnect = true;
                List<BluetoothDevice> connectedDevices = manager.getConnectedDevices(BluetoothProfile.GATT);
                if (connectedDevices.contains(gatt.getDevice())) {
                    if (!Singleton.getInstance().isBLEDeviceConnected()) {
                        Singleton.getInstance().changeConnectionState(true);
                    }
                    // Mark the current manager
                    setCm(CurrentManager.PRESSURE);
                    // The scan is stopped together with its pending runnables, so the timed stop
                    // cannot switch the UI back to NOT_CONNECTED after this success. The reset
                    // counter below gives the next drop one automatic reconnect.
                    stopScanningForReal();
                    ((MainActivity) context).deviceConnectionStateChange(gatt.getDevice().getName(), true);

                    // Reset reconnect attempts
                    reconnectAttempts = 0;
                    // Close the connection failure dialog if it exists
                    if (connectionFailedDialog != null) {
                        connectionFailedDialog.dismiss();
                        connectionFailedDialog = null;
                    }

                    // The device is saved on the user, so that a later drop can reconnect to
                    // getLastConnectedDeviceAddress.
                    User user = dataSource.getUser();
                    if (user != null) {
                        user.setLastConnectedDeviceName(mBluetoothGatt.getDevice().getName());
                        user.setLastConnectedDeviceAddress(mBluetoothGatt.getDevice().getAddress());
                        new ActivforceRepository(context).saveUser(user, true);
                    }
                    mSelectedDevice = gatt.getDevice();
                    addDeviceToList(mSelectedDevice, true);
                    // Both timers start here: the ping every 6 minutes keeps the device streaming,
                    // and without a call to restartAutoDisconnectCountdown the link closes after
                    // 10 minutes.
                    mTimeHandler.postDelayed(mDevicePingRunnable, DEVICE_PING_INTERVAL);
                    mTimeHandler.postDelayed(mAutoDisconnectRunnable, DEVICE_AUTO_DISCONNECT_INTERVAL);
                    // The result arrives in onServicesDiscovered, which sets writeChar; until then
                    // every command is skipped.
                    gatt.discoverServices();
                } else {
                    gatt.disconnect();
                    disconnect();
                    startScanning();
                }
            }

            // A drop clears the link state and tells MainActivity which device was lost. Then,
            // only if the adapter is on and shouldAttemptReconnect holds, reconnectAttempts
            // decides whether to reconnect, show the failure dialog or return to the picker.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                MainActivity mainActivity = (MainActivity) context;
                setCm(CurrentManager.PRESSURE);
                stopScanning();

                Singleton.getInstance().setBleInIsom(false);
                Singleton.getInstance().changeConnectionState(false);
                writeChar = null;
                // The device is kept before it is cleared, so onDeviceLost still receives it; it
                // is null if the drop came before a confirmed connection.
                BluetoothDevice lostDevice = mSelectedDevice;
                if (mSelectedDevice != null) {
                    deviceNames.remove(mSelectedDevice.getName());
                    devices.remove(mSelectedDevice);
                    mSelectedDevice = null;
                }
                mainActivity.deviceConnectionStateChange(null, false);
                mainActivity.userStateChange(UserState.NOT_CONNECTED);
                mainActivity.onDeviceLost(lostDevice);


                mTimeHandler.removeCallbacks(mDevicePingRunnable);
                mTimeHandler.removeCallbacks(mAutoDisconnectRunnable);
                preferencesUtils.clearProtocolVersion();
                preferencesUtils.clearFirmwareVersion();

                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && shouldAttemptReconnect) {
                    User user = dataSource.getUser();
                    // Example: the first drop after a connection finds 0, sets 1 and calls
                    // connect. If that attempt also ends disconnected, 1 shows the dialog, while a
                    // successful reconnect sets the counter back to 0. With 2, the counter is
                    // reset to 0 before the picker opens. Only this branch needs the stored user,
                    // for the address.
                    if (user != null && reconnectAttempts == 0) {
                        // Attempt reconnection once
                        ((MainActivity) context).runOnUiThread(() -> Toast.makeText(context,
                                Sydalio.getStringNoDefaultValue(context.getResources(), R.string.device_disconnected_reconnecting),
                                Toast.LENGTH_LONG).show());
                        reconnectAttempts = 1;
                        mainActivity.userStateChange(UserState.CONNECTING);
                        connect(user.getLastConnectedDeviceAddress());
                    } else if (reconnectAttempts == 1) {
                        // If the single attempt failed, show reconnection failed dialog only if it isn't already showing
                        if (connectionFailedDialog != null && connectionFailedDialog.isVisible()) {
                            // Returning here leaves a dialog that is already visible in place
                            // instead of showing a second one.
                            return;
                        }
                        connectionFailedDialog = new ConnectionFailedDialog(BLEManager.this);
                        FragmentTransaction fragmentTransaction = ((MainActivity) context).getSupportFragmentManager().beginTransaction();
                        connectionFailedDialog.show(fragmentTransaction, ConnectionFailedDialog.TAG);
                    } else if (reconnectAttempts == 2) {
                        // If the reconnection dialog fails, start scanning and go to start page
                        reconnectAttempts = 0;
                        ((MainActivity) context).bleManager.startScanning();
                        ((MainActivity) context).replaceFragment(DevicePickerFragment.newInstance(getDevicesList()));
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // Services are read only on GATT_SUCCESS; on failure writeChar stays null and the UI
            // does not reach READY.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                writeChar = gatt
                        .getService(UUID.fromString("00005000-0000-1000-8000-00805f9b34fb"))
                        .getCharacteristic(UUID.fromString("00005a02-0000-1000-8000-00805f9b34fb"));

                BluetoothGattCharacteristic c = gatt.getService(
                        UUID.fromString("00005000-0000-1000-8000-00805f9b34fb"))
                        .getCharacteristic(UUID.fromString("00005a01-0000-1000-8000-00805f9b34fb"));

                // Notifications need both the local flag and a write of ENABLE_NOTIFICATION_VALUE
                // to the standard Client Characteristic Configuration descriptor, UUID 2902; if
                // that descriptor is absent, no descriptor write is made.
                gatt.setCharacteristicNotification(c, true);

                List<BluetoothGattDescriptor> reports = c.getDescriptors();

                int index = -1;
                for (int i = 0; i < reports.size(); i++)
                    if (reports.get(i).getUuid()
                            .equals(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))) {
                        index = i;
                        break;
                    }

                if (index != -1) {
                    reports.get(index)
                            .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(reports.get(index));
                }

                ((MainActivity) context).userStateChange(UserState.READY);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            // Only logs the value as text.
            byte[] charVal = characteristic.getValue();
            Log.d("Char Read", new String(charVal));

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // On success, the written value is read back as text and chooses the next command. For
            // example, the frame sent after the version notification holds "TVGTIME" with no '!',
            // so it matches no branch and leads to startIsometricExecution, whose ISOM! write then
            // sets PRESSURE here.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String mString = new String(characteristic.getValue());

                if (mString.contains("TVGTIME!")) {

                    if (writeChar == null) { return; }
                    byte[] dateArray = "TVGTIME!".getBytes();

                    // Framing example: the 8 bytes of "TVGTIME!" go to indexes 1 to 8 of a 10-byte
                    // array, with 0x41 at index 0 and 0x19 at index 9.
                    byte[] c = new byte[dateArray.length + 2];

                    System.arraycopy(dateArray, 0, c, 1, dateArray.length);
                    c[0] = 0x41;
                    c[c.length - 1] = 0x19;

                    writeChar.setValue(c);
                    gatt.writeCharacteristic(writeChar);
                } else if (mString.contains("ISOM")) {
                    Log.d("Time isometric send : ", String.valueOf(System.currentTimeMillis()));
                    setCm(CurrentManager.PRESSURE);
                } else if (mString.contains("STOP")) {
                    setCm(CurrentManager.NONE);
                    Singleton.getInstance().setBleInIsom(false);
                } else {
                    startIsometricExecution();
                }
            }

            // On GATT_FAILURE, a value containing TVGTIME is answered with the date and one
            // containing AD with the time, each in the same frame.
            if (status == BluetoothGatt.GATT_FAILURE) {
                String mElem = new String(characteristic.getValue());

                if (mElem.contains("TVGTIME")) {

                    if (writeChar == null) { return; }
                    // Eight date digits give "D" plus 8 plus "/D", an 11-byte payload and a
                    // 13-byte frame; the time below gives a 9-byte payload and an 11-byte frame.
                    // The default locale formats the digits.
                    String currentDate = new SimpleDateFormat("ddMMyyyy", Locale.getDefault()).format(Calendar.getInstance().getTime());
                    byte[] dateArray = ("D" + currentDate + "/D").getBytes();

                    byte[] c = new byte[dateArray.length + 2];

                    System.arraycopy(dateArray, 0, c, 1, dateArray.length);
                    c[0] = 0x41;
                    c[c.length - 1] = 0x19;

                    writeChar.setValue(c);
                    gatt.writeCharacteristic(writeChar);
                } else if (mElem.contains("AD")) {

                    if (writeChar == null) { return; }
                    String currentTime = new SimpleDateFormat("HHmmss", Locale.getDefault()).format(Calendar.getInstance().getTime());
                    byte[] dateArray = ("T" + currentTime + "/T").getBytes();

                    byte[] c = new byte[dateArray.length + 2];

                    System.arraycopy(dateArray, 0, c, 1, dateArray.length);
                    c[0] = 0x41;
                    c[c.length - 1] = 0x19;

                    writeChar.setValue(c);
                    gatt.writeCharacteristic(writeChar);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

            // Notifications are read as text: a value containing TC5k is the version message, and
            // anything else is treated as a reading.
            String mNextString = new String(characteristic.getValue());

            if (mNextString.contains("TC5k")) {

                if (writeChar != null) {
                    // Fields are split on ';', so "TC5k;1.2;3" stores firmware "1.2" and protocol
                    // "3". Each is stored only while it is unset, so the first message after a
                    // disconnect decides the values.
                    if (preferencesUtils.getProtocolVersion().equals(PreferencesUtils.NO_DATA)) {
                        preferencesUtils.setProtocolVersion(mNextString.split(";")[2]);
                    }

                    if (preferencesUtils.getFirmwareVersion().equals(PreferencesUtils.NO_DATA)) {
                        preferencesUtils.setFirmwareVersion(mNextString.split(";")[1]);
                    }

                    // Sent only when writeChar exists; its write callback then starts streaming
                    // through startIsometricExecution.
                    byte[] dateArray = "TVGTIME".getBytes();

                    byte[] c = new byte[dateArray.length + 2];

                    System.arraycopy(dateArray, 0, c, 1, dateArray.length);
                    c[0] = 0x41;
                    c[c.length - 1] = 0x19;

                    writeChar.setValue(c);
                    gatt.writeCharacteristic(writeChar);
                }

            } else {

                // A reading is parsed only when PRESSURE is the current manager and Singleton
                // shows streaming as on; otherwise the notification is dropped.
                if (getCurrentManagerState() == CurrentManager.PRESSURE) {
                    if (Singleton.getInstance().isBLEInIsom()) {
                        int data = pressureManager.parsePressureData(characteristic);
                        handleDeviceData(data);
                    }
                }
            }

        }
    };

    /**
     * Returns false without sending anything unless a GATT client, a stored address and writeChar
     * all exist; true only means the commands were scheduled. The sequence is ISOM! at once, TARE!
     * after 200 ms and, when streaming was off beforehand, STOP! after 400 ms.
     */
    public boolean tareDevice() {
        if (mBluetoothGatt == null || mBluetoothDeviceAddress == null || mBluetoothDeviceAddress.isEmpty() || writeChar == null) {
            return false;
        }
        // True when streaming was off before this call.
        boolean wasIsometric = !Singleton.getInstance().isBLEInIsom();
        startIsometricExecution();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // writeChar is checked again because a disconnect within the 200 ms clears it.
            if (writeChar != null) {
                byte[] tareCommand = "TARE!".getBytes();
                byte[] adjustedTareCommand = new byte[tareCommand.length + 2];
                System.arraycopy(tareCommand, 0, adjustedTareCommand, 1, tareCommand.length);
                adjustedTareCommand[0] = 0x41;
                adjustedTareCommand[adjustedTareCommand.length - 1] = 0x19;
                writeChar.setValue(adjustedTareCommand);
                mBluetoothGatt.writeCharacteristic(writeChar);
            }
        }, 200);
        if (wasIsometric) {
            new Handler(Looper.getMainLooper()).postDelayed(this::stopIsometricExecution, 400);
        }
        return true;
    }

    /**
     * The frame is built on every call but written only when both writeChar and the GATT client
     * exist, and only then are PRESSURE and the streaming flag set, so readings start being
     * parsed. It is called by the ping timer, by tareDevice and from onCharacteristicWrite.
     */
    public void startIsometricExecution() {
        byte[] isoPredefinedTime = "ISOM!".getBytes();

        byte[] c = new byte[isoPredefinedTime.length + 2];

        System.arraycopy(isoPredefinedTime, 0, c, 1, isoPredefinedTime.length);
        c[0] = 0x41;
        c[c.length - 1] = 0x19;

        if (writeChar != null && mBluetoothGatt != null) {
            writeChar.setValue(c);
            mBluetoothGatt.writeCharacteristic(writeChar);
            setCm(CurrentManager.PRESSURE);
            Singleton.getInstance().setBleInIsom(true);
        }
    }

    /**
     * The streaming flag is cleared before the write, so readings stop being parsed even when no
     * characteristic exists; cm stays PRESSURE.
     */
    private void stopIsometricExecution() {
        Singleton.getInstance().setBleInIsom(false);
        setCm(CurrentManager.PRESSURE);
        if (writeChar != null) {
            byte[] isoPredefinedTime = "STOP!".getBytes();
            byte[] c = new byte[isoPredefinedTime.length + 2];
            System.arraycopy(isoPredefinedTime, 0, c, 1, isoPredefinedTime.length);
            c[0] = 0x41;
            c[c.length - 1] = 0x19;

            writeChar.setValue(c);
            if (mBluetoothGatt != null) {
                mBluetoothGatt.writeCharacteristic(writeChar);
            }
        }

    }

    /**
     * With double squeeze enabled and the UI in READY or COMPLETED, readings drive the press state
     * machine; otherwise, in TESTING, they go to MainActivity as the current pressure.
     * lastDeviceValue is updated in every case.
     */
    private void handleDeviceData(int data) {
        User user = dataSource.getUser();
        if (user != null && user.isDoubleSqueezeEnabled() && (UserState.READY.equals(MainActivity.currentUserState) || UserState.COMPLETED.equals(MainActivity.currentUserState))) {
            // Example with threshold 12: readings 5 then 20 give SINGLE_PRESSED, 20 then 8 give
            // SINGLE_PRESS_RELEASED, and 8 then 15 give DOUBLE_PRESSED. Each step restarts the
            // 1000 ms reset timer, so a pause longer than one second between steps returns to
            // INITIAL.
            switch (devicePressState) {
                case INITIAL:
                    if (data > deviceDoubleTapThreshold && lastDeviceValue < deviceDoubleTapThreshold) {
                        // Pressed
                        devicePressState = DevicePressState.SINGLE_PRESSED;
                        mTimeHandler.removeCallbacks(mDevicePressStateRunnable);
                        mTimeHandler.postDelayed(mDevicePressStateRunnable, DEVICE_PRESS_STATE_RESET_INTERVAL);
                    }
                    break;
                case SINGLE_PRESSED:
                    if (data < deviceDoubleTapThreshold && lastDeviceValue > deviceDoubleTapThreshold) {
                        // Pressed and released
                        devicePressState = DevicePressState.SINGLE_PRESS_RELEASED;
                        mTimeHandler.removeCallbacks(mDevicePressStateRunnable);
                        mTimeHandler.postDelayed(mDevicePressStateRunnable, DEVICE_PRESS_STATE_RESET_INTERVAL);
                    }
                    break;
                case SINGLE_PRESS_RELEASED:
                    if (data > deviceDoubleTapThreshold && lastDeviceValue < deviceDoubleTapThreshold) {
                        // Pressed and released and pressed consecutively
                        devicePressState = DevicePressState.DOUBLE_PRESSED;
                        // The reset timer is removed here and not posted again, so DOUBLE_PRESSED
                        // holds until devicePressState is set elsewhere. In COMPLETED, the save
                        // button is clicked on the UI thread if it exists; in READY, the test
                        // starts.
                        mTimeHandler.removeCallbacks(mDevicePressStateRunnable);
                        if (UserState.COMPLETED.equals(MainActivity.currentUserState)) {
                            ((MainActivity) context).runOnUiThread(() -> {
                                Button button = (((MainActivity) context).findViewById(R.id.state_completed_save_result));
                                if (button != null) {
                                    button.callOnClick();
                                }
                            });
                        } else {
                            ((MainActivity) context).userStateChange(UserState.TESTING);
                        }
                    }
                    break;
                case DOUBLE_PRESSED:
                default:
                    break;
            }
        } else if (UserState.TESTING.equals(MainActivity.currentUserState)) {
            ((MainActivity) context).setCurrentPressure(data);
        }
        lastDeviceValue = data;
    }

    /**
     * The lists only grow here, while the disconnect handler removes the selected device. When
     * isConnected is true, the activity is also told the name of the connected device.
     */
    private void addDeviceToList(BluetoothDevice device, boolean isConnected) {
        if (!devices.contains(device)) {
            devices.add(device);
        }
        if (!deviceNames.contains(device.getName())) {
            deviceNames.add(device.getName());
        }
        if (isConnected) {
            ((MainActivity) context).deviceConnectionStateChange(device.getName(), true);
        }
    }

    private BluetoothAdapter.LeScanCallback managerScanFeedback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice bledevice, int rssi, byte[] b) {
            // The result may come on a binder thread; the device list the picker shows is only
            // changed on the UI thread.
            ((MainActivity) context).runOnUiThread(() -> {
                if (isDeviceConnected() && mSelectedDevice != null) {
                    addDeviceToList(mSelectedDevice, false);
                    ((MainActivity) context).onDeviceFound(mSelectedDevice);
                }
                // Other results are accepted only with a non-null name containing the filter text,
                // and are skipped when their name equals the selected device's name, since that
                // device was already reported above.
                if (bledevice.getName() != null && bledevice.getName().contains("ACTIV5")) {
                    if (mSelectedDevice == null || !bledevice.getName().equals(mSelectedDevice.getName())) {
                        addDeviceToList(bledevice, false);
                        ((MainActivity) context).onDeviceFound(bledevice);
                    }
                }
            });
        }

    };

    /**
     * Pushes the 10-minute auto-disconnect back; removing the callback first keeps a single timer
     * pending.
     */
    public void restartAutoDisconnectCountdown() {
        mTimeHandler.removeCallbacks(mAutoDisconnectRunnable);
        mTimeHandler.postDelayed(mAutoDisconnectRunnable, DEVICE_AUTO_DISCONNECT_INTERVAL);
    }

    /**
     * Returns the live list rather than a copy, so later scans and disconnects change what callers
     * hold.
     */
    public ArrayList<BluetoothDevice> getDevicesList() {
        return devices;
    }

    /**
     * Empty string when no device is selected.
     */
    public String getConnectedDeviceName() {
        return mSelectedDevice != null ? mSelectedDevice.getName() : "";
    }

    // Accessors

    public boolean isDeviceConnected() {
        // Reads the shared flag that the connection callbacks and disconnect set, not the state of
        // the GATT client.
        return Singleton.getInstance().isBLEDeviceConnected();
    }

    private CurrentManager getCurrentManagerState() {
        return this.cm;
    }

    private void setCm(CurrentManager newManager) {
        this.cm = newManager;
    }

    /**
     * Only PRESSURE and NONE are assigned here; onCharacteristicChanged parses readings only under
     * PRESSURE.
     */
    public enum CurrentManager {
        PRESSURE, HEARTRATE, FIRMWARE, NONE
    }
}
