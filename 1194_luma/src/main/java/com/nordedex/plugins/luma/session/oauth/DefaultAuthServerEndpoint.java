/*
 * Runs two asynchronous steps of the login. resolveRedirect asks a public endpoint for the
 * authority URL, which it reads from the authorityURL field of the JSON reply. fetchAuthCode
 * starts a one-shot local HTTP server that waits for the browser redirect and completes its future
 * with the code query parameter. Both methods return their futures at once; the work runs on a new
 * thread or on the server's dispatch thread. The server is kept in a field so that reset can stop
 * it when no redirect ever arrives.
 */
package com.nordedex.plugins.luma.session.oauth;

import com.nordedex.plugins.luma.LumaApi;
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
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class DefaultAuthServerEndpoint implements LoginCoordinator {
    private HttpServer server;
    private InetSocketAddress address;
    /**
     * This path is appended to the endpoint passed to resolveRedirect, not to the authority URL.
     */
    final String authPath = "/api/authz/public/auth";

    DefaultAuthServerEndpoint(InetSocketAddress address) {
        this.address = address;
    }

    @Override
    public CompletableFuture<String> fetchAuthCode() {
        CompletableFuture<String> future = new CompletableFuture<>();

        try {
            // Any exception thrown by the handler below is routed into this future, so it fails
            // the wait unless the future already holds a code.
            server = new ErrorHandlingHttpServer(address, t -> future.completeExceptionally(t));
        } catch (IOException e) {
            // A bind failure, such as the port already being taken, fails the future before any
            // context is registered.
            future.completeExceptionally(e);
            return future;
        }

        // The root context matches every request path, and the first request stops the server
        // whichever branch it takes.
        server.createContext("/", httpExchange -> {
            try {
                Map<String, String> params = LumaApi.parseQueryParams(httpExchange.getRequestURI().getQuery());
                if(params.containsKey("code")) {
                    future.complete(params.get("code"));
                    httpExchange.sendResponseHeaders(200, successPage.getBytes().length);
                    OutputStream os = httpExchange.getResponseBody();
                    os.write(successPage.getBytes());
                    os.close();
                    httpExchange.close();
                } else {
                    // A redirect with no code parameter, for example one carrying only an error,
                    // fails the login.
                    future.completeExceptionally(new OAuthAuthenticationException("Expected authorization grant but received none", null));
                }
            } finally {
                // stop(0) sits in finally so the listener shuts down after its first request,
                // whether or not that request carried a code.
                server.stop(0); // Stop the server once we are done with it
            }
        });

        // With a null executor the server uses its default, which runs handlers on the thread
        // created by start.
        server.setExecutor(null);
        server.start();

        return future;
    }

    @Override
    public CompletableFuture<URL> resolveRedirect(URL endpoint) {
        CompletableFuture<URL> future = new CompletableFuture<>();

        HttpRequest httpRequest;
        try {
            httpRequest = HttpRequest.newBuilder()
                    .uri(URI.create(endpoint + authPath))
                    .GET()
                    .build();
        } catch (IllegalArgumentException e) {
            // URI.create throws IllegalArgumentException for a malformed string; here that becomes
            // a failed future instead of an exception thrown to the caller.
            future.completeExceptionally(new OAuthAuthenticationException("Invalid URL " + endpoint.toString(), e.getCause()));
            return future;
        }

        HttpClient client = HttpClient.newHttpClient();

        // client.send blocks, so it runs on its own thread and the caller only holds the future.
        Thread thread = new Thread(() -> {
            HttpResponse<String> response = null;
            try {
                response = client.send(httpRequest, HttpResponse.BodyHandlers.ofString());
            } catch(ConnectException e) {
                future.completeExceptionally(
                        new OAuthAuthenticationException("Failed to find the address " + endpoint, null)
                );
            } catch (IOException | InterruptedException e) {
                future.completeExceptionally(e);
            }

            // After a send exception, response is still null. The earlier failure remains because
            // a CompletableFuture keeps only its first completion, and the return skips the status
            // checks.
            if (response == null) {
                future.completeExceptionally(new OAuthAuthenticationException(
                        "Received no response from the public authentication server", null));
                return;
            }

            // A 404 gets the same message as a refused connection, because both mean nothing
            // answers at that address; any other code that is not 200 is reported with its number.
            if(response.statusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                future.completeExceptionally(new OAuthAuthenticationException("Failed to find the address " + endpoint, null));
            } else if(response.statusCode() != HttpURLConnection.HTTP_OK) {
                future.completeExceptionally(new OAuthAuthenticationException("Request for authentication endpoints received a response with code " + response.statusCode(), null));
            } else {
                ObjectMapper mapper = new ObjectMapper();
                try {
                    JsonNode jResponse = mapper.readTree(response.body());
                    future.complete(new URL(jResponse.get("authorityURL").asText()));
                } catch (JsonProcessingException e) {
                    future.completeExceptionally(new OAuthAuthenticationException(e.getMessage(), e.getCause()));
                } catch(MalformedURLException e) {
                    future.completeExceptionally(new OAuthAuthenticationException(
                            "The authentication URL returned from the endpoint was malformed " + response.body(),
                            e.getCause()
                    ));
                }
            }
        });
        thread.start();

        return future;
    }

    @Override
    public void reset() {
        // Stops a listener that is still waiting, for example when the user never finishes signing
        // in; the null check covers a reset before any call to fetchAuthCode.
        if(server != null) {
            server.stop(0);
        }
    }

    /**
     * The HTML sent to the browser tab once a code arrives; its byte length is sent as the content
     * length before the body.
     */
    private final String successPage = "<html><body>Sign in successful. Please close this tab and return to Geneious.</body></html>";
}
