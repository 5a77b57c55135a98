/*
 * Realm-stored settings profile that Gson maps to and from JSON, one key per field. Scale, mode,
 * units, date format and language are kept as free Strings, so nothing here checks them against
 * the ForceScale or MeasureUnit enums. The class has only the implicit no-argument constructor.
 * Gson therefore builds instances through it, and any key missing from the JSON keeps the
 * initializer value given below.
 */
package com.wellalin.dynamometer.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class ForceProfile extends RealmObject {

    @SerializedName("id")
    private String id;
    @SerializedName("forceScale")
    private String forceScale;
    @SerializedName("patientMode")
    private String patientMode;
    @SerializedName("units")
    private String units;
    @SerializedName("email")
    private String email;
    @SerializedName("device")
    private String device;
    /**
     * Defaults to 5 when neither a setter nor the JSON supplies a value. The setter accepts any
     * int, including zero or negative values.
     */
    @SerializedName("testTime")
    private int testTime = 5;
    /**
     * Kept as the raw String received, so no date parsing or format check happens in this class.
     */
    @SerializedName("subscriptionExpirationDate")
    private String subscriptionExpirationDate;
    @SerializedName("dateFormat")
    private String dateFormat;
    @SerializedName("language")
    private String language;
    /**
     * Both feature flags start as true, so a profile whose JSON omits them has both features on.
     */
    @SerializedName("forceWeightRatioEnabled")
    private boolean forceWeightRatioEnabled = true;
    @SerializedName("doubleSqueezeEnabled")
    private boolean doubleSqueezeEnabled = true;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getForceScale() {
        return forceScale;
    }

    public void setForceScale(String forceScale) {
        this.forceScale = forceScale;
    }

    public String getPatientMode() {
        return patientMode;
    }

    public void setPatientMode(String patientMode) {
        this.patientMode = patientMode;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public int getTestTime() {
        return testTime;
    }

    public void setTestTime(int testTime) {
        this.testTime = testTime;
    }

    public String getSubscriptionExpirationDate() {
        return subscriptionExpirationDate;
    }

    public void setSubscriptionExpirationDate(String subscriptionExpirationDate) {
        this.subscriptionExpirationDate = subscriptionExpirationDate;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isForceWeightRatioEnabled() {
        return forceWeightRatioEnabled;
    }

    public void setForceWeightRatioEnabled(boolean forceWeightRatioEnabled) {
        this.forceWeightRatioEnabled = forceWeightRatioEnabled;
    }

    public boolean isDoubleSqueezeEnabled() {
        return doubleSqueezeEnabled;
    }

    public void setDoubleSqueezeEnabled(boolean doubleSqueezeEnabled) {
        this.doubleSqueezeEnabled = doubleSqueezeEnabled;
    }
}
