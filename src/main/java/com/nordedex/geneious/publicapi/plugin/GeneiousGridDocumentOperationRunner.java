package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import jebl.util.ProgressListener;

/**
 * Runs a {@link GeneiousGridDocumentOperation} with the options from its getOptions. Local runs call
 * the operation's runLocally; no remote grid service is available in this build, so a remote run
 * fails with a DocumentOperationException.
 */
final class GeneiousGridDocumentOperationRunner {
    private GeneiousGridDocumentOperationRunner() {
    }

    static void runJob(GeneiousGridDocumentOperation operation, AnnotatedPluginDocument[] documents, ProgressListener progress,
                       Options gridOptions, SequenceSelection selection, DocumentOperation.OperationCallback callback) throws DocumentOperationException {
        if (GeneiousGridDocumentOperation.isRemoteRun(gridOptions)) {
            throw new DocumentOperationException("Running " + operation.getProgramName() + " on a remote service is not available");
        }
        operation.runLocally(documents, progress, GeneiousGridDocumentOperation.getProgramOptions(gridOptions), gridOptions, null, callback);
    }
}
