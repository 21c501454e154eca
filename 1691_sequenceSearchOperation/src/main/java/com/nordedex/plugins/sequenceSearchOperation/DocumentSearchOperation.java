/*
 * Search task that stores each found document as a result as soon as it is reported. _add drops
 * documents once the task is stopped or failed. Otherwise it sends the document to the callback or
 * copies it into the results database, and only after that calls onResultAdded. The search option
 * counts as on unless it exists and is unchecked.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;

import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

public class DocumentSearchOperation extends BaseSearchOperation{
    public DocumentSearchOperation(WritableDatabaseService blastResultsService, List<String> databases,
                                   SequenceSelectionWithDocuments selection,
                                   DatabaseService remoteService,
                                   SearchContext searchContext,
                                   DocumentOperation.OperationCallback callback,
                                   Options.BooleanOption searchOption) throws DocumentOperationException{

        super(blastResultsService, databases, selection, remoteService, searchContext, callback, searchOption);
    }

    @Override
    protected void _add(AnnotatedPluginDocument doc, Map<String, Object> searchResultProperties) {
        // Checked first so that a document arriving after the search stopped or failed is neither
        // stored nor counted.
        if(stopped.get() || failed.get()) {
            return;
        }
        prepareResult(doc);
        if(operationCallback != null) {
            try {
                operationCallback.addDocument(doc,false, EMPTY);
            } catch (DocumentOperationException e) {
               throw new RuntimeDocumentOperationException(e);
            }
        }else {
            try {
                resultsService.addDocumentCopyWithProperties(doc, ProgressListener.EMPTY, searchResultProperties);
            } catch (DatabaseServiceException e) {
                // Returning here keeps onResultAdded from counting a document that was never
                // stored. A callback failure skips the count too, because it throws.
                handleError(e);
                return;
            }
        }
        onResultAdded();
    }

    @Override
    protected boolean usesSearchOption() {
        // A null option counts as enabled, whereas ResultlessSearchOperation treats a null option
        // as disabled.
        return searchOption == null || searchOption.getValue();
    }
}
