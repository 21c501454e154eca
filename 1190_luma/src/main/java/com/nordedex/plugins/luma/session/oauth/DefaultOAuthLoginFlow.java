/*
 * Assembles an OAuth session from the desktop browser launcher, the given auth server, an HTTP
 * token service and fixed ids, all sharing one verifier.
 */
package com.nordedex.plugins.luma.session.oauth;

import com.nordedex.plugins.luma.session.ids.FixedIdProvider;

public class DefaultOAuthLoginFlow extends OAuthSession {
    public DefaultOAuthLoginFlow(AuthServer authServer, PKCEVerifier verifier) {
        super(new DesktopLoginBrowser(authServer, verifier),
                authServer,
                new HttpTokenService("/protocol/openid-connect/token", authServer, verifier),
                new FixedIdProvider());
    }
}
