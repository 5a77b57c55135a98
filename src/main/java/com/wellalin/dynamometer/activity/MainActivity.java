/*
 * Hosts the app's screens as fragments in one frame layout and passes Bluetooth, network and
 * setup-wizard events to whichever dashboard, settings or device-picker fragment is on screen.
 * Screens enter through replaceFragment, which records which of those three is showing; the
 * forwarding methods drop an event when its target is not the tracked one. startInitialScreen
 * chooses login or a chain of setup steps, and onFinished moves through that chain until the
 * dashboard appears. The BLE link is dropped on pause and reopened on resume from the user's last
 * device address. Back navigation compares fragment levels to decide how far to unwind or whether
 * to quit.
 */
package com.wellalin.dynamometer.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.wellalin.dynamometer.R;
import com.wellalin.dynamometer.ble.BLEManager;
import com.wellalin.dynamometer.ble.Singleton;
import com.wellalin.dynamometer.data.source.ActivforceDataSource;
import com.wellalin.dynamometer.data.source.ActivforceRepository;
import com.wellalin.dynamometer.fragment.BaseFragment;
import com.wellalin.dynamometer.fragment.DashboardFragment;
import com.wellalin.dynamometer.fragment.DashboardReminderFragment;
import com.wellalin.dynamometer.fragment.DashboardTrialFragment;
import com.wellalin.dynamometer.fragment.DevicePickerFragment;
import com.wellalin.dynamometer.fragment.DoubleSqueezeFragment;
import com.wellalin.dynamometer.fragment.LoginFragment;
import com.wellalin.dynamometer.fragment.PatientModeFragment;
import com.wellalin.dynamometer.fragment.SettingsFragment;
import com.wellalin.dynamometer.model.PatientMode;
import com.wellalin.dynamometer.model.User;
import com.wellalin.dynamometer.model.UserState;
import com.wellalin.dynamometer.network.ConnectivityManager;
import com.wellalin.dynamometer.network.RequestManager;
import com.wellalin.dynamometer.receiver.BluetoothStateReceiver;
import com.wellalin.dynamometer.receiver.NetworkStateReceiver;
import com.wellalin.dynamometer.util.GeneralUtils;
import com.wellalin.dynamometer.util.PreferencesUtils;
import com.wellalin.dynamometer.wizard.SetupWizardStep;
import com.wellalin.dynamometer.wizard.SetupWizardStepsChain;
import com.wellalin.dynamometer.wizard.callback.SetupWizardStepStatusListener;
import com.sydalio.android.Sydalio;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

public class MainActivity extends FragmentActivity implements SetupWizardStepStatusListener {

    /**
     * Set by trackCurrentFragment to the shown fragment of that exact class, otherwise null. At
     * most one of the three is non-null at a time.
     */
    public BluetoothStateReceiver bluetoothStateReceiver;
    public DashboardFragment dashboardFragment = null;
    public SettingsFragment settingsFragment = null;
    public DevicePickerFragment devicePickerFragment = null;
    public BLEManager bleManager;

    public GoogleSignInClient googleSignInClient;

    public enum ScreenSequenceType {
        LOGIN, REGISTER, NORMAL
    }

    /**
     * Static, so its value is shared by every instance and outlives a recreated activity.
     */
    public static UserState currentUserState = UserState.NOT_CONNECTED;
    /**
     * Static, and set only in onPause, so onResume reconnects only after a pause has been
     * recorded.
     */
    private static boolean isPaused;

    /**
     * Request code matched in onRequestPermissionsResult to recognize the location request.
     */
    private static final int REQUEST_ACCESS_COARSE_LOCATION = 1;

    private FragmentManager fragmentManager;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ConnectivityManager connectivityManager;
    private ActivforceDataSource dataSource;
    private PreferencesUtils preferencesUtils;
    private NetworkStateReceiver networkStateReceiver;
    private ProgressBar loader;

    private View rootView;

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The inflated root is kept so replaceFragment can hide the keyboard from it.
        rootView = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
        setContentView(rootView);

        Fabric.with(this, new Crashlytics());

        loader = findViewById(R.id.loader);

