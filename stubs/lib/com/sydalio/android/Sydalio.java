// Stand-in for the localization SDK's entry class (com.sydalio.android.Sydalio). Its translation
// service can't be had: strings come from the app's own resources captured at init.
package com.sydalio.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.Locale;

public final class Sydalio {

    static ALInternal internal;

    private Sydalio() {
    }

    public static void init(Context context) {
        internal = new ALInternal();
        new ALInternal$1(internal, internal, context).run();
    }

    public static void update(Runnable callback) {
        new ALInternal$10(internal, e.h()).run();
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Answers whether the app's resources hold strings for the language: "en" is the language of
     * res/values, any other needs a values-<lang> configuration.
     */
    public static boolean setLanguage(String language) {
        String wanted = language.toLowerCase(Locale.ROOT).replace('_', '-');
        if (wanted.equals("en") || wanted.startsWith("en-")) {
            return true;
        }
        for (String locale : internal.resources.getAssets().getNonSystemLocales()) {
            String have = locale.toLowerCase(Locale.ROOT);
            if (!have.isEmpty() && (have.equals(wanted) || wanted.startsWith(have + "-") || have.startsWith(wanted + "-"))) {
                return true;
            }
        }
        return false;
    }

    public static String getStringNoDefaultValue(Context context, int id) {
        return internal.resources.getString(id);
    }

    public static String getStringNoDefaultValue(Fragment fragment, int id) {
        return internal.resources.getString(id);
    }

    public static String getStringNoDefaultValue(Resources resources, int id) {
        return resources.getString(id);
    }

    public static void setText(TextView view, CharSequence text) {
        view.setText(text);
    }

    public static void setHint(TextView view, CharSequence hint) {
        view.setHint(hint);
    }

    public static Context wrap(Context context) {
        return context;
    }

    public static void dispatchTouchEvent(MotionEvent event, Activity activity) {
        // No screenshot service to start: touches pass on unchanged.
    }
}
