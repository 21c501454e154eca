/*
 * Runs a one-shot local HTTP server that receives the OAuth redirect and hands the authorization
 * code to the caller through a future. It also resolves the authority URL from a public auth
 * endpoint. start2 picks a free port, records it as the redirect address and starts listening; the
 * first request to any path completes the future and stops the server. getRedirectAddress stays
 * empty until start2 has run, so launchers and token clients that read it must be used after that.
 */
package com.nordedex.plugins.luma.session.oauth;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.luma.LumaApiClient;
import com.nordedex.plugins.luma.LumaPreferences;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public class LocalLoginServer implements LoginServer {
    private HttpServer httpServer;
    private String host;
    final String authEndpointPath = "/api/authz/public/auth";
    private InetSocketAddress address;
    /**
     * Fallback ports tried when the preferred callback port is busy: index i holds i + 49152 +
     * 4287, so the ten values run from 53439 to 53448.
     */
    private final static int[] candidatePorts = new int[10];
    static {
        for (int i = 0; i < candidatePorts.length; i++) {
            candidatePorts[i] = i + 49152 + 4287;
        }
    }
    public LocalLoginServer(String host) {
        this.host = host;
    }

    @Override
    public CompletableFuture<String> start2() {
        this.address = new InetSocketAddress(host, findFreePort());
        final CompletableFuture<String> promise = new CompletableFuture<>();
        try {
            // Passes the promise's completeExceptionally as a callback, so whatever error the
            // server hands to it fails this login's future.
            httpServer = new CallbackHttpServer(address, promise::completeExceptionally);
        } catch (IOException e) {
            promise.completeExceptionally(e);
            return promise;
        }
        httpServer.createContext("/", exchange -> {
            try {
                // The code is read from the query string; a request without a code parameter fails
                // the future rather than waiting for another request.
                final Map<String, String> parameters = LumaApiClient.parseQueryString(exchange.getRequestURI().getQuery());
                if (!parameters.containsKey("code")) {
                    promise.completeExceptionally(new OAuthAuthenticationException("Expected authorization grant but received none", null));
                } else {
                    final String authGrant = parameters.get("code");
                    promise.complete(authGrant);
                    exchange.sendResponseHeaders(200, successHtml.getBytes().length);
                    final OutputStream responseBody = exchange.getResponseBody();
                    responseBody.write(successHtml.getBytes());
                    responseBody.close();
                    exchange.close();
                }
            } finally {
                // Stopping in finally makes the server one-shot: whether or not the request
                // carried a code, no later redirect is accepted.
                httpServer.stop(0);
            }
        });
        httpServer.setExecutor(null);
        httpServer.start();
        return promise;
    }

    @Override
    public CompletableFuture<URL> resolveAuthorityUrl(URL publicAuthUrl) {
        final CompletableFuture<URL> promise = new CompletableFuture<>();
        final HttpRequest request;
        try {
            // URI.create throws IllegalArgumentException when the joined base URL and path are not
            // valid URI syntax, and that is turned into an already-failed future.
            request = HttpRequest.newBuilder()
                    .uri(URI.create(publicAuthUrl + authEndpointPath))
                    .GET()
                    .build();
        } catch (IllegalArgumentException e) {
            promise.completeExceptionally(new OAuthAuthenticationException("Invalid URL " + publicAuthUrl.toString(), e.getCause()));
            return promise;
        }
        final HttpClient httpClient = HttpClient.newHttpClient();
        // The blocking send runs on its own thread so the caller gets the future straight away;
        // OAuthSession waits on it with a timeout.
        new Thread(() -> {
            HttpResponse<String> response = null;
            try {
                response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            } catch (ConnectException e) {
                promise.completeExceptionally(new OAuthAuthenticationException("Failed to find the address " + publicAuthUrl, null));
            } catch (IOException | InterruptedException e) {
                promise.completeExceptionally(e);
            }
            // After a send exception the response is still null and this fails the future again. A
            // CompletableFuture keeps only its first completion, so the earlier, more specific
            // error is what callers see.
            if (response == null) {
                promise.completeExceptionally(new OAuthAuthenticationException("Received no response from the public authentication server", null));
            } else if (response.statusCode() == 404) {
                promise.completeExceptionally(new OAuthAuthenticationException("Failed to find the address " + publicAuthUrl, null));
            } else if (response.statusCode() != 200) {
                promise.completeExceptionally(new OAuthAuthenticationException("Request for authentication endpoints received a response with code " + response.statusCode(), null));
            } else {
                ObjectMapper objectMapper = new ObjectMapper();
                JsonNode responseTree;
                try {
                    responseTree = objectMapper.readTree(response.body());
                    // Expects a JSON object whose authorityURL field holds the base URL that the
                    // authorization and token paths are appended to.
                    promise.complete(new URL(responseTree.get("authorityURL").asText()));
                } catch (JsonProcessingException e) {
                    promise.completeExceptionally(new OAuthAuthenticationException(e.getMessage(), e.getCause()));
                } catch (MalformedURLException e) {
                    promise.completeExceptionally(new OAuthAuthenticationException("The authentication URL returned from the endpoint was malformed " + response.body(), e.getCause()));
                }
            }
        }).start();
        return promise;
    }

    @Override
    public void stop() {
        if (httpServer != null) {
            httpServer.stop(0);
        }
    }

    @Override
    public Optional<InetSocketAddress> getRedirectAddress() {
        return Optional.ofNullable(address);
    }

    protected int findFreePort() {
        // Tries the preferred port from preferences first, then the fallback ports in order,
        // stopping at the first one that binds. For example, if the preferred port and 53439 are
        // taken but 53440 binds, the loop runs three times and returns 53440.
        int port = LumaPreferences.getCallbackPort();
        int i = -1;
        ServerSocket socket = null;
        do {
            i++;
            try {
                Logs.info("Trying port " + port + " for Luma callback");
                //ServerSocket throws an exception if the port is not open.
                socket = new ServerSocket(port);
                //release the opened socket.
                socket.close();
            } catch (IOException e) {
                //socket is only set here when the port was bound but closing it failed.
                if (socket != null)
                    throw new RuntimeException(e);
                Logs.warning("Port " + port + " is not open. ");
                port = candidatePorts[i];
            }
        } while (i < candidatePorts.length && socket == null);
        if (socket == null) {
            throw new RuntimeException("Could not allocate a port for Luma callback");
        } else {
            Logs.info("Using port " + port + " for Luma callback.");
        }
        return port;
    }

    private final String successHtml = "<html><body>Sign in successful. Please close this tab and return to Geneious.</body></html>";

}
