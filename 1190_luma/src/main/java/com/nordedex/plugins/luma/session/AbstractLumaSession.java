/*
 * Holds one connection to the Luma API: a base URL, a login state with listeners, and a shared
 * HTTP client used by the GET and POST calls. Subclasses supply login, the access token and
 * credential storage, and every request sends the token as a Bearer header. The client is built on
 * first use and reference-counted, so disconnect either closes it at once or defers the close
 * until the last in-flight request releases it. A 401 reply closes the response, logs the session
 * out if it was logged in, and throws an authentication status exception.
 */
package com.nordedex.plugins.luma.session;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaAuthenticationErrorStatusException;
import com.nordedex.plugins.luma.LumaPlugin;
import com.nordedex.plugins.luma.LumaSettings;
import com.nordedex.plugins.luma.session.oauth.LoginAuthenticationException;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

public abstract class AbstractLumaSession {
    private URL url;
    private SessionState sessionState = SessionState.LoggedOut;
    private final List<SessionStateListener> listeners = new ArrayList<>();
    private Client client;
    /**
     * Number of requests currently between acquireClient and releaseClient; guarded by the
     * object's lock.
     */
    private int activeRequests;
    /**
     * Set when a close was asked for while requests were active; the last release then performs
     * it.
     */
    private boolean closeWhenIdle;

    /**
     * Each listener gets the current state; callers set the state first, then notify.
     */
    protected void notifyStateChanged() {
        listeners.forEach(listener -> listener.sessionStateChanged(sessionState));
    }

    protected synchronized void setSessionState(SessionState sessionState) {
        this.sessionState = sessionState;
    }

    protected synchronized SessionState getSessionState() {
        return sessionState;
    }

