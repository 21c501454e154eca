/*
 * Exports the selected documents to one file through an exporter the user picks. performOperation
 * first runs a series of dialogs on the UI thread through ThreadUtilities.invokeNowOrWait: save
 * unsaved changes, choose a format and file from the exporters whose selection signatures accept
 * the selection, then confirm possible data loss. The results come back through atomic holders.
 * Back on the calling thread it shows the exporter's own options dialog, if it has one, then
 * writes the file under a progress frame. Exporters and their formats come from ExporterRegistry
 * as parallel lists read under ExporterRegistry.lock. Every return yields an empty list, because
 * no documents are generated.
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
import com.nordedex.iseek.gui.ConfirmationDialogs;
import com.nordedex.utilities.FileSystemUtils;

import java.awt.Toolkit;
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
     * One document gives its own name; several give a count plus the shared location when there is
     * one, e.g. three documents in one folder give "3 documents from " followed by that folder's
     * name.
     */
    private static String describeDocuments(AnnotatedPluginDocument[] documents) {
        if(documents.length == 1) {
            return documents[0].getName();
        }
        String databaseName = getCommonDatabaseName(documents);
        return documents.length + " documents" + (databaseName != null ? " from "+databaseName : "");
    }

    /**
     * Yields a name only when every document reports the very same database object: the folder
     * name for writable services, the service name otherwise. An empty array, mixed databases or
     * no database all yield null.
     */
    private static String getCommonDatabaseName(AnnotatedPluginDocument[] documents) {
        if(documents.length < 1) {
            return null;
        }
        DatabaseService database = documents[0].getDatabase();
        for(AnnotatedPluginDocument document : documents) {
            // This is a reference comparison, so two distinct service objects count as different
            // databases.
            if(document.getDatabase() != database) {
                return null;
            }
        }
        // Checked after the loop, so a selection in which every document has no database also
        // yields null.
        if(database == null) {
            return null;
        }

        if(database instanceof WritableDatabaseService) {
            return ((WritableDatabaseService)database).getFolderName();
        }

        return database.getName();
    }

    public List<AnnotatedPluginDocument> performOperation(final AnnotatedPluginDocument[] documents, ProgressListener listener, Options options) throws DocumentOperationException {
        // The Runnable can only write to captured final holders, so these carry the dialog outcome
        // out; success stays false on every early return inside it.
        final AtomicBoolean success = new AtomicBoolean(false);
        final AtomicReference<DocumentFileExporter> exporter = new AtomicReference<DocumentFileExporter>(null);
        final AtomicReference<File> file = new AtomicReference<File>(null);

        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                String description = "There are currently unsaved changes to " +
                        (documents.length > 1 ? "these documents" : "this document") +
                        ". Do you want to save those changes so that they are exported?";
                // A false result abandons the export, leaving success false.
                if(!ConfirmationDialogs.confirmSaveChanges(ActionRegistry.getDialogParent(), description, "Changes could not be saved. Do you want to export anyway without the changes?", null)) {
                    return;
                }


                List<DocumentFileExporter> exporters;
                List<FileSystemUtils.ExportFormat> exportOptions;
                // Index i of exporters belongs to index i of exportOptions, so both lists are
                // copied in one locked block to keep them matched.
                synchronized (ExporterRegistry.lock) {
                    exporters = new ArrayList<DocumentFileExporter>(ExporterRegistry.exporters);
                    exportOptions = new ArrayList<FileSystemUtils.ExportFormat>(ExporterRegistry.exportOptions);
                }
                List<FileSystemUtils.ExportFormat> filteredExportOptions = new ArrayList<FileSystemUtils.ExportFormat>();
                // Keeps only formats whose exporter accepts the whole selection; the filtered list
                // loses the shared indexing, which is why the chosen format is mapped back below.
                for(int i = 0; i < exporters.size(); i++) {
                    if(DocumentSelectionSignature.matches(exporters.get(i).getSelectionSignatures(), Arrays.asList(documents))) {
                        filteredExportOptions.add(exportOptions.get(i));
                    }
                }


                FileSystemUtils.ChooserResult result = FileSystemUtils.showExportChooser(filteredExportOptions, true, FileSystemUtils.getDefaultLocation(), "Export", "Select Export Location", describeDocuments(documents));

                if(result == null) {
                    return;
                }

                // Only the first selected file is used.
                file.set(result.getSelectedFiles()[0]);
                FileSystemUtils.ExportFormat exportOption = filteredExportOptions.get(result.getSelectedIndex());
                // indexOf finds the first equal entry, so of two equal formats the earlier
                // exporter is used.
                int exporterIndex = exportOptions.indexOf(exportOption);
                String fileFormat = exportOption.getName();
                exporter.set(exporters.get(exporterIndex));

                if(!License.isProVersion() && exporter.get().isProOnly()) {
                    return;
                }

                // The warning's "don't show again" setting is stored per format name.
                if(exporter.get().mayDiscardInformation()) {
                    String message = "You have chosen to export " + (documents.length == 1 ? "this document" : "these documents") +
                            " in " + fileFormat +" format. Information " +
                            " such as notes (and annotations for some exporters) may be lost.";

                    String okLabel = "Proceed";
                    String cancel = "Cancel";
                    Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{okLabel, cancel}, "Potential Data Loss", null, Dialogs.DialogIcon.INFORMATION);

                    String preference = "potentialDataLossWarningOnExport:" + fileFormat;
                    String action = Dialogs.showDialogWithDontShowAgain(options, message, preference, "Don't show this again");
                    // Cancelling resets the stored preference, so a ticked box only takes effect
                    // when the user proceeds.
                    if(cancel.equals(action)) {
                        Dialogs.resetDialogPreference(preference);
                        return;
                    }
                }

                // Reached only after every dialog above has passed.
                success.set(true);
            }
        });

        if(success.get() && !License.isProVersion() && exporter.get().isProOnly()) {
            ProOnlyException proOnly = new ProOnlyException(exporter.get());
            throw new DocumentOperationException(proOnly.getMessage(), proOnly);
        }

        if(!success.get()) {
            return Collections.emptyList();
        }

        // A null from getOptions means the exporter needs no options dialog; cancelling that
        // dialog ends the operation with an empty list.
        final Options exporterOptions = exporter.get().getOptions(documents);
        if(exporterOptions != null) {
            final AtomicBoolean success2 = new AtomicBoolean(false);
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    boolean success = Dialogs.showOptionsDialog(exporterOptions, exporter.get().getFileTypeDescription(), true);
                    success2.set(success);
                }
            });
            if(!success2.get()) {
                return Collections.emptyList();
            }
        }
        final ProgressFrame exportProgressFrame = new ProgressFrame("Exporting " + (documents.length == 1 ? documents[0].getName() : "documents"), "Exporting Documents", 1000, true);
        // Progress is split 95/5; the first subtask starts here and exportify's finally block
        // moves on to the second subtask.
        final CompositeProgressListener exportProgressListener = new CompositeProgressListener(exportProgressFrame, new double[]{0.95, 0.05});
        exportProgressListener.beginSubtask();
        try {
            FileSystemUtils.exportToFile(
                    new FileSystemUtils.FileExporter() {
                        @Override
                        public boolean exportify(File selectedFile) {
                            try {
                                try {
                                exporter.get().export(selectedFile, documents, exportProgressListener, exporterOptions);
                                if(!exportProgressListener.isCanceled()) {
                                    return true;
                                }
                            } catch (IOException e) {
                                if(!exportProgressListener.isCanceled()) {
                                    ErrorReporter.report(e, false);
                                }
                            }
                                return false;
                            } finally {
                                exportProgressListener.beginSubtask();
                            }
                        }
                    },
                    file.get(),
                    exportProgressListener
            );
        } finally {
            // Runs even when exportToFile throws, so the frame is always closed.
            exportProgressFrame.setComplete();
        }
        return Collections.emptyList();
    }

    /**
     * Headless mode gets a bare label. The GUI version sits in the Export menu at position 0.1 and
     * uses the menu shortcut modifier plus Shift plus E.
     */
    public GeneiousActionOptions getActionOptions() {
        if(Geneious.isHeadless()) {
            return new GeneiousActionOptions("Select Documents...");
        } else {
            return new GeneiousActionOptions("Selected Documents...").setMainMenuLocation(GeneiousActionOptions.MainMenu.Export, 0.1).setShortcutKey(
                    KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK)
            ).setToolbarName("Export");
        }
    }

    public String getHelp() {
        return null;
    }

    /**
     * Builds the union of all exporters' distinct signatures (compared with equals) on first use
     * and caches it in ExporterRegistry; it is rebuilt only after that field is set back to null.
     * The result is returned as a new array each time.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        synchronized (ExporterRegistry.lock) {
            if(ExporterRegistry.selectionSignatures == null) {
                ExporterRegistry.selectionSignatures = new ArrayList<DocumentSelectionSignature>();
                for(DocumentFileExporter exporter : ExporterRegistry.exporters) {
                    for(DocumentSelectionSignature signature : exporter.getSelectionSignatures()) {
                        if(ExporterRegistry.selectionSignatures.indexOf(signature) < 0) {
                            ExporterRegistry.selectionSignatures.add(signature);
                        }
                    }
                }
            }

            return ExporterRegistry.selectionSignatures.toArray(new DocumentSelectionSignature[ExporterRegistry.selectionSignatures.size()]);
        }
    }

    public String getUniqueId() {
        return "ExportDocuments";
    }

    public boolean isDocumentGenerator() {
        return false;
    }

    public boolean loadDocumentsBeforeRunningOperation() {
        return false;
    }
}
