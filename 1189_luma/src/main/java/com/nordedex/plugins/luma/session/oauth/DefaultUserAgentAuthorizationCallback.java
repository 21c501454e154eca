package com.nordedex.plugins.luma.session.oauth;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.luma.LumaAPIUtils;
import com.nordedex.plugins.luma.LumaConfig;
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
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * A threading http server able to handle a call-back from the Authorization Server via a redirect_uri,
 * as per the OAuth2 protocol
 */
public class DefaultUserAgentAuthorizationCallback implements UserAgentAuthorizationCallback {

    /**
     * Assigned by each call to start, so stop only shuts down the most recent server.
     */
    private HttpServer server;
    private String callbackHost;

    final String PUBLIC_AUTH_ENDPOINT = "/api/authz/public/auth";

    private InetSocketAddress address;
    private final HttpClient client;

    /**
     * An array of 10 consecutive backup ports, starting at 49152 + 4287.
     */
    private static final int[] backupPortRange = new int[10];

    static {
        for (int i = 0; i < backupPortRange.length; i++) {
            // Builds the ports 53439 through 53448.
            backupPortRange[i] = i + 49152 + 4287;
        }
    }

    /**
     * @param host The hostname to listen for the Luma authorization redirect
     */
    public DefaultUserAgentAuthorizationCallback(String host) {
        this.callbackHost = host;

        HttpClient.Builder clientBuilder = HttpClient.newBuilder();
        int connectionTimeoutSeconds = LumaConfig.getAuthConnectionTimeoutSeconds();
        // only set a connect timeout when the configured value is not one that means "no timeout"
        if (!LumaConfig.isIgnoreTimeout(connectionTimeoutSeconds)) {
            clientBuilder.connectTimeout(Duration.ofSeconds(connectionTimeoutSeconds));
        }
        this.client =  clientBuilder.build();
    }

