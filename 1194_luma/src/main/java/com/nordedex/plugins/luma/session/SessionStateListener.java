package com.nordedex.plugins.luma.session;

/**
 * Called with the new state each time a session notifies its listeners.
 */
public interface SessionStateListener {
    // State could be (logging in, logged in, logged out)
    void sessionStateChanged(SessionState state);
}
