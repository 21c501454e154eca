/*
 * Handles the local side of browser sign-in. It discovers the authority URL from the server and
 * runs a one-shot local HTTP listener that receives the authorization code on redirect.
 * awaitAuthCode picks a port, records it as the callback address and starts the listener;
 * getServerAddress stays empty until then. The browser launcher and the token exchange both read
 * that address, so awaitAuthCode must run before either. The listener stops itself after a request
 * that carries a query, and shutdown also stops it.
 */
package com.nordedex.plugins.luma.session.oauth;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.luma.LumaApi;
import com.nordedex.plugins.luma.LumaSettings;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public class LocalAuthServer implements AuthServer {


    private HttpServer httpServer;
    private String host;

    final String authorityPath = "/api/authz/public/auth";
    private InetSocketAddress callbackAddress;

    private final HttpClient httpClient;

    /**
     * The host is the interface the callback listener binds to and the host name written into
     * redirect URIs.
     */
    public LocalAuthServer(final String host) {
        this.host = host;
        final HttpClient.Builder builder = HttpClient.newBuilder();
        int timeout = LumaSettings.getAuthConnectionTimeoutSeconds();
        if(!LumaSettings.isDisabled(timeout)) {
            builder.connectTimeout(Duration.ofSeconds(timeout));
        }
        this.httpClient = builder.build();
    }

    @Override
    public CompletableFuture<String> awaitAuthCode() {
        this.callbackAddress = new InetSocketAddress(this.host, findFreePort());
        final CompletableFuture<String> future = new CompletableFuture<>();
        try {
            // Handler exceptions reach future::completeExceptionally through
            // ErrorReportingHttpServer, so a handler failure fails the returned future instead of
            // being lost.
            this.httpServer = new ErrorReportingHttpServer(this.callbackAddress, future::completeExceptionally);
        }
        catch (IOException ex) {
            // If the listener cannot be created, the future is returned already failed and nothing
            // is started.
            future.completeExceptionally(ex);
            return future;
        }
        this.httpServer.createContext("/", exchange -> {
            // A request without any query gets a 400 response, and the listener keeps running
            // because the try holding the stop call is never reached.
            if(exchange.getRequestURI().getQuery() == null) {
                Logs.warning("Received null query for "+exchange.getRequestURI());
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            try {
                final Map<String, String> query = LumaApi.parseQueryString(exchange.getRequestURI().getQuery());
                // The future is completed before the page is written, so the code is delivered
                // even if sending the response then fails.
                if (query.containsKey("code")) {
                    future.complete(query.get("code"));
                    exchange.sendResponseHeaders(200, successPage.getBytes().length);
                    var out = exchange.getResponseBody();
                    out.write(successPage.getBytes());
                    out.close();
                    exchange.close();
                } else {
                    // A query without a code parameter fails the future; no response is written
                    // before the listener stops.
                    future.completeExceptionally(new LoginAuthenticationException("Expected authorization grant but received none", null));
                }
            }
            finally {
                // Stopping here makes the listener one-shot: after the first request with a query,
                // it accepts no more.
                this.httpServer.stop(0);
            }

        });
        // A null executor makes the server use its default, which runs handlers on its own
        // dispatcher thread.
        this.httpServer.setExecutor(null);
        this.httpServer.start();

        return future;
    }

    /**
     * Asks the server's public auth endpoint for the authority URL. A 404 or a refused connection
     * is reported as an unknown address, and other non-200 codes are reported with their status. A
     * missing authorityURL and a malformed URL each get their own error.
     */
    @Override
    public CompletableFuture<URL> awaitAuthorization(final URL authServerUrl) {
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder().uri(URI.create(authServerUrl + authorityPath))
                    .GET()
                    .build();
        } catch (IllegalArgumentException ex) {
            // URI.create rejects a malformed address with IllegalArgumentException, which is
            // returned here as an already failed future.
            return CompletableFuture.failedFuture(
                    new LoginAuthenticationException("Invalid URL "+ authServerUrl.toString(), ex.getCause()));
        }

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(stringHttpResponse -> {
                    if (stringHttpResponse.statusCode() == 404) {
                        throw new CompletionException(
                                new LoginAuthenticationException("Failed to find the address " + authServerUrl, null));
                    } else if (stringHttpResponse.statusCode() != 200) {
                        throw new CompletionException(new LoginAuthenticationException(
                                "Request for authentication endpoints received a response with code " +
                                        stringHttpResponse.statusCode(), null));
                    }
                    final ObjectMapper mapper = new ObjectMapper();
                    try {
                        JsonNode root = mapper.readTree(stringHttpResponse.body());
                        JsonNode node = root.get("authorityURL");
                        if (node == null || node.isNull()) {
                            throw new CompletionException(
                                    new LoginAuthenticationException("The authentication response from Luma was " +
                                            "missing the expected 'authorityURL' field", null));
                        }
                        return new URL(node.asText());
                    } catch (JsonProcessingException ex) {
                        throw new CompletionException(new LoginAuthenticationException(ex.getMessage(), ex.getCause()));
                    } catch (MalformedURLException e) {
                        throw new CompletionException(new LoginAuthenticationException(
                                "The authentication URL returned from the endpoint was malformed " + stringHttpResponse.body(),
                                e.getCause()));
                    }
                })
                .exceptionally(throwable -> {
                    // Connection failures arrive wrapped, so the cause is checked; the
                    // ConnectException becomes the cause of a new login exception.
                    if (throwable.getCause() instanceof ConnectException exception) {
                        throw new CompletionException(new LoginAuthenticationException(
                                "Failed to find the address " + authServerUrl, exception));
                    }
                    // Errors already wrapped in thenApply are rethrown unchanged, so their
                    // LoginAuthenticationException cause is kept.
                    if (throwable instanceof CompletionException completionException) {
                        throw completionException;
                    }
                    throw new CompletionException(throwable);
                });
    }


    @Override
    public void shutdown() {
        if(this.httpServer != null) {
            this.httpServer.stop(0);
        }
    }

    /**
     * Empty until awaitAuthCode has assigned a callback address.
     */
    @Override
    public Optional<InetSocketAddress> getServerAddress() {
        return Optional.ofNullable(this.callbackAddress);
    }

    /**
     * Tries the configured callback port first, then the fallback ports in order. Each is tested
     * by opening a ServerSocket and closing it at once, and the first port that opens is returned.
     * If the configured port is busy, the next try is fallbackPorts[0], which is 53439.
     */
    protected int findFreePort() {
        int port = LumaSettings.getCallbackPort();
        ServerSocket socket = null;
        // tried starts at -1 so that the first failure, with tried at 0, moves on to
        // fallbackPorts[0].
        int tried = -1;
        do {
            tried++;
            try {
                Logs.info("Trying port "+port+" for Luma callback");
                socket = new ServerSocket(port);
                socket.close();
            } catch (IOException e) {
                // socket is non-null here only when the socket opened but close failed; that error
                // is rethrown unchecked.
                if(socket != null) {
                    throw new RuntimeException(e);
                }
                Logs.warning("Port "+port+" is not open. ");
                port = fallbackPorts[tried];
            }
        } while(tried < fallbackPorts.length && socket == null);
        if(socket == null) {
            throw new RuntimeException("Could not allocate a port for Luma callback");
        }
        Logs.info("Using port "+port+" for Luma callback.");
        return port;
    }

    /**
     * Filled in by the static block with ten consecutive ports, from 53439 (49152 + 4287 + 0) to
     * 53448.
     */
    private static final int[] fallbackPorts = new int[10];
    private final String successPage = "<html><body>Sign in successful. Please close this tab and return to Geneious.</body></html>";
    static {
        for(int i = 0; i < fallbackPorts.length; i++) {
            fallbackPorts[i] = i + 49152 + 4287; //offset into the ephemeral port range
        }
    }
}
