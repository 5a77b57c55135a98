package com.wellalin.dynamometer.data.source;

import com.wellalin.dynamometer.model.CachedTestData;
import com.wellalin.dynamometer.model.Mmt;
import com.wellalin.dynamometer.model.Patient;
import com.wellalin.dynamometer.model.User;

import java.util.List;

/**
 * Storage contract for the user, the current patient, patients, MMTs and cached test data. The
 * repository and the Realm helper both implement it, and only the repository adds remote sync.
 * getUser may return null, and cacheTestData also takes the patient the measurement belongs to.
 */
public interface ActivforceDataSource {


    /**
     * Saves the user metadata locally
     *
     * @param user the user to save
     */
    void saveUser(User user);

    /**
     * Saves the user metadata locally and remotely
     *
     * @param user the user to save
     * @param sync, true to sync with remote server, false otherwise
     */
    void saveUser(User user, final boolean sync);

    /**
     * Sets Firebase consent setting locally and remotely
     *
     * @param consent true the user agrees to sharing his information, false the user disagrees with sharing his information
     */
    void saveFirebaseConsentSetting(boolean consent);


    /**
     * Gets the user metadata, previously persisted
     *
     * @return a previously persisted user metadata, can be null
     */
    User getUser();


    /**
     * Deletes the stored user and the current patient id
     */
    void clearUser();

    /**
     * Saves current patient data
     *
     * @param patient model object
     */
    void savePatient(Patient patient);

    /**
     * Gets the current patient
     *
     * @return the current patient
     */
    Patient getPatient();

    /**
     * Gets a patient by ID
     *
     * @param patientId the patient unique id
     * @return the patient with the specified id
     */
    Patient getPatientById(String patientId);

    /**
     * Gets the user patients
     *
     * @param userId the current user id
     * @return a list with all user patients
     */
    List<Patient> getUserPatients(String userId);

    /**
     * Checks if there is any active patient
     *
     * @param userId the current user id
     * @return true if there is any active patient, false otherwise
     */
    boolean userHasActivePatients(String userId);

    /**
     * Removes all the current user patients
     */
    void removeCurrentUserPatients();

    /**
     * Saves the list of MMTs
     */
    void saveMmts(List<Mmt> mmts);

    /**
     * Fetches the most recent list of MMTs
     * @return the list of MMTs
     */
    List<Mmt> getMmts();


    /**
     * Caches a test data in the local storage
     *
     * @param testData the data answers of the test
     */
    void cacheTestData(Patient patient, String testData);


    /**
     * Fetches all the cached test data
     * @return a list with all the cached test data
     */
    List<CachedTestData> getCachedTestData();


    /**
     * Clears all the cached test data
     */
    void clearCachedTestData();

}
