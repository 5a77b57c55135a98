// Stand-in for the localization SDK's logger (com.sydalio.android.h).
package com.sydalio.android;

import android.util.Log;

final class h {

    private h() {
    }

    static void b(String msg) {
        Log.d("Sydalio", msg);
    }

    static void b(String format, Object[] args) {
        Log.d("Sydalio", String.format(format, args));
    }
}
