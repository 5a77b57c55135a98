/*
 * Callback that extends the network manager's request listener with one method receiving the
 * Response of a patient archive request.
 */
package com.wellalin.dynamometer.listener;

import com.wellalin.dynamometer.network.NetworkManager;
import com.wellalin.dynamometer.network.Response;

public interface OnPatientArchiveListener extends NetworkManager.OnRequestEventListener {
    void onPatientArchived(Response response);
}
