package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

/**
 * Gets the options of the alignment operation for the documents, for the options dialog.
 */
class AlignmentOptionsLoader {
    private final AlignmentOptionsDialogRunner runner;

    AlignmentOptionsLoader(AlignmentOptionsDialogRunner runner) {
        this.runner = runner;
    }

    /**
     * Puts the options into the runner's reference.
     *
     * @throws DocumentOperationException if the options cannot be made for the documents
     */
    @SuppressWarnings("unchecked")
    void execute() throws DocumentOperationException {
        runner.reference.set(runner.operation.getOptions(runner.documents));
    }
}
