/*
 * Callback that extends the network manager's request listener with one method receiving the
 * Response of a patients sync request.
 */
package com.wellalin.dynamometer.listener;

import com.wellalin.dynamometer.network.NetworkManager;
import com.wellalin.dynamometer.network.Response;

public interface OnPatientsSyncEventListener extends NetworkManager.OnRequestEventListener {
    void onPatientsSync(Response response);
}
