/*
 * Exports each selected document to its own file in a chosen folder, using the exporter and file
 * names from BatchExportOptions. performOperation first checks that the folder exists or can be
 * made and is writable. Unless headless, it then asks the user about illegal characters and about
 * files that would be overwritten, and shows the exporter's own options once for the whole batch.
 * Each document is then exported separately, and on cancellation or an aborted failure the files
 * already written in this run are deleted. No new documents are returned.
 */
package com.nordedex.plugins.fileimportexport.batchexport;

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
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class BatchExportOperation extends DocumentOperation {

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Batch Export...", "Export multiple documents at once").setMainMenuLocation(GeneiousActionOptions.MainMenu.Export);
    }

    @Override
    public String getHelp() {
        return "Select any number of documents to export each one to a separate file";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public boolean isDocumentGenerator() {
        return false;
    }

    @Override
    public String getUniqueId() {
        return "BatchExport";
    }

    /**
     * The constructor throws DocumentOperationException when two selected documents share a name.
     */
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new BatchExportOptions(documents);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progress, Options o) throws DocumentOperationException {


        // The cast assumes the options came from getOptions; the exporter and folder are read once
        // and used for the whole batch.
        final BatchExportOptions options = (BatchExportOptions)o;
        final DocumentFileExporter exporter = options.getExporter();
        File folder = options.getFolder();
        // mkdirs also creates missing parent folders; the checks run in this order because
        // isDirectory and canWrite only mean something once the path exists.
        if(!folder.exists() && !folder.mkdirs()) {
            throw new DocumentOperationException("The folder " + folder + " doesn't exist and it couldn't be created. " +
                    "Make sure you have sufficient permissions to access the folder.");
        }
        if(!folder.isDirectory()) {
            throw new DocumentOperationException("The selected file is not a folder. Please select a folder to export to.");
        }
        if(!folder.canWrite()) {
            throw new DocumentOperationException("The folder " + folder + " cannot be written to. Make sure you have sufficient permissions to access the folder.");
        }

        // One subtask for the file name checks plus one per document, so 3 documents give 4
        // subtasks.
        CompositeProgressListener subProgress = new CompositeProgressListener(progress, documents.length+1);
        subProgress.beginSubtask("Checking file names");

        // In headless mode no dialogs are shown: getExportFile replaces illegal characters
        // silently, and existing files are overwritten without asking.
        if(!Geneious.isHeadless()) {
            // Checking that the file names are acceptable.
            boolean containBadCharacters = false;
            for (AnnotatedPluginDocument document : documents) {
                // A non-null result from isFileNameAllowed marks the name as not allowed; one bad
                // name is enough to ask the user, so the loop stops there.
                if(FileUtilities.isFileNameAllowed(options.getFileName(document)) != null) {
                    containBadCharacters = true;
                    break;
                }
            }
            if(containBadCharacters) {
                String replace = "Replace Illegal Characters";
                Object result = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{replace, "Cancel"},
                        "Illegal File Names", null, Dialogs.DialogIcon.INFORMATION),
                        "<html><b>One or more of the document names have characters in them which " +
                                "cannot be exported.</b><br><br>To be able to export the documents, " + Geneious.getName() + " will replace " +
                                "the illegal characters with underscores (_).</html>");
                // Any answer other than the replace button, including closing the dialog, cancels
                // the whole operation; the replacement itself happens later in getExportFile.
                if(!replace.equals(result)) {
                    return null;
                }
            }

            boolean filesExist = false;
            for (AnnotatedPluginDocument document : documents) {
                // getExportFile already holds the legalised name, so this checks the exact paths
                // that will be written.
                if(options.getExportFile(document).exists()) {
                    filesExist = true;
                    break;
                }
            }
            if(filesExist) {
                String continueText = "Continue";
                Object result = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{continueText, "Cancel"},
                        "Replace Files", null, Dialogs.DialogIcon.WARNING),
                        "<html><b>Some of the files to be exported already exist.</b><br><br>If you chose to continue, the " +
                                "existing files will be replaced and cannot be recovered.</html>");
                if(!continueText.equals(result)) {
                    return null;
                }
            }
        }

        // The exporter's options are fetched once and shared by every file; a null result means
        // the exporter has none and no dialog is shown.
        final Options exportOptions = exporter.getOptionsForBatchExport(documents);
        if(exportOptions != null) {
            // The Runnable can only capture final locals, so the dialog's answer is carried out
            // through this AtomicBoolean.
            final AtomicBoolean cancelled = new AtomicBoolean(false);
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    cancelled.set(!Dialogs.showOptionsDialog(exportOptions, exporter.getFileTypeDescription() + " Export Options", true));
                }
            });
            if(cancelled.get()) {
                return null;
            }
        }

        List<File> filesExported = new ArrayList<File>();
        for (AnnotatedPluginDocument document : documents) {
            File exportFile = options.getExportFile(document);
            subProgress.beginSubtask("Exporting " + exportFile.getName());
            // Cancellation is checked before each file, after its subtask has begun, so a cancel
            // removes every file written so far in this run.
            if(subProgress.isCanceled()) {
                deleteFiles(filesExported);
                return null;
            }

            try {
                exporter.export(exportFile, new AnnotatedPluginDocument[] {document}, subProgress, exportOptions);
            } catch (IOException e) {
                // Headless runs abort on the first failure and roll back; interactive runs let the
                // user skip the failed file, or cancel and roll back.
                if(Geneious.isHeadless()) {
                    deleteFiles(filesExported);
                    throw new DocumentOperationException("Export of " + exportFile.getName() + " failed: " + e.getMessage(), e);
                } else {
                    String cont = "Continue";
                    Object result =  Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{cont, "Cancel"},
                            "Problem Exporting", null, Dialogs.DialogIcon.INFORMATION),
                            "<html><b>Failed to export the file " + exportFile.getName() + "</b>:<br><br>" +
                                    e.getMessage() + "<br><br>" +
                                    "Do you want to continue and export the remaining files?</html>");
                    if(!cont.equals(result)) {
                        deleteFiles(filesExported);
                        return null;
                    }
                }
                // The failed file is not added to filesExported, so a later cancellation does not
                // try to delete it.
                continue;
            }
            filesExported.add(exportFile);
        }

        // Results go to disk only, which matches isDocumentGenerator returning false, so no
        // documents are returned.
        return null;
    }

    /**
     * Deletes each listed file and ignores the boolean result of File.delete.
     */
    private static void deleteFiles(List<File> files) {
        for (File file : files) {
            file.delete();
        }
    }
}
