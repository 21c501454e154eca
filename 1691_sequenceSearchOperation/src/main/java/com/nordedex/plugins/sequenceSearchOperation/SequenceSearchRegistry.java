/*
 * Keeps a list of running sequence-search callbacks, tells registered listeners when one is added
 * or removed, and lets the application ask before closing or cancel every running search. The
 * callback list is guarded by this registry's own lock and the listener list by that list's
 * monitor. Both are copied before iterating, so listeners and callbacks run against a snapshot.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SequenceSearchRegistry {

    private final List<SequenceSearchRetrieveCallback> callbacks = new ArrayList<SequenceSearchRetrieveCallback>();

    /**
     * Listeners are notified even if the callback was not in the list, because the result of
     * remove is not checked.
     */
    public synchronized void removeCallback(SequenceSearchRetrieveCallback callback, boolean cancelled) {
        callbacks.remove(callback);

        // Copying under the listeners lock means a listener that adds or removes listeners during
        // notification does not disturb this loop.
        List<d> listenersCopy;
        synchronized (listeners) {
            listenersCopy = new ArrayList<d>(listeners);
        }
        for (d listener : listenersCopy) {
            listener.a(callback, cancelled);
        }
    }

    public synchronized void addCallback(SequenceSearchRetrieveCallback callback) {
        callbacks.add(callback);
        notifyCallbackAdded(callback);
    }

    public boolean confirmClose() {
        if(callbacks.isEmpty()) {
            return true;
        }
        StringBuilder message = new StringBuilder("The following searches are still running:\n\n");
        for(SequenceSearchRetrieveCallback callback : callbacks) {
            message.append(callback.b_5()).append("\n");
        }
        String exitString = SystemUtilities.isWindows() ? "exit " : "quit ";
        message.append("\nIf you ").append(exitString).append(Geneious.getName()).append(", these searches will be cancelled.");
        // Windows gets "exit"/"Exit" wording and other systems "quit"/"Quit"; the method returns
        // true only when the dialog result equals that button label.
        String exit = (SystemUtilities.isWindows() ? "Exit" : "Quit");
        return exit.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{exit, "Cancel"},
                "Searches Running"), message.toString()));
    }

    public void cancelAll() {
        Set<SequenceSearchRetrieveCallback> copy;
        synchronized (this) {
            // The snapshot is taken under the registry lock and the callbacks are then called
            // outside it, so removals from the list during cancellation leave this loop
            // unaffected.
            copy = new HashSet<SequenceSearchRetrieveCallback>(callbacks);
        }
        for (SequenceSearchRetrieveCallback callback : copy) {
            callback.b_3();
            callback.a(true);
            callback.a_8();
        }
    }

    public synchronized List<SequenceSearchRetrieveCallback> getCallbacks() {
        // Returns a copy, so callers can iterate while searches are added or removed.
        return new ArrayList<SequenceSearchRetrieveCallback>(callbacks);
    }

    private final List<d> listeners = new ArrayList<d>();

    public void addListener(d listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(d listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private void notifyCallbackAdded(SequenceSearchRetrieveCallback newCallback) {
        List<d> listenersCopy;
        synchronized (listeners) {
            listenersCopy = new ArrayList<d>(listeners);
        }
        for (d listener : listenersCopy) {
            listener.a(newCallback);
        }
    }
}
