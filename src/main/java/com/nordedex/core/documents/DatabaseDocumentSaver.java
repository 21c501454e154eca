/*
 * Saves an annotated document list into a writable database service with progress reporting;
 * accepts tells whether a given service is handled.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

import jebl.util.ProgressListener;

public interface DatabaseDocumentSaver {
    public void save(AnnotatedDocumentList documents, WritableDatabaseService service, ProgressListener progressListener) throws DatabaseServiceException;
    public boolean accepts(WritableDatabaseService service);
}
