/*
 * Runs the OAuth session lifecycle on top of BaseSession. login discovers the authority URL
 * through the callback server and opens the authorizer. It then chains code exchange and
 * application-info lookup into SessionCredentials, which applySession installs and persists. The
 * current credentials live in a volatile field. Every setSession either reschedules or cancels the
 * RefreshScheduler, and replaceSession accepts refreshed tokens only while the session they came
 * from is still current. LoginRunner stores the credentials: the constructor restores a saved
 * session only if it is complete and unexpired, and failures and forced logouts clear it.
 */
package com.nordedex.plugins.luma.session.oauth;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaAuthenticationErrorStatusException;
import com.nordedex.plugins.luma.ProductTranslator;
import com.nordedex.plugins.luma.session.BaseSession;
import com.nordedex.plugins.luma.session.SessionInfo;
import com.nordedex.plugins.luma.session.SessionState;
import com.nordedex.plugins.luma.session.ids.ApplicationInfoSource;

import jakarta.ws.rs.core.Response;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

public class OAuthSessionBase extends BaseSession implements RefreshScheduler.RefreshHost{

    private final LoginAuthorizer loginAuthorizer;
    private final CallbackServer callbackServer;
    private final TokenService tokenService;
    private final ApplicationInfoSource appInfoSource;
    private final RefreshScheduler refreshScheduler;

    /**
     * replaceSession compares this field by identity, so refreshed tokens built from an older
     * session are rejected.
     */
    private volatile SessionCredentials currentSession;
    private volatile URL authUrl;
    /**
     * Holds the credential future of the most recent login, so a newer login can cancel one that
     * is still running.
     */
    private volatile CompletableFuture<SessionCredentials> pendingLogin;
    static final String CLIENT_ID = "fid-gen-desktop";
    private final LoginRunner savedSession;

    public OAuthSessionBase(LoginAuthorizer loginAuthorizer, CallbackServer callbackServer, TokenService tokenService, ApplicationInfoSource appInfoSource) {
        this.loginAuthorizer = loginAuthorizer;
        this.callbackServer = callbackServer;
        this.tokenService = tokenService;
        this.appInfoSource = appInfoSource;
        this.refreshScheduler = new RefreshScheduler(this, tokenService);
        this.savedSession = new LoginRunner();

        // Anything that is incomplete or past the safety margin is cleared at startup, so stale
        // partial values are not kept.
        if (savedSession.isComplete() && !RefreshScheduler.isExpired(savedSession.getExpiry())) {
            restoreSession(new SessionCredentials(savedSession));
        } else {
            saveCredentials(null);
        }
    }

    /**
     * @return whether a complete saved session exists that has not expired; an expired saved session is cleared
     */
    public static boolean hasValidSavedSession() {
        // This method is static, so it reads storage through a fresh LoginRunner. A complete but
        // expired session is deleted as a side effect.
        LoginRunner savedSession = new LoginRunner();
        if (!savedSession.isComplete()) {
            return false;
        }
        if (!RefreshScheduler.isExpired(savedSession.getExpiry())) {
            return true;
        }
        savedSession.clear();
        return false;
    }

    void setAuthUrl(URL authUrl) {
        this.authUrl = authUrl;
    }

    @Override
    public URL getAuthUrl() {
        return this.authUrl;
    }

    @Override
    public void failWithStatus(int statusCode) throws LumaAuthenticationErrorStatusException {
        // The refresh is cancelled and the saved credentials cleared before the superclass reports
        // the failure, so the failed session cannot be restored at the next start.
        refreshScheduler.cancel();
        saveCredentials(null);
        super.failWithStatus(statusCode);
    }

    @Override
    public void failWithoutStatus() throws LumaAuthenticationErrorStatusException {
        refreshScheduler.cancel();
        saveCredentials(null);
        super.failWithoutStatus();
    }

