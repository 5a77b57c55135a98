/*
 * Runs the dashboard screen of a force test: it connects to the BLE device, runs a timed isometric
 * test, shows live and peak force, and saves the result for the current patient. userStateChange
 * is the central state machine. It writes the new state to the static
 * MainActivity.currentUserState first, then switches the visibility of the not-connected,
 * connecting, ready, testing and completed panels on the UI thread. Readings arrive through
 * setCurrentPressure, which sizes the live bar, raises the max-force marker and keeps
 * peakForceValue in newtons. The TESTING branch starts a progress timer and a one-second countdown
 * that ends in COMPLETED, and saving then follows the single or multiple patient mode. A bottom
 * sheet and several dialogs show the current patient and ask for missing patients or weight; some
 * of them retry later while the host is loading or requests are pending.
 */
package com.wellalin.dynamometer.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wellalin.dynamometer.Constants;
import com.wellalin.dynamometer.R;
import com.wellalin.dynamometer.activity.MainActivity;
import com.wellalin.dynamometer.adapter.PagerMeasurementAdapter;
import com.wellalin.dynamometer.ble.BLEManager;
import com.wellalin.dynamometer.ble.DevicePressState;
import com.wellalin.dynamometer.ble.Singleton;
import com.wellalin.dynamometer.data.source.ActivforceDataSource;
import com.wellalin.dynamometer.data.source.ActivforceRepository;
import com.wellalin.dynamometer.model.ForceScale;
import com.wellalin.dynamometer.model.MeasureUnit;
import com.wellalin.dynamometer.model.Mmt;
import com.wellalin.dynamometer.model.MmtTest;
import com.wellalin.dynamometer.model.Patient;
import com.wellalin.dynamometer.model.PatientMode;
import com.wellalin.dynamometer.model.User;
import com.wellalin.dynamometer.model.UserState;
import com.wellalin.dynamometer.network.NetworkManager;
import com.wellalin.dynamometer.network.RequestManager;
import com.wellalin.dynamometer.network.Response;
import com.wellalin.dynamometer.receiver.BluetoothStateReceiver;
import com.wellalin.dynamometer.util.GeneralUtils;
import com.wellalin.dynamometer.util.HtmlTextUtils;
import com.wellalin.dynamometer.util.LocalizationUtils;
import com.wellalin.dynamometer.util.PreferencesUtils;
import com.sydalio.android.Sydalio;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment that must be hosted by MainActivity, because nearly every handler casts getActivity()
 * or getContext() to it. The views are bound once in onCreateView and then reused by the state
 * machine, the pager setup and the bottom sheet code.
 */
public class DashboardFragment extends BaseFragment {

    /**
     * Its height is the reference for maxForceIndicator's Y position: setting Y to this height
     * puts the marker at the bottom edge, and smaller values move it up.
     */
    private RelativeLayout rootView;

    private ImageView navigationMenuBtn;
    /**
     * userStateChange shows or hides these panels for each state. READY shows stateReady and the
     * progress bar together, and TESTING shows the progress bar with the live pressure views.
     */
    private RelativeLayout stateNotConnected;
    private LinearLayout stateConnecting;
    private RelativeLayout stateReady;
    private TextView testPhaseInfo;
    private ImageView stateReadyStartTest;

    /* Measurement part */
    private TextView testAreaOrderIndicator;
    /**
     * An empty title is the signal that setupMmtMeasurementView still has to build the measurement
     * pager. Once it holds text, later calls leave the pager and its listeners as they are.
     */
    private TextView mmtMeasurement;
    private ViewPager pagerMeasurement;
    private ImageView pagerMeasurementLeft;
    private ImageView pagerMeasurementRight;
    private ImageView pagerMeasurementSkipLast;
    /**
     * Stays null until setupMmtMeasurementView has run with a connected device, so the READY
     * branch falls back to an empty measure name when it is null.
     */
    private PagerMeasurementAdapter pagerMeasurementAdapter;

    /* Testing part */
    private ProgressBar stateTesting;
    /**
     * Holds the live pressure panels. The COMPLETED branch checks that these are visible before it
     * shows results, which makes TESTING the only way into that state.
     */
    private RelativeLayout stateTestingData;
    /**
     * Bar whose height setResultingPressureValue sets from the scaled pressure factor; in TESTING
     * and COMPLETED it is visible.
     */
    private RelativeLayout currentPressure;
    private TextView currentPressureValueData;
    /**
     * Marker for the highest force reached. It is reset at the start of each test and only ever
     * moves up while readings come in.
     */
    private RelativeLayout maxForceIndicator;

    // Completed
    private RelativeLayout stateCompleted;
    private TextView peakForce;
    private TextView forceWeightRatio;
    private Button saveResult;
    private LinearLayout retry;

    /**
     * Three alternative bottom sheet layouts: no patient, single-mode patient and multi-mode
     * patient. Each setup method shows exactly one of them.
     */
    private RelativeLayout bottomSheetNoPatient;
    private RelativeLayout bottomSheetMultiPatient;
    private LinearLayout bottomSheetSingleModePatient;
    private TextView noPatientTitle;
    private ImageView noPatientAddNew;
    private TextView singleModePatientWeight;
    private TextView singleModePatientForce;
    private TextView singleModePatientForceWeightRatio;
    private TextView multiplePatientName;
    private TextView multiplePatientId;

    /**
     * Highest reading of the current test, in newtons. TESTING resets it to 0, setCurrentPressure
     * raises it, and COMPLETED and the save button read it.
     */
    private double peakForceValue = 0;

    /**
     * Shared with the host activity rather than created here, so connection state and disconnects
     * affect the whole app.
     */
    private BLEManager bleManager;
    private ActivforceDataSource dataSource;
    private PreferencesUtils preferencesUtils;

    /**
     * Per-second countdown runnable for the running test. It is kept in a field so it can remove
     * its own pending posts from the handler.
     */
    private Runnable timing;
    /**
     * Kept as fields so the code can tell whether an instance is already showing and avoid
     * stacking a second copy.
     */
    private Dialog addPatientsInvitationDialog;
    private Dialog missingPatientWeightDialog;

    /**
     * When the host's Bluetooth state receiver fires, the screen falls back to NOT_CONNECTED and
     * any open BLE connection is closed. The UI is updated before the disconnect is requested.
     */
    private BluetoothStateReceiver.BluetoothStateReceiverListener bluetoothStateReceiverListener = () -> {
        userStateChange(UserState.NOT_CONNECTED);
        if (bleManager != null) {
            bleManager.disconnect();
        }
    };

