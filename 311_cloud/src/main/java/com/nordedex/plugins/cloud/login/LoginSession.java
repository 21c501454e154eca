/*
 * Pairs fixed user details with a token; the token is the only mutable part and can be replaced
 * through setToken without building a new session.
 */
package com.nordedex.plugins.cloud.login;

import com.nordedex.nucleus.rest.model.UserDetails;

/**
 * A user's details together with their authentication token.
 */
public final class LoginSession {
    private final UserDetails userDetails;

    private String token;

    public LoginSession(UserDetails userDetails, String token) {
        this.userDetails = userDetails;
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public UserDetails getUserDetails() {
        return userDetails;
    }
}
