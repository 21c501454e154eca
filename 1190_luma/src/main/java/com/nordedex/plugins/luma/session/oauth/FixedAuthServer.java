/*
 * Pins a LocalAuthServer to one known address instead of searching for a port. The port lookup
 * returns the configured port, the address is always reported, and the authorization step resolves
 * at once to the configured redirect URL.
 */
package com.nordedex.plugins.luma.session.oauth;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public class FixedAuthServer extends LocalAuthServer {

    private final URL redirectUrl;
    private final InetSocketAddress serverAddress;

    public FixedAuthServer(InetSocketAddress serverAddress, URL redirectUrl) {
        super(serverAddress.getHostString());
        this.redirectUrl = redirectUrl;
        this.serverAddress = serverAddress;
    }
    @Override
    public CompletableFuture<URL> awaitAuthorization(URL url) {
        CompletableFuture<URL> future = new CompletableFuture<>();
        future.complete(redirectUrl);
        return future;
    }

    @Override
    protected int findFreePort() {
        return serverAddress.getPort();
    }

    @Override
    public Optional<InetSocketAddress> getServerAddress() {
        return Optional.of(serverAddress);
    }

}
