/*
 * Callback that extends the network manager's request listener with one method receiving the
 * Response of a user data sync request.
 */
package com.wellalin.dynamometer.listener;

import com.wellalin.dynamometer.network.NetworkManager;
import com.wellalin.dynamometer.network.Response;

public interface OnUserDataSyncEventListener extends NetworkManager.OnRequestEventListener {
    void onUserDataSync(Response response);
}
