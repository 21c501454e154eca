package com.nordedex.plugins.luma.session.apikey;

import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaAuthenticationErrorStatusException;
import com.nordedex.plugins.luma.session.AbstractLumaSession;
import com.nordedex.plugins.luma.session.LumaSession;
import com.nordedex.plugins.luma.session.SessionState;
import com.nordedex.plugins.luma.session.ids.IdProvider;
import com.nordedex.plugins.luma.session.oauth.LoginAuthenticationException;
import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.ws.rs.core.Response;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

/**
 * A manager for an ApiKeySession.
 * It signs in using user credentials in the form of an API key and
 * derives user information (session id, email, user id) from the JWT provided by the key.
 * Application ids are fetched from the id provider.
 */
public class ApiKeySessionManager extends AbstractLumaSession {
    private final IdProvider idProvider;
    private final Supplier<String> keySupplier;

    /**
     * Volatile so that a session set on the login thread is visible to request threads without
     * locking.
     */
    private volatile ApiKeySession session;

    /**
     * @param idProvider an id provider instance that supplies the application ids
     * @param keySupplier a supplier that holds the key entered by the user
     */
    public ApiKeySessionManager(IdProvider idProvider, Supplier<String> keySupplier) {
        this.idProvider = idProvider;
        this.keySupplier = keySupplier;
    }

    /**
     * Present an API key to the session.
     * Fails with a LoginAuthenticationException if no key is supplied, the key is not a valid JWT or is missing
     * required claims, or the application ids cannot be fetched within 5 seconds. The session is logged out on failure.
     */
    @Override
    public void login() throws LoginAuthenticationException {
        // The state is announced before any work so listeners can show progress while the ids are
        // being fetched.
        setSessionState(SessionState.LoggingIn);
        notifyStateChanged();
        try {
            var key = keySupplier.get();
            // A blank key fails before any parsing or network work is done.
            if (key == null || key.isBlank()) {
                throw new LoginAuthenticationException("No API key provided");
            }

            // Throws an IllegalArgumentException for a malformed key
            var claims = new ApiKeyClaims(key.trim());
            // The wait is capped at 5 seconds. A provider that never completes therefore surfaces
            // as a TimeoutException instead of blocking login forever.
            var users = idProvider.fetchIds().get(5, TimeUnit.SECONDS);
            onLogin(new ApiKeySession(users, claims));
        } catch (LoginAuthenticationException e) {
            // Every failure path logs out first, so a half-finished login never leaves a stale
            // session or a LoggingIn state behind.
            logout();
            throw e;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
            logout();
            throw new LoginAuthenticationException("Failed to sign in with API key: " + e.getMessage(), e);
        } catch (JsonProcessingException | ExecutionException | TimeoutException | IllegalArgumentException e) {
            logout();
            // An ExecutionException only wraps the provider's real failure, so its cause is
            // reported when it has one.
            var cause = (e instanceof ExecutionException && e.getCause() != null) ? e.getCause() : e;
            throw new LoginAuthenticationException("Failed to sign in with API key: " + cause.getMessage(), cause);
        }
    }

    @Override
    protected synchronized String getAccessToken() throws LumaAPIServerStatusException {
        // With no session there is no token, and the caller gets a 401-style authentication error.
        return acquireClient()
                .map(client -> client.claims.token)
                .orElseThrow(() -> new LumaAuthenticationErrorStatusException(Response.Status.UNAUTHORIZED.getStatusCode()));
    }

    @Override
    protected void setCredentials(LumaSession newSession) {
        // This cast requires that only ApiKeySession instances are passed in, as onLogin does
        // here.
        this.session = (ApiKeySession) newSession;
    }

    @Override
    public Optional<LumaSession> getCredentials() {
        return Optional.ofNullable(session);
    }

    private Optional<ApiKeySession> acquireClient() {
        return Optional.ofNullable(session);
    }

}
