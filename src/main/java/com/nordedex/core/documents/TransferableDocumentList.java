/*
 * Pairs supportsMovingTo, which says whether a WritableDatabaseService is an accepted target, with
 * moveDocuments, which takes a list, a target and a progress listener.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

import jebl.util.ProgressListener;

public interface TransferableDocumentList {
    boolean supportsMovingTo(WritableDatabaseService service);

    void moveDocuments(DocumentList documentList, WritableDatabaseService service, ProgressListener progressListener) throws DatabaseServiceException;
}
