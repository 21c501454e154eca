/*
 * Tracks a Luma session's login state, its state listeners and one shared HTTP client, while
 * subclasses supply login, the token and storage of session info. Every state change goes through
 * setState, which clears the forced-logout flag for any state but LoggedOut, and listeners are
 * told afterwards. Requests go to SessionHttpClient, which calls back into this object as its Host
 * for the base URL, the token and the error to throw on a 401.
 */
package com.nordedex.plugins.luma.session;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaAuthenticationErrorStatusException;
import com.nordedex.plugins.luma.LumaPlugin;
import com.nordedex.plugins.luma.session.oauth.LoginAuthenticationException;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.Response;

import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

public abstract class BaseSession implements SessionHttpClient.Host {

    private volatile URL baseUrl;
    private volatile SessionState state = SessionState.LoggedOut;
    private volatile boolean forcedLogout = false;
    /**
     * A copy-on-write list lets listeners be added or removed on one thread while
     * notifyStateChanged iterates on another, with no ConcurrentModificationException.
     */
    private final List<SessionStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The client gets this session as its Host, so its token, base URL and auth-error calls reach
     * this class's overrides.
     */
    private final SessionHttpClient httpClient = new SessionHttpClient(this);

    /**
     * Does not change state itself, so callers set the state first and a listener that reads
     * getState sees the new value.
     */
    protected void notifyStateChanged(SessionState state) {
        listeners.forEach(l -> l.sessionStateChanged(state));
    }

    /**
     * Moving to LoggedOut leaves forcedLogout as it is, so the true set by forceLogout survives
     * resetSession until some other state is set.
     */
    protected void setState(SessionState newState) {
        if (newState != SessionState.LoggedOut) {
            forcedLogout = false;
        }
        this.state = newState;
    }

    protected SessionState currentState() {
        return state;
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

    public abstract void login() throws LoginAuthenticationException;

    /**
     * Clears the flag before resetting, and resetSession's move to LoggedOut keeps it false.
     */
    public void cancelLogin() {
        forcedLogout = false;
        resetSession();
    }

    public void forceLogout() {
        forcedLogout = true;
        resetSession();
    }

    public boolean isForcedLogout() {
        return forcedLogout;
    }

    /**
     * The state is set first and the session cleared before listeners hear LoggedOut, so a
     * listener never sees a stored session after the news.
     */
    protected void resetSession() {
        setState(SessionState.LoggedOut);
        setSession((SessionInfo) null);
        notifyStateChanged(SessionState.LoggedOut);
    }

    /**
     * Unlike resetSession this keeps the stored session info and always clears the forced flag.
     */
    protected void logoutSilently() {
        forcedLogout = false;
        setState(SessionState.LoggedOut);
        notifyStateChanged(SessionState.LoggedOut);
    }

    /**
     * Always ends by throwing, after the reset and the service selection, so it never returns
     * normally.
     */
    public void failWithStatus(int status) throws LumaAuthenticationErrorStatusException {
        resetSession();
        PrivateApiUtilities.selectService("LumaService");
        throw new LumaAuthenticationErrorStatusException(status);
    }

    public void failWithoutStatus() throws LumaAuthenticationErrorStatusException {
        resetSession();
        PrivateApiUtilities.selectService("LumaService");
        throw new LumaAuthenticationErrorStatusException();
    }

    /**
     * The client close is deferred while requests are still in flight.
     */
    public void logout() {
        logoutSilently();
        httpClient.close();
    }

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
    public boolean refreshToken(String expiredToken) {
        return false;
    }

    /**
     * The check and the change to LoggedOut happen under one lock, so when several requests get a
     * 401 at once only the first runs failWithStatus with its reset and service selection.
     * failWithStatus always throws, so its exception is caught and returned for the client to
     * throw; later callers get a plain exception with the same status.
     */
    @Override
    public LumaAuthenticationErrorStatusException createAuthError(int status) {
        boolean wasLoggedIn;
        synchronized (this) {
            wasLoggedIn = currentState() != SessionState.LoggedOut;
            if (wasLoggedIn) {
                setState(SessionState.LoggedOut);
            }
        }
        if (wasLoggedIn) {
            try {
                failWithStatus(status);
            } catch (LumaAuthenticationErrorStatusException e) {
                return e;
            }
        }
        return new LumaAuthenticationErrorStatusException(status);
    }

    public boolean isLoggedIn() {
        return state == SessionState.LoggedIn;
    }

    public SessionState getState() {
        return state;
    }

    protected abstract void setSession(@Nullable SessionInfo session);

    public abstract Optional<SessionInfo> getSession();

    /**
     * A null session counts as a failed login and goes through cancelLogin. Otherwise the session
     * is stored before the state becomes LoggedIn, so listeners told LoggedIn can already read it
     * through getSession.
     */
    protected void applySession(@Nullable SessionInfo session) {
        if (session == null) {
            cancelLogin();
            return;
        }
        setSession(session);
        setState(SessionState.LoggedIn);
        notifyStateChanged(SessionState.LoggedIn);
        notifyLumaPlugin();
    }

    /**
     * Looks up the active plugin by its display name, casts it to LumaPlugin and starts its
     * first-time login; if no such plugin is active nothing happens.
     */
    protected static void notifyLumaPlugin() {
        PluginUtilities.getActiveGeneiousPlugins().stream()
                .filter(geneiousPlugin -> geneiousPlugin.getName().equals("Luma Integration"))
                .findFirst()
                .ifPresent(geneiousPlugin -> ((LumaPlugin) geneiousPlugin).performFirstTimeLogin());
    }
}
