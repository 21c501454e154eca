/*
 * Receives the OAuth authorization code on a local HTTP server and looks up the authority URL that
 * a Luma server advertises. awaitAuthorizationCode picks a free port and records it as the
 * address. It then starts a one-shot server whose handler completes the returned future with the
 * query's code and stops itself. getAddress exposes that address so the authorizer and token
 * client can build the same redirect URI. discoverAuthorityUrl does not use the server and sends
 * its request through the shared HttpClient. awaitAuthorizationCode must run before anything reads
 * getAddress, since the address stays empty until then.
 */
package com.nordedex.plugins.luma.session.oauth;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.luma.LumaApiQueries;
import com.nordedex.plugins.luma.LumaSettings;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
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

/**
 * A callback server that listens on a configured port or a fallback port,
 * in order to receive the authorization code returned by a web browser in the course of an OpenId Connect login.
 * <p>Loopback servers are reusable: they can be used in multiple login attempts or reused between logins.
 * To stop listening for an authorization code call the stop method (e.g. to prevent a premature result from a previous login attempt).
 */
public class LoopbackCallbackServer implements CallbackServer {
    /**
     * Null until the first awaitAuthorizationCode call, and replaced on every call because the
     * port is chosen afresh each time.
     */
    private InetSocketAddress address;
    /**
     * Holds the server from the latest awaitAuthorizationCode call; stop acts only on this one.
     */
    private HttpServer server;
    private String host;
    final String discoveryPath = "/api/authz/public/auth";
    private final HttpClient httpClient;

    public LoopbackCallbackServer(String host) {
        this.host = host;
        HttpClient.Builder builder = HttpClient.newBuilder();
        int timeout = LumaSettings.getConnectionTimeout();
        // The connect timeout is set only when LumaSettings says the configured value does not
        // disable it; otherwise the client keeps its default.
        if (!LumaSettings.isTimeoutDisabled(timeout)) {
            builder.connectTimeout(Duration.ofSeconds(timeout));
        }
        this.httpClient = builder.build();
    }

