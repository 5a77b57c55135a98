/*
 * Force units, each with a display name and a short label, plus static helpers that convert a
 * value to and from Newtons. The factors are 0.22481 for IMPERIAL and 0.1019 for METRIC. NEWTON
 * passes values through unchanged. IMPERIAL is the default.
 */
package com.wellalin.dynamometer.model;

public enum MeasureUnit {
    IMPERIAL("Imperial", "Lb"),
    METRIC("Metric", "kg"),
    NEWTON("Newton", "newton"),
    INVALID("Invalid", "invalid");

    private String measureUnitsName;
    private String measureUnitsLabel;

    MeasureUnit(String measureUnitsName, String measureUnitsLabel) {
        this.measureUnitsName = measureUnitsName;
        this.measureUnitsLabel = measureUnitsLabel;
    }

    public String getMeasureUnitsName() {
        return measureUnitsName;
    }

    /**
     * Enum constants are single shared instances, so this setter changes the name for every user
     * of the constant, not for one copy.
     */
    public void setMeasureUnitsName(String measureUnitsName) {
        this.measureUnitsName = measureUnitsName;
    }

    public String getMeasureUnitsLabel() {
        return measureUnitsLabel;
    }

    public void setMeasureUnitsLabel(String measureUnitsLabel) {
        this.measureUnitsLabel = measureUnitsLabel;
    }

    /**
     * Multiplies by the unit's factor. For example, 100 N gives 10.19 for METRIC and 22.481 for
     * IMPERIAL. Unlike convertMeasureFromNewtons, any other unit, including INVALID and null,
     * leaves the value unchanged instead of returning -1.
     */
    public static double convertPressureToUnit(MeasureUnit measureUnit, double convertedForceInNewtons) {
        return convertedForceInNewtons * (METRIC.equals(measureUnit) ? 0.1019 :
                (IMPERIAL.equals(measureUnit) ? 0.22481 : 1));
    }

    /**
     * Reverses the factors by dividing, so 22.481 in IMPERIAL gives 22.481 / 0.22481 = 100 N. The
     * equals checks on the constants also accept null and route it to the error branch.
     */
    public static double convertMeasureToNewtons(double measureValue, MeasureUnit measureUnit) {
        double convertedForceInNewtons;

        if (IMPERIAL.equals(measureUnit)) {
            convertedForceInNewtons = measureValue / 0.22481;
        } else if (METRIC.equals(measureUnit)) {
            convertedForceInNewtons = measureValue / 0.1019;
        } else if (NEWTON.equals(measureUnit)) {
            convertedForceInNewtons = measureValue;
        } else {
            // invalid measure unit
            // return -1 representing an error
            return -1;
        }

        return convertedForceInNewtons;
    }

    /**
     * Uses the same multiplications as convertPressureToUnit but returns -1 for INVALID or null.
     * Its results are the exact inverse of convertMeasureToNewtons for the three valid units.
     */
    public static double convertMeasureFromNewtons(double measureValue, MeasureUnit measureUnit) {
        double convertedForceInNewtons;

        if (IMPERIAL.equals(measureUnit)) {
            convertedForceInNewtons = measureValue * 0.22481;
        } else if (METRIC.equals(measureUnit)) {
            convertedForceInNewtons = measureValue * 0.1019;
        } else if (NEWTON.equals(measureUnit)) {
            convertedForceInNewtons = measureValue;
        } else {
            // invalid measure unit
            // return -1 representing an error
            return -1;
        }


        return convertedForceInNewtons;
    }

    public static MeasureUnit getDefault() {
        return IMPERIAL;
    }
}
