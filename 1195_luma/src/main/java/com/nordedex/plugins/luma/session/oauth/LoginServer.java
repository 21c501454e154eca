package com.nordedex.plugins.luma.session.oauth;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface LoginServer {
    /**
     * Open a server to receive a redirect upon authorizing the client
     * @return The authorization grant attached to the redirected request
     */
    CompletableFuture<String> start2();

    /**
     * Fetches the authority URL from the public authentication endpoint
     * @return The fetched authority URL
     */
    CompletableFuture<URL> resolveAuthorityUrl(URL publicAuthUrl);

    /**
     * Stop the login server
     */
    void stop();

    Optional<InetSocketAddress> getRedirectAddress();

}
