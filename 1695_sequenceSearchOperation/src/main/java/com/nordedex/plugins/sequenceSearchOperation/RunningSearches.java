/*
 * Keeps a registry of the search jobs that are running and tells registered listeners when a job
 * is added or removed. Two monitors are used: the instance guards the job list and the listeners
 * list guards itself. Notification always works on a copy of the listeners, taken under their
 * lock, so listeners can add or remove themselves during a callback. addSearch and removeSearch
 * still hold the instance lock while they notify. finishAll stops, finishes and cleans up every
 * job, for example at application exit after confirmQuit.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequencesearch.CallbackException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RunningSearches {
    /**
     * Guarded by the instance monitor.
     */
    private final List<SearchJob> searches = new ArrayList<SearchJob>();

    /**
     * Listeners are called while this method still holds the instance lock, so a listener that
     * calls back into this registry from another thread would block.
     */
    public synchronized void removeSearch(SearchJob search, boolean cancelled) {
        searches.remove(search);
        List<SearchListener> listenerCopy;
        synchronized (listeners) {
            listenerCopy = new ArrayList<SearchListener>(listeners);
        }
        for(SearchListener listener : listenerCopy) {
            listener.searchRemoved(search, cancelled);
        }
    }

    public synchronized void addSearch(SearchJob search) {
        searches.add(search);
        notifySearchAdded(search);
    }

    /**
     * Returns true at once when nothing is running; otherwise it lists each job's description and
     * returns true only if the user presses the platform's Exit or Quit button.
     */
    public boolean confirmQuit() {
        if(searches.isEmpty()) {
            return true;
        }
        StringBuilder message = new StringBuilder("The following searches are still running:\n\n");
        for(SearchJob search : searches) {
            message.append(search.getDescription()).append("\n");
        }
        String q = SystemUtilities.isWindows() ? "exit " : "quit ";
        message.append("\nIf you ").append(q).append(Geneious.getName()).append(", these searches will be cancelled.");
        String quit = SystemUtilities.isWindows() ? "Exit" : "Quit";
        return quit.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[] {quit, "Cancel"}, "Searches Running"), message.toString()));
    }

    public void finishAll() {
        Set<SearchJob> searchCopy;
        synchronized (this) {
            // A snapshot is used because stopping or cleaning up a job may remove it from
            // searches, which would break iteration over the live list, and because the jobs then
            // run without the lock held.
            searchCopy = new HashSet<SearchJob>(searches);
        }
        for(SearchJob search : searchCopy) {
            try {
                search.stopSearch();
                search.setFinished(true);
                search.cleanUp();
            } catch (CallbackException e) {
                // A callback failure caused by a database error is ignored so the remaining jobs
                // still get finished; any other cause propagates and ends the loop.
                if(!(e.getCause() instanceof DatabaseServiceException)) {
                    throw e;
                }
            }
        }
    }

    public synchronized List<SearchJob> getSearches() {
        // Returns a copy, so callers can iterate it without holding the lock.
        return new ArrayList<SearchJob>(searches);
    }

    /**
     * Guarded by its own monitor, separate from the instance lock.
     */
    private final List<SearchListener> listeners = new ArrayList<SearchListener>();

    public void addListener(SearchListener listener) {
        synchronized(listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(SearchListener listener) {
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }

    private void notifySearchAdded(SearchJob search) {
        List<SearchListener> listenerCopy;
        synchronized(listeners) {
            listenerCopy = new ArrayList<SearchListener>(listeners);
        }
        for(SearchListener listener : listenerCopy) {
            listener.searchAdded(search);
        }
    }

}
