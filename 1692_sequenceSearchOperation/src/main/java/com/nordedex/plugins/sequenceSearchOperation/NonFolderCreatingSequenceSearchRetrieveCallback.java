/*
 * Shared base for search callbacks whose isCreatingFolders returns false: each hit is recorded and
 * stored directly. The folder-view and property-field calls only advance to the next query.
 * Subclasses decide, through isOneHitPerQuery and their own _add, how hits map to queries.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;

import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

/**
 * Base class for {@link com.nordedex.plugins.sequenceSearchOperation.SequenceSearchRetrieveCallback}s that do not
 * create folders
 */
public abstract class NonFolderCreatingSequenceSearchRetrieveCallback extends SequenceSearchRetrieveCallback {

    public NonFolderCreatingSequenceSearchRetrieveCallback(WritableDatabaseService resultsFolder, List<String> queryNames, SequenceSelectionWithDocuments options, DatabaseService service, SearchJobRegistry registry, DocumentOperation.OperationCallback callback) throws DocumentOperationException {
        super(resultsFolder, queryNames, options, service, registry, callback);
    }

    @Override
    protected abstract boolean isOneHitPerQuery();

    @Override
    protected boolean isCreatingFolders()
    {
        return false;
    }

    /**
     * recordResult runs before storage, so a hit is recorded even if the later store fails. With a
     * results folder, the document is added there and a checked failure is rethrown unchecked.
     * Without one, it is copied into the searched database service with its properties, and
     * service errors go to handleServiceException instead of propagating.
     */
    protected void addResultDocument(AnnotatedPluginDocument sequence, Map<String,Object> properties) {
        recordResult(sequence);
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
                handleServiceException(e);
            }
        }
    }

    @Override
    public void setPropertyFields(List<DocumentField> propertyFields, DocumentField linkField) {
        setFolderViewDocument(null);
    }

    @Override
    public void setFolderViewDocument(AnnotatedPluginDocument folderView) {
        // After completion or cancellation the call returns at once, without checking or advancing
        // the processed count.
        if(completed.get() || isCanceled()) {
            return;
        }
        // One call per query is allowed. For example, with 3 queries the fourth call finds a
        // processed count of 3 and throws IllegalStateException.
        if(getProcessedCount() >= queries.size()) {
            throw new IllegalStateException("setFolderView and setPropertyFields can only be called once for each query. query count="+ queries.size());
        }
        finishCurrentQuery();
    }
}
