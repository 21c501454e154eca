/*
 * Starts authorization against a server URL, failing with OAuthAuthenticationException.
 */
package com.nordedex.plugins.luma.session.oauth;

import java.net.URL;

public interface Authorizer {
    public void authorize(URL authorizationServerUri) throws OAuthAuthenticationException;
}
