/*
 * Local store behind the repository: the user and the current patient id live in preferences
 * through PreferencesUtils, while patients, MMTs and cached test data live in the default Realm.
 * Each Realm method opens an instance in try-with-resources so it is closed on return. Reads copy
 * results out with copyFromRealm, so callers get detached objects that stay usable after the
 * close. Writes run inside executeTransaction.
 */
package com.wellalin.dynamometer.data.source.local;

import android.content.Context;
import android.text.TextUtils;

import com.wellalin.dynamometer.data.source.ActivforceDataSource;
import com.wellalin.dynamometer.model.CachedTestData;
import com.wellalin.dynamometer.model.Mmt;
import com.wellalin.dynamometer.model.Patient;
import com.wellalin.dynamometer.model.User;
import com.wellalin.dynamometer.util.PreferencesUtils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RealmDatabaseHelper implements ActivforceDataSource {

    private PreferencesUtils preferencesUtils;

    public RealmDatabaseHelper(Context context) {
        preferencesUtils = new PreferencesUtils(context);
    }

    @Override
    public User getUser() {
        return preferencesUtils.getUser();
    }

    @Override
    public void saveUser(User user) {
        // A null user is ignored rather than passed on to preferences.
        if (user == null) return;

        preferencesUtils.saveUser(user);
    }

    @Override
    public void saveUser(User user, boolean sync) {
        saveUser(user);
    }

    @Override
    public void clearUser() {
        // Clears the stored user and the current patient id
        preferencesUtils.clearUser();
        preferencesUtils.clearCurrentPatientId();
    }

    @Override
    public Patient getPatient() {
        // Uses the current patient id from preferences; if none is set, the lookup below returns
        // null.
        return getPatientById(preferencesUtils.getCurrentPatientId());
    }

    @Override
    public Patient getPatientById(String patientId) {
        if (TextUtils.isEmpty(patientId))
            return null;

        try (Realm realm = Realm.getDefaultInstance()) {
            // Refresh brings the instance up to the latest committed state before querying.
            realm.refresh();

            // Matches on the id and on a ptId equal to the stored user's email, so a stored user
            // is required: a null getUser() makes this throw NullPointerException. An empty id
            // returns null, but an id with no match returns a new empty Patient.
            Patient patient = realm.where(Patient.class).equalTo("id", patientId).equalTo("ptId", getUser().getEmail()).findFirst();
            if (patient != null)
                return realm.copyFromRealm(patient);
            else
                return new Patient();
        }
    }

    @Override
    public void savePatient(final Patient patient) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> r.insertOrUpdate(patient));
        }
    }

    @Override
    public List<Patient> getUserPatients(String userId) {

        try (Realm realm = Realm.getDefaultInstance()) {

            // findAll gives an empty result rather than null when nothing matches, so the usual
            // outcome for an unknown user is an empty copied list.
            RealmResults<Patient> patients = realm.where(Patient.class).equalTo("ptId", userId).findAll();

            if (null != patients)
                return realm.copyFromRealm(patients);
            else
                return new ArrayList<>();
        }
    }

    @Override
    public boolean userHasActivePatients(String userId) {

        try (Realm realm = Realm.getDefaultInstance()) {
            // Active means isArchived is false, so the user's archived patients don't count.
            RealmResults<Patient> activePatients = realm.where(Patient.class).equalTo("ptId", userId).equalTo("isArchived", false).findAll();

            return activePatients.size() > 0;
        }
    }

    @Override
    public void removeCurrentUserPatients() {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Deletes every Patient row, whatever its ptId.
            realm.executeTransaction(r -> r.delete(Patient.class));
        }
    }

    @Override
    public void saveMmts(List<Mmt> mmts) {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Delete and insert share one transaction, so the stored list is replaced as a whole.
            realm.executeTransaction(r -> {
                r.delete(Mmt.class);
                r.insert(mmts);
            });
        }
    }

    @Override
    public List<Mmt> getMmts() {
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmResults<Mmt> realmMmts = realm.where(Mmt.class).findAll().sort("mmtName");

            if (null == realmMmts)
                return new ArrayList<>();

            List<Mmt> mmts = realm.copyFromRealm(realmMmts);

            // Only the first sorted entry whose name contains the OTHER name is dropped, and then
            // Mmt.OTHER is put first. For example, if OTHER is named Other, the sorted list [Back,
            // Other, Shoulder] becomes [Other, Back, Shoulder].
            for (Iterator<Mmt> iter = mmts.iterator(); iter.hasNext(); ) {
                Mmt mmt = iter.next();
                if (mmt.getMmtName().contains(Mmt.OTHER.getMmtName())) {
                    iter.remove();
                    break;
                }
            }
            mmts.add(0, Mmt.OTHER);
            return mmts;
        }
    }

    @Override
    public void cacheTestData(Patient patient, String testData) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                CachedTestData data = r.createObject(CachedTestData.class);
                // The patient link is the managed Patient with the same id, or null if that
                // patient was never saved.
                data.setPatient(r.where(Patient.class).equalTo("id", patient.getId()).findFirst());
                data.setMeasurement(testData);
                r.insert(data);
            });
        }
    }

    @Override
    public List<CachedTestData> getCachedTestData() {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.copyFromRealm(realm.where(CachedTestData.class).findAll());
        }
    }

    @Override
    public void clearCachedTestData() {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> r.delete(CachedTestData.class));
        }
    }

    @Override
    public void saveFirebaseConsentSetting(boolean consent) {

    }
}
