/*
 * Robolectric tests for starting the app and leaving the login screen by each route, run against
 * the stub backend. setUp zeroes the static request counter and empties locally stored patients
 * and test areas, so size checks count only what the test itself fetched. registered and
 * catalogueSize call the backend directly to prepare or read server state. click only idles the
 * main looper and does not wait for network work, so tests that expect server results call
 * waitForRequests themselves. clickForResult returns the intent a button launched, and tests
 * answer it with receiveResult to stand for each sign-in provider's outcome.
 */
package com.wellalin.dynamometer;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;

import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.wellalin.dynamometer.activity.MainActivity;
import com.wellalin.dynamometer.data.source.ActivforceRepository;
import com.wellalin.dynamometer.fragment.DashboardReminderFragment;
import com.wellalin.dynamometer.fragment.ForgottenPasswordFragment;
import com.wellalin.dynamometer.fragment.LoginFragment;
import com.wellalin.dynamometer.fragment.RegistrationFragment;
import com.wellalin.dynamometer.model.Patient;
import com.wellalin.dynamometer.model.User;
import com.wellalin.dynamometer.network.RequestManager;
import com.wellalin.dynamometer.stubs.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.wellalin.dynamometer.TestSupport.screen;
import static com.wellalin.dynamometer.TestSupport.backend;
import static com.wellalin.dynamometer.TestSupport.uniqueEmail;
import static com.wellalin.dynamometer.TestSupport.waitFor;
import static com.wellalin.dynamometer.TestSupport.waitForRequests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

