/*
 * Robolectric tests of ActivforceRepository's local storage of patients, MMTs and cached test
 * data. Each test starts by removing the current user's patients and the cached test data, then
 * saves a user with a fresh email. That email is the owner the patient lookups compare against.
 * The patient helper saves every patient it builds at once, so a later save with the same id
 * replaces the stored one.
 */
package com.wellalin.dynamometer.data;

import com.wellalin.dynamometer.TestSupport;
import com.wellalin.dynamometer.data.source.ActivforceRepository;
import com.wellalin.dynamometer.model.CachedTestData;
import com.wellalin.dynamometer.model.Mmt;
import com.wellalin.dynamometer.model.MmtTest;
import com.wellalin.dynamometer.model.Patient;
import com.wellalin.dynamometer.model.User;
import com.wellalin.dynamometer.util.PreferencesUtils;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RealmDatabaseHelperTest {

    private ActivforceRepository repository;
    private String email;

    @Before
    public void storeUser() {
        repository = new ActivforceRepository(RuntimeEnvironment.getApplication());
        // Both clears run first because the tests count patients and cached entries, and leftovers
        // would change those sizes.
        repository.removeCurrentUserPatients();
        repository.clearCachedTestData();
        email = TestSupport.uniqueEmail();
        // Only forceProfile.email is set, which is enough for the owner checks below.
        repository.saveUser(new Gson().fromJson("{\"forceProfile\":{\"email\":\"" + email + "\"}}", User.class));
    }

    private Patient patient(String id, String owner, boolean archived) {
        Patient patient = new Patient();
        patient.setId(id);
        patient.setName("Name " + id);
        // The owner is held in ptId, an email in these tests.
        patient.setPtId(owner);
        patient.setArchived(archived);
        repository.savePatient(patient);
        return patient;
    }

    @Test
    public void patientsAreFoundByIdAndOwnerAndListedPerOwner() {
        patient("P1", email, true);
        patient("P2", "someone@example.com", false);

        assertEquals("Name P1", repository.getPatientById("P1").getName());
        // A patient owned by another user comes back as an object with a null name rather than as
        // null, while an empty id gives null.
        assertNull("another owner's patient is not found", repository.getPatientById("P2").getName());
        assertNull(repository.getPatientById(""));
        assertEquals(1, repository.getUserPatients(email).size());
        // P1 is archived, so getUserPatients counts it but userHasActivePatients does not.
        assertFalse("only an archived patient", repository.userHasActivePatients(email));

        patient("P3", email, false);
        assertTrue(repository.userHasActivePatients(email));
        // Saving P1 again replaces it, so the count is 2 (P1 and P3) rather than 3.
        Patient renamed = patient("P1", email, true);
        renamed.setName("Renamed");
        repository.savePatient(renamed);
        assertEquals("Renamed", repository.getPatientById("P1").getName());
        assertEquals(2, repository.getUserPatients(email).size());

        // getPatient returns the patient whose id logPatient stored in preferences.
        new PreferencesUtils(RuntimeEnvironment.getApplication()).logPatient("P3");
        assertEquals("Name P3", repository.getPatient().getName());
    }

    @Test
    public void savedMmtsReplaceTheOldOnesAndComeBackSortedWithOtherFirst() {
        // The second save replaces this list, so "Old" is not among the three results.
        repository.saveMmts(Arrays.asList(new Mmt("Old")));
        Mmt wrist = new Mmt("Wrist");
        wrist.setId("2");
        Mmt other = new Mmt("Other");
        other.setId("1");
        Mmt ankle = new Mmt("Ankle");
        ankle.setId("3");
        // The expected order is Other, Ankle, Wrist. Sorting by id (Other 1, Wrist 2, Ankle 3)
        // would give Other, Wrist, Ankle, so Other comes first and the rest go by name.
        repository.saveMmts(Arrays.asList(wrist, other, ankle));

        List<Mmt> mmts = repository.getMmts();
        assertEquals(3, mmts.size());
        assertEquals("Other", mmts.get(0).getMmtName());
        assertEquals("Ankle", mmts.get(1).getMmtName());
        assertEquals("Wrist", mmts.get(2).getMmtName());
    }

    @Test
    public void testDataIsCachedWithItsPatientAndCleared() {
        Patient patient = patient("P9", email, false);
        repository.cacheTestData(patient, "{\"peak\":1}");
        // Two caches for the same patient give two entries, read back in the order they were
        // cached.
        repository.cacheTestData(patient, "{\"peak\":2}");

        List<CachedTestData> cached = repository.getCachedTestData();
        assertEquals(2, cached.size());
        assertEquals("P9", cached.get(0).getPatient().getId());
        assertEquals("{\"peak\":2}", cached.get(1).getMeasurement());

        repository.clearCachedTestData();
        assertTrue(repository.getCachedTestData().isEmpty());
    }

    @Test
    public void clearingCurrentMmtTestsKeepsThePatientAndDropsItsTests() {
        Patient patient = patient("P5", email, false);
        MmtTest test = new MmtTest();
        test.setMmtMeasure("Flexion");
        test.setPeakForce(120);
        patient.addMmtTest(test);
        repository.savePatient(patient);
        assertEquals(1, repository.getPatientById("P5").getCurrentMmtTests().size());

        // No savePatient follows, yet the reloaded patient has no tests, so clearCurrentMmtTests
        // changes the stored patient itself while keeping its name.
        patient.clearCurrentMmtTests();

        Patient stored = repository.getPatientById("P5");
        assertEquals("Name P5", stored.getName());
        assertTrue(stored.getCurrentMmtTests().isEmpty());
    }
}