    /**
     * Starts a HttpServer that listens for a redirect request from the authorization server  in order to obtain
     * the authentication grant code.   This function will look for open ports from the LumaConfig preference,
     * CALLBACK_PORT, followed by default ranges.
     * @return a future that will complete with the 'authorization grant code'
     */
    @Override
    public CompletableFuture<String> start() {
        // The port is chosen before it is bound, so another process could take it between the
        // check and the bind.
        address = new InetSocketAddress(callbackHost, getPort());
        final CompletableFuture<String> future = new CompletableFuture<>();

        try {
            // create a new server that reports its failures to the future
            server = new FailureCallingHttpServer(address, future::completeExceptionally);
        } catch (IOException e) {
            future.completeExceptionally(e);
            return future;
        }

        // Every request path is accepted, and the server stops after the first request whatever
        // its result.
        server.createContext("/", exchange -> {
            // pick out the 'code' from the response query, or return a 400 response
            if (exchange.getRequestURI().getQuery() == null) {
                Logs.warning("Received null query for " + exchange.getRequestURI());
                // A length of -1 sends the response with no body.
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            try {
                final Map<String, String> query = LumaAPIUtils.getQueryMap(exchange.getRequestURI().getQuery());
                if (query.containsKey("code")) {
                    future.complete(query.get("code"));
                    exchange.sendResponseHeaders(200, SUCCESS_PAGE.getBytes().length);
                    OutputStream os = exchange.getResponseBody();
                    os.write(SUCCESS_PAGE.getBytes());
                    os.close();
                    exchange.close();
                } else {
                    // When the code is missing, no response is sent before the exchange ends when
                    // the server stops.
                    future.completeExceptionally(new OAuthAuthenticationException("Expected authorization grant but received none", null));
                }
            } finally {
                //shutdown the server
                server.stop(0);
            }
        });

        // use the default executor
        server.setExecutor(null);
        server.start();

        return future;
    }

    /**
     * Finds the url of the Authorization Server via the Luma public authorization endpoint
     * @param lumaBaseUrl the url that this session has been set up with
     * @return future that will complete with the URL of the authorization server
     */
    @Override
    public CompletableFuture<URL> getAuthorizationUrl(URL lumaBaseUrl) {
        HttpRequest requestEndpointsRequest;
        try {
            requestEndpointsRequest = HttpRequest.newBuilder()
                    .uri(URI.create(lumaBaseUrl + PUBLIC_AUTH_ENDPOINT))
                    .GET()
                    .build();
        } catch (IllegalArgumentException e) {
            // Only the cause of the error is kept, and for IllegalArgumentException this is often
            // null.
            return CompletableFuture.failedFuture(new OAuthAuthenticationException("Invalid URL " + lumaBaseUrl.toString(), e.getCause()));
        }

        return client.sendAsync(requestEndpointsRequest, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() == 404) {
                        throw new CompletionException(new OAuthAuthenticationException("Failed to find the address " + lumaBaseUrl, null));
                    }
                    if (response.statusCode() != 200) {
                        throw new CompletionException(new OAuthAuthenticationException("Request for authentication endpoints received a response with code " + response.statusCode(), null));
                    }

                    final ObjectMapper objectMapper = new ObjectMapper();
                    try {
                        final JsonNode jsonNode = objectMapper.readTree(response.body());
                        JsonNode authorityURL = jsonNode.get("authorityURL");
                        if (authorityURL == null || authorityURL.isNull()) {
                            throw new CompletionException(new OAuthAuthenticationException("The authentication response from Luma was missing the expected 'authorityURL' field", null));
                        }
                        return new URL(authorityURL.asText());
                    } catch (JsonProcessingException e) {
                        throw new CompletionException(new OAuthAuthenticationException(e.getMessage(), e.getCause()));
                    } catch (MalformedURLException e) {
                        throw new CompletionException(new OAuthAuthenticationException("The authentication URL returned from the endpoint was malformed " + response.body(), e.getCause()));
                    }

                }).exceptionally(throwable -> {
                    // A failed connection is reported as an unknown address; other errors are
                    // passed on as CompletionException.
                    if (throwable.getCause() instanceof ConnectException e) {
                        throw new CompletionException(new OAuthAuthenticationException("Failed to find the address " + lumaBaseUrl, e));
                    } else if(throwable instanceof CompletionException e) {
                        throw e;
                    } else {
                        throw new CompletionException(throwable);
                    }
                });
    }

    @Override
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * This will return an address once the server has been started
     * @return the currently listening address, including port.
     */
    @Override
    public Optional<InetSocketAddress> getCallbackAddress() {
        // Empty until start has been called.
        return Optional.ofNullable(address);
    }

    /**
     * Find a port to listen on, an exception will be thrown if none are available.
     * @return and available port number to use
     */
    protected int getPort() {
        // Tries the configured port first, then each of the backup ports in order.
        int port = LumaConfig.getCallbackPort();
        ServerSocket test = null;
        // Starting at -1 means the first increment makes i zero, so the first failure moves to
        // backupPortRange[0].
        int i = -1;     // such that the first access of backupPortRange is zero
        do {
            i++;
            try {
                Logs.info("Trying port " + port + " for Luma callback");
                test = new ServerSocket(port);
                test.close();
            } catch (IOException e) {
                // A socket that opened but failed to close is treated as fatal instead of moving
                // on to another port.
                if (test != null) {
                    throw new RuntimeException(e);
                }
                Logs.warning("Port " + port + " is not open. ");
                if (i < backupPortRange.length) {
                    port = backupPortRange[i];
                }
            }
        } while (i < backupPortRange.length && test == null);

        if (test == null) {
            throw new RuntimeException("Could not allocate a port for Luma callback");
        }
        Logs.info("Using port " + port + " for Luma callback.");
        return port;
    }

    private final String SUCCESS_PAGE = "" +
            "<html><body>Sign in successful. Please close this tab and return to Geneious.</body></html>";

}