    @Override
    public void login() throws LoginAuthenticationException {
        setState(SessionState.LoggingIn);
        notifyStateChanged(SessionState.LoggingIn);

        // A cancelled earlier attempt reaches its own whenComplete handler, which only logs the
        // cancellation.
        if (pendingLogin != null && !pendingLogin.isDone()) {
            pendingLogin.cancel(true);
            Logs.warning("Login called while previous login attempt is still running");
        }

        CompletableFuture<URL> discoverFuture = callbackServer.discoverAuthorityUrl(getBaseUrl());
        try {
            // Discovery may take at most 5 seconds. On any failure the interrupt flag is restored
            // if needed and the login is cancelled. An ExecutionException is rethrown with its
            // cause's message.
            authUrl = discoverFuture.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            cancelLogin();

            if (e instanceof ExecutionException) {
                throw new LoginAuthenticationException(e.getCause().getMessage(), e.getCause());
            }
            throw new LoginAuthenticationException("Failed to retrieve authentication server: " + e.getMessage(), e.getCause());
        }

        // Nothing in this chain runs until the callback server delivers a code. The code is
        // exchanged against authUrl, then the application info is fetched, and both results build
        // the credentials.
        CompletableFuture<SessionCredentials> f = callbackServer.awaitAuthorizationCode()
                .thenCompose(code -> tokenService.exchangeCode(code, authUrl).thenCompose(
                        authToken -> appInfoSource.fetchApplicationInfo().thenApply(appId -> new SessionCredentials(appId, authToken))));

        // The future is published before authorize runs, so a later login or failPendingLogin can
        // reach it while the user is signing in.
        pendingLogin = f;

        try {
            loginAuthorizer.authorize(authUrl);
        } catch (LoginAuthenticationException e) {
            // If authorize fails, the server is stopped and the chain is failed so nothing keeps
            // waiting on it. pendingLogin is then cleared and the exception rethrown.
            callbackServer.stop();
            f.completeExceptionally(e);
            pendingLogin = null;
            cancelLogin();
            throw e;
        }

        // The 30-second limit applies to the whole chain. orTimeout completes f itself with
        // TimeoutException, and a cancellation arrives as CancellationException. Other failures
        // arrive wrapped, so their cause supplies the dialog message.
        f.orTimeout(30L, TimeUnit.SECONDS)
                .whenComplete((sessionInfo, throwable) -> {
                    if (throwable != null) {
                        if (throwable instanceof CancellationException) {
                            Logs.warning("Luma login attempt was cancelled by a newer login");
                        } else if (throwable instanceof TimeoutException) {
                            onLoginTimedOut(f);
                        } else {
                            String message = throwable.getCause() == null ? throwable.getMessage() : throwable.getCause().getMessage();
                            Logs.warning(message, throwable.getCause() == null ? throwable : throwable.getCause());
                            Dialogs.showMoreOptionsDialog(new Dialogs.DialogOptions(new String[]{"OK"}, "Failed to login"), "An error occurred while logging in to Luma", message);
                            cancelLogin();
                        }
                    } else {
                        applySession(sessionInfo);
                    }
                });
    }

    @Override
    public void resetSession() {
        callbackServer.stop();
        super.resetSession();

        // Only a forced logout discards the saved credentials; an ordinary reset leaves them on
        // disk.
        boolean forcedLogout = isForcedLogout();
        if (forcedLogout) {
            saveCredentials(null);
        }
    }

    /**
     * Requires a pending login. pendingLogin is null before the first login and after authorize
     * has failed.
     */
    protected void failPendingLogin(Throwable throwable) {
        pendingLogin.completeExceptionally(throwable);
    }

    /**
     * The saved addresses are parsed before any state changes. If either one cannot be parsed,
     * everything is discarded and the session stays logged out.
     */
    private void restoreSession(SessionCredentials sessionFromFile) {
        if (sessionFromFile == null) {
            saveCredentials(null);
            cancelLogin();
            return;
        }

        URL server;
        URL authServer;
        try {
            server = URI.create(savedSession.getServer()).toURL();
            authServer = URI.create(savedSession.getAuthServer()).toURL();
        } catch (MalformedURLException | IllegalArgumentException e) {
            Logs.warning("Luma: The saved credentials contain an invalid luma address. Server: " + savedSession.getServer() +
                    ", Auth: " + savedSession.getAuthServer() + ". Discarding");
            saveCredentials(null);
            return;
        }

        // resume must come before setSession, because schedule queues nothing while the scheduler
        // is stopped, for example after an earlier logout.
        refreshScheduler.resume();
        setSession(sessionFromFile);
        setState(SessionState.LoggedIn);
        setBaseUrl(server);
        this.authUrl = authServer;
        notifyStateChanged(SessionState.LoggedIn);
    }

