/*
 * Robolectric tests of GeneralUtils' registration and email validation. Each failure is compared
 * with the string resource message it must return.
 */
package com.wellalin.dynamometer.util;

import android.content.Context;

import com.wellalin.dynamometer.R;
import com.wellalin.dynamometer.model.error.ValidationResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ValidationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Turns a ValidationResult into null when valid or into its error text, so one assertion
     * checks both the outcome and the message.
     */
    private String registrationError(String email, String password, String first, String last) {
        ValidationResult result = GeneralUtils.validateRegistrationCredentials(context, email, password, first, last);
        return result.isValid() ? null : result.getError();
    }

    @Test
    public void registrationRulesRunInOrderWithTheirMessages() {
        String invalidEmail = context.getString(R.string.fragment_registration_invalid_email);
        String invalidPassword = context.getString(R.string.fragment_registration_invalid_password);
        String emptyName = context.getString(R.string.fragment_registration_empty_name);
        String shortName = context.getString(R.string.fragment_registration_short_name);

        assertNull(registrationError("ann.lee@example.com", "Passw0rd", "Ann", "Lee"));
        // With email, password and both names all invalid, the email message wins. The rules
        // therefore run in the order email, password, names.
        assertEquals(invalidEmail, registrationError("ann.lee@example", "x", "", ""));
        assertEquals(invalidEmail, registrationError(null, "Passw0rd", "Ann", "Lee"));
        // No capital letter fails, as do four characters ("Pa55") and seventeen
        // ("Passw0rdPassw0rd1"). The length is bounded both ways, and the eight-character
        // "Passw0rd" passes.
        assertEquals(invalidPassword, registrationError("a@b.co", "password1", "Ann", "Lee"));
        assertEquals(invalidPassword, registrationError("a@b.co", "Pa55", "Ann", "Lee"));
        assertEquals(invalidPassword, registrationError("a@b.co", "Passw0rdPassw0rd1", "Ann", "Lee"));
        // Names are trimmed: spaces alone count as empty, and " L " counts as one character, too
        // short, while the three-letter "Lee" passes.
        assertEquals(emptyName, registrationError("a@b.co", "Passw0rd", "   ", "Lee"));
        assertEquals(shortName, registrationError("a@b.co", "Passw0rd", "Ann", " L "));
    }

    @Test
    public void emailRuleForLogin() {
        assertTrue(GeneralUtils.validateEmail(context, "x+tag@mail.example.org").isValid());
        ValidationResult result = GeneralUtils.validateEmail(context, "no-at-sign.example.org");
        assertEquals(context.getString(R.string.fragment_login_invalid_email), result.getError());
    }
}