    /**
     * The SHOULD_INIT_SEARCH flag asks onViewCreated to try once to reconnect to the last device;
     * onViewCreated clears the flag in the same Bundle after using it.
     */
    public static DashboardFragment newInstance(boolean shouldInitSearch) {
        Bundle args = new Bundle();
        args.putBoolean(Constants.SHOULD_INIT_SEARCH, shouldInitSearch);

        DashboardFragment fragment = new DashboardFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only looks up and stores views here; listeners and state are set up in onViewCreated
        // once the host's services can be reached.
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        navigationMenuBtn = (ImageView) view.findViewById(R.id.ic_navigation_menu);
        rootView = (RelativeLayout) view.findViewById(R.id.root_view);
        stateNotConnected = (RelativeLayout) view.findViewById(R.id.tap_to_connect);
        stateConnecting = (LinearLayout) view.findViewById(R.id.connecting_to_last_device);
        stateReady = (RelativeLayout) view.findViewById(R.id.tap_to_start);
        stateReadyStartTest = (ImageView) view.findViewById(R.id.state_connected_start_test);
        testAreaOrderIndicator = view.findViewById(R.id.test_area_order_indicator);
        mmtMeasurement = (TextView) view.findViewById(R.id.measurement_part_title);
        pagerMeasurement = (ViewPager) view.findViewById(R.id.pager_measurement);
        TabLayout pagerMeasurementStep = (TabLayout) view.findViewById(R.id.pager_measurement_step);
        // Links the step tabs to the measurement pager so they follow its page count and current
        // page.
        pagerMeasurementStep.setupWithViewPager(pagerMeasurement, true);
        pagerMeasurementLeft = (ImageView) view.findViewById(R.id.pager_measurement_left);
        pagerMeasurementRight = (ImageView) view.findViewById(R.id.pager_measurement_right);
        pagerMeasurementSkipLast = (ImageView) view.findViewById(R.id.pager_measurement_skip_last);
        stateTesting = (ProgressBar) view.findViewById(R.id.state_testing_progress_bar);
        stateTestingData = (RelativeLayout) view.findViewById(R.id.testing_pressure_value);
        testPhaseInfo = (TextView) view.findViewById(R.id.test_phase_info);
        currentPressureValueData = (TextView) view.findViewById(R.id.current_pressure);
        currentPressure = (RelativeLayout) view.findViewById(R.id.current_pressure_value);
        maxForceIndicator = (RelativeLayout) view.findViewById(R.id.max_force_indicator);
        stateCompleted = (RelativeLayout) view.findViewById(R.id.completed);
        peakForce = (TextView) view.findViewById(R.id.state_completed_peak_force);
        forceWeightRatio = (TextView) view.findViewById(R.id.state_completed_force_weight_ratio);
        saveResult = (Button) view.findViewById(R.id.state_completed_save_result);
        retry = (LinearLayout) view.findViewById(R.id.state_completed_retry);
        bottomSheetNoPatient = view.findViewById(R.id.bottom_sheet_no_patient);
        bottomSheetSingleModePatient = view.findViewById(R.id.bottom_sheet_single_patient);
        bottomSheetMultiPatient = view.findViewById(R.id.bottom_sheet_multi_patient);
        noPatientTitle = view.findViewById(R.id.no_patients_title);
        noPatientAddNew = view.findViewById(R.id.iv_add_patient);
        singleModePatientWeight = view.findViewById(R.id.single_patient_weight);
        singleModePatientForce = view.findViewById(R.id.single_patient_force);
        singleModePatientForceWeightRatio = view.findViewById(R.id.single_patient_force_weight_ratio);
        multiplePatientName = view.findViewById(R.id.multiple_patient_name);
        multiplePatientId = view.findViewById(R.id.multiple_patient_id);

        return view;
    }

    @SuppressLint("NewApi")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ((MainActivity) getActivity()).bluetoothStateReceiver.setListener(bluetoothStateReceiverListener);
        // The BLE manager and Bluetooth receiver come from MainActivity. This fragment registers
        // its own listener, which the host's receiver then calls.
        bleManager = ((MainActivity) getActivity()).bleManager;
        dataSource = new ActivforceRepository(getContext());
        preferencesUtils = new PreferencesUtils(getContext());

        // May be null when no user is stored; in that case only the bottom sheet, the menu button
        // and the connect tap are set up before the early return below.
        User user = dataSource.getUser();

        // Done before the null check so a missing user still gets the no-patient sheet.
        setupBottomSheetPatientInfo(user);

        navigationMenuBtn.setOnClickListener(btn -> {
            if (getActivity() == null) {
                return;
            }

            ((MainActivity) getActivity()).replaceFragment(SettingsFragment.newInstance());
        });

        // Scanning needs location permission. Without it the host asks for permission and does not
        // open the device picker, so the user has to tap again after granting it.
        stateNotConnected.setOnClickListener(view1 -> {
            if (((MainActivity) getContext()).hasLocationPermission()) {
                ((MainActivity) getActivity()).bleManager.startScanning();
                ((MainActivity) getActivity()).replaceFragment(DevicePickerFragment.newInstance(bleManager.getDevicesList()));
            } else {
                ((MainActivity) getContext()).askForLocationPermission();
            }
        });

        // Everything below needs a user: patient lookup, the save and retry buttons, and the
        // initial connection state.
        if (user == null) {
            return;
        }

        // Multi-mode reads the selected patient from the repository; single-mode reads the one
        // patient kept in preferences. The same split appears in READY, TESTING, COMPLETED and the
        // save button.
        Patient patient;
        if (PatientMode.MULTIPLE.equals(user.getPatientsMode())) {
            patient = dataSource.getPatient();
        } else {
            patient = preferencesUtils.getCurrentUserSingleModePatient();
        }
        setupMmtMeasurementView(patient);

        // Single mode has no per-measure history, so retry is hidden and the save button is
        // relabelled as done.
        if (PatientMode.SINGLE.equals(user.getPatientsMode())) {
            retry.setVisibility(View.GONE);
            String saveResultBtnLabel = Sydalio.getStringNoDefaultValue(this, R.string.fragment_dashboard_btn_done);
            Sydalio.setText(saveResult, saveResultBtnLabel);
        }

        // Reads the user again at click time, because the patient mode may have changed since the
        // view was created.
        saveResult.setOnClickListener(btn -> {
            User user1 = dataSource.getUser();
            if (PatientMode.SINGLE.equals(user1.getPatientsMode())) {
                Patient patient1 = preferencesUtils.getCurrentUserSingleModePatient();
                // In single mode only the peak force is kept on the preferences patient;
                // refreshing the sheet shows the new force and, if enabled, the new ratio.
                patient1.setForce(peakForceValue);
                preferencesUtils.saveCurrentUserSingleModePatient(patient1);
                setupSingleModePatientLayout();
            } else {
                Patient patient1 = dataSource.getPatient();
                patient1.setForce(peakForceValue);
                double forceWeightRatio = 0;

                // The ratio is a percentage of body weight, with both values in newtons. For
                // example, a peak of 300 N on a weight of 600 N gives 50.0; a weight of 0 leaves
                // it at 0.
                if (patient1.getWeight() != 0) {
                    forceWeightRatio = (peakForceValue * 100) / patient1.getWeight();
                }

                // Records the test locally first, then sends the same patient and the pager's
                // current measure to the server.
                addTestToPatientHistory(patient1, forceWeightRatio);

                RequestManager.uploadTestData(getActivity(), patient1, pagerMeasurementAdapter.getCurrentItem());

                // Moves to the next measure if there is one; after the last measure it opens the
                // results screen instead.
                if (pagerMeasurementAdapter.canScrollFurther()) {
                    pagerMeasurement.arrowScroll(View.FOCUS_RIGHT);
                } else {
                    ((MainActivity) getActivity()).replaceFragment(PatientMmtMeasuresResultFragment.newInstance());
                }
            }

            // After saving, the screen returns to READY only if the shared Singleton still reports
            // a device connection; otherwise it shows the connect panel.
            UserState newUserState;
            if (Singleton.getInstance().isBLEDeviceConnected()) {
                newUserState = UserState.READY;
            } else {
                newUserState = UserState.NOT_CONNECTED;
            }
            ((MainActivity) getContext()).userStateChange(newUserState);
        });

