// Stand-in for the Facebook SDK's com.facebook.login.widget.LoginButton: a click starts the sign-in
// intent (ACTION_LOGIN) for result from the fragment; the result intent with RESULT_OK carries the
// account in the EXTRA_* keys.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final int REQUEST_CODE = 64206;
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.PERMISSIONS";
    public static final String EXTRA_TOKEN = "com.facebook.login.TOKEN";
    public static final String EXTRA_ID = "com.facebook.login.ID";
    public static final String EXTRA_EMAIL = "com.facebook.login.EMAIL";
    public static final String EXTRA_NAME = "com.facebook.login.NAME";

    private final ArrayList<String> permissions = new ArrayList<>();
    private Fragment fragment;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (TextUtils.isEmpty(getText())) {
            setText("Continue with Facebook");
        }
        // Unlike the SDK's button, which falls back to its hosting activity, a click here needs
        // setFragment first, or the null fragment throws.
        setOnClickListener(v -> fragment.startActivityForResult(
                new Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, permissions), REQUEST_CODE));
    }

    public void setReadPermissions(List<String> permissions) {
        this.permissions.clear();
        this.permissions.addAll(permissions);
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            String token = data != null ? data.getStringExtra(EXTRA_TOKEN) : null;
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
            } else if (token == null) {
                callback.onError(new FacebookException("The login result holds no access token"));
            } else {
                // The SDK's AccessToken carries no email or name; here they ride with the token so
                // GraphRequest can answer offline.
                AccessToken accessToken = new AccessToken(token, data.getStringExtra(EXTRA_ID),
                        data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_NAME));
                AccessToken.setCurrentAccessToken(accessToken);
                callback.onSuccess(new LoginResult(accessToken));
            }
        });
    }
}
