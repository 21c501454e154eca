/*
 * Receives the new session state whenever a session notifies listeners.
 */
package com.nordedex.plugins.luma.session;

public interface SessionStateListener {
    void sessionStateChanged(SessionState state);
}
