/*
 * Carries an email and password for a plain sign-in, and points the request at Constants.LOGIN_URL
 * through the LoginDTO hook.
 */
package com.wellalin.dynamometer.model.login;

import com.wellalin.dynamometer.Constants;

public class DefaultLoginDTO extends LoginDTO {

    private String email;
    private String password;

    public DefaultLoginDTO(String email, String password) {
        this.email = email;
        this.password = password;
    }

    @Override
    public String getLoginUrl() {
        return Constants.LOGIN_URL;
    }
}
