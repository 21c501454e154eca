/*
 * Acts out the user finishing authorization by sending a GET, with a code query parameter, to the
 * redirect address given at construction. The URL passed to authorize is not used.
 */
package com.nordedex.plugins.luma.session.oauth;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class MockAuthorizer implements Authorizer {
    private final String code;
    private final InetSocketAddress address;

    MockAuthorizer(String code, InetSocketAddress address) {
        this.code = code;
        this.address = address;
    }

    @Override
    public void authorize(URL authUrl) {
        HttpClient client = HttpClient.newHttpClient();
        // The returned future is dropped and the body discarded, so authorize returns before the
        // request reaches the redirect listener.
        client.sendAsync(
                HttpRequest.newBuilder().uri(URI.create("http://" + address.getHostString() + ":" + address.getPort() + "?code=" + code)).GET().setHeader("Content-Type", "application/x-www-form-urlencoded").build(),
                HttpResponse.BodyHandlers.discarding()
        );
    }
}
