/*
 * Static helpers for form input: hiding the soft keyboard, checking registration and login fields,
 * and checking a patient weight against a per-unit range. The validators return a ValidationResult
 * that carries a localized message fetched through Sydalio on failure, or null on success.
 */
package com.wellalin.dynamometer.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.wellalin.dynamometer.Constants;
import com.wellalin.dynamometer.R;
import com.wellalin.dynamometer.model.MeasureUnit;
import com.wellalin.dynamometer.model.error.ValidationResult;
import com.sydalio.android.Sydalio;

public class GeneralUtils {

    /**
     * Does nothing for a null view or when the input method service is unavailable; otherwise
     * hides the keyboard using the view's window token.
     */
    public static void hideKeyboardFrom(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Checks email, then password, then empty names, then short names, and returns at the first
     * failure, so only one message is shown. Names are trimmed, so " Al " passes while " A " fails
     * the two-character rule.
     */
    public static ValidationResult validateRegistrationCredentials(Context context, String email, String password, String firstName, String lastName){

        if (email == null || email.length() == 0 || !Constants.EMAIL_ADDRESS.matcher(email).matches()) {
            return new ValidationResult(false, Sydalio.getStringNoDefaultValue(context,R.string.fragment_registration_invalid_email));
        }

        if (password == null || password.length() == 0 || !Constants.PASSWORD_PATTERN.matcher(password).matches()) {
            return new ValidationResult(false, Sydalio.getStringNoDefaultValue(context, R.string.fragment_registration_invalid_password));
        }

        // Null and blank names share one message. The length check below relies on this step
        // having ruled out null.
        if (firstName == null || firstName.trim().length() == 0
                || lastName == null || lastName.trim().length() == 0) {
            return new ValidationResult(false, Sydalio.getStringNoDefaultValue(context, R.string.fragment_registration_empty_name));
        }

        if (firstName.trim().length() < 2 || lastName.trim().length() < 2) {
            return new ValidationResult(false, Sydalio.getStringNoDefaultValue(context, R.string.fragment_registration_short_name));
        }

        return new ValidationResult(true, null);
    }

    public static ValidationResult validateEmail(Context context, String email){
        if (email == null || email.length() == 0 || !Constants.EMAIL_ADDRESS.matcher(email).matches()) {
            return new ValidationResult(false,  Sydalio.getStringNoDefaultValue(context,R.string.fragment_login_invalid_email));
        }
        return new ValidationResult(true, null);
    }

    /**
     * With ignoreZero false, a weight of exactly 0 is accepted; with it true, 0 falls through to
     * the range and fails. Ranges are inclusive: imperial 5 to 800, metric 3 to 400, newton 30 to
     * 4000. A null or other unit yields false.
     */
    public static boolean validatePatientWeight(double weight, MeasureUnit measureUnit, boolean ignoreZero) {
        if (!ignoreZero && weight == 0) {
            return true;
        }
        if (MeasureUnit.IMPERIAL.equals(measureUnit)) {
            return weight >= 5.0 && weight <= 800.0;
        } else if (MeasureUnit.METRIC.equals(measureUnit)) {
            return weight >= 3.0 && weight <= 400.0;
        } else if (MeasureUnit.NEWTON.equals(measureUnit)) {
            return weight >= 30.0 && weight <= 4000.0;
        }
        return false;
    }
}
