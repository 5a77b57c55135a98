/*
 * Robolectric tests that walk MainActivity through the screens after login and after registration
 * against the local backend: a reminder or trial notice, the patient mode choice, the
 * double-squeeze explanation, then the dashboard. Each step clicks a view, waits until
 * RequestManager reports no running requests, and checks the fragment in the frame layout, the
 * stored user or the backend's copy. A restart tears the activity down with leave, optionally
 * reruns the application's onCreate, and builds a fresh MainActivity with start. Which screens are
 * skipped after that depends on the boxes ticked and the stored user.
 */
package com.wellalin.dynamometer;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.wellalin.dynamometer.activity.MainActivity;
import com.wellalin.dynamometer.data.source.ActivforceRepository;
import com.wellalin.dynamometer.fragment.DashboardFragment;
import com.wellalin.dynamometer.fragment.DashboardReminderFragment;
import com.wellalin.dynamometer.fragment.DashboardTrialFragment;
import com.wellalin.dynamometer.fragment.DoubleSqueezeFragment;
import com.wellalin.dynamometer.fragment.LoginFragment;
import com.wellalin.dynamometer.fragment.PatientModeFragment;
import com.wellalin.dynamometer.model.PatientMode;
import com.wellalin.dynamometer.network.RequestManager;
import com.wellalin.dynamometer.stubs.BackendServer;
import com.wellalin.dynamometer.util.PreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

import static com.wellalin.dynamometer.TestSupport.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    /**
     * Kept so leave can drive the same activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void noRequestsInFlight() {
        // The counter is static, so a value left by an earlier test in the same JVM would keep
        // waitForRequests waiting.
        RequestManager.concurrentQueries = 0;
    }

    /** A request still running would end in the next test and upset its count. */
    @After
    public void requestsDone() {
        TestSupport.waitForRequests();
    }

    /** Leaves the app a second after the last step (its delayed dialogs show) and closes it. */
    private void leave() {
        TestSupport.waitForRequests();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        controller.pause().stop().destroy();
    }

    private void start() {
        BackendServer.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        // Waiting after every click means the next assertion sees the screen that the request's
        // result switched to.
        TestSupport.waitForRequests();
    }

    private void type(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    /** The user JSON as the backend keeps it. */
    private static String backendUser(String email) throws Exception {
        // A login returns the stored user object without changing it. The tests search its raw
        // text for the patientMode the app synced.
        return TestSupport.backend("POST", "/api/force/login", null,
                "{\"email\":\"" + email + "\",\"password\":\"Passw0rd1\"}");
    }

    /**
     * Registers over HTTP only. The app stores nothing, so this user still has to log in through
     * the UI.
     */
    private static String registered() throws Exception {
        String email = TestSupport.uniqueEmail();
        TestSupport.backend("POST", "/api/force/register", null,
                "{\"email\":\"" + email + "\",\"password\":\"Passw0rd1\",\"fullName\":\"Ann Lee\"}");
        return email;
    }

    private void logIn(String email) {
        type(R.id.fragment_login_email, email);
        type(R.id.fragment_login_password, "Passw0rd1");
        click(R.id.fragment_login_btn_login);
    }

    @Test
    public void loginWizardRemembersTheBoxesAndSecondStartGoesToDashboard() throws Exception {
        String email = registered();
        start();
        logIn(email);

        // A freshly registered user who logs in with no patient mode sees the reminder first.
        assertTrue(screen(main) instanceof DashboardReminderFragment);
        ((CheckBox) main.findViewById(R.id.fragment_dashboard_reminder_dont_remind_me_again)).setChecked(true);
        click(R.id.fragment_dashboard_reminder_close);
        assertTrue(screen(main) instanceof PatientModeFragment);
        click(R.id.patient_mode_prompt_dialog_btn_single_patient);
        // The choice is checked both in the local repository and on the backend, where
        // PatientMode.SINGLE appears as "Single".
        assertEquals(PatientMode.SINGLE, new ActivforceRepository(main).getUser().getPatientsMode());
        assertTrue(backendUser(email).contains("\"patientMode\":\"Single\""));
        assertTrue(screen(main) instanceof DoubleSqueezeFragment);
        ((CheckBox) main.findViewById(R.id.fragment_double_squeeze_dont_remind_me_again)).setChecked(true);
        click(R.id.fragment_double_squeeze_close);
        assertTrue(screen(main) instanceof DashboardFragment);

        // a new process (first run again): a second start goes straight to the dashboard
        leave();
        // Calling the application's onCreate again is how these tests act out a new process. The
        // stored user survives it, since the next start lands on the dashboard.
        RuntimeEnvironment.getApplication().onCreate();
        start();
        assertTrue(screen(main) instanceof DashboardFragment);

        // logging in again skips the reminder and the mode choice too
        leave();
        // Only the stored user is cleared here. The ticked boxes and the chosen mode must outlast
        // this, because the second login goes straight to the dashboard.
        new PreferencesUtils(main).clearUser();
        start();
        assertTrue(screen(main) instanceof LoginFragment);
        logIn(email);
        assertTrue(screen(main) instanceof DashboardFragment);

        // the double-squeeze box is per user: another user still sees it
        String other = registered();
        leave();
        new PreferencesUtils(main).clearUser();
        RuntimeEnvironment.getApplication().onCreate();
        start();
        logIn(other);
        // The second user goes straight to the mode choice, without the reminder the first user
        // ticked away. That user still sees the double-squeeze explanation afterwards.
        assertTrue(screen(main) instanceof PatientModeFragment);
        click(R.id.patient_mode_prompt_dialog_btn_multiple_patient);
        assertTrue(screen(main) instanceof DoubleSqueezeFragment);
    }

    @Test
    public void registrationWizardStartsWithTrialNotice() throws Exception {
        String email = TestSupport.uniqueEmail();
        start();
        // No user is stored at this point, so start shows LoginFragment, and registration begins
        // from its register button.
        click(R.id.fragment_login_btn_register);
        type(R.id.fragment_registration_first_name, "Ann");
        type(R.id.fragment_registration_last_name, "Lee");
        type(R.id.fragment_registration_email, email);
        type(R.id.fragment_registration_password, "Passw0rd1");
        ((CheckBox) main.findViewById(R.id.fragment_registration_terms_check)).setChecked(true);
        click(R.id.fragment_registration_btn_register);

        // The first and last names are stored joined by one space as the full name.
        assertEquals("Ann Lee", new ActivforceRepository(main).getUser().getFullName());
        // After registration the trial notice comes first, where a login shows the reminder.
        assertTrue(screen(main) instanceof DashboardTrialFragment);
        click(R.id.fragment_dashboard_trial_close);
        assertTrue(screen(main) instanceof PatientModeFragment);
        click(R.id.patient_mode_prompt_dialog_btn_multiple_patient);
        assertEquals(PatientMode.MULTIPLE, new ActivforceRepository(main).getUser().getPatientsMode());
        assertTrue(backendUser(email).contains("\"patientMode\":\"Multiple\""));
        assertTrue(screen(main) instanceof DoubleSqueezeFragment);
        click(R.id.fragment_double_squeeze_close);
        assertTrue(screen(main) instanceof DashboardFragment);

        // without the box ticked, the explanation shows again on the next first run
        leave();
        RuntimeEnvironment.getApplication().onCreate();
        start();
        // Only the unticked double-squeeze explanation comes back after the restart. The trial
        // notice and the mode choice do not.
        assertTrue(screen(main) instanceof DoubleSqueezeFragment);
    }
}
