package com.wellalin.dynamometer;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.wellalin.dynamometer.activity.MainActivity;
import com.wellalin.dynamometer.activity.SplashActivity;
import com.wellalin.dynamometer.fragment.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashShowsVersionThenMainActivityShowsLoginWithoutStoredUser() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView copyright = splash.findViewById(R.id.copyright_text);
        assertTrue(copyright.getText().toString().contains(AndroidVersion.getAppVersionName()));

        // Two one-second steps of simulated time pin down the splash delay: nothing has started
        // after the first step, so the delay is over one second, and MainActivity has started by
        // the end of the second.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs the tasks still queued on the main looper before the frame layout is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof LoginFragment);
    }
}
