/*
 * Holds one patient record that Realm stores and Gson maps to and from JSON, with the id field as
 * the Realm primary key and guid kept as a separate value. Gender and measure unit are stored as
 * plain strings; gender is turned back into the Gender enum on read, falling back to a default.
 * The selected Mmt entries and the MmtTest results sit in RealmLists, and their getters hand out
 * ArrayList copies instead of the stored lists. Tests are added by addMmtTest or cleared through
 * clearCurrentMmtTests, which opens its own Realm write transaction. compareTo sorts patients by
 * their string id read as an integer.
 */
package com.wellalin.dynamometer.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Patient extends RealmObject implements Serializable, Comparable<Patient> {

    @SerializedName("guid")
    private String guid;
    /**
     * Primary key for Realm upserts such as copyToRealmOrUpdate, and the value compareTo sorts on;
     * it is a String, so it may hold non-numeric text.
     */
    @PrimaryKey
    @SerializedName("id")
    private String id;

    @SerializedName("ptId") private String ptId;
    @SerializedName("name") private String name;
    @SerializedName("weight") private double weight;
    @SerializedName("gender") private String gender;
    @SerializedName("birthdate") private Date birthDate;
    @SerializedName("currentMmt") private Mmt currentMmt;
    /**
     * The JSON key is "mmt", not the field name.
     */
    @SerializedName("mmt") private RealmList<Mmt> selectedMmts;
    @SerializedName("mmtTests") private RealmList<MmtTest> mmtTests;
    @SerializedName("measureUnit") private String measureUnit;
    @SerializedName("comment") private String comment;
    @SerializedName("dateAdded") private Date dateAdded;
    @SerializedName("force") private double force;
    @SerializedName("isArchived") private boolean isArchived;


    /**
     * Starts both lists empty so the list getters and addMmtTest have a list to work on for a
     * newly built patient; a new patient uses the imperial unit name until setMeasureUnit changes
     * it.
     */
    public Patient() {
        this.selectedMmts = new RealmList<>();
        this.mmtTests = new RealmList<>();
        this.measureUnit = MeasureUnit.IMPERIAL.getMeasureUnitsName();
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }


    public String getPtId() {
        return ptId;
    }

    public void setPtId(String ptId) {
        this.ptId = ptId;
    }

    public String getName() {
        return this.name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public double getWeight() {
        return weight;
    }
    public void setWeight(double weight) {
        this.weight = weight;
    }

    /**
     * The stored string is upper-cased before the enum lookup, so lookup succeeds only when that
     * upper-cased text equals a Gender constant name; null, empty or unmatched text returns
     * Gender.getDefault() instead of throwing.
     */
    public Gender getGender() {
        if (!TextUtils.isEmpty(gender)) {
            try {
                return Gender.valueOf(gender.toUpperCase());
            } catch(IllegalArgumentException exception) {
                return Gender.getDefault();
            }
        } else {
            return Gender.getDefault();
        }
    }
    /**
     * A null argument stores the UNASSIGNED string, so the field is not set to null through this
     * setter.
     */
    public void setGender(Gender gender) {
        if (gender == null) {
            this.gender = Gender.UNASSIGNED.getGender();
        } else {
            this.gender = gender.getGender();
        }
    }

    public Date getBirthDate() {
        return birthDate;
    }
    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public Mmt getCurrentMmt() {
        return currentMmt;
    }

    public void setCurrentMmt(Mmt currentMmt) {
        this.currentMmt = currentMmt;
    }

    /**
     * Changes made to the returned ArrayList do not reach the stored RealmList.
     */
    public List<Mmt> getSelectedMmts() {
        return new ArrayList<>(selectedMmts);
    }

    public void setSelectedMmts(List<Mmt> selectedMmts) {
        // Builds a fresh RealmList from the given elements; passing null throws a
        // NullPointerException at toArray.
        this.selectedMmts = new RealmList<Mmt>(selectedMmts.toArray(new Mmt[0]));
    }
    public List<MmtTest> getCurrentMmtTests() {
        return new ArrayList<>(mmtTests);
    }
    public void clearCurrentMmtTests() {
        // Clearing and upserting happen in one transaction, and try-with-resources closes the
        // Realm instance afterwards; the upsert matches the stored patient by its id.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                this.mmtTests.clear();
                r.copyToRealmOrUpdate(this);
            });
        }
    }

    private void setMmtTests(RealmList<MmtTest> mmtTests) {
        this.mmtTests = mmtTests;
    }

    public String getMeasureUnit() {
        return measureUnit;
    }
    public void setMeasureUnit(String measureUnit) {
        this.measureUnit = measureUnit;
    }
    public String getComment() {
        return comment;
    }
    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getDateAdded() {
        return dateAdded;
    }
    public void setDateAdded(Date dateAdded) {
        this.dateAdded = dateAdded;
    }

    public double getForce() {
        return force;
    }
    public void setForce(double force) {
        this.force = force;
    }

    public boolean isArchived() {
        return isArchived;
    }
    public void setArchived(boolean archived) {
        isArchived = archived;
    }

    public void addMmtTest(MmtTest mmtTest) {
        // indexOf relies on MmtTest equality, so an equal test is replaced at its position and
        // keeps the list order, while a new one is appended; this method starts no transaction, so
        // a Realm-managed patient needs a write transaction open around the call.
        int index = mmtTests.indexOf(mmtTest);
        if (index == -1) {
            mmtTests.add(mmtTest);
        } else {
            mmtTests.set(index, mmtTest);
        }
    }
    /**
     * Orders by numeric id, highest first: ids "10" and "2" sort as 10 then 2. A patient whose id
     * is empty or non-numeric sorts after one with a numeric id; two empty ids are equal.
     */
    @Override
    public int compareTo(Patient another) {
        if (TextUtils.isEmpty(another.getId()) && TextUtils.isEmpty(id)) {
            return 0;
        } else if (TextUtils.isEmpty(another.getId())) {
            return -1;
        } else if (TextUtils.isEmpty(id)) {
            return 1;
        }

        Integer anotherId;
        try {
            // Integer.parseInt also fails on text beyond the int range, such as "3000000000",
            // which is then ranked like non-numeric text and this patient sorts first.
            anotherId = Integer.parseInt(another.getId());
        } catch (NumberFormatException e) {
            return -1;
        }

        Integer thisId;
        try {
            thisId = Integer.parseInt(this.id);
        } catch (NumberFormatException e) {
            return 1;
        }

        // Arguments are swapped to sort in descending order: this id "7" against another "3" gives
        // 3.compareTo(7), a negative result, so this patient comes first.
        return anotherId.compareTo(thisId);
    }
}
