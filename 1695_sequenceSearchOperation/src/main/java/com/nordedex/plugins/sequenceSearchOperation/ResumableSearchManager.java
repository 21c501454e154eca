/*
 * Stores running sequence searches as hidden XML elements in one hidden database folder, and on
 * startup rebuilds each stored search and restarts it on its own thread. The callbackNames map
 * links each known callback to the name of its stored element, or to null for a search that runs
 * but is not stored. Callbacks are saved with saveSearch as they progress and dropped with
 * removeSearch when done. confirmExit warns about the null-named searches, and saveAllSearches
 * writes the final state of the stored ones and cancels the rest.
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

/**
 * Saves provided searches to the database until they complete, along with enough information to resume them after a
 * crash.
 */
public class ResumableSearchManager {
    /**
     * Hidden folder that holds one XML element per saved search. The element names the database
     * assigns are the values kept in callbackNames.
     */
    private final WritableDatabaseService searchFolder;

    /**
     * Maps each callback to its element name, or to null once it is marked non-resumable. A
     * callback absent from the map has never been saved. saveSearch, removeSearch and
     * markNonResumable hold the manager's lock; resumeSavedSearches, confirmExit and
     * saveAllSearches use the map without it.
     */
    @SuppressWarnings({"FieldAccessedSynchronizedAndUnsynchronized"})
    private final Map<SequenceSearchRetrieveCallback, String> callbackNames = new HashMap<SequenceSearchRetrieveCallback, String>();
    private final ServiceLookup serviceLookup;

    /**
     * Throws if the hidden "sequenceSearches" folder cannot be obtained from the root folder.
     */
    public ResumableSearchManager(WritableDatabaseService rootFolder, ServiceLookup serviceLookup) throws DatabaseServiceException, XMLSerializationException {
        this.serviceLookup = serviceLookup;
        searchFolder = rootFolder.getHiddenFolder("sequenceSearches", true);
    }

    /**
     * Deserializes every stored element into a callback. An element that fails to deserialize is
     * reported to the user and skipped, and the rest still resume.
     */
    public void resumeSavedSearches() throws DatabaseServiceException {
        Iterable<String> elementNames = searchFolder.getHiddenElementNames();
        for (String elementName : elementNames) {
            Element element = searchFolder.getHiddenElement(elementName, ProgressListener.EMPTY);
            final SequenceSearchRetrieveCallback callback;
            try {
                callback = new SequenceSearchRetrieveCallback(element, this, serviceLookup);
            } catch (XMLSerializationException e) {
                reportResumeFailure(elementName, e);
                continue;
            }
            // The callback is registered under its existing element name before its thread starts.
            // Saves from the resumed search then update that element instead of adding a
            // duplicate.
            callbackNames.put(callback, elementName);
            Thread resumeThread = new Thread("resume search " + elementName) {
                @Override
                public void run() {
                    callback.resumeSearch();
                }
            };
            // Each resumed search gets its own minimum-priority thread, so several can restart at
            // once without outranking other threads.
            resumeThread.setPriority(Thread.MIN_PRIORITY);
            resumeThread.start();
        }
    }

