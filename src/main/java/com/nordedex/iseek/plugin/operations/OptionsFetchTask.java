/*
 * Background task that asks the owner's operation for options on the owner's documents and stores
 * the result in the owner's optionsReference; a DocumentOperationException from getOptions
 * propagates out of execute.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.common.operations.OperationTasks;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

class OptionsFetchTask extends OperationTasks.BackgroundTask {
    final AlignmentOptionsRunnable owner;

    OptionsFetchTask(AlignmentOptionsRunnable o) {
        owner = o;
    }

    protected void execute() throws DocumentOperationException {
        owner.optionsReference.set(owner.operation.getOptions(owner.documents));
    }
}
