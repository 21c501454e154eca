/*
 * The request side stamps each outgoing request with the refresh token current when it was sent.
 * The response side stores the refresh token from successful login responses. On a 401 it
 * refreshes the access token at most once, then replays the request and copies the replay's
 * status, headers and body into the original response. Refreshes are serialised by locking the
 * shared token holder and throttled by lastRefreshMillis. The client holder supplies the API
 * client used for the refresh call. A replay goes through the same filters again, and its retry
 * marker stops it from being replayed a second time.
 */
package com.nordedex.plugins.cloud.client.nucleus.filter;

import com.nordedex.geneious.privateApi.NetworkUtilities;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.nucleus.rest.client.NucleusClient;
import com.nordedex.nucleus.rest.client.internal.ApiException;
import com.nordedex.nucleus.rest.client.internal.ApiResponse;
import com.nordedex.nucleus.rest.model.LoginResponseResponse;
import com.nordedex.nucleus.rest.model.RefreshAccessRequest;
import com.nordedex.plugins.cloud.client.nucleus.NucleusClientBuilder;
import com.nordedex.plugins.cloud.client.nucleus.ObservableValue;
import com.nordedex.plugins.cloud.client.nucleus.UserRefreshListener;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.annotation.Priority;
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

/**
 * This filter catches HTTP 401 Unauthorized errors and refreshes the token before retrying the request.
 * The refresh token is stored on a property of each request with the key
 * {@link AuthRetryFilter#REFRESH_TOKEN_PROPERTY}.
 *
 * <p>This filter cannot work for multipart requests (e.g. some upload requests).
 */
@Priority(2001)
public class AuthRetryFilter implements ClientRequestFilter, ClientResponseFilter {
    /**
     * Set to "true" on replayed requests so that a second 401 is passed to the caller rather than
     * retried again.
     */
    private static final String RETRY_AUTH_PROPERTY = "nucleus.retry_auth";

    /**
     * The refresh token seen when the request was sent, compared after a 401 to tell whether
     * another thread has already refreshed.
     */
    private static final String REFRESH_TOKEN_PROPERTY = "nucleus.refresh_token";

    private final AtomicReference<NucleusClient> clientHolder;
    private final ObservableValue tokenHolder;
    private final UserRefreshListener userListener;
    /**
     * Epoch milliseconds of the last refresh attempt, successful or not. The initial -1 makes the
     * first elapsed time huge, so the first refresh always passes the 10-second throttle. It is
     * read and written only while the token holder is locked.
     */
    private long lastRefreshMillis = -1;

    public AuthRetryFilter(AtomicReference<NucleusClient> clientHolder, ObservableValue tokenHolder, @Nullable UserRefreshListener userListener) {
        this.clientHolder = clientHolder;
        this.tokenHolder = tokenHolder;
        this.userListener = userListener;

    }

    public static boolean isRetry(ClientRequestContext requestContext) {
        return "true".equals(requestContext.getProperty(RETRY_AUTH_PROPERTY));
    }

    @Override
    public void filter(ClientRequestContext requestContext) throws IOException {
        // May store null when signed out. A replay also passes through here, so its stamp is
        // overwritten with the token current after the refresh.
        requestContext.setProperty(REFRESH_TOKEN_PROPERTY, tokenHolder.getValue());
    }

