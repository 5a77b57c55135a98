/*
 * Abstract login payload that also names the URL it is posted to.
 */
package com.wellalin.dynamometer.model.login;

public abstract class LoginDTO {
    public abstract String getLoginUrl();
}
