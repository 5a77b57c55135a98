/*
 * Maps English test-area, movement and unit names to localized display strings fetched through
 * Sydalio, and falls back to the input when no mapping exists. Test areas are matched exactly,
 * except that any name containing the OTHER test area's name maps to one shared string. Measures
 * arrive as a comma-space list and are translated item by item, then rejoined. The gender list is
 * built from the Gender enum with its last constant left out.
 */
package com.wellalin.dynamometer.util;

import android.content.Context;
import android.text.TextUtils;

import com.wellalin.dynamometer.R;
import com.wellalin.dynamometer.model.Gender;
import com.wellalin.dynamometer.model.MeasureUnit;
import com.wellalin.dynamometer.model.Mmt;
import com.sydalio.android.Sydalio;

public class LocalizationUtils {

    /**
     * A null or empty name gives an empty string. Unknown names are returned unchanged, so the
     * caller always has something to display.
     */
    public static String getLocalizedTestArea(Context context, String mmtName) {
        if (TextUtils.isEmpty(mmtName)) {
            return "";
        }
        // This is a substring test, not equality: any name that includes the OTHER name, even with
        // extra text around it, maps to the single other label. It runs before the switch, so it
        // also takes priority over the exact keys.
        if (mmtName.contains(Mmt.OTHER.getMmtName())) {
            return Sydalio.getStringNoDefaultValue(context,R.string.test_area_other);
        } else {
            // Keys must match exactly, including case, the space after the slash and the (R)/(L)
            // suffix with a space before it; "Hip(R)" would fall through to the default.
            switch (mmtName) {
                case "Neck":
                    return Sydalio.getStringNoDefaultValue(context,R.string.test_area_neck);
                case "Cervical/ Neck (R)":
                    return Sydalio.getStringNoDefaultValue(context,R.string.test_area_cervical_neck_r);
                case "Cervical/ Neck (L)":
                    return Sydalio.getStringNoDefaultValue(context,R.string.test_area_cervical_neck_l);
                case "Lumbar/ Thoracic (R)":
                    return Sydalio.getStringNoDefaultValue(context,R.string.test_area_lumbar_thoracic_r);
                case "Lumbar/ Thoracic (L)":
                    return Sydalio.getStringNoDefaultValue(context,R.string.test_area_lumbar_thoracic_l);
                case "Hip (R)":
                    return Sydalio.getStringNoDefaultValue(context,R.string.test_area_hip_r);
                case "Hip (L)":
                    return Sydalio.getStringNoDefaultValue(context,R.string.test_area_hip_l);
                case "Knee/ Upper Leg (R)":
                    return Sydalio.getStringNoDefaultValue(context,R.string.test_area_knee_upper_leg_r);
                case "Knee/ Upper Leg (L)":
                    return Sydalio.getStringNoDefaultValue(context,R.string.test_area_knee_upper_leg_l);
                case "Ankle (R)":
                    return Sydalio.getStringNoDefaultValue(context,R.string.test_area_ankle_r);
                case "Ankle (L)":
                    return Sydalio.getStringNoDefaultValue(context,R.string.test_area_ankle_l);
                case "Hand (R)":
                    return Sydalio.getStringNoDefaultValue(context,R.string.test_area_hand_r);
                case "Hand (L)":
                    return Sydalio.getStringNoDefaultValue(context,R.string.test_area_hand_l);
                case "Forearm/ Wrist (R)":
                    return Sydalio.getStringNoDefaultValue(context,R.string.test_area_forearm_wrist_r);
                case "Forearm/ Wrist (L)":
                    return Sydalio.getStringNoDefaultValue(context,R.string.test_area_forearm_wrist_l);
                case "Elbow (R)":
                    return Sydalio.getStringNoDefaultValue(context,R.string.test_area_elbow_r);
                case "Elbow (L)":
                    return Sydalio.getStringNoDefaultValue(context,R.string.test_area_elbow_l);
                case "Shoulder (R)":
                    return Sydalio.getStringNoDefaultValue(context,R.string.test_area_shoulder_r);
                case "Shoulder (L)":
                    return Sydalio.getStringNoDefaultValue(context,R.string.test_area_shoulder_l);
                case "Scapula (R)":
                    return Sydalio.getStringNoDefaultValue(context,R.string.test_area_scapula_r);
                case "Scapula (L)":
                    return Sydalio.getStringNoDefaultValue(context,R.string.test_area_scapula_l);
                // Unmapped names pass through untranslated, in whatever language they arrived.
                default:
                    return mmtName;
            }
        }
    }

