/*
 * Drives the multiple-patient screens of MainActivity and checks both the local repository and the
 * backend. setUp posts four patients to the backend, one archived and one without an assigned id,
 * syncs them and the test-area catalogue as the app does on start, stores a patient of another
 * user only locally, then opens the patient list. The helpers click, type and rows settle the main
 * looper for 300 ms around each action and read texts from the rows laid out as child views.
 * backendPatient reads a patient back from the server to compare with what the app saved.
 */
package com.wellalin.dynamometer;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellalin.dynamometer.activity.MainActivity;
import com.wellalin.dynamometer.ble.Singleton;
import com.wellalin.dynamometer.data.source.ActivforceRepository;
import com.wellalin.dynamometer.fragment.DashboardFragment;
import com.wellalin.dynamometer.fragment.OrderMmtFragment;
import com.wellalin.dynamometer.model.Gender;
import com.wellalin.dynamometer.model.Mmt;
import com.wellalin.dynamometer.model.Patient;
import com.wellalin.dynamometer.model.User;
import com.wellalin.dynamometer.network.RequestManager;
import com.wellalin.dynamometer.util.PreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.wellalin.dynamometer.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Multiple-patient mode: the patient list, the patient details and the test areas. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PatientsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ActivforceRepository repository = new ActivforceRepository(app);
    private User user;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Singleton.isBLE = false;
        // Static count of in-flight requests, reset so earlier tests do not skew it.
        RequestManager.concurrentQueries = 0;
        user = TestSupport.signedInUser("Multiple");
        new PreferencesUtils(app).setFirstRun();
        // Each entry is id, name and archived flag; Dan's leading comma splits to an empty first
        // field, so he is posted with an empty assigned id.
        for (String p : new String[]{"12,Bob,false", "7,Ann,false", "3,Cid,true", ",Dan,false"}) {
            String[] f = p.split(",");
            TestSupport.backend("POST", "/api/force/patient", user.getToken(), "{\"assignedId\":\"" + f[0] + "\",\"name\":\"" + f[1]
                    + "\",\"weight\":667.2,\"force\":0,\"archived\":" + f[2] + ",\"ptId\":\"" + user.getEmail() + "\",\"testAreas\":[]}");
        }
        // what the app does on start with a stored user
        RequestManager.fetchMmtData(app);
        RequestManager.syncPatientsData(app, user);
        TestSupport.waitForRequests();
        Patient other = new Patient();
        other.setId("8");
        other.setName("Otto");
        // Otto belongs to another user and exists only in the local repository.
        other.setPtId("someone-else@example.com");
        repository.savePatient(other);
        activity = TestSupport.startMain();
        // After this tap the patient list is on screen, which every test starts from.
        click(R.id.no_patients_title);
    }

    private JsonObject backendPatient(String id) throws Exception {
        String body = TestSupport.backend("GET", "/api/force/patient?ptId=" + user.getEmail(), user.getToken(), null);
        // The body is parsed from its fifth character on; patients are matched by assigned id, and
        // null comes back when none matches.
        for (JsonElement p : JsonParser.parseString(body.substring(4)).getAsJsonArray()) {
            if (id.equals(p.getAsJsonObject().get("assignedId").getAsString())) {
                return p.getAsJsonObject();
            }
        }
        return null;
    }

    private static void settle() {
        // Every helper waits the same 300 ms of looper time after an action, so posted updates
        // such as filtered lists have run before anything is read.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        settle();
    }

    private boolean shows(Class<?> screen) {
        return screen.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout));
    }

    /** The texts of the given view in the shown rows of a list. */
    private List<String> rows(int list, int view) {
        // Settles first so a change made just before is laid out; only rows present as child views
        // count, so a row outside the laid-out area would be missing.
        settle();
        ViewGroup group = activity.findViewById(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            rows.add(((TextView) group.getChildAt(i).findViewById(view)).getText().toString());
        }
        return rows;
    }

    private View row(int list, int view, String text) {
        ViewGroup group = activity.findViewById(list);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (((TextView) group.getChildAt(i).findViewById(view)).getText().toString().equals(text)) {
                return group.getChildAt(i);
            }
        }
        // A missing row fails the test with the text sought, instead of a null pointer later.
        throw new AssertionError("no row " + text);
    }

    private void assertToast(int message) {
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
        // Reset so the next assertToast cannot pass on this same toast.
        ShadowToast.reset();
    }

    @Test
    public void listShowsOwnActivePatientsSearchesArchivesBySwipeAndOpensOnTap() throws Exception {
        int list = R.id.fragment_patients_list;
        // Cid (archived), Dan and Otto are all left out.
        assertEquals(Arrays.asList("7", "12"), rows(list, R.id.patient_id));
        assertEquals(Arrays.asList("Ann", "Bob"), rows(list, R.id.patient_name));
        // The search ignores case.
        type(R.id.fragment_patients_search, "bO");
        assertEquals(Arrays.asList("Bob"), rows(list, R.id.patient_name));
        // The same box also matches the assigned id.
        type(R.id.fragment_patients_search, "7");
        assertEquals(Arrays.asList("Ann"), rows(list, R.id.patient_name));
        type(R.id.fragment_patients_search, "");
        assertEquals(Arrays.asList("Ann", "Bob"), rows(list, R.id.patient_name));

        // drag Bob's row to the left to reveal the archive action behind it
        SwipeRevealLayout bob = (SwipeRevealLayout) row(list, R.id.patient_name, "Bob");
        RecyclerView recycler = activity.findViewById(list);
        // The gesture starts 10 px inside Bob's right edge at his row's vertical middle, moves
        // left in 20 px steps to 260 px and ends there with ACTION_UP; it goes to the RecyclerView
        // so it reaches the swipe layout as a real drag would.
        float x = bob.getWidth() - 10;
        float y = bob.getTop() + bob.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int dx = 20; dx <= 260; dx += 20) {
            recycler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x - dx, y, 0));
        }
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x - 260, y, 0));
        settle();
        assertTrue(bob.isOpened());
        bob.findViewById(R.id.archive_layout).performClick();
        TestSupport.waitForRequests();
        assertEquals(Arrays.asList("Ann"), rows(list, R.id.patient_name));
        assertTrue(repository.getPatientById("12").isArchived());
        // Archiving updates both the local patient and the backend record.
        assertTrue(backendPatient("12").get("archived").getAsBoolean());

        // tap to edit
        row(list, R.id.patient_name, "Ann").findViewById(R.id.front_layout).performClick();
        settle();
        assertEquals("7", text(activity, R.id.fragment_patients_details_id));
        assertEquals("Ann", text(activity, R.id.fragment_patients_details_name));
    }

    @Test
    public void newPatientRulesPickersIdLookupAndSave() throws Exception {
        click(R.id.fragment_patients_add_patient);
        // A new patient opens with an empty id field.
        assertEquals("", text(activity, R.id.fragment_patients_details_id));
        click(R.id.fragment_patients_details_done);
        assertToast(R.string.fragment_patients_details_error_missing_id);

        // an id typed that matches a stored patient fills the form; another one clears it
        EditText id = activity.findViewById(R.id.fragment_patients_details_id);
        // Focus is set both on the view and in the activity's shadow, so the typing below happens
        // in the focused field.
        id.requestFocus();
        shadowOf(activity).setCurrentFocus(id);
        type(R.id.fragment_patients_details_id, "7");
        assertEquals("Ann", text(activity, R.id.fragment_patients_details_name));
        // Ann's stored weight of 667.2 is shown as 150.0 in the user's unit.
        assertEquals("150.0", text(activity, R.id.fragment_patients_details_weight));
        type(R.id.fragment_patients_details_id, "21");
        assertEquals("", text(activity, R.id.fragment_patients_details_name));
        click(R.id.fragment_patients_details_done);
        // The checks come in a fixed order: missing id, missing weight, missing test area, then
        // the weight range.
        assertToast(R.string.fragment_patients_details_error_missing_weight);
        type(R.id.fragment_patients_details_weight, "900");
        click(R.id.fragment_patients_details_done);
        assertToast(R.string.fragment_patients_details_error_missing_mmt);

        click(R.id.fragment_patients_details_mmt);
        row(R.id.fragment_patients_mmt_list, R.id.mmt_name, "Ankle (L)").performClick();
        click(R.id.fragment_patients_mmt_btn_done);
        assertEquals("Ankle (L)", text(activity, R.id.fragment_patients_details_mmt));
        click(R.id.fragment_patients_details_done);
        // 900 is out of range in the unit named by the imperial error; 150 passes.
        assertToast(R.string.fragment_patients_details_wrong_weight_imperial);
        type(R.id.fragment_patients_details_weight, "150");
        type(R.id.fragment_patients_details_name, "Zoe");

        click(R.id.fragment_patients_details_gender);
        Dialog genders = ShadowDialog.getLatestDialog();
        ((NumberPicker) genders.findViewById(R.id.patient_gender_picker)).setValue(1);
        // Value 1 of the gender picker, set just above, is female.
        genders.findViewById(R.id.patient_gender_picker_dialog_btn_done).performClick();
        assertEquals(app.getString(R.string.gender_female), text(activity, R.id.fragment_patients_details_gender));
        click(R.id.fragment_patients_details_birth_date);
        DatePickerDialog birthDate = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from zero, so 2 is the third month of the year in the
        // day-month-year text.
        birthDate.updateDate(1985, 2, 7);
        birthDate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("07-03-1985", text(activity, R.id.fragment_patients_details_birth_date));

        click(R.id.fragment_patients_details_done);
        TestSupport.waitForRequests();
        assertTrue(shows(DashboardFragment.class));
        assertEquals("ID# 21", text(activity, R.id.multiple_patient_id));
        Patient saved = repository.getPatient();
        assertEquals("Zoe", saved.getName());
        assertEquals(Gender.FEMALE, saved.getGender());
        assertEquals("07-03-1985", new SimpleDateFormat("dd-MM-yyyy").format(saved.getBirthDate()));
        // Typing 150 stored the same 667.2 that displayed as 150.0 for Ann.
        assertEquals(667.2, saved.getWeight(), 0.1);
        // The backend's id for the new patient is kept as its local guid.
        assertEquals(backendPatient("21").get("id").getAsString(), saved.getGuid());
        // the tests run away from UTC (pom), and the server gets the birth date's own instant
        assertEquals(saved.getBirthDate().toInstant(), Instant.parse(backendPatient("21").get("birthdate").getAsString()));
    }

    @Test
    public void testAreasCatalogueSearchLimitCustomOtherAndOrder() throws Exception {
        click(R.id.fragment_patients_add_patient);
        type(R.id.fragment_patients_details_id, "30");
        type(R.id.fragment_patients_details_weight, "150");
        click(R.id.fragment_patients_details_mmt);
        int list = R.id.fragment_patients_mmt_list;
        // Other comes first in the list, before the catalogue areas.
        assertEquals(Arrays.asList("Other", "Ankle (L)", "Ankle (R)"), rows(list, R.id.mmt_name).subList(0, 3));
        type(R.id.fragment_patients_mmt_search, "ANKLE");
        row(list, R.id.mmt_name, "Ankle (R)").performClick();
        // A selection made while filtered stays, and the filter ignores case.
        assertEquals(Arrays.asList("Ankle (L)", "Ankle (R)"), rows(list, R.id.mmt_name));
        type(R.id.fragment_patients_mmt_search, "hand");
        row(list, R.id.mmt_name, "Hand (R)").performClick();
        // Clearing the search brings back the full list, with Ankle (R) and Hand (R) still
        // selected.
        type(R.id.fragment_patients_mmt_search, "");

        // a custom Other with 1 to 10 movements
        row(list, R.id.mmt_name, "Other").performClick();
        Dialog sequence = ShadowDialog.getLatestDialog();
        NumberPicker movements = sequence.findViewById(R.id.custom_mmt_sequence_picker_dialog);
        assertEquals(1, movements.getMinValue());
        assertEquals(10, movements.getMaxValue());
        // Three movements make the custom area's measures 1, 2 and 3, as read back after saving.
        movements.setValue(3);
        sequence.findViewById(R.id.custom_mmt_sequence_picker_dialog_btn_done).performClick();
        settle();
        type(R.id.fragment_patients_mmt_search, "cerv");
        row(list, R.id.mmt_name, "Cervical/Neck (R)").performClick();
        // Ankle (R), Hand (R), Other and Cervical/Neck (R) make four areas, so this fifth pick is
        // refused and its check mark stays hidden.
        View fifth = row(list, R.id.mmt_name, "Cervical/Neck (L)");
        fifth.performClick();
        assertToast(R.string.fragment_patients_mmt_test_areas_limit);
        assertEquals(View.INVISIBLE, fifth.findViewById(R.id.mmt_selected).getVisibility());

        click(R.id.fragment_patients_mmt_btn_done);
        assertTrue(shows(OrderMmtFragment.class));
        int order = R.id.fragment_order_mmt_list;
        // The order screen lists the areas in the order they were picked.
        assertEquals(Arrays.asList("Ankle (R)", "Hand (R)", "Other", "Cervical/Neck (R)"), rows(order, R.id.mmt_name));
        // drag the first row two places down, as ItemTouchHelper reports it: one move per row passed
        RecyclerView orderList = activity.findViewById(order);
        ItemTouchHelper.Callback drag = ReflectionHelpers.getField(ReflectionHelpers.getField(
                activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout), "touchHelper"), "mCallback");
        RecyclerView.ViewHolder dragged = orderList.findViewHolderForAdapterPosition(0);
        // Each onMove carries the dragged holder one place down, so two calls take the first row
        // past two others to index 2.
        drag.onMove(orderList, dragged, orderList.findViewHolderForAdapterPosition(1));
        drag.onMove(orderList, dragged, orderList.findViewHolderForAdapterPosition(2));
        assertEquals(Arrays.asList("Hand (R)", "Other", "Ankle (R)", "Cervical/Neck (R)"), rows(order, R.id.mmt_name));

        click(R.id.fragment_order_test_areas_btn_done);
        // The details field shows the count of selected areas.
        assertEquals("4", text(activity, R.id.fragment_patients_details_mmt));
        click(R.id.fragment_patients_details_done);
        TestSupport.waitForRequests();
        List<Mmt> saved = repository.getPatient().getSelectedMmts();
        // The first area after reordering becomes the current one.
        assertEquals("Hand (R)", repository.getPatient().getCurrentMmt().getMmtName());
        // The custom area's name carries its movement count in brackets, and its measures are
        // numbered.
        assertEquals("Other (3) 1, 2, 3", saved.get(1).getMmtName() + " " + saved.get(1).getMmtMeasures());
        assertEquals("Ankle (R)", saved.get(2).getMmtName());
    }
}
