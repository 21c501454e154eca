package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Manages saving and resuming of sequence searches to the hidden folder of the Search Results service.
 *
 */
public class ResumableSearchManager {
    private WritableDatabaseService hiddenFolder;

    private WritableDatabaseService databaseService;

    private final Object lock = new Object();

    /**
     * Maps each active search to its hidden element name. A null value marks a search that cannot
     * be resumed, so the map can hold a key with no stored element.
     */
    private final Map<SequenceSearchRetrieveCallback, String> callbackIds = new HashMap<SequenceSearchRetrieveCallback, String>();

    private final SearchSettings settings;

    public ResumableSearchManager(SearchSettings settings) throws XMLSerializationException {
        this.settings = settings;
    }

    public void setDatabaseService(WritableDatabaseService databaseService) throws DatabaseServiceException {
        this.databaseService = databaseService;
        // The folder is created if absent, so every later hidden element call on it can assume it
        // exists.
        hiddenFolder = databaseService.getHiddenFolder("sequenceSearches", true);
    }

    /**
     * Lazily binds to the SearchResults service when no service was set. Returns null if that
     * service is unavailable, so callers must handle null.
     */
    private WritableDatabaseService getHiddenFolder() throws DatabaseServiceException {
        synchronized (lock) {
            if(hiddenFolder == null) {
                WritableDatabaseService service = (WritableDatabaseService)PluginUtilities.getGeneiousService("SearchResults");
                if(service == null) {
                    return null; //The search results service is not available
                }
                setDatabaseService(service);
            }
            return hiddenFolder;
        }
    }

    public boolean isShuttingDown() {
        return databaseService.hasShutdownOrStartedShuttingDown();
    }


    /**
     * Resumes any unfinished searches.
     * @throws DatabaseServiceException If the sequence searches could not be retrieved.
     */
    public void resumeSearches() throws DatabaseServiceException {
        WritableDatabaseService service = getHiddenFolder();
        if(service == null) {
            return;
        }
        // Each stored element becomes one search on its own thread. An element that cannot be
        // rebuilt is reported and skipped rather than aborting the loop.
        for (final String elementName : service.getHiddenElementNames()) {
            Element hiddenElement = service.getHiddenElement(elementName, ProgressListener.EMPTY);
            final SequenceSearchRetrieveCallback search;
            try {
                // The root element name decides the callback class. Any unrecognised name falls
                // back to the plain callback.
                if(hiddenElement.getName().equals("SequenceSearchRetrieveCallbackForSingleHits")) {
                    //noinspection deprecation
                    search = new NonFolderCreatingSequenceSearchRetrieveCallback(hiddenElement, this, settings);
                }else if(hiddenElement.getName().equals("SequenceSearchRetrieveCallbackForQueryCentricOnly")) {
                    search = new SequenceSearchRetrieveCallbackForQueryCentricOnly(hiddenElement, this, settings);
                }else {
                    search = new SequenceSearchRetrieveCallback(hiddenElement, this, settings);
                }
            } catch (XMLSerializationException e) {
                reportResumeFailure(elementName, e);
                continue;
            } catch (DocumentOperationException e) {
                reportResumeFailure(elementName, e);
                continue;
            }
            // The id is registered before the thread starts, so a save made by the running search
            // updates this element instead of adding a duplicate.
            callbackIds.put(search, elementName);

            Thread thread = new Thread("resume search " + elementName) {
				@Override
				public void run() {
					search.resume();
				}
			};
			// Minimum priority keeps the resumed searches from competing with the user interface
			// at startup.
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
            notifySearchAdded(search);
        }
    }

