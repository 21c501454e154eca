/*
 * Holds the cloud connection's login and retry states and tells weakly referenced listeners when
 * they change. Every access runs through ThreadUtilities, and callers of the getter and both
 * setters block until the work has run. Each setter acts as a compare-and-set: it applies the
 * change only when the expected state matches, and always returns the state seen beforehand.
 * Connectivity is not stored; it is only passed to listeners.
 */
package com.nordedex.plugins.cloud.client;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;
import com.google.common.collect.Iterables;

import java.util.ArrayList;

import javax.annotation.Nullable;

@SuppressWarnings("Convert2MethodRef")
public class ConnectionStateHolder {
    private final WeakReferenceList<ConnectionStateListener> listeners = new WeakReferenceList<>();
    private ConnectionLoginState loginState = ConnectionLoginState.LOGGED_OUT;
    private ConnectionRetryState retryState = ConnectionRetryState.CONNECTED;

    /**
     * A new listener first receives both current states, then joins the list, so it starts in step
     * with the holder.
     */
    public void addListener(ConnectionStateListener l) {
        ThreadUtilities.invokeNowOrWait(() -> {
            l.loginStateChanged(loginState);
            l.retryStateChanged(retryState);
            listeners.add(l);
        });
    }

    public void removeListener(ConnectionStateListener l) {
        ThreadUtilities.invokeNowOrWait(() -> {
            listeners.remove(l);
        });
    }

    /**
     * With expected null the change always applies. Example: with the state LOGGED_OUT,
     * setLoginState(LOGGED_OUT, x) stores x, notifies listeners and returns LOGGED_OUT. If the
     * state had already moved on, nothing changes and that newer state is returned, so the caller
     * can compare.
     */
    public ConnectionLoginState setLoginState(@Nullable ConnectionLoginState expected, ConnectionLoginState newState) {
        return (ConnectionLoginState) ThreadUtilities.invokeNowOrWait(() -> {
            ConnectionLoginState current = loginState;
            if(expected == null || expected == current) {
                loginState = newState;
                // Listeners are copied to a list before the callbacks run, so a callback that adds
                // or removes a listener does not alter this loop.
                ArrayList<ConnectionStateListener> snapshot = new ArrayList<>();
                Iterables.addAll(snapshot, listeners);
                for (ConnectionStateListener listener : snapshot) {
                    listener.loginStateChanged(newState);
                }
            }
            return current;
        });
    }

    public ConnectionRetryState setRetryState(@Nullable ConnectionRetryState expected, ConnectionRetryState newState) {
        return (ConnectionRetryState) ThreadUtilities.invokeNowOrWait(() -> {
            ConnectionRetryState current = retryState;
            if(expected == null || expected == current) {
                retryState = newState;
                ArrayList<ConnectionStateListener> snapshot = new ArrayList<>();
                Iterables.addAll(snapshot, listeners);
                for (ConnectionStateListener listener : snapshot) {
                    listener.retryStateChanged(newState);
                }
            }
            return current;
        });
    }

    /**
     * Uses invokeNowOrLater rather than invokeNowOrWait, so the caller does not block until
     * listeners have been called.
     */
    public void notifyConnectivity(boolean connectivity) {
        ThreadUtilities.invokeNowOrLater(() -> {
            ArrayList<ConnectionStateListener> snapshot = new ArrayList<>();
            Iterables.addAll(snapshot, listeners);
            for (ConnectionStateListener listener : snapshot) {
                listener.connectivityChanged(connectivity);
            }
        });
    }

    public ConnectionLoginState getLoginState() {
        return (ConnectionLoginState) ThreadUtilities.invokeNowOrWait(() -> loginState);
    }
}
