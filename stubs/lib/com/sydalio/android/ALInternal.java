// Stand-in for the localization SDK's internal engine (com.sydalio.android.ALInternal): keeps the
// app's context and resources; there is no translation server and no screenshot service.
package com.sydalio.android;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

final class ALInternal {

    Object k_2;
    Context context;
    Resources resources;

    static void access$5000(ALInternal internal, Context context) {
        Context application = context.getApplicationContext();
        internal.context = application != null ? application : context;
        internal.resources = internal.context.getResources();
    }

    static void access$5600(ALInternal internal, Context context, int attempt) {
        h.b("Translation update attempt %s: no translation server, nothing found", new Object[] {attempt});
    }

    static void access$2900(ALInternal internal, Context context, String tag, List tags, ScreenshotCallback callback) {
        h.b("No screenshot service for tag %s", new Object[] {tag});
    }

    static void access$2800(ALInternal internal, Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
