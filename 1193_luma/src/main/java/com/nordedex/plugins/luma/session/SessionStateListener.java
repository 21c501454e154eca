/*
 * Receives each new session state that BaseSession broadcasts to its listeners.
 */
package com.nordedex.plugins.luma.session;

public interface SessionStateListener {
    public void sessionStateChanged(SessionState newState);
}
