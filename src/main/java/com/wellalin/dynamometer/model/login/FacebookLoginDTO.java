/*
 * Carries an app id, email and access token from a third-party sign-in, and points the request at
 * Constants.LOGIN_WITH_FACEBOOK_URL through its getLoginUrl override.
 */
package com.wellalin.dynamometer.model.login;

import com.wellalin.dynamometer.Constants;

public class FacebookLoginDTO extends LoginDTO {

    private String appId;
    private String email;
    private String accessToken;

    public FacebookLoginDTO(String appId, String email, String accessToken) {
        this.appId = appId;
        this.email = email;
        this.accessToken = accessToken;
    }

    @Override
    public String getLoginUrl() {
        return Constants.LOGIN_WITH_FACEBOOK_URL;
    }
}
