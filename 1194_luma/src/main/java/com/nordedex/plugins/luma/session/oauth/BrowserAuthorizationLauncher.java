/*
 * Opens the system browser at the authority's authorization endpoint so the user can sign in
 * there. The request asks for an authorization code to be redirected to a local http address built
 * from the socket address, and it adds a PKCE challenge unless the verifier's transform is NONE. A
 * missing desktop, a malformed URI or a failed browser launch each surface as
 * OAuthAuthenticationException.
 */
package com.nordedex.plugins.luma.session.oauth;

import java.awt.Desktop;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class BrowserAuthorizationLauncher implements Authorizer {
    private final String authPath = "/protocol/openid-connect/auth";
    private final PKCEVerifier pkceVerifier;
    private final InetSocketAddress address;

    /**
     * DefaultOAuthFlow passes the same address here, to the redirect listener and to the token
     * client, so the browser is sent back to the listener and the later token request repeats the
     * same redirect_uri.
     */
    BrowserAuthorizationLauncher(InetSocketAddress address, PKCEVerifier pkceVerifier) {
        this.pkceVerifier = pkceVerifier;
        this.address = address;
    }

    @Override
    public void authorize(URL authorityUrl) throws OAuthAuthenticationException {
        if (!Desktop.isDesktopSupported()) {
            throw new OAuthAuthenticationException("Your system cannot open a browser for login", null);
        }

        URI uri;
        String queryStr = authorityUrl + authPath + String.format(
                "?client_id=%s&response_type=%s&redirect_uri=%s",
                "<oauth-client-id>",
                "code",
                URLEncoder.encode("http://" + address.getHostString() + ":" + address.getPort(), StandardCharsets.UTF_8)
        );

        // getMethodName throws for NONE, so this check is what keeps it from being called when
        // PKCE is off.
        if(pkceVerifier.transform != PKCEVerifier.PKCETransform.NONE) {
            queryStr += String.format(
                    "&code_challenge=%s&code_challenge_method=%s",
                    pkceVerifier.challenge,
                    pkceVerifier.getMethodName()
            );
        }

        try {
            uri = new URI(queryStr);
        } catch (URISyntaxException e) {
            throw new OAuthAuthenticationException(e.getMessage(), e);
        }

        try {
            Desktop.getDesktop().browse(uri);
        } catch (IOException e) {
            throw new OAuthAuthenticationException(e.getMessage(), e);
        }
    }
}
