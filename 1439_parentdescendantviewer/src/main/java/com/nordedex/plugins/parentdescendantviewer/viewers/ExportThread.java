/*
 * Runs the relations export on its own thread. It uses the operation and options chosen through
 * ExportListener and the document held by that listener's viewer. Progress is discarded through
 * the empty progress listener. An operation failure is reported in a message dialog, with the
 * reason appended only when the exception has a message.
 */
package com.nordedex.plugins.parentdescendantviewer.viewers;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import jebl.util.ProgressListener;

class ExportThread extends Thread {
    final DocumentOperation operation;
    final Options options;
    final ExportListener listener;

    ExportThread(ExportListener l, DocumentOperation o, Options opt) {
        listener = l;
        operation = o;
        options = opt;
    }

    @Override
    public void run() {
        try {
            operation.performOperation(ProgressListener.EMPTY, options, new AnnotatedPluginDocument[]{listener.viewer.getDocument()});
        } catch (DocumentOperationException e1) {
            Dialogs.showMessageDialog(
                    "Export Failed",
                    "Export failed." + (e1.getMessage() == null ? "" : " Reason: " + e1.getMessage())
            );
        }
    }
}
