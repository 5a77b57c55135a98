/*
 * Shows the stored user's settings and lets each one be changed through a dialog or switch, saving
 * each accepted change at once and rewriting the matching label. onCreate builds the data source
 * and preferences helper and takes the BLE manager from the host activity, onCreateView binds the
 * label and switch fields, and onViewCreated fills them from the stored user and attaches every
 * click listener. The handlers rely on those fields, so they work only once the view has been
 * created. Logout clears stored preferences and the user, signs out of Facebook and of Google when
 * a client is present, stops reconnection, disconnects and opens the login screen.
 */
package com.wellalin.dynamometer.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wellalin.dynamometer.Constants;
import com.wellalin.dynamometer.R;
import com.wellalin.dynamometer.activity.MainActivity;
import com.wellalin.dynamometer.ble.BLEManager;
import com.wellalin.dynamometer.data.source.ActivforceDataSource;
import com.wellalin.dynamometer.data.source.ActivforceRepository;
import com.wellalin.dynamometer.model.ForceScale;
import com.wellalin.dynamometer.model.MeasureUnit;
import com.wellalin.dynamometer.model.PatientMode;
import com.wellalin.dynamometer.model.User;
import com.wellalin.dynamometer.util.PreferencesUtils;
import com.sydalio.android.Sydalio;
import com.facebook.login.LoginManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The view fields are bound once in onCreateView and written directly by each selection handler,
 * so a change shows on screen without onViewCreated running again.
 */
public class SettingsFragment extends BaseFragment {
  /**
   * Views
   */
  private TextView username;
  private TextView deviceLabel;
  private TextView lastDeviceTareDate;
  private TextView loggedUser;
  private TextView executionTime;
  private SwitchCompat forceWeightRatio;
  private SwitchCompat doubleSqueeze;
  private TextView units;
  private TextView forceScale;
  private TextView identifyPatients;
  private TextView firebaseConsent;
  private LinearLayout help;
  private LinearLayout support;
  private LinearLayout about;

  /**
   * Managers
   */
  private BLEManager bleManager;
  /**
   * Data Source
   */
  private ActivforceDataSource dataSource;
  /**
   * Preferences utility
   */
  private PreferencesUtils preferencesUtils;

  /**
   * Get a fragment instance
   *
   * @return new fragment instance
   */
  public static SettingsFragment newInstance() {
    // The Bundle is empty; the fragment reads no arguments, and every value shown comes from the
    // data source.
    Bundle args = new Bundle();
    SettingsFragment fragment = new SettingsFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // onCreate runs after the fragment is attached, so getContext() is non-null here for both
    // helpers.
    dataSource = new ActivforceRepository(getContext());
    preferencesUtils = new PreferencesUtils(getContext());
    // Taken from the hosting activity and may be null; onViewCreated, openDevicePickerDialog,
    // initTareDevice and logoutUser check for that.
    bleManager = getLocalActivity().bleManager;
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // attachToRoot is false because the framework adds the returned view to the container itself.
    View view = inflater.inflate(R.layout.fragment_settings, container, false);

    // Every view lookup happens here, before onViewCreated and the handlers that use these fields.
    username = view.findViewById(R.id.menu_item_user_name);
    deviceLabel = view.findViewById(R.id.menu_item_device_name);
    lastDeviceTareDate = view.findViewById(R.id.menu_item_tare_device);
    loggedUser = view.findViewById(R.id.menu_item_logged_user);
    executionTime = view.findViewById(R.id.menu_item_execution_time);
    forceWeightRatio = view.findViewById(R.id.menu_item_force_weight_ratio);
    doubleSqueeze = view.findViewById(R.id.menu_item_double_squeeze);
    units = view.findViewById(R.id.menu_item_units);
    forceScale = view.findViewById(R.id.menu_item_force_scale);
    identifyPatients = view.findViewById(R.id.menu_item_patient_mode);
    firebaseConsent = view.findViewById(R.id.menu_item_firebase_consent);
    help = view.findViewById(R.id.menu_item_help);
    support = view.findViewById(R.id.menu_item_support);
    about = view.findViewById(R.id.menu_item_about);

    return view;
  }

