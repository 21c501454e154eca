package com.nordedex.plugins.luma.session.oauth;

import java.net.URL;

/**
 * Responsible for completing the initial authentication request for a user agent
 */
public interface UserAgentAuthorization {
    /**
     * Throws if the browser cannot be opened. The caller then stops the callback and logs out.
     */
    void openBrowser(URL authenticationUrl) throws OAuthAuthenticationException;
}