    /**
     * Splits on exactly comma plus space, translates each piece and rejoins with the same
     * separator, so "Flexion, Extension" becomes the two localized words joined by ", ". Pieces
     * separated by a bare comma stay joined and fall through untranslated. An empty input gives
     * one empty piece and returns empty, while a null input throws a NullPointerException from
     * split.
     */
    public static String getLocalizedMeasures(Context context, String measuresString) {
        String[] measureArray = measuresString.split(", ");
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < measureArray.length; i++) {
            stringBuilder.append(getLocalizedMovement(context, measureArray[i]));
            // The separator is added between items only, never after the last one.
            if (i < measureArray.length - 1) {
                stringBuilder.append(", ");
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Exact, case-sensitive match. The suffixed forms have no space before the parenthesis, e.g.
     * "Rotation(R)", unlike the test-area keys, and plain "Rotation" has its own entry. Unknown or
     * empty movements come back unchanged.
     */
    private static String getLocalizedMovement(Context context, String movement) {
        switch (movement) {
            case "Abduction":
                return Sydalio.getStringNoDefaultValue(context,R.string.test_area_movement_abduction);
            case "Adduction":
                return Sydalio.getStringNoDefaultValue(context,R.string.test_area_movement_adduction);
            case "Extension":
                return Sydalio.getStringNoDefaultValue(context,R.string.test_area_movement_extension);
            case "Flexion":
                return Sydalio.getStringNoDefaultValue(context,R.string.test_area_movement_flexion);
            case "Pronation":
                return Sydalio.getStringNoDefaultValue(context,R.string.test_area_movement_pronation);
            case "Supination":
                return Sydalio.getStringNoDefaultValue(context,R.string.test_area_movement_supination);
            case "Lateral Flexion(R)":
                return Sydalio.getStringNoDefaultValue(context,R.string.test_area_movement_lateral_flexion_r);
            case "Lateral Flexion(L)":
                return Sydalio.getStringNoDefaultValue(context,R.string.test_area_movement_lateral_flexion_l);
            case "Rotation(R)":
                return Sydalio.getStringNoDefaultValue(context,R.string.test_area_movement_rotation_r);
            case "Rotation(L)":
                return Sydalio.getStringNoDefaultValue(context,R.string.test_area_movement_rotation_l);
            case "Dorsiflexion":
                return Sydalio.getStringNoDefaultValue(context,R.string.test_area_movement_dorsiflexion);
            case "Plantar Flexion":
                return Sydalio.getStringNoDefaultValue(context,R.string.test_area_movement_plantar_flexion);
            case "Inversion":
                return Sydalio.getStringNoDefaultValue(context,R.string.test_area_movement_inversion);
            case "Eversion":
                return Sydalio.getStringNoDefaultValue(context,R.string.test_area_movement_eversion);
            case "Rotation":
                return Sydalio.getStringNoDefaultValue(context,R.string.test_area_movement_rotation);
            case "Grip":
                return Sydalio.getStringNoDefaultValue(context,R.string.test_area_movement_grip);
            case "Radial Deviation":
                return Sydalio.getStringNoDefaultValue(context,R.string.test_area_movement_radial_deviation);
            case "Ulnar Deviation":
                return Sydalio.getStringNoDefaultValue(context,R.string.test_area_movement_ulnar_deviation);
            case "Lateral Flexion":
                return Sydalio.getStringNoDefaultValue(context,R.string.test_area_movement_lateral_flexion);
            case "Internal Rotation":
                return Sydalio.getStringNoDefaultValue(context,R.string.test_area_movement_internal_rotation);
            case "External Rotation":
                return Sydalio.getStringNoDefaultValue(context,R.string.test_area_movement_external_rotation);
            case "Elevation":
                return Sydalio.getStringNoDefaultValue(context,R.string.test_area_movement_elevation);
            case "Depression":
                return Sydalio.getStringNoDefaultValue(context,R.string.test_area_movement_depression);
            case "Protraction":
                return Sydalio.getStringNoDefaultValue(context,R.string.test_area_movement_protraction);
            case "Retraction":
                return Sydalio.getStringNoDefaultValue(context,R.string.test_area_movement_retraction);

            default:
                return movement;
        }
    }

    /**
     * Compares case-insensitively against each unit's label in the order imperial, metric, newton.
     * A label matching none of them, null included, is returned as-is.
     */
    public static String getLocalizedMeasureUnitLabel(Context context, String measureUnitLabel) {
        if (MeasureUnit.IMPERIAL.getMeasureUnitsLabel().equalsIgnoreCase(measureUnitLabel)) {
            return Sydalio.getStringNoDefaultValue(context,R.string.units_dialog_imperial_label);
        } else if (MeasureUnit.METRIC.getMeasureUnitsLabel().equalsIgnoreCase(measureUnitLabel)) {
            return Sydalio.getStringNoDefaultValue(context,R.string.units_dialog_metric_label);
        } else if (MeasureUnit.NEWTON.getMeasureUnitsLabel().equalsIgnoreCase(measureUnitLabel)) {
            return Sydalio.getStringNoDefaultValue(context,R.string.units_dialog_newton_label);
        } else {
            return measureUnitLabel;
        }
    }

    /**
     * Returns the localized text of each Gender constant except the last, in declaration order;
     * with three constants, for example, the array holds the first two.
     */
    public static String[] getLocalizedGenders() {
        String[] genders = new String[Gender.values().length - 1];
        for (int i = 0; i < Gender.values().length - 1; i++) {
            genders[i] = Gender.values()[i].getLocalizedGender();
        }
        return genders;
    }
}
