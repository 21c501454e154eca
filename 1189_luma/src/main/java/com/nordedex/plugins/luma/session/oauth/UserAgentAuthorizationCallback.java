package com.nordedex.plugins.luma.session.oauth;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Responsible for listening for redirects from the initial authentication request
 */
public interface UserAgentAuthorizationCallback {

    /**
     * Begins listening; the future completes with the authorization code from the redirect.
     */
    CompletableFuture<String> start();

    CompletableFuture<URL> getAuthorizationUrl(URL lumaBaseUrl);

    /**
     * Must release the listener. The session manager calls it on failure, timeout and logout.
     */
    void stop();

    Optional<InetSocketAddress> getCallbackAddress();
}
