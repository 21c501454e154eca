/*
 * Asynchronous login steps: resolve the server URL, wait for the authorization code, and reset
 * between attempts.
 */
package com.nordedex.plugins.luma.session.oauth;

import java.net.URL;
import java.util.concurrent.CompletableFuture;

public interface LoginCoordinator {

    public CompletableFuture<URL> resolveRedirect(URL authServer);

    public CompletableFuture<String> fetchAuthCode();

    public void reset();
}