    /**
     * Only the "Cancel Search" choice deletes the stored element. Any other result, including a
     * null one, keeps the element, so the next resumeSavedSearches call tries it again.
     */
    private void reportResumeFailure(String elementName, XMLSerializationException cause) throws DatabaseServiceException {
        String message = "An unfinished sequence search could not be resumed: " + cause.getMessage();
        String cancelOption = "Cancel Search";
        String selected = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{cancelOption, "Try Again Later"}, "Failed to Resume Search", null, Dialogs.DialogIcon.INFORMATION), message);
        if (cancelOption.equals(selected)) {
            searchFolder.removeHiddenElement(elementName);
        }
    }

    /**
     * The first save adds a new element and records the name the database returns; later saves
     * overwrite that element. A callback mapped to null takes the add branch, so saving it creates
     * a new element and replaces its null entry with that element's name. A database failure is
     * shown to the user and the search carries on.
     */
    public synchronized void saveSearch(SequenceSearchRetrieveCallback searchResults) {
        String elementName = callbackNames.get(searchResults);
        try {
            if (elementName != null) {
                searchFolder.updateHiddenElement(elementName, searchResults.toXML(), ProgressListener.EMPTY);
            } else {
                elementName = searchFolder.addHiddenElement(searchResults.toXML(), ProgressListener.EMPTY);
                callbackNames.put(searchResults, elementName);
            }
        } catch (DatabaseServiceException e) {
            ErrorUtilities.displayExceptionMessage("Failed to save resumable search, search cannot be resumed", e);
        }
    }

    /**
     * The mapping is removed first. A stored element is deleted only when a name was recorded, so
     * never-saved or null-named callbacks just leave the map. If the delete fails, the element
     * stays in the folder and will be resumed by resumeSavedSearches.
     */
    public synchronized void removeSearch(SequenceSearchRetrieveCallback searchResults) {
        String elementName = callbackNames.remove(searchResults);
        if (elementName != null) {
            try {
                searchFolder.removeHiddenElement(elementName);
            } catch (DatabaseServiceException e) {
                ErrorUtilities.displayExceptionMessage("Failed to remove resumable search", e);
            }
        }
    }

    /**
     * The null value is what confirmExit lists and what saveAllSearches cancels. No stored element
     * is deleted here.
     */
    public synchronized void markNonResumable(SequenceSearchRetrieveCallback searchResults) {
        callbackNames.put(searchResults, null);
    }

    /**
     * Returns true with no dialog when the map is empty or every entry has an element name.
     * Otherwise it returns true only if the user picks Exit or Quit. For example, with one saved
     * search and one marked non-resumable, only the second is named in the dialog.
     */
    public boolean confirmExit() {
        if (callbackNames.isEmpty()) {
            return true;
        }
        boolean hasUnresumables = false;
        StringBuilder searchesList = new StringBuilder("The following non-resumable searches are still running:\n\n");
        for (Map.Entry<SequenceSearchRetrieveCallback, String> searchResultsAndName : callbackNames.entrySet()) {
            if (searchResultsAndName.getValue() == null) {   // Un-resumable
                hasUnresumables = true;
                searchesList.append(searchResultsAndName.getKey().getName()).append("\n");
            }
        }
        if (!hasUnresumables) {
            return true;
        }
        // Uses "exit" on Windows and "quit" on other systems, both in the message and on the
        // button.
        String quitAction = (SystemUtilities.isWindows() ? "exit " : "quit ");
        searchesList.append("\nIf you ").append(quitAction).append(Geneious.getName()).append(", these searches will be cancelled and cannot be resumed.");
        String okButton = SystemUtilities.isWindows() ? "Exit" : "Quit";
        String selected = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{okButton, "Cancel"}, "Searches Running"), searchesList.toString());
        return (okButton.equals(selected));
    }

    /**
     * For each stored search, stopSavingResults is called before its XML is written to its
     * element. Null-named searches are cancelled instead. The first database failure ends the
     * loop, so later entries are neither written nor cancelled.
     */
    public void saveAllSearches() {
        try {
            for (Map.Entry<SequenceSearchRetrieveCallback, String> searchResultsAndName : callbackNames.entrySet()) {
                String elementName = searchResultsAndName.getValue();
                SequenceSearchRetrieveCallback callback = searchResultsAndName.getKey();
                if (elementName != null) {
                    callback.stopSavingResults();
                    searchFolder.updateHiddenElement(elementName, callback.toXML(), ProgressListener.EMPTY);
                } else {
                    callback.cancelSearch();
                }
            }
        } catch (DatabaseServiceException e) {
            ErrorUtilities.displayExceptionMessage("Failed to save resumable search, some results will be duplicated later", e);
        }

    }

}
