/*
 * Runs the app from a plain main method by driving Robolectric. main starts the backend server,
 * then JUnitCore runs the App class, whose one test opens the splash screen, advances the main
 * looper's clock so the splash hands over, and opens the screen it started. show renders each
 * screen at a fixed size, prints its visible texts through the recursive printTexts and saves a
 * PNG. The process exit code reports whether the run passed.
 */
package com.wellalin.dynamometer.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellalin.dynamometer.activity.MainActivity;
import com.wellalin.dynamometer.activity.SplashActivity;
import com.wellalin.dynamometer.stubs.BackendServer;
import com.wellalin.dynamometer.stubs.ForceDevice;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as Android does: the Application from the manifest,
 * SplashActivity, and after its 2 s the MainActivity it starts. Prints the texts each screen shows
 * and writes a screenshot of each to target/. The backend stand-in serves it on this machine, and
 * one force-device stand-in is in range to connect to from the dashboard.
 */
public final class Start {

    public static void main(String[] args) {
        // The backend has to be listening before the app inside App makes its first request.
        BackendServer.start();
        // Robolectric only sets up its Android environment under its own runner, so App is run as
        // a JUnit test rather than called directly.
        Result result = new JUnitCore().run(App.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // System.exit ends the JVM even while other non-daemon threads still run; 0 means the test
        // passed, 1 that it failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class App {

        @Test
        public void run() throws IOException {
            // Registered before any activity starts, so the dashboard's scan can find it.
            ForceDevice.register(RuntimeEnvironment.getApplication(), "ACTIV5-AP-0001", "00:11:22:33:44:55");
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            show(splash, "splash");
            // The main looper is paused, so this runs the tasks due within the next 2 s, the
            // splash's delayed start among them.
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
            Intent next = shadowOf(splash).getNextStartedActivity();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            show(main, "main");
        }

        private static void show(Activity activity, String name) throws IOException {
            View root = activity.getWindow().getDecorView();
            // Exact measure specs give the decor view 480 × 800 px whatever the emulated display,
            // so the text walk and the bitmap both see one laid-out tree.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target", name + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality of 100 has no effect; the target directory must
                // already exist, or the stream constructor throws FileNotFoundException.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   screenshot: " + file.getAbsolutePath());
        }

        private static void printTexts(View view) {
            // An invisible or gone view is skipped together with its whole subtree.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                // An empty field prints its hint instead.
                CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
                if (shown != null && shown.length() > 0) {
                    System.out.println("   " + shown);
                }
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
