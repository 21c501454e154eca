/*
 * Callback that receives the new state each time a session manager fires its listeners.
 */
package com.nordedex.plugins.luma.session;

public interface SessionListener {

    void sessionStateChanged(SessionState newState);

}
