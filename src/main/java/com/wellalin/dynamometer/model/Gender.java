package com.wellalin.dynamometer.model;

public enum Gender {
    /**
     * The localized labels are set once, from the app's resources when the application starts, so
     * they do not follow a later change of language.
     */
    MALE("Male", ""),
    FEMALE("Female", ""),
    /**
     * UNASSIGNED has no localized label, only an empty string.
     */
    UNASSIGNED("Unassigned","");

    private String gender;
    private String localizedGender;

    Gender(String gender, String localizedGender) {
        this.gender = gender;
        this.localizedGender = localizedGender;
    }

    public String getGender() {
        return gender;
    }

    /**
     * This changes the shared constant for the whole process, which also changes what getValueOf
     * matches.
     */
    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getLocalizedGender() {
        return localizedGender;
    }

    public void setLocalizedGender(String localizedGender) {
        this.localizedGender = localizedGender;
    }

    /**
     * Matches the English name ignoring case, so "male" gives MALE. A null or unknown value falls
     * back to UNASSIGNED.
     */
    public static Gender getValueOf(String gender) {
        int length = values().length;
        Gender genderValue;

        for (int i = 0; i < length; i++) {
            genderValue = values()[i];
            if(genderValue.getGender().equalsIgnoreCase(gender)) {
                return genderValue;
            }
        }

        return getDefault();
    }

    public static Gender getDefault() {
        return UNASSIGNED;
    }
}
