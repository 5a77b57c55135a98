/*
 * Dialog that offers cancel or retry after a device connection fails. onCreateView inflates the
 * layout, and onStart, which runs after it, wires the two buttons. Both buttons report a new
 * UserState to the owning MainActivity and then dismiss. Retry reconnects to the stored user's
 * last device through the BLEManager given to the constructor or, when none was passed, through
 * the activity's own.
 */
package com.wellalin.dynamometer.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellalin.dynamometer.R;
import com.wellalin.dynamometer.activity.MainActivity;
import com.wellalin.dynamometer.ble.BLEManager;
import com.wellalin.dynamometer.data.source.ActivforceRepository;
import com.wellalin.dynamometer.model.User;
import com.wellalin.dynamometer.model.UserState;

/**
 * The BLEManager is passed to the constructor, so the lint check against non-default fragment
 * constructors is suppressed. A dialog the fragment manager recreates comes through the no-arg
 * constructor and uses the owning MainActivity's BLEManager.
 */
@SuppressLint("ValidFragment")
public class ConnectionFailedDialog extends DialogFragment {

    public static final String TAG = "ConnectionFailedDialog";

    private BLEManager bleManager;

    public ConnectionFailedDialog() {
    }

    public ConnectionFailedDialog(BLEManager bleManager) {
        this.bleManager = bleManager;
    }

    @Override
    public void onStart() {
        super.onStart();

        final Dialog dialog = getDialog();
        // getDialog returns null when the fragment isn't shown as a dialog; returning early skips
        // looking up buttons that aren't there.
        if (dialog == null) {
            return;
        }

        getDialog().findViewById(R.id.connection_failed_dialog_cancel).setOnClickListener(v -> {
            // The owner activity is taken to be a MainActivity; any other owner would make the
            // cast throw ClassCastException.
            if (dialog.getOwnerActivity() != null) {
                ((MainActivity) dialog.getOwnerActivity()).userStateChange(UserState.NOT_CONNECTED);
            }

            dialog.dismiss();
        });

        getDialog().findViewById(R.id.connection_failed_dialog_retry).setOnClickListener(v -> {
            if (dialog.getOwnerActivity() != null) {
                // Without a stored user nothing is reconnected; the dialog is only dismissed.
                User user = new ActivforceRepository(dialog.getContext()).getUser();
                if (user != null) {
                    if (bleManager == null) {
                        bleManager = ((MainActivity) dialog.getOwnerActivity()).bleManager;
                    }
                    // Sets the shared static attempt count to 2 before connecting, which affects
                    // every BLEManager.
                    BLEManager.reconnectAttempts = 2;
                    bleManager.connect(user.getLastConnectedDeviceAddress());

                    ((MainActivity) dialog.getOwnerActivity()).userStateChange(UserState.CONNECTING);
                }
            }

            dialog.dismiss();
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.connection_failed_dialog, container, false);
    }
}
