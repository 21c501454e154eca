/*
 * Runs a document operation from the command line on a fixed list of documents and exports its
 * results. The constructor resolves the operation's plugin and builds one DocumentOperationInput
 * that sends results to the clipboard; getOptions asks the operation for its options from that
 * input, and exportOptions fills them from an XML file. runWithOptions registers an operation
 * callback as active, runs the operation and cleans up its record. It then exports the callback's
 * result documents and finally unregisters the callback, treating cancellation as a quiet stop.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.privateApi.GeneiousServerOperationUtilities;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.iseek.application.LocalImportResult;
import com.nordedex.iseek.plugin.operations.OperationManagerCallbackImplementation;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.JDOMException;

public class DocumentOperationTask implements OptionsTask {
    private final DocumentOperation operation;
    /**
     * May be null; exportOptions then restores options without a plugin version.
     */
    private final @Nullable GeneiousPlugin plugin;
    private final @Nullable LocalImportResult callback;
    private final List<AnnotatedPluginDocument> documents;
    private final @Nullable SequenceSelection selection;
    private final ExportSettings resultHandler;
    /**
     * Built once in the constructor, so every getOptions call sees the same input: results go to
     * the clipboard, and the selection is attached when present.
     */
    private final DocumentOperationInput operationInput;
    private final TaskFiles output;

    public DocumentOperationTask(DocumentOperation operation, List<AnnotatedPluginDocument> documents,
                                 @Nullable LocalImportResult callback, @Nullable SequenceSelection selection,
                                 ExportSettings resultHandler, TaskFiles output) {
        this.operation = operation;
        this.plugin = PluginUtilities.getPluginForDocumentOperation(operation);
        this.documents =documents;
        this.callback = callback;
        this.selection = selection;
        this.resultHandler = resultHandler;
        WritableDatabaseService clipboard = ClipboardAccess.getClipboard();
        this.operationInput = (new DocumentOperationInput(documents)).setResultsLocation(clipboard);
        if(this.selection != null) {
            this.operationInput.setSequenceSelection(selection);
        }

        this.output = output;
    }

    @Override
    public @Nullable Options getOptions() throws DocumentOperationException {
        return operation.getOptions(operationInput);


    }

    @Override
    public void exportOptions(Options optionsToExport, File destination) throws DocumentOperationException, JDOMException, IOException{
        System.out.println("Restoring options from XML file...");
        // Option values are keyed by the operation's action name and, when the plugin is known,
        // its version.
        GeneiousServerOperationUtilities.restoreOptionsValuesFromFile(destination, optionsToExport, this.operation.getActionOptions().getName(), this.plugin != null?this.plugin.getVersion():null);
    }

    @Override
    public void runWithOptions(Options options, ProgressListener progress) {
        try {
            // Two subtasks, weighted 0.80 for running the operation and 0.10 for the export,
            // opened in order by the beginSubtask calls below.
            CompositeProgressListener progressListener = new CompositeProgressListener(progress, new double[] {0.80, 0.10});
            // The callback gets an empty selection rather than null when none was given; the
            // operation itself still receives selection as it is.
            OperationManagerCallbackImplementation operationManagerCallbackImplementation = new OperationManagerCallbackImplementation(
                    ClipboardAccess.getClipboard(), operation, documents, options,
                    selection == null ? new SequenceSelection(new SequenceSelection.SelectionInterval[0]) : selection,
                    null);

            operationManagerCallbackImplementation.setRecordDescendants(false);
            // Records whether performOperation returned, so the finally block knows whether the
            // record still needs cleaning up.
            boolean finished_operation = false;

            try {
                // Registered before the operation runs and always unregistered in the finally
                // block, even if the operation or the export throws.
                com.nordedex.geneious.common.operations.ActiveOperations.register(operationManagerCallbackImplementation);
                progressListener.beginSubtask();
                operation.performOperation(documents.toArray(new AnnotatedPluginDocument[documents.size()]), progressListener, options, selection, operationManagerCallbackImplementation);
                finished_operation = true;

                // After a normal return, cleanup is passed the observed cancel state; if the
                // operation threw, the finally block cleans up with true instead.
                operationManagerCallbackImplementation.cleanUpOperationRecord(progressListener.isCanceled());

                progressListener.beginSubtask();
                GeneiousCli.exportResults(operationManagerCallbackImplementation.getResultDocuments(), output, callback, resultHandler, progressListener);
                progressListener.setProgress(1.0);
            } finally {

                if (!finished_operation) {
                    operationManagerCallbackImplementation.cleanUpOperationRecord(true);
                }
                com.nordedex.geneious.common.operations.ActiveOperations.unregister(operationManagerCallbackImplementation);
            }
        } catch (DocumentOperationException.Canceled e) {
            //ignore
        } catch (Exception e) {
            File exceptionFile = output.exceptionFile;
            // Without an exception file the error goes to standard error and the JVM exits with
            // status 1, unlike the other tasks here, which only write the file.
            if(exceptionFile == null) {
                System.err.println(e.getMessage());
                e.printStackTrace();
                System.exit(1);
            } else {
                GeneiousCli.writeFatalException(exceptionFile, e);
            }
        }
    }
}
