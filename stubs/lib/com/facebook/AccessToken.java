// Stand-in for the Facebook SDK's com.facebook.AccessToken: the token of the signed-in account and
// the account's id, email and name, which GraphRequest answers with.
package com.facebook;

public final class AccessToken {

    private static AccessToken current;

    private final String token;
    final String userId;
    final String email;
    final String name;

    public AccessToken(String token, String userId, String email, String name) {
        this.token = token;
        this.userId = userId;
        this.email = email;
        this.name = name;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }
}
