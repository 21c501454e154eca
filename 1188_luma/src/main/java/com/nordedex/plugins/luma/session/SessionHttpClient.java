package com.nordedex.plugins.luma.session;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaAuthenticationErrorStatusException;
import com.nordedex.plugins.luma.LumaDebugSettings;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

/**
 * Small JAX-RS client for a session. Sets per-request timeouts, lets the owning
 * {@link SessionHost} authorize each request, and shares one underlying client between
 * concurrent requests.
 * {@link #get(String)} and {@link #post(String, Entity)} may be called concurrently
 * by the owner.
 *
 * <p>After a 401 the token that was sent is passed to {@link SessionHost#tryRefresh(String)};
 * if that returns true the request is sent once more.
 */
public class SessionHttpClient {

    @FunctionalInterface
    private interface RequestSender {
        Response send() throws LumaAPIServerStatusException;
    }

    private final SessionHost host;

    private Client client;
    private int activeCount;
    private boolean closePending;

    public SessionHttpClient(SessionHost host) {
        this.host = host;
    }

    public Response get(String path) throws LumaAPIServerStatusException {
        return sendWithRetry(() -> doGet(path));
    }

    public Response post(String path, Entity<?> entity) throws LumaAPIServerStatusException {
        return sendWithRetry(() -> doPost(path, entity));
    }

    /**
     * Reads the token before sending so that the refresh check can tell whether another thread
     * already replaced it; at most two sends happen, and a second 401 ends in the host's auth
     * error.
     */
    private Response sendWithRetry(RequestSender sender) throws LumaAPIServerStatusException {
        String attemptedToken = host.getToken();
        Response response = sender.send();
        if (!isUnauthorized(response)) {
            return response;
        }
        // Each 401 response is closed before retrying or throwing, so the caller only ever
        // receives a response that was not a 401.
        response.close();

        if (host.tryRefresh(attemptedToken)) {
            response = sender.send();
            if (!isUnauthorized(response)) {
                return response;
            }
            response.close();
        }
        throw host.createAuthError(Response.Status.UNAUTHORIZED.getStatusCode());
    }

    private boolean isUnauthorized(Response response) {
        return response.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode();
    }

    private Response doPost(String path, Entity<?> entity) throws LumaAPIServerStatusException {
        Client currentClient = acquireClient();
        try {
            Invocation.Builder builder = target(currentClient, path)
                    .request(MediaType.APPLICATION_JSON_TYPE);
            host.authorize(builder);
            Response response = builder.post(entity);
            // Buffering lets the caller read the body after the shared client is released and
            // possibly closed by a pending close.
            response.bufferEntity();
            Logs.info("POST " + path + " returned " + response.getStatus());
            return response;
        } finally {
            // Releasing in finally keeps the active count balanced even when sending or
            // authorizing throws; otherwise a pending close would never run.
            releaseClient();
        }
    }

    private Response doGet(String path) throws LumaAPIServerStatusException {
        Client currentClient = acquireClient();
        try {
            Invocation.Builder builder = target(currentClient, path)
                    .request(MediaType.APPLICATION_JSON_TYPE);
            host.authorize(builder);
            Response response = builder.get();
            response.bufferEntity();
            Logs.info("GET " + path + " returned " + response.getStatus());
            return response;
        } finally {
            releaseClient();
        }
    }

    // ====================================================================================
    // Internals
    // ====================================================================================

    private WebTarget target(Client currentClient, String path) {
        // The timeouts are read on every request, so changing the settings takes effect without
        // rebuilding the client.
        return currentClient.target(host.getBaseUrl().toString() + path)
                .property("jersey.config.client.connectTimeout", secondsToMillis(LumaDebugSettings.getConnectTimeoutSeconds()))
                .property("jersey.config.client.readTimeout", secondsToMillis(LumaDebugSettings.getReadTimeoutSeconds()));
    }

    /**
     * The timeout properties are in milliseconds while the settings are in seconds.
     */
    private static int secondsToMillis(int seconds) {
        // For example, 30 seconds becomes 30000 ms; the cast to int holds for any value below
        // about 24 days.
        return (int) TimeUnit.SECONDS.toMillis(seconds);
    }

    /**
     * Builds the client lazily, so a closed client is rebuilt by the next request; the active
     * count keeps close() from tearing it down mid-request.
     */
    private synchronized Client acquireClient() {
        if (client == null) {
            ClientBuilder builder = ClientBuilder.newBuilder();
            try {
                builder.sslContext(SSLContext.getDefault());
            } catch (NoSuchAlgorithmException e) {
                // On failure the builder keeps its own SSL default and a client is still built.
                Logs.warning("Failed to use default SSL context: " + e.getMessage());
            }
            client = builder.build();
        }
        activeCount++;
        return client;
    }

    private synchronized void releaseClient() {
        activeCount--;
        if (closePending && activeCount == 0) {
            closeClient();
        }
    }

    /**
     * With requests in flight the close is deferred until the last one releases the client.
     */
    public synchronized void close() {
        if (activeCount > 0) {
            closePending = true;
            return;
        }
        closeClient();
    }

    private synchronized void closeClient() {
        if (client != null) {
            client.close();
            client = null;
        }
        // Cleared here so a client rebuilt after this close is not closed by a stale flag.
        closePending = false;
    }

    /**
     * Owner hooks used by {@link SessionHttpClient} for per-request auth, base URL lookup,
     * one-time refresh, and the logged-out transition required after final auth failure.
     */
    public interface SessionHost {

        /**
         * Base URL of the Luma instance this session is bound to.
         */
        URL getBaseUrl();

        /**
         * The value passed to tryRefresh after a 401; may throw when no credentials are held.
         */
        String getToken() throws LumaAPIServerStatusException;

        /**
         * Optional refresh attempt. The client calls this only after the server returned 401
         * for {@code failedToken}, then sends the original request once more. @return true if
         * another attempt is worth making, false to throw immediately.
         */
        boolean tryRefresh(String failedToken);

        /**
         * Finalizes a credentials failure identically no matter which thread observed it.
         * The owner should clear credentials and notify selector/listeners only on the state
         * transition from logged-in to logged-out, then return the exception to throw.
         */
        LumaAuthenticationErrorStatusException createAuthError(int status);

        /**
         * Called on every send, including the retry, so a refreshed token is picked up.
         */
        void authorize(Invocation.Builder builder) throws LumaAPIServerStatusException;
    }
}
