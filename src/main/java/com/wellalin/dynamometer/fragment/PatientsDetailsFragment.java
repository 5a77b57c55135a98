/*
 * Shows and edits one patient's details form and saves it before a test. The patient arrives as
 * JSON in the arguments, is decoded in onCreate, bound to the views in onViewCreated, and is then
 * replaced whenever the ID changes. PatientIdTextWatcher looks it up on each keystroke while the
 * ID field is focused, and the focus listener repeats the lookup when focus leaves with a changed
 * ID. The gender and birth-date pickers write straight into the shared patient field. The start
 * button validates ID, weight and MMT, copies the form into the patient, uploads it, logs its ID,
 * saves it locally and moves to the dashboard.
 */
package com.wellalin.dynamometer.fragment;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.wellalin.dynamometer.Constants;
import com.wellalin.dynamometer.R;
import com.wellalin.dynamometer.activity.MainActivity;
import com.wellalin.dynamometer.data.source.ActivforceDataSource;
import com.wellalin.dynamometer.data.source.ActivforceRepository;
import com.wellalin.dynamometer.dialog.BirthDatePickerDialog;
import com.wellalin.dynamometer.model.Gender;
import com.wellalin.dynamometer.model.MeasureUnit;
import com.wellalin.dynamometer.model.Patient;
import com.wellalin.dynamometer.model.User;
import com.wellalin.dynamometer.network.RequestManager;
import com.wellalin.dynamometer.util.GeneralUtils;
import com.wellalin.dynamometer.util.LocalizationUtils;
import com.wellalin.dynamometer.util.PreferencesUtils;
import com.sydalio.android.Sydalio;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressLint("ValidFragment")
public class PatientsDetailsFragment extends BaseFragment {

    private EditText patientId;
    private TextView patientMmtValue;
    private EditText patientNameValue;
    private EditText patientWeightValue;
    private EditText patientGenderValue;
    private EditText patientBirthDateValue;
    private EditText patientComment;
    private TextView weightLabel;

    private ActivforceDataSource dataSource;
    private PreferencesUtils preferencesUtils;
    private User user;
    /**
     * The patient being edited, shared with PatientIdTextWatcher through getPatient and
     * setPatient. ID lookups replace it wholesale, so a reference taken earlier can point to an
     * object the form no longer uses.
     */
    private Patient patient;
    private Button btnStartTest;
    /**
     * ID text captured when the ID field gains focus, compared on focus loss to skip a repeated
     * lookup.
     */
    private String initialPatientIdValue;

    // rejects any input other than letters, digits, '-', ' ' and '\''
    private InputFilter alphaNumericFilter = (source, start, end, dest, dstart, dend) -> {
        // Returning "" drops the whole inserted chunk as soon as one character is invalid, and
        // null keeps the input as typed; pasting "Ann#2" inserts nothing, while "O'Neil-2" passes.
        for (int i = start; i < end; i++) {
            if (!Character.isLetterOrDigit(source.charAt(i)) && '-' != source.charAt(i)
                    && ' ' != source.charAt(i) && '\'' != source.charAt(i)) {
                return "";
            }
        }
        return null;
    };

