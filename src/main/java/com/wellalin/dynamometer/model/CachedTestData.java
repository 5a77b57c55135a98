/*
 * Realm-stored pair of a Patient and a measurement kept as a plain String. Gson reads and writes
 * the two fields under the JSON keys "patient" and "measurement".
 */
package com.wellalin.dynamometer.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class CachedTestData extends RealmObject {
    @SerializedName("patient")
    private Patient patient;
    @SerializedName("measurement")
    private String measurement;

    public Patient getPatient() {
        return patient;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    public String getMeasurement() {
        return measurement;
    }

    public void setMeasurement(String measurement) {
        this.measurement = measurement;
    }
}
