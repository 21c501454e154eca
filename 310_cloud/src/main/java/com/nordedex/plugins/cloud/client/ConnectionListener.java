package com.nordedex.plugins.cloud.client;

/**
 * Callbacks all default to doing nothing, so subclasses override only those they need.
 */
public abstract class ConnectionListener {

    /**
     * Called when the login state changes
     *
     * @param loginState The new login state
     */
    public void onLoginStateChanged(ConnectionLoginState loginState) {}

    /**
     * Called when any connection retry process state is changed
     *
     * @param retryState The new state of the retry process
     */
    public void onRetryStateChanged(ConnectionRetryState retryState) {}

    /**
     * Called when the connection status changes
     *
     * @param isConnected The new connection status
     */
    public void onConnectionChanged(boolean isConnected) {}
}
