/*
 * Runs a document operation on its own thread: run builds an OperationTask over this thread's
 * fields and calls its a method. A DocumentOperationException is shown in a message dialog on the
 * progress frame's window unless p.a() returns true. In both cases the progress frame is then set
 * to 1.0.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions;

import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

class OperationThread extends Thread {
    final ProgressFrame progressFrame;
    final Options options;
    final DatabaseAndProgramOptions$3 operationSource;

    OperationThread(DatabaseAndProgramOptions$3 source, String name, ProgressFrame frame, Options options) {
        super(name);
        operationSource = source;
        progressFrame = frame;
        this.options = options;
    }

    @Override
    public void run() {
        try {
            new OperationTask(this).a();
        } catch (DocumentOperationException e) {
            if (!p.a())
                Dialogs.showMessageDialog(e.getMessage(), "Operation Failed", progressFrame.getWindow(), Dialogs.DialogIcon.INFORMATION);
        }
        progressFrame.setProgress(1.0);
    }
}
