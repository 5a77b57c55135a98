/*
 * Runs the app's backend calls as one-shot AsyncTasks built on OkHttp, each sending or fetching
 * JSON and handing the status and body to a screen listener. Callers take the shared instance,
 * store a listener with setRequestListener, then call one request method. That method casts the
 * stored listener to the interface its task reports through and starts a new task. BaseRequestTask
 * brackets every request: it raises RequestManager.concurrentQueries and fires onRequestStart
 * before the call, then lowers the counter and fires onRequestEnd after the result is delivered.
 * Network errors are logged and delivered as an empty Response, not thrown.
 */
package com.wellalin.dynamometer.network;

import android.os.AsyncTask;

import com.wellalin.dynamometer.Constants;
import com.wellalin.dynamometer.fragment.DashboardFragment;
import com.wellalin.dynamometer.fragment.ForgottenPasswordFragment;
import com.wellalin.dynamometer.fragment.LoginFragment;
import com.wellalin.dynamometer.fragment.RegistrationFragment;
import com.wellalin.dynamometer.listener.OnMmtFetchEventListener;
import com.wellalin.dynamometer.listener.OnPatientArchiveListener;
import com.wellalin.dynamometer.listener.OnPatientsSyncEventListener;
import com.wellalin.dynamometer.listener.OnSyncFirebaseConsentSettingEventListener;
import com.wellalin.dynamometer.listener.OnUserDataSyncEventListener;
import com.wellalin.dynamometer.model.login.LoginDTO;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * One instance holds a single listener slot, and request methods consume whatever is in that slot
 * when they are called.
 */
@SuppressWarnings("WeakerAccess")
public class NetworkManager {

    /**
     * Authenticated tasks put the user token in this header exactly as passed in, with no scheme
     * prefix added here.
     */
    private static final String AUTHORIZATION_HEADER = "Authorization";
    /**
     * Content type for every request body; with no charset named, OkHttp encodes the string as
     * UTF-8 and appends that charset.
     */
    private static final String JSON_MEDIA_TYPE = "application/json";
    private static final String FORCE_ADDRESS = "https://backend.example/api/force/";
    private static final String AUTH_ADDRESS = "https://backend.example/identity/";

    /**
     * Start and end hooks shared by all tasks. Every request-specific listener type extends this,
     * since the tasks pass those listeners to BaseRequestTask's constructor.
     */
    public interface OnRequestEventListener {
        void onRequestStart();

        void onRequestEnd();
    }

    /**
     * Set by getInstance on the first call and returned on every later call.
     */
    private static NetworkManager instance;
    /**
     * Read when a request method builds its task, so a running task keeps the listener set at that
     * moment even if another is set later. A null value passes the casts, but the subclass
     * onPostExecute then dereferences it and throws NullPointerException.
     */
    private OnRequestEventListener onRequestEventListener;

    /**
     * Lazily creates the shared instance on the first call.
     */
    static NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    /**
     * Returns this so calls chain, e.g. getInstance().setRequestListener(listener).login(dto). It
     * must come first, because the request method casts the stored listener and throws
     * ClassCastException when it lacks that method's interface.
     */
    NetworkManager setRequestListener(OnRequestEventListener onRequestEventListener) {
        this.onRequestEventListener = onRequestEventListener;
        return this;
    }

    /**
     * An AsyncTask runs only once, so each call builds a new task; execute() must be called from
     * the main thread.
     */
    void register(String body) {
        RegistrationFragment.OnRegisterEventListener listener
                = (RegistrationFragment.OnRegisterEventListener) onRequestEventListener;
        new RegisterRequestTask(listener, body).execute();
    }

    /**
     * The token travels with the task and becomes the Authorization header value.
     */
    void syncUserData(String body, String userToken) {
        OnUserDataSyncEventListener listener = (OnUserDataSyncEventListener) onRequestEventListener;
        new SyncUserDataTask(listener, body, userToken).execute();
    }

    /**
     * The DTO picks its own endpoint and is turned into JSON on the worker thread.
     */
    void login(LoginDTO loginDTO) {
        LoginFragment.OnLoginEventListener listener =
                (LoginFragment.OnLoginEventListener) onRequestEventListener;
        new LoginRequestTask(listener, loginDTO).execute();
    }

