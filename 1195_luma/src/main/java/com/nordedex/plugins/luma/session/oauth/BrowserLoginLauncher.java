/*
 * Opens the user's default browser at the authority's authorization endpoint to start an
 * authorization-code login. The URL carries the client id, response_type=code and the login
 * server's local address as redirect_uri. When PKCE is enabled, it also carries the verifier's
 * challenge and method.
 */
package com.nordedex.plugins.luma.session.oauth;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class BrowserLoginLauncher implements LoginLauncher {
    private final String authPath = "/protocol/openid-connect/auth";
    private final PKCEVerifier verifier;
    private final LoginServer loginServer;

    BrowserLoginLauncher(LoginServer loginServer, PKCEVerifier verifier) {
        this.verifier = verifier;
        this.loginServer = loginServer;
    }

    @Override
    public void launch(URL authorityUrl) throws OAuthAuthenticationException {
        // The redirect address is only set once the login server has been started, so start it
        // before calling launch.
        assert loginServer.getRedirectAddress().isPresent();
        if (!Desktop.isDesktopSupported()) {
            throw new OAuthAuthenticationException("Your system cannot open a browser for login", null);
        }
        String uri = authorityUrl + authPath +
                String.format("?client_id=%s&response_type=%s&redirect_uri=%s", OAuthSession.CLIENT_ID, "code",
                        URLEncoder.encode("http://" + this.loginServer.getRedirectAddress().get().getHostString() + ":" + this.loginServer.getRedirectAddress().get().getPort(), StandardCharsets.UTF_8));
        // With PKCE set to NONE the verifier has no challenge and getMethod would throw, so both
        // parameters are left out.
        if (verifier.transform != PKCEVerifier.PKCETransform.NONE) {
            uri += String.format("&code_challenge=%s&code_challenge_method=%s", verifier.challenge, verifier.getMethod());
        }
        final URI authUri;
        try {
            authUri = new URI(uri);
        } catch (URISyntaxException e) {
            throw new OAuthAuthenticationException(e.getMessage(), e);
        }
        try {
            Desktop.getDesktop().browse(authUri);
        } catch (IOException e) {
            throw new OAuthAuthenticationException(e.getMessage(), e);
        }
    }
}
