/*
 * Asynchronous local endpoint for OAuth login that discovers the authority URL, delivers the
 * authorization code, reports its bound address and can be stopped.
 */
package com.nordedex.plugins.luma.session.oauth;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface CallbackServer {

    CompletableFuture<String> awaitAuthorizationCode();
    CompletableFuture<URL> discoverAuthorityUrl(URL geneiousServerUrl);
    void stop();
    Optional<InetSocketAddress> getAddress();
}
