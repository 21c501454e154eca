/*
 * Runs a document operation on its own thread. The operation and the selected documents come from
 * the holder, and progress goes to the given frame. A DocumentOperationException is shown to the
 * user as a message dialog instead of escaping the thread.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

class SearchOperationThread extends Thread {
   final ProgressFrame progressFrame;
    final Options options;
    final SequenceSearchOptions$4 operationHolder;

    SearchOperationThread(SequenceSearchOptions$4 operationHolder, String qry, ProgressFrame progressFrame, Options options) {
        // The query string becomes the thread's name.
        super(qry);
        this.operationHolder = operationHolder;
        this.progressFrame = progressFrame;
        this.options = options;
    }

    @Override
    public void run() {
        try {
            operationHolder.val$operation.performOperation(operationHolder.this$0.selectedDocuments, progressFrame, options);
        } catch (DocumentOperationException e) {
            Dialogs.showMessageDialog(e.getMessage(), "Operation Failed", progressFrame.getWindow(), Dialogs.DialogIcon.INFORMATION);
        }
        // Progress is set to complete after a success and also after a reported
        // DocumentOperationException, so the frame ends finished in both cases.
        progressFrame.setProgress(1.0);
    }
}
