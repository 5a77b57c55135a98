package com.wellalin.dynamometer.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * Realm-stored holder for a single consent flag, read and written by Gson under the key "optin",
 * which is false until set.
 */
public class FirebaseConsent extends RealmObject {
    @SerializedName("optin")
    private boolean optIn;

    public FirebaseConsent() {
    }

    public boolean getOptIn() {
        return optIn;
    }

    public void setOptIn(boolean optIn) {
        this.optIn = optIn;
    }

}