        // Retry just goes back to READY, which resets the progress and marker and leaves
        // peakForceValue for the next test to reset.
        retry.setOnClickListener(retryBtn -> {
            if (getActivity() == null || bleManager == null) {
                return;
            }

            ((MainActivity) getActivity()).userStateChange(UserState.READY);
        });

        // The auto-reconnect runs only when there is no connection, a last device address is
        // stored and the flag is still set. Setting the flag to false in the same Bundle stops a
        // recreated view from reconnecting a second time.
        if (!bleManager.isDeviceConnected() && !TextUtils.isEmpty(user.getLastConnectedDeviceAddress()) &&
                getArguments().getBoolean(Constants.SHOULD_INIT_SEARCH)) {
            getArguments().putBoolean(Constants.SHOULD_INIT_SEARCH, false);
            userStateChange(UserState.CONNECTING);
            bleManager.connect(user.getLastConnectedDeviceAddress());
        } else if (!bleManager.isDeviceConnected()) {
            userStateChange(UserState.NOT_CONNECTED);
        } else {
            userStateChange(UserState.READY);
        }

        // A multi-mode user with no active patients is asked to add one. The dialog also blocks
        // the start of a test while it is showing.
        if (PatientMode.MULTIPLE.equals(user.getPatientsMode()) && !dataSource.userHasActivePatients(user.getEmail())) {
            openAddPatientsInvitationDialog();
        }

