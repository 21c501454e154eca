/*
 * Holds the login state, manual pin flag and base URL shared by each session kind, and sends every
 * HTTP call through one SessionHttpClient, which calls back into this class for the base URL,
 * token, request authorization and the final auth failure. Subclasses implement sign-in, token
 * lookup and credential storage. On success they call onLogin, which stores the credentials, sets
 * LoggedIn, notifies listeners and runs the plugin's first-login setup. State is always set before
 * listeners are told of it.
 */
package com.nordedex.plugins.luma.session;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaAuthenticationErrorStatusException;
import com.nordedex.plugins.luma.LumaPlugin;
import com.nordedex.plugins.luma.session.oauth.LoginAuthenticationException;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.core.Response;

import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

public abstract class BaseLumaSession implements SessionHttpClient.SessionHost {
    private volatile URL baseUrl;
    private volatile SessionState state = SessionState.LoggedOut;
    /**
     * Set by pin, cleared by unpin, logOutQuietly and by any setState to a state other than
     * LoggedOut, so a pin lasts only while the session stays logged out.
     */
    private volatile boolean loginPinned = false;

    /**
     * Copy-on-write so listeners can be added or removed from another thread while
     * notifyStateChanged is iterating.
     */
    private final List<SessionStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The client keeps this session as its host and asks it for the base URL, token and
     * Authorization header of each request.
     */
    private final SessionHttpClient httpClient = new SessionHttpClient(this);

    protected void notifyStateChanged(SessionState state) {
        listeners.forEach(l -> l.sessionStateChanged(state));
    }

    protected void setState(SessionState state) {
        // Any state other than logged out releases a manual pin.
        if (state != SessionState.LoggedOut) {
            this.loginPinned = false;
        }
        this.state = state;
    }

    protected SessionState currentState() {
        return this.state;
    }

    public void addListener(SessionStateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SessionStateListener listener) {
        listeners.remove(listener);
    }

    public void setBaseUrl(URL url) {
        this.baseUrl = url;
    }

    @Override
    public URL getBaseUrl() {
        return baseUrl;
    }

    public abstract void signIn() throws LoginAuthenticationException;

    /**
     * Releases any manual pin on this session and logs out.
     */
    public void unpin() {
        loginPinned = false;
        clearSession();
    }

    /**
     * Marks this login mode as manually pinned and logs out.
     */
    public void pin() {
        // Set before clearSession, whose setState(LoggedOut) leaves the flag alone, so the session
        // ends up both logged out and pinned.
        loginPinned = true;
        clearSession();
    }

    public boolean isPinned() {
        return loginPinned;
    }

    /**
     * Logs out, drops the credentials and notifies listeners.
     */
    protected void clearSession() {
        setState(SessionState.LoggedOut);
        // Subclasses receive null here and must accept it, as the @Nullable parameter allows.
        setCredentials((LumaSession) null);
        notifyStateChanged(SessionState.LoggedOut);
    }

    /**
     * Releases any manual pin and logs out without dropping the credentials.
     */
    protected void logOutQuietly() {
        // Unlike clearSession, this keeps the stored credentials, so getCredentials still returns
        // them after the logout.
        loginPinned = false;
        setState(SessionState.LoggedOut);
        notifyStateChanged(SessionState.LoggedOut);
    }

    public void failWithStatus(int status) throws LumaAuthenticationErrorStatusException {
        // The session is cleared and listeners see LoggedOut before the caller gets the exception.
        clearSession();
        PrivateApiUtilities.selectService("LumaService");
        throw new LumaAuthenticationErrorStatusException(status);
    }

    public void failAuth() throws LumaAuthenticationErrorStatusException {
        clearSession();
        PrivateApiUtilities.selectService("LumaService");
        throw new LumaAuthenticationErrorStatusException();
    }

    /**
     * Logs out, releases any manual pin and closes the HTTP client.
     */
    public void logOut() {
        logOutQuietly();
        // If requests are still in flight the client defers closing until the last one releases
        // it; the next request builds a fresh client.
        httpClient.close();
    }

    // ---- HTTP, delegated to the shared client ----

    public Response get(String path) throws LumaAPIServerStatusException {
        return httpClient.get(path);
    }

    public Response postJson(String path, String json) throws LumaAPIServerStatusException {
        return post(path, Entity.json(json));
    }

    public Response post(String path, Entity entity) throws LumaAPIServerStatusException {
        return httpClient.post(path, entity);
    }

    @Override
    public abstract String getToken() throws LumaAPIServerStatusException;

    @Override
    public abstract void authorize(Invocation.Builder builder) throws LumaAPIServerStatusException;

    /**
     * By default no refresh is attempted.
     * If this returns true, {@link SessionHttpClient} sends the original request one more
     * time.
     */
    @Override
    public boolean tryRefresh(String failedToken) {
        return false;
    }

    @Override
    public LumaAuthenticationErrorStatusException createAuthError(int status) {
        boolean wasLoggedIn;
        // Check and set under one lock so that when several requests get a 401 at once only the
        // first sees wasLoggedIn and clears the session; the others get a plain exception.
        // LoggingIn also counts as logged in here.
        synchronized (this) {
            wasLoggedIn = currentState() != SessionState.LoggedOut;
            if (wasLoggedIn) {
                setState(SessionState.LoggedOut);
            }
        }

        if (wasLoggedIn) {
            try {
                // failWithStatus always throws, so its exception is caught and returned for
                // SessionHttpClient to throw.
                failWithStatus(status);
            } catch (LumaAuthenticationErrorStatusException e) {
                return e;
            }
        }
        return new LumaAuthenticationErrorStatusException(status);
    }

    public boolean isLoggedIn() {
        // Stricter than the check in createAuthError: LoggingIn counts as logged in there but not
        // here.
        return state == SessionState.LoggedIn;
    }

    public SessionState getState() {
        return state;
    }

    protected abstract void setCredentials(@Nullable LumaSession value);

    public abstract Optional<LumaSession> getCredentials();

    protected void onLogin(@Nullable LumaSession result) {
        // A null result unpins, which also clears the credentials and notifies LoggedOut.
        if (result == null) {
            unpin();
            return;
        }
        this.setCredentials(result);
        this.setState(SessionState.LoggedIn);
        notifyStateChanged(SessionState.LoggedIn);
        notifyLumaPlugin();
    }

    protected static void notifyLumaPlugin() {
        // Only the first active plugin with the matching name is cast and set up; if none is
        // active nothing runs.
        PluginUtilities.getActiveGeneiousPlugins().stream()
                .filter(p -> p.getName().equals("Luma Integration"))
                .findFirst()
                .ifPresent(p -> ((LumaPlugin) p).runFirstLoginSetup());
    }
}
