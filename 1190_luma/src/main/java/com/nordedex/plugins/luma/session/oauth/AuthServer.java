package com.nordedex.plugins.luma.session.oauth;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface AuthServer {
    /**
     * @param authorizationUrl the authorization url that an authorization code request would be sent to
     * @return a future that resolves to the url used for the authorization
     */
    CompletableFuture<URL> awaitAuthorization(URL authorizationUrl);

    /**
     * @return a future that resolves to the authentication code
     */
    CompletableFuture<String> awaitAuthCode();

    /**
     * Shutdown anything that is listening for the redirect and free up any resources
     */
    void shutdown();

    /**
     * Empty when the server has no fixed address; FixedAuthServer always returns one.
     */
    Optional<InetSocketAddress> getServerAddress();
}
