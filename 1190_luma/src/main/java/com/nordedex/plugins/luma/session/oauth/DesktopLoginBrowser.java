/*
 * Opens the system browser at the authorization endpoint so the user can sign in. The redirect URI
 * points at the auth server's local callback address. That address must already exist, as it does
 * once awaitAuthCode has run, before launch is called.
 */
package com.nordedex.plugins.luma.session.oauth;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class DesktopLoginBrowser implements BrowserLauncher {

    private final String authPath = "/protocol/openid-connect/auth";

    private final PKCEVerifier verifier;
    private final AuthServer authServer;

    DesktopLoginBrowser(final AuthServer authServer, final PKCEVerifier verifier) {
        this.verifier = verifier;
        this.authServer = authServer;
    }

    @Override
    public void launch(final URL authServerUrl) throws LoginAuthenticationException {
        assert authServer.getServerAddress().isPresent();
        // Without desktop support no browser can be opened, so login fails early with a
        // LoginAuthenticationException.
        if(!Desktop.isDesktopSupported()) {
            throw new LoginAuthenticationException("Your system cannot open a browser for login", null);
        }
        // The redirect URI is URL-encoded, so a callback at localhost:53439 appears as
        // http%3A%2F%2Flocalhost%3A53439. HttpTokenService builds it the same way for the code
        // exchange.
        String authQuery = authServerUrl +
                authPath +
                String.format("?client_id=%s&response_type=%s&redirect_uri=%s", "YOUR_CLIENT_ID", "code",
                        URLEncoder.encode("http://"+ authServer.getServerAddress().get().getHostString() + ":" +
                                authServer.getServerAddress().get().getPort(),
                                StandardCharsets.UTF_8));

        // The challenge method is written using the transform's string form.
        if(verifier.transform != PKCEVerifier.PKCETransform.NONE) { //if verifier is enabled
            authQuery += String.format("&code_challenge=%s&code_challenge_method=%s", verifier.codeChallenge, verifier.transform);
        }
        URI authURI = null;
        try {
            authURI = new URI(authQuery);
        } catch (URISyntaxException e) {
            throw new LoginAuthenticationException(e.getMessage(), e);
        }
        try {
            Desktop.getDesktop().browse(authURI);
        } catch (IOException e) {
            throw new LoginAuthenticationException(e.getMessage(), e);
        }
    }
}
