/*
 * Background thread that runs one menu action's operation through OperationRunner and reports a
 * failure to the user.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

class OperationThread extends Thread {
    final ProgressFrame progressFrame;
    final Options options;
    final DatabaseSelector.OperationAction action;

    OperationThread(DatabaseSelector.OperationAction action, String name, ProgressFrame progressFrame, Options options) {
        super(name);
        this.action = action;
        this.progressFrame = progressFrame;
        this.options = options;
    }

    public void run() {
        try {
            // A DocumentOperationException is shown as an information dialog over the progress
            // window, unless dialogs are suppressed.
            new OperationRunner(this).execute();
        } catch (DocumentOperationException e1) {
            if (!com.nordedex.geneious.common.privateapi.PrivateApiUtilities.isDialogSuppressed()) {
                Dialogs.showMessageDialog(e1.getMessage(), "Operation Failed", progressFrame.getWindow(), Dialogs.DialogIcon.INFORMATION);
            }
        }
        // Reached after success or a handled DocumentOperationException; any other exception ends
        // the thread before this line.
        progressFrame.setProgress(1);
    }
}
