/*
 * Runs a prepared document operation on the viewer's current document in its own thread. It
 * reports no progress, and it shows a failure dialog when the operation throws
 * DocumentOperationException.
 */
package com.nordedex.plugins.parentdescendantviewer.viewers;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import jebl.util.ProgressListener;

class ExportThread extends Thread {
    /**
     * Fields are final and set once in the constructor, so a thread always runs the operation and
     * options chosen when it was created.
     */
    final DocumentOperation operation;
    final Options options;
    final ParentDescendantViewer viewer;

    ExportThread(ParentDescendantViewer viewer, DocumentOperation operation, Options options) {
        this.viewer = viewer;
        this.operation = operation;
        this.options = options;
    }

    @Override
    public void run() {
        try {
            // ProgressListener.EMPTY discards progress updates. The document is read from the
            // viewer when the thread runs, not when the thread is built.
            operation.performOperation(ProgressListener.EMPTY,options, new AnnotatedPluginDocument[]{viewer.getDocument()});
        } catch (DocumentOperationException e) {
            Dialogs.showMessageDialog("Export Failed", "Export failed." + (
                    e.getMessage() == null ? "" : " Reason: " + e.getMessage()));
        }
    }

}
