/*
 * Wraps each backend call the app makes: registration, login, password reset, profile and consent
 * sync, patient upload, archive and sync, test-result upload, and the MMT catalogue fetch. Each
 * public method builds a JSON body, installs a callback on the NetworkManager singleton and starts
 * the request on the object setRequestListener returns, so the listener is always in place before
 * the request starts. Callbacks drive the UI by casting the context to MainActivity, and they
 * write results into ActivforceRepository. Login and registration chain into fetchMmtData, and
 * login also chains into syncPatientsData. Test uploads fall back to a local cache, which
 * uploadCachedTestData drains, and the private helpers convert between Patient and Mmt models and
 * the server's JSON.
 */
package com.wellalin.dynamometer.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.wellalin.dynamometer.Constants;
import com.wellalin.dynamometer.R;
import com.wellalin.dynamometer.activity.MainActivity;
import com.wellalin.dynamometer.ble.Singleton;
import com.wellalin.dynamometer.data.source.ActivforceDataSource;
import com.wellalin.dynamometer.data.source.ActivforceRepository;
import com.wellalin.dynamometer.fragment.DashboardFragment;
import com.wellalin.dynamometer.fragment.ForgottenPasswordFragment;
import com.wellalin.dynamometer.fragment.LoginFragment;
import com.wellalin.dynamometer.fragment.RegistrationFragment;
import com.wellalin.dynamometer.listener.OnMmtFetchEventListener;
import com.wellalin.dynamometer.listener.OnPatientArchiveListener;
import com.wellalin.dynamometer.listener.OnPatientsSyncEventListener;
import com.wellalin.dynamometer.listener.OnSyncFirebaseConsentSettingEventListener;
import com.wellalin.dynamometer.listener.OnUserDataSyncEventListener;
import com.wellalin.dynamometer.model.CachedTestData;
import com.wellalin.dynamometer.model.Gender;
import com.wellalin.dynamometer.model.Mmt;
import com.wellalin.dynamometer.model.Patient;
import com.wellalin.dynamometer.model.User;
import com.wellalin.dynamometer.model.UserState;
import com.wellalin.dynamometer.model.login.LoginDTO;
import com.wellalin.dynamometer.util.GeneralUtils;
import com.wellalin.dynamometer.util.PreferencesUtils;
import com.sydalio.android.Sydalio;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silences Android lint's ConstantLocale check for the whole class.
 */
@SuppressLint("ConstantLocale")
public class RequestManager {
    public static int concurrentQueries = 0;

