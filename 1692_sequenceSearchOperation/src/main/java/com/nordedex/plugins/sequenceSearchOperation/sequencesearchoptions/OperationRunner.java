/*
 * Task body that performs the action's operation on the selector's documents, using the thread's
 * progress frame and options.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

class OperationRunner extends com.nordedex.geneious.common.operations.tasks.OperationTask {
    final OperationThread thread;

    OperationRunner(OperationThread thread) {
        this.thread = thread;
    }

    protected void run() throws DocumentOperationException {
        thread.action.operation.performOperation(thread.action.databaseSelector.documents, thread.progressFrame, thread.options);
    }
}
