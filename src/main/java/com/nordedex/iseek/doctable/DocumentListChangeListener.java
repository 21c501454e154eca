package com.nordedex.iseek.doctable;

import com.nordedex.core.documents.DocumentListListener;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * Watches the table's document list and asks the table to copy, filter and sort its documents
 * again when a document changes or is removed.
 */
class DocumentListChangeListener implements DocumentListListener {
    DocumentListChangeListener(DocumentTable table) {
        this.table = table;
    }

    public void documentChanged(AnnotatedPluginDocument document, boolean savedDocumentChanged) {
        table.startCopyFilterAndSortSoon();
    }

    public void documentRemoved(AnnotatedPluginDocument document) {
        table.startCopyFilterAndSortSoon();
    }

    final DocumentTable table;
}