    @Override
    public CompletableFuture<String> awaitAuthorizationCode() {

        // The address is set before the server is built, so getAddress already reports the new
        // port while the caller builds the login URL.
        this.address = new InetSocketAddress(host, findFreePort());

        final CompletableFuture<String> code = new CompletableFuture<>();

        try {
            // Errors reported by the server wrapper fail the returned future, so a caller waiting
            // on the code sees them instead of waiting on a future that never completes.
            server = new CallbackHttpServer(address,  error -> code.completeExceptionally(error));
        } catch (IOException ex) {
            code.completeExceptionally(ex);
            return code;
        }

        server.createContext("/", exchange -> {

            // A request with no query string is answered with 400 and leaves both the future and
            // the server untouched, so a later request can still deliver the code.
            if(exchange.getRequestURI().getQuery() == null) {
                Logs.warning("Received null query for " + exchange.getRequestURI());
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_REQUEST, -1);
                exchange.close();
                return;
            }

            try {
                Map<String, String> query = LumaApiQueries.parseQueryString(exchange.getRequestURI().getQuery());

                // With no code in the query the future fails, no response is written, and the
                // finally block still stops the server.
                if (!query.containsKey("code")) {
                    code.completeExceptionally(new LoginAuthenticationException("Expected authorization grant but received none", null));
                    return;
                }

                // The future is completed before the success page is written, so a failure while
                // writing the page does not lose the code.
                code.complete(query.get("code"));
                
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, successPage.getBytes().length);
                OutputStream os = exchange.getResponseBody();
                os.write(successPage.getBytes());
                os.close();
                exchange.close();
            } finally  {
                // Stop server immediately
                server.stop(0);
            }
        });

        // A null executor makes the server use its default, which runs handlers on the thread
        // created by start().
        server.setExecutor(null);
        server.start();
        return code;
    }

    @Override
    public CompletableFuture<URL> discoverAuthorityUrl(URL baseUrl) {
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + discoveryPath))
                    .GET()
                    .build();
        } catch(IllegalArgumentException ex) {
            // URI.create rejects a malformed base URL with IllegalArgumentException; that failure
            // is returned as an already failed future rather than thrown.
            return CompletableFuture.failedFuture(new LoginAuthenticationException("Invalid URL " + baseUrl.toString(), ex.getCause()));
        }

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(res -> {
            // A 404 is reported with the same message as a refused connection, so callers see one
            // 'failed to find' error for both cases.
            if (res.statusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new CompletionException(new LoginAuthenticationException("Failed to find the address " + baseUrl, null));
            }

            if (res.statusCode() != HttpURLConnection.HTTP_OK) {
                throw new CompletionException(new LoginAuthenticationException("Request for authentication endpoints received a response with code " + res.statusCode(), null));
            }

            ObjectMapper mapper = new ObjectMapper();
            try {
                JsonNode authority = mapper.readTree(res.body()).get("authorityURL");

                // Both a missing field and an explicit JSON null are rejected; any other node is
                // turned into text and parsed as a URL.
                if (authority == null || authority.isNull()) {
                    throw new CompletionException(new LoginAuthenticationException("The authentication response from Luma was missing the expected 'authorityURL' field", null));
                }

                return new URL(authority.asText());
            } catch (JsonProcessingException ex) {
                throw new CompletionException(new LoginAuthenticationException(ex.getMessage(), ex.getCause()));
            } catch (MalformedURLException e) {
                throw new CompletionException(new LoginAuthenticationException("The authentication URL returned from the endpoint was malformed " + res.body(), e.getCause()));
            }
        }).exceptionally(t -> {
            // A refused connection arrives here as a CompletionException whose cause is the
            // ConnectException. Errors already raised as CompletionException in thenApply are
            // rethrown unchanged, so their LoginAuthenticationException cause survives; anything
            // else is wrapped.
            if(t.getCause() instanceof ConnectException e) {
                throw new CompletionException(new LoginAuthenticationException("Failed to find the address " + baseUrl, e));
            }

            if(t instanceof CompletionException e) {
                throw e;
            }

            throw new CompletionException(t);
        }
        );
    }

    @Override
    public void stop() {
        // server is null if awaitAuthorizationCode was never called; stop(0) closes at once,
        // without waiting for exchanges in progress.
        if (server != null) {
            server.stop(0);
        }
    }

    @Override
    public Optional<InetSocketAddress> getAddress() {
        return Optional.ofNullable(this.address);
    }

    // Fallback ports tried in order when the configured redirect port is not available.
    private static final int[] candidatePorts = new int[10];
    /**
     * Fills ten consecutive ports, each the fixed base plus its index.
     */
    static
    {
        for (int i = 0; i < candidatePorts.length; i++)
        {
            candidatePorts[i] = (i + 0xC000 + 4287);
        }
    }

    // Tries the redirect port configured in LumaSettings first, then each fallback port.
    protected int findFreePort() {
        // Starts at -1 so the first pass counts as attempt 0 and probes the configured port. After
        // failed attempt k the port moves to candidatePorts[k]. So the configured port and all ten
        // fallbacks are each tried once, eleven probes in all, before giving up.
        int connectionAttempts = -1;
        ServerSocket sock = null;
        int port = LumaSettings.getRedirectPort();
        do {
            connectionAttempts++;
            try {
                Logs.info("Trying port " + port + " for Luma callback");
                // A port counts as free when a ServerSocket can bind it; the socket is closed
                // straight away so the HTTP server can bind the same port.
                sock = new ServerSocket(port);
                sock.close();
            } catch (IOException e) {
                // sock is non-null here only when the bind worked and close failed, which is
                // raised as an error rather than treated as a busy port.
                if (sock != null) {
                    throw new RuntimeException(e);
                }
                Logs.warning("Port " + port + " is not open. ");
                if (connectionAttempts < candidatePorts.length) {
                    port = candidatePorts[connectionAttempts];
                }
            }
        } while (connectionAttempts < candidatePorts.length && sock == null);

        // Still null means every one of the eleven probes failed to bind.
        if (sock == null) {
            throw new RuntimeException("Could not allocate a port for Luma callback");
        }

        Logs.info("Using port " + port + " for Luma callback.");
        return port;
    }

    private final String successPage = """
        <html><body>Sign in successful. Please close this tab and return to Geneious.</body></html>""";
}
