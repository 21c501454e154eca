/*
 * Assembles an OAuthSession that logs in through the browser, exchanges codes at the OpenID
 * Connect token path, and takes default application info.
 */
package com.nordedex.plugins.luma.session.oauth;

public class KeycloakAuthSession extends OAuthSession {
    public KeycloakAuthSession(LoginServer loginServer, PKCEVerifier verifier) {
        super(new BrowserLoginLauncher(loginServer, verifier),
                loginServer,
                new TokenRequestClient("/protocol/openid-connect/token", loginServer, verifier),
                new DefaultApplicationInfoSource());

    }
}