    /**
     * The patient is passed as a Gson JSON string under Constants.CURRENT_PATIENT_ID, so only the
     * fields Gson serializes reach the fragment.
     */
    public static PatientsDetailsFragment newInstance(Patient patient) {
        PatientsDetailsFragment fragment = new PatientsDetailsFragment();
        Bundle bundle = new Bundle();
        String json = new Gson().toJson(patient);
        bundle.putString(Constants.CURRENT_PATIENT_ID, json);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Repository, preferences and user are loaded before any view exists; the listeners set up
        // later use user and dataSource without null checks.
        dataSource = new ActivforceRepository(getContext());
        preferencesUtils = new PreferencesUtils(getContext());
        user = dataSource.getUser();
        // Gson builds a new Patient here, so edits in this fragment never touch the caller's
        // object. A "null" argument yields null, which onViewCreated replaces with a new Patient.
        patient = new Gson().fromJson(getArguments().getString(Constants.CURRENT_PATIENT_ID), Patient.class);
        // The window keeps its size and position when the soft keyboard opens; this is set on the
        // activity's window, not only on this fragment's views.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_patients_details, container, false);

        patientId = rootView.findViewById(R.id.fragment_patients_details_id);
        patientNameValue = rootView.findViewById(R.id.fragment_patients_details_name);
        patientWeightValue = rootView.findViewById(R.id.fragment_patients_details_weight);
        patientGenderValue = rootView.findViewById(R.id.fragment_patients_details_gender);
        patientBirthDateValue = rootView.findViewById(R.id.fragment_patients_details_birth_date);
        patientMmtValue = rootView.findViewById(R.id.fragment_patients_details_mmt);
        patientComment = rootView.findViewById(R.id.fragment_patients_details_comment);
        weightLabel = rootView.findViewById(R.id.fragment_patients_details_weight_label);
        btnStartTest = rootView.findViewById(R.id.fragment_patients_details_done);
        // The letter/digit filter is put first, in front of the filters already on the name field,
        // so those still apply after it.
        List<InputFilter> alphaNumericFilterList = new ArrayList<>(Arrays.asList(patientNameValue.getFilters()));
        alphaNumericFilterList.add(0, alphaNumericFilter);
        InputFilter[] alphaNumericFilters = alphaNumericFilterList.toArray(new InputFilter[0]);
        patientNameValue.setFilters(alphaNumericFilters);
        // The ID field gets the same filter in front of its own filters.
        alphaNumericFilterList = new ArrayList<>(Arrays.asList(patientId.getFilters()));
        alphaNumericFilterList.add(0, alphaNumericFilter);
        alphaNumericFilters = alphaNumericFilterList.toArray(new InputFilter[0]);
        patientId.setFilters(alphaNumericFilters);
        patientId.setOnFocusChangeListener((v, hasFocus) -> {
            // Gaining focus only records the starting text; the lookup happens on focus loss.
            if (hasFocus) {
                initialPatientIdValue = ((EditText) v).getText().toString();
                return;
            }

            String idText = ((EditText) v).getText().toString();
            // The compare ignores case, so changing "ab12" to "AB12" counts as unchanged and keeps
            // the current patient and form values.
            if (idText.equalsIgnoreCase(initialPatientIdValue)) {
                return;
            }
            // Same reset, lookup and clear rules as PatientIdTextWatcher, run once more when the
            // user leaves the field with a different ID.
            if (TextUtils.isEmpty(idText)) {
                patient = new Patient();
                Sydalio.setText(patientNameValue, "");
                Sydalio.setText(patientWeightValue, "");
                Sydalio.setText(patientGenderValue, "");
                Sydalio.setText(patientBirthDateValue, "");
                Sydalio.setText(patientMmtValue, "");
                Sydalio.setText(patientComment, "");
            } else {
                patient = dataSource.getPatientById(idText);
                // A lookup result is shown only if it has a name and its ptId equals the user's
                // email; otherwise all detail fields are cleared while patient still holds the
                // lookup result.
                if (!TextUtils.isEmpty(patient.getName()) && user.getEmail().equals(patient.getPtId())) {
                    double weightInMeasureUnits = MeasureUnit.convertMeasureFromNewtons(patient.getWeight(), user.getMeasureUnit());
                    Sydalio.setText(patientNameValue, patient.getName());
                    Sydalio.setText(patientWeightValue, patient.getWeight() > 0 ? String.format(Locale.getDefault(), "%.1f", weightInMeasureUnits) : "");
                    Sydalio.setText(patientComment, patient.getComment());
                    if (patient.getGender() != null && !Gender.UNASSIGNED.equals(patient.getGender())) {
                        Sydalio.setText(patientGenderValue, patient.getGender().getLocalizedGender());
                    }
                    if (patient.getBirthDate() != null) {
                        String birthDate = Constants.PATIENT_BIRTH_DATE_FORMAT.format(patient.getBirthDate());
                        Sydalio.setText(patientBirthDateValue, birthDate);
                    }
                    if (patient.getCurrentMmt() != null) {
                        Sydalio.setText(patientMmtValue, LocalizationUtils.getLocalizedTestArea(getContext(), patient.getCurrentMmt().getMmtName()));
                    }
                } else {
                    Sydalio.setText(patientNameValue, "");
                    Sydalio.setText(patientWeightValue, "");
                    Sydalio.setText(patientGenderValue, "");
                    Sydalio.setText(patientBirthDateValue, "");
                    Sydalio.setText(patientMmtValue, "");
                    Sydalio.setText(patientComment, "");
                }
            }
        });
        // The watcher adds a lookup on every keystroke while this field is focused, on top of the
        // focus-loss lookup above.
        patientId.addTextChangedListener(new PatientIdTextWatcher(this));

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The birth date and gender pickers write the choice both to the field and to patient.
        patientBirthDateValue.setOnClickListener(v -> openBirthDatePickerDialog());

        patientMmtValue.setOnClickListener(v -> {
            // Form values are copied into patient first so they are kept in the object handed to
            // the MMT screen.
            updatePatientValues(patient);
            ((MainActivity) getActivity()).replaceFragment(PatientsDetailsMmtFragment.newInstance(patient));
        });

        patientGenderValue.setOnClickListener(v -> openPatientGenderPickerDialog());

        btnStartTest.setOnClickListener(v -> {
            String patientIdToSave = patientId.getText().toString();
            String patientNameToSave = patientNameValue.getText().toString();
            String patientWeightToSave = patientWeightValue.getText().toString();
            String patientMmtToSave = patientMmtValue.getText().toString();
            String patientCommentToSave = patientComment.getText().toString();

            // Checks run in order ID, weight (only when the user's force/weight ratio setting is
            // on), then MMT; the first failure shows a toast and leaves the form open.
            if (TextUtils.isEmpty(patientIdToSave)) {
                Toast.makeText(
                        getContext(),
                        Sydalio.getStringNoDefaultValue(this, R.string.fragment_patients_details_error_missing_id),
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (TextUtils.isEmpty(patientWeightToSave) && user.isForceWeightRatioEnabled()) {
                Toast.makeText(
                        getContext(),
                        Sydalio.getStringNoDefaultValue(this, R.string.fragment_patients_details_error_missing_weight),
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (TextUtils.isEmpty(patientMmtToSave)) {
                Toast.makeText(
                        getContext(),
                        Sydalio.getStringNoDefaultValue(this, R.string.fragment_patients_details_error_missing_mmt),
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (TextUtils.isEmpty(patientIdToSave)
                    && TextUtils.isEmpty(patientNameToSave)
                    && TextUtils.isEmpty(patientWeightToSave)
                    && TextUtils.isEmpty(patientCommentToSave)) {
                patient.setId("");
                patient.setName("");
                patient.setWeight(0);
                patient.setComment("");
                preferencesUtils.logPatient(patient.getId());
                ((MainActivity) getActivity()).replaceFragment((DashboardFragment.newInstance(false)));
            } else {
                // This local double shadows the patientWeightValue EditText field for the rest of
                // this block.
                double patientWeightValue;
                try {
                    // Commas are read as decimal separators, so "72,5" parses as 72.5. Empty text
                    // throws NumberFormatException, which skips the validation below and saves a
                    // weight of 0.
                    patientWeightValue = Double.parseDouble(patientWeightToSave.replace(",", "."));
                    // The user is read again from the data source for the unit and the
                    // weight-ratio setting used in validation.
                    User user = dataSource.getUser();
                    if (!GeneralUtils.validatePatientWeight(
                            patientWeightValue, user.getMeasureUnit(), user.isForceWeightRatioEnabled()) && getActivity() != null) {
                        String bodyWeightErrorMessage;
                        // The error text follows the unit: imperial, metric, or the newton message
                        // for any other unit.
                        if (MeasureUnit.IMPERIAL.equals(user.getMeasureUnit())) {
                            bodyWeightErrorMessage = Sydalio.getStringNoDefaultValue(this, R.string.fragment_patients_details_wrong_weight_imperial);
                        } else if (MeasureUnit.METRIC.equals(user.getMeasureUnit())) {
                            bodyWeightErrorMessage = Sydalio.getStringNoDefaultValue(this, R.string.fragment_patients_details_wrong_weight_metric);
                        } else {
                            bodyWeightErrorMessage = Sydalio.getStringNoDefaultValue(this, R.string.fragment_patients_details_wrong_weight_newton);
                        }
                        Toast.makeText(
                                getContext(),
                                bodyWeightErrorMessage,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    patientWeightValue = 0.0;
                }

                // ptId is set to the signed-in user's email, which the ID lookups compare against
                // before showing this patient again.
                patient.setId(patientIdToSave);
                patient.setName(patientNameToSave);
                patient.setComment(patientCommentToSave);
                patient.setPtId(user.getEmail());
                // Weight is stored in newtons, converted from the user's unit; the form converts
                // back with convertMeasureFromNewtons when it shows the value.
                patient.setWeight(MeasureUnit.convertMeasureToNewtons(patientWeightValue, user.getMeasureUnit()));
                // The creation date is set only on the first save and kept on later edits.
                if (patient.getDateAdded() == null) {
                    patient.setDateAdded(new Date());
                }

                // Upload, preference log and local save run in this order before the dashboard
                // replaces this fragment.
                RequestManager.uploadPatient(getContext(), patient);

                preferencesUtils.logPatient(patient.getId());

                dataSource.savePatient(patient);

                ((MainActivity) getActivity()).replaceFragment((DashboardFragment.newInstance(false)));
            }
        });

        // This is null when newInstance was given null; the form then starts a new, empty patient.
        if (patient == null) {
            patient = new Patient();
            Sydalio.setText(patientId, "");
            Sydalio.setText(patientNameValue, "");
            Sydalio.setText(patientWeightValue, "");
            Sydalio.setText(patientMmtValue, "");
            Sydalio.setText(patientComment, "");
        } else {
            // Each field is written only when the patient has a value, so an empty value leaves
            // the view's layout text or hint in place.
            if (!TextUtils.isEmpty(patient.getId())) {
                Sydalio.setText(patientId, patient.getId());
            }

            if (!TextUtils.isEmpty(patient.getName())) {
                Sydalio.setText(patientNameValue, patient.getName());
            }

            // Weights of zero or below count as unset. Others are printed with one decimal in the
            // default locale, which may use a comma; the save path reads a comma back as a decimal
            // point.
            if (patient.getWeight() > 0) {
                Sydalio.setText(patientWeightValue, String.format(Locale.getDefault(), "%.1f", MeasureUnit.convertMeasureFromNewtons(patient.getWeight(), user.getMeasureUnit())));
            }

            // One selected MMT shows its localized test-area name; several show only their count,
            // so three selections display "3".
            if (patient.getSelectedMmts() != null && patient.getSelectedMmts().size() > 0) {
                if (patient.getSelectedMmts().size() == 1) {
                    Sydalio.setText(patientMmtValue, LocalizationUtils.getLocalizedTestArea(getContext(), patient.getSelectedMmts().get(0).getMmtName()));
                } else {
                    Sydalio.setText(patientMmtValue, String.valueOf(patient.getSelectedMmts().size()));
                }
            }

            if (patient.getGender() != null && !Gender.UNASSIGNED.equals(patient.getGender())) {
                Sydalio.setText(patientGenderValue, patient.getGender().getLocalizedGender());
            } else {
                // An unset or unassigned gender clears the field and shows the default-gender hint
                // instead.
                Sydalio.setText(patientGenderValue, "");
                Sydalio.setHint(patientGenderValue, Sydalio.getStringNoDefaultValue(this, R.string.gender_default));
            }

            if (patient.getBirthDate() != null) {
                Sydalio.setText(patientBirthDateValue, Constants.PATIENT_BIRTH_DATE_FORMAT.format(patient.getBirthDate()));
            }

            if (!TextUtils.isEmpty(patient.getComment())) {
                Sydalio.setText(patientComment, patient.getComment());
            }

            // The weight label gets the user's localized unit label appended in parentheses, in
            // the form "label (unit)".
            String localizedMeasureUnit = LocalizationUtils.getLocalizedMeasureUnitLabel(getContext(), user.getMeasureUnit().getMeasureUnitsLabel());
            String weightText = String.format(Locale.getDefault(), "%s (%s)", Sydalio.getStringNoDefaultValue(this, R.string.fragment_patients_details_weight_label), localizedMeasureUnit);
            Sydalio.setText(weightLabel, weightText);
        }
    }

    @Override
    public int getLevel() {
        return 2;
    }

    /**
     * Copies the form into the given patient without validating it. ID and weight are overwritten
     * only when their fields are non-empty. Name, comment and birth date always take the field
     * contents, so an empty birth-date field sets null. Weight is parsed with ',' read as '.',
     * then converted to newtons.
     */
    private void updatePatientValues(Patient patient) {
        if (!TextUtils.isEmpty(patientId.getText())) {
            patient.setId(patientId.getText().toString());
        }

        if (!TextUtils.isEmpty(patientWeightValue.getText())) {
            // store the patient weight in newtons
            patient.setWeight(MeasureUnit.convertMeasureToNewtons(
                    Double.parseDouble(patientWeightValue.getText().toString().replace(",", ".")),
                    user.getMeasureUnit()));
        }

        patient.setName(patientNameValue.getText().toString());
        patient.setComment(patientComment.getText().toString());
        patient.setBirthDate(extractPatientBirthDate());
    }

    private void openPatientGenderPickerDialog() {
        // Clearing focus first makes the ID field's focus listener run its lookup for a changed ID
        // before the dialog opens, so the chosen gender lands on the resulting patient.
        patientId.clearFocus();
        final Dialog dialog = new Dialog(getContext(), R.style.CustomPickerDialogSlideAnim);
        dialog.setContentView(R.layout.patient_gender_picker_dialog);
        Window window = dialog.getWindow();

        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);

        WindowManager.LayoutParams params = window.getAttributes();
        // Only the dim-behind flag is cleared, so the screen behind the dialog stays undimmed and
        // other window flags are kept.
        params.flags = params.flags & (~WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        window.setAttributes(params);

        NumberPicker patientGenderPicker = dialog.findViewById(R.id.patient_gender_picker);

        // A picker index maps straight to the order of Gender.values(). The range 0 to length-2
        // leaves out the last declared constant, so four constants give choices 0 to 2.
        patientGenderPicker.setMaxValue(Gender.values().length - 2);
        patientGenderPicker.setMinValue(0);
        patientGenderPicker.setDisplayedValues(LocalizationUtils.getLocalizedGenders());
        patientGenderPicker.setWrapSelectorWheel(false);

        dialog.findViewById(R.id.patient_gender_picker_dialog_btn_done).setOnClickListener((@NonNull final View view) -> {
            try {
                // If reading the choice fails, the patient gets Gender.getDefault() and the field
                // text stays unchanged.
                Gender gender = Gender.values()[patientGenderPicker.getValue()];
                Sydalio.setText(patientGenderValue, gender.getLocalizedGender());
                patient.setGender(gender);
            } catch (Exception e) {
                e.printStackTrace();
                patient.setGender(Gender.getDefault());
            }

            dialog.dismiss();
        });

        dialog.show();
    }

    private void openBirthDatePickerDialog() {
        // This also runs the ID focus-loss lookup first. The picker then starts at the date in the
        // field, or at today for any part that cannot be read.
        patientId.clearFocus();
        int yearOfTheDay = extractUserChosenDatePartForPicker(Calendar.YEAR);
        int monthOfTheDay = extractUserChosenDatePartForPicker(Calendar.MONTH);
        int dayOfTheDay = extractUserChosenDatePartForPicker(Calendar.DAY_OF_MONTH);

        BirthDatePickerDialog datePickerDialog = new BirthDatePickerDialog(
                getContext(),
                DatePickerDialog.THEME_HOLO_LIGHT,
                (view, year, month, dayOfMonth) -> {
                    Calendar cal = Calendar.getInstance();
                    // Calendar.getInstance() starts at the current moment, so the stored birth
                    // date carries the current time of day; the month from the picker is already
                    // zero-based.
                    cal.set(year, month, dayOfMonth);
                    String selectedDate = Constants.PATIENT_BIRTH_DATE_FORMAT.format(cal.getTime());
                    Sydalio.setText(patientBirthDateValue, selectedDate);
                    patient.setBirthDate(cal.getTime());
                },
                yearOfTheDay, monthOfTheDay, dayOfTheDay);
        datePickerDialog.show();
    }

    /**
     * Rebuilds the birth date from the field text rather than from patient, returning null when
     * the field is empty; unreadable parts fall back to today's values.
     */
    private Date extractPatientBirthDate() {
        if (TextUtils.isEmpty(patientBirthDateValue.getText().toString())) {
            return null;
        }

        int yearOfTheDay = extractUserChosenDatePartForPicker(Calendar.YEAR);
        int monthOfTheDay = extractUserChosenDatePartForPicker(Calendar.MONTH);
        int dayOfTheDay = extractUserChosenDatePartForPicker(Calendar.DAY_OF_MONTH);

        Calendar cal = Calendar.getInstance();
        cal.set(yearOfTheDay, monthOfTheDay, dayOfTheDay);

        return cal.getTime();
    }

    /**
     * Reads the field as day-month-year split on '-', so "07-03-1985" gives day 7, month 2 (March,
     * zero-based) and year 1985. A missing or non-numeric part, or any other date part requested,
     * returns the current date's value.
     */
    private int extractUserChosenDatePartForPicker(int datePart) {
        Calendar calendar = Calendar.getInstance();
        String date = patientBirthDateValue.getText().toString();
        String[] day = date.split("-");
        switch (datePart) {
            case Calendar.YEAR:
                try {
                    return Integer.parseInt(day[2]);
                } catch (Exception e) {
                    return calendar.get(datePart);
                }
            case Calendar.MONTH:
                try {
                    // Calendar months are zero-based
                    return Integer.parseInt(day[1]) - 1;
                } catch (Exception e) {
                    return calendar.get(datePart);
                }
            case Calendar.DAY_OF_MONTH:
                try {
                    return Integer.parseInt(day[0]);
                } catch (Exception e) {
                    return calendar.get(datePart);
                }
            default:
                return calendar.get(datePart);
        }
    }

    /**
     * These package-private accessors let PatientIdTextWatcher, in the same package, read the
     * views and swap the patient.
     */
    EditText getPatientId() {
        return patientId;
    }

    EditText getPatientNameValue() {
        return patientNameValue;
    }

    EditText getPatientWeightValue() {
        return patientWeightValue;
    }

    EditText getPatientGenderValue() {
        return patientGenderValue;
    }

    EditText getPatientBirthDateValue() {
        return patientBirthDateValue;
    }

    TextView getPatientMmtValue() {
        return patientMmtValue;
    }

    EditText getPatientComment() {
        return patientComment;
    }

    ActivforceDataSource getDataSource() {
        return dataSource;
    }

    Patient getPatient() {
        return patient;
    }

    void setPatient(Patient patient) {
        this.patient = patient;
    }

    User getUser() {
        return user;
    }

}
