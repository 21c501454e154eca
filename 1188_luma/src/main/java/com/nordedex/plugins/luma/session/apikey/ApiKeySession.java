/*
 * Signs in with an API key taken from a supplier plus identity ids fetched from an IdProvider,
 * stores both as ApiKeyCredentials, and adds the stored token as a Bearer header to every request
 * the base class sends. Any failed sign-in unpins the session, which logs out and drops the
 * credentials, before the error reaches the caller.
 */
package com.nordedex.plugins.luma.session.apikey;

import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaAuthenticationErrorStatusException;
import com.nordedex.plugins.luma.session.BaseLumaSession;
import com.nordedex.plugins.luma.session.LumaSession;
import com.nordedex.plugins.luma.session.SessionState;
import com.nordedex.plugins.luma.session.ids.IdProvider;
import com.nordedex.plugins.luma.session.ids.IdentityInfo;
import com.nordedex.plugins.luma.session.oauth.LoginAuthenticationException;
import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.core.Response;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

/**
 * Session backed by a user-supplied API key.
 */
public class ApiKeySession extends BaseLumaSession {
    private final IdProvider idProvider;
    private final Supplier<String> keySupplier;
    /**
     * Volatile because sign-in writes it on one thread while request threads read it in getToken.
     */
    private volatile ApiKeyCredentials current;

    public ApiKeySession(IdProvider idProvider, Supplier<String> keySupplier) {
        this.idProvider = idProvider;
        this.keySupplier = keySupplier;
    }

    @Override
    public void signIn() throws LoginAuthenticationException {
        // Listeners see LoggingIn before the supplier is asked for a key.
        setState(SessionState.LoggingIn);
        notifyStateChanged(SessionState.LoggingIn);
        try {
            String supplied = keySupplier.get();
            // A null or whitespace-only key fails at once, before any id lookup.
            if (supplied == null || supplied.isBlank()) {
                throw new LoginAuthenticationException("No API key provided");
            }
            ApiKey apiKey = new ApiKey(supplied.trim());
            // Blocks for at most five seconds; a slower lookup ends in TimeoutException and a
            // failed sign-in.
            IdentityInfo ids = idProvider.fetchIds().get(5, TimeUnit.SECONDS);
            onLogin(new ApiKeyCredentials(ids, apiKey));

        } catch (LoginAuthenticationException e) {
            // Each failure path unpins, which logs out and clears credentials, so a failed attempt
            // never leaves the session in LoggingIn.
            unpin();
            throw e;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the wait in get cleared, so callers further up can
            // still see it.
            Thread.currentThread().interrupt();
            unpin();
            throw new LoginAuthenticationException("Failed to sign in with API key: " + e.getMessage(), e);
        } catch (JsonProcessingException | ExecutionException | TimeoutException | IllegalArgumentException e) {
            unpin();
            // Unwraps the future's ExecutionException so the message shows the lookup's own
            // failure, for example a JSON error raised inside the id provider.
            Throwable cause = (e instanceof ExecutionException && e.getCause() != null) ? e.getCause() : e;
            throw new LoginAuthenticationException("Failed to sign in with API key: " + cause.getMessage(), cause);
        }
    }

    @Override
    public synchronized String getToken() throws LumaAPIServerStatusException {
        Optional<ApiKeyCredentials> session = currentSession();
        if (session.isEmpty()) {
            // With no stored credentials, for example after logout, requests fail with a 401 auth
            // error before anything is sent.
            throw new LumaAuthenticationErrorStatusException(Response.Status.UNAUTHORIZED.getStatusCode());
        }
        return session.get().identity.token;
    }

    @Override
    public synchronized void authorize(Invocation.Builder builder) throws LumaAPIServerStatusException {
        // Reentrant: this synchronized method calls the synchronized getToken on the same lock.
        builder.header("Authorization", "Bearer " + getToken());
    }

    @Override
    protected void setCredentials(LumaSession result) {
        // null, as passed by clearSession, casts without error and empties the session.
        this.current = (ApiKeyCredentials) result;
    }

    @Override
    public Optional<LumaSession> getCredentials() {
        return Optional.ofNullable(current);
    }

    private Optional<ApiKeyCredentials> currentSession() {
        return Optional.ofNullable(current);
    }
}
