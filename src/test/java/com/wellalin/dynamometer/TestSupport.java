/*
 * Helpers the Robolectric tests share. They start the local backend server, register users on it
 * over HTTP with OkHttp, and store those users in the app's preferences and repository. They also
 * pump the main looper while the app's background requests finish. waitFor and waitForRequests
 * drive the looper in real time, so callbacks posted from request threads get delivered. The
 * remaining helpers read views, advance simulated time and return the fragment shown in
 * MainActivity's frame layout.
 */
package com.wellalin.dynamometer;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.google.gson.Gson;
import com.wellalin.dynamometer.activity.MainActivity;
import com.wellalin.dynamometer.data.source.ActivforceRepository;
import com.wellalin.dynamometer.model.User;
import com.wellalin.dynamometer.network.RequestManager;
import com.wellalin.dynamometer.stubs.BackendServer;
import com.wellalin.dynamometer.util.PreferencesUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: the backend stand-in, users on it, waiting for the app's requests. */
public final class TestSupport {

    private TestSupport() {
    }

    public static String uniqueEmail() {
        // Eight characters of a random UUID keep each registered email distinct. The server keeps
        // its users once started and answers 409 to an email it already knows.
        return "user-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** Runs the main looper until the condition holds (requests run on background threads). */
    public static void waitFor(BooleanSupplier condition) {
        // Gives up after 15 seconds of wall-clock time. Each round idles the main looper first, so
        // the condition sees callbacks that request threads have posted. It then sleeps 20 ms so
        // those threads can progress.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until every request the app started has delivered its result. */
    public static void waitForRequests() {
        // Relies on the static concurrentQueries counter. A count left over from an earlier test
        // keeps this waiting until the timeout, which is why WizardTest resets the counter to 0
        // before each test.
        waitFor(() -> RequestManager.concurrentQueries == 0);
    }

    /** Sends a request to the backend stand-in directly and returns its body. */
    public static String backend(String method, String path, String token, String json) throws IOException {
        // start does nothing after its first call, so every helper can call it. The request URL
        // and the server's port both come from the dynamometer.base_url system property.
        BackendServer.start();
        Request.Builder request = new Request.Builder()
                .url(System.getProperty("dynamometer.base_url") + path)
                .method(method, json == null ? null : RequestBody.create(MediaType.parse("application/json"), json));
        if (token != null) {
            request.header("Authorization", token);
        }
        try (okhttp3.Response response = new OkHttpClient().newCall(request.build()).execute()) {
            // The result is the status code, a space, then the body, for example "201 {...}".
            // Callers drop the first four characters to get the JSON, which relies on a
            // three-digit code.
            return response.code() + " " + response.body().string();
        }
    }

    /** Registers a user on the backend with the given patient mode and stores it as the app's user. */
    public static User signedInUser(String patientMode) throws IOException {
        String email = uniqueEmail();
        String body = backend("POST", "/api/force/register", null,
                "{\"email\":\"" + email + "\",\"password\":\"Passw0rd1\",\"fullName\":\"Ann Lee\"}");
        // substring(4) strips the "201 " prefix that register answers with.
        User user = new Gson().fromJson(body.substring(4), User.class);
        // With a patient mode, the profile is updated under the new user's token. The returned
        // user then replaces the registered one, so its forceProfile carries the mode.
        if (patientMode != null) {
            String profile = backend("POST", "/api/force/profile", user.getToken(),
                    "{\"email\":\"" + email + "\",\"patientMode\":\"" + patientMode + "\"}");
            user = new Gson().fromJson(profile.substring(4), User.class);
        }
        // The email is stored through loginUser and the User object through saveUser, so both
        // preferences and the repository hold the new user before any activity starts.
        new PreferencesUtils(RuntimeEnvironment.getApplication()).loginUser(email);
        new ActivforceRepository(RuntimeEnvironment.getApplication()).saveUser(user);
        return user;
    }

    /**
     * Advances simulated time and runs tasks delayed up to ms, unlike waitFor, which waits in real
     * time.
     */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The screen MainActivity shows in its frame layout. */
    public static Fragment screen(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    /**
     * The server starts before MainActivity so that requests made during setup can reach it. The
     * looper is then drained once.
     */
    public static MainActivity startMain() {
        BackendServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
