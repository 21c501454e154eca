/*
 * Implements a session signed in with an API key read from a supplier. Login reads and trims the
 * key, waits up to five seconds for application info and stores both as the current session, whose
 * key then serves as the bearer token for every request. Any login failure resets the session and
 * is rethrown as a LoginAuthenticationException.
 */
package com.nordedex.plugins.luma.session.apikey;

import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaAuthenticationErrorStatusException;
import com.nordedex.plugins.luma.session.BaseSession;
import com.nordedex.plugins.luma.session.SessionInfo;
import com.nordedex.plugins.luma.session.SessionState;
import com.nordedex.plugins.luma.session.ids.ApplicationInfo;
import com.nordedex.plugins.luma.session.ids.ApplicationInfoSource;
import com.nordedex.plugins.luma.session.oauth.LoginAuthenticationException;
import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.ws.rs.core.Response;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

public class ApiKeySession extends BaseSession {

    private final ApplicationInfoSource applicationInfoSource;
    /**
     * Read at each login, so a changed key takes effect the next time login runs.
     */
    private final Supplier<String> apiKeySupplier;
    /**
     * Volatile so getToken on request threads sees the session stored by the login thread.
     */
    private volatile ApiKeySessionInfo currentSession;

    public ApiKeySession(ApplicationInfoSource applicationInfoSource, Supplier<String> apiKeySupplier) {
        this.applicationInfoSource = applicationInfoSource;
        this.apiKeySupplier = apiKeySupplier;
    }

    @Override
    public void login() throws LoginAuthenticationException {
        // LoggingIn is announced before the key is read, so listeners hear of the attempt even if
        // it fails at once.
        setState(SessionState.LoggingIn);
        notifyStateChanged(SessionState.LoggingIn);
        try {
            String key = apiKeySupplier.get();
            // A null, empty or whitespace-only key is rejected before any network call, and the
            // catch below resets the session.
            if (key == null || key.isBlank()) {
                throw new LoginAuthenticationException("No API key provided");
            }
            ApiKey apiKey = new ApiKey(key.trim());
            // Blocks for at most five seconds; a timeout gives a TimeoutException and a failed
            // lookup an ExecutionException, both handled below.
            ApplicationInfo applicationInfo = applicationInfoSource.fetchApplicationInfo().get(5, TimeUnit.SECONDS);
            applySession(new ApiKeySessionInfo(applicationInfo, apiKey));
        } catch (LoginAuthenticationException e) {
            cancelLogin();
            throw e;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that code further up still sees the interruption.
            Thread.currentThread().interrupt();
            cancelLogin();
            throw new LoginAuthenticationException("Failed to sign in with API key: " + e.getMessage(), e);
        } catch (JsonProcessingException | ExecutionException | TimeoutException | IllegalArgumentException e) {
            cancelLogin();
            // For an ExecutionException the underlying failure is unwrapped, so the message names
            // the real error, such as a JSON parse failure from the lookup.
            Throwable cause = e instanceof ExecutionException && e.getCause() != null ? e.getCause() : e;
            throw new LoginAuthenticationException("Failed to sign in with API key: " + cause.getMessage(), cause);
        }
    }

    @Override
    public synchronized String getToken() throws LumaAPIServerStatusException {
        Optional<ApiKeySessionInfo> session = findSession();
        if (session.isEmpty()) {
            throw new LumaAuthenticationErrorStatusException(Response.Status.UNAUTHORIZED.getStatusCode());
        }
        return session.get().apiKey.key;
    }

    @Override
    protected void setSession(SessionInfo sessionInfo) {
        // Null clears the session; any other subtype of SessionInfo fails the cast with a
        // ClassCastException.
        currentSession = (ApiKeySessionInfo) sessionInfo;
    }

    @Override
    public Optional<SessionInfo> getSession() {
        return Optional.ofNullable((SessionInfo) currentSession);
    }

    private Optional<ApiKeySessionInfo> findSession() {
        return Optional.ofNullable(currentSession);
    }
}
