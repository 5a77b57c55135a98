/*
 * Lists Bluetooth devices from the activity's BLE manager and lets the user pull down to rescan.
 * newInstance stores the device list in a static field, and onViewCreated hands it, with the
 * manager, to the adapter. Scan and connection events arriving at the on-Device methods are passed
 * to the adapter, and are dropped until onViewCreated has built it. A refresh restarts scanning
 * and hides the spinner after five seconds, or sooner if a device connects. Done clears the
 * manager's found devices, stops scanning and switches to the dashboard.
 */
package com.wellalin.dynamometer.fragment;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.wellalin.dynamometer.R;
import com.wellalin.dynamometer.activity.MainActivity;
import com.wellalin.dynamometer.adapter.DevicePickerAdapter;
import com.wellalin.dynamometer.ble.BLEManager;

import java.util.List;

public class DevicePickerFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Static, written by newInstance and read in onViewCreated, so every instance uses the last
     * list passed in.
     */
    private static List<BluetoothDevice> devices;

    private Button btnDone;
    private ListView devicesList;

    private DevicePickerAdapter devicesAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Handler swipeRefreshHandler;
    /**
     * Checks that the spinner is still showing, so a run after a connection has already stopped it
     * changes nothing.
     */
    private Runnable cancelSwipeRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()){
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    public static DevicePickerFragment newInstance(List<BluetoothDevice> devs) {
        DevicePickerFragment fragment = new DevicePickerFragment();

        Bundle b = new Bundle();
        fragment.setArguments(b);
        devices = devs;

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_picker, container, false);
        btnDone = (Button) view.findViewById(R.id.fragment_device_picker_done);
        devicesList = (ListView) view.findViewById(R.id.fragment_device_picker_list);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_device_picker_swipe);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Bound to the main looper, so the timeout runnable runs on the UI thread, where the swipe
        // layout may be touched.
        swipeRefreshHandler = new Handler(Looper.getMainLooper());

        // Clears the found devices and stops scanning before the dashboard replaces this screen.
        btnDone.setOnClickListener(clickedView -> {
            ((MainActivity)getActivity()).bleManager.getDevicesList().clear();
            ((MainActivity)getActivity()).bleManager.stopScanningForReal();
            ((MainActivity)getActivity()).replaceFragment(DashboardFragment.newInstance(false));
        });

        swipeRefreshLayout.setOnRefreshListener(this);

        devicesAdapter = new DevicePickerAdapter(getContext(), devices, ((MainActivity)getActivity()).bleManager);
        devicesList.setAdapter(devicesAdapter);
    }

    public void onDeviceFound(BluetoothDevice device){
        // The adapter is null until onViewCreated creates it, so an event that arrives earlier is
        // ignored.
        if (devicesAdapter != null){
            devicesAdapter.onDeviceFound(device);
        }
    }

    public void onDeviceLost(BluetoothDevice device){
        if (devicesAdapter != null){
            devicesAdapter.onDeviceLost(device);
        }
    }

    public void onDeviceConnected(String deviceMacAddress){
        if (devicesAdapter != null){
            devicesAdapter.onDeviceConnected(deviceMacAddress);
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()){
                swipeRefreshLayout.setRefreshing(false);
            }
            // Removes the pending timeout, since the spinner has already been stopped by the
            // connection.
            swipeRefreshHandler.removeCallbacks(cancelSwipeRefreshRunnable);
        }
    }

    public  void onDeviceDisconnected(){
        if (devicesAdapter != null){
            devicesAdapter.onDeviceDisconnected();
        }
    }

    @Override
    public void onRefresh() {
        // Stops scanning and empties the manager's list before notifying the adapter, so old
        // entries vanish before the new scan adds devices.
        BLEManager manager = ((MainActivity)getActivity()).bleManager;
        manager.stopScanningForReal();
        manager.getDevicesList().clear();
        devicesAdapter.notifyDataSetChanged();
        manager.startScanning();
        // For example, a refresh at 0 s with a connection at 2 s hides the spinner at 2 s and
        // cancels this post; with no connection it hides at 5 s.
        swipeRefreshHandler.postDelayed(cancelSwipeRefreshRunnable, 5000);    //timeout 5 seconds
    }

    @Override
    public int getLevel() {
        // 1 is the lowest level returned among these fragments.
        return 1;
    }
}
