/*
 * Callback that extends the network manager's request listener with one method receiving the
 * Response of an MMT fetch.
 */
package com.wellalin.dynamometer.listener;

import com.wellalin.dynamometer.network.NetworkManager;
import com.wellalin.dynamometer.network.Response;

public interface OnMmtFetchEventListener extends NetworkManager.OnRequestEventListener {
    void onMmtFetchEnd(Response r);
}
