/*
 * Setup wizard step that asks the user to choose single or multiple patient mode. Either button
 * stores the chosen mode on the stored user through the repository and then passes
 * SetupWizardStepsChain.next() to the listener. The listener is kept in a static field set by
 * newInstance, so all instances share the one most recently passed in. show() is how the wizard
 * opens this step, and onViewCreated registers this class as the chain's current step.
 */
package com.wellalin.dynamometer.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.wellalin.dynamometer.R;
import com.wellalin.dynamometer.activity.MainActivity;
import com.wellalin.dynamometer.data.source.ActivforceDataSource;
import com.wellalin.dynamometer.data.source.ActivforceRepository;
import com.wellalin.dynamometer.model.PatientMode;
import com.wellalin.dynamometer.model.User;
import com.wellalin.dynamometer.util.HtmlTextUtils;
import com.wellalin.dynamometer.wizard.SetupWizardStep;
import com.wellalin.dynamometer.wizard.SetupWizardStepsChain;
import com.wellalin.dynamometer.wizard.callback.SetupWizardStepStatusListener;
import com.sydalio.android.Sydalio;

public class PatientModeFragment extends SetupWizardStep {

  /**
   * Static, so a fragment recreated through the empty constructor still uses the last listener
   * that newInstance stored.
   */
  private static SetupWizardStepStatusListener setupWizardStepStatusListener;

  private Button btnSingleMode, btnMultipleMode;
  private TextView quickTestDescription, standardModeDescription;
  private ActivforceDataSource dataSource;

  /**
   * Public constructor required by Android.
   */
  public PatientModeFragment() { /* required empty */ }

  public static PatientModeFragment newInstance(SetupWizardStepStatusListener wizardStepStatusListener) {
    setupWizardStepStatusListener = wizardStepStatusListener;
    Bundle args = new Bundle();
    PatientModeFragment fragment = new PatientModeFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_patient_mode, container, false);
    quickTestDescription = view.findViewById(R.id.fragment_patient_mode_quick_test_description);
    standardModeDescription = view.findViewById(R.id.fragment_patient_mode_standard_mode_description);
    btnSingleMode = view.findViewById(R.id.patient_mode_prompt_dialog_btn_single_patient);
    btnMultipleMode = view.findViewById(R.id.patient_mode_prompt_dialog_btn_multiple_patient);
    return view;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    // Sets this class as the chain's current position before any button can call
    // SetupWizardStepsChain.next().
    SetupWizardStepsChain.setCurrentIndex(this.getClass());

    dataSource = new ActivforceRepository(getContext());
    // Each button gets a description built for its own PatientMode.
    Sydalio.setText(quickTestDescription, HtmlTextUtils.createPatientModeDescription(getContext(), PatientMode.SINGLE));

    Sydalio.setText(standardModeDescription, HtmlTextUtils.createPatientModeDescription(getContext(), PatientMode.MULTIPLE));

    btnSingleMode.setOnClickListener(v -> handlePatientModeSelection(PatientMode.SINGLE));
    btnMultipleMode.setOnClickListener(v -> handlePatientModeSelection(PatientMode.MULTIPLE));
  }

  /**
   * When no user is stored the mode is not saved, but the wizard still advances.
   */
  private void handlePatientModeSelection(PatientMode patientMode) {
    User user = dataSource.getUser();
    if (user != null) {
      user.setPatientsMode(patientMode);
      dataSource.saveUser(user, true);
    }

    setupWizardStepStatusListener.onFinished(SetupWizardStepsChain.next());
  }

  @Override
  public void show(MainActivity activity, SetupWizardStepStatusListener listener) {
    // Each call creates a new instance, which replaces the shared static listener.
    activity.replaceFragment(newInstance(listener));
  }

  @Override
  public int getLevel() {
    return 50;
  }
}
