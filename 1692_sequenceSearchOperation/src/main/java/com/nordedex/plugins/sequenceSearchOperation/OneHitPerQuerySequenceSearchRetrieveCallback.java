/*
 * Used when at most one hit per query is wanted. Each accepted hit is recorded, stored, and then
 * ends its query at once through onQueryFinished.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;

import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

public class OneHitPerQuerySequenceSearchRetrieveCallback extends NonFolderCreatingSequenceSearchRetrieveCallback {
    public OneHitPerQuerySequenceSearchRetrieveCallback(WritableDatabaseService resultsFolder, List<String> queryNames, SequenceSelectionWithDocuments options, DatabaseService service, SearchJobRegistry registry, DocumentOperation.OperationCallback callback) throws DocumentOperationException {
        super(resultsFolder, queryNames, options, service, registry, callback);
    }

    @Override
    protected void _add(AnnotatedPluginDocument sequence, Map<String, Object> properties) {
        // Hits arriving after stop or completion are ignored and do not finish any query.
        if(stopped.get() || completed.get()) {
            return;
        }
        recordResult(sequence);

        // Storage follows the base class's addResultDocument: the results folder when one was
        // given, otherwise a copy with properties in the searched service.
        if (resultsFolder != null) {
            try {
                resultsFolder.addDocument(sequence, false, EMPTY);
            } catch (DocumentOperationException e) {
                throw new RuntimeDocumentOperationException(e);
            }
        } else {
            try {
                databaseService.addDocumentCopyWithProperties(sequence, ProgressListener.EMPTY, properties);
            } catch (DatabaseServiceException e) {
                // On a service error the query is not finished here: handleServiceException
                // receives the exception and the method returns early.
                handleServiceException(e);
                return;
            }
        }
        // This is reached only after a successful store, so each stored hit ends exactly one
        // query.
        onQueryFinished();
    }

    @Override
    protected boolean isOneHitPerQuery() {
        return true;
    }
}
