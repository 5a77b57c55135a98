/*
 * Presents the login screen and offers three ways to sign in: email and password, Google, and
 * Facebook. Each of them ends in RequestManager.login with its own DTO, the context and the root
 * view. onCreate builds the Google client and stores it on the hosting MainActivity, and it
 * creates the Facebook CallbackManager. onCreateView binds the views to fields, and onViewCreated
 * then attaches every listener. Google and Facebook results come back through onActivityResult,
 * which hands each result to the Facebook manager and then checks the Google request code.
 */
package com.wellalin.dynamometer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.wellalin.dynamometer.R;
import com.wellalin.dynamometer.activity.MainActivity;
import com.wellalin.dynamometer.model.error.ValidationResult;
import com.wellalin.dynamometer.model.login.DefaultLoginDTO;
import com.wellalin.dynamometer.model.login.FacebookLoginDTO;
import com.wellalin.dynamometer.model.login.GoogleLoginDTO;
import com.wellalin.dynamometer.network.NetworkManager;
import com.wellalin.dynamometer.network.RequestManager;
import com.wellalin.dynamometer.network.Response;
import com.wellalin.dynamometer.util.GeneralUtils;
import com.wellalin.dynamometer.util.HtmlTextUtils;
import com.sydalio.android.Sydalio;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.Collections;

public class LoginFragment extends BaseFragment {

  /**
   * Request code passed with the Google sign-in intent; onActivityResult compares against it to
   * pick out the Google result.
   */
  private final int GOOGLE_SIGN_IN_INTENT_CODE = 1;

  private EditText etEmail, etPassword;
  private Button btnLogin, btnRegister, btnForgottenPassword;
  private LoginButton btnFacebookLogin;
  private ImageView ivHideRevealPass;
  /**
   * Starts false, so the first tap takes the else branch, shows the password as visible text and
   * switches to the hide icon; each tap then flips the flag.
   */
  private boolean hidePass;
  /**
   * Created in onCreate, registered on the Facebook button in onViewCreated and fed from
   * onActivityResult, so it must exist before either of those runs.
   */
  private CallbackManager callbackManager;

  public LoginFragment() {
    // Required empty public constructor
  }

  /**
   * The arguments bundle is empty; the fragment needs no input.
   */
  public static LoginFragment newInstance() {
    Bundle args = new Bundle();
    LoginFragment fragment = new LoginFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The client asks for an ID token for the configured client id plus the email, which
    // handleSignInResult later puts into the GoogleLoginDTO. It is stored on MainActivity so the
    // Google button can get its sign-in intent there, and the cast requires the host to be
    // MainActivity.
    GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(Sydalio.getStringNoDefaultValue(getContext(), R.string.google_client_id)).requestEmail().build();
    ((MainActivity) getContext()).googleSignInClient = GoogleSignIn.getClient(getContext(), googleSignInOptions);

    // Created in onCreate because onViewCreated registers the Facebook callback with it and
    // onActivityResult forwards to it.
    callbackManager = CallbackManager.Factory.create();
  }

  @Nullable
  @Override
  public View onCreateView(
          @NonNull LayoutInflater inflater,
          @Nullable ViewGroup container,
          @Nullable Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_login, null);
    // Views are kept in fields because the listeners are attached later, in onViewCreated.
    etEmail = view.findViewById(R.id.fragment_login_email);
    etPassword = view.findViewById(R.id.fragment_login_password);
    btnLogin = view.findViewById(R.id.fragment_login_btn_login);
    btnForgottenPassword = view.findViewById(R.id.fragment_login_btn_forgotten_password);
    btnRegister = view.findViewById(R.id.fragment_login_btn_register);
    ivHideRevealPass = view.findViewById(R.id.fragment_login_reveal_hide_pass);
    btnFacebookLogin = view.findViewById(R.id.fragment_login_btn_facebook_login);
    return view;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

    // Changing the input type between password and visible-password masks or unmasks the text
    // without touching its content.
    ivHideRevealPass.setOnClickListener(v -> {
      if (hidePass) {
        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        ivHideRevealPass.setImageResource(R.drawable.login_password_reveal);
      } else {
        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        ivHideRevealPass.setImageResource(R.drawable.login_password_hide);
      }
      // Moves the caret to the end of the text after the input type changes, so typing continues
      // after the last character.
      etPassword.setSelection(etPassword.getText().length());
      hidePass = !hidePass;
    });

    btnForgottenPassword.setOnClickListener(v -> {
      // The context is null once the fragment is detached; the tap is then ignored instead of
      // failing on the cast.
      if (getContext() != null) {
        ((MainActivity) getContext()).replaceFragment(ForgottenPasswordFragment.newInstance());
      }
    });

