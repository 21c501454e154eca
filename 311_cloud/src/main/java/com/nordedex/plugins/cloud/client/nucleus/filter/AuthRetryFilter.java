/*
 * Recovers from expired access tokens by refreshing them and replaying the request. The request
 * filter records which refresh token was current when each request was sent. The response filter
 * does two things: it stores the refresh token and user from a successful login-prime or
 * login-isul response, and on a 401 it refreshes under the token store's lock. The refresh happens
 * only if the recorded token is still the stored one, so concurrent 401s share a single refresh.
 * It then drains the failed body and rebuilds the request, marked as a retry. The replayed status,
 * headers and body are copied into the original response context, so callers see only the retried
 * result.
 */
package com.nordedex.plugins.cloud.client.nucleus.filter;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.nucleus.rest.client.NucleusClient;
import com.nordedex.nucleus.rest.client.internal.ApiException;
import com.nordedex.nucleus.rest.model.LoginResponseResponse;
import com.nordedex.nucleus.rest.model.RefreshAccessRequest;
import com.nordedex.plugins.cloud.client.nucleus.AuthTokenStore;
import com.nordedex.plugins.cloud.client.nucleus.NucleusClientBuilder;
import com.nordedex.plugins.cloud.client.nucleus.UserRefreshListener;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientResponse;
import org.glassfish.jersey.media.multipart.MultiPart;

@Priority(Priorities.AUTHORIZATION + 1)
public class AuthRetryFilter implements ClientRequestFilter, ClientResponseFilter {
    /**
     * Marks a replayed request; replays are never retried again, and other filters can read the
     * mark through isRetryRequest.
     */
    private static final String RETRY_AUTH_PROPERTY = "nucleus.retry_auth";
    private static final String REFRESH_TOKEN_PROPERTY = "nucleus.refresh_token";
    private final AtomicReference<NucleusClient> clientRef;
    private final AuthTokenStore tokenStore;
    private final UserRefreshListener userListener;

    public AuthRetryFilter(
            AtomicReference<NucleusClient> clientRef,
            AuthTokenStore tokenStore, @Nullable UserRefreshListener usersListener) {
        this.clientRef = clientRef;
        this.tokenStore = tokenStore;
        this.userListener = usersListener;
    }

    /**
     * The marker is the string "true", so any other value, or no property, counts as a first
     * attempt.
     */
    public static boolean isRetryRequest(ClientRequestContext context) {
        return "true".equals(context.getProperty(RETRY_AUTH_PROPERTY));
    }

    @Override
    public void filter(ClientRequestContext clientRequestContext) throws IOException {
        // Record the refresh token that we used, so that when we try to refresh it, we can see if another thread has already done it
        clientRequestContext.setProperty(REFRESH_TOKEN_PROPERTY, tokenStore.getRefreshToken());
    }

    @Override
    public void filter(ClientRequestContext clientRequestContext, ClientResponseContext clientResponseContext)
            throws IOException {
        // Stops a replayed request that still gets a 401 from triggering another refresh and
        // replay, so each request is retried at most once.
        if (isRetryRequest(clientRequestContext)) {
            return;
        }

        // A null path is treated as "/", which matches none of the auth paths and falls through to
        // the normal 401 handling.
        String path = clientRequestContext.getUri().getPath();
        if (path == null) {
            path = "/";
        }
        if (path.equals("/api/nucleus/v2/auth/refresh-access")) {
            // Requests for a new token are never retried
            return;
        }

        // Successful login responses carry the refresh token and the user
        if ((path.equals("/api/nucleus/v2/auth/login-prime") || path.equals("/api/nucleus/v2/auth/login-isul")) && clientResponseContext.getStatus() == 200) {
            // The entity is buffered before it is read, so the login body stays readable by the
            // caller after the refresh token is taken from it.
            assert clientResponseContext instanceof ClientResponse;
            ClientResponse clientResponse = (ClientResponse) clientResponseContext;
            clientResponse.bufferEntity();
            LoginResponseResponse loginResponse = clientResponse.readEntity(LoginResponseResponse.class);
            tokenStore.setRefreshToken(loginResponse.getData().getRefreshToken());

            if (userListener != null) {
                userListener.userRefreshed(loginResponse.getData().getUser());
            }
        }
        if (path.equals("/api/nucleus/v2/auth/login") || path.equals("/api/nucleus/v2/auth/login-prime")) {
            // Don't retry these
            return;
        }
        // Only 401 Unauthorized leads to a refresh and replay; every other status passes through
        // untouched.
        if (clientResponseContext.getStatus() != 401) {
            return;
        }


        // Locking on the token store serialises refreshes with refreshStoredToken and with other
        // threads handling 401s at the same time.
        synchronized (tokenStore) {
            String lastRefreshToken = tokenStore.getRefreshToken();
            // With no stored refresh token the request cannot be recovered, so the 401 response is
            // returned as it is.
            if (lastRefreshToken == null) {
                return;
            }
            Object expectedToken = clientRequestContext.getProperty(REFRESH_TOKEN_PROPERTY);
            // If the stored token still equals the one recorded when this request was sent, no
            // other thread has refreshed yet. Otherwise the request is replayed with the token
            // another thread already obtained.
            if (Objects.equals(lastRefreshToken, expectedToken)) {
                refreshAccessToken(lastRefreshToken);
            } else {
                Logs.info("Another thread refreshed token");
            }
        }
        // The failed response body is read to the end and closed before the replay, and the stream
        // is cleared so the replay can install its own body.
        if (clientResponseContext.hasEntity()) {
            drainStream(clientResponseContext.getEntityStream());
            clientResponseContext.setEntityStream(null);
        }
        retryRequest(clientRequestContext, clientResponseContext);
    }

