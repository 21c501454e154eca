/*
 * Wraps an OperationThread so that its b override calls performOperation on the source's
 * val$operation with the this$0 documents, the thread's progress frame and options.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

class OperationTask extends com.nordedex.geneious.common.operations.b.d {
    final OperationThread thread;

    OperationTask(OperationThread thread) {
        this.thread = thread;
    }

    @Override
    protected void b() throws DocumentOperationException {
        thread.operationSource.val$operation.performOperation(thread.operationSource.this$0.documents, thread.progressFrame, thread.options);
    }
}
