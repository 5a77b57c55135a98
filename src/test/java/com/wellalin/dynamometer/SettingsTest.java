/*
 * Robolectric tests that drive the settings screen of MainActivity against the stub backend and a
 * stub force device. The first test checks that each row shows the stored user's values and that
 * each change reaches local preferences and the backend. The second test checks the help and
 * support links, the about screen and log-out after a Google sign-in. setUp resets the static
 * request counter and the device connection state and starts the backend before every test. Each
 * helper ends by waiting for requests, so the next assertion reads settled state, and backendUser
 * reads the server's copy by logging in again.
 */
package com.wellalin.dynamometer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.wellalin.dynamometer.activity.MainActivity;
import com.wellalin.dynamometer.ble.Singleton;
import com.wellalin.dynamometer.data.source.ActivforceRepository;
import com.wellalin.dynamometer.fragment.AboutFragment;
import com.wellalin.dynamometer.fragment.LoginFragment;
import com.wellalin.dynamometer.model.ForceScale;
import com.wellalin.dynamometer.model.MeasureUnit;
import com.wellalin.dynamometer.model.Patient;
import com.wellalin.dynamometer.model.PatientMode;
import com.wellalin.dynamometer.model.User;
import com.wellalin.dynamometer.network.RequestManager;
import com.wellalin.dynamometer.stubs.BackendServer;
import com.wellalin.dynamometer.stubs.ForceDevice;
import com.wellalin.dynamometer.util.PreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import static com.wellalin.dynamometer.TestSupport.text;
import static com.wellalin.dynamometer.TestSupport.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set by TestSupport.startMain inside each test, and every helper dereferences it, so a helper
     * called before startMain throws NullPointerException.
     */
    private MainActivity main;
    /**
     * Reads the application's stored user and patient directly, so local state can be checked
     * apart from what the screen shows.
     */
    private PreferencesUtils preferences;

    @Before
    public void setUp() {
        // The counter is static and outlives a test, so it is zeroed to give each test a known
        // starting count.
        RequestManager.concurrentQueries = 0;
        // The singleton also outlives a test, so each test starts with the device marked
        // disconnected whatever the last test left.
        Singleton.getInstance().changeConnectionState(false);
        BackendServer.start();
        preferences = new PreferencesUtils(RuntimeEnvironment.getApplication());
    }

    /** A request still running would end in the next test and upset its count. */
    @After
    public void requestsDone() {
        TestSupport.waitForRequests();
    }

    /**
     * Waiting after the click lets any request the click starts finish before the caller asserts
     * on the screen, preferences or backend.
     */
    private void click(int id) {
        main.findViewById(id).performClick();
        TestSupport.waitForRequests();
    }

    /**
     * Clicks the row to open its dialog, then presses the button in the latest shown alert dialog,
     * so the row click must have shown a new dialog or an older one is used.
     */
    private void choose(int row, int button) {
        click(row);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
        TestSupport.waitForRequests();
    }

    /**
     * The seconds go in as raw text, so out-of-range input such as "0" or "61" reaches the app's
     * own validation and its refusal toast.
     */
    private void enterTestTime(String seconds) {
        click(R.id.navigation_menu_item_execution_time);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.execution_time_value)).setText(seconds);
        dialog.findViewById(R.id.execution_time_dialog_btn_done).performClick();
        TestSupport.waitForRequests();
    }

    /** The user as the backend keeps it. */
    private User backendUser(String email) throws Exception {
        // Logs in again with the fixed password and parses the user from the body after its first
        // four characters, the same way the other backend helpers read responses.
        String body = TestSupport.backend("POST", "/api/force/login", null,
                "{\"email\":\"" + email + "\",\"password\":\"Passw0rd1\"}");
        return new Gson().fromJson(body.substring(4), User.class);
    }

    /** From the dashboard (after the first-run double-squeeze note) to the settings screen. */
    private void openSettingsFromDashboard() {
        // Pending requests are drained first so the menu icon click lands on a settled dashboard.
        TestSupport.waitForRequests();
        click(R.id.ic_navigation_menu);
    }

    @Test
    public void rowsShowStoredValuesAndEachChangeIsSavedAndSynced() throws Exception {
        // Seeds the user with non-default values so each settings row can be shown to read stored
        // values rather than defaults.
        User user = TestSupport.signedInUser("Single");
        Date tare = new Date(1700000000000L);
        user.setTestTime(12);
        user.setMeasureUnit(MeasureUnit.METRIC);
        user.setForceScale(ForceScale.LOGARITHMIC);
        user.setForceWeightRatioEnabled(false);
        user.setDoubleSqueezeEnabled(false);
        user.getUserInfo().setFirebaseConsent(true);
        user.setDateFormat("M/d/yy");
        user.setLastDeviceTare(tare);
        user.setLastConnectedDeviceAddress("AA:BB:CC:00:00:01");
        // The changed user is saved locally before the activity starts, so the settings rows read
        // these values.
        new ActivforceRepository(RuntimeEnvironment.getApplication()).saveUser(user);
        Patient patient = new Patient();
        // A non-zero weight lets the later switch to multiple patients be seen resetting the
        // single-mode patient to a weight of 0.
        patient.setWeight(700);
        preferences.saveCurrentUserSingleModePatient(patient);
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        // Collection starts on so that answering no to consent can be seen switching it off.
        analytics.setAnalyticsCollectionEnabled(true);
        // Registered under the same address as the user's last connected device, whose name the
        // device row is expected to show.
        ForceDevice.register(RuntimeEnvironment.getApplication(), "ACTIV5-S1", "AA:BB:CC:00:00:01");
        main = TestSupport.startMain();
        click(R.id.fragment_double_squeeze_close);
        openSettingsFromDashboard();

        assertEquals("Ann Lee", text(main, R.id.menu_item_user_name));
        assertEquals(user.getEmail(), text(main, R.id.menu_item_logged_user));
        assertEquals("ACTIV5-S1", text(main, R.id.menu_item_device_name));
        // The tare row joins the label and the tare date formatted with the user's "M/d/yy"
        // pattern.
        assertEquals(main.getString(R.string.fragment_settings_last_tare) + " " + new SimpleDateFormat("M/d/yy").format(tare),
                text(main, R.id.menu_item_tare_device));
        assertEquals("12 " + main.getString(R.string.fragment_dashboard_left_time_unit), text(main, R.id.menu_item_execution_time));
        assertFalse(((SwitchCompat) main.findViewById(R.id.menu_item_force_weight_ratio)).isChecked());
        assertFalse(((SwitchCompat) main.findViewById(R.id.menu_item_double_squeeze)).isChecked());
        assertEquals(main.getString(R.string.units_dialog_metric), text(main, R.id.menu_item_units));
        assertEquals(main.getString(R.string.force_scale_dialog_logarithmic), text(main, R.id.menu_item_force_scale));
        assertEquals(main.getString(R.string.patient_mode_dialog_single_mode), text(main, R.id.menu_item_patient_mode));
        assertEquals(main.getString(R.string.fragment_settings_firebase_consent_yes), text(main, R.id.menu_item_firebase_consent));

        // test time: 1..60 accepted, 0 and 61 refused with a toast
        String refused = main.getString(R.string.execution_time_dialog_length_error);
        // 0 is below the accepted range: the toast shows and the stored time stays at 12.
        enterTestTime("0");
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertEquals(12, preferences.getUser().getTestTime());
        enterTestTime("60");
        assertEquals("60 sec", text(main, R.id.menu_item_execution_time));
        assertEquals(60, backendUser(user.getEmail()).getTestTime());
        // Clearing toasts makes the check after "61" need a new toast; otherwise the one left by
        // "0" would satisfy it.
        ShadowToast.reset();
        enterTestTime("61");
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // The refused 61 leaves the backend value at the last accepted 60.
        assertEquals(60, backendUser(user.getEmail()).getTestTime());
        // 1 is the lowest accepted value and is synced like 60.
        enterTestTime("1");
        assertEquals(1, backendUser(user.getEmail()).getTestTime());

        // Both switches start unchecked, as asserted above, so a single click turns each one on.
        click(R.id.menu_item_force_weight_ratio);
        assertTrue(backendUser(user.getEmail()).isForceWeightRatioEnabled());
        click(R.id.menu_item_double_squeeze);
        assertTrue(backendUser(user.getEmail()).isDoubleSqueezeEnabled());
        assertTrue(preferences.getUser().isDoubleSqueezeEnabled());

        choose(R.id.navigation_menu_item_units, R.id.units_dialog_btn_newton);
        assertEquals(main.getString(R.string.units_dialog_newton), text(main, R.id.menu_item_units));
        assertEquals(MeasureUnit.NEWTON, backendUser(user.getEmail()).getMeasureUnit());

        choose(R.id.navigation_menu_item_force_scale, R.id.force_scale_dialog_btn_exponential);
        assertEquals(main.getString(R.string.force_scale_dialog_exponential), text(main, R.id.menu_item_force_scale));
        assertEquals(ForceScale.EXPONENTIAL, backendUser(user.getEmail()).getForceScale());

        // switching to multiple patients drops the single-mode patient
        choose(R.id.navigation_menu_item_patient_mode, R.id.patient_mode_dialog_btn_multi);
        assertEquals(main.getString(R.string.patient_mode_dialog_multi_mode), text(main, R.id.menu_item_patient_mode));
        assertEquals(PatientMode.MULTIPLE, backendUser(user.getEmail()).getPatientsMode());
        // The delta of 0 demands an exact weight of 0 after the mode switch, down from the 700
        // seeded earlier.
        assertEquals(0, preferences.getCurrentUserSingleModePatient().getWeight(), 0);

        // consent goes to the identity endpoint and switches analytics collection to match
        choose(R.id.navigation_menu_item_firebase_consent, R.id.firebase_consent_dialog_btn_no);
        assertEquals(main.getString(R.string.fragment_settings_firebase_consent_no), text(main, R.id.menu_item_firebase_consent));
        assertFalse(preferences.getUser().getUserInfo().getFirebaseConsent());
        assertFalse(backendUser(user.getEmail()).getUserInfo().getFirebaseConsent());
        // The same analytics instance enabled at the start is now disabled, matching the refused
        // consent.
        assertFalse(analytics.isAnalyticsCollectionEnabled());
    }

    @Test
    public void linksAboutAndLogOutAfterGoogleSignIn() throws Exception {
        // A fresh address is used for this test's sign-in account.
        String email = TestSupport.uniqueEmail();
        ForceDevice device = ForceDevice.register(RuntimeEnvironment.getApplication(), "ACTIV5-S2", "AA:BB:CC:00:00:02");
        // The first version string, "4.5.6", is the one the about screen is later expected to
        // show.
        device.setVersions("4.5.6", "2");
        // Bluetooth scanning on Android needs location permission, so it is granted before the
        // device picker runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // A current Facebook token is set so log-out can be seen to clear it.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-1", email, "Ann Lee"));

        main = TestSupport.startMain();
        click(R.id.fragment_login_btn_google_sign_in);
        // The Google button starts an activity for result, which the test answers with a
        // successful result carrying an id, the email and an id token.
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_ID, "g-1").putExtra(GoogleSignIn.EXTRA_EMAIL, email)
                .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "g-token"));
        TestSupport.waitForRequests();
        // The first-run screens after a new sign-in are dismissed in the order they appear:
        // reminder, patient-mode prompt answered with single patient, then the double-squeeze
        // note.
        click(R.id.fragment_dashboard_reminder_close);
        click(R.id.patient_mode_prompt_dialog_btn_single_patient);
        click(R.id.fragment_double_squeeze_close);
        preferences.saveCurrentUserSingleModePatient(new Patient());

        // connect the device from the dashboard's picker, then back to the dashboard
        click(R.id.tap_to_connect);
        // Advancing the main looper by one advertising interval gives the stub device time to
        // advertise and appear in the picker list.
        shadowOf(Looper.getMainLooper()).idleFor(ForceDevice.ADVERTISING_INTERVAL_MS, TimeUnit.MILLISECONDS);
        ListView devices = main.findViewById(R.id.fragment_device_picker_list);
        // Builds the first row's view from the adapter and clicks it to pick the stub device.
        devices.getAdapter().getView(0, null, devices).performClick();
        TestSupport.waitForRequests();
        assertTrue(device.isConnected());
        click(R.id.fragment_device_picker_done);
        openSettingsFromDashboard();

        // Each pair holds a row id and the string resource holding its URL; clicking the row must
        // start an ACTION_VIEW intent for exactly that URL.
        for (int[] link : new int[][]{{R.id.menu_item_help, R.string.fragment_settings_help_url},
                {R.id.menu_item_support, R.string.fragment_settings_support_url}}) {
            click(link[0]);
            Intent browser = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(main.getString(link[1]), browser.getDataString());
        }

        click(R.id.menu_item_about);
        assertTrue(screen(main) instanceof AboutFragment);
        // The version line is formatted from the app version name and the device version "4.5.6"
        // set earlier.
        assertEquals(main.getString(R.string.fragment_about_version, AndroidVersion.getAppVersionName(), "4.5.6"),
                text(main, R.id.fragment_about_version));
        // Back returns from the about screen to the settings menu, where the logout row is.
        main.onBackPressed();
        TestSupport.waitForRequests();

        // Confirms a Google account is signed in, so the null check after log-out shows that
        // log-out cleared it.
        assertNotNull(GoogleSignIn.getLastSignedInAccount(main));
        click(R.id.navigation_menu_item_logout);
        assertTrue(screen(main) instanceof LoginFragment);
        assertNull(preferences.getUser());
        assertNull(preferences.getCurrentUserSingleModePatient().getId());
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(GoogleSignIn.getLastSignedInAccount(main));
        // Log-out also disconnects the device that was connected through the picker.
        assertFalse(device.isConnected());
    }
}
