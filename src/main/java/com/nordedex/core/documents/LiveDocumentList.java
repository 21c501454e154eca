package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

import org.virion.jam.util.SimpleListener;

/**
 * This interface provides access to a document list which is not populated immediately.  Listeners
 * will be able to determine when the list has been populated.
 */
public interface LiveDocumentList extends DocumentList {

    /**
     * Gets that status of this list
     * @return the status of this list.  One of {@link Status}
     */
    public Status getStatus();

    /**
     * This method should populate the contents of the document list. It may take a long time.
     * <br>
     * Once finished populating the document list, the status should be set to {@link Status#POPULATED}.
     * If any errors occurred getting the document list, populateList should rethrow these exceptions (for example as a <code>DocumentRetrieverException</code>)
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException
     *                         if an error occurs getting the list contents.
     */
    public void populateList() throws DatabaseServiceException;

    /**
     * Calling this method will request that {@link #populateList} should return as soon as possible.
     * However code should not rely solely on this request for cancellation especially if the thread
     * that calls {@link #populateList} blocks on an I/O call.
     */
    public void interrupt();

    /**
     * Gets an estimate of the size of document list which will be returned.
     * Returns -1 if unknown. This is not meant to be exact but is an estimate.
     * @return the estimated size of the document list that was populated
     */
    public long getPredictedPopulatedSize();

    /**
     * Gets an estimate of the time it will take to populate the document list.
     * Will return -1 if unknown, is not meant to be an exact value, just an estimation.
     * @return  the predicted remaining time in milliseconds
     */
    public long getPredictedTimeToPopulate();

    /**
     * Add a listener to be notified whenever this list has been loaded.  If this methods is called after this
     * document list has been loaded, the listener must be notified immediately.  The given listener should still
     * remain registered until {@link #removeCompletionListener(org.virion.jam.util.SimpleListener)} is called.
     *
     * @param listener the SimpleListener to notify
     */
    public void addCompletionListener(SimpleListener listener);

    /**
     * Remove a complete listener previously added by {@link #addCompletionListener(org.virion.jam.util.SimpleListener)}
     *
     * @param listener the listener to remove
     */
    public void removeCompletionListener(SimpleListener listener);

    /**
     * Get an additional status messages indicating additional items of interest about the DocumentList and its status.
     * @return an additional status message
     */
    public String getAdditionalStatusMessage();
}
