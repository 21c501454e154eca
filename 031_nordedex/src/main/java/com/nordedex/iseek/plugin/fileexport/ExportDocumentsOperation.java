/*
 * Exports the selected documents to one file. On the UI thread it asks whether to save pending
 * edits, keeps only the registered exporters whose selection signatures match the selection, and
 * lets the user pick a location and format. It warns when that format may lose information. Back
 * on the calling thread it checks the pro-only license, shows the chosen exporter's own options
 * dialog if it has one, and writes the file while reporting progress. Exporters and their file
 * filters are copied from ExporterRegistry under its lock, and the two lists share indexes. Every
 * path either returns an empty list or throws, since the operation creates no documents.
 */
package com.nordedex.iseek.plugin.fileexport;

import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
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
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.gui.ViewerManager;
import com.nordedex.iseek.plugin.DocumentOperationManager;
import com.nordedex.iseek.plugin.ProOnlyException;
import com.nordedex.utilities.FileChooser;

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
     * Builds the file name the chooser suggests: one document gives its own name, otherwise a
     * count such as "3 documents from Samples" when every document shares one database, or just "3
     * documents" when they do not.
     */
    private static String describeDocuments(AnnotatedPluginDocument[] annotatedDocuments) {
        if (annotatedDocuments.length == 1) {
            return annotatedDocuments[0].getName();
        } else {
            final String commonDatabaseName = getCommonDatabaseName(annotatedDocuments);
            return annotatedDocuments.length + " documents" + (commonDatabaseName != null ? (" from " + commonDatabaseName) : "");
        }
    }

    /**
     * @param annotatedDocuments The documents to check
     * @return <code>null</code> if more then one or no databases, name of the database otherwise
     */
    private static String getCommonDatabaseName(AnnotatedPluginDocument[] annotatedDocuments) {
        // With no documents there is no first database to compare against.
        if (annotatedDocuments.length < 1) {
            return null;
        }
        DatabaseService db = annotatedDocuments[0].getDatabase();
        for (AnnotatedPluginDocument document : annotatedDocuments) {
            // Compares by identity, so two distinct service objects count as different databases.
            if (document.getDatabase() != db) {
                return null;  // more than one database
            }
        }
        // Reached when every document has a null database, which leaves no name to show.
        if (db == null) {
            return null;
        }
        // Writable databases are described by their folder name rather than the service name.
        if (db instanceof WritableDatabaseService) {
            return ((WritableDatabaseService) db).getFolderName();
        } else {
            return db.getName();
        }
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(final AnnotatedPluginDocument[] annotatedDocuments, final ProgressListener progressListener, Options options) throws DocumentOperationException {
        // These holders carry the UI-thread results back to this thread; the flag is set only once
        // a file and format are chosen and every confirmation has passed.
        final AtomicBoolean fileNameAndFilterFound = new AtomicBoolean(false);
        final AtomicReference<DocumentFileExporter> exporterRef = new AtomicReference<DocumentFileExporter>();
        final AtomicReference<File> fileRef = new AtomicReference<File>();
        // The holders are read right after this call, so the code relies on the runnable having
        // finished by then.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                // If saving is declined or abandoned, the runnable returns with the flag unset,
                // and the operation ends with nothing exported.
                if (!ViewerManager.confirmSaveChanges(DocumentOperationManager.getCurrentAction(),
                        "To include the changes in the exported file they must be saved.",
                        "Changes could not be saved. Do you want to continue and export without the changes?",
                        null)) {
                    return;
                }

                List<DocumentFileExporter> exporters;
                List<FileChooser.FileExportFilter> filters;
                // Both lists are copied together under the registry lock, so index i in one still
                // matches index i in the other even if exporters change meanwhile.
                synchronized (ExporterRegistry.lock) {
                    exporters = new ArrayList<DocumentFileExporter>(ExporterRegistry.exporters);
                    filters = new ArrayList<FileChooser.FileExportFilter>(ExporterRegistry.fileFilters);
                }

                // gather all the file filters that match the document type
                List<FileChooser.FileExportFilter> matchingFilters = new ArrayList<FileChooser.FileExportFilter>();
                for (int i = 0; i < exporters.size(); i++) {
                    DocumentFileExporter exporter =  exporters.get(i);
                    // Only exporters that accept the whole selection add a filter, so
                    // matchingFilters has its own indexes, which are mapped back through
                    // filters.indexOf below.
                    if (DocumentSelectionSignature.matches(exporter.getSelectionSignatures(), Arrays.asList(annotatedDocuments))) {
                        matchingFilters.add(filters.get(i));
                    }
                }
                // A null result means the chooser was cancelled, and the flag stays unset.
                FileChooser.FileSelection initialFile = FileChooser.chooseFile(
                        matchingFilters, true, FileChooser.getDefaultFilters(), "Export", "Select Export Location", describeDocuments(annotatedDocuments)
                );
                if (initialFile != null) {
                    fileRef.set(initialFile.getFiles()[0]);
                    // getIndex counts within matchingFilters and is turned back into a registry
                    // position. For example, if only exporters 0 and 2 match and the second filter
                    // is picked, getIndex is 1 and indexOf gives 2.
                    FileChooser.FileExportFilter selectedFilter = matchingFilters.get(initialFile.getIndex());
                    int exporterIndex = filters.indexOf(selectedFilter);
                    String formatName = selectedFilter.getDescription();
                    exporterRef.set(exporters.get(exporterIndex));
                    // Returning here leaves the flag unset, so the operation returns an empty list
                    // and writes no file.
                    if(!License.isProVersion() && exporterRef.get().isProOnly()) return;
                    if (exporterRef.get().mayDiscardInformation()) {
                        String msg = "You have chosen to export " + (annotatedDocuments.length == 1 ? "this document" : "these documents")
                                + " in " + formatName + " format. Information "  +
                                " such as notes (and annotations for some exporters) may be lost.";
                        String proceed = "Proceed";
                        String cancel = "Cancel";
                        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] {proceed, cancel}, "Potential Data Loss", null, Dialogs.DialogIcon.INFORMATION);
                        // The preference key includes the format name, so hiding the warning for
                        // one format leaves it shown for the others.
                        String key = "potentialDataLossWarningOnExport:" + formatName;
                        String selectedOption = Dialogs.showDialogWithDontShowAgain(options, msg, key, "Don't show this again");
                        if(cancel.equals(selectedOption)) {
                            // Cancelling clears any stored "don't show again" choice, so the
                            // warning appears again next time.
                            Dialogs.resetDialogPreference(key);
                            return;
                        }
                    }
                    fileNameAndFilterFound.set(true);
                }
            }
        });
            if(fileNameAndFilterFound.get() && !License.isProVersion() && exporterRef.get().isProOnly()) {
                ProOnlyException e = new ProOnlyException(exporterRef.get());
                throw new DocumentOperationException(e.getMessage(), e);
            }
        if (!fileNameAndFilterFound.get()) {  // nothing was chosen to export
            return Collections.emptyList();
        }

        // A null options object means the exporter has no settings, and no dialog is shown.
        final Options exportOptions = exporterRef.get().getOptions(annotatedDocuments);
        //show the options dialog
        if (exportOptions != null) {
            final AtomicBoolean accepted = new AtomicBoolean(false);
            // The options dialog also runs through invokeNowOrWait, and the user's answer comes
            // back through accepted.
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    boolean usersDecision = Dialogs.showOptionsDialog(exportOptions, exporterRef.get().getFileTypeDescription(), true);
                    accepted.set(usersDecision);
                }
            });
            if (!accepted.get()) { // user pressed cancel
                return Collections.emptyList();
            }
        }

        progressListener.setTitle("Exporting " + (annotatedDocuments.length == 1 ? annotatedDocuments[0].getName() : "documents"));
        progressListener.setMessage("Exporting Documents");
        // Splits progress into two subtasks weighted 95% and 5%. The export fills the first, and
        // the callback's finally block moves on to the second.
        final CompositeProgressListener listener = new CompositeProgressListener(progressListener, .95, .05);
        listener.beginSubtask();

        try {
            // The callback returns false when the user cancels or an IOException occurs, and true
            // otherwise.
            FileChooser.exportToFile(
                    new FileChooser.FileExportCallback() {
                        public boolean exportify(File file) {

                            try {
                                exporterRef.get().export(file, annotatedDocuments, listener, exportOptions);
                                if (listener.isCanceled()) {  // the user has cancelled the task
                                    return false;
                                }
                            } catch (IOException e) {
                                // An IOException thrown after the user cancelled is not reported
                                // as an error.
                                if (!listener.isCanceled()) {
                                    ErrorReporter.reportError(e, false);
                                }
                                return false;
                            } finally {
                                // Runs whether the export succeeded, failed or was cancelled,
                                // moving progress into the 5% subtask.
                                listener.beginSubtask();
                            }
                            return true;
                        }
                    },
                    fileRef.get(), listener);
        }
        finally {
            // Progress is set to complete even when exporting throws.
            progressListener.setProgress(1.0);
        }
        return Collections.emptyList();
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Headless mode gets a bare action with no icon, menu placement, shortcut or toolbar
        // entry.
        if(Geneious.isHeadless()) {
            return new GeneiousActionOptions("Select Documents...");
        }
        // Placed in the Export menu at 0.1 and bound to Shift plus the platform menu modifier plus
        // E.
        return new GeneiousActionOptions("Selected Documents...", null, IconUtilities.getIcons("export16.png"))
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Export, 0.1)
                .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK))
                .setToolbarName("Export").setInMainToolbar(false, 0.095);
    }

    @Override
    public String getHelp() {
        return null;
    }

   @Override
   public DocumentSelectionSignature[] getSelectionSignatures() {
        // The list is built lazily from every registered exporter. ExporterRegistry resets it to
        // null when exporters change, so it is rebuilt on the next call.
        synchronized (ExporterRegistry.lock) {
            if(ExporterRegistry.cachedSignatures == null) {
                ExporterRegistry.cachedSignatures = new ArrayList<DocumentSelectionSignature>();

                for (DocumentFileExporter exporter : ExporterRegistry.exporters) {
                    for (DocumentSelectionSignature signature : exporter.getSelectionSignatures()) {
                        // indexOf compares with equals, so a signature shared by several exporters
                        // is listed only once.
                        if (ExporterRegistry.cachedSignatures.indexOf(signature) < 0) {
                            ExporterRegistry.cachedSignatures.add(signature);
                        }
                    }
                }
            }
            // A fresh array is returned each time, so callers cannot alter the cached list through
            // it.
            DocumentSelectionSignature[] returnValue = new DocumentSelectionSignature[ExporterRegistry.cachedSignatures.size()];
            ExporterRegistry.cachedSignatures.toArray(returnValue);
            return returnValue;
        }

    }

    @Override
    public String getUniqueId() {
        return "ExportDocuments";
    }

    @Override
    public boolean isDocumentGenerator() {
        return false;
    }

    @Override
    public boolean loadDocumentsBeforeRunningOperation() {
        return false;
    }
}
