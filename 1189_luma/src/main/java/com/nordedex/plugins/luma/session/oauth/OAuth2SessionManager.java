/*
 * Runs an OAuth2 authorization-code login and then sends authorized GET and POST requests for the
 * session. loginInBackground fetches the authorization URL and opens the browser. It chains the
 * redirect callback's code through the token endpoint and the id endpoint into
 * OAuthSessionCredentials, which succeed stores before switching the state to LoggedIn. Requests
 * read the access token from the volatile credentials field, share one lazily built client counted
 * by requestsInFlight, and end the session on a 401. closeClient defers closing while any request
 * still holds the client, so the client is closed only when the count is zero.
 */
package com.nordedex.plugins.luma.session.oauth;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaAuthenticationErrorStatusException;
import com.nordedex.plugins.luma.LumaConfig;
import com.nordedex.plugins.luma.LumaPlugin;
import com.nordedex.plugins.luma.session.LumaSessionManager;
import com.nordedex.plugins.luma.session.SessionCredentials;
import com.nordedex.plugins.luma.session.SessionState;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;

public class OAuth2SessionManager extends LumaSessionManager {

    private final UserAgentAuthorization userAgentAuthorization;
    private final UserAgentAuthorizationCallback userAgentCallback;
    private final AuthorizationServerAccessTokenEndpoint endpoint;
    private final LumaIdEndpoint luma;
    /**
     * This field is volatile so request threads see tokens written by a login completion or a
     * refresh without taking the lock.
     */
    private volatile OAuthSessionCredentials credentials;
    private URL authenticationURL;
    /**
     * Holds the current login attempt. A newer login cancels it, and fail() completes it
     * exceptionally.
     */
    private volatile CompletableFuture<OAuthSessionCredentials> future;
    private Client client;
    /**
     * Guarded, together with closeClientWhenIdle, by the synchronized beginRequest, endRequest and
     * close methods.
     */
    private int requestsInFlight;
    /**
     * Set when a close is requested while requests are running; the last endRequest then closes
     * the client.
     */
    private boolean closeClientWhenIdle;

    static final String clientId = "fid-gen-desktop";

    public OAuth2SessionManager(
            UserAgentAuthorization userAgentAuthorization,
            UserAgentAuthorizationCallback userAgentAuthorizationCallback,
            AuthorizationServerAccessTokenEndpoint endpoint,
            LumaIdEndpoint luma
    ) {
        this.userAgentAuthorization = userAgentAuthorization;
        this.userAgentCallback = userAgentAuthorizationCallback;
        this.endpoint = endpoint;
        this.luma = luma;
    }

    @Override
    public void loginInBackground() throws OAuthAuthenticationException {
        // Listeners hear LoggingIn before any blocking work starts.
        setState(SessionState.LoggingIn);
        fireSessionListeners();

        // Cancel any previous login attempt that is still running
        if (future != null && !future.isDone()) {
            // cancel(true) makes the previous future complete with a CancellationException
            future.cancel(true);
            Logs.warning("Login called while previous login attempt is still running");
        }

        var initialAuth = userAgentCallback.getAuthorizationUrl(getLumaAddress());

        try {
            // Blocks the calling thread for at most 5 seconds while waiting for the authorization
            // URL. The URL is kept because later token refreshes also use it.
            authenticationURL = initialAuth.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt(); // InterruptedException clears the flag, so we need to set it again
            }

            // Logout resets the session before the error is thrown, so the state does not stay at
            // LoggingIn.
            logout();

            if (e instanceof ExecutionException) {
                // An ExecutionException wraps the callback's own failure, so the cause's message
                // is passed on. Timeouts and interrupts get a generic message instead.
                throw new OAuthAuthenticationException(e.getCause().getMessage(), e.getCause());
            } else {
                throw new OAuthAuthenticationException(
                        "Failed to retrieve authentication server: " + e.getMessage(), e.getCause());
            }
        }

        // Each stage starts only when the one before it completes normally. The redirect code is
        // exchanged for tokens at authenticationURL, and then the ids are fetched and combined
        // with those tokens. A failure at any stage skips the rest and fails loginFuture.
        var loginFuture = userAgentCallback.start()
            .thenCompose(authorizationCode ->
                endpoint.retrieveAccessToken(authorizationCode, authenticationURL)
                    .thenCompose(tokens ->
                        luma.retrieveAppAndDatasourceId().thenApply(ids ->
                            new OAuthSessionCredentials(ids, tokens)
                        )
                    )
            );

        // The attempt is published before the browser opens, so fail() and a later login can reach
        // it.
        future = loginFuture;

        try {
            userAgentAuthorization.openBrowser(authenticationURL);
        } catch (OAuthAuthenticationException e) {
            // If the browser cannot be opened, the redirect listener is stopped and the chain is
            // failed and dropped. The session is then logged out before the error reaches the
            // caller.
            userAgentCallback.stop();
            loginFuture.completeExceptionally(e);
            future = null;
            logout();
            throw e;
        }

