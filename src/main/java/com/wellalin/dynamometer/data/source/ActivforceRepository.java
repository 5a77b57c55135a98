/*
 * Front for user, patient, MMT and cached test data: every read and most writes go straight to a
 * RealmDatabaseHelper built from the given context. Remote work happens only for saveUser with
 * sync set and for the consent setting. Both use static RequestManager calls made after the local
 * save, so local storage is written before any remote call is started.
 */
package com.wellalin.dynamometer.data.source;

import android.content.Context;

import com.wellalin.dynamometer.data.source.local.RealmDatabaseHelper;
import com.wellalin.dynamometer.model.CachedTestData;
import com.wellalin.dynamometer.model.Mmt;
import com.wellalin.dynamometer.model.Patient;
import com.wellalin.dynamometer.model.User;
import com.wellalin.dynamometer.network.RequestManager;

import java.util.List;

public class ActivforceRepository implements ActivforceDataSource {

    private ActivforceDataSource activforceLocalDataSource;
    private Context context;

    public ActivforceRepository(Context context) {
        this.context = context;
        // The local source is fixed at construction; callers can't supply another implementation.
        this.activforceLocalDataSource = new RealmDatabaseHelper(context);
    }

    @Override
    public void saveUser(User user) {
        activforceLocalDataSource.saveUser(user);
    }

    @Override
    public void saveUser(User user, boolean sync) {
        // Saves locally first; the remote sync is started only when sync is true.
        saveUser(user);
        if (sync) {
            RequestManager.syncUserData(context, user);
        }
    }

    @Override
    public void saveFirebaseConsentSetting(boolean consent) {
        // Does nothing when no user is stored. Otherwise the consent flag is set on the stored
        // user's info, saved locally and then sent remotely. The local source's own consent
        // method, which has an empty body, is not called.
        User user = getUser();
        if (user != null) {
            user.getUserInfo().setFirebaseConsent(consent);
            saveUser(user);
            RequestManager.saveFirebaseConsentSetting(context, user);
        }
    }

    @Override
    public User getUser() {
        return activforceLocalDataSource.getUser();
    }

    @Override
    public void clearUser() {
        activforceLocalDataSource.clearUser();
    }

    @Override
    public void savePatient(Patient patient) {
        activforceLocalDataSource.savePatient(patient);
    }

    @Override
    public Patient getPatient() {
        return activforceLocalDataSource.getPatient();
    }

    @Override
    public Patient getPatientById(String patientId) {
        return activforceLocalDataSource.getPatientById(patientId);
    }

    @Override
    public List<Patient> getUserPatients(String userId) {
        return activforceLocalDataSource.getUserPatients(userId);
    }

    @Override
    public boolean userHasActivePatients(String userId) {
        return activforceLocalDataSource.userHasActivePatients(userId);
    }

    @Override
    public void removeCurrentUserPatients() {
        activforceLocalDataSource.removeCurrentUserPatients();
    }

    @Override
    public void saveMmts(List<Mmt> mmts) {
        activforceLocalDataSource.saveMmts(mmts);
    }

    @Override
    public List<Mmt> getMmts() {
        return activforceLocalDataSource.getMmts();
    }

    @Override
    public void cacheTestData(Patient patient, String testData) {
        activforceLocalDataSource.cacheTestData(patient, testData);
    }

    @Override
    public List<CachedTestData> getCachedTestData() {
        return activforceLocalDataSource.getCachedTestData();
    }

    @Override
    public void clearCachedTestData() {
        activforceLocalDataSource.clearCachedTestData();
    }
}
