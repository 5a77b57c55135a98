/*
 * Watches Bluetooth adapter broadcasts and calls the listener when the default adapter reports it
 * is off. onReceive records the state before notifying, and setListener replays it, so a listener
 * set after the broadcast still gets the callback.
 */
package com.wellalin.dynamometer.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BluetoothStateReceiver extends BaseBroadcastReceiver {
    private boolean disconnected;
    private BaseBroadcastReceiverListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Only a state-changed broadcast with the adapter now off sets the flag; any other
        // broadcast clears it.
        disconnected = BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())
                && bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF;
        notifyState();
    }

    @Override
    public void notifyState() {
        if (listener == null) {
            return;
        }
        // The flag stays true until another broadcast arrives, so each later setListener call
        // fires the callback again.
        if (disconnected) {
            listener.stateReceived();
        }
    }

    @Override
    public void setListener(BaseBroadcastReceiverListener listener) {
        this.listener = listener;
        notifyState();
    }

    @Override
    public IntentFilter getTargetIntent() {
        return new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

    }

    public interface BluetoothStateReceiverListener extends BaseBroadcastReceiver.BaseBroadcastReceiverListener {

    }
}
