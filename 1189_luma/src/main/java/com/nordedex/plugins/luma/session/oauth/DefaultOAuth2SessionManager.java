package com.nordedex.plugins.luma.session.oauth;

/**
 * Implementation of an {@link OAuth2SessionManager} based on an 'Authorization Code Grant' with PKCE.
 */
public class DefaultOAuth2SessionManager extends OAuth2SessionManager {

    /**
     * @param callback a callback to be used to open a user agent when logging into Luma, and to signal when we are logged
     *                 in successfully
     */
    public DefaultOAuth2SessionManager(UserAgentAuthorizationCallback callback, PKCEVerifier verifier) {
        // The same callback and verifier go to both the browser step and the token step, so
        // redirect_uri and the PKCE values agree between the two requests.
        super(new DefaultUserAgentAuthorization(callback, verifier),
                callback,
                new DefaultAuthenticationServerAccessTokenEndpoint("/protocol/openid-connect/token", callback, verifier),
                new HardcodedLumaIdEndpoint());
    }

}
