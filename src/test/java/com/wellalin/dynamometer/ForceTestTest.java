/*
 * Checks a whole force test on the dashboard, from tap to result, with a ForceDevice streaming the
 * readings given to setReadings. user saves a signed-in user with a 2 s test time, a unit, a scale
 * and the device's address, so readyDashboard's startMain connects straight to READY. The tests
 * then step the main looper with idle and compare MainActivity.currentUserState and the shown
 * texts at each stage.
 */
package com.wellalin.dynamometer;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.wellalin.dynamometer.activity.MainActivity;
import com.wellalin.dynamometer.ble.Singleton;
import com.wellalin.dynamometer.data.source.ActivforceRepository;
import com.wellalin.dynamometer.model.ForceScale;
import com.wellalin.dynamometer.model.MeasureUnit;
import com.wellalin.dynamometer.model.Patient;
import com.wellalin.dynamometer.model.User;
import com.wellalin.dynamometer.model.UserState;
import com.wellalin.dynamometer.stubs.ForceDevice;
import com.wellalin.dynamometer.util.PreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import static com.wellalin.dynamometer.TestSupport.idle;
import static com.wellalin.dynamometer.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Force tests with readings streamed by the device, single-patient mode. */
@RunWith(RobolectricTestRunner.class)
public class ForceTestTest {

    private static final String ADDRESS = "00:11:22:33:44:66";
    private Application app;
    private ForceDevice device;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static state reset so an earlier test's state does not leak in.
        MainActivity.currentUserState = UserState.NOT_CONNECTED;
        Singleton.isBLE = false;
        new PreferencesUtils(app).setFirstRun();
        device = ForceDevice.register(app, "ACTIV5-AP-0002", ADDRESS);
    }

    /** Signs in a user with this mode, unit and scale, a 2 s test time, who already knows the device. */
    private User user(String mode, MeasureUnit unit, ForceScale scale) throws Exception {
        User user = TestSupport.signedInUser(mode);
        user.setTestTime(2);
        user.setMeasureUnit(unit);
        user.setForceScale(scale);
        user.setLastConnectedDeviceAddress(ADDRESS);
        new ActivforceRepository(app).saveUser(user);
        return user;
    }

    private MainActivity readyDashboard() {
        MainActivity main = TestSupport.startMain();
        idle(100);
        assertEquals(UserState.READY, MainActivity.currentUserState);
        return main;
    }

    @Test
    public void testRunsForTestTimeAndShowsPeakAndRatio_retry_doubleSqueeze_bluetoothOff() throws Exception {
        User user = user("Multiple", MeasureUnit.METRIC, ForceScale.LINEAR);
        Patient patient = new Patient();
        patient.setId("P-1");
        patient.setPtId(user.getEmail());
        // Weight 600 with a peak of 300 gives 300 × 100 / 600 = 50.0 %, the ratio asserted below.
        patient.setWeight(600);
        new ActivforceRepository(app).savePatient(patient);
        // Makes P-1 the current patient of multiple-patient mode before the dashboard opens.
        new PreferencesUtils(app).logPatient("P-1");
        MainActivity main = readyDashboard();

        main.findViewById(R.id.state_connected_start_test).performClick();
        idle(10);
        assertEquals(UserState.TESTING, MainActivity.currentUserState);
        device.setReadings(100, 300, 200);
        idle(350);
        // 200 N: 20.4 kg shown, the bar at 200/1000 of its parent (linear scale).
        assertEquals("20.4 kg", text(main, R.id.current_pressure));
        View bar = main.findViewById(R.id.current_pressure_value);
        assertEquals((int) (((View) bar.getParent()).getMeasuredHeight() * 0.2), bar.getLayoutParams().height);
        // 10 + 350 + 1600 = 1960 ms after the tap the test still runs, and at 2060 ms it has
        // ended; the 2 s test time lies between.
        idle(1600);
        assertEquals(UserState.TESTING, MainActivity.currentUserState);
        idle(100);
        assertEquals(UserState.COMPLETED, MainActivity.currentUserState);
        // The peak of 300 shows as 30.6 kg: 300 over standard gravity, 9.80665, is 30.59.
        assertEquals("30.6 kg", text(main, R.id.state_completed_peak_force));
        assertEquals("50.0%", text(main, R.id.state_completed_force_weight_ratio));

        main.findViewById(R.id.state_completed_retry).performClick();
        idle(10);
        assertEquals(UserState.READY, MainActivity.currentUserState);
        // Two rises from 0 after Retry, with no tap, take READY back to TESTING.
        device.setReadings(0, 30, 0, 30);
        idle(450);
        assertEquals(UserState.TESTING, MainActivity.currentUserState);

        BluetoothAdapter.getDefaultAdapter().disable();
        // The app learns of the switch-off through this broadcast, sent by hand after disable.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        // After 3 s the running test has been dropped back to the disconnected dashboard.
        idle(3000);
        assertEquals(UserState.NOT_CONNECTED, MainActivity.currentUserState);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tap_to_connect).getVisibility());
        assertFalse(device.isConnected());
    }

    @Test
    public void singlePatientWeightDialogRefusesOutOfRangeAndDoneStoresPeak() throws Exception {
        user("Single", MeasureUnit.METRIC, ForceScale.LOGARITHMIC);
        MainActivity main = readyDashboard();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView weight = dialog.findViewById(R.id.single_patient_dialog_weight);
        // 500 is above the 400 kg limit, so the dialog stays open and a toast explains.
        weight.setText("500");
        dialog.findViewById(R.id.single_patient_dialog_btn_done).performClick();
        assertEquals("The weight must be between 3 and 400 kg.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // A comma is accepted as the decimal separator and shown as 72.5.
        weight.setText("72,5");
        dialog.findViewById(R.id.single_patient_dialog_btn_done).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Weight: 72.5 kg", text(main, R.id.single_patient_weight));

        main.findViewById(R.id.state_connected_start_test).performClick();
        idle(10);
        // A single constant reading of 400 becomes the peak.
        device.setReadings(400);
        idle(2100);
        assertEquals(UserState.COMPLETED, MainActivity.currentUserState);
        // In single mode the result screen has no Retry and its save button reads Done.
        assertEquals(View.GONE, main.findViewById(R.id.state_completed_retry).getVisibility());
        assertEquals("Done", text(main, R.id.state_completed_save_result));
        main.findViewById(R.id.state_completed_save_result).performClick();
        idle(10);
        assertEquals(UserState.READY, MainActivity.currentUserState);
        // The stored force is the raw reading, 400, not the kg figure shown.
        assertEquals(400, new PreferencesUtils(app).getCurrentUserSingleModePatient().getForce(), 0.001);
        assertEquals("Force: 40.8 kg", text(main, R.id.single_patient_force));
        // 72.5 kg is about 711 N, and 400 × 100 / 711 rounds to 56.2 %, while the force itself
        // shows as 400 / 9.80665 = 40.8 kg.
        assertEquals("Force/weight ratio: 56.2 %", text(main, R.id.single_patient_force_weight_ratio));
    }
}
