/*
 * Retrieval callback that copies each received document into the clipboard database and keeps the
 * copies. Plain documents are wrapped as annotated documents first and then take the same path. A
 * copy failure is stored rather than thrown, and it surfaces only when getDocuments is called.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

class DocumentCollector extends RetrieveCallback {
    private WritableDatabaseService database = ClipboardAccess.getClipboardDatabase();
    private List<AnnotatedPluginDocument> documents = new ArrayList<>();
    /**
     * Holds only the latest failure, since each one overwrites the one before. Documents copied
     * after a failure are still collected.
     */
    private DatabaseServiceException error;

    DocumentCollector(ProgressListener progressListener) {
        super(progressListener);
    }

    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties)
    {
        _add(DocumentUtilities.createAnnotatedPluginDocument(document), searchResultProperties);
    }

    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties)
    {
        try {
            // The list keeps the stored copy, not the document passed in, with the search-result
            // properties attached. EMPTY means per-copy progress is not reported.
            documents.add(database.addDocumentCopyWithProperties(document, ProgressListener.EMPTY, searchResultProperties));
        } catch (DatabaseServiceException e) {
            this.error = e;
            e.printStackTrace();
        }
    }

    /**
     * Throws the stored failure even if some documents were copied. Otherwise it returns the live
     * list itself.
     */
    List<AnnotatedPluginDocument> getDocuments() throws DatabaseServiceException {
        if(error != null) {
            throw error;
        }
        return documents;
    }
}
