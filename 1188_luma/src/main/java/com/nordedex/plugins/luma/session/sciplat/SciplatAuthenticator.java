/*
 * Logs in by reading a Base64 JSON context header from a supplier, parsing it into a
 * SciplatContext, pairing it with identity info fetched from the IdProvider, and handing the
 * resulting SciplatSession to onLogin. Once a session is stored through setSession,
 * getAuthenticationToken and addAuthenticationHeaders both resend the original encoded header
 * value. Before that they fail with a 401 status exception. Every failure inside login calls
 * onLoginFailed and surfaces as a LoginAuthenticationException.
 */
package com.nordedex.plugins.luma.session.sciplat;

import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaAuthenticationErrorStatusException;
import com.nordedex.plugins.luma.session.BaseLumaSession;
import com.nordedex.plugins.luma.session.LumaSession;
import com.nordedex.plugins.luma.session.SessionState;
import com.nordedex.plugins.luma.session.ids.IdProvider;
import com.nordedex.plugins.luma.session.ids.IdentityInfo;
import com.nordedex.plugins.luma.session.oauth.LoginAuthenticationException;

import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.core.Response;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

/**
 * Authenticates against a Sciplat instance using the request's {@code x-sciplat-context}
 * header. The header is Base64-encoded JSON containing the user context (the {@code uc}
 * member: user id, email, internal flag, permissions).
 * <p>
 * The header value is supplied by a {@link Supplier}. Logging in without a header fails
 * with a descriptive error.
 */
public class SciplatAuthenticator extends BaseLumaSession {

    private final IdProvider identityService;
    private final Supplier<String> headerSupplier;

    /**
     * Volatile so a session written by one thread is visible to threads reading it through
     * getSession or requireSession; null means no session.
     */
    private volatile SciplatSession session;

    public SciplatAuthenticator(IdProvider identityService, Supplier<String> headerSupplier) {
        this.identityService = identityService;
        this.headerSupplier = headerSupplier;
    }

    @Override
    public void login() throws LoginAuthenticationException {
        // The LoggingIn state is set and announced before the try block, so it is in effect even
        // when the header check below fails.
        setState(SessionState.LoggingIn);
        fireStateChanged(SessionState.LoggingIn);
        try {
            String headerValue = headerSupplier.get();
            // A null or blank header fails before any identity lookup is started.
            if (headerValue == null || headerValue.isBlank()) {
                throw new LoginAuthenticationException(
                    "No x-sciplat-context header was provided"
                );
            }
            // Parsing comes before the identity fetch, so a malformed header fails fast; the
            // constructor reports every parse problem as IllegalArgumentException, handled below.
            SciplatContext context = new SciplatContext(headerValue);
            // Blocks at most 5 seconds for the identity future; expiry raises TimeoutException.
            IdentityInfo identityInfo = identityService.fetchIdentityInfo().get(5, TimeUnit.SECONDS);
            onLogin(new SciplatSession(identityInfo, context));
        } catch (LoginAuthenticationException e) {
            onLoginFailed();
            throw e;
        } catch (IllegalArgumentException e) {
            onLoginFailed();
            throw new LoginAuthenticationException("Failed to authenticate with " + "x-sciplat-context" + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // Restore the interrupted status
            onLoginFailed();
            throw new LoginAuthenticationException("Failed to authenticate with " + "x-sciplat-context" + ": " + e.getMessage(), e);
        } catch (ExecutionException | TimeoutException e) {
            onLoginFailed();
            // An ExecutionException is unwrapped to its cause so the message shows the real
            // failure; a TimeoutException, or an ExecutionException with no cause, is reported as
            // is.
            Throwable cause = e instanceof ExecutionException && e.getCause() != null
                ? e.getCause()
                : e;
            throw new LoginAuthenticationException("Failed to authenticate with " + "x-sciplat-context" + ": " + cause.getMessage(), cause);
        }
    }

    @Override
    public String getAuthenticationToken() throws LumaAPIServerStatusException {
        return requireSession().context.encodedContext;
    }

    @Override
    public void addAuthenticationHeaders(Invocation.Builder builder) throws LumaAPIServerStatusException {
        builder.header("x-sciplat-context", requireSession().context.encodedContext);
    }

    /**
     * Turns a missing session into an UNAUTHORIZED (401) status exception, so the token and header
     * methods fail the same way before login.
     */
    private SciplatSession requireSession() throws LumaAuthenticationErrorStatusException {
        Optional<SciplatSession> optionalSession = findSession();
        if (optionalSession.isEmpty()) {
            throw new LumaAuthenticationErrorStatusException(
                Response.Status.UNAUTHORIZED.getStatusCode()
            );
        }
        return optionalSession.get();
    }

    @Override
    protected void setSession(LumaSession credentials) {
        // Any LumaSession that is not a SciplatSession throws ClassCastException here.
        session = (SciplatSession) credentials;
    }

    @Override
    public Optional<LumaSession> getSession() {
        return Optional.ofNullable(session);
    }

    private Optional<SciplatSession> findSession() {
        return Optional.ofNullable(session);
    }
}
