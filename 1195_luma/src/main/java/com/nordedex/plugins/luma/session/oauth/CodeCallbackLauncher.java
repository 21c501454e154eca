/*
 * Delivers a known authorization code straight to a local callback address by sending an HTTP GET
 * with ?code=... to it. This is the same query the login server's handler reads, so no browser is
 * needed.
 */
package com.nordedex.plugins.luma.session.oauth;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class CodeCallbackLauncher implements LoginLauncher {
    private final String authCode;
    private final InetSocketAddress callbackAddress;

    CodeCallbackLauncher(String authCode, InetSocketAddress callbackAddress) {
        this.authCode = authCode;
        this.callbackAddress = callbackAddress;
    }

    @Override
    public void launch(URL authorityUrl) {
        final HttpClient httpClient = HttpClient.newHttpClient();
        final HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create("http://" + callbackAddress.getHostString() + ":" + callbackAddress.getPort() + "?code=" + authCode))
                .GET()
                .setHeader("Content-Type", "application/x-www-form-urlencoded").build();
        // The future is not kept, so the response and any send failure are ignored.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding());

    }
}
