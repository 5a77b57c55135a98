/*
 * Carries an account id, email and id token from a third-party sign-in, and directs the request to
 * Constants.LOGIN_WITH_GOOGLE_URL via getLoginUrl.
 */
package com.wellalin.dynamometer.model.login;

import com.wellalin.dynamometer.Constants;

public class GoogleLoginDTO extends LoginDTO {

    private String id;
    private String email;
    private String idToken;

    public GoogleLoginDTO(String id, String email, String idToken) {
        this.id = id;
        this.email = email;
        this.idToken = idToken;
    }

    @Override
    public String getLoginUrl() {
        return Constants.LOGIN_WITH_GOOGLE_URL;
    }
}
