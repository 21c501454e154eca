/*
 * Exports the selected documents to a file through one of the registered exporters.
 * performOperation first runs a dialog sequence on the Swing event thread through invokeNowOrWait:
 * saving unsaved changes, snapshotting the exporter registry, offering only formats whose exporter
 * accepts the selection, choosing a file and confirming possible data loss. Its choices reach the
 * calling thread through atomic holders. The calling thread then shows the exporter's own options,
 * if any, and runs the export through FileChooser.exportFile under a progress frame.
 * getSelectionSignatures shares the registry lock and caches the union of all exporters'
 * signatures.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.gui.DefaultDocumentPanel;
import com.nordedex.utilities.FileChooser;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.KeyStroke;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class ExportDocumentsOperation extends DocumentOperation {
    /**
     * One document is described by its name; several by a count plus any shared folder, e.g. "3
     * documents from Samples" or "3 documents". An empty array also takes the count branch and
     * gives "0 documents".
     */
    private static String describeDocuments(AnnotatedPluginDocument[] documents) {
        if(documents.length == 1) {
            return documents[0].getName();
        } else {
            String folderName = getCommonFolderName(documents);
            return documents.length + " documents" + (folderName != null ? (" from " + folderName) : "");
        }

    }

    private static String getCommonFolderName(AnnotatedPluginDocument[] documents) {
        if(documents.length < 1) {
            return null;
        }

        DatabaseService documentService = documents[0].getDatabase();
        // Databases are compared by identity, so a folder is shared only when every document
        // returns the same service object; any mismatch gives null.
        for (AnnotatedPluginDocument document : documents) {
            if (document.getDatabase() != documentService) {
                return null;
            }
        }

        if(documentService == null) {
            return null;
        }

        // Writable services report their folder name; other services fall back to the service
        // name.
        if(documentService instanceof WritableDatabaseService) {
            return ((WritableDatabaseService) documentService).getFolderName();
        }

        return documentService.getName();
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(final AnnotatedPluginDocument[] documents, ProgressListener control, Options options) throws DocumentOperationException {
        // Atomic holders carry results out of the runnable, which may run on another thread.
        // success is set only at the runnable's end, so every early return leads to an empty
        // result below.
        final AtomicBoolean success = new AtomicBoolean(false);
        final AtomicReference<DocumentFileExporter> _exporter = new AtomicReference<DocumentFileExporter>();
        final AtomicReference<File> exportLocation = new AtomicReference<File>();

        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                // If the user declines to go on after the save prompt, nothing is exported.
                if (!DefaultDocumentPanel.promptToSave(OperationManager.getCurrentAction(),
                        "There are currently unsaved changes to " + (documents.length > 1 ? "these documents" : "this document") + ". " +
                        "Do you want to save those changes so that they are exported?",
                        "Changes could not be saved. Do you want to export anyway without the changes?")) {
                    return;
                }


                //We store private copies of the exporter and format description lists here, taken while holding
                //the registry lock, so that they can't change while we're doing this.
                List<DocumentFileExporter> documentExporters;
                List<FileChooser.FileExportFilter> formatDescriptions;

                // exporters and fileFilters are parallel lists, the filter at index i describing
                // the exporter at index i; the snapshot keeps both in step even if the registry
                // changes later.
                synchronized (ExporterRegistry.lock) {
                    documentExporters = new ArrayList<DocumentFileExporter>(ExporterRegistry.exporters);
                    formatDescriptions = new ArrayList<FileChooser.FileExportFilter>(ExporterRegistry.fileFilters);
                }

                List<FileChooser.FileExportFilter> validFormatDescriptions = new ArrayList<FileChooser.FileExportFilter>();
                for (int i = 0; i < documentExporters.size(); i++) {
                    DocumentFileExporter exporter = documentExporters.get(i);
                    if(DocumentSelectionSignature.matches(exporter.getSelectionSignatures(), Arrays.asList(documents))) {
                        validFormatDescriptions.add(formatDescriptions.get(i));
                    }
                }

                FileChooser.FileSelection chooserResult = FileChooser.chooseFiles(validFormatDescriptions, true,
                                FileChooser.getDefaultDirectory(), "Export", "Select Export Location",
                                describeDocuments(documents));
                if (chooserResult == null) {
                    return; // the user canceled
                }
                // Only the first chosen file is used as the export location.
                exportLocation.set(chooserResult.getFiles()[0]);

                FileChooser.FileExportFilter description = (FileChooser.FileExportFilter) validFormatDescriptions.get(chooserResult.getIndex());
                // The chooser index refers to the filtered list, so it is mapped back through the
                // filter's position in the full list. With exporters A, B, C where only B and C
                // match, index 1 picks C's filter, at index 2 in the full list, giving exporter C;
                // indexOf finds the first equal filter.
                int selection = formatDescriptions.indexOf(description);

                String fileName = description.getDescription();
                _exporter.set(documentExporters.get(selection));

                // Returning here leaves success false, so a pro-only exporter without a pro
                // license ends the operation with an empty result.
                if (!License.isProVersion() && _exporter.get().isProOnly()) {
                    return;
                }

                if (_exporter.get().mayDiscardInformation()) {
                    String message = "You have chosen to export " + (documents.length == 1 ? "this document" : "these documents") + " in " + fileName + " format. " +
                            "Information " +
                            " such as notes (and annotations for some exporters) may be lost.";
                    String proceed = "Proceed";
                    String cancel = "Cancel";
                    Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[] {proceed, cancel},
                            "Potential Data Loss", null, Dialogs.DialogIcon.INFORMATION);
                    // The key includes the format description, so "don't show again" is remembered
                    // per format.
                    String preferenceKey = "potentialDataLossWarningOnExport:" + fileName;
                    String choice = Dialogs.showDialogWithDontShowAgain(dialogOptions, message, preferenceKey, "Don't show this again");
                    if(cancel.equals(choice)) {
                        // Cancelling resets the stored preference, so the warning appears again
                        // next time even if "don't show again" was ticked.
                        Dialogs.resetDialogPreference(preferenceKey);
                        return;
                    }
                }
                success.set(true);
            }
        });

        if (success.get() && !License.isProVersion() && _exporter.get().isProOnly()) {
            ProOnlyException exception = new ProOnlyException(_exporter.get());
            throw new DocumentOperationException(exception.getMessage(), exception);
        }
        
        if(!success.get()) {
            return Collections.emptyList();
        }

		//ask for options, if any
		final Options exporterOptions = _exporter.get().getOptions(documents);
		if(exporterOptions != null) {
			final AtomicBoolean optionsResult = new AtomicBoolean(false);
			ThreadUtilities.invokeNowOrWait(new Runnable() {
				public void run() {
					boolean result = Dialogs.showOptionsDialog(exporterOptions, _exporter.get().getFileTypeDescription(), true);
					optionsResult.set(result);
				}
			});
			if(!optionsResult.get())
				return Collections.emptyList();
		}


        ProgressFrame progressFrame = new ProgressFrame("Exporting " + (documents.length == 1 ? documents[0].getName() : "documents"), "Exporting Documents", 1000L, true);
        // The first subtask, 95% of the progress, covers the exporter's work; the callback's
        // finally begins the second, 5% subtask whether export succeeds, fails or is cancelled.
        final CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressFrame, 0.95, 0.05);
        compositeProgressListener.beginSubtask();
        try {
            FileChooser.exportFile(new FileChooser.FileExportCallback() {
                public boolean exportify(File auxOutput) {
                    try {
                        _exporter.get().export(auxOutput, documents, compositeProgressListener, exporterOptions);
                        // A cancel noticed after export counts as failure, and an IOException is
                        // reported only when the user did not cancel.
                        if (compositeProgressListener.isCanceled()) {
                            return false;
                        }
                        return true;
                    } catch (IOException e) {
                        if(!compositeProgressListener.isCanceled()) {
                            ErrorReporter.report(e, false);
                        }
                        return false;
                    } finally {
                        //Always move on to the next subtask
                        compositeProgressListener.beginSubtask();
                    }
                }
            }, exportLocation.get(), compositeProgressListener);
        }
        finally {
            // The frame is closed even when exportFile throws.
            progressFrame.setComplete();
        }
        
        return Collections.emptyList();
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // In headless mode the action gets only a label, with no menu entry, shortcut or toolbar
        // button; otherwise it sits in the Export menu at position 0.1 with the platform menu
        // shortcut key plus Shift and E.
        if(Geneious.isHeadless()) {
            return new GeneiousActionOptions("Select Documents...");
        }
        return new GeneiousActionOptions("Selected Documents...").setMainMenuLocation(GeneiousActionOptions.MainMenu.Export, 0.1).setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK)).setToolbarName("Export");

    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public boolean isDocumentGenerator() {
        return false;
    }

    @Override
    public boolean loadDocumentsBeforeRunningOperation() {
        return false;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        synchronized (ExporterRegistry.lock) {
            // Built once on first call and cached in the registry; duplicates across exporters are
            // dropped through indexOf, which relies on the signatures' equals. Each call returns a
            // fresh array of the cached list.
            if (ExporterRegistry.selectionSignatures == null) {
                ExporterRegistry.selectionSignatures = new ArrayList<DocumentSelectionSignature>();
                for (DocumentFileExporter exporter : ExporterRegistry.exporters) {
                    for (DocumentSelectionSignature matcher : exporter.getSelectionSignatures()) {
                        if (ExporterRegistry.selectionSignatures.indexOf(matcher) < 0) {
                            ExporterRegistry.selectionSignatures.add(matcher);
                        }
                    }
                }
            }
            return ExporterRegistry.selectionSignatures.toArray(new DocumentSelectionSignature[ExporterRegistry.selectionSignatures.size()]);
        }
    }

    @Override
    public String getUniqueId() {
        return "ExportDocuments";
    }

}
