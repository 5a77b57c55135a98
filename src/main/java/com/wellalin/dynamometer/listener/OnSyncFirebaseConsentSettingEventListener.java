/*
 * Callback that extends the network manager's request listener with one method receiving the
 * Response of a Firebase consent setting sync.
 */
package com.wellalin.dynamometer.listener;

import com.wellalin.dynamometer.network.NetworkManager;
import com.wellalin.dynamometer.network.Response;

public interface OnSyncFirebaseConsentSettingEventListener extends NetworkManager.OnRequestEventListener {
    void onSyncFirebaseConsentSetting(Response response);
}
