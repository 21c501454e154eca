package com.nordedex.plugins.luma.session;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaAuthenticationErrorStatusException;
import com.nordedex.plugins.luma.session.oauth.OAuthAuthenticationException;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

/**
 * Base class for Luma sessions. Tracks the login state and notifies
 * listeners when the session is reset.
 */

public abstract class LumaSession {

    protected String userId;

    protected String serverUrl;

    protected String accessToken;

    private URL callbackUrl;

    protected String refreshToken;

    protected String idToken;

    protected boolean retryOnFailure = false;

    /**
     * Read and written through the synchronized setState and readState. isLoggedIn and getState
     * read the field directly, without that lock.
     */
    private SessionState state = SessionState.LoggedOut;

    /**
     * Plain ArrayList with no synchronization. Listeners are kept for the session's lifetime,
     * since none are ever removed.
     */
    private final List<SessionListener> listeners = new ArrayList<>();

    /**
     * Listeners are called on the thread that changed the state and receive the current state.
     */
    protected void notifyListeners() {
        listeners.forEach(l -> l.sessionStateChanged(state));
    }

    protected synchronized void setState(SessionState state) {
        this.state = state;
    }

    protected synchronized SessionState readState() {
        return state;
    }

    public void addListener(SessionListener listener) {
        this.listeners.add(listener);
    }

    public void setCallbackUrl(final URL redirectURI) {
        this.callbackUrl = redirectURI;
    }

    public URL getCallbackUrl() {
        return callbackUrl;
    }
    /**
     * Performs the authentication.
     */
    public abstract void authenticate() throws OAuthAuthenticationException;

    public void logout() {
        resetSession();
    }

    /**
     * Resets the session to eliminate any authentication details.
     */
    protected void resetSession() {
        // The state is set before the fields are cleared and listeners notified, so listeners
        // always see LoggedOut. refreshToken and idToken are not cleared here.
        setState(SessionState.LoggedOut);
        this.userId = null;
        this.accessToken = null;
        notifyListeners();
    }

    /**
     * Resets the session, selects the Luma service and reports the authentication failure.
     *
     * @param httpStatus the http error response status code that implies authentication failure
     * @throws LumaAPIServerStatusException always
     */
    public void handleAuthenticationFailure(int httpStatus) throws LumaAPIServerStatusException {
        // The session is reset first, so the caller's catch in the search services sees
        // isLoggedIn() false and shows the message.
        resetSession();
        PrivateApiUtilities.selectService("LumaService");
        // LumaAuthenticationErrorStatusException is thrown under the declared
        // LumaAPIServerStatusException, so callers catching the latter also catch this.
        throw new LumaAuthenticationErrorStatusException(httpStatus);
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getIdToken() {
        return idToken;
    }

    /**
     * Ensures that the session is fresh.
     */
    public abstract void refreshSession();

    /**
     * @return the access token, or null when logged out.
     */
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * @return the id of the authenticated user, or null when logged out.
     */
    public String getUserId() {
        return userId;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Submits a get request for the given path.
     */
    public abstract Response get(String path) throws LumaAPIServerStatusException;

    public abstract Response post(final String path, final String userId) throws LumaAPIServerStatusException;

    /**
     * Sends the given entity to the given path.
     * @param path The path to the resource.
     * @param data The body of the resource being updated.
     * @return Response from the server.
     */
    public abstract Response put(final String path, final Entity data) throws LumaAPIServerStatusException;

    public boolean isLoggedIn() {
        // True only in the LoggedIn state.
        return state == SessionState.LoggedIn;
    }

    public SessionState getState() {
        return state;
    }

    public void setRetryOnFailure(boolean retryOnFailure) {
        this.retryOnFailure = retryOnFailure;
    }
}
