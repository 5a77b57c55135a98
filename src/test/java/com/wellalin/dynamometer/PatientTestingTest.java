/*
 * Runs multiple-patient testing against the backend and a connected ForceDevice. setUp posts
 * patient Eve with two test areas to the backend, pulls test data and patients down as the app
 * would on start, makes Eve current, then opens the dashboard and connects through the picker
 * after granting location permission. testAndSave streams one fixed set of readings through a test
 * and saves it. The tests then check where the result goes: online to the backend and the
 * repository, offline to the cache until the network returns.
 */
package com.wellalin.dynamometer;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.wellalin.dynamometer.activity.MainActivity;
import com.wellalin.dynamometer.ble.Singleton;
import com.wellalin.dynamometer.data.source.ActivforceRepository;
import com.wellalin.dynamometer.fragment.PatientMmtMeasuresResultFragment;
import com.wellalin.dynamometer.model.MmtTest;
import com.wellalin.dynamometer.model.Patient;
import com.wellalin.dynamometer.model.User;
import com.wellalin.dynamometer.model.UserState;
import com.wellalin.dynamometer.network.RequestManager;
import com.wellalin.dynamometer.stubs.ForceDevice;
import com.wellalin.dynamometer.util.PreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.wellalin.dynamometer.TestSupport.text;
import static com.wellalin.dynamometer.TestSupport.screen;
import static com.wellalin.dynamometer.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Multiple-patient mode on the dashboard: testing a patient's test areas with the device connected. */
@RunWith(RobolectricTestRunner.class)
public class PatientTestingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ActivforceRepository repository = new ActivforceRepository(app);
    private MainActivity activity;
    private ForceDevice device;

    @Before
    public void setUp() throws Exception {
        Singleton.isBLE = false;
        // concurrentQueries is a static count of requests in flight; starting it at 0 lets the
        // tests read 1 as exactly one upload started.
        RequestManager.concurrentQueries = 0;
        User user = TestSupport.signedInUser("Multiple");
        new PreferencesUtils(app).setFirstRun();
        String areas = "[{\"id\":\"9\",\"area\":\"Knee/ Upper Leg (R)\",\"movements\":[\"Flexion\",\"Extension\"]},"
                + "{\"id\":\"13\",\"area\":\"Hand (R)\",\"movements\":[\"Grip\"]}]";
        TestSupport.backend("POST", "/api/force/patient", user.getToken(), "{\"assignedId\":\"5\",\"name\":\"Eve\",\"weight\":600,\"force\":0,"
                + "\"ptId\":\"" + user.getEmail() + "\",\"testAreas\":" + areas + "}");
        // what the app does on start with a stored user; then Eve is the current patient
        RequestManager.fetchMmtData(app);
        RequestManager.syncPatientsData(app, user);
        // Both sync calls run in the background; the wait makes Eve's record local before
        // logPatient selects her by assigned id 5.
        TestSupport.waitForRequests();
        new PreferencesUtils(app).logPatient("5");

        activity = TestSupport.startMain();
        device = ForceDevice.register(app, "ACTIV5-AB", "AA:BB:CC:DD:EE:01");
        // The first tap asks for location permission; granting it and passing the result to
        // onRequestPermissionsResult by hand plays the user's answer, after which the scan runs.
        click(R.id.tap_to_connect);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle(1000);
        ((ListView) activity.findViewById(R.id.fragment_device_picker_list)).getChildAt(0).performClick();
        // The row clicked is the first one, the device registered above; it connects during these
        // 500 ms.
        idle(500);
        click(R.id.fragment_device_picker_done);
        TestSupport.waitForRequests();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(300);
    }

    /** Starts a test, lets the device stream its readings for the whole test time and saves the result. */
    private void testAndSave() {
        int[] readings = new int[60];
        Arrays.fill(readings, 100);
        // Sixty readings of 100 with a single 300 give the test one clear peak; the 5 s wait below
        // lets the whole test run out.
        readings[3] = 300;
        device.setReadings(readings);
        click(R.id.state_connected_start_test);
        idle(5000);
        assertEquals(UserState.COMPLETED, MainActivity.currentUserState);
        activity.findViewById(R.id.state_completed_save_result).performClick();
    }

    @Test
    public void savedTestsGoToHistoryAndBackendThenResultsMoveToNextArea() {
        ViewPager pager = activity.findViewById(R.id.pager_measurement);
        assertEquals(app.getString(R.string.test_area_knee_upper_leg_r), text(activity, R.id.measurement_part_title));
        assertEquals("1/2", text(activity, R.id.test_area_order_indicator));
        assertEquals(2, pager.getAdapter().getCount());

        testAndSave();
        // Read before waitForRequests: one upload is in flight right after the save.
        assertEquals(1, RequestManager.concurrentQueries);
        TestSupport.waitForRequests();
        // No toast means the upload reported no error.
        assertNull(ShadowToast.getTextOfLatestToast());
        Patient eve = repository.getPatient();
        assertEquals(1, eve.getCurrentMmtTests().size());
        MmtTest flexion = eve.getCurrentMmtTests().get(0);
        assertEquals("Knee/ Upper Leg (R) Flexion", flexion.getMmtName() + " " + flexion.getMmtMeasure());
        assertTrue(flexion.getPeakForce() > 0);
        // The stored ratio is peak × 100 / weight, checked against the patient's stored weight.
        assertEquals(flexion.getPeakForce() * 100 / eve.getWeight(), flexion.getForceWeightRatio(), 1e-6);
        // Saving the first movement moves the pager on to the second page.
        assertEquals(1, pager.getCurrentItem());

        testAndSave();
        TestSupport.waitForRequests();
        // After the last movement of the area the results screen lists both saved tests.
        assertTrue(screen(activity) instanceof PatientMmtMeasuresResultFragment);
        assertEquals(2, ((ListView) activity.findViewById(R.id.fragment_patient_mmt_measures_result_list)).getCount());

        click(R.id.fragment_patient_mmt_measures_result_done);
        Dialog saved = ShadowDialog.getLatestDialog();
        assertTrue(saved.isShowing() && saved.findViewById(R.id.patient_data_saved_btn_done) != null);
        eve = repository.getPatient();
        // Done on the results clears the current tests and advances to the patient's next test
        // area.
        assertEquals(0, eve.getCurrentMmtTests().size());
        assertEquals("Hand (R)", eve.getCurrentMmt().getMmtName());
        assertEquals(app.getString(R.string.test_area_hand_r), text(activity, R.id.measurement_part_title));
        assertEquals("2/2", text(activity, R.id.test_area_order_indicator));
    }

    @Test
    public void offlineTestIsCachedAndUploadedFiveSecondsAfterTheNetworkReturns() {
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // No network and no active network info, so the save cannot upload.
        network.clearAllNetworks();
        network.setActiveNetworkInfo(null);

        testAndSave();
        // Nothing was sent; the test waits in the cache with its movement and patient.
        assertEquals(0, RequestManager.concurrentQueries);
        assertEquals(1, repository.getCachedTestData().size());
        assertEquals("Flexion", repository.getCachedTestData().get(0).getMeasurement());
        assertEquals("5", repository.getCachedTestData().get(0).getPatient().getId());

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
        network.addNetwork(ShadowNetwork.newInstance(1), wifi);
        network.setActiveNetworkInfo(wifi);
        // the network drops again before the upload: the test stays cached
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        idle(100);
        // The upload waits 5 s after the broadcast and checks the network again then, so losing it
        // at 100 ms keeps the entry cached.
        network.setActiveNetworkInfo(null);
        idle(5000);
        assertEquals(1, repository.getCachedTestData().size());
        network.setActiveNetworkInfo(wifi);
        // back marks the broadcast in looper time; runOneTask moves that clock forward to each
        // task it runs.
        long back = SystemClock.uptimeMillis();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        // one task at a time, so the upload is seen started and not yet answered
        while (repository.getCachedTestData().size() == 1 && SystemClock.uptimeMillis() - back < 6000) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        long waited = SystemClock.uptimeMillis() - back;
        // The cache empties between 5000 and 5100 ms after the network returns, so the upload
        // fires on its 5 s delay, and the entry leaves the cache when the upload starts, while
        // concurrentQueries still counts it.
        assertTrue(waited + " ms", waited >= 5000 && waited < 5100);
        assertEquals(1, RequestManager.concurrentQueries);
        TestSupport.waitForRequests();
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
