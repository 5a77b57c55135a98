/*
 * Describes the logged-in user as a Realm object keyed by taoId, holding the session token, the
 * last connected force device and its last tare time. Most settings are not fields here but pass
 * through to a nested ForceProfile, while the full name passes through to a nested UserInfo.
 * Settings that ForceProfile keeps as text (units, force scale, patient mode) are upper-cased and
 * looked up as enum constants on read, with a default returned for empty or unknown text, and
 * written back as each enum's name string.
 */
package com.wellalin.dynamometer.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Current logged in user state
 */
public class User extends RealmObject {


    @PrimaryKey
    @SerializedName("taoId")
    private String taoId;

    @SerializedName("token")
    private String token;

    @SerializedName("forceProfile")
    private ForceProfile forceProfile;

    @SerializedName("user")
    private UserInfo userInfo;

    /**
     * The force device MAC address.
     */
    @SerializedName("lastConnectedDeviceAddress")
    private String lastConnectedDeviceAddress;

    /**
     * The force device name.
     */
    @SerializedName("lastConnectedDeviceName")
    private String lastConnectedDeviceName;

    /**
     * Last tare performed on the connected device.
     */
    @SerializedName("lastDeviceTare")
    private Date lastDeviceTare;

    /**
     * Empty strings and fresh nested objects give a new user non-null values, so the delegating
     * accessors do not dereference null before real data is set.
     */
    public User() {
        this.token = "";
        this.forceProfile = new ForceProfile();
        this.userInfo = new UserInfo();
        this.lastConnectedDeviceAddress = "";
        this.lastConnectedDeviceName = "";
    }

    /**
     * Every profile-backed accessor goes through this getter, so after setForceProfile(null) all
     * of them throw a NullPointerException.
     */
    private ForceProfile getForceProfile() {
        return forceProfile;
    }

    public void setForceProfile(ForceProfile forceProfile) {
        this.forceProfile = forceProfile;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * This id belongs to the ForceProfile and is a different value from the taoId primary key.
     */
    public String getId() {
        return getForceProfile().getId();
    }

    public void setId(String id) {
        getForceProfile().setId(id);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Reads the ForceProfile email; UserInfo has its own email field, which neither this getter
     * nor setEmail touches.
     */
    public String getEmail() {
        return getForceProfile().getEmail();
    }

    public void setEmail(String email) {
        getForceProfile().setEmail(email);
    }

    /**
     * Unlike most accessors here, the full name comes from UserInfo rather than ForceProfile.
     */
    public String getFullName() {
        return getUserInfo().getFullName();
    }

    public void setFullName(String fullName) {
        getUserInfo().setFullName(fullName);
    }


    public String getLastConnectedDeviceAddress() {
        return lastConnectedDeviceAddress;
    }

    public void setLastConnectedDeviceAddress(String lastConnectedDeviceAddress) {
        this.lastConnectedDeviceAddress = lastConnectedDeviceAddress;
    }

    public String getLastConnectedDeviceName() {
        return lastConnectedDeviceName;
    }

    public void setLastConnectedDeviceName(String lastConnectedDeviceName) {
        this.lastConnectedDeviceName = lastConnectedDeviceName;
    }

    public Date getLastDeviceTare() {
        return lastDeviceTare;
    }

    public void setLastDeviceTare(Date lastDeviceTare) {
        this.lastDeviceTare = lastDeviceTare;
    }

    public MeasureUnit getMeasureUnit() {
        // Null, empty or unmatched unit text yields MeasureUnit.getDefault(); this is separate
        // from the unit string each Patient keeps.
        if (!TextUtils.isEmpty(getForceProfile().getUnits())) {
            try {
                return MeasureUnit.valueOf(getForceProfile().getUnits().toUpperCase());
            } catch(IllegalArgumentException exception) {
                return MeasureUnit.getDefault();
            }
        } else {
            return MeasureUnit.getDefault();
        }
    }

    public void setMeasureUnit(MeasureUnit measureUnit) {
        // Stores the enum's name string; getMeasureUnit reads it back only if that string
        // upper-cased equals the constant name, and a null argument throws.
        this.getForceProfile().setUnits(measureUnit.getMeasureUnitsName());
    }

    public ForceScale getForceScale() {
        // Same parse-with-fallback rule as getMeasureUnit, using ForceScale.getDefault() when text
        // is empty or unmatched.
        if (!TextUtils.isEmpty(getForceProfile().getForceScale())) {
            try {
                return ForceScale.valueOf(getForceProfile().getForceScale().toUpperCase());
            } catch (IllegalArgumentException exception) {
                return ForceScale.getDefault();
            }
        } else {
            return ForceScale.getDefault();
        }
    }

    public void setForceScale(ForceScale forceScale) {
        getForceProfile().setForceScale(forceScale.getForceScaleName());
    }

    public int getTestTime() {
        return getForceProfile().getTestTime();
    }

    public void setTestTime(int testTime) {
        getForceProfile().setTestTime(testTime);
    }

    public PatientMode getPatientsMode() {
        // Example: stored "Multiple" becomes "MULTIPLE" and returns MULTIPLE, while stored "" or
        // any text naming no constant returns SINGLE.
        if (!TextUtils.isEmpty(getForceProfile().getPatientMode())) {
            try {
                return PatientMode.valueOf(getForceProfile().getPatientMode().toUpperCase());
            } catch (IllegalArgumentException exception) {
                return PatientMode.getDefault();
            }
        } else {
            return PatientMode.getDefault();
        }
    }

    public void setPatientsMode(PatientMode patientsMode) {
        // Saves the display string, for example "Multiple" for MULTIPLE, which getPatientsMode
        // upper-cases back to the constant; a null argument throws.
        getForceProfile().setPatientMode(patientsMode.getPatientMode());
    }

    public String getLanguage() {
        return getForceProfile().getLanguage();
    }

    public void setLanguage(String language) {
        getForceProfile().setLanguage(language);
    }

    public String getDateFormat() {
        return getForceProfile().getDateFormat();
    }

    public void setDateFormat(String dateFormat) {
        getForceProfile().setDateFormat(dateFormat);
    }

    public boolean isForceWeightRatioEnabled() {
        return getForceProfile().isForceWeightRatioEnabled();
    }

    public void setForceWeightRatioEnabled(boolean forceToWeight) {
        getForceProfile().setForceWeightRatioEnabled(forceToWeight);
    }

    public boolean isDoubleSqueezeEnabled() {
        return getForceProfile().isDoubleSqueezeEnabled();
    }

    public void setDoubleSqueezeEnabled(boolean enabled) {
        getForceProfile().setDoubleSqueezeEnabled(enabled);
    }
}
