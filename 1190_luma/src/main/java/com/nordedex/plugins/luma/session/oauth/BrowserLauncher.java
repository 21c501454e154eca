package com.nordedex.plugins.luma.session.oauth;

import java.net.URL;

/**
 * Opens the authorization url for the user.
 */
public interface BrowserLauncher {
    /**
     * Launch the provided url in a browser
     * @param url the url to launch in the browser
     */
    void launch(URL url) throws LoginAuthenticationException;
}
