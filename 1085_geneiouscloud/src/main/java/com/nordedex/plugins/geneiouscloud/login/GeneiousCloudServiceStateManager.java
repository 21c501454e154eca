/*
 * Holds one process-wide login state and tells registered listeners when it changes.
 * setCurrentState drops repeated values, swaps the state, then calls every regular listener on a
 * snapshot copy. First-time listeners are called only while the user counts as never having logged
 * in to the cloud. Listeners that ask to be cleared on logout can be purged in one pass, while
 * shutdown clears only the regular list. All members are static, so the state and both listener
 * lists are shared by the whole program.
 */
package com.nordedex.plugins.geneiouscloud.login;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores the current state of the cloud login service with respect to whether the user is logged in or if it's in process.
 * Clients can get a hold of this to register listeners which it will call whenever the state is changed.
 */
public class GeneiousCloudServiceStateManager {

    private static final Logger log = Logger.getLogger(GeneiousCloudServiceStateManager.class.getName());

    /**
     * Starts as LOGGED_OUT and is held in an atomic reference so every thread reads the latest
     * state.
     */
    private static AtomicReference<LoginState> currentState = new AtomicReference<>(LoginState.LOGGED_OUT);
    private static List<LoginLogoutListener> listeners = Collections.synchronizedList(new LinkedList<LoginLogoutListener>());
    private static List<LoginLogoutListener> firstTimeListeners = Collections.synchronizedList(new LinkedList<LoginLogoutListener>());
    /**
     * Three-valued override: null leaves the decision to the private API alone, while FALSE forces
     * first-time listeners to fire.
     */
    private static Boolean hasUserLoggedInAtLeastOnceToCloud = null;

    public static LoginState getCurrentState() {
        return currentState.get();
    }

    public static void setCurrentState(LoginState state) {
        // Same-state transitions are dropped, so listeners never receive equal old and new states.
        if(currentState.get() == state) {
            return;
        }
        LoginState old = currentState.get();
        currentState.set(state);
        // Listeners run synchronously on the calling thread, before the change is logged.
        fireChanges(old, state);
        log.log(Level.INFO, "Cloud Connector's state changed from " + old + " to " + state);
    }

    public static void registerListener(LoginLogoutListener listener) {
        if(listener != null) {
            listeners.add(listener);
        }
    }

    public static void registerFirstTimeListener(LoginLogoutListener listener) {
        if(listener != null) {
            firstTimeListeners.add(listener);
        }
    }

    public static void removeListener(LoginLogoutListener listener) {
        listeners.remove(listener);
    }

    public static void setHasUserLoggedInAtLeastOnceToCloud(Boolean hasUserLoggedInAtLeastOnceToCloud) {
        GeneiousCloudServiceStateManager.hasUserLoggedInAtLeastOnceToCloud = hasUserLoggedInAtLeastOnceToCloud;
    }

    private static void fireChanges(LoginState oldState, LoginState newState) {
        // Iterates over a copy, so a listener may register or remove listeners inside its callback
        // without a ConcurrentModificationException.
        for (LoginLogoutListener listener : new LinkedBlockingDeque<>(listeners)) {
            listener.onStateChanged(oldState, newState);
        }
        // Because && binds tighter than ||, this fires when the stored flag is explicitly FALSE or
        // the private API reports no earlier cloud login; e.g. flag null and API false fires, flag
        // TRUE and API true skips.
        if (hasUserLoggedInAtLeastOnceToCloud != null && !hasUserLoggedInAtLeastOnceToCloud || !PrivateApiUtilities.hasUserLoggedInAtLeastOnceToCloud()) {
            for (LoginLogoutListener listener : new ArrayList<>(firstTimeListeners)) {
                listener.onStateChanged(oldState, newState);
            }
        }
    }


    /**
     * Matches are collected first and removed afterwards with removeAll, so neither list is
     * changed while it is being iterated.
     */
    public static void removeListenersClearedOnLogout() {
        List<LoginLogoutListener> toRemove = new ArrayList<>();
        for (LoginLogoutListener listener : listeners) {
            if(listener.shouldClearOnLogout()) {
                toRemove.add(listener);
            }
        }
        listeners.removeAll(toRemove);
        toRemove.clear();
        for (LoginLogoutListener listener : firstTimeListeners) {
            if(listener.shouldClearOnLogout()) {
                toRemove.add(listener);
            }
        }
        firstTimeListeners.removeAll(toRemove);
    }

    // Note that this does not remove the first time listeners
    public static void clearAllListenersForShutdown() {
        listeners.removeIf(unused -> true);
    }

    public static boolean isLoggedIn() {
        return getCurrentState().equals(LoginState.LOGGED_IN);
    }

    public static boolean isOffline() {
        return LoginState.OFFLINE.equals(getCurrentState());
    }

    /**
     * Goes through setCurrentState, so listeners are notified unless the state is already OFFLINE.
     */
    public static void setOffline() {
        setCurrentState(LoginState.OFFLINE);
    }

    public interface LoginLogoutListener {
        void onStateChanged(LoginState oldState, LoginState newState);

        boolean shouldClearOnLogout();
    }

    public enum LoginState {
        LOGGING_IN,
        LOGGED_IN,
        LOGGING_OUT,
        LOGGED_OUT,
        OFFLINE,
        PAUSE
    }
}