    // Setup register redirection button
    CharSequence text = HtmlTextUtils.createAuthButtonText(getContext(), Sydalio.getStringNoDefaultValue(this, R.string.fragment_login_do_not_have_an_account), Sydalio.getStringNoDefaultValue(this, R.string.fragment_login_btn_register));

    Sydalio.setText(btnRegister, text);
    btnRegister.setOnClickListener(v -> {
      if (getContext() != null) {
        ((MainActivity) getContext()).replaceFragment(RegistrationFragment.newInstance());
      }
    });

    // Setup login button
    btnLogin.setOnClickListener(v -> {
      // Fields are read at tap time, so the latest typed values are sent.
      String email = etEmail.getText().toString();
      String password = etPassword.getText().toString();

      // Only the email is checked here; the password goes into the DTO unchanged.
      ValidationResult emailValidation = GeneralUtils.validateEmail(getActivity(), email);
      // On an invalid email the validator's error text is shown and no request is made.
      if (!emailValidation.isValid()) {
        Toast.makeText(getContext(), emailValidation.getError(), Toast.LENGTH_LONG).show();
        return;
      }

      DefaultLoginDTO dto = new DefaultLoginDTO(email, password);
      // The context and root view are passed on to RequestManager.login.
      RequestManager.login(getContext(), getView().getRootView(), dto);
    });

    // Setup Google SignIn button
    view.findViewById(R.id.fragment_login_btn_google_sign_in).setOnClickListener(v -> startActivityForResult(((MainActivity) getContext()).googleSignInClient.getSignInIntent(), GOOGLE_SIGN_IN_INTENT_CODE));

    // Setup facebook login button
    btnFacebookLogin.setReadPermissions(Collections.singletonList("email"));
    // Linking the button to this fragment sends the Facebook login result to this fragment's
    // onActivityResult, where callbackManager picks it up.
    btnFacebookLogin.setFragment(this);
    btnFacebookLogin.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
      @Override
      public void onSuccess(LoginResult loginResult) {
        // After the Facebook login, a Graph "me" request fetches the profile, and its callback
        // builds the DTO. optString returns an empty string when the profile has no email. The
        // token is read from AccessToken.getCurrentAccessToken rather than from loginResult.
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), (object, response) -> {
          String appId = Sydalio.getStringNoDefaultValue(getContext(),R.string.facebook_app_id);
          String email = object.optString("email");
          String accessToken = AccessToken.getCurrentAccessToken().getToken();

          FacebookLoginDTO dto = new FacebookLoginDTO(appId, email, accessToken);
          RequestManager.login(getContext(), getView().getRootView(), dto);
        });
        Bundle parameters = new Bundle();
        // Asks for id, name and email, although the callback reads only the email.
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        // Runs off the calling thread; the login call in the callback happens later and reads
        // getView() then.
        request.executeAsync();
      }

      @Override
      public void onCancel() {
        // A cancelled Facebook login shows the same failure message as an error does.
        Toast.makeText(getContext(), Sydalio.getStringNoDefaultValue(getContext(),R.string.fragment_login_failed), Toast.LENGTH_LONG).show();
      }

      @Override
      public void onError(FacebookException exception) {
        Toast.makeText(getContext(), Sydalio.getStringNoDefaultValue(getContext(),R.string.fragment_login_failed), Toast.LENGTH_LONG).show();
      }
    });
  }

  @Override
  public int getLevel() {
    return 100;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Forwarded first so the Facebook SDK can handle its own request codes; the Google check runs
    // after it.
    callbackManager.onActivityResult(requestCode, resultCode, data);
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == GOOGLE_SIGN_IN_INTENT_CODE) {
      handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
    }
  }

  /**
   * getResult throws ApiException when the Google sign-in did not succeed, and that case shows the
   * failure toast. On success the account id, email and ID token go into the GoogleLoginDTO.
   */
  private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
    try {
      GoogleSignInAccount account = completedTask.getResult(ApiException.class);
      GoogleLoginDTO dto = new GoogleLoginDTO(account.getId(), account.getEmail(), account.getIdToken());
      RequestManager.login(getContext(), getView().getRootView(), dto);
    } catch (ApiException e) {
      Toast.makeText(getContext(),Sydalio.getStringNoDefaultValue(getContext(),R.string.fragment_login_failed),Toast.LENGTH_LONG).show();
    }
  }

  /**
   * This interface must be implemented by fragments/activities that need to be notified
   * when a login request ends.
   */
  public interface OnLoginEventListener extends NetworkManager.OnRequestEventListener {
    /**
     * Receives the Response once a login request ends.
     */
    void onLoginEnd(Response response);
  }
}
