// Stand-in for the push service's com.onesignal.OneSignal: init registers for nothing.
package com.onesignal;

import android.content.Context;

public final class OneSignal {

    private OneSignal() {
    }

    /**
     * The SDK's enum also has None and InAppAlert; only Notification exists here.
     */
    public enum OSInFocusDisplayOption {
        Notification
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            return this;
        }

        public void init() {
        }
    }
}
