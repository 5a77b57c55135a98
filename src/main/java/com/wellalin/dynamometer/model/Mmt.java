package com.wellalin.dynamometer.model;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Realm-stored muscle test entry with a primary-key id, a name and a comma-separated list of
 * measures. It can be built empty, from a name only, or from a JSON object. The shared OTHER
 * instance, named "Other", anchors the special matching rule in equals.
 */
public class Mmt extends RealmObject implements Serializable {

    public static final String ID_KEY = "id";
    public static final String MOVEMENTS_KEY = "movements";
    public static final String AREA_KEY = "area";

    /**
     * Created through the name-only constructor, so its id stays null. Only its name is read, in
     * equals.
     */
    public static final Mmt OTHER = new Mmt("Other");

    @PrimaryKey
    @SerializedName("id")
    private String id;
    @SerializedName("mmtName")
    private String mmtName;
    @SerializedName("mmtMeasures")
    private String mmtMeasures;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Mmt() {
    }

    public Mmt(String mmtName) {
        this.mmtName = mmtName;
    }

    /**
     * org.json's optString returns an empty String for a missing key, so a missing key gives ""
     * rather than null. The name is read from the "area" key, not from a name key.
     */
    public Mmt(JSONObject mmtJson) {
        id = mmtJson.optString(ID_KEY);
        mmtName = mmtJson.optString(AREA_KEY);
    }

    public String getMmtName() {
        return mmtName;
    }

    public void setMmtName(String mmtName) {
        this.mmtName = mmtName;
    }

    public String getMmtMeasures() {
        return mmtMeasures;
    }

    public void setMmtMeasures(String mmtMeasures) {
        this.mmtMeasures = mmtMeasures;
    }

    public List<String> getMmtMeasuresList() {
        // Splits only on a comma followed by one space, so "Flexion, Extension" gives two items,
        // while "Flexion,Extension" stays one item. A non-null result is a fixed-size list backed
        // by the array, and null gives a new empty ArrayList.
        return getMmtMeasures() != null ?  Arrays.asList(getMmtMeasures().split(", ")): new ArrayList<String>();
    }

    /**
     * Compare two Mmts objects: if the compared one is an "Other, some_muscle_area" object then
     * they are equal when its name contains this object's name
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof Mmt) {
            Mmt mmtObj = (Mmt) obj;
            // Example: this name "Shoulder" and the other's name "Other, Shoulder" match here,
            // whatever either id is.
            if (mmtObj.getMmtName() != null && mmtObj.getMmtName().contains(OTHER.getMmtName()) && mmtObj.getMmtName().contains(getMmtName())) {
                return true;
            } else {
                // Outside the "Other" case, both the name and the id must be non-null and equal.
                // An unsaved object with a null id therefore never equals another one.
                return getMmtName() != null && getMmtName().equals(mmtObj.getMmtName()) && getId() != null && getId().equals(mmtObj.getId());
            }
        }
        return false;
    }
}
