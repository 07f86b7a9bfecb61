// Stand-in for the Facebook SDK's AccessToken: a token and the Facebook user id it signs in.
package com.facebook;

public class AccessToken {
    private final String token;
    final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }
}