  @Override
  @SuppressLint("SimpleDateFormat")
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    // With no stored user the labels keep their layout defaults, but the listeners below are still
    // attached.
    User user = dataSource.getUser();
    if (user != null) {
      // Shows the connected device's name only when a manager exists and reports a connection;
      // otherwise it shows the tap-to-connect prompt.
      String currentDeviceName = bleManager != null && bleManager.isDeviceConnected() ?
          bleManager.getConnectedDeviceName() :
          Sydalio.getStringNoDefaultValue(this, R.string.fragment_settings_device_tap_to_connect);
      // Builds "<last tare prefix> <date>": the "never" string when no tare is stored, otherwise
      // the date formatted with the user's own pattern, or with Constants.DEFAULT_DATE_FORMAT when
      // that pattern is empty. The SimpleDateFormat is built without a Locale, which the
      // SuppressLint covers.
      String tareDate = String.format("%s %s",
          Sydalio.getStringNoDefaultValue(this, R.string.fragment_settings_last_tare),
          user.getLastDeviceTare() == null ?
          Sydalio.getStringNoDefaultValue(this, R.string.fragment_settings_tare_never) : (TextUtils.isEmpty(
          user.getDateFormat()) ?
          Constants.DEFAULT_DATE_FORMAT :
          new SimpleDateFormat(
              user.getDateFormat())).format(user.getLastDeviceTare()));
      // Formats the test time with the default locale's digits, followed by the localized seconds
      // unit.
      String seconds = String.format(Locale.getDefault(), "%d %s", user.getTestTime(),
          Sydalio.getStringNoDefaultValue(this, R.string.fragment_dashboard_left_time_unit));

      // Any unit that is neither imperial nor metric, null included, is labelled as newton.
      String lastUnitsValue;
      if (MeasureUnit.IMPERIAL.equals(user.getMeasureUnit())) {
        lastUnitsValue = Sydalio.getStringNoDefaultValue(this, R.string.units_dialog_imperial);
      } else if (MeasureUnit.METRIC.equals(user.getMeasureUnit())) {
        lastUnitsValue = Sydalio.getStringNoDefaultValue(this, R.string.units_dialog_metric);
      } else {
        lastUnitsValue = Sydalio.getStringNoDefaultValue(this, R.string.units_dialog_newton);
      }
      // Any scale that is neither linear nor logarithmic, null included, is labelled as
      // exponential.
      String lastForceScale;
      if (ForceScale.LINEAR.equals(user.getForceScale())) {
        lastForceScale = Sydalio.getStringNoDefaultValue(this, R.string.force_scale_dialog_linear);
      } else if (ForceScale.LOGARITHMIC.equals(user.getForceScale())) {
        lastForceScale = Sydalio.getStringNoDefaultValue(this, R.string.force_scale_dialog_logarithmic);
      } else {
        lastForceScale = Sydalio.getStringNoDefaultValue(this, R.string.force_scale_dialog_exponential);
      }
      // Any mode that is neither multiple nor single, null included, gets the unassigned label,
      // which the patient mode dialog itself never sets.
      String lastPatientMode;
      if (PatientMode.MULTIPLE.equals(user.getPatientsMode())) {
        lastPatientMode = Sydalio.getStringNoDefaultValue(this, R.string.patient_mode_dialog_multi_mode);
      } else if (PatientMode.SINGLE.equals(user.getPatientsMode())) {
        lastPatientMode = Sydalio.getStringNoDefaultValue(this, R.string.patient_mode_dialog_single_mode);
      } else {
        lastPatientMode = Sydalio.getStringNoDefaultValue(this, R.string.patient_mode_dialog_unassigned_mode);
      }
      // The label comes from the consent flag on the user's info object, not from the consent
      // setting that handleFirebaseConsentSelection saves.
      String lastFirebaseConsent = user.getUserInfo().getFirebaseConsent() ?
          Sydalio.getStringNoDefaultValue(this, R.string.fragment_settings_firebase_consent_yes) :
          Sydalio.getStringNoDefaultValue(this, R.string.fragment_settings_firebase_consent_no);

      Sydalio.setText(username, user.getFullName());
      Sydalio.setText(deviceLabel, currentDeviceName);
      Sydalio.setText(lastDeviceTareDate, tareDate);
      Sydalio.setText(loggedUser, user.getEmail());
      Sydalio.setText(executionTime, seconds);
      // The switches are set before their listeners are attached further down, so filling them in
      // does not call the handlers or save the user again.
      forceWeightRatio.setChecked(user.isForceWeightRatioEnabled());
      doubleSqueeze.setChecked(user.isDoubleSqueezeEnabled());
      Sydalio.setText(units, lastUnitsValue);
      Sydalio.setText(forceScale, lastForceScale);
      Sydalio.setText(identifyPatients, lastPatientMode);
      Sydalio.setText(firebaseConsent, lastFirebaseConsent);

      // The track is tinted with the main color while a switch is on, and the filter is removed
      // while it is off; the toggle handlers repeat this so the tint follows each change.
      if (user.isForceWeightRatioEnabled()) {
        forceWeightRatio.getTrackDrawable()
            .setColorFilter(ContextCompat.getColor(getContext(), R.color.app_main_color),
                PorterDuff.Mode.SRC_IN);
      } else {
        forceWeightRatio.getTrackDrawable().clearColorFilter();
      }
      if (user.isDoubleSqueezeEnabled()) {
        doubleSqueeze.getTrackDrawable()
            .setColorFilter(ContextCompat.getColor(getContext(), R.color.app_main_color),
                PorterDuff.Mode.SRC_IN);
      } else {
        doubleSqueeze.getTrackDrawable().clearColorFilter();
      }
    }
    // These listeners are attached whether or not a user was found.
    help.setOnClickListener((v) -> {
      String href = Sydalio.getStringNoDefaultValue(this, R.string.fragment_settings_help_url);
      openUrl(href);
    });
    support.setOnClickListener((v) -> {
      String href = Sydalio.getStringNoDefaultValue(this, R.string.fragment_settings_support_url);
      openUrl(href);
    });
    about.setOnClickListener((v) -> getLocalActivity().replaceFragment(AboutFragment.newInstance()));
    // A CompoundButton notifies only when its state really changes, so the handler's own
    // setChecked with the same value does not fire this listener again.
    forceWeightRatio.setOnCheckedChangeListener((compoundButton, enabled) -> handleForceWeightRatioEnabledSelection(enabled));
    doubleSqueeze.setOnCheckedChangeListener((compoundButton, enabled) -> handleDoubleSqueezeSelection(enabled));

