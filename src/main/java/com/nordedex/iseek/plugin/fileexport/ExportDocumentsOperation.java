/*
 * Runs the export of the selected documents in two stages. First, on the UI thread, it asks to
 * save pending edits, offers a save dialog listing only the formats whose exporter's selection
 * signatures match the documents, maps the chosen format back to its exporter and may warn about
 * data loss; the results leave that stage through atomic holders. Then it shows the exporter's own
 * options if it has any, logs the exporter id and file extension, and has FileChooser call the
 * exporter on the chosen file, with progress split between the export and the work after it. It
 * creates no documents, so each path returns an empty list.
 */
package com.nordedex.iseek.plugin.fileexport;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.ActivityLog;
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
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.iseek.gui.ViewersPanelUtilities;
import com.nordedex.iseek.plugin.ProOnlyException;
import com.nordedex.iseek.plugin.operations.OperationRegistry;
import com.nordedex.utilities.FileChooser;
import com.nordedex.utilities.FileUtils;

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

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Calls all exporters that are registered with FileExporterManager and delegates to the appropriate one. Handles translation
 * from exporter to file filter.
 */
class ExportDocumentsOperation extends DocumentOperation {
    /**
     * Usage-tracking logger; writeExportMetadata sends the export record through it.
     */
    private static final Logger log = UsageTrackingConstants.getLogger();

