/*
 * Declares a capability a document list can offer: testing whether a given writable database can
 * accept it, and then transferring the listed documents there with progress reporting.
 */
package com.nordedex.core.repository;

import com.nordedex.core.documents.DocumentList;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DocumentRetrieverException;

import jebl.util.ProgressListener;

/**
 * Used to indicate a DocumentList is transfered to a particular database
 */
public interface TransferableDocumentList {

    boolean canTransferTo(WritableDatabaseService database);

    /**
     * Problems during the transfer are reported as DocumentRetrieverException, and progress goes
     * to the supplied listener.
     */
    void transferDocuments(DocumentList documents, WritableDatabaseService toDatabase, ProgressListener progressListener) throws DocumentRetrieverException;
}
