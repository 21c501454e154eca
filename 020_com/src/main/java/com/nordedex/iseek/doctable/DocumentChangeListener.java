/*
 * Keeps a document table in step with document events. Each handler moves to the event thread
 * through ThreadUtilities. It then rebuilds the table model soon or just repaints, depending on
 * what the table's format says about the document. A removal also clears the viewers panel if it
 * shows that document, and schedules a registry check of viewed documents.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentListener;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.DocumentFrameRegistry;
import com.nordedex.utilities.CallSoon;

class DocumentChangeListener implements AnnotatedDocumentListener {
    DocumentChangeListener(DocumentTable table) {
        this.table = table;
    }

    public void documentChanged(final AnnotatedPluginDocument doc, boolean isOnlyUnreadChange) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                if(table.format.requiresRecreate((AnnotatedDocument)doc)) {
                    table.recreateModelSoon();
                } else {
                    table.repaint();
                }
            }
        });
        // The potential unread-change work is scheduled 500 ms ahead on every change event,
        // outside the event-thread block.
        CallSoon.schedule(table.potentialUnreadChangeRunnable, 500L, true);
    }

    public void onAnnotatedDocument(final AnnotatedPluginDocument doc) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                if(table.viewersPanel.isViewingDocument(doc)) {
                    table.viewersPanel.clear();
                }
                // A removal never just repaints: the model is rebuilt only when the format asks
                // for it, and otherwise nothing is redrawn here.
                if(table.format.requiresRecreateOnRemoval((AnnotatedDocument)doc)) {
                    table.recreateModelSoon();
                }
                DocumentFrameRegistry.scheduleViewedDocumentsCheck();
            }
        });
    }

    final DocumentTable table;
}
