/*
 * Jersey client filter that, on each outgoing request, records the refresh token stored at send
 * time, and on each response, keeps the refresh token from successful logins and recovers from 401
 * responses by refreshing the access token and re-sending the request. All refresh work is
 * serialized on the token store's monitor. Comparing the recorded token with the stored one shows
 * whether another thread already refreshed after this request was sent. Re-sent requests carry a
 * marker property so the response filter ignores them, and refreshes within ten seconds of the
 * previous one are skipped.
 */
package com.nordedex.plugins.cloud.client.nucleus.jerseyfilters;

import com.nordedex.geneious.privateApi.NetworkUtilities;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.nucleus.rest.client.NucleusClient;
import com.nordedex.nucleus.rest.client.internal.ApiException;
import com.nordedex.nucleus.rest.client.internal.ApiResponse;
import com.nordedex.nucleus.rest.model.LoginResponseResponse;
import com.nordedex.nucleus.rest.model.RefreshAccessRequest;
import com.nordedex.plugins.cloud.client.nucleus.NucleusClientBuilder;
import com.nordedex.plugins.cloud.client.nucleus.RefreshTokenStore;
import com.nordedex.plugins.cloud.client.nucleus.UserDetailsUpdateListener;
import com.google.common.base.Preconditions;

import jakarta.annotation.Priority;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientRequestFilter;
import jakarta.ws.rs.client.ClientResponseContext;
import jakarta.ws.rs.client.ClientResponseFilter;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.glassfish.jersey.client.ClientResponse;
import org.glassfish.jersey.media.multipart.MultiPart;

/**
 * Filter used to refresh the auth token and retry requests when a 401 is received and the request is not for the
 * 'refresh-access' path.
 *
 */

@Priority(2001)
public class AuthRetryFilter implements ClientRequestFilter, ClientResponseFilter {
    /**
     * Marker set to the string "true" on re-sent requests; the response filter returns early for
     * them, so a retry is never retried again.
     */
    private static final String REFRESH_RETRY_PROPERTY = "nucleus.retry_auth";
    /**
     * Holds the refresh token that was stored when the request was sent, for comparison after a
     * 401.
     */
    private static final String REFRESH_TOKEN_PROPERTY = "nucleus.refresh_token";

    /**
     * Shared holder of the client whose auth token a refresh replaces; when it holds null,
     * performRefresh returns without changing any state.
     */
    private final AtomicReference<NucleusClient> clientRef;
    private final RefreshTokenStore tokenStore;
    private final @Nullable UserDetailsUpdateListener userListener;

    /**
     * Time refresh was last performed. -1 for no refresh performed.
     */
    private long lastRefreshTime = -1;

    public AuthRetryFilter(
            AtomicReference<NucleusClient> clientRef,
            RefreshTokenStore tokenStore,
            @Nullable UserDetailsUpdateListener listener) {

        this.clientRef = clientRef;
        this.tokenStore = tokenStore;
        this.userListener = listener;
    }

    /**
     * @return true if the request was sent by AuthRetryFilter.
     */
    public static boolean isRetryRequest(ClientRequestContext requestContext) {
        // A missing property is null, which gives false; only the exact string "true" counts.
        return "true".equals(requestContext.getProperty(REFRESH_RETRY_PROPERTY));
    }

    @Override
    public void filter(ClientRequestContext requestContext) throws IOException {
        // Runs for every request, retries included, and records null when no token is stored.
        requestContext.setProperty(REFRESH_TOKEN_PROPERTY, tokenStore.getRefreshToken());
    }

