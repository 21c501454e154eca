package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

import org.virion.jam.util.SimpleListener;

/**
 * Interface for a kind of {@link DocumentList} that grows dynamically and may take some time to populate.  An example
 * of an implementation is {@link LiveMemoryDocumentList}.
 */
public interface LiveDocumentList extends DocumentList {
    /**
     * The status a list reports as it is populated or stopped.
     */
    public enum Status {
        UNPOPULATED,
        POPULATING,
        POPULATED,
        INTERRUPTED
    }
    Status getStatus();

    /**
     * Populates the list.
     */
    void populateList() throws DatabaseServiceException;

    /**
     * Asks the list to stop populating.
     */
    public void interrupt();

    /**
     * Returns a predicted size, used to let the user know how long populating will take.
     *
     * @return -1 if the predicted size is unknown.
     */
    long getPredictedPopulatedSize();

    /**
     * Returns the predicted time this list will take to populate from start to finish.
     */
    long getPredictedTimeToPopulate();

    /**
     * @param listener Will be triggered once the document list has been populated.
     */
    void addCompletionListener(SimpleListener listener);

    void removeCompletionListener(SimpleListener listener);
}
