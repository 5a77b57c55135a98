// Stand-in for the localization SDK's context holder (com.sydalio.android.e): answers the app
// context captured at Sydalio.init.
package com.sydalio.android;

import android.content.Context;

final class e {

    private e() {
    }

    static Context h() {
        return Sydalio.internal.context;
    }

    static Context l() {
        return Sydalio.internal.context;
    }
}
