/*
 * Builds an OAuthSession from the browser launcher, the local redirect endpoint, the HTTP token
 * client and the fixed ids, all sharing one socket address and one PKCE verifier.
 */
package com.nordedex.plugins.luma.session.oauth;

import java.net.InetSocketAddress;

public class DefaultOAuthFlow extends OAuthSession {
    public DefaultOAuthFlow(InetSocketAddress address, PKCEVerifier verifier) {
        super(
                new BrowserAuthorizationLauncher(address, verifier),
                new DefaultAuthServerEndpoint(address),
                new HttpTokenClient("/protocol/openid-connect/token", address, verifier),
                new FixedIdProvider()
        );
    }
}