    /**
     * Lets callers force a refresh outside the filter chain, using the same lock and the same
     * clearing rules as the 401 path.
     */
    public void refreshStoredToken() {
        synchronized (tokenStore) {
            String lastRefreshToken = tokenStore.getRefreshToken();
            if (lastRefreshToken == null) {
                return;
            }
            refreshAccessToken(lastRefreshToken);
        }
    }

    // Must be called while holding the token store's lock
    private void refreshAccessToken(String refreshToken) {
        // A null token is a caller error. A blank token leaves the store unchanged and makes no
        // network call.
        Preconditions.checkNotNull(refreshToken);
        Preconditions.checkState(Thread.holdsLock(tokenStore));
        if (refreshToken.isBlank()) {
            return;
        }
        NucleusClient client = clientRef.get();
        // With no client available yet, the refresh is skipped and the stored token is kept.
        if (client == null) {
            return;
        }
        Logs.fine("Refreshing token");
        String newToken = null;
        try {
            RefreshAccessRequest request = new RefreshAccessRequest();
            request.setRefreshToken(refreshToken);
            // Custom token and session lifespans are requested only when not running from a
            // distribution; otherwise the server defaults apply.
            if (!PrivateApiUtilities.isRunningFromADistribution()) {
                request.setTokenLifespanSeconds(NucleusClientBuilder.DEFAULT_TIMEOUT_SECONDS);
                request.setRefreshTokenLifespanSeconds(NucleusClientBuilder.MAX_SESSION_SECONDS);
            }
            LoginResponseResponse refreshAccessResponse = client.authApi().refreshAccess(request);
            newToken = refreshAccessResponse.getData().getRefreshToken();
            if (userListener != null) {
                userListener.userRefreshed(refreshAccessResponse.getData().getUser());
            }
            Logs.fine("Successfully refreshed token");
        } catch (ApiException ex) {
            Logs.warning("Failed to refresh token: " + ex.getMessage());
        } finally {
            // This runs even when the call fails, so an ApiException or any other exception stores
            // null. Later 401s then stop at the null-token check instead of replaying.
            tokenStore.setRefreshToken(newToken);
        }
    }

    private void retryRequest(ClientRequestContext context, ClientResponseContext responseContext) {
        if (context.getEntityType() instanceof Class && MultiPart.class.isAssignableFrom((Class<?>) context.getEntityType())) {
            // MultiPart entities can't be resent automatically
            throw new ApiException(new IOException("Unable to retry request automatically"));
        }
        Client client = context.getClient();
        String method = context.getMethod();
        MediaType mediaType = context.getMediaType();

        // The replay is built on the same client, so it passes through the same filter chain,
        // including the request filter that records the current refresh token.
        Invocation.Builder builder = client.target(context.getUri()).request(mediaType);
        MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
        for (Map.Entry<String, List<Object>> h : context.getHeaders().entrySet()) {
            // The stale auth token header is left off the replay; every other request header is
            // copied unchanged.
            if (Objects.equals(h.getKey(), "X-Auth-Token")) {
                continue;
            }
            headers.put(h.getKey(), h.getValue());
        }
        builder.headers(headers);
        builder.property(RETRY_AUTH_PROPERTY, "true");
        // All original properties are copied after the retry marker is set, for example the
        // profiling session and the semaphore flags read by other filters.
        for (String propName : context.getPropertyNames()) {
            builder.property(propName, context.getProperty(propName));
        }
        final Invocation invocation;
        if (context.getEntity() == null) {
            invocation = builder.build(method);
        } else {
            invocation = builder.build(method, Entity.entity(context.getEntity(), context.getMediaType()));
        }
        // The replay runs synchronously inside this response filter; its status, headers and body
        // then overwrite the original response context.
        Response reinvoke = invocation.invoke();
        if (reinvoke.hasEntity()) {
            responseContext.setEntityStream(reinvoke.readEntity(InputStream.class));
        }
        MultivaluedMap<String, String> responseHeaders = responseContext.getHeaders();
        // The headers are cleared first so that none of the 401 response's headers survive next to
        // the replay's headers.
        responseHeaders.clear();
        responseHeaders.putAll(reinvoke.getStringHeaders());
        responseContext.setStatus(reinvoke.getStatus());
    }

    /**
     * Reads the stream to the end in 4096-byte chunks and closes it; read errors are swallowed
     * because the body is being thrown away.
     */
    private void drainStream(InputStream stream) {
        byte[] buffer = new byte[0x1000];
        try (InputStream in = stream) {
            while (stream.read(buffer) >= 0) ;
        } catch (IOException ignored) {
        }
    }
}
