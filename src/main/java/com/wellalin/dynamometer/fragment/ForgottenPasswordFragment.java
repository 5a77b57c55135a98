/*
 * Screen where the user types an email address to request a password reset. Tapping the button
 * validates the text with GeneralUtils.validateEmail. A valid address is passed to
 * RequestManager.resetPassword, and an invalid one shows the validator's error in a long toast
 * without sending anything. The nested interface extends the network manager's request listener
 * with a callback that receives the reset response.
 */
package com.wellalin.dynamometer.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.wellalin.dynamometer.R;
import com.wellalin.dynamometer.model.error.ValidationResult;
import com.wellalin.dynamometer.network.NetworkManager;
import com.wellalin.dynamometer.network.RequestManager;
import com.wellalin.dynamometer.network.Response;
import com.wellalin.dynamometer.util.GeneralUtils;

public class ForgottenPasswordFragment extends BaseFragment {

    //----------------------------------------------------------------------------------------------
    //
    //  LISTENERS
    //
    //----------------------------------------------------------------------------------------------

    public interface OnResetPasswordListener extends NetworkManager.OnRequestEventListener {
        /**
         * Called with the Response of a reset-password request.
         */
        void onResetPasswordEnd(Response response);
    }

    //----------------------------------------------------------------------------------------------
    //
    //  VARIABLES
    //
    //----------------------------------------------------------------------------------------------

    private EditText etEmail;               //email address edittext
    private Button btnResetPassword;        //reset password button

    //----------------------------------------------------------------------------------------------
    //
    //  CONSTRUCTORS
    //
    //----------------------------------------------------------------------------------------------

    public static ForgottenPasswordFragment newInstance() {
        ForgottenPasswordFragment fragment = new ForgottenPasswordFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    //----------------------------------------------------------------------------------------------
    //
    //  FRAGMENT LIFECYCLE
    //
    //----------------------------------------------------------------------------------------------

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        //inflate view
        View view = inflater.inflate(R.layout.fragment_forgotten_password, null);

        //find views
        etEmail = (EditText) view.findViewById(R.id.fragment_forgotten_password_email);
        btnResetPassword = (Button) view.findViewById(R.id.fragment_forgotten_password_btn_reset_password);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        //set listeners
        btnResetPassword.setOnClickListener(clickedView -> {
            String email = etEmail.getText().toString();
            ValidationResult result = GeneralUtils.validateEmail(getContext(), email);
            // Only input the validator accepts triggers a request, so whether an empty field is
            // rejected depends on validateEmail alone.
            if (result.isValid()){
                // Nothing on screen changes after sending; this fragment does not use any return
                // value from resetPassword.
                RequestManager.resetPassword(getContext(), email);
            } else {
                // The typed text is left in place so the user can correct it and tap again.
                Toast.makeText(getContext(), result.getError(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public int getLevel() {
        // 101 is the highest level returned among these fragments.
        return 101;
    }
}
