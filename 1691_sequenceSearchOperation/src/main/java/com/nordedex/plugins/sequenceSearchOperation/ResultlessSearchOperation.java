/*
 * Search task that reports findings without keeping result indexes. Each accepted document is
 * first signalled through onResultFound and then stored through addResultDocument, and
 * getResultIndexes is always empty.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ResultlessSearchOperation extends BaseSearchOperation{

    public ResultlessSearchOperation(WritableDatabaseService localService, List<String> databases,
                              SequenceSelectionWithDocuments selection,
                              DatabaseService remoteService, final SearchContext searchContext,
                              DocumentOperation.OperationCallback callback, Options.BooleanOption searchOption) throws DocumentOperationException {
        super(localService, databases, selection, remoteService, searchContext, callback,searchOption);
    }

    @Override
    protected void _add(AnnotatedPluginDocument doc, Map<String, Object> searchResultProperties) {
        if(stopped.get() || failed.get()) {
            return;
        }
        // onResultFound runs before the store attempt, so a document whose copy fails is still
        // counted as found.
        onResultFound();
        addResultDocument(doc, searchResultProperties);
    }

    @Override
    protected List<Integer> getResultIndexes() {
        // An empty list rather than null, so callers can iterate the result without a null check.
        return Collections.emptyList();
    }

    @Override
    protected boolean usesSearchOption() {
        // The option must exist and be checked; with a null option the search option is not used.
        return searchOption != null && searchOption.getValue();
    }
    
}
