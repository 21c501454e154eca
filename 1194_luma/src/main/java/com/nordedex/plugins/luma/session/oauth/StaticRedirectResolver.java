/*
 * Resolves the redirect to a server URL fixed at construction and ignores the URL passed in. The
 * returned future is already complete.
 */
package com.nordedex.plugins.luma.session.oauth;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.CompletableFuture;

public class StaticRedirectResolver extends DefaultAuthServerEndpoint {
    private final URL serverUrl;

    /**
     * The redirect address goes to DefaultAuthServerEndpoint; serverUrl is returned by every
     * resolveRedirect call.
     */
    StaticRedirectResolver(InetSocketAddress redirectAddress, URL serverUrl) {
        super(redirectAddress);

        this.serverUrl = serverUrl;
    }

    @Override
    public CompletableFuture<URL> resolveRedirect(URL serverUrl) {
        final CompletableFuture<URL> future = new CompletableFuture<>();
        future.complete(this.serverUrl);
        return future;
    }
}
