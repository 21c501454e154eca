package com.nordedex.plugins.luma.session.oauth;

import com.nordedex.plugins.luma.session.ids.DefaultIdentityProvider;

/**
 * An session which uses OpenID Connect authorization to authenticate a Luma user
 * Using the Authorization Code Grant flow and Proof Key for Code Exchange.
 */
public class PkceOAuthSession extends OAuthSessionBase {

    /**
     * @param callbackServer the embedded server for receiving the authorization code after login
     */
    public PkceOAuthSession(CallbackServer callbackServer, PKCEVerifier verifier) {

        super(
                new BrowserAuthorizer(callbackServer, verifier),
                callbackServer,
                new TokenEndpointClient("/protocol/openid-connect/token", callbackServer, verifier),
                new DefaultIdentityProvider()
        );
    }

}
