/*
 * The three phases a session reports to its listeners.
 */
package com.nordedex.plugins.luma.session;

public enum SessionState {
    LoggedIn,
    LoggedOut,
    LoggingIn
}
