/*
 * Stores every hit that arrives while the search is neither stopped nor completed as a separate
 * result. This callback reports no hit bin indices and does not limit queries to one hit.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class BinningSequenceSearchRetrieveCallback extends NonFolderCreatingSequenceSearchRetrieveCallback {
    public BinningSequenceSearchRetrieveCallback(WritableDatabaseService resultsFolder, List<String> queryNames, SequenceSelectionWithDocuments options, DatabaseService service, SearchJobRegistry registry, DocumentOperation.OperationCallback callback) throws DocumentOperationException {
        super(resultsFolder, queryNames, options, service, registry, callback);
    }

    @Override
    protected void _add(AnnotatedPluginDocument sequence, Map<String, Object> properties) {
        // Each hit opens a new result with beginResult before addResultDocument records and stores
        // it. Hits arriving after stop or completion are dropped without any error.
        if(!stopped.get() && !completed.get()) {
            beginResult();
            addResultDocument(sequence, properties);
        }
    }

    @Override
    protected List<Integer> getHitBinIndices() {
        return Collections.emptyList();
    }

    @Override
    protected boolean isOneHitPerQuery() {
        return false;
    }
}