    /**
     * Creates an account and treats a 201 reply as an immediate login. A null context returns
     * before any request, and otherwise the context must be a MainActivity because every callback
     * casts it.
     */
    public static void register(final Context context, final View viewRoot, final String email, String password, String name) {
        if (context == null) return;

        final PreferencesUtils preferencesUtils = new PreferencesUtils(context);
        try {
            // The caller supplies only email, password and name. Every other field is a fixed
            // default for each new account: Member role, terms accepted at the current time, a
            // fixed date format, English, and analytics consent off, which matches the analytics
            // switch-off on success.
            JSONObject registrationObject = new JSONObject();
            registrationObject.put("email",  email);
            registrationObject.put("password", password);
            registrationObject.put("fullName", name);
            registrationObject.put("role", "Member");
            registrationObject.put("termsAccepted", new Date());
            registrationObject.put("dateFormat", "M/d/yy, h:mm a");
            registrationObject.put("language", "en");
            registrationObject.put("firebaseConsent", false);
            NetworkManager.getInstance().setRequestListener(new RegistrationFragment.OnRegisterEventListener() {
                @Override
                public void onRequestStart() {
                    ((MainActivity) context).showLoading();
                }

                @Override
                public void onRequestEnd() {
                    ((MainActivity) context).hideLoading();
                }

                @Override
                public void onRegisterEnd(Response response) {
                    // A 409 reply is taken to mean the email already has an account. Any code
                    // other than 409 or 201 gets the generic registration failure message.
                    if(response.getCode() == HttpURLConnection.HTTP_CONFLICT) {
                        Toast.makeText(context, Sydalio.getStringNoDefaultValue(context, R.string.fragment_registration_email_used), Toast.LENGTH_LONG).show();
                    } else if(response.getCode() == HttpURLConnection.HTTP_CREATED) {
                        // The 201 body is parsed as the created User, whose token is what later
                        // calls such as fetchMmtData send.
                        User loggedUser = new Gson().fromJson(response.getResponse(), User.class);
                        preferencesUtils.loginUser(loggedUser.getEmail());
                        // The user is saved before fetchMmtData runs because fetchMmtData reads
                        // the user back from the repository and makes no request when getUser
                        // returns null.
                        new ActivforceRepository(context).saveUser(loggedUser, true);
                        // Firebase Analytics collection starts disabled for a newly registered user
                        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(false);
                        RequestManager.fetchMmtData(context);
                        GeneralUtils.hideKeyboardFrom(viewRoot);
                        ((MainActivity) context).startInitialScreen(MainActivity.ScreenSequenceType.REGISTER);
                    } else {
                        Toast.makeText(context, Sydalio.getStringNoDefaultValue(context, R.string.fragment_registration_failed_to_register), Toast.LENGTH_LONG).show();
                    }
                }
            }).register(registrationObject.toString());
        } catch (JSONException e) {
            // Only the put calls above can throw here, so this branch runs before any request is
            // sent.
            e.printStackTrace();
            Toast.makeText(context, "Invalid credentials.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Logs in and, on success, restores the account locally and starts the MMT fetch and the
     * patient sync. The context must be a MainActivity because the callbacks cast it.
     */
    public static void login(final Context context, final View viewRoot, LoginDTO loginDTO) {
        if (context == null) return;

        final PreferencesUtils preferencesUtils = new PreferencesUtils(context);
        NetworkManager.getInstance().setRequestListener(new LoginFragment.OnLoginEventListener() {
            @Override
            public void onRequestStart() {
                ((MainActivity) context).showLoading();
            }

            @Override
            public void onRequestEnd() {
                ((MainActivity) context).hideLoading();
            }

            @Override
            public void onLoginEnd(Response response) {
                // Any code other than 200 is reported as wrong credentials, whatever the body
                // says.
                if (response.getCode() != HttpURLConnection.HTTP_OK) {
                    Toast.makeText(context, Sydalio.getStringNoDefaultValue(context, R.string.fragment_login_incorrect_credentials), Toast.LENGTH_LONG).show();
                    return;
                }

                if (response.getResponse() != null) {
                    Gson gson = new Gson();
                    try {
                        // The keyboard is hidden before parsing, so it is also hidden when the
                        // body fails to parse.
                        GeneralUtils.hideKeyboardFrom(viewRoot);
                        // Gson throws JsonSyntaxException for malformed JSON and
                        // IllegalStateException when the JSON is not an object. Both are caught
                        // below and reported as a failed login rather than a crash.
                        User loggedUser = gson.fromJson(response.getResponse(), User.class);
                        preferencesUtils.loginUser(loggedUser.getEmail());
                        // Saved before fetchMmtData, which reads the stored user and returns
                        // without a request if there is none.
                        new ActivforceRepository(context).saveUser(loggedUser, true);
                        ((MainActivity) context).startInitialScreen(MainActivity.ScreenSequenceType.LOGIN);
                        fetchMmtData(context);
                        // Takes the parsed user directly, so the patient request uses the email
                        // and token just received.
                        syncPatientsData(context, loggedUser);
                        // Analytics collection follows the consent flag the server holds for this
                        // account. A new registration starts with it off.
                        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(loggedUser.getUserInfo().getFirebaseConsent());
                    } catch (IllegalStateException | JsonSyntaxException ex) {
                        Toast.makeText(context, Sydalio.getStringNoDefaultValue(context, R.string.fragment_login_failed), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, Sydalio.getStringNoDefaultValue(context, R.string.fragment_login_failed), Toast.LENGTH_LONG).show();
                }
            }
        }).login(loginDTO);
    }

    /**
     * Asks the server to reset the password for the given email. On a 200 reply the login screen
     * replaces the current fragment, and any other code only shows a toast.
     */
    public static void resetPassword(final Context context, String email) {
        if (context == null) return;

        JSONObject emailObject = new JSONObject();
        try {
            emailObject.put("email", email);
            NetworkManager.getInstance().setRequestListener(new ForgottenPasswordFragment.OnResetPasswordListener() {
                @Override
                public void onRequestStart() {
                    ((MainActivity)context).showLoading();
                }

                @Override
                public void onRequestEnd() {
                    ((MainActivity)context).hideLoading();
                }

                @Override
                public void onResetPasswordEnd(Response response) {
                    // 200 is the same value as HttpURLConnection.HTTP_OK used elsewhere in this
                    // class.
                    if(response.getCode() == 200) {
                        ((MainActivity)context).replaceFragment(LoginFragment.newInstance());
                    }
                    else {
                        Toast.makeText(context, "Failed to reset password", Toast.LENGTH_LONG).show();
                    }
                }
            }).resetPassword(emailObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, "Failed to reset user password", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Pushes the local profile settings to the server and ignores the reply. The force scale,
     * patient mode, measure unit and user info must be non-null, because each is dereferenced
     * while the body is built.
     */
    public static void syncUserData(final Context context, User user) {
        try {
            JSONObject profileObject = new JSONObject();
            profileObject.put("device", user.getLastConnectedDeviceName());
            profileObject.put("email", user.getEmail());
            // The enum-like settings are sent by their names or values, not as nested objects.
            profileObject.put("forceScale", user.getForceScale().getForceScaleName());
            profileObject.put("name", user.getFullName());
            profileObject.put("patientMode", user.getPatientsMode().getPatientMode());
            profileObject.put("testTime", user.getTestTime());
            profileObject.put("units", user.getMeasureUnit().getMeasureUnitsName());
            profileObject.put("id", user.getId());
            profileObject.put("firebaseConsent", user.getUserInfo().getFirebaseConsent());
            profileObject.put("forceWeightRatioEnabled", user.isForceWeightRatioEnabled());
            profileObject.put("doubleSqueezeEnabled", user.isDoubleSqueezeEnabled());
            // onRequestEnd hides the loading view although onRequestStart does nothing, so the
            // context must still be a MainActivity when the request ends.
            NetworkManager.getInstance().setRequestListener(new OnUserDataSyncEventListener() {
                @Override
                public void onRequestStart() { }

                @Override
                public void onRequestEnd() {
                    ((MainActivity)context).hideLoading();
                }

                @Override
                public void onUserDataSync(Response response) { }
            }).syncUserData(profileObject.toString(), user.getToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the analytics consent flag, nested as an optin value under firebaseConsent and
     * paired with an empty profile string.
     */
    public static void saveFirebaseConsentSetting(final Context context, User user) {
        if(context == null) return;

        JSONObject userObj = new JSONObject();
        JSONObject firebaseConsentObj = new JSONObject();
        try {
            firebaseConsentObj.put("optin", user.getUserInfo().getFirebaseConsent());
            userObj.put("firebaseConsent", firebaseConsentObj);
            userObj.put("profile", "");
            NetworkManager.getInstance().setRequestListener(new OnSyncFirebaseConsentSettingEventListener() {
                @Override
                public void onRequestStart() {

                }

                @Override
                public void onRequestEnd() {
                    ((MainActivity) context).hideLoading();
                }

                @Override
                public void onSyncFirebaseConsentSetting(Response response) {
                    // Only a non-200 reply is reported, and the local consent value is left as it
                    // is either way.
                    if(response.getCode() != HttpURLConnection.HTTP_OK) {
                        Toast.makeText(context, "Failed to persist Firebase Analytics user consent setting", Toast.LENGTH_LONG).show();
                    }
                }
            }).syncFirebaseConsentSetting(userObj.toString(), user.getToken());
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, "Failed to persist consent setting", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates or updates a patient on the server. A null context or no connection returns
     * silently, and unlike test data, nothing is cached for a later retry.
     */
    public static void uploadPatient(final Context context, final Patient patient) {
        if(context == null) {
            return;
        }

        ConnectivityManager connectionManager = new ConnectivityManager(context);

        if(!connectionManager.isConnected()) {
            return;
        }

        final ActivforceDataSource dataSourceRepo = new ActivforceRepository(context);
        // A user must be stored, since the payload and the token both come from it.
        final User loggedUser = dataSourceRepo.getUser();
        JSONObject patientObj = constructPatientPayload(loggedUser, patient);
        // constructPatientPayload returns null only when building the JSON failed, and in that
        // case no request is sent.
        if(patientObj == null) return;

        NetworkManager.getInstance().setRequestListener(new DashboardFragment.OnUploadPatientDataListener() {
            @Override
            public void onRequestStart() {
                ((MainActivity)context).showLoading();
            }

            @Override
            public void onRequestEnd() {
                ((MainActivity)context).hideLoading();
            }

            @Override
            public void onAddPatientDataEnd(Response response) {
                // Both 200 and 201 count as success, which covers an update as well as a create.
                if(response.getCode() != HttpURLConnection.HTTP_OK && response.getCode() != HttpURLConnection.HTTP_CREATED) {
                    Toast.makeText(context, Sydalio.getStringNoDefaultValue(context, R.string.fragment_dashboard_state_completed_failed_to_upload_test), Toast.LENGTH_LONG).show();
                } else {
                    // A body that fails to parse leaves this null, so the guid check below is
                    // skipped and the upload still counts as successful.
                    JSONObject patientResponseObj = null;
                    try {
                        patientResponseObj = new JSONObject(response.getResponse());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The patient is re-saved only when it had no guid and the reply carries a
                    // non-empty id. For example, a new patient with an empty guid and the reply
                    // {"id":"p1"} gets guid p1, while a patient that already has a guid is left
                    // untouched. optString returns "" when id is absent, which TextUtils.isEmpty
                    // treats as empty.
                    if(patientResponseObj != null && TextUtils.isEmpty(patient.getGuid()) && !TextUtils.isEmpty(patientResponseObj.optString("id"))) {
                        /* store the id assigned by the server locally */
                        patient.setGuid(patientResponseObj.optString("id"));
                        dataSourceRepo.savePatient(patient);
                    }
                }
            }
        }).uploadPatientData(patientObj.toString(), loggedUser.getToken());
    }

    /**
     * Sends the patient's guid with its current isArchived value as-is, so the same call carries
     * either archived or unarchived. The caller sets the flag beforehand, and a stored user is
     * required for the token.
     */
    public static void archivePatient(final Context context, Patient patient) {
        if(context == null) return;

        final User loggedUser = new ActivforceRepository(context).getUser();

        try {
            JSONObject requestObj = new JSONObject();
            requestObj.put("id", patient.getGuid());
            requestObj.put("archived", patient.isArchived());
            NetworkManager.getInstance().setRequestListener(new OnPatientArchiveListener() {
                @Override
                public void onRequestStart() {
                    ((MainActivity)context).showLoading();
                }

                @Override
                public void onRequestEnd() {
                    ((MainActivity)context).hideLoading();
                }

                @Override
                public void onPatientArchived(Response response) {
                    if(response.getCode() != HttpURLConnection.HTTP_OK) {
                        Toast.makeText(context, "Failed to archive patient.", Toast.LENGTH_LONG).show();
                    }
                }
            }).archivePatient(requestObj.toString(), loggedUser.getToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads one measurement for a patient. When offline, the measurement is cached and the user
     * state goes back to READY or NOT_CONNECTED, depending on whether the BLE device is connected.
     */
    public static void uploadTestData(final Context context, final Patient patient, String regionName) {
        if(context == null) return;

        final ActivforceDataSource dataSourceRepo = new ActivforceRepository(context);
        ConnectivityManager connectionManager = new ConnectivityManager(context);
        if(!connectionManager.isConnected()) {
            // Only the patient and the region are cached. uploadCachedTestData later passes them
            // back into this method, which builds the rest of the body again at that time.
            dataSourceRepo.cacheTestData(patient, regionName);
            ((MainActivity)context).userStateChange(Singleton.getInstance().isBLEDeviceConnected() ? UserState.READY : UserState.NOT_CONNECTED);
            return;
        }

        final User loggedUser = dataSourceRepo.getUser();
        try {
            JSONObject objData = new JSONObject();
            // The device field is always sent as 0, and the measured value travels as maxPower
            // taken from the patient's force.
            objData.put("device", 0);
            objData.put("maxPower", patient.getForce());

            JSONObject objRoot = new JSONObject();
            objRoot.put("data", objData);
            objRoot.put("comments", patient.getComment());
            // Duration and weight are sent as strings, not as numbers.
            objRoot.put("duration", String.valueOf(loggedUser.getTestTime()));
            objRoot.put("movement", regionName);
            objRoot.put("ptId", loggedUser.getEmail());
            // testArea is the current MMT's name only when both the selected list and the current
            // MMT are set, and otherwise it is an empty string.
            objRoot.put("testArea", patient.getSelectedMmts() != null && patient.getCurrentMmt() != null ? patient.getCurrentMmt().getMmtName() : "");
            objRoot.put("testeeId", patient.getGuid());
            // The timestamp is taken when the request is built. A replayed cached entry therefore
            // carries the time of the retry, not the time of the test.
            objRoot.put("timestamp", Constants.DEFAULT_DATE_FORMAT.format(new Date()));
            objRoot.put("weight", String.valueOf(patient.getWeight()));

            NetworkManager.getInstance().setRequestListener(new DashboardFragment.OnUploadTestDataListener() {
                @Override
                public void onRequestStart() {
                }

                @Override
                public void onRequestEnd() {
                }

                @Override
                public void onUploadTestDataEnd(Response response) {
                    // Any code other than 200 or 201 puts the measurement back in the cache for
                    // uploadCachedTestData to retry.
                    if(response.getCode() != HttpURLConnection.HTTP_OK && response.getCode() != HttpURLConnection.HTTP_CREATED) {
                        // A failed upload is cached, so it is sent again when the network returns.
                        dataSourceRepo.cacheTestData(patient, regionName);
                        // The state is left alone while a test is running, so a reply that arrives
                        // mid-test does not reset it.
                        Toast.makeText(context, Sydalio.getStringNoDefaultValue(context, R.string.fragment_dashboard_state_completed_failed_to_upload_test), Toast.LENGTH_LONG).show();
                    } else if (!UserState.TESTING.equals(MainActivity.currentUserState)) {
                        ((MainActivity)context).userStateChange(Singleton.getInstance().isBLEDeviceConnected() ? UserState.READY : UserState.NOT_CONNECTED);
                    }
                }
            }).uploadTestData(objRoot.toString(), loggedUser.getToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The cache is cleared first and every cached entry is then passed to uploadTestData, which
     * caches it again when it is still offline or the upload fails.
     */
    public static void uploadCachedTestData(Context context) {
        ActivforceDataSource dataSourceRepo = new ActivforceRepository(context);
        List<CachedTestData> cachedTestData = dataSourceRepo.getCachedTestData();
        // The list is read before the cache is cleared, so every entry is still held in memory.
        // For example, three cached entries replayed while still offline are cleared and then
        // re-cached one by one, leaving three entries again.
        dataSourceRepo.clearCachedTestData();
        for (CachedTestData testData : cachedTestData) {
            // The stored measurement is passed in as the region name, matching what uploadTestData
            // cached.
            uploadTestData(context, testData.getPatient(), testData.getMeasurement());
        }
    }

    /**
     * Replaces the local patient list with the server's list for this user. The user's email and
     * token must be non-null.
     */
    public static void syncPatientsData(final Context context, final User loggedUser) {
        NetworkManager.getInstance().setRequestListener(new OnPatientsSyncEventListener() {
            @Override
            public void onRequestStart() {
                // The exact class is compared, so a context that is a subclass of MainActivity, or
                // any other context, gets no loading view rather than a failed cast.
                if(context.getClass().equals(MainActivity.class)) {
                    ((MainActivity)context).showLoading();
                }
            }

            @Override
            public void onRequestEnd() {
                if(context.getClass().equals(MainActivity.class)) {
                    ((MainActivity)context).hideLoading();
                }
            }

            @Override
            public void onPatientsSync(Response response) {
                // A non-200 reply leaves the locally stored patients unchanged.
                if(response.getCode() != HttpURLConnection.HTTP_OK) {
                    return;
                }

                ActivforceDataSource dataSourceRepo = new ActivforceRepository(context);
                try {
                    JSONArray patientsObjArray = new JSONArray(response.getResponse());
                    if(patientsObjArray.length() == 0) {
                        // An empty array clears this user's local patients. A non-empty array
                        // whose entries all belong to other ptIds also ends with none saved,
                        // because patientList stays empty.
                        dataSourceRepo.removeCurrentUserPatients();
                        return;
                    }

                    List<Patient> patientList = new ArrayList<>();
                    for(int i = 0; i < patientsObjArray.length(); i++) {
                        JSONObject patientObj = patientsObjArray.getJSONObject(i);

                        // Entries are kept only when ptId equals the logged-in email exactly,
                        // including case.
                        if(!loggedUser.getEmail().equals(patientObj.optString("ptId"))) {
                            /* we shouldn't keep patients of others */
                            continue;
                        }

                        Patient patient = new Patient();
                        /* create mapping based on backend data model */
                        patient.setGuid(patientObj.optString("id"));
                        patient.setId(patientObj.optString("assignedId"));
                        patient.setName(patientObj.optString("name"));
                        // optDouble gives NaN, optString gives "" and optBoolean gives false when
                        // a key is missing, so absent fields become these values instead of
                        // throwing.
                        patient.setWeight(patientObj.optDouble("weight"));
                        patient.setComment(patientObj.optString("comment"));
                        patient.setPtId(patientObj.optString("ptId"));
                        patient.setForce(patientObj.optDouble("force"));
                        patient.setArchived(patientObj.optBoolean("archived"));

                        try {
                            // Any exception from Gender.getValueOf, including one for an unknown
                            // or empty value, falls back to Gender.getDefault.
                            patient.setGender(Gender.getValueOf(patientObj.optString("gender")));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            patient.setGender(Gender.getDefault());
                        }

                        try {
                            // A missing dateAdded comes through as "", which fails to parse, so
                            // the date ends up null. The same holds for birthdate below.
                            patient.setDateAdded(Constants.DEFAULT_DATE_FORMAT.parse(patientObj.optString("dateAdded")));
                        } catch (ParseException e) {
                            e.printStackTrace();
                            patient.setDateAdded(null);
                        }

                        try {
                            patient.setBirthDate(Constants.DEFAULT_DATE_FORMAT.parse(patientObj.optString("birthdate")));
                        } catch (ParseException e) {
                            e.printStackTrace();
                            patient.setBirthDate(null);
                        }

                        // Test areas are resolved against the MMTs stored locally when this reply
                        // is handled, and the first one found becomes the current MMT.
                        List<Mmt> mmtList = parsePatientMmtList(patientObj, dataSourceRepo.getMmts());
                        if(mmtList.size() > 0) {
                            patient.setCurrentMmt(mmtList.get(0));
                        }

                        patient.setSelectedMmts(mmtList);
                        patientList.add(patient);
                    }

                    /* clean previous patients */
                    dataSourceRepo.removeCurrentUserPatients();

                    /* save new loaded from the server */
                    for(Patient patient: patientList) {
                        dataSourceRepo.savePatient(patient);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).syncPatients(loggedUser.getEmail(), loggedUser.getToken());
    }

    /**
     * Downloads the MMT catalogue and stores it. A stored user is required for the token, and
     * without one no request is made.
     */
    public static void fetchMmtData(final Context context) {
        final User loggedUser = new ActivforceRepository(context).getUser();
        if(loggedUser == null) {
            return;
        }

        NetworkManager.getInstance().setRequestListener(new OnMmtFetchEventListener() {
            @Override
            public void onRequestStart() {
                if(context.getClass().equals(MainActivity.class)) {
                    ((MainActivity)context).showLoading();
                }
            }

            @Override
            public void onRequestEnd() {
                // Like syncPatientsData, the loading view is touched only when the context is
                // exactly MainActivity.
                if(context.getClass().equals(MainActivity.class)) {
                    ((MainActivity)context).hideLoading();
                }
            }

            @Override
            public void onMmtFetchEnd(Response response) {
                if(response.getCode() != HttpURLConnection.HTTP_OK) return;

                ActivforceDataSource dataSourceRepo = new ActivforceRepository(context);
                JSONArray mmtsArray;
                try {
                    // A body that is not a JSON array is logged and ignored, leaving the stored
                    // MMTs as they were.
                    mmtsArray = new JSONArray(response.getResponse());
                } catch (JSONException parseEx) {
                    Log.e(RequestManager.class.getSimpleName(), "Failed to parse MMTs from response: " + response, parseEx);
                    return;
                }

                List<Mmt> mmtList = new ArrayList<>();

                for(int i = 0; i < mmtsArray.length(); i++) {
                    try {
                        JSONObject mmtObj = mmtsArray.getJSONObject(i);
                        // Objects without the area key are skipped without a log. An object that
                        // has the key but lacks the id or movements key throws, gets logged by
                        // index and is skipped.
                        if(mmtObj.has(Mmt.AREA_KEY)) {
                            Mmt mmt = new Mmt(mmtObj.getString(Mmt.AREA_KEY));
                            mmt.setId(mmtObj.getString(Mmt.ID_KEY));
                            // getString on a JSON array value returns its JSON text. For example,
                            // ["Flexion","Extension"] becomes "Flexion, Extension" after
                            // normalisation.
                            mmt.setMmtMeasures(normaliseMovementsValue(mmtObj.getString(Mmt.MOVEMENTS_KEY)));
                            mmtList.add(mmt);
                        }
                    } catch (JSONException parseEx) {
                        Log.e(RequestManager.class.getSimpleName(), "Failed to parse MMT data at index -> " + i);
                    }
                }

                // The parsed list is saved even when it is empty, such as when every entry was
                // skipped.
                dataSourceRepo.saveMmts(mmtList);
            }
        }).fetchMmt(loggedUser.getToken());
    }

    /**
     * Turns JSON array text into a comma-separated display string. Brackets and double quotes are
     * removed wherever they appear, including inside item names, and every comma, including one
     * inside a name, gets a space after it.
     */
    private static String normaliseMovementsValue(String movements) {
        // remove "[" "]" characters
        movements = movements.replace("[", "");
        movements = movements.replace("]", "");
        // remove quotes
        movements = movements.replace("\"", "");
        // append space after each comma
        movements = movements.replace(",", ", ");
        return movements;
    }

    /**
     * Builds the patient body that uploadPatient sends and returns null if any put fails. The
     * selected MMT list must be non-null, because it is iterated, while null entries inside it are
     * skipped.
     */
    private static JSONObject constructPatientPayload(User user, Patient patient) {
        try {
            JSONArray objTestAreas = new JSONArray();
            for(Mmt mmt: patient.getSelectedMmts()) {
                if(mmt == null) continue;
                JSONObject objTestArea = new JSONObject();
                objTestArea.put(Mmt.ID_KEY, mmt.getId());
                objTestArea.put(Mmt.AREA_KEY, mmt.getMmtName());
                // Movements are sent as a real JSON array built from the measures list, not as the
                // comma-separated string kept locally.
                objTestArea.put(Mmt.MOVEMENTS_KEY, new JSONArray(mmt.getMmtMeasuresList()));
                objTestAreas.put(objTestArea);
            }

            JSONObject objAddPatient = new JSONObject();
            // The guid goes out as it stands. After a successful upload, uploadPatient adopts the
            // server's id only when this guid was empty.
            objAddPatient.put("id", patient.getGuid());
            objAddPatient.put("assignedId", String.valueOf(patient.getId()));
            objAddPatient.put("name", patient.getName());
            objAddPatient.put("weight", patient.getWeight());
            // Missing dates are sent as empty strings, which syncPatientsData turns back into null
            // on the way in.
            objAddPatient.put("birthdate", patient.getBirthDate() == null ? "" : Constants.DEFAULT_DATE_FORMAT.format(patient.getBirthDate()));
            objAddPatient.put("testAreas", objTestAreas);
            objAddPatient.put("comment", patient.getComment());
            objAddPatient.put("force", patient.getForce());
            objAddPatient.put("dateAdded", patient.getDateAdded() != null ? Constants.DEFAULT_DATE_FORMAT.format(patient.getDateAdded()) : "");
            objAddPatient.put("ptId", user.getEmail());
            objAddPatient.put("archived", patient.isArchived());
            // The gender key is left out entirely when no gender is set.
            if(patient.getGender() != null) {
                objAddPatient.put("gender", patient.getGender().getGender());
            }
            return objAddPatient;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Maps a server patient's testAreas back to MMT objects. A missing array gives an empty list,
     * and a parse error returns whatever was collected up to that point.
     */
    private static List<Mmt> parsePatientMmtList(JSONObject patientObj, List<Mmt> allMmts) {
        List<Mmt> patientMmts = new ArrayList<>();
        try {
            JSONArray mmtObjArray = patientObj.optJSONArray("testAreas");
            // optJSONArray returns null when the key is absent or not an array, and
            // JSONObject.NULL.equals treats null as equal, so that case returns early.
            if (JSONObject.NULL.equals(mmtObjArray)) {
                return patientMmts;
            }

            for (int i = 0; i < mmtObjArray.length(); i++) {
                JSONObject mmtObj = mmtObjArray.getJSONObject(i);
                Mmt mmt = new Mmt(mmtObj);
                // Any area whose name contains the OTHER MMT's name is a custom entry and is
                // rebuilt from the patient's own movements, not looked up in the catalogue.
                if(mmt.getMmtName() != null && mmt.getMmtName().contains(Mmt.OTHER.getMmtName())) {
                    /* custom mmt */
                    patientMmts.add(updateCustomMmtMovementsWithPatientValues(mmtObj));
                    continue;
                }
                // Catalogue areas are matched through Mmt equality and replaced by the stored
                // instance. Areas not found in the local catalogue are dropped silently.
                int mmtIndex = allMmts.indexOf(mmt);
                if (mmtIndex != -1) {
                    patientMmts.add(allMmts.get(mmtIndex));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return patientMmts;
    }

    /**
     * Rebuilds a custom MMT from the patient's movements by numbering them from 1. For example,
     * three movements give measures "1, 2, 3" and the OTHER name followed by " (3)". Without a
     * movements array, the plain OTHER name is returned with no measures set.
     */
    private static Mmt updateCustomMmtMovementsWithPatientValues(JSONObject mmtObj) {
        Mmt mmt = new Mmt(Mmt.OTHER.getMmtName());
        JSONArray movementsArray = mmtObj.optJSONArray(Mmt.MOVEMENTS_KEY);
        if (movementsArray != null) {
            StringBuilder movementMeasures = new StringBuilder();
            for (int i = 1; i <= movementsArray.length(); i++) {
                movementMeasures.append(i);
                if (i < movementsArray.length()) {
                    movementMeasures.append(", ");
                }
            }
            mmt.setMmtMeasures(movementMeasures.toString());
            // Locale.getDefault applies here, so the count is formatted with the device locale's
            // digits.
            mmt.setMmtName(String.format(Locale.getDefault(), "%s (%d)", Mmt.OTHER.getMmtName(), movementsArray.length()));
        }
        return mmt;
    }
}
