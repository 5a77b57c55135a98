package com.wellalin.dynamometer.model;

import io.realm.RealmObject;

import java.io.Serializable;

/**
 * Realm-stored result of one muscle test: the measure tested, the peak force, the force-to-weight
 * ratio, and the unit and test name as Strings. There are no Gson annotations, so any JSON mapping
 * uses the field names. Equality depends only on the name and the measure.
 */
public class MmtTest extends RealmObject implements Serializable {

    private String mmtMeasure;
    /**
     * Stored as a bare number. Which unit it is in is given only by the measureUnit String beside
     * it.
     */
    private double  peakForce;
    private double forceWeightRatio;

    private String measureUnit;
    private String mmtName;

    public MmtTest() {

    }

    public String getMmtMeasure() {
        return mmtMeasure;
    }

    public void setMmtMeasure(String mmtMeasure) {
        this.mmtMeasure = mmtMeasure;
    }

    public double getPeakForce() {
        return peakForce;
    }

    public void setPeakForce(double peakForce) {
        this.peakForce = peakForce;
    }

    public double getForceWeightRatio() {
        return forceWeightRatio;
    }

    public void setForceWeightRatio(double forceWeightRatio) {
        this.forceWeightRatio = forceWeightRatio;
    }

    public String getMeasureUnit() {
        return measureUnit;
    }

    public void setMeasureUnit(String measureUnit) {
        this.measureUnit = measureUnit;
    }

    public String getMmtName() {
        return mmtName;
    }

    public void setMmtName(String variantName) {
        this.mmtName = variantName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof MmtTest))
            return false;

        // mmtName and measure unique parameters for object

        MmtTest other = (MmtTest) obj;

        // Only mmtName and mmtMeasure take part. Two results with the same name and measure are
        // equal even when their peakForce, ratio or unit differ. For example, ("Grip", "Left",
        // 30.0) equals ("Grip", "Left", 45.0).
        boolean equals = other.getMmtName().equals(getMmtName());

        equals = equals && other.getMmtMeasure().equals(getMmtMeasure());

        return equals;
    }
}
