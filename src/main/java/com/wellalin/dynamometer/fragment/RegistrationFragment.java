/*
 * Collects first name, last name, email and password, and sends a registration request once the
 * terms box is ticked and the input passes validation. onCreateView binds all views into fields.
 * onViewCreated fills the login button and the terms text from HTML helpers and attaches the
 * listeners. The checkbox gates the register button. The register button either calls
 * RequestManager.register or shows the validation error in a toast, and the login button swaps in
 * LoginFragment.
 */
package com.wellalin.dynamometer.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.wellalin.dynamometer.R;
import com.wellalin.dynamometer.activity.MainActivity;
import com.wellalin.dynamometer.model.error.ValidationResult;
import com.wellalin.dynamometer.network.NetworkManager;
import com.wellalin.dynamometer.network.RequestManager;
import com.wellalin.dynamometer.network.Response;
import com.wellalin.dynamometer.util.GeneralUtils;
import com.wellalin.dynamometer.util.HtmlTextUtils;
import com.sydalio.android.Sydalio;

public class RegistrationFragment extends BaseFragment {

    private AppCompatEditText etFirstName;
    private AppCompatEditText etLastName;
    private AppCompatEditText etEmail;
    private AppCompatEditText etPassword;
    private AppCompatCheckBox cbHasAcceptedTerms;
    private Button btnRegister;
    private Button btnLogIn;
    private TextView tvPrivacyPolicyAndTermsOfService;

    public static RegistrationFragment newInstance() {
        Bundle args = new Bundle();
        RegistrationFragment fragment = new RegistrationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_registration, null);
        etFirstName = rootView.findViewById(R.id.fragment_registration_first_name);
        etLastName = rootView.findViewById(R.id.fragment_registration_last_name);
        etEmail = rootView.findViewById(R.id.fragment_registration_email);
        etPassword = rootView.findViewById(R.id.fragment_registration_password);
        cbHasAcceptedTerms = rootView.findViewById(R.id.fragment_registration_terms_check);
        btnRegister = rootView.findViewById(R.id.fragment_registration_btn_register);
        tvPrivacyPolicyAndTermsOfService = rootView.findViewById(R.id.privacy_policy_and_terms_of_service);
        btnLogIn = rootView.findViewById(R.id.fragment_registration_btn_log_in);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Sydalio.setText(btnLogIn, HtmlTextUtils.createAuthButtonText(getContext(), Sydalio.getStringNoDefaultValue(this, R.string.fragment_registration_already_have_account), Sydalio.getStringNoDefaultValue(this, R.string.fragment_registration_log_in)));
        // The link movement method makes links inside the terms text respond to taps instead of
        // showing as plain text.
        tvPrivacyPolicyAndTermsOfService.setMovementMethod(LinkMovementMethod.getInstance());
        Sydalio.setText(tvPrivacyPolicyAndTermsOfService, HtmlTextUtils.createTermsOfServiceText(getContext()));

        cbHasAcceptedTerms.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Unchecking dims the button to 30% opacity and disables it, so a tap cannot reach the
            // register handler; checking restores full opacity and enables it.
            btnRegister.setAlpha(isChecked ? 1.0f : 0.3f);
            btnRegister.setEnabled(isChecked);
        });

        btnRegister.setOnClickListener(v -> {
            String firstName = etFirstName.getText().toString();
            String lastName = etLastName.getText().toString();
            // The full name joins the two fields with a single space, so "Ann" and "Lee" give "Ann
            // Lee", while validation still checks the two parts separately.
            String name = String.format("%s %s", firstName, lastName);
            String email = etEmail.getText().toString();
            String password = etPassword.getText().toString();
            // Validation runs locally before any request; only a valid result reaches
            // RequestManager, otherwise its error text shows in a long toast.
            ValidationResult errorResult = GeneralUtils.validateRegistrationCredentials(getActivity(), email, password, firstName, lastName);
            if (errorResult.isValid()) {
                RequestManager.register(getContext(), getView().getRootView(), email, password, name);
            } else {
                Toast.makeText(getContext(), errorResult.getError(), Toast.LENGTH_LONG).show();
            }
        });

        btnLogIn.setOnClickListener(v -> ((MainActivity) getActivity()).replaceFragment(LoginFragment.newInstance()));
    }

    @Override
    public int getLevel() {
        // Constant level for this screen; the patient list returns 1 and the Mmt picker returns 3.
        return 101;
    }

    /**
     * Callback contract for registration: it adds onRegisterEnd, which receives the Response, to
     * the general request listener it extends.
     */
    public interface OnRegisterEventListener extends NetworkManager.OnRequestEventListener {
        void onRegisterEnd(Response response);
    }
}
