/*
 * Holds the shared state of a signed-in session: the authority URL, the access and refresh tokens,
 * the user's name and email, the current SessionState and the registered listeners. Subclasses
 * supply login, refresh and the HTTP send methods, and report their progress through setState
 * followed by notifyListeners. Every session starts LoggedOut, with refresh turned off until
 * setRefreshEnabled(true) is called.
 */
package com.nordedex.plugins.luma.session;

import com.nordedex.plugins.luma.session.oauth.OAuthAuthenticationException;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public abstract class AbstractSession {
    private URL authorityUrl;
    protected String accessToken;
    protected String refreshToken;
    protected String userName;
    protected String email;
    protected boolean refreshEnabled = false;

    private SessionState state = SessionState.LoggedOut;

    private final List<SessionStateListener> listeners = new ArrayList<>();

    /**
     * Passes the current state to every registered listener, in the order they were added;
     * setState does not notify, so callers must change the state first and notify afterwards, as
     * logout does.
     */
    protected void notifyListeners() {
        listeners.forEach(f -> f.sessionStateChanged(state));
    }
    /**
     * setState and getStateSynchronized both use the instance lock, whereas isLoggedIn and
     * getState read the field without it.
     */
    protected synchronized void setState(SessionState state) {
        this.state = state;
    }

    protected synchronized SessionState getStateSynchronized() {
        return this.state;
    }

    public void addListener(SessionStateListener listener) {
        listeners.add(listener);
    }

    public void setAuthorityUrl(URL authorityUrl) {
        this.authorityUrl = authorityUrl;
    }

    public URL getAuthorityUrl() {
        return authorityUrl;
    }

    public abstract void login() throws OAuthAuthenticationException;

    /**
     * The state becomes LoggedOut before the tokens are cleared, so listeners notified at the end
     * see LoggedOut; userName and email keep their previous values.
     */
    public void logout() {
        setState(SessionState.LoggedOut);
        accessToken = null;
        refreshToken = null;
        notifyListeners();
    }

    public String getUserName() {
        return userName;
    }

    public String getEmail() {
        return email;
    }

    public abstract void refresh();

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public abstract Response sendGet(String uri);

    public abstract Response sendGetWithQuery(String uri, String query);

    public abstract Response sendPost(String uri, Entity<?> payload);

    public boolean isLoggedIn() {
        return state == SessionState.LoggedIn;
    }

    public SessionState getState() {
        return state;
    }

    public void setRefreshEnabled(boolean refreshEnabled) {
        this.refreshEnabled = refreshEnabled;
    }
}