    /**
     * Sent without a token, like register and login.
     */
    void resetPassword(String body) {
        ForgottenPasswordFragment.OnResetPasswordListener listener
                = (ForgottenPasswordFragment.OnResetPasswordListener) onRequestEventListener;
        new ResetPasswordTask(listener, body).execute();
    }

    void syncFirebaseConsentSetting(String body, String userToken) {
        OnSyncFirebaseConsentSettingEventListener listener =
                (OnSyncFirebaseConsentSettingEventListener) onRequestEventListener;
        new SyncFirebaseConsentSettingTask(listener, body, userToken).execute();
    }

    /**
     * Reports through DashboardFragment's patient-upload callback, so the stored listener must
     * implement that interface.
     */
    void uploadPatientData(String body, String userToken) {
        DashboardFragment.OnUploadPatientDataListener listener =
                (DashboardFragment.OnUploadPatientDataListener) onRequestEventListener;
        new UploadPatientDataTask(listener, body, userToken).execute();
    }

    /**
     * The only request here sent with PATCH.
     */
    void archivePatient(String body, String userToken) {
        OnPatientArchiveListener listener =
                (OnPatientArchiveListener) onRequestEventListener;
        new ArchivePatientTask(listener, body, userToken).execute();
    }

    void uploadTestData(String body, String userToken) {
        DashboardFragment.OnUploadTestDataListener listener =
                (DashboardFragment.OnUploadTestDataListener) onRequestEventListener;
        new UploadTestDataTask(listener, body, userToken).execute();
    }

    /**
     * The email becomes the ptId query value of a GET on the patient data URL.
     */
    void syncPatients(String email, String userToken) {
        OnPatientsSyncEventListener listener =
                (OnPatientsSyncEventListener) onRequestEventListener;
        new SyncPatientsRequestTask(listener, email, userToken).execute();
    }

    /**
     * Needs only a token: the GET carries no body or query.
     */
    void fetchMmt(String userToken) {
        OnMmtFetchEventListener listener =
                (OnMmtFetchEventListener) onRequestEventListener;
        new FetchMmtRequestTask(listener, userToken).execute();
    }

    /**
     * Common lifecycle for every task. Subclasses override doInBackground to build and run one
     * OkHttp call, and override onPostExecute to hand the result to their own listener before
     * calling super. The result type is the app's Response, not okhttp3.Response.
     */
    private static class BaseRequestTask extends AsyncTask<Void, Void, Response> {

        /**
         * Kept as the base type so the start and end hooks fire whatever specific listener a
         * subclass holds; null skips both hooks.
         */
        private OnRequestEventListener onRequestEventListener;
        /**
         * Null when the one-argument constructor is used; only the tasks that send no
         * Authorization header use that constructor.
         */
        String userToken;
        /**
         * Each task builds its own OkHttpClient, so no client is shared between tasks through this
         * field.
         */
        OkHttpClient client;

        BaseRequestTask(OnRequestEventListener onRequestEventListener, String userToken) {
            this.onRequestEventListener = onRequestEventListener;
            this.client = new OkHttpClient();
            this.userToken = userToken;
        }

        /**
         * Constructor for requests without a token; userToken stays null.
         */
        BaseRequestTask(OnRequestEventListener onRequestEventListener) {
            this.onRequestEventListener = onRequestEventListener;
            this.client = new OkHttpClient();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground. Two tasks started back to back raise
            // the counter from 0 to 2, and each onPostExecute lowers it by one.
            RequestManager.concurrentQueries++;
            if (onRequestEventListener != null) {
                onRequestEventListener.onRequestStart();
            }
        }

        @Override
        protected Response doInBackground(Void... voids) {
            // A subclass that does not override doInBackground fails on the worker thread here
            // instead of silently returning null.
            throw new RuntimeException(
                    "Inheriting network tasks should have their own execution logic!");
        }

        @Override
        protected void onPostExecute(Response response) {
            // The zero floor keeps an extra decrement from driving the count negative. A cancelled
            // task gets onCancelled instead of onPostExecute, so its increment is not undone here.
            if (RequestManager.concurrentQueries > 0) {
                RequestManager.concurrentQueries--;
            }
            // Fires after the subclass has delivered its response, because every subclass calls
            // super last.
            if (onRequestEventListener != null) {
                onRequestEventListener.onRequestEnd();
            }
        }
    }

