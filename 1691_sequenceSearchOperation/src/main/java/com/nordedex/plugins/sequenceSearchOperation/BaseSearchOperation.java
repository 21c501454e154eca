/*
 * Base for search tasks whose result documents are handed on one at a time instead of being added
 * directly. Each document goes to the operation callback when one exists, or otherwise is copied
 * into the results database with its metadata. Subclasses supply _add and decide whether the
 * search option applies. Property-field and folder-view notifications both end in
 * setFolderViewDocument, which starts the next query until every query has had its turn.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;

import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

public abstract class BaseSearchOperation extends SearchTask{
    public BaseSearchOperation(WritableDatabaseService localService,
                               List<String> databases, SequenceSelectionWithDocuments selection,
                               DatabaseService remoteService,
                               SearchContext searchContext,
                               DocumentOperation.OperationCallback callback,
                               Options.BooleanOption searchOption) throws DocumentOperationException {
        super(localService, databases, selection, remoteService, searchContext, callback, searchOption);
    }

    @Override
    protected boolean isDirectAdd() {
        return false;
    }

    /**
     * prepareResult runs first on both paths. A callback failure is rethrown unchecked. A database
     * failure goes to handleError and is not rethrown, so a caller cannot tell from this method
     * alone whether the copy was stored.
     */
    protected void addResultDocument(AnnotatedPluginDocument doc, Map<String, Object> metadata) {
        prepareResult(doc);
        if(operationCallback != null) {
            try {
                operationCallback.addDocument(doc,false, EMPTY);
            } catch (DocumentOperationException e) {
                throw new RuntimeDocumentOperationException(e);
            }
        } else {
            try {
                resultsService.addDocumentCopyWithProperties(doc, ProgressListener.EMPTY, metadata);
            } catch (DatabaseServiceException e) {
                handleError(e);
            }
        }
    }

    @Override
    public void setPropertyFields(List<DocumentField> searchResultProperties,DocumentField defaultSortingField) {
        setFolderViewDocument(null);
    }

    @Override
    public void setFolderViewDocument(AnnotatedPluginDocument results) {
        // A failed or canceled task ignores the notification, so no further query starts.
        if (failed.get() || isCanceled()) {
            return;
        }
        // Each query may signal completion only once. With three queries and three already
        // completed, a further call throws instead of starting a query past the end.
        if (getCompletedQueryCount() >= queries.size()) {
            throw new IllegalStateException("setFolderView and setPropertyFields can only be called once for each query. query count=" + queries.size());
        }
        startNextQuery();
    }

    @Override
    protected abstract boolean usesSearchOption();
}
