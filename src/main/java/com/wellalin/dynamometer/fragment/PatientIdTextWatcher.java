/*
 * Keeps the patient details form in step with the ID field as the user types. While the ID field
 * has focus, each text change either resets the fragment to a new, empty Patient (when the text is
 * empty) or looks the ID up in the fragment's data source and fills the form from the result. A
 * found patient is shown only when it has a name and its ptId equals the signed-in user's email;
 * otherwise every detail field is cleared. It reads and replaces the fragment's patient through
 * the fragment's package-private accessors, so the fragment must have bound its views and loaded
 * its user and data source before any text change arrives.
 */
package com.wellalin.dynamometer.fragment;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.wellalin.dynamometer.Constants;
import com.wellalin.dynamometer.model.Gender;
import com.wellalin.dynamometer.model.MeasureUnit;
import com.wellalin.dynamometer.model.Patient;
import com.wellalin.dynamometer.util.LocalizationUtils;
import com.sydalio.android.Sydalio;

import java.util.Locale;

class PatientIdTextWatcher implements TextWatcher {

    final PatientsDetailsFragment owner;

    PatientIdTextWatcher(PatientsDetailsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Reacts only while the ID field itself holds focus, so text set from code while another
        // view is focused (such as filling the ID in onViewCreated) triggers no lookup.
        if(!owner.getPatientId().equals(owner.getActivity().getCurrentFocus())) {
            return;
        }

        if (TextUtils.isEmpty(charSequence.toString())) {
            owner.setPatient(new Patient());
            Sydalio.setText(owner.getPatientNameValue(), "");
            Sydalio.setText(owner.getPatientWeightValue(), "");
            Sydalio.setText(owner.getPatientGenderValue(), "");
            Sydalio.setText(owner.getPatientBirthDateValue(), "");
            Sydalio.setText(owner.getPatientMmtValue(), "");
            Sydalio.setText(owner.getPatientComment(), "");
        } else {
            // The lookup runs on every keystroke with the full current text, so typing "P12"
            // queries "P", then "P1", then "P12", and the fragment's patient is replaced each
            // time.
            owner.setPatient(owner.getDataSource().getPatientById(charSequence.toString()));
            if (!TextUtils.isEmpty(owner.getPatient().getName()) && owner.getUser().getEmail().equals(owner.getPatient().getPtId())) {
                double weightInMeasureUnits = MeasureUnit.convertMeasureFromNewtons(owner.getPatient().getWeight(), owner.getUser().getMeasureUnit());
                Sydalio.setText(owner.getPatientNameValue(), owner.getPatient().getName());
                // Weight is stored in newtons and shown in the user's unit with one decimal; zero
                // or below is shown as empty.
                Sydalio.setText(owner.getPatientWeightValue(), owner.getPatient().getWeight() > 0 ? String.format(Locale.getDefault(), "%.1f", weightInMeasureUnits) : "");
                Sydalio.setText(owner.getPatientComment(), owner.getPatient().getComment());
                // In this branch, gender, birth date and MMT are written only when present, so a
                // patient without them leaves the text those fields already had.
                if (owner.getPatient().getGender() != null && !Gender.UNASSIGNED.equals(owner.getPatient().getGender())) {
                    Sydalio.setText(owner.getPatientGenderValue(), owner.getPatient().getGender().getLocalizedGender());
                }
                if (owner.getPatient().getBirthDate() != null) {
                    String date = Constants.PATIENT_BIRTH_DATE_FORMAT.format(owner.getPatient().getBirthDate());
                    Sydalio.setText(owner.getPatientBirthDateValue(), date);
                }
                if (owner.getPatient().getCurrentMmt() != null) {
                    Sydalio.setText(owner.getPatientMmtValue(), LocalizationUtils.getLocalizedTestArea(owner.getContext(), owner.getPatient().getCurrentMmt().getMmtName()));
                }
            } else {
                Sydalio.setText(owner.getPatientNameValue(), "");
                Sydalio.setText(owner.getPatientWeightValue(), "");
                Sydalio.setText(owner.getPatientGenderValue(), "");
                Sydalio.setText(owner.getPatientBirthDateValue(), "");
                Sydalio.setText(owner.getPatientMmtValue(), "");
                Sydalio.setText(owner.getPatientComment(), "");
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {}
}
