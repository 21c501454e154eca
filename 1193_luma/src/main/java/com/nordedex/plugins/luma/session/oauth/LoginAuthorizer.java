/*
 * Sends the user to an authorization URL and signals failure with LoginAuthenticationException.
 */
package com.nordedex.plugins.luma.session.oauth;

import java.net.URL;

public interface LoginAuthorizer {
    void authorize(URL authUrl) throws LoginAuthenticationException;
}
