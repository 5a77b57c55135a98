/*
 * Contract for broadcast receivers that report one kind of state to a single listener. Subclasses
 * supply their own intent filter, keep the listener, and push the last known state through
 * notifyState.
 */
package com.wellalin.dynamometer.receiver;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

public abstract class BaseBroadcastReceiver extends BroadcastReceiver {
    public abstract void notifyState();

    public abstract void setListener(BaseBroadcastReceiverListener listener);

    public abstract IntentFilter getTargetIntent();

    public interface BaseBroadcastReceiverListener {
        void stateReceived();
    }
}
