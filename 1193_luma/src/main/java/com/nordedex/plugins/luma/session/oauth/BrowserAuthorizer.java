package com.nordedex.plugins.luma.session.oauth;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Implements OpenID Connect (Oauth2) login by showing a login prompt in the user's browser.
 */
public class BrowserAuthorizer implements LoginAuthorizer {
    private final String authPath = "/protocol/openid-connect/auth";

    private final CallbackServer callbackServer;
    private final PKCEVerifier pkceVerifier;

    /**
     * @param callbackServer where to send the initial response
     */
    BrowserAuthorizer(CallbackServer callbackServer, PKCEVerifier pkceVerifier) {
        this.pkceVerifier = pkceVerifier;
        this.callbackServer = callbackServer;
    }

    /** Displays a login prompt in the user's default browser.
     *  The login browser will attempt to return a query string with a code to the supplied callback URI.
     */

    @Override
    public void authorize(URL authorityUrl) throws LoginAuthenticationException {

        assert callbackServer.getAddress().isPresent();

        if(!Desktop.isDesktopSupported()) {
            throw new LoginAuthenticationException("Your system cannot open a browser for login", null);
        }

        String authUrl = authorityUrl + authPath + String.format("?client_id=%s&response_type=%s&redirect_uri=%s",
                "fid-gen-desktop",
                "code",
                URLEncoder.encode("http://" + callbackServer.getAddress().get().getHostString() + ":" + callbackServer.getAddress().get().getPort(), StandardCharsets.UTF_8));

        if(pkceVerifier.transform != PKCEVerifier.PKCETransform.NONE) {
            authUrl += String.format("&code_challenge=%s&code_challenge_method=%s",
                    pkceVerifier.codeChallenge,
                    pkceVerifier.transform
            );
        }

        URI loginUri;
        try {
            loginUri = new URI(authUrl);
        } catch (URISyntaxException ex) {
            throw new LoginAuthenticationException(ex.getMessage(), ex);
        }

        try {
            Desktop.getDesktop().browse(loginUri);
        } catch (IOException ex) {
            throw new LoginAuthenticationException(ex.getMessage(), ex);
        }
    }

}
