/*
 * Tracks connectivity broadcasts and calls the listener when the active network is connected. The
 * state is a three-valued Boolean: null until the first broadcast that decides it, then true or
 * false. setListener replays the last known state, so a listener registered after the connection
 * came up still hears about it.
 */
package com.wellalin.dynamometer.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;

import com.wellalin.dynamometer.network.ConnectivityManager;

public class NetworkStateReceiver extends BaseBroadcastReceiver {
    private BaseBroadcastReceiverListener listener;
    /**
     * Null means no state is known yet, and notifyState stays silent until onReceive sets it.
     */
    private Boolean connected = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without extras are ignored and leave the stored state unchanged.
        if (intent == null || intent.getExtras() == null) {
            return;
        }

        ConnectivityManager connectivityManager = new ConnectivityManager(context);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworksInfo();
        // A connected active network, read through the app's own ConnectivityManager class, wins.
        // Only when there is none does the no-connectivity extra set false. If neither case holds,
        // the previous value is kept.
        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            connected = true;
        } else if (intent.getBooleanExtra(android.net.ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
            connected = false;
        }

        notifyState();
    }

    @Override
    public void notifyState() {
        // Only the connected state is reported; a known false notifies nobody.
        if (connected != null && listener != null) {
            if (connected) {
                listener.stateReceived();
            }
        }
    }

    @Override
    public void setListener(BaseBroadcastReceiverListener listener) {
        this.listener = listener;
        notifyState();
    }

    @Override
    public IntentFilter getTargetIntent() {
        return new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);

    }

    public interface NetworkStateReceiverListener extends BaseBroadcastReceiverListener {

    }
}
