/*
 * Builds styled Spanned text for screens by assembling small HTML strings and parsing them with
 * Html.fromHtml. Private helpers wrap text in a font tag coloured with the app's main colour, or
 * in an anchor whose href gets an https or mailto prefix. The public builders pull localized
 * strings through Sydalio and join them with these helpers. Strings are inserted as-is, so any
 * markup inside them is parsed as HTML too.
 */
package com.wellalin.dynamometer.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;

import com.wellalin.dynamometer.R;
import com.wellalin.dynamometer.model.PatientMode;
import com.sydalio.android.Sydalio;

import java.util.Locale;

public class HtmlTextUtils {

    private static final String HTTPS_PROTOCOL = "https://";
    private static final String MAILTO_ATTRIBUTE = "mailto:";

    /**
     * Masks off the alpha byte and prints the remaining RGB bits as lowercase hex, e.g. 0xFF336699
     * becomes 336699.
     */
    private static String createColorizedText(Context context, String text) {
        String colorString = Integer.toHexString(ContextCompat.getColor(context, R.color.app_main_color) & 0x00ffffff);
        // Produces <font color=#rrggbb>text</font>, which Html.fromHtml turns into a foreground
        // colour span.
        return String.format("%s%s%s%s%s", "<font color=#", colorString, ">", text, "</font>");
    }

    private static String createColorizedLink(LinkType linkType, String link) {
        String rawLink = (LinkType.EMAIL.equals(linkType) ? MAILTO_ATTRIBUTE + link : (HTTPS_PROTOCOL + link) );
        String quotedLink = "\"" + rawLink + "\"";
        String anchor = "<a href=" + quotedLink + ">";
        return String.format("%s%s%s", anchor, link, "</a>");
    }

    /**
     * The number is printed with one decimal in the default locale, so 12.34 shows as 12.3, or
     * 12,3 in a comma-decimal locale, and is bolded together with the units.
     */
    public static Spanned createBoldUnit(String text, double weight, String units) {
        return Html.fromHtml(String.format(Locale.getDefault(), "%s <b>%.1f %s</b>", text, weight, units));
    }

    /**
     * The prefix stays plain and linkText is coloured, with one space between them.
     */
    public static Spanned createAuthButtonText(Context context, String prefixText, String linkText) {
        return Html.fromHtml(String.format("%s %s", prefixText, createColorizedText(context, linkText)));
    }

    /**
     * Builds two anchors whose href is a localized URL string and whose text is the matching
     * label. The format's space plus the one inside the anchor literal gives double spaces, which
     * Html.fromHtml collapses.
     */
    public static Spanned createTermsOfServiceText(Context context) {
        return Html.fromHtml(
                String.format("%s %s%s%s%s%s %s %s%s%s%s%s",
                        Sydalio.getStringNoDefaultValue(context,R.string.fragment_registration_terms),
                        " <a href='",
                        Sydalio.getStringNoDefaultValue(context,R.string.fragment_registration_terms_of_use),
                        "'>",
                        Sydalio.getStringNoDefaultValue(context,R.string.fragment_registration_terms_of_use_label),
                        "</a>",
                        Sydalio.getStringNoDefaultValue(context,R.string.fragment_registration_and),
                        " <a href='",
                        Sydalio.getStringNoDefaultValue(context,R.string.fragment_registration_privacy_policy),
                        "'>",
                        Sydalio.getStringNoDefaultValue(context,R.string.fragment_registration_privacy_policy_label),
                        "</a>"));
    }

    /**
     * The whole text is bold; any markup in the text is parsed rather than shown.
     */
    public static Spanned createBoldText(String text) {
        return Html.fromHtml(String.format("<b>%s</b>", text));
    }

    /**
     * MULTIPLE selects the standard-mode label and description. Every other value, null included,
     * selects the quick-test pair.
     */
    public static Spanned createPatientModeDescription(Context context, PatientMode patientMode) {
        if (PatientMode.MULTIPLE.equals(patientMode)) {
            return Html.fromHtml(String.format(Locale.getDefault(), "%s %s",
                    createColorizedText(context, Sydalio.getStringNoDefaultValue(context,R.string.fragment_patient_mode_standard_mode_label)),
                    Sydalio.getStringNoDefaultValue(context,R.string.fragment_patient_mode_standard_mode_description)));
        } else {
            return Html.fromHtml(String.format(Locale.getDefault(), "%s %s",
                    createColorizedText(context, Sydalio.getStringNoDefaultValue(context,R.string.fragment_patient_mode_quick_test_label)),
                    Sydalio.getStringNoDefaultValue(context,R.string.fragment_patient_mode_quick_test_description)));
        }
    }

    /**
     * Seven space-separated pieces alternate plain and coloured text; only the 2x, start and save
     * strings are coloured.
     */
    public static Spanned createDoubleSqueezeDescriptionText(Context context) {
        return Html.fromHtml(String.format(Locale.getDefault(), "%s %s %s %s %s %s %s",
                Sydalio.getStringNoDefaultValue(context,R.string.fragment_double_squeeze_gently_squeeze_the_device),
                createColorizedText(context, Sydalio.getStringNoDefaultValue(context,R.string.fragment_double_squeeze_2x)),
                Sydalio.getStringNoDefaultValue(context,R.string.fragment_double_squeeze_to),
                createColorizedText(context, Sydalio.getStringNoDefaultValue(context,R.string.fragment_double_squeeze_start)),
                Sydalio.getStringNoDefaultValue(context,R.string.fragment_double_squeeze_test_or),
                createColorizedText(context, Sydalio.getStringNoDefaultValue(context,R.string.fragment_double_squeeze_save)),
                Sydalio.getStringNoDefaultValue(context,R.string.fragment_double_squeeze_results)));
    }

    /**
     * Plain subtitle followed by an https anchor whose visible text is the localized link string.
     */
    public static Spanned createDashboardTrialScreenSubtitleText(Context context) {
        return  Html.fromHtml(String.format(Locale.getDefault(), "%s %s",
                Sydalio.getStringNoDefaultValue(context,R.string.fragment_dashboard_trial_subtitle),
                createColorizedLink(LinkType.NORMAL, Sydalio.getStringNoDefaultValue(context,R.string.fragment_dashboard_trial_subtitle_link))));
    }

    /**
     * Html.fromHtml treats the \n separators as ordinary whitespace, so the four parts flow as one
     * line. The second link uses EMAIL and so gets a mailto href.
     */
    public static Spanned createDashboardReminderScreenSubtitleText(Context context) {
        return  Html.fromHtml(String.format(Locale.getDefault(), "%s\n%s.\n%s\n%s",
                Sydalio.getStringNoDefaultValue(context,R.string.fragment_dashboard_reminder_dashboard_text),
                createColorizedLink(LinkType.NORMAL, Sydalio.getStringNoDefaultValue(context, R.string.fragment_dashboard_reminder_dashboard_link)),
                Sydalio.getStringNoDefaultValue(context,R.string.fragment_dashboard_reminder_contact_text),
                createColorizedLink(LinkType.EMAIL, Sydalio.getStringNoDefaultValue(context,R.string.fragment_dashboard_reminder_contact_link))));
    }

    /**
     * Selects the href prefix in createColorizedLink.
     */
    private enum LinkType {NORMAL, EMAIL}
}
