/*
 * Holds the account details that User reaches through its userInfo field: id, email, full name,
 * role and a consent flag. The consent flag is not a field of its own but lives in a nested
 * FirebaseConsent, and the boolean accessors read and write its opt-in value.
 */
package com.wellalin.dynamometer.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class UserInfo extends RealmObject {

    /**
     * The JSON key is "id", stored under the name userId.
     */
    @SerializedName("id")
    private String userId;

    @SerializedName("email")
    private String email;

    @SerializedName("fullName")
    private String fullName;

    @SerializedName("role")
    private String role;

    @SerializedName("firebaseConsent")
    private FirebaseConsent firebaseConsent;

    /**
     * Creating the FirebaseConsent here keeps the consent accessors from dereferencing null on a
     * new instance.
     */
    public UserInfo() {
        this.firebaseConsent = new FirebaseConsent();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public boolean getFirebaseConsent() {
        // Returns only the nested object's opt-in boolean, not the FirebaseConsent itself.
        return firebaseConsent.getOptIn();
    }

    public void setFirebaseConsent(boolean state) {
        firebaseConsent.setOptIn(state);
    }
}
