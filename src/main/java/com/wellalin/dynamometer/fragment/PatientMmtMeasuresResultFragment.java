/*
 * Shows the test results of the patient's current MMT and then moves the patient on to the next
 * selected MMT. In MULTIPLE patient mode the patient is read from the repository; in any other
 * mode it comes from the preferences. Done clears the current tests, moves to the next MMT (after
 * the last one it wraps to the first), saves the patient, shows a confirmation dialog and returns
 * to the dashboard. The menu icon opens settings, and without selected MMTs no header or list is
 * filled.
 */
package com.wellalin.dynamometer.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellalin.dynamometer.R;
import com.wellalin.dynamometer.activity.MainActivity;
import com.wellalin.dynamometer.adapter.PatientMmtMeasuresResultAdapter;
import com.wellalin.dynamometer.data.source.ActivforceDataSource;
import com.wellalin.dynamometer.data.source.ActivforceRepository;
import com.wellalin.dynamometer.model.Mmt;
import com.wellalin.dynamometer.model.Patient;
import com.wellalin.dynamometer.model.PatientMode;
import com.wellalin.dynamometer.model.User;
import com.wellalin.dynamometer.util.LocalizationUtils;
import com.wellalin.dynamometer.util.PreferencesUtils;
import com.sydalio.android.Sydalio;

public class PatientMmtMeasuresResultFragment extends BaseFragment {

  private ListView lvResults;
  private TextView tvHeader;
  private Button btnDone;
  private ImageView ivMenu;

  public PatientMmtMeasuresResultFragment() {
    // Required empty public constructor
  }

  public static PatientMmtMeasuresResultFragment newInstance() {
    Bundle args = new Bundle();
    PatientMmtMeasuresResultFragment fragment = new PatientMmtMeasuresResultFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Nullable
  @Override
  public View onCreateView(
          @NonNull LayoutInflater inflater,
          @Nullable ViewGroup container,
          @Nullable Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_patient_mmt_measures_result, null);
    tvHeader = view.findViewById(R.id.fragment_patient_mmt_measures_result_header);
    lvResults = view.findViewById(R.id.fragment_patient_mmt_measures_result_list);
    btnDone = view.findViewById(R.id.fragment_patient_mmt_measures_result_done);
    ivMenu = view.findViewById(R.id.ic_navigation_menu);
    return view;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    ActivforceDataSource dataSource = new ActivforceRepository(getContext());
    PreferencesUtils preferencesUtils = new PreferencesUtils(getContext());
    User user = dataSource.getUser();
    // The patient mode stored on the user decides where the patient is read from.
    Patient patient = PatientMode.MULTIPLE.equals(user.getPatientsMode()) ? dataSource.getPatient() : preferencesUtils.getCurrentUserSingleModePatient();
    btnDone.setOnClickListener(v -> {
      // The tests are cleared first; the save below runs only when there are selected MMTs.
      patient.clearCurrentMmtTests();
      if (patient.getSelectedMmts().size() > 0) {
        // indexOf uses equals. With three MMTs, index 2 wraps to index 0 and index 0 moves to
        // index 1; a current MMT missing from the list gives -1 and so also moves to index 0.
        int currentMmtIndex = patient.getSelectedMmts().indexOf(patient.getCurrentMmt());

        if (currentMmtIndex == patient.getSelectedMmts().size() - 1) {
          // this is the last MMT, return to the first one
          patient.setCurrentMmt(patient.getSelectedMmts().get(0));
        } else {
          // start the next MMT measurement
          patient.setCurrentMmt(patient.getSelectedMmts().get(currentMmtIndex + 1));
        }
        // The patient is saved through the repository in both patient modes.
        dataSource.savePatient(patient);
      }

      // The dialog is shown before the fragment is replaced.
      showPatientDataSavedDialog();
      ((MainActivity) getActivity()).replaceFragment(DashboardFragment.newInstance(false));
    });

    ivMenu.setOnClickListener(v -> ((MainActivity) getActivity()).replaceFragment(SettingsFragment.newInstance()));

    // The listeners are already attached, so Done and the menu still work when this early return
    // is taken.
    if (patient.getSelectedMmts() == null) {
      return;
    }

    // The header shows the localized name of the current MMT.
    String headerText = LocalizationUtils.getLocalizedTestArea(getContext(), (patient.getCurrentMmt().equals(Mmt.OTHER) ? Mmt.OTHER : patient.getCurrentMmt()).getMmtName());
    Sydalio.setText(tvHeader, headerText);

    // The adapter gets the user together with the current MMT's tests.
    PatientMmtMeasuresResultAdapter patientMmtMeasuresResultAdapter = new PatientMmtMeasuresResultAdapter(getContext(), user, patient.getCurrentMmtTests());
    lvResults.setAdapter(patientMmtMeasuresResultAdapter);
  }

  /**
   * Builds an AlertDialog from a custom layout whose own button closes it.
   */
  private void showPatientDataSavedDialog() {
    View view = LayoutInflater.from(getContext()).inflate(R.layout.patient_data_saved_dialog, null);
    Dialog dialog = new AlertDialog.Builder(getContext()).setView(view).create();
    dialog.show();
    // The listener is set on the inflated view after show(); the dialog shows that same view.
    view.findViewById(R.id.patient_data_saved_btn_done).setOnClickListener(v -> dialog.dismiss());
  }

  @Override
  public int getLevel() {
    return 1;
  }
}