    @Override
    protected void applySession(@Nullable SessionInfo session) {
        // A null login result clears the stored credentials and cancels the login.
        if (session == null) {
            saveCredentials(null);
            cancelLogin();
            return;
        }
        // Scheduling is re-enabled before setSession for the same reason as in restoreSession. The
        // cast assumes every session applied here is a SessionCredentials.
        refreshScheduler.resume();

        setSession(session);
        saveCredentials((SessionCredentials) session);

        setState(SessionState.LoggedIn);
        notifyStateChanged(SessionState.LoggedIn);
        notifyLumaPlugin();
    }

    /**
     * After an orTimeout timeout f is already done, so complete(null) only has an effect on a
     * future that has not finished.
     */
    private void onLoginTimedOut(CompletableFuture<SessionCredentials> f) {
        if (!f.isDone()) {
            f.complete(null);
        }

        callbackServer.stop();
        Dialogs.showMessageDialog("Authentication timed out", "Timeout");
        cancelLogin();
    }

    @Override
    public void logout() {
        // shutdown stops the refresh executor, and only a later restored or applied session turns
        // scheduling back on.
        refreshScheduler.shutdown();
        callbackServer.stop();
        super.logout();
    }

    /**
     * Synchronized so a login's save and a refresh's save or clear cannot interleave writes. A
     * null argument clears storage. Any RuntimeException during a save clears the partial write
     * and returns false.
     */
    private synchronized boolean saveCredentials(SessionCredentials credData) {
        if (credData == null) {
            savedSession.clear();
            return true;
        }
        try {
            savedSession.save(credData, getBaseUrl().toString(), authUrl.toString());
        } catch (RuntimeException e) {
            Logs.warning("Failed to save session credentials: " + e.getMessage());
            savedSession.clear();
            return false;
        }
        return true;
    }

    @Override
    public String getToken() throws LumaAPIServerStatusException {
        // When the product is disabled, this throws 401 before taking the lock or reading
        // credentials.
        if (!ProductTranslator.isLumaEnabled()) {
            throw createAuthError(Response.Status.UNAUTHORIZED.getStatusCode());
        }

        // This lock is the same monitor as replaceSession, so a read waits for any token swap in
        // progress.
        synchronized (this) {
            Optional<SessionCredentials> credentialsOpt = getCredentials();
            if (credentialsOpt.isEmpty()) {
                throw new LumaAuthenticationErrorStatusException(Response.Status.UNAUTHORIZED.getStatusCode());
            }
            return credentialsOpt.get().accessToken;
        }
    }

    @Override
    public boolean refreshToken(String failedToken) {
        // Passing the rejected token lets the scheduler skip the network call when another thread
        // has already replaced that token.
        return refreshScheduler.refresh(failedToken);
    }

    @Override
    public void expireSession() {
        try {
            failWithoutStatus();
        } catch (LumaAuthenticationErrorStatusException e) {
            Dialogs.showMessageDialog(e.getMessage());
        }
    }

    @Override
    public boolean isRefreshAllowed() {
        return ProductTranslator.isLumaEnabled();
    }

    @Override
    public synchronized boolean replaceSession(SessionCredentials oldSession, SessionCredentials newSession) {
        if (currentSession != oldSession) {
            return false;
        }
        setSession(newSession);
        saveCredentials(newSession);
        return true;
    }


    @Override
    protected void setSession(@Nullable SessionInfo session) {
        currentSession = (SessionCredentials) session;
        if (currentSession != null) {
            refreshScheduler.schedule(currentSession);
        } else {
            refreshScheduler.cancel();
        }
    }

    @Override
    public Optional<SessionInfo> getSession() {
        return Optional.ofNullable(currentSession);
    }

    @Override
    public Optional<SessionCredentials> getCredentials() {
        return Optional.ofNullable(currentSession);
    }
}
