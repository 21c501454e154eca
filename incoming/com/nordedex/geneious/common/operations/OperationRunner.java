package com.nordedex.geneious.common.operations;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs document operations chosen in a viewer, and the work done for them.
 */
public final class OperationRunner {
    private static final OperationRunner instance = new OperationRunner();

    private OperationRunner() {
    }

    public static OperationRunner getInstance() {
        return instance;
    }

    /**
     * Records in the local usage log that the named operation is being run.
     */
    public static void setOperationName(String operationName) {
        OperationTasks.recordOperationUse(operationName);
    }

    /**
     * Work done for an operation that returns a result.
     */
    public static abstract class WithResult<T> {
        protected abstract T compute() throws DocumentOperationException;

        /**
         * @return the result of {@link #compute()}
         */
        public T execute() throws DocumentOperationException {
            return compute();
        }
    }

    /**
     * Work done for an operation without a result.
     */
    public static abstract class Task {
        protected abstract void perform() throws DocumentOperationException;

        public void execute() throws DocumentOperationException {
            perform();
        }
    }

    /**
     * Runs the operation on the documents: asks the user for its options, if it has any, runs it with a
     * progress window and adds the documents it makes. Call it away from the event thread.
     *
     * @param name       the name of the operation, used as the title of its windows
     * @param whenDone   run when the operation has finished, failed or been cancelled; may be null
     */
    public void runOperation(DocumentOperation operation, List<AnnotatedPluginDocument> documents, SequenceSelection selection,
                             final String name, Runnable whenDone) {
        setOperationName(operation.getUniqueId());
        AnnotatedPluginDocument[] selected = documents.toArray(new AnnotatedPluginDocument[documents.size()]);
        try {
            final Options options = operation.getOptions(selection, selected);
            if (options != null) {
                boolean confirmed = ThreadUtilities.invokeNowOrWait(new Callable<Boolean>() {
                    public Boolean call() {
                        return Dialogs.showOptionsDialog(options, name, true);
                    }
                });
                if (!confirmed) {
                    return;
                }
            }
            ProgressFrame progress = new ProgressFrame(name, "");
            List<AnnotatedPluginDocument> results;
            try {
                results = operation.performOperation(selected, progress, options, selection);
            } finally {
                progress.setComplete();
            }
            if (results != null && !results.isEmpty()) {
                DocumentUtilities.addAndReturnGeneratedDocuments(results, true, documents);
            }
        } catch (DocumentOperationException e) {
            if (!e.isCanceled()) {
                ErrorUtilities.displayExceptionMessage(name + " failed: " + e.getMessage(), e);
            }
        } finally {
            if (whenDone != null) {
                whenDone.run();
            }
        }
    }
}
