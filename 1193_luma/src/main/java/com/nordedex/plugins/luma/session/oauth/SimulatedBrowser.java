package com.nordedex.plugins.luma.session.oauth;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Simulate a user opening the default browser to sign in and sending a response with a fixed authorization code.
 * This can be used to create a mock implementation of an OAuth workflow for testing.
 */
public class SimulatedBrowser implements LoginAuthorizer {

    private final String code;
    private final InetSocketAddress callbackAddress;

    /**
     * @param code the authorization code the browser will send to the callback server
     * @param callbackAddress the address of the callback server, to which the code will be sent
     */
    SimulatedBrowser(final String code, final InetSocketAddress callbackAddress) {
        this.code = code;
        this.callbackAddress = callbackAddress;
    }

    @Override
    public void authorize(URL authorityUrl) {
        HttpClient.newHttpClient().sendAsync(
                HttpRequest.newBuilder()
                .uri(URI.create("http://" + callbackAddress.getHostString() + ":" + callbackAddress.getPort() + "?code=" + code))
                .GET()
                .setHeader("Content-Type", "application/x-www-form-urlencoded")
                .build(),
                HttpResponse.BodyHandlers.discarding()
        );
    }
}
