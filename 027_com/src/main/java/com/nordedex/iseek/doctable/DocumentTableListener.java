/*
 * Keeps a document table in step with document events: every add, change or removal asks the table
 * to re-copy, filter and sort soon.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.core.documents.DocumentChangeListener;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.DocumentWindows;

class DocumentTableListener implements DocumentChangeListener {
    final DocumentTable table;

    DocumentTableListener(DocumentTable table) {
        this.table = table;
    }

    @Override
    public void documentChanged(AnnotatedPluginDocument apd, boolean repopulateDocumentViewers) {
        table.startCopyFilterAndSortSoon();
    }

    @Override
    public void documentRemoved(final AnnotatedPluginDocument apd) {
        // Only removal goes through invokeNowOrLater. It also clears the viewers panel when that
        // panel shows the removed document, then schedules a document-window check.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                if(table.viewersPanel.isViewingDocument(apd)) {
                    table.viewersPanel.clear();
                }
                table.startCopyFilterAndSortSoon();
                DocumentWindows.scheduleDocumentCheck();
            }
        });
    }

    @Override
    public void documentAdded(AnnotatedPluginDocument apd) {
        table.startCopyFilterAndSortSoon();
    }
}
