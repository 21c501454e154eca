/*
 * Keeps running sequence searches stored in a hidden database folder so they can be resumed later.
 * The searchIds map ties each callback to the id of its saved XML element, or to null when the
 * search is registered but not yet saved. saveSearch, removeSearch and registerSearch keep the map
 * and the folder in step under the object's lock. At startup resumeSearches rebuilds a callback
 * from each stored element and resumes it on a low-priority thread. On exit, confirmExit and
 * saveAndCancelSearches decide which searches are lost and which are stored.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.HashMap;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class SearchResumeStore {

    /**
     * A null value marks a search that is registered but has no stored element, which confirmExit
     * treats as non-resumable.
     */
    private final Map<SequenceSearchRetrieveCallback, String> searchIds = new HashMap<SequenceSearchRetrieveCallback, String>();
    private final WritableDatabaseService hiddenFolder;
    private final ServiceLookup serviceLookup;

    public SearchResumeStore(WritableDatabaseService serviceFolder, ServiceLookup serviceLookup) throws DatabaseServiceException, XMLSerializationException {
        this.serviceLookup = serviceLookup;
        // All stored searches live as elements of the hidden folder named sequenceSearches.
        hiddenFolder = serviceFolder.getHiddenFolder("sequenceSearches", true);
    }

    public void resumeSearches() throws DatabaseServiceException, XMLSerializationException {

        for(final String searchId : hiddenFolder.getHiddenElementNames()) {
            final Element searchXml = hiddenFolder.getHiddenElement(searchId, ProgressListener.EMPTY);
            final SequenceSearchRetrieveCallback callback = new SequenceSearchRetrieveCallback(searchXml, this, serviceLookup);
            // The callback is mapped to its existing element id before its thread starts, so a
            // later saveSearch updates this element instead of adding a second one.
            searchIds.put(callback, searchId);
            Thread resumeThread = new Thread("resume search "+searchId) {
                @Override
                public void run() {
                    callback.resumeSearch();
                }
            };
            // Each resumed search runs on its own minimum-priority thread, so this loop returns
            // without waiting for any search to finish.
            resumeThread.setPriority(Thread.MIN_PRIORITY);
            resumeThread.start();
        }
    }

    public synchronized void saveSearch(SequenceSearchRetrieveCallback callback) {
        String currentId = searchIds.get(callback);
        try {
            // A known id means the element already exists and is overwritten. Otherwise a new
            // element is added and its returned id is recorded, which makes the search resumable.
            if(currentId != null) {
                hiddenFolder.updateHiddenElement(currentId, callback.toXML(), ProgressListener.EMPTY);
            }
            else {
                currentId = hiddenFolder.addHiddenElement(callback.toXML(), ProgressListener.EMPTY);
                searchIds.put(callback, currentId);
            }
        } catch (DatabaseServiceException e) {
            ErrorUtilities.displayExceptionMessage("Failed to save resumable search, search cannot be resumed", e);
        }
    }

    public synchronized void removeSearch(SequenceSearchRetrieveCallback callback) {
        // Removing from the map first means a search with a null id, one that was never saved,
        // leaves the folder untouched.
        String removedId = searchIds.remove(callback);
        if(removedId != null) {
            try {
                hiddenFolder.removeHiddenElement(removedId);
            } catch (DatabaseServiceException e) {
                ErrorUtilities.displayExceptionMessage("Failed to remove resumable search", e);
            }
        }
    }

     public synchronized void registerSearch(SequenceSearchRetrieveCallback callback) {
        // Recording null marks the search as running but not resumable until saveSearch stores it.
        searchIds.put(callback, null);
    }

    /**
     * Warns the user about running searches that have no saved id and so cannot be resumed.
     * @return true if there are no such searches or the user chose to exit anyway
     */
    public boolean confirmExit() {
        if(searchIds.isEmpty()) {
            return true;
        }
        boolean showDialog = false;
        StringBuilder message = new StringBuilder("The following non-resumable searches are still running:\n\n");
        // Only entries with a null id are listed, because saved searches can be resumed later and
        // need no warning.
        for (Map.Entry<SequenceSearchRetrieveCallback, String> entry : searchIds.entrySet()) {
            if(entry.getValue() == null) {
                showDialog = true;
                message.append(entry.getKey().getName()).append("\n");
            }
        }
        if(!showDialog) {
            return true;
        }
        String exitText = SystemUtilities.isWindows() ? "exit " : "quit ";
        message.append("\nIf you ").append(exitText).append(Geneious.getName()).append(", these searches will be cancelled and cannot be resumed.");
        String quit = SystemUtilities.isWindows() ? "Exit" : "Quit";
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] {quit, "Cancel"}, "Searches Running");
        Object result = Dialogs.showDialog(options, message.toString());
        // Any result other than the Exit or Quit button, including Cancel, returns false and keeps
        // the application open.
        return quit.equals(result);
    }

    /**
     * Searches without an id get cancelled; the others stop saving results and have their saved state updated.
     */
    public void saveAndCancelSearches() {
        try {
            // The try wraps the whole loop, so the first DatabaseServiceException ends it and the
            // remaining searches are neither updated nor cancelled.
            for (Map.Entry<SequenceSearchRetrieveCallback, String> entry : searchIds.entrySet()) {
                String id = entry.getValue();
                SequenceSearchRetrieveCallback callback = entry.getKey();
                if(id != null) {
                    // Stored searches stop saving results and have their element rewritten from
                    // the callback's current XML, which resumeSearches reads back later.
                    callback.stopSavingResults();
                    hiddenFolder.updateHiddenElement(id, callback.toXML(), ProgressListener.EMPTY);
                }
                else {
                    callback.cancelSearch();
                }
            }
        } catch (DatabaseServiceException e) {
            ErrorUtilities.displayExceptionMessage("Failed to save resumable search, some results will be duplicated later", e);
        }
    }
}
