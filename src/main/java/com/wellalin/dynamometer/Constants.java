/*
 * Holds app-wide constants: server endpoint URLs that all derive from one base URL, string keys,
 * shared date formats and validation patterns. The private constructor keeps the class from being
 * instantiated. Every value is fixed once the class loads, including the default locale that the
 * date formats capture.
 */
package com.wellalin.dynamometer;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Lint is silenced because the formats read Locale.getDefault() only once, at class load, so a
 * later change of the device locale does not reach them.
 */
@SuppressLint("ConstantLocale")
public class Constants {

    private Constants() {
    }

    /**
     * Every endpoint below is built from this base, so changing it moves all requests. The
     * dynamometer.base_url system property points it elsewhere, e.g. at a server on this machine.
     */
    private static final String BASE_URL = System.getProperty("dynamometer.base_url", "https://prod.example");

//--- endpoints ---//

    public static final String TEST_DATA_URL = BASE_URL + "/api/force/test";
    public static final String PATIENT_DATA_URL = BASE_URL + "/api/force/patient";
    public static final String TEST_AREAS_URL = BASE_URL + "/api/force/testarea";
    public static final String SYNC_USER_DATA_URL = BASE_URL + "/api/force/profile";
    public static final String PATIENT_ARCHIVE_URL = BASE_URL + "/api/force/patient/archive";
    public static final String LOGIN_URL = BASE_URL + "/api/force/login";
    public static final String LOGIN_WITH_FACEBOOK_URL = BASE_URL + "/sync/LoginWithFacebook";
    public static final String LOGIN_WITH_GOOGLE_URL = BASE_URL + "/sync/LoginWithGoogle";
    public static final String REGISTER_URL = BASE_URL + "/api/force/register";
    public static final String RESET_PASSWORD_URL = BASE_URL + "/identity/password/forgot";
    public static final String SYNC_FIREBASE_CONSENT_URL = BASE_URL + "/identity/profile/update";

    public static final String PROTOCOL_VERSION = "protocol_version";
    public static final String FIRMWARE_VERSION = "firmware_version";

    public static final String CURRENT_PATIENT_ID = "patient_id";

    public static final String SELECTED_MMTS = "selected_mmts";
    public static final String SINGLE_PATIENT = "single_patient";

    // format time
    public static final SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
    static {
        // The pattern ends in a literal 'Z', so the timestamps are written and read in UTC.
        DEFAULT_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * No time zone is set, so birth dates are formatted and parsed in the device's default zone,
     * unlike DEFAULT_DATE_FORMAT.
     */
    public static final SimpleDateFormat PATIENT_BIRTH_DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());

    // regex
    public static final Pattern PASSWORD_PATTERN = Pattern.compile("(?=.*?[A-Z])(?=.*?[a-z])(?=.*?[0-9]).{8,16}");
    public static final Pattern EMAIL_ADDRESS = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    public static final String SHOULD_INIT_SEARCH = "should_init_search";

    public static final String USER_EMAIL = "user_email";
    public static final String USER_DATA = "user_data";
}
