/*
 * Sends GET and POST requests to the host's base URL with a bearer token, and after a 401 retries
 * once if the host can refresh the token. A single JAX-RS client is built lazily and shared, and
 * activeCalls counts the requests holding it so that close waits for the last one to release it.
 * The Host supplies the token, the base URL, the refresh and the exception thrown when access is
 * finally refused.
 */
package com.nordedex.plugins.luma.session;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaAuthenticationErrorStatusException;
import com.nordedex.plugins.luma.LumaSettings;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

public class SessionHttpClient {

    private final Host host;
    /**
     * Built by acquireClient and set back to null by closeClient; it, activeCalls and
     * closeRequested are only touched under this object's monitor.
     */
    private Client client;
    /**
     * Counts requests between acquireClient and releaseClient.
     */
    private int activeCalls;
    private boolean closeRequested;

    public interface Host {
        String getToken() throws LumaAPIServerStatusException;
        URL getBaseUrl();
        boolean refreshToken(String expiredToken);
        LumaAuthenticationErrorStatusException createAuthError(int statusCode);
    }

    public SessionHttpClient(Host host) {
        this.host = host;
    }

    public Response get(String path) throws LumaAPIServerStatusException {
        return sendWithRetry(token -> doGet(path, token));
    }

    public Response post(String path, Entity<?> entity) throws LumaAPIServerStatusException {
        return sendWithRetry(token -> doPost(path, entity, token));
    }

    @FunctionalInterface
    private interface RequestSender {
        /**
         * The token is a parameter so that the retry can resend the same request with a fresh
         * token.
         */
        Response send(String token) throws LumaAPIServerStatusException;
    }

    // On 401 the token is refreshed once and the request retried before giving up.
    private Response sendWithRetry(RequestSender sender) throws LumaAPIServerStatusException {
        String token = host.getToken();
        Response response = sender.send(token);
        if (!isUnauthorized(response)) {
            return response;
        }
        // The rejected response is closed before any retry or throw to free its connection, and a
        // 401 response is never returned to callers.
        response.close();
        // The host gets the token that failed. Example: token A gets 401, refreshToken(A) returns
        // true, getToken now returns B and the request is resent with B; if that also gets 401, or
        // the refresh returns false, the auth error with status 401 is thrown.
        if (host.refreshToken(token)) {
            Response retryResponse = sender.send(host.getToken());
            if (!isUnauthorized(retryResponse)) {
                return retryResponse;
            }
            retryResponse.close();
        }
        throw host.createAuthError(Response.Status.UNAUTHORIZED.getStatusCode());
    }

    private boolean isUnauthorized(Response response) {
        return response.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode();
    }

    /**
     * bufferEntity reads the body into memory while the client is still held, so the caller can
     * read it after the request is over.
     */
    private Response doPost(String path, Entity entity, String token) {
        Client client = acquireClient();
        Response response;
        try {
            response = buildTarget(client, path)
                    .request(MediaType.APPLICATION_JSON_TYPE)
                    .header("Authorization", "Bearer " + token)
                    .post(entity);
            response.bufferEntity();
        } finally {
            // Releasing in finally means a request that throws still lowers activeCalls; otherwise
            // a deferred close would never run.
            releaseClient();
        }
        Logs.info("POST " + path + " returned " + response.getStatus());
        return response;
    }

    /**
     * Same steps as doPost, but sends a GET with no body.
     */
    private Response doGet(String path, String token) {
        Client client = acquireClient();
        Response response;
        try {
            response = buildTarget(client, path)
                    .request(MediaType.APPLICATION_JSON_TYPE)
                    .header("Authorization", "Bearer " + token)
                    .get();
            response.bufferEntity();
        } finally {
            releaseClient();
        }
        Logs.info("GET " + path + " returned " + response.getStatus());
        return response;
    }

    /**
     * The path is joined to the base URL text with no slash added, so the caller must supply one.
     * Timeouts are read from settings on every request, so a changed setting applies to the next
     * call.
     */
    private WebTarget buildTarget(Client client, String path) {
        return client.target(host.getBaseUrl().toString() + path)
                .property("jersey.config.client.connectTimeout", secondsToMillis(LumaSettings.getConnectTimeoutSeconds()))
                .property("jersey.config.client.readTimeout", secondsToMillis(LumaSettings.getReadTimeoutSeconds()));
    }

    /**
     * For example 30 seconds becomes 30000 milliseconds.
     */
    private static int secondsToMillis(int seconds) {
        return (int) TimeUnit.SECONDS.toMillis(seconds);
    }

    /**
     * If the default SSL context cannot be obtained, a warning is logged and the builder's own
     * default is used.
     */
    private synchronized Client acquireClient() {
        if (client == null) {
            ClientBuilder builder = ClientBuilder.newBuilder();
            try {
                builder.sslContext(SSLContext.getDefault());
            } catch (NoSuchAlgorithmException e) {
                Logs.warning("Failed to use default SSL context: " + e.getMessage());
            }
            client = builder.build();
        }
        ++activeCalls;
        return client;
    }

    private synchronized void releaseClient() {
        --activeCalls;
        if (closeRequested && activeCalls == 0) {
            closeClient();
        }
    }

    // Closing is deferred until all requests in flight have released the client.
    public synchronized void close() {
        if (activeCalls > 0) {
            closeRequested = true;
            return;
        }
        closeClient();
    }

    /**
     * Resetting closeRequested stops a stale request from closing a client built later; the next
     * acquireClient builds a new one.
     */
    private synchronized void closeClient() {
        if (client != null) {
            client.close();
            client = null;
        }
        closeRequested = false;
    }
}
