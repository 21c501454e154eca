package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

/**
 * A document list that fills itself (for example from a database search) when populated, and can
 * be interrupted while doing so. How far populating has got is a {@link DocumentList.Status}.
 */
public interface PopulatableList extends DocumentList {

    /**
     * Fills the list; blocks until done or interrupted.
     */
    void populate() throws DatabaseServiceException;

    /**
     * Asks a running {@link #populate()} to stop.
     */
    void interrupt();

    /**
     * @return true once {@link #interrupt()} has been called
     */
    boolean isCancelled();

    /**
     * @return the message to show once populating has finished, or null
     */
    String getFinalStatus();

    /**
     * @return whether populating finished successfully
     */
    boolean isFinalSuccess();
}
