package com.wellalin.dynamometer.model.error;

/**
 * The outcome of a form check: whether it passed and, when it did not, the message to show.
 */
public class ValidationResult {

    private boolean valid;
    private String error;

    public ValidationResult(boolean valid, String error) {
        this.valid = valid;
        this.error = error;
    }

    public boolean isValid() {
        return valid;
    }

    public String getError() {
        return error;
    }
}
