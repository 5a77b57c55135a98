/*
 * Stores app state in the default SharedPreferences: user and patient ids, the user and the
 * single-mode patient as Gson JSON, protocol and firmware version strings, and flags that decide
 * whether two screens are shown. Each call reads or edits the shared store afresh, so separate
 * instances see the same values. Writes use apply(), which updates the in-memory store at once and
 * saves to disk in the background. The double-squeeze check combines two stored values: the
 * first-run flag and a set of user ids that have already been recorded.
 */
package com.wellalin.dynamometer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.wellalin.dynamometer.Constants;
import com.wellalin.dynamometer.model.Patient;
import com.wellalin.dynamometer.model.User;
import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Set;

public class PreferencesUtils {

    /**
     * Returned by the version getters when nothing is stored under their key.
     */
    public static final String NO_DATA = "N/A";
    private static final String DOUBLE_SQUEEZE_SCREEN_USER_PREFERENCES = "DOUBLE_SQUEEZE_SCREEN_USER_PREFERENCES";
    private static final String DASHBOARD_TRIAL_SCREEN_USER_PREFERENCES = "DASHBOARD_TRIAL_SCREEN_USER_PREFERENCES";
    private static final String FIRST_RUN = "FIRST_RUN";

    /**
     * One Gson instance serializes both User and Patient into the JSON strings kept in
     * preferences.
     */
    private Gson gson;
    private Context context;

    public PreferencesUtils(Context context) {
        this.context = context;
        this.gson = new Gson();
    }

    public String getCurrentPatientId() {
        // Returns an empty string, not null, when no patient id has been logged.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(Constants.CURRENT_PATIENT_ID, "");
    }

    public void clearCurrentPatientId() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.remove(Constants.CURRENT_PATIENT_ID);
        edit.apply();
    }

    /**
     * Removes both the id written by loginUser and the JSON written by saveUser, so getUser
     * returns null afterwards.
     */
    public void clearUser() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.remove(Constants.USER_EMAIL);
        edit.remove(Constants.USER_DATA);
        edit.apply();
    }

    public void saveUser(User user) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString(Constants.USER_DATA, gson.toJson(user));
        edit.apply();
    }

    /**
     * A missing or empty value gives null; otherwise Gson rebuilds the User from the stored JSON.
     */
    public User getUser() {
        String userData = PreferenceManager.getDefaultSharedPreferences(context).getString(Constants.USER_DATA, "");
        if (TextUtils.isEmpty(userData)) {
            return null;
        }

        return gson.fromJson(userData, User.class);
    }

    public void loginUser(final String id) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString(Constants.USER_EMAIL, id);
        edit.apply();
    }

    public void logPatient(final String id) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString(Constants.CURRENT_PATIENT_ID, id);
        edit.apply();
    }

    /**
     * Unlike getUser, a missing value gives a new empty Patient rather than null.
     */
    public Patient getCurrentUserSingleModePatient() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String patientData = preferences.getString(Constants.SINGLE_PATIENT, "");
        if (TextUtils.isEmpty(patientData)) {
            return new Patient();
        }
        return gson.fromJson(patientData, Patient.class);
    }

    public void saveCurrentUserSingleModePatient(final Patient patient) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // This changes the id on the caller's own Patient object before serializing, so the caller
        // sees the new id as well.
        patient.setId(Constants.SINGLE_PATIENT);
        edit.putString(Constants.SINGLE_PATIENT, gson.toJson(patient));
        edit.apply();
    }

    public void clearCurrentUserSingleModePatient() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.remove(Constants.SINGLE_PATIENT);
        edit.apply();
    }

    /**
     * True only while isFirstRun holds and this id is absent from the saved set; for example,
     * after setFirstRun it is false for every user.
     */
    public boolean shouldShowDoubleSqueezeScreenForUser(final String userId) {
        final Set<String> doubleSqueezeScreenUserPreferences = getDoubleSqueezeScreenUserPreferences();
        return isFirstRun() && !doubleSqueezeScreenUserPreferences.contains(userId);
    }

    public void saveDoubleSqueezeScreenUserPreference(final String userId) {
        // Copy: the set returned by SharedPreferences must not be modified in place
        final Set<String> doubleSqueezeScreenUserPreferences = new HashSet<>(getDoubleSqueezeScreenUserPreferences());
        doubleSqueezeScreenUserPreferences.add(userId);
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Writes the whole enlarged set back; adding an id that is already present leaves the
        // stored set unchanged.
        edit.putStringSet(DOUBLE_SQUEEZE_SCREEN_USER_PREFERENCES, doubleSqueezeScreenUserPreferences);
        edit.apply();
    }

    private Set<String> getDoubleSqueezeScreenUserPreferences() {
        // Falls back to an empty set when the key is absent, so callers can test membership
        // without a null check.
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet(DOUBLE_SQUEEZE_SCREEN_USER_PREFERENCES, new HashSet<String>());
    }

    public boolean shouldShowDashboardReminderScreenForUser(final String userId) {
        // The result is one flag shared by all users: userId is not read, so once any user saves
        // the preference the answer is false for everyone.
        return getDashboardReminderScreenUserPreferences();
    }

    public void saveDashboardReminderScreenUserPreference(final String userId) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Stores false, which getDashboardReminderScreenUserPreferences returns in place of its
        // default of true.
        edit.putBoolean(DASHBOARD_TRIAL_SCREEN_USER_PREFERENCES, false);
        edit.apply();
    }

    private boolean getDashboardReminderScreenUserPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(DASHBOARD_TRIAL_SCREEN_USER_PREFERENCES, true);
    }

    public String getProtocolVersion() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(Constants.PROTOCOL_VERSION, NO_DATA);
    }

    public void setProtocolVersion(final String version) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString(Constants.PROTOCOL_VERSION, version);
        edit.apply();
    }

    public void clearProtocolVersion() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.remove(Constants.PROTOCOL_VERSION);
        edit.apply();
    }

    public String getFirmwareVersion() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(Constants.FIRMWARE_VERSION, NO_DATA);
    }

    public void setFirmwareVersion(final String version) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString(Constants.FIRMWARE_VERSION, version);
        edit.apply();
    }

    public void clearFirmwareVersion() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.remove(Constants.FIRMWARE_VERSION);
        edit.apply();
    }

    /**
     * Ends the first-run state by storing false; isFirstRun then returns false until resetFirstRun
     * is called.
     */
    public void setFirstRun() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean(FIRST_RUN, false);
        edit.apply();
    }

    private boolean isFirstRun() {
        // Defaults to true when the key is absent, so both a fresh store and a resetFirstRun count
        // as a first run.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(FIRST_RUN, true);
    }

    public void resetFirstRun() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Removing the key, rather than writing true, lets isFirstRun fall back to its true
        // default.
        edit.remove(FIRST_RUN);
        edit.apply();
    }
}