    @Override
    public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext) throws IOException {
        if (isRetryRequest(requestContext)) {
            return;
        }
        String path = requestContext.getUri().getPath();
        // getPath can return null for some URIs; defaulting to "/" keeps the equals checks below
        // from failing.
        if(path == null) {
            path = "/";
        }
        //do not refresh on refresh request fails
        if(path.equals("/api/nucleus/v2/auth/refresh-access")) {
            return;
        }

        // Reading a successful login response happens before the 401 check, so login paths never
        // reach the retry logic.
        if(isLoginPath(path) && responseContext.getStatus() == 200) {
            // This is a successful login request. We want to store the refresh token (which is in the response body)
            // so that we can use it to refresh the access token if it expires.

            assert responseContext instanceof ClientResponse;

            // We need to buffer the entity as we will be reading the entity and also letting the registered
            // message body reader do its thing which will need it!
            ClientResponse clientResponse = ((ClientResponse)responseContext);
            // Buffering lets this filter read the body while the caller can still read it
            // afterwards.
            clientResponse.bufferEntity();
            //noinspection ConstantConditions
            LoginResponseResponse responseResponse = clientResponse.readEntity(LoginResponseResponse.class);
            tokenStore.setRefreshToken(responseResponse.getData().getRefreshToken());
            if(userListener != null) {
                userListener.userRefreshed(responseResponse.getData().getUser());
            }
        }

        // Logout/login requests won't have auth tokens so they shouldn't try to refresh it when they get a 401
        if(isLoginPath(path) || path.equals("/api/nucleus/v2/auth/logout")) {
            return;
        }

        // Only a 401 leads to a refresh and retry; every other status passes through unchanged.
        if(responseContext.getStatus() != 401) {
            return;
        }
        //synchronize on token store so that if one thread has refreshed the token any others that need
        // a refresh token won't perform a refresh as well.
        String oldToken;
        synchronized (tokenStore) {
            oldToken = tokenStore.getRefreshToken();
            // With no stored token the method returns before retrying, so the caller gets the
            // original 401.
            if (oldToken == null) {
                Logs.warning("Could not refresh as no refresh token found.");
                return;
            }
            // If the stored token still equals the one recorded at send time, nobody has refreshed
            // since, so this thread does it. Example: requests A and B go out with T1; A refreshes
            // and T2 is stored; B then sees T2 != T1 and skips straight to the retry.
            if(Objects.equals(oldToken, requestContext.getProperty(REFRESH_TOKEN_PROPERTY))) {
                performRefresh(oldToken);
            }
            else {
                Logs.info("Another thread refreshed token");
            }
        }
        // The 401 body is discarded and its stream set to null; retryRequest sets a new stream
        // only if the retried response has a body.
        if(responseContext.hasEntity()) {
            // release the connection
            drainStream(responseContext.getEntityStream());
            responseContext.setEntityStream(null);
        }
        // Runs whether or not a refresh actually happened, for example when it was skipped by the
        // ten-second window or failed.
        retryRequest(requestContext, responseContext);
    }

    private boolean isLoginPath(String path) {
        // Covers the three login endpoints; responses from these are the only source of new
        // refresh tokens besides performRefresh.
        return path.equals("/api/nucleus/v2/auth/login") || path.equals("/api/nucleus/v2/auth/login-prime") || path.equals("/api/nucleus/v2/auth/login-isul");
    }

    /**
     * Refreshes on demand under the same lock, without the send-time token comparison, but still
     * subject to the ten-second window.
     */
    public void refreshToken() {
        synchronized (tokenStore) {
            final String refreshToken = tokenStore.getRefreshToken();
            if (refreshToken == null) {
                Logs.info("Could not refresh as no refresh token found.");
                return;
            }
            performRefresh(refreshToken);
        }
    }

    private void performRefresh(String refreshToken) {
        Preconditions.checkNotNull(refreshToken);
        // lastRefreshTime and the token store are only touched while this lock is held, which this
        // check enforces.
        Preconditions.checkState(Thread.holdsLock(tokenStore));

        // Ignore refresh requests made within 10 seconds of the previous refresh.
        Duration durationSinceLastRefresh = Duration.ofMillis(System.currentTimeMillis() - lastRefreshTime);
        // With lastRefreshTime at -1 the difference is the current time plus one millisecond, so
        // the first refresh always proceeds. Example: a refresh at 100000 ms followed by a call at
        // 105000 ms gives 5 seconds, which is skipped.
        if (durationSinceLastRefresh.toSeconds() < 10) {
            Logs.info("Refresh request has already been triggered less than 10 seconds ago." +
                    " Ignoring this request to refresh as we should not need it.");
            return;
        }

        // Returning here, like the null-client case below, leaves both the stored token and
        // lastRefreshTime unchanged.
        if(refreshToken.isBlank()) {
            Logs.warning("Could not refresh as refresh token was blank.");
            return;
        }

        NucleusClient localClient = clientRef.get();
        if(localClient == null) {
            return;
        } else {
            Logs.info("Refreshing token");
        }

        // Defaults to the old token so that a failure which does not clear it keeps the old token
        // in the store via finally.
        String newRefreshToken = refreshToken;
        try {
            RefreshAccessRequest request = new RefreshAccessRequest();
            request.setRefreshToken(refreshToken);
            // For local builds, set the token lifespan explicitly.
            if(!PrivateApiUtilities.isRunningFromADistribution()) {
                request.setTokenLifespanSeconds(NucleusClientBuilder.ACCESS_TOKEN_LIFESPAN_SECONDS);
            }
            ApiResponse<LoginResponseResponse> response = localClient.authApi().refreshAccessWithHttpInfo(null, request);
            LoginResponseResponse loginResponse = response.getData();
            newRefreshToken = loginResponse.getData().getRefreshToken();
            
            // The first X-Auth-Token header value of the refresh response becomes the client's
            // access token.
            localClient.setAuthToken(response.getHeaders().get("X-Auth-Token").get(0));
            if(userListener != null) {
                userListener.userRefreshed(loginResponse.getData().getUser());
            }
            Logs.fine("Successfully refreshed token");
        }
        catch(Exception e) {
            boolean isNetworkException = NetworkUtilities.isNetworkException(e);
            Logs.warning("Failed to refresh nucleus session " + (isNetworkException ? "(due to network issue) " : "") + "error was: " + e.getMessage());
            // A network failure keeps the old token for a later attempt; any other failure clears
            // it, so later 401s take the no-token path and are not retried.
            if(!isNetworkException) {
                Logs.warning("Setting refresh token to null as issue was not a network problem");
                newRefreshToken = null;
            }
        }
        finally {
            // Runs on success and on failure alike, so the ten-second window also applies after a
            // failed refresh.
            tokenStore.setRefreshToken(newRefreshToken);
            lastRefreshTime = System.currentTimeMillis();
        }
    }

    private void retryRequest(ClientRequestContext requestContext, ClientResponseContext responseContext) {
        // Only checked when the entity type is a plain Class; a multipart body cannot be replayed,
        // so an ApiException wrapping an IOException is thrown instead.
        if(requestContext.getEntityType() instanceof Class && MultiPart.class.isAssignableFrom((Class<?>)requestContext.getEntityType())) {
            // Multipart requests can't be retried automatically, so fail instead.
            throw new ApiException(new IOException("Unable to retry request automatically"));
        }
        Client client = requestContext.getClient();
        String method = requestContext.getMethod();
        MediaType mediaType = requestContext.getMediaType();

        // The request is rebuilt on the same client with the same URI, method and media type, so
        // the registered filters run again for it.
        Invocation.Builder builder = client.target(requestContext.getUri()).request(mediaType);
        MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
        for (Map.Entry<String, List<Object>> header : requestContext.getHeaders().entrySet()) {
            //the auth token header is not copied from the original request
            if (Objects.equals(header.getKey(), "X-Auth-Token")) {
                continue;
            }
            headers.put(header.getKey(), header.getValue());
        }
        builder.headers(headers);
        // The marker is set first and then every property of the original request is copied
        // across, including the recorded token.
        builder.property(REFRESH_RETRY_PROPERTY, "true");
        for (String propertyName : requestContext.getPropertyNames()) {
            builder.property(propertyName, requestContext.getProperty(propertyName));
        }
        Invocation invocation;
        if (requestContext.getEntity() == null) {
            invocation = builder.build(method);
        } else {
            invocation = builder.build(method, Entity.entity(requestContext.getEntity(), requestContext.getMediaType()));
        }
        // The retry runs synchronously, and its body, headers and status then replace those in the
        // original response context, so the caller sees the retried response.
        Response retriedResponse = invocation.invoke();
        if (retriedResponse.hasEntity()) {
            InputStream entity = retriedResponse.readEntity(InputStream.class);
            responseContext.setEntityStream(entity);
        }

        MultivaluedMap<String, String> contextHeaders = responseContext.getHeaders();
        // Cleared first so headers from the 401 response do not mix with the retried ones.
        contextHeaders.clear();
        contextHeaders.putAll(retriedResponse.getStringHeaders());
        responseContext.setStatus(retriedResponse.getStatus());
    }

    private void drainStream(InputStream inputStream) {
        // drain stream
        byte[] buffer = new byte[4096];
        // try-with-resources closes the stream, releasing the connection; read errors are ignored
        // because the body is being discarded.
        try (InputStream stream = inputStream) {
            while (stream.read(buffer) >= 0);
        } catch (IOException ignored) {}
    }
}