        fragmentManager = getSupportFragmentManager();
        bleManager = new BLEManager(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        connectivityManager = new ConnectivityManager(this);
        dataSource = new ActivforceRepository(this);
        preferencesUtils = new PreferencesUtils(this);

        networkStateReceiver = new NetworkStateReceiver();
        networkStateReceiver.setListener(networkStateReceiverListener);
        // Both receivers are registered here and unregistered in onDestroy, so the two steps must
        // stay paired.
        registerReceiver(networkStateReceiver, networkStateReceiver.getTargetIntent());

        bluetoothStateReceiver = new BluetoothStateReceiver();
        registerReceiver(bluetoothStateReceiver, bluetoothStateReceiver.getTargetIntent());

        startInitialScreen(ScreenSequenceType.NORMAL);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Sydalio.dispatchTouchEvent(ev, this);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
        // The device is disconnected on every pause. onResume reconnects using the stored address.
        bleManager.disconnect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isPaused) {
            isPaused = false;
            User user = dataSource.getUser();

            // A reconnect is tried only when a user exists and has a last device address. The
            // dashboard is told CONNECTING before connect is called.
            if (user != null && !TextUtils.isEmpty(user.getLastConnectedDeviceAddress())) {
                userStateChange(UserState.CONNECTING);
                bleManager.connect(user.getLastConnectedDeviceAddress());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(networkStateReceiver);
        unregisterReceiver(bluetoothStateReceiver);
    }

    @SuppressLint("ResourceType")
    public final void replaceFragment(Fragment fragment) {

        if (fragment != null) {
            GeneralUtils.hideKeyboardFrom(rootView);
        }

        // Tracking runs before the same-class check below, so the fragment references are updated
        // even when no transaction follows.
        trackCurrentFragment(fragment);

        Fragment currentFragment = fragmentManager.findFragmentById(R.id.frame_layout);

        // Does nothing when the fragment already in frame_layout has exactly the same class as the
        // new one; for example, showing a DashboardFragment over a DashboardFragment adds no
        // back-stack entry.
        if (!(currentFragment == null || !currentFragment.getClass().equals(fragment.getClass()))) {
            return;
        }

        // The back-stack entry name and the fragment tag are both the entry count before the add;
        // with two entries, the new one is named "2". commitAllowingStateLoss lets the replace go
        // through even after the state has been saved.
        fragmentManager
                .beginTransaction()
                .setCustomAnimations(
                        R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left
                )
                .addToBackStack(Integer.toString(fragmentManager.getBackStackEntryCount()))
                .replace(R.id.frame_layout, fragment, Integer.toString(fragmentManager.getBackStackEntryCount()))
                .commitAllowingStateLoss();
    }

    public void setCurrentPressure(int pressure) {

        // The pressure reaches the dashboard only when it is tracked and
        // Singleton.getInstance().isBLEInIsom() is true.
        if (dashboardFragment == null || !Singleton.getInstance().isBLEInIsom()) {
            return;
        }

        dashboardFragment.setCurrentPressure(pressure);
    }

    public void deviceConnectionStateChange(final String deviceName, final boolean connected) {

        // The work is posted to the UI thread so the fragments are touched only there, whatever
        // thread calls this method.
        runOnUiThread(() -> {

            if (settingsFragment != null) {
                if (connected) {
                    settingsFragment.updateDeviceLabel(deviceName);
                } else {
                    String message = Sydalio.getStringNoDefaultValue(MainActivity.this, R.string.fragment_settings_device_tap_to_connect);
                    settingsFragment.updateDeviceLabel(message);
                }
            }

            // The displayed pressure resets to 0 on both connect and disconnect.
            setCurrentPressure(0);

            if (devicePickerFragment != null) {
                if (connected) {
                    devicePickerFragment.onDeviceConnected(deviceName);
                } else {
                    devicePickerFragment.onDeviceDisconnected();
                }
            }
        });
    }

    public void showLoading() {
        // FLAG_NOT_TOUCHABLE blocks touches on the whole window while the frame is dimmed to 30%
        // and the spinner shows.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        findViewById(R.id.frame_layout).setAlpha(0.3f);
        loader.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {

        // The loader stays up while RequestManager.concurrentQueries is above zero. With two
        // requests running, the first one to call this changes nothing, and the overlay clears
        // only once the count reaches 0.
        if (RequestManager.concurrentQueries > 0) return;

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        findViewById(R.id.frame_layout).setAlpha(1);
        loader.setVisibility(View.GONE);
    }

    public boolean isLoading() {
        return loader.getVisibility() == View.VISIBLE;
    }

    public void userStateChange(UserState state) {
        if (dashboardFragment == null) return;
        dashboardFragment.userStateChange(state);
    }

    public void onDeviceFound(BluetoothDevice device) {
        if (devicePickerFragment == null) return;
        devicePickerFragment.onDeviceFound(device);
    }

    public void onDeviceLost(BluetoothDevice device) {
        if (devicePickerFragment == null) return;
        devicePickerFragment.onDeviceLost(device);
    }

    /**
     * Scanning stops before the connect attempt starts.
     */
    public void connectDevice(String address) {
        if (bleManager == null) return;
        bleManager.stopScanningForReal();
        bleManager.connect(address);
    }

    @Override
    public void onBackPressed() {

        // With one back-stack entry or none, back quits the app instead of emptying the frame.
        if (fragmentManager.getBackStackEntryCount() <= 1) {
            exitApplication();
            return;
        }

        // The fragment is read before the pop so its class and level can decide what happens next.
        BaseFragment poppedFragment = (BaseFragment) fragmentManager.findFragmentById(R.id.frame_layout);
        fragmentManager.popBackStackImmediate();

        // Leaving the dashboard, the trial dashboard or the login screen quits the app.
        if (poppedFragment instanceof DashboardFragment || poppedFragment instanceof LoginFragment || poppedFragment instanceof DashboardTrialFragment) {
            exitApplication();
            return;
        }

        boolean keepGoingBack = true;

        // Pops until the shown fragment has a lower level than the popped one, or both are wizard
        // steps. For example, popping a level-3 fragment over level 3, level 3 and level 2 pops
        // twice more and stops at the level-2 one.
        while (keepGoingBack) {
            BaseFragment currentFragment = (BaseFragment) fragmentManager.findFragmentById(R.id.frame_layout);

            if (poppedFragment == null || currentFragment == null) {
                return;
            }
            trackCurrentFragment(currentFragment);

            // An empty stack, or a popped fragment of level 100, quits the app.
            if (fragmentManager.getBackStackEntryCount() == 0 || poppedFragment.getLevel() == 100) {
                exitApplication();
                return;
            }

            if ((currentFragment instanceof SetupWizardStep && poppedFragment instanceof SetupWizardStep) || currentFragment.getLevel() < poppedFragment.getLevel()) {
                keepGoingBack = false;
                continue;
            }

            fragmentManager.popBackStackImmediate();
        }
    }

    private void exitApplication() {

        bleManager.disconnect();
        finish();
        // Killing its own process means static fields such as isPaused and currentUserState start
        // fresh on the next launch.
        android.os.Process.killProcess(android.os.Process.myPid());
    }


    //--- location permission ---//

    public boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void askForLocationPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_ACCESS_COARSE_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ACCESS_COARSE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    bleManager.startScanning();

                    replaceFragment(DevicePickerFragment.newInstance(bleManager.getDevicesList()));

                }
            }
        }
    }

    //--- helpers ---//

    private void trackCurrentFragment(@Nullable final Fragment fragment) {
        // Matching uses the exact class, so subclasses are not tracked. Each reference not matched
        // is cleared.
        if (DashboardFragment.class.equals(fragment.getClass())) {
            dashboardFragment = (DashboardFragment) fragment;
        } else {
            dashboardFragment = null;
        }

        if (SettingsFragment.class.equals(fragment.getClass())) {
            settingsFragment = (SettingsFragment) fragment;
        } else {
            settingsFragment = null;
        }

        if (DevicePickerFragment.class.equals(fragment.getClass())) {
            devicePickerFragment = (DevicePickerFragment) fragment;
        } else {
            devicePickerFragment = null;
        }
    }

    //--- wizard ---//

    public void startInitialScreen(ScreenSequenceType screenSequenceType) {

        // With no stored user, the login screen is shown and no wizard chain is built.
        User user = dataSource.getUser();

        if (user == null) {
            replaceFragment(LoginFragment.newInstance());
        } else {
            // Steps are added in this order: the trial dashboard for REGISTER, or the reminder for
            // LOGIN if the preferences allow it; then patient mode if it is UNASSIGNED; then the
            // double squeeze screen if the preferences allow it. NORMAL adds neither of the first
            // two.
            SetupWizardStepsChain.newChain();
            if (ScreenSequenceType.REGISTER.equals(screenSequenceType)) {
                SetupWizardStepsChain.addStep(DashboardTrialFragment.class);
            } else if (ScreenSequenceType.LOGIN.equals(screenSequenceType) && preferencesUtils.shouldShowDashboardReminderScreenForUser(user.getEmail())) {
                SetupWizardStepsChain.addStep(DashboardReminderFragment.class);
            }

            if (PatientMode.UNASSIGNED.equals(user.getPatientsMode())) {
                SetupWizardStepsChain.addStep(PatientModeFragment.class);
            }

            if (preferencesUtils.shouldShowDoubleSqueezeScreenForUser(user.getEmail())) {
                SetupWizardStepsChain.addStep(DoubleSqueezeFragment.class);
            }

            // The first step is handed to onFinished. If next() returns null, the dashboard is
            // shown directly.
            onFinished(SetupWizardStepsChain.next());
        }
    }

    @Override
    public void onFinished(Class<? extends SetupWizardStep> clazz) {
        // Shows the next wizard step, or the dashboard once no step is left
        if (clazz != null) {
            try {
                // Each step is created through its no-argument constructor, and the activity is
                // passed both as the host and as the status listener. If reflection fails, the
                // dashboard is shown instead.
                clazz.newInstance().show(this, this);
            } catch (IllegalAccessException | InstantiationException e) {
                replaceFragment(DashboardFragment.newInstance(true));
            }
        } else {
            replaceFragment(DashboardFragment.newInstance(true));
        }
    }

    private NetworkStateReceiver.NetworkStateReceiverListener networkStateReceiverListener = () -> {

        final User user = dataSource.getUser();

        // Cached test data is uploaded only when connected, a user exists and the patient mode is
        // MULTIPLE, and only after a 5000 ms delay on the main looper.
        if (connectivityManager.isConnected() && user != null && PatientMode.MULTIPLE.equals(user.getPatientsMode())) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                RequestManager.uploadCachedTestData(MainActivity.this);
            }, 5000);
        }
    };


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that string lookups go through Sydalio.
        super.attachBaseContext(Sydalio.wrap(newBase));
    }
}
