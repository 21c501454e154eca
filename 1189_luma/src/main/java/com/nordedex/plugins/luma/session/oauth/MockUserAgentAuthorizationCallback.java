package com.nordedex.plugins.luma.session.oauth;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Skips the URL lookup and always hands back the fixed URL, listening on the given address.
 */
public class MockUserAgentAuthorizationCallback extends DefaultUserAgentAuthorizationCallback {

    private final URL url;
    private final InetSocketAddress address;

    /**
     * Mock version of the callback. Instead of looking up the authorization URL, it simply completes the
     * CompletableFuture with whatever URL is passed in the constructor.
     *
     * The callback listens on the port of the given InetSocketAddress.
     *
     * @param callbackAddress the address to use
     * @param lumaURL the luma URL to authorize against
     */
    public MockUserAgentAuthorizationCallback(InetSocketAddress callbackAddress, URL lumaURL) {
        // Only the host string goes to the parent. The port comes from getPort(), which reads the
        // stored address.
        super(callbackAddress.getHostString());
        this.url  = lumaURL;
        this.address = callbackAddress;
    }

    @Override
    public CompletableFuture<URL> getAuthorizationUrl(URL lumaBaseUrl) {
        // The future is already complete when returned, so the 5-second wait in loginInBackground
        // never times out.
        var future = new CompletableFuture<URL>();
        future.complete(url);
        return future;
    }

    @Override
    protected int getPort() {
        return address.getPort();
    }

    @Override
    public Optional<InetSocketAddress> getCallbackAddress() {
        return Optional.of(address);
    }
}
