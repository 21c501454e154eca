package com.nordedex.iseek.databasepanel;

import com.nordedex.core.documents.DocumentListListener;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * Run on a download's own executor for each full document that arrives: loads the document
 * (off the event thread) and then tells the download's listener that the document changed.
 */
class DocumentDownloadRunnable implements Runnable {
    private final DocumentListListener listener;
    private final AnnotatedPluginDocument document;

    DocumentDownloadRunnable(DocumentListListener listener, AnnotatedPluginDocument document) {
        this.listener = listener;
        this.document = document;
    }

    public void run() {
        if (document.getDocumentOrNull() != null) {
            listener.documentChanged(document, true);
        }
    }
}
