package com.nordedex.plugins.luma.session.oauth;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Launches a browser for a user to log into Luma and authorize the Geneious application.
 */
public class DefaultUserAgentAuthorization implements UserAgentAuthorization {

    /**
     * The path of the authorization endpoint, to be appended to the authorityURL returned at login
     */
    private final String endpoint = "/protocol/openid-connect/auth";

    private final PKCEVerifier verifier;
    private final UserAgentAuthorizationCallback callback;

    DefaultUserAgentAuthorization(UserAgentAuthorizationCallback callback, PKCEVerifier verifier) {
        this.verifier = verifier;

        this.callback = callback;
    }

    @Override
    public void openBrowser(URL authServer) throws OAuthAuthenticationException {
        // The callback server must be started first, because its port becomes part of the
        // redirect_uri.
        assert callback.getCallbackAddress().isPresent();

        // If the platform has no Desktop support, the login fails here instead of when browse is
        // called.
        if (!Desktop.isDesktopSupported()) {
            throw new OAuthAuthenticationException("Your system cannot open a browser for login", null);
        }

        // using the authorityURL returned at login,  construct a uri for the authorization endpoint including the callback port
        String uriString = authServer + endpoint + String.format("?client_id=%s&response_type=%s&redirect_uri=%s", "YOUR_CLIENT_ID", "code",
                URLEncoder.encode("http://" + callback.getCallbackAddress().get().getHostString() + ":" + callback.getCallbackAddress().get().getPort(),
                        StandardCharsets.UTF_8));

        if (verifier.method != PKCEVerifier.PKCETransform.NONE) {
            // The challenge is sent here, and the matching verifier is sent later with the token
            // request.
            uriString += String.format("&code_challenge=%s&code_challenge_method=%s", verifier.codeChallenge, verifier.method);
        }

        URI uri;
        try {
            uri = new URI(uriString);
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
