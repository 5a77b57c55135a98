package com.wellalin.dynamometer.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.wellalin.dynamometer.AndroidVersion;
import com.wellalin.dynamometer.R;
import com.sydalio.android.Sydalio;

import java.util.Locale;

public class SplashActivity extends AppCompatActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        TextView copyrightText = findViewById(R.id.copyright_text);
        String copyrightTextTemplate = String.format(Locale.getDefault(), Sydalio.getStringNoDefaultValue(this, R.string.activity_splash_copyright_text),
                AndroidVersion.getAppVersionName());
        Sydalio.setText(copyrightText, copyrightTextTemplate);

        scheduleSplashScreen();
    }

    private void scheduleSplashScreen() {

        // MainActivity starts after a fixed 2000 ms, whatever the app is doing, unless the splash is
        // destroyed first; the splash then closes, so back does not return to it.
        final int splashScreenDuration = 2000; // ms

        handler.postDelayed(() -> {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        }, splashScreenDuration);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that this screen's strings also come from Sydalio.
        super.attachBaseContext(Sydalio.wrap(newBase));
    }
}