    private void reportResumeFailure(String elementName, Exception e) throws DatabaseServiceException {
        String message = "An unfinished sequence search could not be resumed: " + e.getMessage();
        String cancelSearch = "Cancel Search";
        // Only choosing Cancel Search deletes the stored element. Try Again Later leaves it in
        // place for the next resume.
        if(cancelSearch.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{cancelSearch, "Try Again Later"}, "Failed to Resume Search", null, Dialogs.DialogIcon.INFORMATION), message))) {
            getHiddenFolder().removeHiddenElement(elementName);
        }
    }

    /**
     * Saves the progress made on the given callback
     * @param callback The callback to save
     */
    public synchronized void saveSearch(SequenceSearchRetrieveCallback callback) {
        String id = callbackIds.get(callback);
        try {
            // A known id means the search was saved before, so its element is overwritten.
            // Otherwise a new element is added and its id recorded for later saves.
            if(id != null) {
                //noinspection ConstantConditions
                getHiddenFolder().updateHiddenElement(id, callback.toXML(), ProgressListener.EMPTY);
            }else {
                String newId = getHiddenFolder().addHiddenElement(callback.toXML(), ProgressListener.EMPTY);
                callbackIds.put(callback, newId);
            }
        } catch (DatabaseServiceException e) {
            ErrorReporter.report("Failed to save resumable search, search cannot be resumed", e);
        }
    }

    /**
     * Removes a callback from the persisted cache and from this manager's list of active callbacks.
     * @param callback The callback to remove
     * @param isShutdown Passed on to the listeners.
     */
    public synchronized void removeSearch(SequenceSearchRetrieveCallback callback, boolean isShutdown) {
        // Removing the key also drops unresumable searches, whose value is null. In that case no
        // hidden element is deleted.
        String elementName = callbackIds.remove(callback);
        if(elementName != null) {
            try {
                getHiddenFolder().removeHiddenElement(elementName);
            } catch (DatabaseServiceException e) {
                ErrorReporter.report("Failed to remove resumable search", e);
            }
        }
        List<SearchListener> searchListeners;
        //copy to avoid concurrent modification
        synchronized (listeners) {
            searchListeners = new ArrayList<SearchListener>(listeners);
        }
        for (SearchListener listener : searchListeners) {
            listener.searchRemoved(callback, isShutdown);
        }
    }

    /**
     * Registers a callback that cannot be resumed, so that it still appears among the active searches.
     *
     * @param callback The callback to mark unresumable
     */
    public synchronized void markUnresumable(SequenceSearchRetrieveCallback callback) {
        // This overwrites any id the callback already had, so its stored element is no longer
        // updated or removed through this map.
        callbackIds.put(callback, null); //A callback with an id of null is considered not resumable.
        notifySearchAdded(callback);
    }

    /**
     * Checks that the user is okay with searches going away.
     * <p/>
     * If there are searches in progress which can not be resumed then the user is asked if they still want to exit
     * the app.
     *
     * @return true if no non-resumable searches are running or the user chose to exit anyway.
     */
    public boolean confirmExit() {
        // An empty map means nothing is running, so no prompt is needed.
        if(callbackIds.isEmpty()) {
            return true;
        }
        boolean hasUnresumable = false;
        StringBuilder message = new StringBuilder("The following non-resumable searches are still running:\n\n");
        for (Map.Entry<SequenceSearchRetrieveCallback, String> searches : callbackIds.entrySet()) {
            if(searches.getValue() == null) {
                hasUnresumable = true;
                message.append(searches.getKey().getSearchName()).append("\n");
            }
        }

        if (!hasUnresumable) {
            return true;
        }

        final String cancel = "Cancel";
        // Windows wording says exit and other platforms say quit. The button label below must
        // match the text returned by the dialog.
        String exit = SystemUtilities.isWindows() ? "exit " : "quit ";
        message.append("\nIf you ").append(exit).append(Geneious.getName()).append(
                ", these searches will be cancelled and cannot be resumed.");
        exit = SystemUtilities.isWindows() ? "Exit" : "Quit";
        return exit.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{exit, cancel}, "Searches Running"),
                message.toString()));
    }

    /**
     * Saves each resumable callback and cancels each non-resumable one.
     */
    public void saveAllSearches() {
        try {
            for(Map.Entry<SequenceSearchRetrieveCallback, String> entry : callbackIds.entrySet()) {
                String elementName = entry.getValue();
                SequenceSearchRetrieveCallback callback = entry.getKey();
                // Marking shutdown first lets each callback treat the following save or cancel as
                // part of shutdown.
                callback.markShutdown();
                if(elementName != null) {
                    // Only searches that already have an element are updated. A failure stops the
                    // loop, so later searches are left unsaved.
                    getHiddenFolder().updateHiddenElement(elementName, callback.toXML(), ProgressListener.EMPTY);
                }else {
                    callback.cancel();
                }
            }
        } catch (DatabaseServiceException e) {
            ErrorReporter.report("Failed to save resumable search, some results will be duplicated later", e);
        }
    }

    public synchronized List<SequenceSearchRetrieveCallback> getSearches() {
        // Returns a copy so callers can iterate without holding this manager's lock.
        return new ArrayList<SequenceSearchRetrieveCallback>(callbackIds.keySet());
    }

    private final List<SearchListener> listeners = new ArrayList<SearchListener>();
    public void addListener(SearchListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    private void notifySearchAdded(SequenceSearchRetrieveCallback callback) {
        List<SearchListener> searchListeners;
        //copy to avoid concurrent modification
        synchronized (listeners) {
            searchListeners = new ArrayList<SearchListener>(listeners);
        }
        for (SearchListener listener : searchListeners) {
            listener.searchAdded(callback);
        }
    }
}