    public void addListener(SessionStateListener listener) {
        this.listeners.add(listener);
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public URL getUrl() {
        return url;
    }

    public abstract void login() throws LoginAuthenticationException;

    public void logout() {
        resetSession();
    }

    /**
     * State goes to LoggedOut before listeners hear of it, so they observe the new state.
     */
    protected void resetSession() {
        setSessionState(SessionState.LoggedOut);
        setCredentials(null);
        notifyStateChanged();
    }

    private void failAuthentication(int status) throws LumaAPIServerStatusException {
        resetSession();
        // After the session is reset, the Luma service is selected before the exception
        // propagates.
        PrivateApiUtilities.selectService("LumaService");
        throw new LumaAuthenticationErrorStatusException(status);
    }

    public void disconnect() {
        logout();
        // Logging out first means listeners see LoggedOut even when the client close is deferred.
        closeClientWhenIdle();
    }

    protected abstract String getAccessToken() throws LumaAPIServerStatusException;

    public Response getResource(String endPoint) throws LumaAPIServerStatusException {
        // The token is fetched before a client is acquired, so a token failure leaves the
        // active-request count untouched.
        String token = getAccessToken();
        Client client = acquireClient();
        final Response response;
        try {
            response = buildTarget(client, endPoint)
                    .request(MediaType.APPLICATION_JSON_TYPE)
                    .header("Authorization", "Bearer " + token)
                    .get();
            // Buffering reads the body into memory before the client is released, because release
            // may close the client when a disconnect is pending.
            response.bufferEntity();
        } finally {
            releaseClient();
        }

        Logs.info("GET " + endPoint + " returned " + response.getStatus());
        // The 401 check runs after release, so the client count is already balanced when it
        // throws.
        throwIfUnauthorized(response);
        return response;
    }

    public Response postJson(String endPoint, String jsonData) throws LumaAPIServerStatusException {
        return post2(endPoint, Entity.json(jsonData));
    }

    /**
     * Same flow as getResource: token, acquire, send, buffer, release, log, then the 401 check.
     */
    public Response post2(String endPoint, Entity<?> entity) throws LumaAPIServerStatusException {
        String token = getAccessToken();
        Client client = acquireClient();
        final Response response;
        try {
            response = buildTarget(client, endPoint)
                    .request(MediaType.APPLICATION_JSON_TYPE)
                    .header("Authorization", "Bearer " + token)
                    .post(entity);
            response.bufferEntity();
        } finally {
            releaseClient();
        }

        Logs.info("POST " + endPoint + " returned " + response.getStatus());
        throwIfUnauthorized(response);
        return response;
    }

    public boolean isLoggedIn() {
        return sessionState == SessionState.LoggedIn;
    }

    public SessionState getState() {
        return sessionState;
    }

    protected abstract void setCredentials(LumaSession params);

    public abstract Optional<LumaSession> getCredentials();

    /**
     * A null result counts as a failed login and logs out instead.
     */
    protected void onLogin(LumaSession params) {
        if(params == null) {
            logout();
            return;
        }
        setCredentials(params);
        setSessionState(SessionState.LoggedIn);
        notifyStateChanged();
        // After a login, the active plugin named "Luma Integration", if any, is asked to run its
        // first-login prompt.
        PluginUtilities.getActiveGeneiousPlugins().stream()
                .filter(geneiousPlugin -> geneiousPlugin.getName().equals("Luma Integration"))
                .findFirst()
                .ifPresent(geneiousPlugin -> ((LumaPlugin) geneiousPlugin).promptFirstLogin());
    }

    private boolean isUnauthorized(Response response) {
        return response.getStatus() == 401;
    }

    private void throwIfUnauthorized(Response response) throws LumaAPIServerStatusException {
        if(!isUnauthorized(response)) {
            return;
        }
        // handleUnauthorized always throws, so try-with-resources closes the 401 response before
        // the exception leaves.
        try (response) {
            handleUnauthorized(response.getStatus());
        }
    }

    /**
     * Synchronized so that when several requests get a 401 at once, only the first sees LoggedIn
     * and resets the session; the rest find LoggedOut and just throw.
     */
    private synchronized void handleUnauthorized(int status) throws LumaAPIServerStatusException {
        if(getSessionState() == SessionState.LoggedOut) {
            throw new LumaAuthenticationErrorStatusException(status);
        }
        failAuthentication(status);
    }

    private WebTarget buildTarget(Client client, String endPoint) {
        // Both timeouts come from settings in seconds and are handed to Jersey in milliseconds.
        return client.target(getUrl().toString() + endPoint)
                .property("jersey.config.client.connectTimeout", toMillis(LumaSettings.getSqlConnectionTimeoutSeconds()))
                .property("jersey.config.client.readTimeout", toMillis(LumaSettings.getMaxRequestTimeoutSeconds()));
    }

    private static int toMillis(int seconds) {
        // For example, 30 seconds becomes 30000 milliseconds.
        return (int) TimeUnit.SECONDS.toMillis(seconds);
    }

    private synchronized Client acquireClient() {
        if(client == null) {
            ClientBuilder builder = ClientBuilder.newBuilder();
            try {
                // If the default SSL context cannot be obtained, the warning is logged and the
                // builder keeps its own default.
                builder.sslContext(SSLContext.getDefault());
            } catch (NoSuchAlgorithmException ex) {
                Logs.warning("Failed to use default SSL context: " + ex.getMessage());
            }
            client = builder.build();
        }
        ++activeRequests;
        // A new request cancels any pending close, so the client outlives a disconnect that is
        // followed by further use.
        closeWhenIdle = false;
        return client;
    }

    private synchronized void releaseClient() {
        --activeRequests;
        // The client closes only when a close was requested and this was the last active request.
        if(closeWhenIdle && activeRequests == 0) {
            closeClient();
        }
    }

    private synchronized void closeClientWhenIdle() {
        // With requests in flight the close is only flagged; releaseClient carries it out once the
        // count reaches zero.
        if(activeRequests > 0) {
            closeWhenIdle = true;
        } else {
            closeClient();
        }
    }

    private synchronized void closeClient() {
        if(client != null) {
            client.close();
            client = null;
        }
        // The flag is cleared even when no client exists, so a later release will not try to close
        // again.
        closeWhenIdle = false;
    }

    public void removeListener(SessionStateListener listener) {
        listeners.remove(listener);
    }
}