    @Override
    public List<AnnotatedPluginDocument> performOperation(final AnnotatedPluginDocument[] adocuments, ProgressListener progressListener, Options o) throws DocumentOperationException {
        // The Runnable below can only use captured final locals, so each result of the dialog
        // stage goes out through an atomic holder: whether an export was confirmed, the exporter,
        // the target file and an error to rethrow.
        final AtomicBoolean exportChosen = new AtomicBoolean(false);
        final AtomicReference<DocumentFileExporter> exporterRef = new AtomicReference<DocumentFileExporter>();
        final AtomicReference<File> fileRef = new AtomicReference<File>();
        final AtomicReference<DocumentOperationException> errorRef = new AtomicReference<DocumentOperationException>();
        // Runs the dialogs on the UI thread and waits for them to finish, so the code after this
        // call sees whatever the Runnable stored.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                //check to see if any outstanding changes exist
                boolean shouldContinue = ViewersPanelUtilities.saveChangesBeforeContinuing(OperationRegistry.getCurrentAction(),
                        "To include the changes in the exported file they must be saved.",
                        "Changes could not be saved. Do you want to continue and export without the changes?", null);
                // Declining leaves exportChosen false and no error set, so the operation returns
                // an empty list.
                if(!shouldContinue) return;

                // One snapshot of the exporters, and filter i made for exporter i, so an exporter added or
                // removed while the chooser is open cannot shift the pairs.
                List<DocumentFileExporter> exporters = FileExporterManager.getDocumentFileExporters();
                List<FileUtils.SaveFileNameFilter> fileFilters = new ArrayList<FileUtils.SaveFileNameFilter>();
                for (DocumentFileExporter exporter : exporters) {
                    fileFilters.add(fileFilter(exporter));
                }

                // Filter out exporters that can't export these documents.
                List<FileUtils.SaveFileNameFilter> applicableFileFilters = new ArrayList<FileUtils.SaveFileNameFilter>();
                for (int i = 0; i < exporters.size(); i++) {
                    DocumentSelectionSignature[] signatures = exporters.get(i).getSelectionSignatures();
                    // Only matching exporters' filters are offered, but they are the same objects
                    // held in fileFilters, so the chosen one can be found again there with
                    // indexOf.
                    if (DocumentSelectionSignature.matches(signatures, Arrays.asList(adocuments))) {
                        applicableFileFilters.add(fileFilters.get(i));
                    }
                }

                FileUtils.UserSelectedFiles chooseResult = FileUtils.promptForSaveFile(applicableFileFilters, true, FileUtils.defaultSaveExtension(), "Export", "Select Export Location", defaultFileName(adocuments));
                if (chooseResult != null) {
                    fileRef.set(chooseResult.getFiles()[0]);

                    // fileType() indexes applicableFileFilters, not the full list. Example:
                    // exporters A, B and C with only A and C applicable; choosing type 1 picks C's
                    // filter, indexOf finds it at 2 in fileFilters, and exporters.get(2) is C.
                    int idx = chooseResult.fileType();
                    if (idx >= 0) {
                        FileUtils.SaveFileNameFilter filter = applicableFileFilters.get(idx);
                        idx = fileFilters.indexOf(filter);
                        String formatDescription = filter.getDescription();
                        exporterRef.set(exporters.get(idx));
                        // A pro-only format without a pro licence ends the dialog stage here,
                        // before exportChosen is set.
                        if(!License.isProVersion() && exporterRef.get().isProOnly()) {
                            return;
                        }

                        if(exporterRef.get().mayDiscardInformation()) {
                            String message = "You have chosen to export " + (adocuments.length == 1 ? "this document" : "these documents") +
                                    " in " + formatDescription + " format. Information  such as meta-data (and annotations for some " +
                                    "exporters) may be lost.";
                            String proceed = "Proceed";
                            String cancel = "Cancel";
                            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{proceed, cancel}, "Potential Data Loss", null, Dialogs.DialogIcon.INFORMATION);
                            // The key includes the format description, so hiding the warning for
                            // one format leaves it in place for the others.
                            String preferenceKey = "potentialDataLossWarningOnExport:" + formatDescription;

                            if(cancel.equals(Dialogs.showDialogWithDontShowAgain(dialogOptions, message, preferenceKey, "Don't show this again"))) {
                                // Cancelling resets the stored preference for this key before
                                // giving up, so a cancel is not kept as the don't-show-again
                                // answer.
                                Dialogs.resetDialogPreference(preferenceKey);
                                return;
                            }
                        }
                        exportChosen.set(true);
                    } else {
                        // A negative type index means no format was picked; the error is kept and
                        // thrown once the UI stage has returned.
                        errorRef.set(new DocumentOperationException("You didn't specify what format the file " + chooseResult.getFiles()[0] + " should be exported as"));
                    }
                }
            }
        });

        DocumentOperationException error = errorRef.get();
        if(error != null) {
            throw error;
        }
        if(exportChosen.get() && !License.isProVersion() && exporterRef.get().isProOnly()) {
            ProOnlyException ex = new ProOnlyException(exporterRef.get());
            throw new DocumentOperationException(ex.getMessage(), ex);
        }

        // Reached with nothing exported when the changes were not saved, the chooser was cancelled
        // or the data-loss warning was declined.
        if(!exportChosen.get()) {
            return Collections.emptyList();
        }

        // A null options object means the exporter has nothing to ask, so the export goes ahead
        // with null options.
        final Options exportOptions = exporterRef.get().getOptions(adocuments);
        if(exportOptions != null) {
            final AtomicBoolean optionsConfirmed = new AtomicBoolean(false);
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    boolean confirmed = Dialogs.showOptionsDialog(exportOptions, exporterRef.get().getFileTypeDescription() + " Export", true);
                    optionsConfirmed.set(confirmed);
                }
            });
            // Cancelling the options dialog ends the operation without writing a file.
            if(!optionsConfirmed.get()) {
                return Collections.emptyList();
            }
        }

        // The exporter id and extension are logged once the user has confirmed every choice,
        // before any file is written.
        writeExportMetadata(exporterRef,fileRef);

        progressListener.setTitle("Exporting " + (adocuments.length == 1 ? adocuments[0].getName() : "documents"));
        progressListener.setMessage("Exporting Documents");
        final CompositeProgressListener listener = new CompositeProgressListener(progressListener, new double[]{0.95, 0.05});  //5% of the progress is left for the work after the export
        // Starts the first (95%) subtask; the finally block in exportify begins the next one after
        // the exporter returns or fails, which moves progress into the last 5%.
        listener.beginSubtask();
        try {
            FileChooser.exportFile(new FileChooser.FileExportCallback() {
                public boolean exportify(File file) {
                    try {
                        long time = ActivityLog.currentTime();
                        exporterRef.get().export(file, adocuments, listener, exportOptions);
                        ActivityLog.logElapsed(time, 1000L, "Export using " + exporterRef.get().getUniqueId());
                        // Reports success only when the user did not cancel during the export.
                        return !listener.isCanceled();
                    }
                    catch (IOException e) {
                        // An IOException raised while the listener is cancelled is not reported;
                        // either way the callback returns false.
                        if(!listener.isCanceled()) {
                            ErrorUtilities.handleException(e);
                        }
                        return false;
                    }
                    finally {
                        listener.beginSubtask();
                    }
                }
            }, fileRef.get(), listener);
        }
        finally {
            // Progress ends at 100% even when exportFile throws.
            progressListener.setProgress(1.0);
        }

        // No document is produced, which matches isDocumentGenerator returning false.
        return Collections.<AnnotatedPluginDocument>emptyList();
    }

    //use the log4j activity logging to store some metadata about the files being exported
    private void writeExportMetadata(AtomicReference<DocumentFileExporter> exporterRef, AtomicReference<File> fileRef) {
        // Builds an element like <root
        // fileExporterUniqueId="..."><fileExtension>fasta</fileExtension></root> and logs it as
        // one line prefixed with fileExportXml=.
        Element root = new Element("root");
        root.setAttribute("fileExporterUniqueId",exporterRef.get().getUniqueId());

        String extension = "";
        // Takes the text after the last dot: "reads.fastq.gz" gives "gz", "seqs." gives "", and a
        // name with no dot gives "".
        int index = fileRef.get().getName().lastIndexOf(".");
        if(index != -1){
            extension = fileRef.get().getName().substring(index+1);
        }
        Element fileExtension = new Element("fileExtension");
        fileExtension.addContent(extension);
        root.addContent(fileExtension);
        log.info("fileExportXml="+StringUtilities.formatElement(root));
    }


    @Override
    public GeneiousActionOptions getActionOptions() {
        // Headless runs get only the name, with no icons, menu location, shortcut or toolbar
        // entry.
        if(Geneious.isHeadless()) {
            return new GeneiousActionOptions("Select Documents...");
        }
        // In the GUI it sits in the Export menu at position 0.1, is bound to the menu key plus
        // Shift+E, and is named for the Export toolbar but not placed in the main toolbar.
        GeneiousActionOptions options = new GeneiousActionOptions("Selected Documents...", null,
                IconUtilities.getIcons("export16.png", "export24.png", "export32.png", "export48.png", "export64.png"))
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Export, 0.1).setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_E, GuiUtilities.MENU_MASK | InputEvent.SHIFT_MASK))
                .setToolbarName("Export").setInMainToolbar(false, 0.095);
        return options;
    }

    @Override
    public String getHelp() {
        // No help text is supplied.
        return null;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // The union of the registered exporters' signatures; signatures shared by several exporters are
        // kept once, compared with equals.
        List<DocumentSelectionSignature> signatures = new ArrayList<DocumentSelectionSignature>();
        for(DocumentFileExporter exporter : FileExporterManager.getDocumentFileExporters()) {
            for(DocumentSelectionSignature signature : exporter.getSelectionSignatures()) {
                // indexOf uses equals, so the result keeps each distinct signature in first-seen
                // order.
                if(signatures.indexOf(signature) < 0) {
                    signatures.add(signature);
                }
            }
        }
        return signatures.toArray(new DocumentSelectionSignature[signatures.size()]);
    }

    /**
     * The chooser's file type for an exporter: e.g. "FASTA (*.fasta)", matching names that end in its extension,
     * which is given a leading dot (so "fasta" becomes ".fasta"; "" stays "").
     */
    private static FileUtils.SaveFileNameFilter fileFilter(DocumentFileExporter exporter) {
        String extension = exporter.getDefaultExtension();
        if(extension.length() != 0 && extension.charAt(0) != '.') {
            extension = "." + extension;
        }
        return FileUtils.getSimpleSaveFileFilter(true, FileUtils.verboseFileTypeDescription(exporter.isProOnly(), exporter.getFileTypeDescription(), extension), extension, extension);
    }

    /**
     * The file name first offered: the document's name, or e.g. "3 documents" (or "3 documents from Local" when
     * they all come from one database).
     */
    private static String defaultFileName(AnnotatedPluginDocument[] documents) {
        if(documents.length == 1) {
            return documents[0].getName();
        }
        // Starts from the first document's database and drops to null as soon as any document's
        // database is a different object; the test is by reference, not equals. An empty array
        // starts from null and yields "0 documents".
        DatabaseService database = documents.length > 0 ? documents[0].getDatabase() : null;
        for(AnnotatedPluginDocument document : documents) {
            if(document.getDatabase() != database) {
                database = null;
            }
        }
        if(database == null) {
            return documents.length + " documents";
        }
        // A writable database is named by its folder name, any other kind by getName().
        String databaseName = database instanceof WritableDatabaseService ? ((WritableDatabaseService)database).getFolderName() : database.getName();
        return documents.length + " documents from " + databaseName;
    }

    @Override
    public String getUniqueId() {
        return "ExportDocuments";
    }

    @Override
    public boolean isDocumentGenerator() {
        // The export only writes files, so it reports that it generates no documents.
        return false;
    }

    @Override
    public boolean loadDocumentsBeforeRunningOperation() {
        return false;
    }
}