        // orTimeout fails this same future with a TimeoutException after 30 seconds, and the
        // handler receives that exception directly. Failures from inside the chain arrive wrapped,
        // which is why the last branch unwraps getCause().
        loginFuture
                .orTimeout(30, TimeUnit.SECONDS)
                .whenComplete((credentials, throwable) -> {
                    if (throwable == null) {
                        succeed(credentials);
                        return;
                    }

                    if (throwable instanceof CancellationException) {
                        // This is expected to happen when a newer login cancels this one
                        Logs.warning("Luma login attempt was cancelled by a newer login");
                    } else if (throwable instanceof TimeoutException) {
                        onTimeout(loginFuture);
                    } else { // ExecutionException or something else we didn't expect
                        var message = throwable.getCause() == null ? throwable.getMessage() : throwable.getCause().getMessage();
                        Logs.warning(
                                message,
                                new Object[]{throwable.getCause() == null ? throwable : throwable.getCause()}
                        );
                        // The user sees a dialog with the underlying message, and then the session
                        // is logged out.
                        var options = new Dialogs.DialogOptions(new String[]{"OK"}, "Failed to login");
                        Dialogs.showMoreOptionsDialog(options, "An error occurred while logging in to Luma", message);
                        logout();
                    }
                });
    }

    /**
     * Stops the callback before logging out.
     */
    @Override
    public void doLogout() {
        // The redirect listener is stopped first, so no login callback is still accepted once the
        // session is torn down.
        userAgentCallback.stop();
        super.doLogout();
    }

    protected void fail(Throwable throwable) {
        // Completes the current login attempt exceptionally, which sends the throwable through the
        // completion handler set up in loginInBackground.
        future.completeExceptionally(throwable);
    }

    protected void succeed(OAuthSessionCredentials credentials) {
        // A null result counts as a failed login and only logs out.
        if (credentials == null) {
            logout();
            return;
        }
        setSessionCredentials(credentials);

        setState(SessionState.LoggedIn);
        fireSessionListeners();

        // After LoggedIn is announced, the active plugin with the matching name is found and told
        // that a login has happened.
        GeneiousPlugin plugin = PluginUtilities.getActiveGeneiousPlugins().stream()
                .filter(geneiousPlugin -> geneiousPlugin.getName().equals("Luma Integration"))
                .findFirst()
                .get();
        ((LumaPlugin)plugin).setHasLoggedIn();
    }

    private void onTimeout(CompletableFuture<OAuthSessionCredentials> loginFuture) {
        // A still-pending attempt is completed with null so that it ends. The listener is then
        // stopped, the user is told, and the session is logged out.
        if (!loginFuture.isDone()) {
            loginFuture.complete(null);
        }
        userAgentCallback.stop();
        Dialogs.showMessageDialog("Authentication timed out", "Timeout");
        logout();
    }

    @Override
    public void shutdown(){
        // The inherited ignoreLogoutOnShutdown flag decides whether logout happens. The client is
        // closed either way, or later if requests are still running.
        if (!ignoreLogoutOnShutdown) {
            logout();
        }
        closeClient();
    }

    @Override
    public Response requestWithRetry(String endpoint) throws LumaAPIServerStatusException {
        // The token is read before beginRequest, so a logged-out session throws without changing
        // the in-flight count.
        String accessToken = getAccessToken();
        Client requestClient = beginRequest();

        Response response;
        try {
            response = getLumaWebTarget(requestClient, endpoint)
                    .request(MediaType.APPLICATION_JSON_TYPE)
                    .header("Authorization", "Bearer " + accessToken)
                    .get();
            // Buffer the entity so that the response can still be read after the request has ended
            response.bufferEntity();
        } finally {
            // This call is always paired with beginRequest, even when the request throws, so the
            // count returns to zero and a deferred close can run.
            endRequest();
        }

        Logs.info("GET " + endpoint + " returned " + response.getStatus());

        // A 401 closes the response and ends the session; any other status, including other
        // errors, is returned to the caller.
        checkForExpiry(response);

        return response;
    }

    /**
     * Refreshes the tokens using the refresh token, or throws if not logged in.
     */
    private synchronized void refreshTokens() {
        try {
            var currentCredentials = getOAuthCredentials().orElseThrow(() ->
                    new IllegalStateException("Attempting to refresh tokens while not logged in")
            );
            // Waits up to 10 seconds for the token endpoint at the URL saved by the last login.
            // Interrupts, failures and timeouts are all rethrown unchecked.
            AuthorizationServerAccessTokenEndpoint.AuthorizationTokenResponse tokens = endpoint.refreshAccessToken(currentCredentials.refreshToken, authenticationURL)
                    .get(10, TimeUnit.SECONDS);
            // The copying constructor keeps the current ids and takes the new tokens and user
            // details.
            setSessionCredentials(new OAuthSessionCredentials(currentCredentials, tokens));
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt(); // InterruptedException clears the flag, so we need to set it again
            }
            throw new RuntimeException(e);
        }
    }

    @Override
    public Response requestWithRetry(String endpoint, String body) throws LumaAPIServerStatusException {
        // The string is sent as a JSON entity through the Entity overload.
        return requestWithRetry(endpoint, Entity.json(body));
    }

    @Override
    public Response requestWithRetry(String endpoint, Entity body) throws LumaAPIServerStatusException {
        String accessToken = getAccessToken();
        Client requestClient = beginRequest();

        Response response;
        try {
            response = getLumaWebTarget(requestClient, endpoint)
                    .request(MediaType.APPLICATION_JSON_TYPE)
                    .header("Authorization", "Bearer " + accessToken)
                    .post(body);
            // Buffer the entity so that the response can still be read after the request has ended
            response.bufferEntity();
        } finally {
            endRequest();
        }

        Logs.info("POST " + endpoint + " returned " + response.getStatus());

        checkForExpiry(response);

        return response;
    }

    /**
     * Get the current access token, or throw if the session is no longer logged in.
     */
    private synchronized String getAccessToken() throws LumaAPIServerStatusException {
        // A session with no credentials is reported as an HTTP 401 authentication error, the same
        // as an expired one.
        var currentCredentials = getOAuthCredentials();
        if (currentCredentials.isEmpty()) {
            throw new LumaAuthenticationErrorStatusException(Response.Status.UNAUTHORIZED.getStatusCode());
        }
        return currentCredentials.get().accessToken;
    }

    private void checkForExpiry(Response response) throws LumaAPIServerStatusException {
        if (!isExpiryResponse(response)) {
            return;
        }
        // The response is closed after endExpiredSession returns, even when it throws.
        try (response) { // the response is closed once the expired session has been ended
            endExpiredSession(response.getStatus());
        }
    }

    private boolean isExpiryResponse(Response response) {
        // Only status 401 marks an expired session.
        return response.getStatus() == 401;
    }

    private synchronized void endExpiredSession(int statusCode) throws LumaAPIServerStatusException {
        // This runs under the lock. A 401 that arrives after the session is already logged out
        // only throws the error, so sessionExpired does not run a second time.
        if (getState() == SessionState.LoggedOut) {
            throw new LumaAuthenticationErrorStatusException(statusCode);
        }
        sessionExpired(statusCode);
    }

    @Override
    protected void setSessionCredentials(SessionCredentials credentials) {
        // The cast means only OAuthSessionCredentials can be stored, and the volatile write makes
        // them visible to request threads.
        this.credentials = (OAuthSessionCredentials)credentials;
    }

    @Override
    public Optional<SessionCredentials> getCredentials() {
        // Empty while no credentials are stored.
        return Optional.ofNullable(credentials);
    }

    private Optional<OAuthSessionCredentials> getOAuthCredentials() {
        return Optional.ofNullable(credentials);
    }

    private WebTarget getLumaWebTarget(Client requestClient, String endpoint) {
        String address = getLumaAddress().toString();
        // The connect and read timeouts come from config in seconds and are set per target as
        // Jersey properties in milliseconds.
        return requestClient.target(address + endpoint)
                .property("jersey.config.client.connectTimeout",
                        timeoutMillis(LumaConfig.getSqlConnectionTimeoutSeconds()))
                .property("jersey.config.client.readTimeout",
                        timeoutMillis(LumaConfig.getMaximumReadTimeoutSeconds()));
    }

    private static int timeoutMillis(int timeoutSeconds) {
        // For example, 30 seconds gives 30000. The cast to int holds for values up to about 2.1
        // million seconds.
        return (int) TimeUnit.SECONDS.toMillis(timeoutSeconds);
    }

    private synchronized Client beginRequest() {
        // The client is built on first use and reused by later requests until it is closed.
        if (client == null) {
            ClientBuilder builder = ClientBuilder.newBuilder();
            try {
                // If the default SSL context cannot be obtained, the client is still built, using
                // the builder's own default.
                builder.sslContext(SSLContext.getDefault());
            } catch (NoSuchAlgorithmException e) {
                Logs.warning("Failed to use default SSL context: " + e.getMessage());
            }
            client = builder.build();
        }
        requestsInFlight += 1;
        // A new request cancels any deferred close, because the client is in use again.
        closeClientWhenIdle = false;
        return client;
    }

    private synchronized void endRequest() {
        requestsInFlight -= 1;
        // The last request to finish performs a close that was deferred while it ran. For example,
        // with two requests in flight closeClient only sets the flag; the first end leaves one
        // request, and the second end closes the client.
        if (closeClientWhenIdle && requestsInFlight == 0) {
            closeClientNow();
        }
    }

    private synchronized void closeClient() {
        if (requestsInFlight > 0) {
            // Requests are still using the client, so close it when the last one ends
            closeClientWhenIdle = true;
            return;
        }

        closeClientNow();
    }

    private synchronized void closeClientNow() {
        // The null check makes repeated closes harmless, and clearing the field lets the next
        // beginRequest build a new client.
        if (client != null) {
            client.close();
            client = null;
        }
        closeClientWhenIdle = false;
    }
}
