/*
 * Exports each selected document to its own file in a chosen folder, or exports all of them to one
 * file, using the exporter picked in BatchExportOptions. performOperation checks the folder, the
 * document types and the file names, and asks before overwriting existing files. It then loads the
 * exporter's saved settings and, when not scripted, lets the user edit them. The export runs last,
 * with one progress subtask for the name check and one for each document. Every path returns null,
 * since the operation creates no documents.
 */
package com.nordedex.plugins.fileimportexport.batchexport;

import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class BatchExportOperation extends DocumentOperation {

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Batch Export...", "Export multiple documents at once")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Export).setAvailableToWorkflows(true);
    }

    public String getHelp() {
        return "Select any number of documents to export each one to a separate file";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more documents of any PluginDocument type, with no upper limit.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)};
    }

    public boolean isDocumentGenerator() {
        return false;
    }

    public String getUniqueId() {
        return "BatchExport";
    }

    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        return new BatchExportOptions(annotatedDocuments);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // With an empty array the options take their general form, which adds the exporter Options
        // button and always offers the single-file choice.
        return new BatchExportOptions(new AnnotatedPluginDocument[0]);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options o) throws DocumentOperationException {

        final BatchExportOptions options = (BatchExportOptions)o;
        final DocumentFileExporter exporter = options.getSelectedExporter();

        final File folder = options.getFolder();

        // A missing folder is created along with any missing parents; mkdirs returning false
        // covers a folder that could not be made.
        if (!folder.exists() && !folder.mkdirs()) {
            throw new DocumentOperationException("The folder "+folder+" doesn't exist and it couldn't be created. Make sure you have sufficient permissions to access the folder.");
        }
                                   
        if (!folder.isDirectory()) {
            throw new DocumentOperationException("The selected file is not a folder. Please select a folder to export to.");
        }

        if (!folder.canWrite()) {
            throw new DocumentOperationException("The folder "+folder+" cannot be written to. Make sure you have sufficient permissions to access the folder.");
        }

        // This repeats per-document validation even though the format combo box already disables
        // formats that do not fit, because scripted runs enable every format.
        String checkResult = BatchExportOptions.checkDocumentsExportable(exporter, Arrays.asList(annotatedDocuments));
        if (checkResult != null) {
            throw new DocumentOperationException(checkResult);
        }

        // One subtask for the file-name check plus one for each document, so three documents give
        // four subtasks.
        final CompositeProgressListener listener = new CompositeProgressListener(progressListener, annotatedDocuments.length+1);

        listener.beginSubtask("Checking file names");

        // A single illegal name is enough to show the dialog, and the labelled break keeps it from
        // showing again for later names. The replacement itself happens later, when
        // BatchExportOptions builds each File through getLegalFileName.
        loop:
        for(AnnotatedPluginDocument document : annotatedDocuments) {
            if(FileUtilities.isFileNameAllowed(options.getDocumentFileName(document)) != null) {
                String buttonLabel = "Replace Illegal Characters";
                if(!buttonLabel.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{buttonLabel, "Cancel"}, "Illegal File Names", null, Dialogs.DialogIcon.INFORMATION),
                        "<html><b>One or more of the document names have characters in them which cannot be exported.</b><br><br>" +
                        "To be able to export the documents, " + Geneious.getName() + " will replace the illegal characters with underscores (_).</html>"))) {
                    return null;
                }
                break loop;
            }
        }

        // A non-null result means single-file mode. Null means one file per document.
        File outputFile = options.getOutputFile();

        // Tests skip both overwrite prompts, so existing files are replaced silently.
        if(!TestGeneious.isRunningTest()) { // Always allow overwriting files when running as a test
            if (outputFile == null) {
                // Only the first existing file triggers the warning, and the message names its
                // parent folder.
                for (AnnotatedPluginDocument document : annotatedDocuments) {
                    File file = options.getFileForDocument(document);
                    if (file.exists()) {
                        String buttonLabel = "Continue";
                        if (!buttonLabel.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{buttonLabel, "Cancel"}, "Replace Files", null, Dialogs.DialogIcon.WARNING),
                                "<html><b>Some of the files to be exported already exist.</b><br><br>" +
                                        "If you choose to continue, the existing files in " + file.getParent() + " will be replaced and cannot be recovered.</html>"))) {
                            throw new DocumentOperationException.Canceled();
                        }
                        break;
                    }
                }
            } else {
                if (outputFile.exists() && !Dialogs.showOkCancelDialog("File to export to (" + outputFile.getPath() + ") already exists. Do you want to overwrite it?", "File Exists", null)) {
                    throw new DocumentOperationException.Canceled();
                }
            }
        }

        // A null result means the exporter has no settings, which skips both restoring and the
        // dialog.
        final Options exportOptions = exporter.getOptionsForBatchExport(annotatedDocuments);
        if(exportOptions != null) {
            // Settings saved earlier through the general Options button are applied only if they
            // were saved under this exporter's key.
            options.restoreExporterOptions(exporter, exportOptions);
        }

        if(exportOptions != null && options.isInteractive()) {
            final AtomicBoolean cancelled = new AtomicBoolean(false);
            // The dialog has to be shown on the UI thread. The AtomicBoolean carries the cancel
            // result out of the Runnable, which cannot assign a local variable.
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    if (!Dialogs.showOptionsDialog(exportOptions, exporter.getFileTypeDescription() + " Export Options", true)) {
                        cancelled.set(true);
                    }
                }
            });
            if (cancelled.get()) {
                return null;
            }
        }

        // Holds only the files written in this run, so a cancel or failure deletes those and
        // leaves files that already existed untouched.
        List<File> exportedFiles = new ArrayList<File>();

        // In single-file mode every document goes to the exporter in one call, and the
        // per-document loop is never reached.
        if(outputFile != null) {
            try {
                exporter.export(outputFile, annotatedDocuments, listener, exportOptions);
            } catch (IOException e) {
                throw new DocumentOperationException(e);
            }
            return null;
        }

        for (AnnotatedPluginDocument document : annotatedDocuments) {
            File file = options.getFileForDocument(document);
            // Starting the subtask before the cancel check means the progress already shows the
            // file that is about to be skipped.
            listener.beginSubtask("Exporting " + file.getName());

            if(listener.isCanceled()) {
                deleteFiles(exportedFiles);
                return null;
            }

            try {
                exporter.export(file, new AnnotatedPluginDocument[]{document}, listener, exportOptions);
            } catch (IOException e) {
                // When p.k() is true, any failure deletes everything exported so far and ends the
                // operation. Otherwise the user chooses between continuing and cancelling.
                if(p.k()) {
                    deleteFiles(exportedFiles);
                    throw new DocumentOperationException("Export of " + file.getName() + " failed: " + e.getMessage(), e);
                } else {
                    String buttonLabel = "Continue";
                    if(!buttonLabel.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{buttonLabel, "Cancel"}, "Problem Exporting", null, Dialogs.DialogIcon.INFORMATION),
                            "<html><b>Failed to export the file " + file.getName() + "</b>:<br><br>" + e.getMessage() +
                            "<br><br>Do you want to continue and export the remaining files?</html>"))) {
                        deleteFiles(exportedFiles);
                        return null;
                    }
                }
                // The failed file is never added to exportedFiles, so a later cancel does not try
                // to delete it.
                continue;
            }
            exportedFiles.add(file);
        }
        return null;
    }

    /**
     * Each file is deleted individually, and the result of delete is not checked.
     */
    private static void deleteFiles(List<File> files) {
        for (File file : files) {
            file.delete();
        }
    }

    @Override
    public boolean loadDocumentsBeforeRunningOperation() {
        return false;
    }
}