    @Override
    public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext)
            throws IOException {
        if (isRetry(requestContext)) {
            // don't keep retrying forever if auth keeps failing
            return;
        }

        // getPath can return null, for example for an opaque URI. Using "/" keeps the string
        // comparisons below from throwing.
        String requestPath = requestContext.getUri().getPath();
        if (requestPath == null) {
            requestPath = "/";
        }

        if (requestPath.equals("/api/nucleus/v2/auth/refresh-access")) {
            // The refresh auth request is a case where we don't want to retry
            return;
        }

        if ((requestPath.equals("/api/nucleus/v2/auth/login-prime") || requestPath.equals("/api/nucleus/v2/auth/login-isul")) && responseContext.getStatus() == 200) {
            // Login with a successful response. Set the refresh token
            assert responseContext instanceof ClientResponse;
            ClientResponse clientResponse = (ClientResponse) responseContext;
            // Buffering lets this filter read the login body and still leave it readable for the
            // caller that made the request.
            clientResponse.bufferEntity();
            LoginResponseResponse loginResponse = clientResponse.readEntity(LoginResponseResponse.class);

            tokenHolder.setValue(loginResponse.getData().getRefreshToken());

            if (userListener != null) {
                userListener.userRefreshed(loginResponse.getData().getUser());
            }
        }

        if ((requestPath.equals("/api/nucleus/v2/auth/login") || requestPath.equals("/api/nucleus/v2/auth/login-prime"))) {
            // Login requests are not retried
            return;
        }

        if (responseContext.getStatus() != 401) {
            // Only unauthorized responses are retried
            return;
        }

        // Concurrent 401s queue on this lock, so only one of them can call refresh at a time.
        synchronized (tokenHolder) {
            String currentRefreshToken = tokenHolder.getValue();
            if (currentRefreshToken == null) {
                // The user has been signed out
                return;
            }
            // Example: requests A and B both leave with token T1 and both get 401. A locks first,
            // finds T1 equal to its stamp and refreshes to T2. B then sees T2, which differs from
            // its stamped T1, and only replays. The replay below runs whether or not the refresh
            // worked.
            if (Objects.equals(currentRefreshToken, requestContext.getProperty(REFRESH_TOKEN_PROPERTY))) {
                // We are the first to request a token refresh
                refresh(currentRefreshToken);
            } else {
                // Some other request has already refreshed it and we can re-submit with the new token
                Logs.info("Another thread refreshed token");
            }
        }

        // Drain the entity stream before retrying the request
        if (responseContext.hasEntity()) {
            // The old 401 body is read to the end and closed before the replay, and the stream is
            // cleared so a replay without a body leaves none behind.
            drain(responseContext.getEntityStream());
            responseContext.setEntityStream(null);
        }
        retryRequest(requestContext, responseContext);
    }

    /**
     * Lets other code force a refresh outside the 401 path, under the same lock, throttle and
     * signed-out check.
     */
    public void refreshToken() {
        synchronized (tokenHolder) {
            String currentRefreshToken = tokenHolder.getValue();
            if (currentRefreshToken == null) {
                // The user has been signed out
                return;
            }
            refresh(currentRefreshToken);
        }
    }

    /**
     * Caller must hold the token holder's lock, which the Preconditions check enforces. Example:
     * last attempt at 100000 ms and now 105000 ms gives 5 seconds, which is under 10, so it
     * returns with nothing changed. A blank token or no client also returns before any network
     * call.
     */
    private void refresh(String currentRefreshToken) {

        Preconditions.checkNotNull(currentRefreshToken);
        Preconditions.checkState(Thread.holdsLock(tokenHolder));

        // Don't refresh again within 10 seconds of the last refresh
        if (Duration.ofMillis(System.currentTimeMillis() - lastRefreshMillis).toSeconds() < 10) {
            Logs.info("Refresh request has already been triggered less than 10 seconds ago. Ignoring this request to refresh as we should not need it.");
            return;
        }

        if (currentRefreshToken.isBlank()) {
            return;
        }

        NucleusClient client = clientHolder.get();
        if (client == null) {
            return;
        }
        Logs.info("Refreshing token");
        String newToken = null;
        try {
            RefreshAccessRequest refreshAccessRequest = new RefreshAccessRequest();
            refreshAccessRequest.setRefreshToken(currentRefreshToken);
            // Outside a distribution build, the request asks for the builder's access and refresh
            // token lifespans instead of the server defaults.
            if(!PrivateApiUtilities.isRunningFromADistribution()) {
                refreshAccessRequest.setTokenLifespanSeconds(NucleusClientBuilder.ACCESS_TOKEN_LIFETIME_SECONDS);
                refreshAccessRequest.setRefreshTokenLifespanSeconds(NucleusClientBuilder.REFRESH_TOKEN_LIFETIME_SECONDS);
            }
            ApiResponse<LoginResponseResponse> apiResponse = client.authApi().refreshAccessWithHttpInfo(refreshAccessRequest);
            LoginResponseResponse loginResponse = apiResponse.getData();
            newToken = loginResponse.getData().getRefreshToken();
            // The new access token comes from the X-Auth-Token response header and is installed on
            // the client, while the new refresh token comes from the body.
            client.setAuthToken(apiResponse.getHeaders().get("X-Auth-Token").get(0));
            if (userListener != null) {
                userListener.userRefreshed(loginResponse.getData().getUser());
            }
            Logs.fine("Successfully refreshed token");
        } catch (ApiException e) {
            Logs.warning("Failed to refresh token: " + e.getMessage());
        } catch (IllegalStateException e) {
            Logs.warning("Failed to refresh " + (NetworkUtilities.isNetworkException(e) ? "(due to network issue) " : "") + "token: " + e.getMessage());
        } finally {
            // After a caught failure newToken is still null, so the holder is cleared and later
            // 401s stop at the signed-out check. The timestamp is set on failure too, so the
            // throttle also follows failed attempts.
            tokenHolder.setValue(newToken);
            lastRefreshMillis = System.currentTimeMillis();
        }
    }

    /**
     * A multipart entity cannot be resent, so it throws instead of replaying. The check applies
     * only when the entity type is a plain Class, not a generic type.
     */
    private void retryRequest(ClientRequestContext requestContext, ClientResponseContext responseContext) {
        if (requestContext.getEntityType() instanceof Class) {
            if (MultiPart.class.isAssignableFrom(((Class<?>) requestContext.getEntityType()))) {
                throw new ApiException(new IOException("Unable to retry request automatically"));
            }
        }

        // Set up retry clone of the request
        Client client = requestContext.getClient();
        String method = requestContext.getMethod();
        MediaType mediaType = requestContext.getMediaType();
        Invocation.Builder retryInvocation = client.target(requestContext.getUri()).request(mediaType);
        MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
        for (Map.Entry<String, List<Object>> header : requestContext.getHeaders().entrySet()) {
            // Leaves out the token that just failed so the replay does not resend it.
            if (Objects.equals(header.getKey(), "X-Auth-Token")) {
                // Remove old auth token that failed.
                continue;
            }
            headers.put(header.getKey(), header.getValue());
        }
        retryInvocation.headers(headers);
        // Set before the properties are copied. An original request never carries this property,
        // because replays return at the top of the response filter, so the copy loop cannot
        // overwrite it.
        retryInvocation.property(RETRY_AUTH_PROPERTY, "true");
        for (String property : requestContext.getPropertyNames()) {
            retryInvocation.property(property, requestContext.getProperty(property));
        }


        // Retry request
        Invocation invocation;
        // A request without a body is rebuilt with just the method. Otherwise the same entity
        // object is resent with the original media type.
        if (requestContext.getEntity() == null) {
            invocation = retryInvocation.build(method);
        } else {
            invocation = retryInvocation.build(method, Entity.entity(requestContext.getEntity(), requestContext.getMediaType()));
        }
        // Runs synchronously, so the thread that received the 401 blocks until the replay
        // completes.
        Response response = invocation.invoke();

        // The replay's body, headers and status replace the original response's, so the caller
        // receives the replay's result as if it were the first response.
        if (response.hasEntity()) {
            InputStream entityStream = response.readEntity(InputStream.class);
            responseContext.setEntityStream(entityStream);
        }
        MultivaluedMap<String, String> responsePropeties = responseContext.getHeaders();
        responsePropeties.clear();
        responsePropeties.putAll(response.getStringHeaders());
        responseContext.setStatus(response.getStatus());
    }

    /**
     * Reads 4 KiB at a time until end of stream, then the try block closes it; read errors are
     * ignored.
     */
    private void drain(InputStream from) {
        byte[] buffer = new byte[1024 * 4];
        try (InputStream stream = from) {
            //noinspection StatementWithEmptyBody,ResultOfMethodCallIgnored
            while (from.read(buffer) >= 0);
        } catch (IOException e) {
            // Ignored
        }
    }
}
