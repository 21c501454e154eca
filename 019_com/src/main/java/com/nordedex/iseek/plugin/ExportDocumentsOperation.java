/*
 * Exports the selected documents to a file through whichever registered exporters accept the
 * selection. Selection signatures are the deduplicated union of every exporter's signatures,
 * cached in FileExportManager under its lock. performOperation runs on the UI thread: it prompts
 * to save pending changes, offers only matching formats, may warn about data loss, and then starts
 * the write on a new thread. It returns an empty list before that thread finishes.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.gui.DefaultDocumentPanel;
import com.nordedex.utilities.FileUtils;

import java.awt.Event;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.KeyStroke;

import jebl.util.ProgressListener;

/**
 * Operation for exporting selected documents to a file in the local filesystem
 *
 */
class ExportDocumentsOperation extends DocumentOperation {

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Adds the action to the Export main menu and the toolbar. The shortcut is the platform
        // menu key plus Shift plus E.
        return new GeneiousActionOptions("Selected Documents...").setMainMenuLocation(GeneiousActionOptions.MainMenu.Export, 0.1).setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | Event.SHIFT_MASK)).setToolbarName("Export");
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        DocumentSelectionSignature[] result;
        // The cache is built once, the first time it is found null, and reused until something
        // else sets it back to null. The lock keeps concurrent callers from building it twice.
        synchronized (FileExportManager.lock) {
            if (FileExportManager.cachedSignatures == null) {
                FileExportManager.cachedSignatures = new ArrayList<DocumentSelectionSignature>();
                for (DocumentFileExporter exporter : FileExportManager.exporters) {
                    DocumentSelectionSignature[] signatures = exporter.getSelectionSignatures();
                    for (DocumentSelectionSignature signature : signatures) {
                        // indexOf relies on the signature's equals to drop duplicates, so two
                        // exporters declaring an equal signature add it only once.
                        if (FileExportManager.cachedSignatures.indexOf(signature) < 0) {
                            FileExportManager.cachedSignatures.add(signature);
                        }
                    }
                }
            }
            // A new array is copied out while the lock is still held, so callers never share the
            // cached list.
            result = FileExportManager.cachedSignatures.toArray(new DocumentSelectionSignature[FileExportManager.cachedSignatures.size()]);
        }
        return result;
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
        // Returns false, so performOperation gets the documents without asking for them to be
        // loaded first.
        return false;
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(final AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {

        //the prompts run on the UI thread; this waits until they are done
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                String message = "There are currently unsaved changes to "
                        + (documents.length > 1 ? "these documents" : "this document") + ". Do you want to save those changes so that they are exported?";
                String errorMessage = "Changes could not be saved. Do you want to export anyway without the changes?";
                    // If the save prompt returns false, the whole export is abandoned before any
                    // file dialog appears.
                    if (!DefaultDocumentPanel.promptToSave(OperationManager.getCurrentAction(), message, errorMessage)) {
                        return;
                }
                List<DocumentFileExporter> exporterList;
                List<FileUtils.SaveFileNameFilter> filterList;
                // Both lists are copied under the same lock to get a consistent snapshot. The code
                // assumes they are parallel: the filter at index i belongs to the exporter at
                // index i.
                synchronized (FileExportManager.lock) {
                    exporterList = new ArrayList<DocumentFileExporter>(FileExportManager.exporters);
                    filterList = new ArrayList<FileUtils.SaveFileNameFilter>(FileExportManager.fileFilters);
                }
                List<FileUtils.SaveFileNameFilter> usableFilters = new ArrayList<FileUtils.SaveFileNameFilter>();
                // Only formats whose exporter signatures match the whole selection are offered in
                // the save dialog.
                for (int i = 0; i < exporterList.size(); i++) {
                    if (DocumentSelectionSignature.matches(exporterList.get(i).getSelectionSignatures(), Arrays.asList(documents))) {
                        usableFilters.add(filterList.get(i));
                    }
                }

                // A suggested file name is given only when a single document is being exported.
                FileUtils.UserSelectedFiles result = FileUtils.promptForSaveFile(usableFilters, true, FileUtils.defaultSaveExtension(), "Export",
                        "Select Export Location", documents.length == 1 ? documents[0].getName() : null);
                if (result != null) {
                    File selectedFile = result.getFiles()[0];
                    // fileType() indexes the shown (filtered) list, so the filter is mapped back
                    // to the full list to find its exporter. With exporters [A,B,C] where only A
                    // and C match, choice 1 is C's filter, which is at index 2 in the full list,
                    // giving exporter C.
                    FileUtils.SaveFileNameFilter exportFileType = usableFilters.get(result.fileType());
                    int saveFormatIndex = filterList.indexOf(exportFileType);
                    String format = exportFileType.getDescription();
                    DocumentFileExporter exporter = exporterList.get(saveFormatIndex);

                    if (exporter.mayDiscardInformation()) {
                        String message2 = "You have chosen to export " + (documents.length == 1 ? "this document" : "these documents") + " in " + format + " format. Information " +
                                " such as notes (and annotations for some exporters) may be lost.";
                        String continueOption = "Proceed";
                        String cancel = "Cancel";
                        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] {continueOption, cancel}, "Potential Data Loss", null, Dialogs.DialogIcon.INFORMATION);

                        // Each format has its own "don't show again" key, so hiding the warning
                        // for one format leaves it on for the others.
                        String key = "potentialDataLossWarningOnExport:" + format;
                        String result2 = Dialogs.showDialogWithDontShowAgain(options, message2, key, "Don't show this again");
                        // On Cancel, the stored preference is cleared, so the warning appears
                        // again next time even if its box was ticked.
                        if (cancel.equals(result2)) {
                            Dialogs.resetDialogPreference(key);
                            return;
                        }
                    }

                    // The file is written on a separate thread so the UI thread is not held. The
                    // anonymous Runnable passes itself in as the first argument.
                    ExportRunnable runnable = new ExportRunnable(this, exporter, selectedFile);
                    new Thread(runnable, "export documents").start();
                }
            }
        });
        // Returns once the prompts finish, not when the export does. The empty list reflects that
        // the operation creates no documents.
        return Collections.emptyList();
    }

}
