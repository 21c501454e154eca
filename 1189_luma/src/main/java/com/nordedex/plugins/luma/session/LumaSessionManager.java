/*
 * Holds the state shared by concrete Luma session managers: the server address, the current
 * session state, the registered listeners and a logout-on-shutdown flag. Subclasses supply login,
 * shutdown, retrying requests and credential storage. The base class owns the logout path, which
 * resets the state, clears credentials through the subclass hook and then notifies listeners.
 * sessionExpired reuses that path, reselects the service and then always throws.
 */
package com.nordedex.plugins.luma.session;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaAuthenticationErrorStatusException;
import com.nordedex.plugins.luma.session.oauth.OAuthAuthenticationException;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.Response;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Provides an interface for functionality common to all Luma Session implementations
 */
public abstract class LumaSessionManager {

    private URL lumaAddress;
    protected boolean ignoreLogoutOnShutdown = false;

    /**
     * Starts as LoggedOut; setState and getState synchronize on this manager when they write and
     * read it.
     */
    private SessionState state = SessionState.LoggedOut;

    private final List<SessionListener> sessionListeners = new ArrayList<>();

    /**
     * Listeners run on the calling thread in the order they were added, and each receives the
     * state read at the moment it is called.
     */
    protected void fireSessionListeners() {
        sessionListeners.forEach(l -> l.sessionStateChanged(state));
    }

    protected synchronized void setState(SessionState state) {
        this.state = state;
    }

    protected synchronized SessionState getState() {
        return state;
    }

    public void addSessionListener(SessionListener listener) {
        sessionListeners.add(listener);
    }

    public void setLumaAddress(URL lumaAddress) {
        this.lumaAddress = lumaAddress;
    }

    public URL getLumaAddress() {
        return lumaAddress;
    }

    /**
     * Starts logging into Luma without blocking the caller.
     * @throws OAuthAuthenticationException if the login cannot be started
     */
    public abstract void loginInBackground() throws OAuthAuthenticationException;

    public void logout() {
        doLogout();
    }

    /**
     * State is set before credentials are cleared and listeners fire, so every listener sees
     * LoggedOut.
     */
    protected void doLogout() {
        setState(SessionState.LoggedOut);
        setSessionCredentials(null);
        fireSessionListeners();
    }

    /**
     * Called when the server says the session is no longer valid; logs out and reports the error
     * @param statusCode - exception status
     */
    public void sessionExpired(int statusCode) throws LumaAPIServerStatusException {
        doLogout();

        //reselect the service
        PrivateApiUtilities.selectService("LumaService");

        // Control never returns normally from here; the caller receives the status code inside
        // LumaAuthenticationErrorStatusException after logout has already happened.
        throw new LumaAuthenticationErrorStatusException(statusCode);
    }

    public abstract void shutdown();

    public abstract Response requestWithRetry(String path) throws LumaAPIServerStatusException;

    public abstract Response requestWithRetry(String path, String body) throws LumaAPIServerStatusException;

    public abstract Response requestWithRetry(String path, Entity body) throws LumaAPIServerStatusException;

    public boolean isLoggedIn() {
        return state == SessionState.LoggedIn;
    }

    public SessionState getSessionState() {
        return state;
    }

    public void ignoreLogoutOnShutdown(boolean ignore) {
        ignoreLogoutOnShutdown = ignore;
    }

    /**
     * doLogout passes null here, so implementations must treat null as "no credentials".
     */
    protected abstract void setSessionCredentials(SessionCredentials newCredentials);

    public abstract Optional<SessionCredentials> getCredentials();


}
