/*
 * Tracks the sequence search callbacks that are currently running and tells registered
 * SearchListener objects when one starts or finishes. addCallback and callbackFinished change the
 * running list while holding the registry's own lock. They then notify listeners from a copy of
 * the listener list, taken under the separate listeners lock, so listeners can be added or removed
 * while a notification is going out. confirmShutdown and shutDownAll form the exit path: the first
 * asks the user whether running searches may be cancelled, and the second cancels, finishes and
 * disposes each one.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchJobRegistry {
    private final List<SequenceSearchRetrieveCallback> callbacks = new ArrayList<SequenceSearchRetrieveCallback>();

    /**
     * Removes the callback before notifying, so a listener that reads getCallbacks during
     * searchFinished no longer finds it there; the succeeded flag is passed through unchanged.
     */
    public synchronized void callbackFinished(SequenceSearchRetrieveCallback callback, boolean succeeded) {
        callbacks.remove(callback);
        List<SearchListener> listenerCopy;
        synchronized (listeners) {  // synchronized in addListener/removeListener
            listenerCopy = new ArrayList<SearchListener>(listeners);
        }
        for (SearchListener listener : listenerCopy) {
            listener.searchFinished(callback, succeeded);
        }
    }

    public synchronized void addCallback(SequenceSearchRetrieveCallback callback) {
        callbacks.add(callback);
        notifyCallbackAdded(callback);
    }

    /**
     * Returns true at once when nothing is running. Otherwise it lists each running search's
     * display name and returns true only when the user picks the Exit or Quit button, so Cancel or
     * dismissing the dialog keeps the application open.
     */
    public boolean confirmShutdown() {
        if(callbacks.isEmpty()) {
            return true;
        }
        StringBuilder message = new StringBuilder("The following searches are still running:\n\n");
        for(SequenceSearchRetrieveCallback callback : callbacks) {
            message.append(callback.getDisplayName()).append("\n");
        }
        String action = SystemUtilities.isWindows() ? "exit " : "quit ";
        message.append("\nIf you ").append(action).append(Geneious.getName()).append(", these searches will be cancelled.");
        String primaryButton = SystemUtilities.isWindows() ? "Exit" : "Quit";
        return primaryButton.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{primaryButton, "Cancel"}, "Searches Running"), message.toString()));
    }

    /**
     * Loops over a copy taken under the lock, so changes made to the list while callbacks are
     * cancelled and finished do not disturb the loop.
     */
    public void shutDownAll() {
        Set<SequenceSearchRetrieveCallback> copy;
        synchronized(this) {
            copy = new HashSet<SequenceSearchRetrieveCallback>(callbacks);
        }
        for(SequenceSearchRetrieveCallback callback : copy) {
            callback.cancel();
            callback.finish(true);

            callback.dispose();
        }
    }

    /**
     * Hands out the registry's own list rather than a copy, so callers see later additions and
     * removals.
     */
    public synchronized List<SequenceSearchRetrieveCallback> getCallbacks() {
        return callbacks;
    }


    /**
     * Guarded by its own monitor, separate from the registry lock that covers callbacks.
     */
    private final List<SearchListener> listeners = new ArrayList<SearchListener>();

    public void addListener(SearchListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(SearchListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private void notifyCallbackAdded(SequenceSearchRetrieveCallback callback) {
        List<SearchListener> listenerCopy;
        synchronized (listeners) {  // synchronized in addListener/removeListener
            listenerCopy = new ArrayList<SearchListener>(listeners);
        }
        for (SearchListener listener : listenerCopy) {
            listener.searchStarted(callback);
        }

    }
}
