/*
 * Stands in for a real browser by sending the redirect that a provider would trigger: a GET that
 * carries a fixed auth code straight to the local redirect listener.
 */
package com.nordedex.plugins.luma.session.oauth;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class LocalRedirectBrowser implements BrowserLauncher {

    private final String authCode;
    private final InetSocketAddress serverAddress;
    LocalRedirectBrowser(String authCode, InetSocketAddress serverAddress) {
        this.authCode = authCode;
        this.serverAddress = serverAddress;
    }

    @Override
    public void launch(URL url) {
        HttpClient.newHttpClient().sendAsync(
                HttpRequest.newBuilder()
                        .uri(URI.create("http://" + serverAddress.getHostString() + ":" +  serverAddress.getPort() + "?code=" + authCode))
                        .GET()
                        .setHeader("Content-Type", "application/x-www-form-urlencoded")
                        .build(),
                HttpResponse.BodyHandlers.discarding());
    }
}