    /**
     * Authenticated POST of user data; the result goes to onUserDataSync.
     */
    private static class SyncUserDataTask extends BaseRequestTask {
        private OnUserDataSyncEventListener onUserDataSyncEventListener;

        /**
         * Caller-built JSON, sent unchanged as the body.
         */
        private String params;

        SyncUserDataTask(OnUserDataSyncEventListener onUserDataSyncEventListener,
                         String params, String userToken) {
            super(onUserDataSyncEventListener, userToken);
            this.onUserDataSyncEventListener = onUserDataSyncEventListener;
            this.params = params;
        }

        @Override
        protected Response doInBackground(Void... voids) {
            RequestBody body = RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), params);

            // The endpoint comes from Constants and the token is the Authorization value.
            Request request = new Request.Builder()
                    .url(Constants.SYNC_USER_DATA_URL)
                    .post(body)
                    .header(AUTHORIZATION_HEADER, userToken)
                    .build();
            try {
                // execute() blocks until the response headers arrive, which is allowed only
                // because doInBackground runs off the main thread.
                okhttp3.Response response = client.newCall(request).execute();
                // string() reads the whole body into memory; any status code, including 4xx and
                // 5xx, returns as a normal Response for the listener to check.
                return new Response(response.code(), response.body().string());
            } catch (IOException e) {
                // An IOException such as no route, timeout or reset is only logged, and control
                // falls through to the empty Response.
                e.printStackTrace();
            }
            // The no-arg Response marks a failed call; listeners get it through the same callback
            // as a real reply.
            return new Response();
        }

        @Override
        protected void onPostExecute(Response response) {
            // The specific listener gets the result first; super then lowers the counter and fires
            // onRequestEnd.
            onUserDataSyncEventListener.onUserDataSync(response);
            super.onPostExecute(response);
        }
    }

    /**
     * Registration POST without a token; it uses the one-argument base constructor.
     */
    private static class RegisterRequestTask extends BaseRequestTask {

        private RegistrationFragment.OnRegisterEventListener onRegisterEventListener;

        private String params;

        RegisterRequestTask(RegistrationFragment.OnRegisterEventListener onRegisterEventListener,
                            String params) {
            super(onRegisterEventListener);
            this.onRegisterEventListener = onRegisterEventListener;
            this.params = params;
        }

        @Override
        protected Response doInBackground(Void... voids) {
            RequestBody body = RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), params);

            // Only the URL and body are set, so no Authorization header is sent.
            Request request = new Request.Builder()
                    .url(Constants.REGISTER_URL)
                    .post(body)
                    .build();

            try {
                okhttp3.Response response = client.newCall(request).execute();
                return new Response(response.code(), response.body().string());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return new Response();
        }

        @Override
        protected void onPostExecute(Response response) {
            // Delivered before the base end hook, same as every other task.
            onRegisterEventListener.onRegisterEnd(response);
            super.onPostExecute(response);
        }
    }

    /**
     * Login POST whose URL and body both come from the LoginDTO instance.
     */
    private static class LoginRequestTask extends BaseRequestTask {
        private LoginFragment.OnLoginEventListener onLoginEventListener;
        private LoginDTO loginDTO;

        LoginRequestTask(LoginFragment.OnLoginEventListener onLoginEventListener,
                         LoginDTO loginDTO) {
            super(onLoginEventListener);
            this.onLoginEventListener = onLoginEventListener;
            this.loginDTO = loginDTO;
        }

        @Override
        protected Response doInBackground(Void... voids) {
            // Gson serializes the DTO's runtime class, so the concrete subclass's fields form the
            // JSON; a new Gson is built for each login.
            RequestBody body = RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE),
                    new Gson().toJson(loginDTO));

            // Each LoginDTO subtype can point at its own endpoint through getLoginUrl.
            Request request = new Request.Builder()
                    .url(loginDTO.getLoginUrl())
                    .post(body)
                    .build();

            try {
                okhttp3.Response response = client.newCall(request).execute();
                return new Response(response.code(), response.body().string());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return new Response();
        }

        @Override
        protected void onPostExecute(Response response) {
            onLoginEventListener.onLoginEnd(response);
            super.onPostExecute(response);
        }
    }

    /**
     * Password reset POST without a token; the caller builds the JSON.
     */
    private static class ResetPasswordTask extends BaseRequestTask {

        private ForgottenPasswordFragment.OnResetPasswordListener onResetPasswordListener;

        private String params;

        ResetPasswordTask(ForgottenPasswordFragment.OnResetPasswordListener onResetPasswordListener,
                          String params) {
            super(onResetPasswordListener);
            this.onResetPasswordListener = onResetPasswordListener;
            this.params = params;
        }

        @Override
        protected Response doInBackground(Void... voids) {
            RequestBody body = RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), params);

            // No header is added, matching the other requests that take no token.
            Request request = new Request.Builder()
                    .url(Constants.RESET_PASSWORD_URL)
                    .post(body)
                    .build();

            try {
                okhttp3.Response response = client.newCall(request).execute();
                return new Response(response.code(), response.body().string());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return new Response();
        }

        @Override
        protected void onPostExecute(Response response) {
            onResetPasswordListener.onResetPasswordEnd(response);
            super.onPostExecute(response);
        }
    }

    /**
     * Authenticated POST of the consent setting; the result goes to onSyncFirebaseConsentSetting.
     */
    private static class SyncFirebaseConsentSettingTask extends BaseRequestTask {

        private OnSyncFirebaseConsentSettingEventListener onSyncFirebaseConsentSettingEventListener;
        private String params;

        SyncFirebaseConsentSettingTask(OnSyncFirebaseConsentSettingEventListener onSyncFirebaseConsentSettingEventListener,
                                       String params,
                                       String userToken) {
            super(onSyncFirebaseConsentSettingEventListener, userToken);
            this.onSyncFirebaseConsentSettingEventListener = onSyncFirebaseConsentSettingEventListener;
            this.params = params;
        }

        @Override
        protected Response doInBackground(Void... voids) {
            RequestBody body = RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), params);

            // Same shape as the user data sync, aimed at the consent endpoint.
            Request request = new Request.Builder()
                    .url(Constants.SYNC_FIREBASE_CONSENT_URL)
                    .post(body)
                    .header(AUTHORIZATION_HEADER, userToken)
                    .build();

            try {
                okhttp3.Response response = client.newCall(request).execute();
                return new Response(response.code(), response.body().string());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return new Response();
        }

        @Override
        protected void onPostExecute(Response response) {
            onSyncFirebaseConsentSettingEventListener.onSyncFirebaseConsentSetting(response);
            super.onPostExecute(response);
        }
    }

    /**
     * Authenticated POST of patient data. SyncPatientsRequestTask reads the same PATIENT_DATA_URL
     * with GET.
     */
    private static class UploadPatientDataTask extends BaseRequestTask {

        private DashboardFragment.OnUploadPatientDataListener onUploadPatientDataListener;

        private String params;

        UploadPatientDataTask(DashboardFragment.OnUploadPatientDataListener onUploadPatientDataListener,
                              String params,
                              String userToken) {
            super(onUploadPatientDataListener, userToken);
            this.onUploadPatientDataListener = onUploadPatientDataListener;
            this.params = params;
        }

        @Override
        protected Response doInBackground(Void... voids) {
            RequestBody body = RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), params);

            Request request = new Request.Builder()
                    .url(Constants.PATIENT_DATA_URL)
                    .post(body)
                    .header(AUTHORIZATION_HEADER, userToken)
                    .build();
            try {
                okhttp3.Response response = client.newCall(request).execute();
                return new Response(response.code(), response.body().string());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return new Response();
        }

        @Override
        protected void onPostExecute(Response response) {
            // The callback is named onAddPatientDataEnd, not after the task.
            onUploadPatientDataListener.onAddPatientDataEnd(response);
            super.onPostExecute(response);
        }
    }

    /**
     * Authenticated archive request for a patient, described by the caller's JSON.
     */
    private static class ArchivePatientTask extends BaseRequestTask {

        private OnPatientArchiveListener onPatientArchiveListener;

        private String params;

        ArchivePatientTask(OnPatientArchiveListener onPatientArchiveListener,
                           String params,
                           String userToken) {
            super(onPatientArchiveListener, userToken);
            this.onPatientArchiveListener = onPatientArchiveListener;
            this.params = params;
        }

        @Override
        protected Response doInBackground(Void... voids) {
            RequestBody body = RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), params);

            // Uses PATCH where the other tasks that carry a body use POST.
            Request request = new Request.Builder()
                    .url(Constants.PATIENT_ARCHIVE_URL)
                    .patch(body)
                    .header(AUTHORIZATION_HEADER, userToken)
                    .build();
            try {
                okhttp3.Response response = client.newCall(request).execute();
                return new Response(response.code(), response.body().string());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return new Response();
        }

        @Override
        protected void onPostExecute(Response response) {
            onPatientArchiveListener.onPatientArchived(response);
            super.onPostExecute(response);
        }
    }

    /**
     * Authenticated POST of test results to TEST_DATA_URL.
     */
    private static class UploadTestDataTask extends BaseRequestTask {

        private DashboardFragment.OnUploadTestDataListener onUploadTestDataListener;

        private String params;

        UploadTestDataTask(DashboardFragment.OnUploadTestDataListener onUploadTestDataListener,
                           String params,
                           String userToken) {
            super(onUploadTestDataListener, userToken);
            this.onUploadTestDataListener = onUploadTestDataListener;
            this.params = params;
        }

        @Override
        protected Response doInBackground(Void... voids) {
            RequestBody body = RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), params);

            Request request = new Request.Builder()
                    .url(Constants.TEST_DATA_URL)
                    .post(body)
                    .header(AUTHORIZATION_HEADER, userToken)
                    .build();
            try {
                okhttp3.Response response = client.newCall(request).execute();
                return new Response(response.code(), response.body().string());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return new Response();
        }

        @Override
        protected void onPostExecute(Response response) {
            // The dashboard's test-upload callback receives both real replies and the empty
            // failure Response.
            onUploadTestDataListener.onUploadTestDataEnd(response);
            super.onPostExecute(response);
        }
    }

    /**
     * Fetches patients with an authenticated GET keyed by the user's email.
     */
    private static class SyncPatientsRequestTask extends BaseRequestTask {

        private OnPatientsSyncEventListener onPatientsSyncEventListener;

        private String userEmail;

        SyncPatientsRequestTask(OnPatientsSyncEventListener onPatientsSyncEventListener,
                                String userEmail, String userToken) {
            super(onPatientsSyncEventListener, userToken);
            this.onPatientsSyncEventListener = onPatientsSyncEventListener;
            this.userEmail = userEmail;
        }

        @Override
        protected Response doInBackground(Void... voids) {
            Request request = new Request.Builder()
                    .url(String.format("%s?ptId=%s", Constants.PATIENT_DATA_URL, userEmail))
                    .header(AUTHORIZATION_HEADER, userToken)
                    .get()
                    .build();

            try {
                // Short delay before the request is sent
                Thread.sleep(1000);
                // The one-second sleep holds the worker thread. With AsyncTask's default serial
                // executor, tasks queued behind this one wait too.
                okhttp3.Response response = client.newCall(request).execute();
                return new Response(response.code(), response.body().string());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return new Response();
        }

        @Override
        protected void onPostExecute(Response response) {
            onPatientsSyncEventListener.onPatientsSync(response);
            super.onPostExecute(response);
        }
    }

    /**
     * Authenticated GET of TEST_AREAS_URL; no body or query.
     */
    private static class FetchMmtRequestTask extends BaseRequestTask {

        private OnMmtFetchEventListener onMmtFetchEventListener;

        FetchMmtRequestTask(OnMmtFetchEventListener onMmtFetchEventListener,
                            String userToken) {
            super(onMmtFetchEventListener, userToken);
            this.onMmtFetchEventListener = onMmtFetchEventListener;
        }

        @Override
        protected Response doInBackground(Void... voids) {
            Request request = new Request.Builder()
                    .url(Constants.TEST_AREAS_URL)
                    .header(AUTHORIZATION_HEADER, userToken)
                    .get()
                    .build();

            try {
                // Short delay before the request is sent
                Thread.sleep(1000);
                // This sleep also holds the serial executor for one second before the call starts.
                okhttp3.Response response = client.newCall(request).execute();
                return new Response(response.code(), response.body().string());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return new Response();
        }

        @Override
        protected void onPostExecute(Response response) {
            // Receives the fetched data, or the empty Response after an IOException or interrupt.
            onMmtFetchEventListener.onMmtFetchEnd(response);
            super.onPostExecute(response);
        }
    }
}
