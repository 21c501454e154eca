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
 * Provides a way for observing, and setting the current state of the CLOUD database.
 *
 */
public class GeneiousCloudServiceStateManager {

    private static final Logger log = Logger.getLogger(GeneiousCloudServiceStateManager.class.getName());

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

    /**
     * The state starts as LOGGED_OUT; listeners only hear about actual changes, never about
     * setting the same state again.
     */
    static private AtomicReference<LoginState> currentState = new AtomicReference<LoginState>(LoginState.LOGGED_OUT);

    /**
     * Notified on every state change
     */
    static private List<LoginLogoutListener> listeners = Collections.synchronizedList(new LinkedList<LoginLogoutListener>());

    /**
     * Notified only while the user has not yet logged in to the cloud
     */
    static private List<LoginLogoutListener> firstTimeListeners = Collections.synchronizedList(new LinkedList<LoginLogoutListener>());

    public static LoginState getCurrentState() {
        return currentState.get();
    }

    public static void setCurrentState(LoginState state) {
        if (currentState.get() != state) {
            LoginState old = currentState.get();
            currentState.set(state);
            // Listeners run on the caller's thread before the change is logged; a listener that
            // throws stops the remaining listeners and the log entry.
            fireChanges(old, state);
            log.log(Level.INFO, "Cloud database's state changed from " + old + " to " + state);
        }
    }

    public static void registerListener(LoginLogoutListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public static void registerFirstTimeListener(LoginLogoutListener listener) {
        if (listener != null) {
            firstTimeListeners.add(listener);
        }
    }

    public static void removeListener(LoginLogoutListener listener) {
        listeners.remove(listener);
    }

    /**
     * Null means unset, and the platform preference decides alone; an explicit false forces the
     * first-time listeners to run.
     */
    private static Boolean hasUserLoggedInAtLeastOnceToCloud = null;

    public static void setHasUserLoggedInAtLeastOnceToCloud(Boolean hasUserLoggedInAtLeastOnceToCloud) {
        GeneiousCloudServiceStateManager.hasUserLoggedInAtLeastOnceToCloud = hasUserLoggedInAtLeastOnceToCloud;
    }

    private static void fireChanges(final LoginState oldState, final LoginState newState) {
        //Each of the listeners have their own logic for what do to do for each state
        //      e.g. menu items might be disabled when logged  out, so there should have a listener that deactivates it

        // Only fire the first time listeners if the login has not been saved in preference
        if ((hasUserLoggedInAtLeastOnceToCloud != null && !hasUserLoggedInAtLeastOnceToCloud) ||
                !PrivateApiUtilities.hasUserLoggedInAtLeastOnceToCloud()) {
            // Iterates over copies so listeners may register or remove listeners during the
            // callback without concurrent modification.
            for(LoginLogoutListener listener : new ArrayList<LoginLogoutListener>(firstTimeListeners)) {
                listener.onStateChanged(oldState, newState);
            }
        }

        for (LoginLogoutListener listener : new LinkedBlockingDeque<LoginLogoutListener>(listeners)) {
            listener.onStateChanged(oldState, newState);
        }
    }

    public static void cleanupListeners() {
        List<LoginLogoutListener> toRemove = new ArrayList<LoginLogoutListener>();
        // Iterating a synchronized list without holding its lock can fail if another thread adds
        // or removes listeners at the same time.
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

    public static boolean  isOffline() {
        return LoginState.OFFLINE.equals(getCurrentState());
    }

    public static void setOffline() {
        setCurrentState(LoginState.OFFLINE);
    }
}
