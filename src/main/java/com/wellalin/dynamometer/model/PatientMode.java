/*
 * Patient modes, each with a display string that User stores; getDefault gives SINGLE, the
 * fallback for empty or unknown stored modes.
 */
package com.wellalin.dynamometer.model;

public enum PatientMode {

    SINGLE("Single"),
    MULTIPLE("Multiple"),
    UNASSIGNED("Unassigned");

    private String patientMode;

    PatientMode(String patientMode) {
        this.patientMode = patientMode;
    }

    public String getPatientMode() {
        return patientMode;
    }

    /**
     * The constant is shared, so this changes its string everywhere.
     */
    public void setPatientMode(String patientMode) {
        this.patientMode = patientMode;
    }

    public static PatientMode getDefault() {
        return PatientMode.SINGLE;
    }
}