        preferencesUtils.setFirstRun();

    }

    /**
     * Leaving the screen abandons any test in progress by returning to READY or NOT_CONNECTED. The
     * onTick check of the running timer sees that state and stops the timer.
     */
    @Override
    public void onPause() {
        UserState newUserState;
        if (bleManager.isDeviceConnected()) {
            newUserState = UserState.READY;
        } else {
            newUserState = UserState.NOT_CONNECTED;
        }
        userStateChange(newUserState);
        BLEManager.devicePressState = DevicePressState.INITIAL;
        super.onPause();
    }

    /**
     * Central state machine for the test screen. Each branch first checks that the fragment is
     * still attached, then writes MainActivity.currentUserState, then posts the view changes with
     * runOnUiThread so callers on other threads can use it.
     */
    public void userStateChange(UserState desiredUserState) {
        // Every state change resets the device press state, including changes that later return
        // early.
        BLEManager.devicePressState = DevicePressState.INITIAL;

        switch (desiredUserState) {
            // Any unlisted state is handled like NOT_CONNECTED.
            case NOT_CONNECTED:
            default:
                if (getActivity() == null) {
                    return;
                }

                // The static state is written before the UI work is posted, so checks elsewhere
                // see the new state at once even though the views change later.
                MainActivity.currentUserState = UserState.NOT_CONNECTED;
                getActivity().runOnUiThread(() -> {

                    Sydalio.setText(testPhaseInfo, "");

                    stateConnecting.setVisibility(View.GONE);
                    stateNotConnected.setVisibility(View.VISIBLE);
                    stateReady.setVisibility(View.GONE);
                    stateTesting.setVisibility(View.GONE);
                    stateTestingData.setVisibility(View.GONE);
                    stateCompleted.setVisibility(View.GONE);
                    maxForceIndicator.setVisibility(View.GONE);
                    // Clears the live bar and its label; a zero reading does not lower the tracked
                    // peak.
                    setCurrentPressure(0);
                    hideTestAreaPager();
                });
                break;
            // Every state except NOT_CONNECTED restarts the device's auto-disconnect countdown,
            // which keeps an active session from timing out.
            case CONNECTING:
                if (bleManager != null) {
                    bleManager.restartAutoDisconnectCountdown();
                }

                if (getActivity() == null) { // Activity may be gone when this is called asynchronously
                    return;
                }

                MainActivity.currentUserState = UserState.CONNECTING;
                getActivity().runOnUiThread(() -> {
                    Sydalio.setText(testPhaseInfo, "");

                    stateConnecting.setVisibility(View.VISIBLE);
                    stateNotConnected.setVisibility(View.GONE);
                    stateReady.setVisibility(View.GONE);
                    currentPressure.setVisibility(View.GONE);
                    maxForceIndicator.setVisibility(View.GONE);
                    stateTesting.setVisibility(View.GONE);
                    stateTestingData.setVisibility(View.GONE);
                    stateCompleted.setVisibility(View.GONE);
                    hideTestAreaPager();
                });
                break;
            // Prepares a new test: progress back to 0, marker pushed to the bottom edge, and the
            // label shows the configured test length with singular or plural wording.
            case READY:
                if (bleManager != null) {
                    bleManager.restartAutoDisconnectCountdown();
                }

                if (getActivity() == null) { // Activity may be gone when this is called asynchronously
                    return;
                }

                MainActivity.currentUserState = UserState.READY;
                getActivity().runOnUiThread(() -> {
                    User user = dataSource.getUser();
                    Patient patient;
                    if (PatientMode.MULTIPLE.equals(user.getPatientsMode())) {
                        patient = dataSource.getPatient();
                    } else {
                        patient = preferencesUtils.getCurrentUserSingleModePatient();
                    }

                    stateTesting.setProgress(0);
                    // Setting Y to the root height puts the marker at the bottom edge, so the
                    // first reading in the next test can only raise it.
                    maxForceIndicator.setY(rootView.getHeight());
                    setCurrentPressure(0);
                    String testSeconds;
                    if (user.getTestTime() == 1) {
                        testSeconds = Sydalio.getStringNoDefaultValue(this, R.string.fragment_dashboard_state_ready_test_second_left);
                    } else {
                        testSeconds = Sydalio.getStringNoDefaultValue(this, R.string.fragment_dashboard_state_ready_test_seconds_left);
                    }
                    Sydalio.setText(testPhaseInfo, String.format(Locale.getDefault(), "%d %s", user.getTestTime(), testSeconds));

                    stateConnecting.setVisibility(View.GONE);
                    stateNotConnected.setVisibility(View.GONE);
                    stateReady.setVisibility(View.VISIBLE);
                    currentPressure.setVisibility(View.GONE);
                    maxForceIndicator.setVisibility(View.GONE);
                    stateTesting.setVisibility(View.VISIBLE);
                    stateTestingData.setVisibility(View.GONE);
                    stateCompleted.setVisibility(View.GONE);

                    // Shows the measure pager for the adapter's current measure. With no adapter
                    // yet, the empty name makes showTestAreaPager hide all the arrows.
                    showTestAreaPager(patient, pagerMeasurementAdapter != null ? pagerMeasurementAdapter.getCurrentItem() : "");

                    // Builds the pager only if it is still missing, because
                    // setupMmtMeasurementView does nothing once the title has text.
                    setupMmtMeasurementView(patient);

                    // Tapping the start icon also starts isometric execution before asking the
                    // host to enter TESTING.
                    stateReadyStartTest.setOnClickListener(view -> {
                        if (getActivity() != null && bleManager != null) {
                            bleManager.startIsometricExecution();
                            ((MainActivity) getActivity()).userStateChange(UserState.TESTING);
                        }
                    });

                    bleManager.startIsometricExecution();
                });
                break;
            // Starts a test. The guards below may leave the state unchanged or send it back to
            // READY, so callers cannot assume the test began.
            case TESTING:
                if (bleManager != null) {
                    bleManager.restartAutoDisconnectCountdown();
                    bleManager.startIsometricExecution();
                }

                if (getActivity() == null) { // Activity may be gone when this is called asynchronously
                    return;
                }

                if (UserState.TESTING.equals(MainActivity.currentUserState)) { // Preventing userStateChange(TESTING) to be executed more than once
                    return;
                }

                // Do not switch to testing mode while the add patients invitation dialog is displayed
                if (this.addPatientsInvitationDialog != null && this.addPatientsInvitationDialog.isShowing()) {
                    return;
                }

                User user = dataSource.getUser();

                Patient patient = dataSource.getPatient();

                // In multi mode a test needs a saved patient with an id and selected MMTs.
                // Otherwise the invitation dialog is shown and the screen goes back to READY.
                if (PatientMode.MULTIPLE.equals(user.getPatientsMode()) && (patient == null || TextUtils.isEmpty(patient.getId()) || patient.getSelectedMmts() == null)) {
                    getActivity().runOnUiThread(() -> openAddPatientsInvitationDialog());
                    userStateChange(UserState.READY);
                    return;
                }

                // For the weight check, single mode swaps in the preferences patient.
                if (PatientMode.SINGLE.equals(user.getPatientsMode())) {
                    patient = preferencesUtils.getCurrentUserSingleModePatient();
                }

                // A ratio cannot be computed without a weight, so when the ratio is enabled the
                // test refuses to start and asks for it. The state is not changed here.
                if (patient != null && patient.getWeight() == 0 && user.isForceWeightRatioEnabled()) {
                    getActivity().runOnUiThread(() -> openMissingPatientWeightDialog(user.getPatientsMode()));
                    return;
                }

                // Setting TESTING before posting is what makes the duplicate-call guard above work
                // for calls that arrive before the UI runnable has run.
                MainActivity.currentUserState = UserState.TESTING;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Puts the marker so that its bottom edge sits at the bottom of the root
                        // view; readings then move it up from there.
                        int offset = maxForceIndicator.getHeight();
                        maxForceIndicator.setY(rootView.getHeight() - offset);
                        stateConnecting.setVisibility(View.GONE);
                        stateNotConnected.setVisibility(View.GONE);
                        stateReady.setVisibility(View.GONE);
                        currentPressure.setVisibility(View.VISIBLE);
                        maxForceIndicator.setVisibility(View.VISIBLE);
                        stateTesting.setVisibility(View.VISIBLE);
                        stateTestingData.setVisibility(View.VISIBLE);
                        stateCompleted.setVisibility(View.GONE);
                        // Only the arrows are hidden; the measure title and pager stay visible
                        // during the test.
                        hideTestAreaPagerNavigation();

                        // Resets the peak so only readings from this test count toward it.
                        peakForceValue = 0;

                        final int executionTime = user.getTestTime();

                        // Progress is counted in milliseconds; a 5-second test gives a maximum of
                        // 5000.
                        stateTesting.setMax(executionTime * 1000);
                        String testSeconds;
                        if (executionTime == 1) {
                            testSeconds = Sydalio.getStringNoDefaultValue(DashboardFragment.this, R.string.fragment_dashboard_state_ready_test_second_left);
                        } else {
                            testSeconds = Sydalio.getStringNoDefaultValue(DashboardFragment.this, R.string.fragment_dashboard_state_ready_test_seconds_left);
                        }
                        Sydalio.setText(testPhaseInfo, String.format(Locale.getDefault(), "%d %s", executionTime, testSeconds));
                        Handler handler = new Handler(Looper.getMainLooper());
                        // The runnable ticks once per second to update the seconds label. Its
                        // initializer also starts a CountDownTimer that drives the progress bar
                        // every 10 ms.
                        timing = new Runnable() {
                            int times;
                            CountDownTimer cdt;

                            {
                                this.times = 0;

                                //noinspection SpellCheckingInspection
                                this.cdt = new CountDownTimer(executionTime * 1000, 10) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        // Stops the test when the fragment is no longer visible or
                                        // another call has changed the state. The timer and the
                                        // pending countdown are cancelled, and the screen falls
                                        // back to READY or NOT_CONNECTED depending on the
                                        // connection.
                                        if (!isVisible() || !UserState.TESTING.equals(MainActivity.currentUserState)) {
                                            cancel();
                                            handler.removeCallbacks(timing);
                                            ((MainActivity) getContext()).userStateChange(bleManager.isDeviceConnected() ? UserState.READY : UserState.NOT_CONNECTED);
                                        }
                                        // Elapsed milliseconds: with a 5-second test and 3200 ms
                                        // remaining, the progress is 1800 of 5000.
                                        int progress = (int) (executionTime * 1000 - millisUntilFinished);
                                        stateTesting.setProgress(progress);
                                    }

                                    @Override
                                    public void onFinish() {
                                    }
                                }.start();
                            }

                            @Override
                            public void run() {
                                // For a 3-second test, the first run (at 1 s) sets times to 1 and
                                // shows 2, the run at 2 s shows 1, and the run at 3 s finds times
                                // equal to 2, which is not below 2, so it requests COMPLETED. A
                                // 1-second test completes on its first run.
                                if (times < executionTime - 1) {
                                    times++;
                                    int timesToFinish = executionTime - times;
                                    String timesLeft;
                                    if (timesToFinish == 1) {
                                        timesLeft = Sydalio.getStringNoDefaultValue(DashboardFragment.this, R.string.fragment_dashboard_state_ready_test_second_left);
                                    } else {
                                        timesLeft = Sydalio.getStringNoDefaultValue(DashboardFragment.this, R.string.fragment_dashboard_state_ready_test_seconds_left);
                                    }
                                    Sydalio.setText(testPhaseInfo, String.format(Locale.getDefault(), "%d %s", timesToFinish, timesLeft));
                                    handler.postDelayed(timing, 1000);
                                } else {
                                    handler.removeCallbacks(timing);
                                    // Completes only if the state is still TESTING, so a test
                                    // abandoned in the meantime does not jump to the results.
                                    if (getActivity() != null && UserState.TESTING.equals(MainActivity.currentUserState)) {
                                        ((MainActivity) getActivity()).userStateChange(UserState.COMPLETED);
                                    }
                                }
                            }
                        };

                        // The first tick runs one second after the start, which matches the full
                        // test length shown in the label.
                        handler.postDelayed(timing, 1000);
                    }
                });
                break;

            case COMPLETED:
                if (bleManager != null) {
                    bleManager.restartAutoDisconnectCountdown();
                }

                if (getActivity() == null) { // Activity may be gone when this is called asynchronously
                    return;
                }

                /* Safety check to prevent showing "completed" view without testing mode before */
                if (currentPressure.getVisibility() == View.GONE || stateTestingData.getVisibility() == View.GONE) {
                    return;
                }

                // COMPLETED is recorded only after the guard above has confirmed that the testing
                // views were showing.
                MainActivity.currentUserState = UserState.COMPLETED;
                getActivity().runOnUiThread(() -> {
                    User user1 = dataSource.getUser();
                    Patient patient1;
                    if (PatientMode.MULTIPLE.equals(user1.getPatientsMode())) {
                        patient1 = dataSource.getPatient();
                    } else {
                        patient1 = preferencesUtils.getCurrentUserSingleModePatient();
                    }

                    // The live bar is cleared and the marker moved to the bottom edge; the result
                    // itself comes from peakForceValue, not from the bar.
                    setCurrentPressure(0);
                    maxForceIndicator.setY(rootView.getHeight());
                    // Fills the progress bar completely, whether the countdown's last tick reached
                    // it or not.
                    stateTesting.setProgress(user1.getTestTime() * 1000);
                    Sydalio.setText(testPhaseInfo, Sydalio.getStringNoDefaultValue(this, R.string.fragment_dashboard_test_completed));

                    stateConnecting.setVisibility(View.GONE);
                    stateNotConnected.setVisibility(View.GONE);
                    stateReady.setVisibility(View.GONE);
                    currentPressure.setVisibility(View.VISIBLE);
                    maxForceIndicator.setVisibility(View.GONE);
                    stateTestingData.setVisibility(View.GONE);
                    stateCompleted.setVisibility(View.VISIBLE);
                    // Sets where the result panel sits and whether retry is shown, according to
                    // the patient mode.
                    manageTestResultLayoutByPatientMode(user1.getPatientsMode());
                    hideTestAreaPagerNavigation();

                    // A missing patient counts as weight 0, which gives a ratio of 0 below rather
                    // than an exception.
                    double weight = 0;
                    if (patient1 != null) {
                        weight = patient1.getWeight();
                    }
                    String localizedMeasureUnit = LocalizationUtils.getLocalizedMeasureUnitLabel(getContext(), user1.getMeasureUnit().getMeasureUnitsLabel());
                    // Peak force is stored in newtons and converted to the user's unit only for
                    // display, with one decimal place.
                    Sydalio.setText(peakForce, String.format(Locale.getDefault(), "%.1f %s", MeasureUnit.convertMeasureFromNewtons(peakForceValue, user1.getMeasureUnit()), localizedMeasureUnit));

                    if (user1.isForceWeightRatioEnabled()) {
                        getView().findViewById(R.id.force_weight_ratio).setVisibility(View.VISIBLE);
                        forceWeightRatio.setVisibility(View.VISIBLE);
                        double forceWeightRatioValue = 0;

                        if (weight != 0) {
                            // Both values are in newtons: a peak of 200 N with a weight of 800 N
                            // displays as 25.0%.
                            forceWeightRatioValue = (peakForceValue * 100) / weight;
                        }

                        Sydalio.setText(forceWeightRatio, String.format(Locale.getDefault(), "%.1f%%", forceWeightRatioValue));
                    } else {
                        getView().findViewById(R.id.force_weight_ratio).setVisibility(View.INVISIBLE);
                        forceWeightRatio.setVisibility(View.INVISIBLE);
                    }
                });

                break;
        }
    }

    /**
     * Sizes the live bar to the given fraction of its parent's measured height and raises the max
     * marker if the bar top is now higher. For example, a parent of 1000 px and a factor of 0.4
     * give a 400 px bar; with a 1200 px root the marker moves to Y 800 only if it is currently
     * below that.
     */
    public void setResultingPressureValue(double pressure) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) currentPressure.getLayoutParams();
        double height = ((RelativeLayout) currentPressure.getParent()).getMeasuredHeight() * pressure;
        layoutParams.height = (int) height;
        currentPressure.setLayoutParams(layoutParams);
        currentPressure.requestLayout();

        float newHeight = (float) ((double) rootView.getHeight() - height);

        // A larger Y means lower on screen, so the marker only moves up and keeps the highest
        // point reached.
        if (maxForceIndicator.getY() > newHeight) {
            maxForceIndicator.setY(newHeight);
        }
    }

    /**
     * A null user gets the no-patient sheet; otherwise the patient mode picks the sheet, and
     * multi-mode may fall back to no-patient itself.
     */
    private void setupBottomSheetPatientInfo(User user) {

        if (user == null) {
            setupNoPatientLayout();
            return;
        }

        if (PatientMode.SINGLE.equals(user.getPatientsMode())) {
            setupSingleModePatientLayout();
        } else {
            setupMultiplePatientLayout();
        }
    }

    private void setupNoPatientLayout() {
        bottomSheetNoPatient.setVisibility(View.VISIBLE);
        bottomSheetSingleModePatient.setVisibility(View.GONE);
        bottomSheetMultiPatient.setVisibility(View.GONE);

        // The title opens the patient list; the plus icon opens the details form with a new, empty
        // Patient.
        noPatientTitle.setOnClickListener(view -> {
            if (getActivity() == null) {
                return;
            }
            ((MainActivity) getActivity()).replaceFragment(PatientsFragment.newInstance());
        });

        noPatientAddNew.setOnClickListener(view -> ((MainActivity) getActivity()).replaceFragment(PatientsDetailsFragment.newInstance(new Patient())));
    }

    /**
     * Shows the stored single-mode patient's weight, last force and ratio in the user's unit. It
     * also asks for a weight when the ratio needs one.
     */
    private void setupSingleModePatientLayout() {
        bottomSheetNoPatient.setVisibility(View.GONE);
        bottomSheetSingleModePatient.setVisibility(View.VISIBLE);
        bottomSheetMultiPatient.setVisibility(View.GONE);

        User user = dataSource.getUser();
        Patient patient = preferencesUtils.getCurrentUserSingleModePatient();

        // The weight prompt is not shown on the results view; a completed test is left on screen.
        if (patient.getWeight() == 0 && !UserState.COMPLETED.equals(MainActivity.currentUserState) && user.isForceWeightRatioEnabled()) {
            openSingleModePatientWeightDialog();
        }

        // Both values are converted to the display unit before the ratio is taken. For example, a
        // displayed weight of 80 and force of 40 give a ratio of 50.0.
        double weight = MeasureUnit.convertMeasureFromNewtons(patient.getWeight(), user.getMeasureUnit());
        double force = MeasureUnit.convertMeasureFromNewtons(patient.getForce(), user.getMeasureUnit());
        String localizedMeasureUnit = LocalizationUtils.getLocalizedMeasureUnitLabel(getContext(), user.getMeasureUnit().getMeasureUnitsLabel());

        double forceWeightRatio = 0;
        if (weight != 0) {
            forceWeightRatio = (force * 100) / weight;
        }

        Sydalio.setText(singleModePatientWeight, HtmlTextUtils.createBoldUnit(Sydalio.getStringNoDefaultValue(this, R.string.bottom_sheet_weight), weight, localizedMeasureUnit));
        Sydalio.setText(singleModePatientForce, HtmlTextUtils.createBoldUnit(Sydalio.getStringNoDefaultValue(this, R.string.bottom_sheet_force), force, localizedMeasureUnit));
        if (user.isForceWeightRatioEnabled()) {
            singleModePatientForceWeightRatio.setVisibility(View.VISIBLE);
            Sydalio.setText(singleModePatientForceWeightRatio, HtmlTextUtils.createBoldUnit(Sydalio.getStringNoDefaultValue(this, R.string.bottom_sheet_force_weight_ratio), forceWeightRatio, "%"));
        } else {
            singleModePatientForceWeightRatio.setVisibility(View.GONE);
            Sydalio.setText(singleModePatientForceWeightRatio, "");
        }

        // Tapping the sheet lets the user change the weight at any time, subject to the testing
        // guard inside the dialog method.
        bottomSheetSingleModePatient.setOnClickListener(btn -> openSingleModePatientWeightDialog());
    }

    private void setupMultiplePatientLayout() {
        bottomSheetNoPatient.setVisibility(View.GONE);
        bottomSheetSingleModePatient.setVisibility(View.GONE);
        bottomSheetMultiPatient.setVisibility(View.VISIBLE);

        Patient patient = dataSource.getPatient();
        // A patient without an id counts as no patient, so the sheet switches to the no-patient
        // layout.
        if (patient == null || TextUtils.isEmpty(patient.getId())) {
            setupNoPatientLayout();
            return;
        }
        Sydalio.setText(multiplePatientName, HtmlTextUtils.createBoldText(patient.getName()));
        Sydalio.setText(multiplePatientId, String.format("ID# %s", patient.getId()));
        // During or right after a test, switching patients goes through a confirmation dialog; at
        // other times the patient list opens directly.
        bottomSheetMultiPatient.setOnClickListener(view -> {
            if (UserState.TESTING.equals(MainActivity.currentUserState) ||
                    UserState.COMPLETED.equals(MainActivity.currentUserState)) {
                openSwitchPatientsDialog();
            } else {
                ((MainActivity) getActivity()).replaceFragment(PatientsFragment.newInstance());
            }
        });
    }

    /**
     * Builds the measure title, order indicator and pager for the patient's current MMT. It runs
     * only while the title is empty and a device is connected, so the adapter and listeners are
     * created once per view.
     */
    private void setupMmtMeasurementView(Patient patient) {
        if (TextUtils.isEmpty(mmtMeasurement.getText()) && bleManager.isDeviceConnected()) {
            String currentMmtName;
            if (patient == null || patient.getCurrentMmt() == null) {
                currentMmtName = "";
            } else {
                currentMmtName = patient.getCurrentMmt().equals(Mmt.OTHER) ? Mmt.OTHER.getMmtName() : patient.getCurrentMmt().getMmtName();
            }
            String testArea = LocalizationUtils.getLocalizedTestArea(getContext(), currentMmtName);
            Sydalio.setText(mmtMeasurement, testArea);
            mmtMeasurement.setTypeface(ResourcesCompat.getFont(getContext(), R.font.bold));

            updateTestAreaOrderIndicator(patient);

            // A null patient or MMT gives an empty list. The adapter is still created, so later
            // code that uses pagerMeasurementAdapter finds it.
            List<String> mmtMeasuresList;
            if (patient == null || patient.getCurrentMmt() == null) {
                mmtMeasuresList = new ArrayList<>();
            } else {
                mmtMeasuresList = patient.getCurrentMmt().getMmtMeasuresList();
            }
            // With no measures there is nothing to move between, so all three navigation icons are
            // hidden.
            if (mmtMeasuresList.size() == 0) {
                pagerMeasurementLeft.setVisibility(View.INVISIBLE);
                pagerMeasurementRight.setVisibility(View.INVISIBLE);
                pagerMeasurementSkipLast.setVisibility(View.INVISIBLE);
            }
            pagerMeasurementAdapter = new PagerMeasurementAdapter(getContext(), mmtMeasuresList);
            pagerMeasurement.setAdapter(pagerMeasurementAdapter);

            ViewPager.OnPageChangeListener pagerMeasurementOnPageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // An empty list has no item at the position, so the method returns before the
                    // get calls below.
                    if (mmtMeasuresList.size() == 0) {
                        pagerMeasurementLeft.setVisibility(View.INVISIBLE);
                        pagerMeasurementRight.setVisibility(View.INVISIBLE);
                        pagerMeasurementSkipLast.setVisibility(View.INVISIBLE);
                        return;
                    }

                    // Arrow visibility comes from where the current item sits, compared by
                    // case-insensitive text. For [A, B, C], position 0 shows only right, 1 shows
                    // both arrows, and 2 shows left and the skip-to-results icon.
                    String mmtMeasurement = mmtMeasuresList.get(position);

                    if (mmtMeasurement.equalsIgnoreCase(mmtMeasuresList.get(0))) {
                        pagerMeasurementLeft.setVisibility(View.INVISIBLE);
                        // A list of one measure is both first and last, so the skip icon appears
                        // and both arrows stay hidden.
                        if (mmtMeasuresList.size() == 1) {
                            pagerMeasurementSkipLast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        pagerMeasurementLeft.setVisibility(View.VISIBLE);
                    }

                    if (mmtMeasurement.equalsIgnoreCase(mmtMeasuresList.get(mmtMeasuresList.size() - 1))) {
                        pagerMeasurementRight.setVisibility(View.INVISIBLE);
                        pagerMeasurementSkipLast.setVisibility(View.VISIBLE);
                    } else {
                        pagerMeasurementSkipLast.setVisibility(View.INVISIBLE);
                        pagerMeasurementRight.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    // Stores the page on the adapter, so its current item is the measure that
                    // saving and uploading use.
                    pagerMeasurementAdapter.setCurrentPosition(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            };

            pagerMeasurement.addOnPageChangeListener(pagerMeasurementOnPageChangeListener);

            pagerMeasurementLeft.setOnClickListener(view -> pagerMeasurement.arrowScroll(View.FOCUS_LEFT));

            pagerMeasurementRight.setOnClickListener(view -> pagerMeasurement.arrowScroll(View.FOCUS_RIGHT));

            // Skip-last ends the measure sequence early and opens the results screen.
            pagerMeasurementSkipLast.setOnClickListener(view -> ((MainActivity) getActivity()).replaceFragment(PatientMmtMeasuresResultFragment.newInstance()));
        }
    }

    /**
     * Shows the current MMT's 1-based place among the selected ones. For example, index 1 of 4
     * shows "2/4". If the MMT is not in the list, the text is cleared.
     */
    private void updateTestAreaOrderIndicator(Patient patient) {
        if (patient == null || patient.getCurrentMmt() == null) {
            Sydalio.setText(testAreaOrderIndicator, "");
            return;
        }

        int index = patient.getSelectedMmts().indexOf(patient.getCurrentMmt());
        if (index == -1) {
            Sydalio.setText(testAreaOrderIndicator, "");
        } else {
            Sydalio.setText(testAreaOrderIndicator, String.format(Locale.getDefault(), "%d/%d", index + 1, patient.getSelectedMmts().size()));
        }
    }

    /**
     * Takes a raw device reading, updates the bar and label, and tracks the peak. The work is
     * posted to the main looper, so it may be called from any thread.
     */
    public void setCurrentPressure(int pressure) {
        /* check if app activity is alive, otherwise do not show pressure */
        if (getActivity() != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                User user = dataSource.getUser();
                if (user == null) {
                    return;
                }
                double pressureFactor;

                // The user's force scale picks the curve that turns the reading into a bar
                // fraction; any scale other than exponential or linear uses the logarithmic one.
                if (ForceScale.EXPONENTIAL.equals(user.getForceScale())) {
                    pressureFactor = ForceScale.convertToUnit(ForceScale.EXPONENTIAL, pressure);
                } else if (ForceScale.LINEAR.equals(user.getForceScale())) {
                    pressureFactor = ForceScale.convertToUnit(ForceScale.LINEAR, pressure);
                } else {
                    pressureFactor = ForceScale.convertToUnit(ForceScale.LOGARITHMIC, pressure);

                }

                setResultingPressureValue(pressureFactor);

                // The label shows the reading in the user's unit. The peak is then tracked in
                // newtons, so it can be compared with stored weights and shown in any unit later.
                double convertedPressure = MeasureUnit.convertPressureToUnit(user.getMeasureUnit(), pressure);
                String localizedMeasureUnit = LocalizationUtils.getLocalizedMeasureUnitLabel(getContext(), user.getMeasureUnit().getMeasureUnitsLabel());
                Sydalio.setText(currentPressureValueData, String.format(Locale.getDefault(), "%.1f %s", convertedPressure, localizedMeasureUnit));

                double convertedPressureInNewton = MeasureUnit.convertMeasureToNewtons(convertedPressure, user.getMeasureUnit());
                // Only a strictly larger reading replaces the peak, so the peak never decreases
                // during a test.
                if (peakForceValue < convertedPressureInNewton) {
                    peakForceValue = convertedPressureInNewton;
                }
            });
        } else if (bleManager != null) {
            // With no activity to show readings, the device connection is closed instead.
            bleManager.disconnect();
        }
    }

    /**
     * Appends one MmtTest for the current measure to the patient and saves the patient through a
     * new repository instance.
     */
    private void addTestToPatientHistory(Patient patient, double forceWeightRatio) {
        // No measures to record the test against
        if (pagerMeasurementAdapter.getCount() == 0) {
            return;
        }

        // The test records the MMT name, the pager's current measure, the peak in newtons, the
        // ratio, and the patient's own measure unit.
        MmtTest mmtTest = new MmtTest();

        mmtTest.setMmtName(patient.getCurrentMmt().getMmtName());
        mmtTest.setMmtMeasure(pagerMeasurementAdapter.getCurrentItem());
        mmtTest.setPeakForce(peakForceValue);
        mmtTest.setForceWeightRatio(forceWeightRatio);
        mmtTest.setMeasureUnit(patient.getMeasureUnit());

        ActivforceDataSource repository = new ActivforceRepository(getContext());

        patient.addMmtTest(mmtTest);
        repository.savePatient(patient);
    }

    /**
     * Shown at most once at a time and never during a test. While the host is loading, it tries
     * again every 500 ms until loading ends.
     */
    private void openAddPatientsInvitationDialog() {
        if ((this.addPatientsInvitationDialog != null && this.addPatientsInvitationDialog.isShowing())
            || UserState.TESTING.equals(MainActivity.currentUserState)) {
            return;
        }

        if (((MainActivity)getActivity()).isLoading()) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> openAddPatientsInvitationDialog(), 500);
            return;
        }

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.add_patients_invitation_dialog, null);
        this.addPatientsInvitationDialog = new AlertDialog.Builder(getContext()).setView(dialogView).create();

        TextView addPatientsTextDialog = dialogView.findViewById(R.id.add_patients_invitation_dialog_text);
        Sydalio.setText(addPatientsTextDialog, Sydalio.getStringNoDefaultValue(this, R.string.add_patients_invitation_dialog_text_multiple_mode));

        View btnOk = dialogView.findViewById(R.id.add_patients_invitation_dialog_btn_ok);
        // OK closes the dialog and opens the patient list so the user can add patients.
        btnOk.setOnClickListener(view -> {
            this.addPatientsInvitationDialog.dismiss();
            ((MainActivity)getActivity()).replaceFragment(PatientsFragment.newInstance());
        });
        this.addPatientsInvitationDialog.show();
    }

    /**
     * Asks for the single-mode patient's weight. It is skipped during a test and retried every 500
     * ms while any network request is pending.
     */
    private void openSingleModePatientWeightDialog() {
        if (UserState.TESTING.equals(MainActivity.currentUserState)) {
            return;
        }

        if (RequestManager.concurrentQueries > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> openSingleModePatientWeightDialog(), 500);
            return;
        }

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.single_patient_dialog, null);
        Dialog dialog = new AlertDialog.Builder(getContext()).setView(dialogView).create();

        User user = dataSource.getUser();
        TextView measureUnitLabel = dialogView.findViewById(R.id.single_patient_dialog_weight_unit);
        String localizedMeasureUnit = LocalizationUtils.getLocalizedMeasureUnitLabel(getContext(), user.getMeasureUnit().getMeasureUnitsLabel());
        Sydalio.setText(measureUnitLabel, localizedMeasureUnit);

        View doneBtn = dialogView.findViewById(R.id.single_patient_dialog_btn_done);
        doneBtn.setOnClickListener(view -> {
            Patient patient = preferencesUtils.getCurrentUserSingleModePatient();

            try {
                // Accepts a decimal comma, so "72,5" parses as 72.5. The value is entered in the
                // user's unit and stored in newtons.
                double weight = Double.parseDouble(((EditText) dialogView.findViewById(R.id.single_patient_dialog_weight)).getText().toString().replace(",", "."));
                patient.setWeight(MeasureUnit.convertMeasureToNewtons(weight, user.getMeasureUnit()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                // Unparseable input becomes 0 and then goes through the same validation as any
                // other value.
                patient.setWeight(0);
            }

            // Converts back to the user's unit so validation applies that unit's limits.
            double userWeight = MeasureUnit.convertMeasureFromNewtons(patient.getWeight(), user.getMeasureUnit());
            // On invalid input a unit-specific message is shown and the dialog stays open for
            // correction.
            if (!GeneralUtils.validatePatientWeight(userWeight, user.getMeasureUnit(), user.isForceWeightRatioEnabled())) {
                String wrongWeightMsg = "";
                if (MeasureUnit.IMPERIAL.equals(user.getMeasureUnit())) {
                    wrongWeightMsg = Sydalio.getStringNoDefaultValue(this, R.string.fragment_patients_details_wrong_weight_imperial);
                } else if (MeasureUnit.METRIC.equals(user.getMeasureUnit())) {
                    wrongWeightMsg = Sydalio.getStringNoDefaultValue(this, R.string.fragment_patients_details_wrong_weight_metric);
                } else {
                    wrongWeightMsg = Sydalio.getStringNoDefaultValue(this, R.string.fragment_patients_details_wrong_weight_newton);
                }
                Toast.makeText(getContext(), wrongWeightMsg, Toast.LENGTH_LONG).show();
                return;
            }

            // Saves first, then rebuilds the sheet, which checks the new weight again before the
            // dialog closes.
            preferencesUtils.saveCurrentUserSingleModePatient(patient);

            setupSingleModePatientLayout();
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Only meaningful during or after a test, when leaving the screen would drop the current
     * result.
     */
    private void openSwitchPatientsDialog() {
        if (!UserState.TESTING.equals(MainActivity.currentUserState) &&
                !UserState.COMPLETED.equals(MainActivity.currentUserState)) {
            return;
        }

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.switch_patient_dialog, null);
        Dialog dialog = new AlertDialog.Builder(getContext()).setView(dialogView).create();

        View noBtn = dialogView.findViewById(R.id.switch_patients_dialog_btn_no);
        noBtn.setOnClickListener(view -> dialog.dismiss());

        View yesBtn = dialogView.findViewById(R.id.switch_patients_dialog_btn_ok);
        yesBtn.setOnClickListener(view -> {
            dialog.dismiss();
            ((MainActivity) getActivity()).replaceFragment(PatientsFragment.newInstance());
        });

        dialog.show();
    }

    /**
     * Tells the user a weight is needed, with a title that depends on the patient mode. The field
     * keeps it to one open copy.
     */
    private void openMissingPatientWeightDialog(PatientMode patientMode) {
        if (this.missingPatientWeightDialog != null && this.missingPatientWeightDialog.isShowing()) {
            return;
        }

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.patient_weight_dialog, null);
        this.missingPatientWeightDialog = new AlertDialog.Builder(getContext()).setView(dialogView).create();

        TextView title = dialogView.findViewById(R.id.patient_weight_dialog_title);

        if (PatientMode.MULTIPLE.equals(patientMode)) {
            Sydalio.setText(title, Sydalio.getStringNoDefaultValue(this, R.string.patient_weight_dialog_multiple_mode_title));
        } else {
            Sydalio.setText(title, Sydalio.getStringNoDefaultValue(this, R.string.patient_weight_dialog_single_mode_title));
        }

        View btnOk = dialogView.findViewById(R.id.patient_weight_dialog_btn_ok);
        btnOk.setOnClickListener(view -> this.missingPatientWeightDialog.dismiss());
        this.missingPatientWeightDialog.show();
    }

    /**
     * Hides the whole measure area; used when there is no connection or a connection is being
     * made.
     */
    private void hideTestAreaPager() {
        hideTestAreaPagerNavigation();
        mmtMeasurement.setVisibility(View.INVISIBLE);
        pagerMeasurement.setVisibility(View.INVISIBLE);
        testAreaOrderIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides only the navigation icons, leaving the title and pager visible for TESTING and
     * COMPLETED.
     */
    private void hideTestAreaPagerNavigation() {
        pagerMeasurementLeft.setVisibility(View.INVISIBLE);
        pagerMeasurementRight.setVisibility(View.INVISIBLE);
        pagerMeasurementSkipLast.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the measure area, then sets the arrows from where the given measure sits in the
     * current MMT's list; with no device connected, nothing is shown.
     */
    private void showTestAreaPager(Patient patient, String currentMmtMeasure) {
        if (!bleManager.isDeviceConnected()) {
            return;
        }

        mmtMeasurement.setVisibility(View.VISIBLE);
        pagerMeasurement.setVisibility(View.VISIBLE);
        testAreaOrderIndicator.setVisibility(View.VISIBLE);

        if (patient == null || patient.getCurrentMmt() == null) {
            return;
        }

        // indexOf gives -1 for an unknown or empty measure name, which goes to the final branch
        // and hides all three icons.
        int mmtSize = patient.getCurrentMmt().getMmtMeasuresList().size();
        int measurePosition = patient.getCurrentMmt().getMmtMeasuresList().indexOf(currentMmtMeasure);

        // For a list of 3, position 0 shows only right, position 1 shows both arrows, and position
        // 2 shows left and skip.
        if (measurePosition == 0) { // Position is first
            if (mmtSize == 1) { // Only one measure to show
                pagerMeasurementLeft.setVisibility(View.INVISIBLE);
                pagerMeasurementRight.setVisibility(View.INVISIBLE);
                pagerMeasurementSkipLast.setVisibility(View.VISIBLE);
            } else {
                pagerMeasurementLeft.setVisibility(View.INVISIBLE);
                pagerMeasurementRight.setVisibility(View.VISIBLE);
                pagerMeasurementSkipLast.setVisibility(View.INVISIBLE);
            }
        } else {
            if (measurePosition > 0 && measurePosition == mmtSize - 1) { // Position is last
                if (mmtSize == 1) { // Only one measure to show
                    pagerMeasurementLeft.setVisibility(View.INVISIBLE);
                    pagerMeasurementRight.setVisibility(View.INVISIBLE);
                    pagerMeasurementSkipLast.setVisibility(View.VISIBLE);
                } else {
                    pagerMeasurementLeft.setVisibility(View.VISIBLE);
                    pagerMeasurementRight.setVisibility(View.INVISIBLE);
                    pagerMeasurementSkipLast.setVisibility(View.VISIBLE);
                }
            } else if (measurePosition > 0 && measurePosition < mmtSize - 1) {
                pagerMeasurementLeft.setVisibility(View.VISIBLE);
                pagerMeasurementRight.setVisibility(View.VISIBLE);
                pagerMeasurementSkipLast.setVisibility(View.INVISIBLE);
            } else {
                pagerMeasurementLeft.setVisibility(View.INVISIBLE);
                pagerMeasurementRight.setVisibility(View.INVISIBLE);
                pagerMeasurementSkipLast.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Single mode removes the rule that places the result panel below the pager and hides retry.
     * Multi mode adds the rule back and shows retry, because the same view may have been set up
     * for the other mode before.
     */
    private void manageTestResultLayoutByPatientMode(PatientMode mode) {
        if (PatientMode.SINGLE.equals(mode)) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) stateCompleted.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.BELOW);
            stateCompleted.setLayoutParams(layoutParams);
            retry.setVisibility(View.GONE);
        } else {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) stateCompleted.getLayoutParams();
            layoutParams.addRule(RelativeLayout.BELOW, R.id.pager_measurement);
            stateCompleted.setLayoutParams(layoutParams);
            retry.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getLevel() {
        return 0;
    }

    /**
     * Callback for the end of a patient-data upload; it extends the generic request listener and
     * receives the response.
     */
    public interface OnUploadPatientDataListener extends NetworkManager.OnRequestEventListener {
        void onAddPatientDataEnd(Response response);
    }

    /**
     * Callback for the end of a test-data upload; it extends the generic request listener and
     * receives the response.
     */
    public interface OnUploadTestDataListener extends NetworkManager.OnRequestEventListener {
        void onUploadTestDataEnd(Response response);
    }

}
