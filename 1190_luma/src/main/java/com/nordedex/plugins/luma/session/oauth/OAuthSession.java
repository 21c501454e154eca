/*
 * Drives an OAuth login from start to finish. login first waits up to five seconds for the
 * authorization URL. It then chains the auth code, the token exchange and the id fetch into one
 * future, launches the browser and allows thirty seconds for completion. The resulting OAuthTokens
 * live in a volatile field that getAccessToken and getCredentials read. The authorization URL
 * stored by login is reused later for refreshing, and a new login cancels any earlier pending one.
 */
package com.nordedex.plugins.luma.session.oauth;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaAuthenticationErrorStatusException;
import com.nordedex.plugins.luma.session.AbstractLumaSession;
import com.nordedex.plugins.luma.session.LumaSession;
import com.nordedex.plugins.luma.session.SessionState;
import com.nordedex.plugins.luma.session.ids.IdProvider;

import jakarta.ws.rs.core.Response;

import java.net.URL;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Luma session that logs in through an OAuth authorization code flow:
 * the AuthServer supplies the authorization url and the auth code, the TokenService exchanges the code for tokens
 * and the IdProvider supplies the ids of the session.
 */
public class OAuthSession extends AbstractLumaSession {

    private final BrowserLauncher browserLauncher;
    private final AuthServer authServer;
    private final TokenService tokenFetcher;
    private final IdProvider idsProvider;
    /**
     * Current credentials; null until setCredentials stores an OAuthTokens.
     */
    private volatile OAuthTokens tokens;
    /**
     * Written by login and read by refreshTokens, so a refresh before any login passes null.
     */
    private URL authorizationUrl;
    /**
     * The login in progress, so that a newer login can cancel it and failPendingLogin can fail it.
     */
    private volatile CompletableFuture<OAuthTokens> pendingLogin;

    static final String clientId = "your-client-id";

    public OAuthSession(BrowserLauncher browserLauncher, AuthServer authServer, TokenService tokenFetcher, IdProvider idsProvider) {
        this.browserLauncher = browserLauncher;
        this.authServer = authServer;
        this.tokenFetcher = tokenFetcher;
        this.idsProvider = idsProvider;
    }

    @Override
    public void login() throws LoginAuthenticationException {
        setSessionState(SessionState.LoggingIn);
        notifyStateChanged();

        // Cancelling completes the old future with CancellationException, so its handler only logs
        // and does not log out.
        if(pendingLogin != null && !pendingLogin.isDone()) {
            // Warn if a login is already running, cancel the old one
            pendingLogin.cancel(true);
            Logs.warning("Login called while previous login attempt is still running");
        }

        CompletableFuture<URL> authUrlFuture = authServer.awaitAuthorization(getUrl());

        try {
            authorizationUrl = authUrlFuture.get(5, TimeUnit.SECONDS);
        } catch(InterruptedException | ExecutionException | TimeoutException e) {
            // Restores the interrupt flag that get() cleared, before the session is reset.
            if(e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }

            logout();

            // For an ExecutionException, the cause's message is reported, not the wrapper's.
            if(e instanceof ExecutionException) {
                throw new LoginAuthenticationException(e.getCause().getMessage(), e.getCause());
            }

            throw new LoginAuthenticationException("Failed to retrieve authentication server: " + e.getMessage(),
                    e.getCause());
        }


        // The chain is stored in pendingLogin before the browser starts, so errors reported during
        // the redirect have a future to fail. Because each stage is composed, a failure in any
        // step surfaces later as a CompletionException that wraps the cause.
        CompletableFuture<OAuthTokens> apply = authServer.awaitAuthCode().thenCompose((String authCode) -> tokenFetcher
                .exchangeCode(authCode, authorizationUrl)
                .thenCompose(tokens -> idsProvider.fetchIds().thenApply(ids -> new OAuthTokens(ids, tokens))));

        pendingLogin = apply;

        try {
            // If the launch fails, the listener is shut down, the chain is failed, the pending
            // reference is cleared and the session is logged out before the exception is rethrown.
            browserLauncher.launch(authorizationUrl);
        } catch(LoginAuthenticationException e) {
            authServer.shutdown();
            apply.completeExceptionally(e);
            pendingLogin = null;
            logout();
            throw e;
        }

        // orTimeout fails apply itself with a raw TimeoutException after thirty seconds, which is
        // why that case is matched directly. Stage failures arrive wrapped, which is why the last
        // branch prefers getCause().
        apply.orTimeout(30, TimeUnit.SECONDS).whenComplete((newTokens, e) -> {
            if(e == null) {
                onLogin(newTokens);
            } else if(e instanceof CancellationException) {
                Logs.warning("Luma login attempt was cancelled by a newer login");
            } else if(e instanceof TimeoutException) {
                // Basically cancelled by timeout
                handleLoginTimeout(apply);
            } else {
                final String message;
                if(e.getCause() == null) {
                    message = e.getMessage();
                } else {
                    message = e.getCause().getMessage();
                }

                Logs.warning(message, e.getCause() == null ? e : e.getCause());
                Dialogs.showMoreOptionsDialog(new Dialogs.DialogOptions(new String[] {"OK"}, "Failed to login"), "An error occurred while logging in to Luma", message);
                logout();
            }
        });
    }

    @Override
    public void resetSession() {
        // The redirect listener is shut down before the base class resets the session.
        authServer.shutdown();
        super.resetSession();
    }

    protected void failPendingLogin(Throwable throwable) {
        pendingLogin.completeExceptionally(throwable);
    }

    private void handleLoginTimeout(CompletableFuture<OAuthTokens> pendingLogin) {
        // Completes the future only if nothing has settled it yet. It then frees the listener,
        // tells the user and logs out.
        if(!pendingLogin.isDone()) {
            pendingLogin.complete(null);
        }
        authServer.shutdown();
        Dialogs.showMessageDialog("Authentication timed out", "Timeout");
        logout();
    }

    private synchronized void refreshTokens() {
        try {
            // Requires stored tokens and throws IllegalStateException without them. The refreshed
            // tokens keep the ids of the current session, and any failure or a wait over ten
            // seconds becomes a RuntimeException.
            OAuthTokens currentTokens = releaseClient().orElseThrow(() -> new IllegalStateException("Attempting to refresh tokens while not logged in"));
            TokenService.Tokens refreshed = tokenFetcher.refreshTokens(currentTokens.refreshToken, authorizationUrl).get(10, TimeUnit.SECONDS);
            setCredentials(new OAuthTokens(currentTokens, refreshed));
        } catch(InterruptedException | ExecutionException | TimeoutException e) {
            if(e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new RuntimeException(e);
        }
    }

    @Override
    protected synchronized String getAccessToken() throws LumaAPIServerStatusException {
        Optional<OAuthTokens> client = releaseClient();
        // With no tokens, callers get an UNAUTHORIZED (401) status exception instead of a null
        // token.
        if(client.isEmpty()) {
            throw new LumaAuthenticationErrorStatusException(Response.Status.UNAUTHORIZED.getStatusCode());
        }

        return client.get().accessToken;
    }

    @Override
    protected void setCredentials(LumaSession credentials) {
        // Only OAuthTokens are accepted; any other LumaSession type throws ClassCastException.
        tokens = (OAuthTokens) credentials;
    }

    @Override
    public Optional<LumaSession> getCredentials() {
        return Optional.ofNullable(tokens);
    }

    private Optional<OAuthTokens> releaseClient() {
        return Optional.ofNullable(tokens);
    }
}