    // The taps are taken by the enclosing navigation_menu_item_* rows, not by the label views
    // bound above.
    view.findViewById(R.id.navigation_menu_item_device)
        .setOnClickListener((v) -> openDevicePickerDialog());
    view.findViewById(R.id.navigation_menu_item_tare_device)
        .setOnClickListener((v) -> initTareDevice());
    view.findViewById(R.id.navigation_menu_item_execution_time)
        .setOnClickListener((v) -> openExecutionTimeDialog());
    view.findViewById(R.id.navigation_menu_item_units)
        .setOnClickListener((v) -> openMeasureUnitsDialog());
    view.findViewById(R.id.navigation_menu_item_force_scale)
        .setOnClickListener((v) -> openForceScaleDialog());
    view.findViewById(R.id.navigation_menu_item_patient_mode)
        .setOnClickListener((v) -> openPatientModeDialog());
    view.findViewById(R.id.navigation_menu_item_firebase_consent)
        .setOnClickListener((v) -> openFirebaseConsentDialog());
    view.findViewById(R.id.navigation_menu_item_logout).setOnClickListener((v) -> logoutUser());
  }

  /**
   * Ask user for permission before tare the device
   */
  private void askForTarePermission() {
    // The layout is inflated without a parent because the AlertDialog supplies the window it is
    // placed in.
    View dialogView = LayoutInflater.from(getContext())
        .inflate(R.layout.tare_device_dialog, null, false);
    Dialog dialog = new AlertDialog.Builder(getContext())
        .setView(dialogView)
        .create();
    // The dialog is shown before the lookup below because Dialog.findViewById searches the
    // dialog's installed content.
    dialog.show();

    TextView permissionQuestionView = dialog.findViewById(R.id.tare_device_dialog_info);
    // The user is dereferenced without a null check; this dialog is reached only through
    // initTareDevice, after a connection has been confirmed.
    String deviceName = dataSource.getUser().getLastConnectedDeviceName();
    String permissionQuestion = String.format(Locale.getDefault(),
        Sydalio.getStringNoDefaultValue(this, R.string.tare_device_dialog_prompt), deviceName);
    Sydalio.setText(permissionQuestionView, permissionQuestion);

    // Proceed tares and then closes the dialog; cancel only closes it.
    dialogView.findViewById(R.id.tare_dialog_btn_proceed).setOnClickListener((v) -> {
      tareDevice();
      dialog.dismiss();
    });
    dialogView.findViewById(R.id.tare_dialog_btn_cancel).setOnClickListener((v) -> dialog.dismiss());
  }

  /**
   * Tare the currently connected device
   */
  @SuppressLint("SimpleDateFormat")
  private void tareDevice() {
    // The manager's boolean result decides the branch: true stores and shows a new tare date,
    // false shows the not-connected toast.
    boolean tared = bleManager.tareDevice();
    if (tared) {
      User user = dataSource.getUser();
      // Uses the same pattern choice as onViewCreated, so the label reads the same after a
      // restart.
      String tareDate = TextUtils.isEmpty(user.getDateFormat()) ?
          Constants.DEFAULT_DATE_FORMAT.format(new Date()) :
          new SimpleDateFormat(user.getDateFormat()).format(new Date());
      // A fresh Date is stored, separate from the one formatted for the label above.
      user.setLastDeviceTare(new Date());
      dataSource.saveUser(user, true);
      // Only the tare label is rewritten; the other labels keep their values.
      Sydalio.setText(lastDeviceTareDate,
          String.format("%s %s", Sydalio.getStringNoDefaultValue(this, R.string.fragment_settings_last_tare), tareDate));
      Toast.makeText(getContext(), Sydalio.getStringNoDefaultValue(this, R.string.successfully_tared_device), Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(getContext(), Sydalio.getStringNoDefaultValue(this, R.string.fragment_settings_tare_device_not_connected), Toast.LENGTH_LONG)
          .show();
    }
  }

  /**
   * Opens the device picker fragment
   */
  private void openDevicePickerDialog() {
    // A null manager makes this tap do nothing. Scanning starts only with location permission;
    // otherwise permission is requested and the user has to tap again.
    if (bleManager != null) {
      if (getLocalActivity().hasLocationPermission()) {
        bleManager.startScanning();
        // The picker receives the devices list as it stands right after scanning starts.
        getLocalActivity().replaceFragment(DevicePickerFragment.newInstance(bleManager.getDevicesList()));
      } else {
        getLocalActivity().askForLocationPermission();
      }
    }
  }

  /**
   * Checks if the current device is connected to prompt dialog
   */
  private void initTareDevice() {
    // We need to check if we have an active connection to a device before asking the user to tare
    if (bleManager != null && bleManager.isDeviceConnected()) {
      // The connection is checked here before prompting, and tareDevice still handles a false
      // result from the manager.
      askForTarePermission();
    } else {
      Toast.makeText(getContext(), Sydalio.getStringNoDefaultValue(this, R.string.fragment_settings_tare_device_not_connected),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Opens a text field pre-filled with the current test time, read when a user exists; only the
   * Done button is wired, and it validates and saves.
   */
  private void openExecutionTimeDialog() {
    View dialogView = LayoutInflater.from(getContext())
        .inflate(R.layout.execution_time_dialog, null, false);
    Dialog dialog = new AlertDialog.Builder(getContext())
        .setView(dialogView)
        .create();

    // The user is read once when the dialog opens, and that same object is saved when Done is
    // pressed.
    User user = dataSource.getUser();
    if (user != null) {
      EditText executionTimeView = dialogView.findViewById(R.id.execution_time_value);
      Sydalio.setText(executionTimeView, String.valueOf(user.getTestTime()));
    }

    // The dialog is shown before the Done listener is attached; findViewById goes through
    // dialogView, which is the inflated layout itself.
    dialog.show();
    dialogView.findViewById(R.id.execution_time_dialog_btn_done).setOnClickListener((v) -> {
      handleExecutionTimeSelection(dialogView, user);
      dialog.dismiss();
    });
  }

  /**
   * Parses the entered seconds and accepts only 1 to 60 inclusive. Text that is empty, non-numeric
   * or too large for an int, such as "99999999999", falls back to 5, which is then saved and
   * labelled "5 sec". A parsed 0 or 75 shows the length error, leaving both the label and the
   * stored user unchanged.
   */
  private void handleExecutionTimeSelection(View dialogView, User user) {
    EditText userSelectedTimeView = dialogView.findViewById(R.id.execution_time_value);
    String userSelectedTime = userSelectedTimeView.getText().toString();
    int seconds;
    try {
      seconds = Integer.parseInt(userSelectedTime);
    } catch (NumberFormatException ignored) {
      seconds = 5;
    }
    if (seconds >= 1 && seconds <= 60) {
      // The label is rewritten even when no user exists to save the value on.
      Sydalio.setText(executionTime, String.format(Locale.getDefault(), "%d sec", seconds));
      if (user != null) {
        user.setTestTime(seconds);
        dataSource.saveUser(user, true);
      }
    } else {
      Toast.makeText(getContext(), Sydalio.getStringNoDefaultValue(this, R.string.execution_time_dialog_length_error),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Runs on each user toggle: sets the switch to the same state, so no new event, then tints the
   * track and saves the flag on a freshly read user.
   */
  private void handleForceWeightRatioEnabledSelection(boolean isEnabled) {
    forceWeightRatio.setChecked(isEnabled);
    if (isEnabled) {
      forceWeightRatio.getTrackDrawable()
          .setColorFilter(ContextCompat.getColor(getContext(), R.color.app_main_color),
              PorterDuff.Mode.SRC_IN);
    } else {
      forceWeightRatio.getTrackDrawable().clearColorFilter();
    }
    // The user is read at toggle time, so a missing user leaves the switch changed on screen but
    // unsaved.
    User user = dataSource.getUser();
    if (user != null) {
      user.setForceWeightRatioEnabled(isEnabled);
      dataSource.saveUser(user, true);
    }
  }

  /**
   * Mirrors the force-weight-ratio handler for the double-squeeze switch and flag.
   */
  private void handleDoubleSqueezeSelection(boolean isEnabled) {
    doubleSqueeze.setChecked(isEnabled);
    if (isEnabled) {
      doubleSqueeze.getTrackDrawable()
          .setColorFilter(ContextCompat.getColor(getContext(), R.color.app_main_color),
              PorterDuff.Mode.SRC_IN);
    } else {
      doubleSqueeze.getTrackDrawable().clearColorFilter();
    }
    User user = dataSource.getUser();
    if (user != null) {
      user.setDoubleSqueezeEnabled(isEnabled);
      dataSource.saveUser(user, true);
    }
  }

  /**
   * Offers three unit buttons; each saves its unit and closes the dialog. The user is read once
   * when the dialog opens and passed to the handler.
   */
  private void openMeasureUnitsDialog() {
    View dialogView = LayoutInflater.from(getContext())
        .inflate(R.layout.units_dialog, null, false);
    Dialog dialog = new AlertDialog.Builder(getContext())
        .setView(dialogView)
        .create();

    User user = dataSource.getUser();

    dialog.show();
    dialogView.findViewById(R.id.units_dialog_btn_imperial).setOnClickListener((v) -> {
      handleUnitsSelection(user, MeasureUnit.IMPERIAL);
      dialog.dismiss();
    });
    dialogView.findViewById(R.id.units_dialog_btn_metric).setOnClickListener((v) -> {
      handleUnitsSelection(user, MeasureUnit.METRIC);
      dialog.dismiss();
    });
    dialogView.findViewById(R.id.units_dialog_btn_newton).setOnClickListener((v) -> {
      handleUnitsSelection(user, MeasureUnit.NEWTON);
      dialog.dismiss();
    });
  }

  /**
   * Saves the unit first (only a stored user is saved), then updates the label. Any unit other
   * than imperial or metric is labelled as newton.
   */
  private void handleUnitsSelection(User user, MeasureUnit measureUnit) {
    if (user != null) {
      user.setMeasureUnit(measureUnit);
      dataSource.saveUser(user, true);
    }
    String measureUnitOption;
    if (MeasureUnit.IMPERIAL.equals(measureUnit)) {
      measureUnitOption = Sydalio.getStringNoDefaultValue(this, R.string.units_dialog_imperial);
    } else if (MeasureUnit.METRIC.equals(measureUnit)) {
      measureUnitOption = Sydalio.getStringNoDefaultValue(this, R.string.units_dialog_metric);
    } else {
      measureUnitOption = Sydalio.getStringNoDefaultValue(this, R.string.units_dialog_newton);
    }
    Sydalio.setText(units, measureUnitOption);
  }

  /**
   * Offers three scale buttons; each saves its scale and closes the dialog, with the user read
   * only when a button is pressed.
   */
  private void openForceScaleDialog() {
    View dialogView = LayoutInflater.from(getContext())
        .inflate(R.layout.force_scale_dialog, null, false);
    Dialog dialog = new AlertDialog.Builder(getContext())
        .setView(dialogView)
        .create();

    dialog.show();
    dialogView.findViewById(R.id.force_scale_dialog_btn_linear).setOnClickListener((v) -> {
      handleForceScaleSelection(ForceScale.LINEAR);
      dialog.dismiss();
    });
    dialogView.findViewById(R.id.force_scale_dialog_btn_logarithmic).setOnClickListener((v) -> {
      handleForceScaleSelection(ForceScale.LOGARITHMIC);
      dialog.dismiss();
    });
    dialogView.findViewById(R.id.force_scale_dialog_btn_exponential).setOnClickListener((v) -> {
      handleForceScaleSelection(ForceScale.EXPONENTIAL);
      dialog.dismiss();
    });
  }

  /**
   * Saves the scale on the stored user if one exists, then labels it with the same three-way
   * choice as onViewCreated.
   */
  private void handleForceScaleSelection(ForceScale scale) {
    User user = dataSource.getUser();
    if (user != null) {
      user.setForceScale(scale);
      dataSource.saveUser(user, true);
    }
    String forceScaleOption;
    if (ForceScale.LINEAR.equals(scale)) {
      forceScaleOption = Sydalio.getStringNoDefaultValue(this, R.string.force_scale_dialog_linear);
    } else if (ForceScale.LOGARITHMIC.equals(scale)) {
      forceScaleOption = Sydalio.getStringNoDefaultValue(this, R.string.force_scale_dialog_logarithmic);
    } else {
      forceScaleOption = Sydalio.getStringNoDefaultValue(this, R.string.force_scale_dialog_exponential);
    }
    Sydalio.setText(forceScale, forceScaleOption);
  }

  /**
   * Offers only multiple and single modes, so the unassigned label never comes from this dialog.
   */
  private void openPatientModeDialog() {
    View dialogView = LayoutInflater.from(getContext())
        .inflate(R.layout.patient_mode_dialog, null, false);
    Dialog dialog = new AlertDialog.Builder(getContext())
        .setView(dialogView)
        .create();

    dialog.show();
    dialogView.findViewById(R.id.patient_mode_dialog_btn_multi).setOnClickListener((v) -> {
      handlePatientModeSelection(PatientMode.MULTIPLE);
      dialog.dismiss();
    });
    dialogView.findViewById(R.id.patient_mode_dialog_btn_single).setOnClickListener((v) -> {
      handlePatientModeSelection(PatientMode.SINGLE);
      dialog.dismiss();
    });
  }

  /**
   * The label is set from the chosen mode before the save, so it updates even without a stored
   * user.
   */
  private void handlePatientModeSelection(PatientMode patientMode) {
    User user = dataSource.getUser();
    String patientModeOption = Sydalio.getStringNoDefaultValue(this, PatientMode.MULTIPLE.equals(patientMode) ?
        R.string.patient_mode_dialog_multi_mode :
        R.string.patient_mode_dialog_single_mode
    );
    Sydalio.setText(identifyPatients, patientModeOption);
    if (user != null) {
      user.setPatientsMode(patientMode);
      dataSource.saveUser(user, true);
    }
    // Switching to multiple clears the stored single-mode patient; switching to single leaves any
    // stored patient in place.
    if (PatientMode.MULTIPLE.equals(patientMode)) {
      preferencesUtils.clearCurrentUserSingleModePatient();
    }
  }

  /**
   * Yes and No buttons each pass their answer to handleFirebaseConsentSelection and close the
   * dialog.
   */
  private void openFirebaseConsentDialog() {
    View dialogView = LayoutInflater.from(getContext())
        .inflate(R.layout.firebase_consent_dialog, null, false);
    Dialog dialog = new AlertDialog.Builder(getContext())
        .setView(dialogView)
        .create();

    dialog.show();
    dialogView.findViewById(R.id.firebase_consent_dialog_btn_yes).setOnClickListener((v) -> {
      handleFirebaseConsentSelection(true);
      dialog.dismiss();
    });
    dialogView.findViewById(R.id.firebase_consent_dialog_btn_no).setOnClickListener((v) -> {
      handleFirebaseConsentSelection(false);
      dialog.dismiss();
    });
  }

  /**
   * Saves consent through its own data source call rather than on the user object, rewrites the
   * label, then turns analytics collection on or off to match.
   */
  private void handleFirebaseConsentSelection(boolean firebaseConsent) {
    dataSource.saveFirebaseConsentSetting(firebaseConsent);
    String consentOption = firebaseConsent ?
        Sydalio.getStringNoDefaultValue(this, R.string.fragment_settings_firebase_consent_yes) :
        Sydalio.getStringNoDefaultValue(this, R.string.fragment_settings_firebase_consent_no);
    // this. is needed because the boolean parameter has the same name as the label field.
    Sydalio.setText(this.firebaseConsent, consentOption);

    // Applying the setting here makes it take effect at once, without restarting the app.
    FirebaseAnalytics.getInstance(getContext()).setAnalyticsCollectionEnabled(firebaseConsent);
  }

  /**
   * Opens a web page in the default browser based on the href provided
   */
  private void openUrl(String href) {
    // ACTION_VIEW with an http(s) URI lets the system choose the app that opens the page.
    Intent openBrowser = new Intent(Intent.ACTION_VIEW);
    openBrowser.setData(Uri.parse(href));
    startActivity(openBrowser);
  }

  /**
   * Shorthand for getting the local activity
   */
  private MainActivity getLocalActivity() {
    // The cast requires the host activity to be a MainActivity; any other host throws
    // ClassCastException.
    return (MainActivity) getActivity();
  }

  /**
   * Update the device name TextView to reflect that of the newly connected device
   *
   * @param name New device's string which needs to be displayed
   */
  public void updateDeviceLabel(String name) {
    // Public so the host can push a newly connected device's name; it uses the field bound in
    // onCreateView, so the view must already exist.
    Sydalio.setText(deviceLabel, name);
  }

  /**
   * Log out the user and clear their data
   */
  private void logoutUser() {
    //Clear the first run flag
    preferencesUtils.resetFirstRun();
    // Clear single mode currently selected patient
    preferencesUtils.clearCurrentUserSingleModePatient();
    //Delete user from the database
    dataSource.clearUser();
    //Logout facebook user
    LoginManager.getInstance().logOut();
    //Logout google user
    if (getLocalActivity().googleSignInClient != null) {
      // The Google client lives on the activity and may be null, in which case only the Google
      // sign-out is skipped.
      getLocalActivity().googleSignInClient.signOut();
    }
    //Stop automatic reconnection attempts
    BLEManager.shouldAttemptReconnect = false;
    //Disconnect
    if (bleManager != null) {
      // Disconnecting comes after the reconnect flag is cleared, so the dropped connection is not
      // treated as one to restore.
      bleManager.disconnect();
    }
    //Proceed to login page
    getLocalActivity().replaceFragment(LoginFragment.newInstance());
  }

  /**
   * Reports this screen's level to BaseFragment, where the value is used.
   */
  @Override
  public int getLevel() {
    return 1;
  }
}
