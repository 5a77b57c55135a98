/*
 * Shows nearby Bluetooth devices and connects to the one tapped, first disconnecting any other
 * connected device. onDeviceFound and onDeviceLost edit the devices list, which also backs the
 * ArrayAdapter, and then post a refresh to the UI thread. A tap sets isConnecting, and further
 * taps are ignored until onDeviceConnected clears it or the five-second timeout runnable does.
 * onDeviceConnected also saves the device name as the user's last connected device. Clicks and
 * callbacks cast the context to MainActivity, so it must be one.
 */
package com.wellalin.dynamometer.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.wellalin.dynamometer.R;
import com.wellalin.dynamometer.activity.MainActivity;
import com.wellalin.dynamometer.ble.BLEManager;
import com.wellalin.dynamometer.data.source.ActivforceDataSource;
import com.wellalin.dynamometer.data.source.ActivforceRepository;
import com.wellalin.dynamometer.model.User;
import com.sydalio.android.Sydalio;

import java.util.List;

public class DevicePickerAdapter
        extends ArrayAdapter<BluetoothDevice> {

    private Context mContext;
    private List<BluetoothDevice> devices;
    private boolean isConnecting;
    private BLEManager bleManager;

    /**
     * Posted after a connect request so that the list accepts taps again if no connection callback
     * arrives.
     */
    private Runnable reactivateDevicesListRunnable = () -> isConnecting = false;
    private Handler handler;

    public DevicePickerAdapter(Context context, List<BluetoothDevice> devices, BLEManager bleManager) {
        super(context, R.layout.device_picker_item, devices);

        this.mContext = context;
        this.devices = devices;
        this.bleManager = bleManager;
        // Uses the main looper so the timeout runs on the UI thread, the same thread where the
        // click listener reads isConnecting.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull final ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.device_picker_item, null);
        }

        final TextView name = convertView.findViewById(R.id.device_name);
        final TextView state = convertView.findViewById(R.id.device_state);

        final BluetoothDevice device = getItem(position);

        if (device == null) {
            return convertView;
        }

        String deviceName;

        // A device with a null or empty name is shown as "ACTIV5", and that same text is compared
        // with the connected name below.
        if (TextUtils.isEmpty(device.getName())) {
            deviceName = "ACTIV5";
        } else {
            deviceName = device.getName();
        }

        Sydalio.setText(name, deviceName);

        // Only the row whose displayed name equals the connected device's name gets the label. The
        // state text of every other row is cleared because row views are reused.
        if (bleManager.isDeviceConnected() && deviceName.equals(bleManager.getConnectedDeviceName())) {
            Sydalio.setText(state, Sydalio.getStringNoDefaultValue(mContext, R.string.fragment_device_picker_state_connected));
        } else {
            Sydalio.setText(state, "");
        }

        convertView.setOnClickListener(view -> {
            if (isConnecting) {
                return;
            }

            // Compares the row's displayed text, ignoring case, rather than the device object.
            // Tapping the device that is already connected does nothing.
            if (!bleManager.isDeviceConnected() || !bleManager.getConnectedDeviceName().equalsIgnoreCase(name.getText().toString())) {
                if (bleManager.isDeviceConnected()) {
                    BLEManager.shouldAttemptReconnect = false;

                    ((MainActivity) getContext()).deviceConnectionStateChange(bleManager.getConnectedDeviceName(), false);
                    ((MainActivity) getContext()).bleManager.disconnect();
                }

                ((MainActivity) getContext()).connectDevice(device.getAddress());

                isConnecting = true;

                // After 5000 ms the runnable resets isConnecting, so a connection that never
                // completes blocks taps for at most five seconds.
                handler.postDelayed(reactivateDevicesListRunnable, 5000);
            }
        });

        return convertView;
    }

    public void onDeviceFound(BluetoothDevice device) {
        // BluetoothDevice equality compares hardware addresses, so a repeated scan result adds no
        // second row.
        if (!devices.contains(device)) {
            devices.add(device);
        }

        ((MainActivity) mContext).runOnUiThread(this::notifyDataSetChanged);
    }

    public void onDeviceLost(BluetoothDevice device) {
        devices.remove(device);

        ((MainActivity) mContext).runOnUiThread(this::notifyDataSetChanged);
    }

    public void onDeviceConnected(String deviceName) {
        isConnecting = false;

        // Cancels the pending timeout so it cannot fire later and reset the flag during a newer
        // connect attempt.
        handler.removeCallbacks(reactivateDevicesListRunnable);

        ((MainActivity) mContext).runOnUiThread(this::notifyDataSetChanged);

        // Reads the stored user through a new repository, sets the last connected device name and
        // writes the user back.
        final ActivforceDataSource dataSource = new ActivforceRepository(mContext);
        final User user = dataSource.getUser();

        user.setLastConnectedDeviceName(deviceName);
        dataSource.saveUser(user, true);
    }

    public void onDeviceDisconnected() {
        ((MainActivity) mContext).runOnUiThread(this::notifyDataSetChanged);
    }

}
