/*
 * Adds a menu action that exports the selected documents with the format, folder and extension
 * chosen in BatchExportOptions, either one file per document or all of them in a single file.
 * performOperation works in a fixed order: it prepares and checks the folder, checks that the
 * exporter accepts every document, warns about illegal names and existing files, restores and may
 * show the exporter's options, and then exports. Progress is split into one step for checking
 * names plus one step per document. Every path returns null or throws, so the operation never
 * hands back new documents.
 */
package com.nordedex.plugins.fileimportexport.batchexport;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogIcon;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogOptions;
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

/**
 * @noinspection CloneableClassInSecureContext
 */
public class BatchExportOperation extends DocumentOperation {
    /**
     * Puts the action under the Export main menu and lets workflows use it.
     */
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Batch Export...", "Export multiple documents at once").
                setMainMenuLocation(GeneiousActionOptions.MainMenu.Export).setAvailableToWorkflows(true);
    }

    @Override
    public String getHelp() {
        return "Select any number of documents to export each one to a separate file";
    }

    /**
     * Accepts one or more documents of any type; the chosen exporter's own signatures are only
     * checked later, in performOperation.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    public boolean isDocumentGenerator() {
        return false;
    }

    public String getUniqueId() {
        return "BatchExport";
    }

    /**
     * Options are seeded from the selection, and the constructor throws if two selected documents
     * share a name, because each name maps to one output file.
     */
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        return new BatchExportOptions(annotatedDocuments);
    }

    /**
     * An empty document array makes BatchExportOptions add an exporter Options button and the
     * single-file choice.
     */
    public Options getGeneralOptions() throws DocumentOperationException {
        return new BatchExportOptions(new AnnotatedPluginDocument[0]);
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // The options must be the BatchExportOptions built above, or this cast throws
        // ClassCastException.
        final BatchExportOptions batchExportOptions = (BatchExportOptions) options;

        // Do some pre-export checks

        final DocumentFileExporter exporter = batchExportOptions.getExporter();
        File folder = batchExportOptions.getFolder();
        // A missing folder is created along with its parents, so a new default such as the
        // Desktop's Batch Export folder works on the first run; only a failed creation aborts.
        if(!folder.exists()) {
            boolean ok = folder.mkdirs();
            if(!ok) {
                throw new DocumentOperationException("The folder " + folder +
                        " doesn't exist and it couldn't be created. Make sure you have sufficient permissions to access the folder.");
            }
        }
        // Checked after creation, because the path may name an existing plain file.
        if(!folder.isDirectory()) {
            throw new DocumentOperationException("The selected file is not a folder. Please select a folder to export to.");
        }
        if(!folder.canWrite()) {
            throw new DocumentOperationException("The folder " + folder +
                    " cannot be written to. Make sure you have sufficient permissions to access the folder.");
        }
        // Stops at the first document that the exporter's selection signatures reject, before any
        // dialog appears or any file is written.
        String message = BatchExportOptions.getUnexportableMessage(exporter, Arrays.asList(annotatedDocuments));
        if(message != null) {
            throw new DocumentOperationException(message);
        }

        // For example, three documents give four equal subtasks: one for checking names and one
        // per export.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, annotatedDocuments.length+1);
        progress.beginSubtask("Checking file names");

        // Check file names
        boolean legalNames = true;
        // The scan stops at the first illegal name, since one is enough to ask the user.
        for(AnnotatedPluginDocument doc : annotatedDocuments) {
            String fileName = batchExportOptions.getFileName(doc);
            boolean legal = FileUtilities.isFileNameAllowed(fileName) == null;
            if(!legal) {
                legalNames = false;
                break;
            }
        }
        // Agreeing changes no data here, because getFileFor always passes names through
        // FileUtilities.getLegalFileName with "_". Any other answer, including closing the dialog,
        // ends the operation with null.
        if(!legalNames) {
            String replace = "Replace Illegal Characters";
            String cancel = "Cancel";
            DialogOptions dialogOptions = new DialogOptions(new String[] { replace, cancel }, "Illegal File Names", null, DialogIcon.INFORMATION);
            String result = Dialogs.showDialog(dialogOptions,
                    "<html><b>One or more of the document names have characters in them which cannot be exported.</b>" +
                            "<br><br>To be able to export the documents, " + Geneious.getName() + " will replace the illegal characters with underscores (_).</html>");
            if(!replace.equals(result)) {
                return null;
            }
        }

        // Check for existing files being overwritten.
        File singleFile = batchExportOptions.getSingleFile();
        // Under tests no overwrite prompt is shown, so existing files are replaced without asking.
        if(!TestGeneious.isRunningTest()) {
            if(singleFile == null) {
                // One warning covers all the clashes: after the user continues, the loop breaks at
                // the first existing file, and the message names that file's folder.
                for(AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
                    File file = batchExportOptions.getFileFor(annotatedDocument);
                    if(file.exists()) {
                        String continueLabel = "Continue";
                        String cancelLabel = "Cancel";
                        DialogOptions dialogOptions = new DialogOptions(new String[] { continueLabel, cancelLabel }, "Replace Files", null, DialogIcon.WARNING);
                        String result = Dialogs.showDialog(dialogOptions,
                                "<html><b>Some of the files to be exported already exist.</b>" +
                                        "<br><br>If you choose to continue, the existing files in " + file.getParent() + " will be replaced and cannot be recovered.</html>");
                        if(!continueLabel.equals(result)) {
                            // Refusing to overwrite throws Canceled, unlike the other cancel
                            // paths, which return null.
                            throw new DocumentOperationException.Canceled();
                        }
                        break;
                    }
                }
            }
            else {
                if(singleFile.exists()) {
                    if(!Dialogs.showOkCancelDialog("File to export to (" + singleFile.getPath() + ") already exists. Do you want to overwrite it?",
                            "File Exists", null)) {
                        throw new DocumentOperationException.Canceled();
                    }
                }
            }
        }

        // Open exporter options dialog

        Options exporterOptions = exporter.getOptionsForBatchExport(annotatedDocuments);
        // Restores the values saved in the hidden XML option, but only when the XML root element
        // carries this exporter's unique id.
        if(exporterOptions != null) {
             batchExportOptions.loadExportOptions(exporter, exporterOptions);
        }

        // When running from a script, shouldPromptForOptions is false, so the restored values are
        // used as they are.
        if(exporterOptions != null && batchExportOptions.shouldPromptForOptions()){
            final Options options1 = exporterOptions;
            final AtomicBoolean cancelled = new AtomicBoolean(false);
            // The AtomicBoolean carries the dialog's cancel result back to this thread, which
            // waits for the Runnable to finish.
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    if (!Dialogs.showOptionsDialog(options1, exporter.getFileTypeDescription() + " Export Options", true)) {
                        cancelled.set(true);
                    }
                }
            });
            if(cancelled.get()) {
                return null;
            }
        }

        // Perform the export

        List<File> exportedFiles = new ArrayList<File>();
        // In single-file mode, one export call receives every document and the whole composite
        // progress listener.
        if(singleFile != null) {
            try {
                exporter.export(singleFile, annotatedDocuments, progress, exporterOptions);
            }
            catch (IOException e) {
                throw new DocumentOperationException(e);
            }
        }
        else {
            for(AnnotatedPluginDocument doc : annotatedDocuments) {
                File exportFile = batchExportOptions.getFileFor(doc);
                // Checking for cancel before each file means no new file is started after a
                // cancel, and the files already written in this run are deleted.
                progress.beginSubtask("Exporting " + exportFile.getName());
                if(progress.isCanceled()) {
                    deleteFiles(exportedFiles);
                    return null;
                }
                try {
                    exporter.export(exportFile, new AnnotatedPluginDocument[] { doc }, progress, exporterOptions);
                }
                catch (IOException e) {
                    if(((com.nordedex.geneious.common.privateapi.a) null).c()) {
                        deleteFiles(exportedFiles);
                        throw new DocumentOperationException("Export of " + exportFile.getName() + " failed: " + e.getMessage(), e);
                    }
                    // A failed file can be skipped so the rest still export; choosing Cancel or
                    // closing the dialog deletes this run's files and returns null.
                    String continueLabel = "Continue";
                    String cancelLabel = "Cancel";
                    DialogOptions dialogOptions = new DialogOptions(new String[]{ continueLabel, cancelLabel }, "Problem Exporting", null, DialogIcon.INFORMATION);

                    String result = Dialogs.showDialog(dialogOptions,
                            "<html><b>Failed to export the file " + exportFile.getName() + "</b>:<br><br>"
                            + e.getMessage() + "<br><br>Do you want to continue and export the remaining files?</html>");

                    if(!continueLabel.equals(result)) {
                        deleteFiles(exportedFiles);
                        return null;
                    }
                    continue;
                }
                // Only successful exports are recorded, so the cleanup removes only files that
                // this run wrote.
                exportedFiles.add(exportFile);
            }
        }
        return null;
    }

    /**
     * Removes the files written by the current run when the user cancels partway or a failure
     * stops the export.
     */
    private static void deleteFiles(List<File> files) {
        for(File file : files) {
            file.delete();
        }
    }
}
