/*
 * Exercises the device link of MainActivity under Robolectric. A ForceDevice registered in setUp
 * answers scans and connections, and the tests drive the dashboard by clicks and by advancing the
 * main looper with idle. connectedDashboard saves the device's address on the signed-in user so
 * the dashboard connects by itself, and connectionFailedDialog finds the retry dialog through the
 * fragment manager. The device records the commands it receives and can be made unreachable or
 * dropped, which lets the tests check the command sequence, the ping and idle timers, the
 * automatic reconnect and the connection-failed dialog.
 */
package com.wellalin.dynamometer;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wellalin.dynamometer.activity.MainActivity;
import com.wellalin.dynamometer.ble.BLEManager;
import com.wellalin.dynamometer.ble.Singleton;
import com.wellalin.dynamometer.data.source.ActivforceRepository;
import com.wellalin.dynamometer.dialog.ConnectionFailedDialog;
import com.wellalin.dynamometer.model.User;
import com.wellalin.dynamometer.model.UserState;
import com.wellalin.dynamometer.stubs.ForceDevice;
import com.wellalin.dynamometer.util.PreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static com.wellalin.dynamometer.TestSupport.idle;
import static com.wellalin.dynamometer.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Connecting the force device, its protocol, timers and lost connections. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private static final String NAME = "ACTIV5-AP-0001";
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Must match the app's toast text exactly, ellipsis character included.
     */
    private static final String RECONNECTING = "Device disconnected. Reconnecting…";
    private Application app;
    private User user;
    private ForceDevice device;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // These static fields can carry state over from an earlier test, so each test starts them
        // from the values a fresh launch would have.
        MainActivity.currentUserState = UserState.NOT_CONNECTED;
        BLEManager.shouldAttemptReconnect = true;
        Singleton.isBLE = false;
        user = TestSupport.signedInUser("Single");
        new PreferencesUtils(app).setFirstRun();
        // Registered after the user exists; each test sees this one device in range unless it
        // registers another.
        device = ForceDevice.register(app, NAME, ADDRESS);
    }

    /** The user already knows the device, so the dashboard connects to it on start. */
    private MainActivity connectedDashboard() {
        // With a last-connected address saved, startMain connects to the device without the
        // picker; the READY check fails at once if that connection did not happen within 100 ms.
        user.setLastConnectedDeviceAddress(ADDRESS);
        new ActivforceRepository(app).saveUser(user);
        MainActivity main = TestSupport.startMain();
        idle(100);
        assertEquals(UserState.READY, MainActivity.currentUserState);
        return main;
    }

    private static Dialog connectionFailedDialog(MainActivity main) {
        DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(ConnectionFailedDialog.TAG);
        // Null covers three cases alike: no fragment under the tag, a fragment without a dialog,
        // or a dialog that is no longer showing.
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : f.getDialog();
    }

    @Test
    public void tapToConnectListsDeviceConnectsItAndKeepsItOnTheUser() throws Exception {
        MainActivity main = TestSupport.startMain();
        assertEquals(UserState.NOT_CONNECTED, MainActivity.currentUserState);
        main.findViewById(R.id.tap_to_connect).performClick();
        // Advances 600 ms so the scan started by the tap has reported the device.
        idle(600);
        ListView list = main.findViewById(R.id.fragment_device_picker_list);
        assertEquals(1, list.getAdapter().getCount());
        // Pull to refresh empties the list and scans again.
        main.devicePickerFragment.onRefresh();
        assertEquals(0, list.getAdapter().getCount());
        idle(600);
        assertEquals(1, list.getAdapter().getCount());

        // ListView creates no child rows under Robolectric until populateItems, so getChildAt(0)
        // would find nothing without it.
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        assertEquals(NAME, ((TextView) row.findViewById(R.id.device_name)).getText().toString());
        row.performClick();
        idle(100);
        assertTrue(device.isConnected());
        assertEquals("Connected", ((TextView) list.getChildAt(0).findViewById(R.id.device_state)).getText().toString());
        main.findViewById(R.id.fragment_device_picker_done).performClick();
        idle(100);
        assertEquals(UserState.READY, MainActivity.currentUserState);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tap_to_start).getVisibility());

        User stored = new ActivforceRepository(app).getUser();
        assertEquals(NAME, stored.getLastConnectedDeviceName());
        assertEquals(ADDRESS, stored.getLastConnectedDeviceAddress());
        // The device name reaches the backend by a background request, so the test waits for it
        // before reading the user back from the login response.
        TestSupport.waitForRequests();
        String login = TestSupport.backend("POST", "/api/force/login", null,
                "{\"email\":\"" + user.getEmail() + "\",\"password\":\"Passw0rd1\"}");
        assertTrue(login, login.contains("\"device\":\"" + NAME + "\""));
        main.findViewById(R.id.ic_navigation_menu).performClick();
        idle(100);
        assertEquals(NAME, text(main, R.id.menu_item_device_name));
    }

    @Test
    public void announcementStoresVersionsAboutShowsFirmwareAndTareSendsTare() {
        device.setVersions("4.5.6", "3");
        MainActivity main = connectedDashboard();
        PreferencesUtils prefs = new PreferencesUtils(app);
        assertEquals("4.5.6", prefs.getFirmwareVersion());
        assertEquals("3", prefs.getProtocolVersion());
        // The exact command list after connecting, in order, with the repeated entry counted
        // twice; any extra command sent on connect fails this.
        assertEquals(Arrays.asList("ISOM!", "TVGTIME", "ISOM!"), device.getCommands());

        main.findViewById(R.id.ic_navigation_menu).performClick();
        idle(100);
        // Before any tare the menu line ends in never; after it the same line shows something
        // else.
        assertTrue(text(main, R.id.menu_item_tare_device).endsWith("never"));
        main.findViewById(R.id.navigation_menu_item_tare_device).performClick();
        // Proceed in the tare confirmation sends the command; the 500 ms then lets the tare
        // finish, storing the last tare time on the user.
        ShadowDialog.getLatestDialog().findViewById(R.id.tare_dialog_btn_proceed).performClick();
        idle(500);
        assertTrue(device.getCommands().contains("TARE!"));
        assertNotNull(new ActivforceRepository(app).getUser().getLastDeviceTare());
        assertFalse(text(main, R.id.menu_item_tare_device).endsWith("never"));
        assertEquals("The device has been tared.", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.menu_item_about).performClick();
        idle(100);
        assertTrue(text(main, R.id.fragment_about_version).endsWith("Firmware version: 4.5.6"));
    }

    @Test
    public void pickingAnotherDeviceStoresTheVersionsThatItAnnounces() {
        device.setVersions("7.1.2", "6");
        MainActivity main = connectedDashboard();
        // A second device registered while the first is connected; both then appear in the picker
        // opened from the menu.
        ForceDevice second = ForceDevice.register(app, "ACTIV5-AP-0002", "00:11:22:33:44:66");
        second.setVersions("7.0.14", "5");
        main.findViewById(R.id.ic_navigation_menu).performClick();
        idle(100);
        main.findViewById(R.id.navigation_menu_item_device).performClick();
        idle(600);
        ListView list = main.findViewById(R.id.fragment_device_picker_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows come straight from the adapter with getView, so no layout pass is needed and
            // every entry is checked, not only the laid-out ones.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.device_name)).getText().toString().endsWith("0002")) {
                row.performClick();
            }
        }
        idle(100);
        assertTrue(second.isConnected());
        // The protocol version announced by the newly picked device replaces the first device's 6.
        assertEquals("5", new PreferencesUtils(app).getProtocolVersion());
        main.findViewById(R.id.fragment_device_picker_done).performClick();
        idle(100);
        main.findViewById(R.id.ic_navigation_menu).performClick();
        idle(100);
        main.findViewById(R.id.menu_item_about).performClick();
        idle(100);
        assertTrue(text(main, R.id.fragment_about_version).endsWith("Firmware version: 7.0.14"));
    }

    @Test
    public void lostConnectionReconnectsOnceThenConnectionFailedDialogRetriesOrCancels() {
        MainActivity main = connectedDashboard();
        // Losing reach drops the link and makes the automatic reconnect fail, so after the toast
        // the dialog is up.
        device.setReachable(false);
        idle(100);
        assertEquals(RECONNECTING, ShadowToast.getTextOfLatestToast());
        assertEquals(UserState.NOT_CONNECTED, MainActivity.currentUserState);
        // Reach is restored before Retry so the retry attempt succeeds.
        device.setReachable(true);
        connectionFailedDialog(main).findViewById(R.id.connection_failed_dialog_retry).performClick();
        idle(100);
        assertNull(connectionFailedDialog(main));
        assertTrue(device.isConnected());
        assertEquals(UserState.READY, MainActivity.currentUserState);

        // Clears the first toast so the next assertion proves a second Reconnecting toast was
        // shown.
        ShadowToast.reset();
        device.setReachable(false);
        idle(100);
        assertEquals(RECONNECTING, ShadowToast.getTextOfLatestToast());
        connectionFailedDialog(main).findViewById(R.id.connection_failed_dialog_cancel).performClick();
        idle(100);
        assertNull(connectionFailedDialog(main));
        assertEquals(UserState.NOT_CONNECTED, MainActivity.currentUserState);
    }

    @Test
    public void connectionFailedDialogOutlivesRotationAndRetries() {
        user.setLastConnectedDeviceAddress(ADDRESS);
        new ActivforceRepository(app).saveUser(user);
        // Built through its controller instead of TestSupport.startMain so that recreate can
        // replay a rotation on this activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(100);
        device.setReachable(false);
        idle(100);
        // recreate destroys this activity and builds a new one from its saved state; the dialog
        // must come back under the new fragment manager for the retry click to reach it.
        MainActivity main = controller.recreate().get();
        idle(100);
        device.setReachable(true);
        connectionFailedDialog(main).findViewById(R.id.connection_failed_dialog_retry).performClick();
        idle(100);
        assertTrue(device.isConnected());
    }

    @Test
    public void pingsEverySixMinutesAndDisconnectsAfterTenIdleMinutes() {
        MainActivity main = connectedDashboard();
        // Clears the connect-time commands so only those sent during the wait are counted.
        device.getCommands().clear();
        // After exactly six minutes of looper time a single ping has gone out.
        idle(TimeUnit.MINUTES.toMillis(6));
        assertEquals(Collections.singletonList("ISOM!"), device.getCommands());
        // After the device drops and the app reconnects on a new gatt, with the dropped one
        // closed, still one ping per interval.
        BluetoothGatt dropped = ReflectionHelpers.getField(main.bleManager, "mBluetoothGatt");
        device.disconnectFromDevice();
        idle(100);
        assertTrue(device.isConnected());
        // The gatt checked here is the one the manager held before the drop, read through its
        // private field.
        assertTrue(shadowOf(dropped).isClosed());
        device.getCommands().clear();
        idle(TimeUnit.MINUTES.toMillis(6));
        assertEquals(Collections.singletonList("ISOM!"), device.getCommands());

        ShadowToast.reset();
        // The six minutes after the reconnect plus these four make ten idle minutes, at which the
        // app disconnects on its own.
        idle(TimeUnit.MINUTES.toMillis(4));
        assertFalse(device.isConnected());
        assertEquals(UserState.NOT_CONNECTED, MainActivity.currentUserState);
        // No toast here: the idle disconnect is silent, unlike a lost connection.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
