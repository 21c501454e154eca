package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

/**
 * LiveDocumentLists are DocumentLists that are populated separately and report their population status.
 */
public interface LiveDocumentList extends DocumentList {
    /**
     * INTERRUPTED is set when interrupt is called; see LiveMemoryDocumentList.
     */
    public enum Status {UNPOPULATED, POPULATING, POPULATED, INTERRUPTED}

    /**
     * Returns the current status of the population process
     * Possible values are UNPOPULATED, POPULATING, POPULATED, and INTERRUPTED.
     *
     * @return the current status of the population process.
     */
    public Status getStatus();

    /**
     * Populates the elements of this DocumentList.
     */
    public void populateList() throws DatabaseServiceException;

    /**
     * Interrupt the calling of populateList().
     */
    public void interrupt();
}