/** Log-in by email, Facebook and Google, registration, forgotten password, and a stored user's start. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Used both to seed local state and to read back what sign-in stored.
     */
    private ActivforceRepository repository;
    private MainActivity activity;

    @Before
    public void setUp() {
        BackendServer.start();
        RequestManager.concurrentQueries = 0;
        repository = new ActivforceRepository(RuntimeEnvironment.getApplication());
        // Patients and test areas stored by an earlier test would inflate the counts asserted
        // later, so both are cleared.
        repository.removeCurrentUserPatients();
        repository.saveMmts(new ArrayList<>());
    }

    @After
    public void tearDown() {
        waitForRequests();
    }

    @Test
    public void emailLogInStoresUserFetchesTestAreasSyncsPatientsAndShowsWizard() throws IOException {
        // The account exists only on the backend; the local store is empty, so log-in must fetch
        // everything.
        User user = registered();
        String email = user.getEmail();
        // A patient created on the server lets the log-in sync be checked by its name.
        backend("POST", "/api/force/patient", user.getToken(), "{\"assignedId\":\"P-1\",\"name\":\"Sam Server\"}");
        startAtLogin();
        type(R.id.fragment_login_email, email);
        type(R.id.fragment_login_password, "Passw0rd1");
        click(R.id.fragment_login_btn_login);
        waitForRequests();

        assertEquals(email, repository.getUser().getEmail());
        assertTrue(screen(activity) instanceof DashboardReminderFragment);
        assertFalse(activity.isLoading());
        // After log-in the locally stored test areas number the same as the server's catalogue.
        assertEquals(catalogueSize(user), repository.getMmts().size());
        assertEquals("Sam Server", repository.getUserPatients(email).get(0).getName());
    }

    @Test
    public void emailLogInRejectsInvalidEmailAndWrongPassword() throws IOException {
        String email = registered().getEmail();
        startAtLogin();
        type(R.id.fragment_login_email, "ann.example.com");
        type(R.id.fragment_login_password, "Passw0rd1");
        click(R.id.fragment_login_btn_login);
        // The malformed address is refused with a toast, and the request counter stays at zero.
        assertEquals(text(R.string.fragment_login_invalid_email), getTextOfLatestToast());
        assertEquals(0, RequestManager.concurrentQueries);

        type(R.id.fragment_login_email, email);
        // A correct email with a wrong password gives the incorrect-credentials toast, no stored
        // user, and the login screen stays.
        type(R.id.fragment_login_password, "Passw0rd2");
        click(R.id.fragment_login_btn_login);
        waitForRequests();
        assertEquals(text(R.string.fragment_login_incorrect_credentials), getTextOfLatestToast());
        assertNull(repository.getUser());
        assertTrue(screen(activity) instanceof LoginFragment);
    }

    @Test
    public void revealShowsThePasswordInATextField() {
        startAtLogin();
        click(R.id.fragment_login_reveal_hide_pass);
        EditText password = activity.findViewById(R.id.fragment_login_password);
        // After reveal the field takes the plain-text, visible-password input type.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
    }

    @Test
    public void facebookLogInCancelledThenSignedIn() {
        startAtLogin();
        Intent started = clickForResult(R.id.fragment_login_btn_facebook_login);
        // Expects the login intent, asking for the "email" permission alone.
        assertEquals(LoginButton.ACTION_LOGIN, started.getAction());
        assertEquals(Collections.singletonList("email"), started.getStringArrayListExtra(LoginButton.EXTRA_PERMISSIONS));
        // A cancelled result gives the failed toast; the same button is then tried again with
        // success.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertEquals(text(R.string.fragment_login_failed), getTextOfLatestToast());

        String email = uniqueEmail();
        started = clickForResult(R.id.fragment_login_btn_facebook_login);
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent()
                .putExtra(LoginButton.EXTRA_TOKEN, "fb-token").putExtra(LoginButton.EXTRA_ID, "42")
                .putExtra(LoginButton.EXTRA_EMAIL, email).putExtra(LoginButton.EXTRA_NAME, "Ann Lee"));
        // Polls until a user is stored, then drains the remaining requests before checking the
        // screen.
        waitFor(() -> repository.getUser() != null);
        waitForRequests();

        assertEquals(email, repository.getUser().getEmail());
        assertTrue(screen(activity) instanceof DashboardReminderFragment);
    }

    @Test
    public void googleLogInCancelledThenSignedIn() {
        startAtLogin();
        Intent started = clickForResult(R.id.fragment_login_btn_google_sign_in);
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, started.getAction());
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertEquals(text(R.string.fragment_login_failed), getTextOfLatestToast());

        String email = uniqueEmail();
        started = clickForResult(R.id.fragment_login_btn_google_sign_in);
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_ID, "7").putExtra(GoogleSignIn.EXTRA_EMAIL, email)
                .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "google-id-token"));
        waitForRequests();

        assertEquals(email, repository.getUser().getEmail());
        assertTrue(screen(activity) instanceof DashboardReminderFragment);
    }

    @Test
    public void registrationNeedsTermsValidFieldsAndFreeEmail() throws IOException {
        startAtLogin();
        click(R.id.fragment_login_btn_register);
        assertTrue(screen(activity) instanceof RegistrationFragment);
        // The register button stays disabled until the terms checkbox is clicked.
        assertFalse(activity.findViewById(R.id.fragment_registration_btn_register).isEnabled());
        click(R.id.fragment_registration_terms_check);
        assertTrue(activity.findViewById(R.id.fragment_registration_btn_register).isEnabled());

        // The one-letter last name "L" gives the short-name toast, and the counter at zero shows
        // no request went out.
        fillRegistration("Ann", "L", uniqueEmail(), "Passw0rd1");
        click(R.id.fragment_registration_btn_register);
        assertEquals(text(R.string.fragment_registration_short_name), getTextOfLatestToast());
        assertEquals(0, RequestManager.concurrentQueries);

        // The email belongs to an account just registered on the backend, so registration is
        // refused with the email-used toast.
        fillRegistration("Ann", "Lee", registered().getEmail(), "Passw0rd1");
        click(R.id.fragment_registration_btn_register);
        waitForRequests();
        assertEquals(text(R.string.fragment_registration_email_used), getTextOfLatestToast());
        assertNull(repository.getUser());
        assertTrue(screen(activity) instanceof RegistrationFragment);
    }

    @Test
    public void forgottenPasswordToastsUnknownEmailAndReturnsToLoginForKnownOne() throws IOException {
        startAtLogin();
        click(R.id.fragment_login_btn_forgotten_password);
        assertTrue(screen(activity) instanceof ForgottenPasswordFragment);

        type(R.id.fragment_forgotten_password_email, uniqueEmail());
        click(R.id.fragment_forgotten_password_btn_reset_password);
        waitForRequests();
        // This message is a literal string rather than a resource.
        assertEquals("Failed to reset password", getTextOfLatestToast());
        assertTrue(screen(activity) instanceof ForgottenPasswordFragment);

        // An email the backend knows leads back to the login screen.
        type(R.id.fragment_forgotten_password_email, registered().getEmail());
        click(R.id.fragment_forgotten_password_btn_reset_password);
        waitForRequests();
        assertTrue(screen(activity) instanceof LoginFragment);
    }

    @Test
    public void storedUserStartFetchesTestAreasAndReplacesLocalPatientsWithServerOnes() throws IOException {
        User user = TestSupport.signedInUser(null);
        Patient local = new Patient();
        // A local patient owned by the user through ptId, which the start-up sync is expected to
        // replace.
        local.setId("local-1");
        local.setPtId(user.getEmail());
        repository.savePatient(local);
        backend("POST", "/api/force/patient", user.getToken(), "{\"assignedId\":\"P-7\",\"name\":\"Sam Server\",\"weight\":70,"
                + "\"testAreas\":[{\"id\":\"2\",\"area\":\"Neck\",\"movements\":[\"Flexion\"]}],\"ptId\":\"" + user.getEmail() + "\"}");

        // Reruns the application's start-up with the user already stored, which triggers the
        // start-up fetch and sync.
        RuntimeEnvironment.getApplication().onCreate();
        waitForRequests();

        assertEquals(catalogueSize(user), repository.getMmts().size());
        List<Patient> patients = repository.getUserPatients(user.getEmail());
        assertEquals(1, patients.size());
        // Only the server patient remains, and the server's assigned id comes back as its id.
        assertEquals("P-7", patients.get(0).getId());
        assertEquals("Sam Server", patients.get(0).getName());
        // The server patient's "Neck" test area arrives as its first selected test area.
        assertEquals("Neck", patients.get(0).getSelectedMmts().get(0).getMmtName());
    }

    /** Registers a user with password Passw0rd1 on the backend only. */
    private static User registered() throws IOException {
        // The parsed user carries the token that other backend calls such as patient creation and
        // catalogue reads need.
        String body = backend("POST", "/api/force/register", null,
                "{\"email\":\"" + uniqueEmail() + "\",\"password\":\"Passw0rd1\",\"fullName\":\"Ann Lee\"}");
        return new Gson().fromJson(body.substring(4), User.class);
    }

    private static int catalogueSize(User user) throws IOException {
        // Fetches the test-area catalogue with the user's token and counts the JSON array left
        // after the body's first four characters.
        return JsonParser.parseString(backend("GET", "/api/force/testarea", user.getToken(), null).substring(4)).getAsJsonArray().size();
    }

    private void startAtLogin() {
        activity = TestSupport.startMain();
        // The login screen appearing first confirms no user is stored at start.
        assertTrue(screen(activity) instanceof LoginFragment);
    }

    private String text(int id) {
        return activity.getString(id);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void fillRegistration(String firstName, String lastName, String email, String password) {
        type(R.id.fragment_registration_first_name, firstName);
        type(R.id.fragment_registration_last_name, lastName);
        type(R.id.fragment_registration_email, email);
        type(R.id.fragment_registration_password, password);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idles only the main looper, so callers that need network results must still wait for
        // requests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent clickForResult(int id) {
        click(id);
        // Takes the next intent started for result; if the click started none, this is null and
        // the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started.intent;
    }
}
