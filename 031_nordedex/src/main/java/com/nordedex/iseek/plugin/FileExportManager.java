/*
 * Collects file exporters and exposes them through one shared export action that is created on the
 * first registration. Each exporter is stored with a matching file-name filter at the same index.
 * The action's selection signatures are the deduplicated union of all exporters' signatures,
 * cached until the next change. When the action runs, it asks the user to save changes and offers
 * only the filters of exporters that match the selection. It maps the chosen filter back to its
 * exporter and runs the export on a new thread, with a progress frame and an options dialog when
 * the exporter has options.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.Dialogs;
import com.nordedex.components.ProgressFrame;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.iseek.gui.DefaultDocumentPanel;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Mutable;
import com.nordedex.utilities.Utils;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;

public class FileExportManager {
    /**
     * exporters and fileFilters are parallel lists: the filter at index i belongs to exporter i.
     * Registering and unregistering keep them aligned, and the export action depends on this to
     * find the exporter for a chosen filter.
     */
    static public List exporters = new ArrayList();
    static public List fileFilters = new ArrayList();
    public static DocumentAction exportAction = null;
    /**
     * Cached union of all exporters' signatures. null means it must be rebuilt on the next
     * getSelectionSignatures call.
     */
    public static List selectionSignatures = null;


    /**
     * The null checks run before anything is added, so a rejected exporter leaves both lists
     * unchanged.
     */
    public static void registerExporter(final DocumentFileExporter exporter) {
        if(exporter.getSelectionSignatures() == null) {
            throw new NullPointerException("DocumentFileExporter.getSelectionSignatures() cannot return null");
        }
        if(exporter.getFileTypeDescription() == null) {
            throw new NullPointerException("DocumentFileExporter.getFileTypeDescription() cannot return null");
        }
        if(exporter.getDefaultExtension() == null) {
            throw new NullPointerException("DocumentFileExporter.getDefaultExtension() cannot return null");
        }
        exporters.add(exporter);
        fileFilters.add(new FileUtils.SaveFileNameFilter() {
            public String getDescription() {
                return FileUtils.getFileFilterDescription(exporter.getFileTypeDescription(), new String[]{exporter.getDefaultExtension()});
            }

            public boolean accept(File dir, String name) {
                return name.endsWith(getExtension());
            }

            public String getExtension() {
                String ext = exporter.getDefaultExtension();
                // Adds a leading dot when it is missing: "fasta" becomes ".fasta", while ".gb" is
                // unchanged. An empty extension stays empty, so accept then matches every name.
                if(ext.length() != 0 && ext.charAt(0) != '.') {
                    ext = "." + ext;
                }
                return ext;
            }
        });
        selectionSignatures = null; // reset it
        // The action is built and registered only once. Later registrations just extend the lists,
        // which the action reads each time it runs.
        if(exportAction == null) {
            exportAction = new DocumentAction() {
                @Override
                public void actionPerformed(final AnnotatedPluginDocument[] documents) {

                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            String prompt = "There are currently unsaved changes to "+(documents.length > 1 ? "these documents" :"this document")+". " +
                                    "Do you want to save those changes so that they are exported?";
                            String errorMessage = "Changes could not be saved. Do you want to export anyway without the changes?";

                            // If promptToSaveChanges returns false, the export stops here.
                            if(!DefaultDocumentPanel.promptToSaveChanges(OperationManager.getCurrentAction(), prompt, errorMessage)) {
                                return;
                            }

                            // The cast assumes every selected document is an
                            // AnnotatedDocumentImplementation; any other type throws
                            // ClassCastException.
                            Class[] selectedDocumentClasses = new Class[documents.length];
                            for (int i = 0; i < selectedDocumentClasses.length; i++) {
                                selectedDocumentClasses[i] = ((AnnotatedDocumentImplementation)documents[i]).getDocumentClass();
                            }
                            // Keeps the filters of matching exporters, in registration order.
                            List fileFiltersForSelection = new ArrayList();
                            for (int i = 0; i < exporters.size(); i++) {
                                if (DocumentSelectionSignature.matches(((DocumentFileExporter) exporters.get(i)).getSelectionSignatures(), selectedDocumentClasses)) {
                                    fileFiltersForSelection.add(fileFilters.get(i));
                                }
                            }
                            // The result is null when the user cancels the dialog.
                            FileUtils.UserSelectedFiles fileUserSelectedFiles = FileUtils.showSaveDialog(fileFiltersForSelection, true, FileUtils.getDefaultDirectory(), "Export", "Select Export Location");

                            if(fileUserSelectedFiles != null) {
                                final File exportFile = fileUserSelectedFiles.getFiles()[0];
                                // fileType() is used as an index into the filtered list, and
                                // indexOf maps the chosen filter back to the full lists. For
                                // example, if exporters 0 and 2 match, the filtered list is [f0,
                                // f2]; picking entry 1 gives f2, whose index is 2, so exporter 2
                                // is used.
                                FileUtils.SaveFileNameFilter chosenFileFilter = (FileUtils.SaveFileNameFilter) fileFiltersForSelection.get(fileUserSelectedFiles.fileType());
                                int index = fileFilters.indexOf(chosenFileFilter);
                                // The filter's description, not a bare extension, names the format
                                // in the warning below.
                                String extensionChosen = chosenFileFilter.getDescription();
                                final DocumentFileExporter exporter = (DocumentFileExporter) exporters.get(index);
                                if(exporter.mayDiscardInformation()) {
                                    String message = "You have chosen to export " + (documents.length == 1 ? "this document" : "these documents") + " in " + extensionChosen
                                            + " format. Information  such as annotations and notes may be lost.\n" +
                                            "Do you want to proceed?";
                                    if(!Dialogs.showConfirmDialog(message, "Export file", null, 3)) {
                                        return;
                                    }
                                }
                                // The export runs on its own new thread so the event thread is not
                                // blocked. The options dialog is sent back to the UI through
                                // invokeNowOrWait.
                                Runnable runnable = new Runnable() {
                                    public void run() {
                                        try {
                                            Options exportOptions = exporter.getOptions(documents);
                                            // When exportOptions is null, no dialog is shown and
                                            // the export uses null options.
                                            if (exportOptions != null) {
                                                // The Mutable carries the dialog's result out of the
                                                // UI runnable; if the user cancels, the export
                                                // silently stops.
                                                final Mutable optionsRecieved = new Mutable(false);
                                                Utils.invokeNowOrWait(new Runnable() {
                                                    public void run() {
                                                        boolean ok = GuiUtils.showOptionsDialog(exportOptions, exporter.getFileTypeDescription());
                                                        optionsRecieved.setValue(ok);
                                                    }
                                                });
                                                if (!(Boolean) optionsRecieved.getValue()) {
                                                    return;
                                                }
                                            }
                                            ProgressFrame progressFrame = new ProgressFrame("Exporting " + (documents.length == 1 ? documents[0].getName() : "documents"), "Collecting Documents", 1000, true, null);
                                            // Splits progress into two equal subtasks, each given
                                            // half of the overall progress.
                                            CompositeProgressListener progressListener = new CompositeProgressListener(progressFrame, new double[]{0.5, 0.5});
                                            progressListener.beginSubtask();
                                            try {
                                                // The exporter is first tried with the annotated
                                                // documents. If it throws
                                                // UnsupportedOperationException, each document is
                                                // loaded as a PluginDocument and the second export
                                                // method is tried.
                                                exporter.export(exportFile, documents, progressFrame, exportOptions);
                                                progressFrame.setProgress(1.0);
                                            } catch (UnsupportedOperationException ex1) {
                                                try {
                                                    progressListener.beginSubtask();
                                                    PluginDocument[] pluginDocuments = new PluginDocument[documents.length];
                                                    for (int i = 0; i < pluginDocuments.length; i++) {
                                                        pluginDocuments[i] = documents[i].getDocument();
                                                        progressListener.setProgress(i / (double) pluginDocuments.length);
                                                    }
                                                    progressFrame.setMessage("Exporting " + (documents.length == 1 ? documents[0].getName() : "documents"));
                                                    exporter.export(exportFile, pluginDocuments, progressListener, exportOptions);
                                                } catch (UnsupportedOperationException ex) {
                                                    //bad code, he must override one of these!
                                                    throw new RuntimeException("DocumentFileExporter must implement one of the export(...) methods");
                                                } finally {
                                                    // setComplete runs whether the fallback export
                                                    // succeeds or fails.
                                                    progressListener.setComplete();
                                                }
                                            }
                                            //if only one document, set mtime of exported file to the creation date of the document
                                            if (documents.length == 1) {
                                                Date creationDate = documents[0].creationDate();
                                                if (creationDate != null) {
                                                    exportFile.setLastModified(creationDate.getTime());
                                                }
                                            }

                                        } catch (IOException ex) {
                                            // Only an IOException is reported to the user, in an
                                            // error dialog; other exceptions escape the thread.
                                            Dialogs.showMessageDialog(null, "Error in saving file: " + ex.getMessage(), "Unable to save file", 0);
                                        }
                                    }
                                };
                                new Thread(runnable).start();
                            }
                        }
                    });
                }

                @Override
                public GeneiousActionOptions getActionOptions() {
                    // The action is placed in the Export menu with the platform shortcut key plus
                    // Shift+E.
                    NordedexActionOptions actionOptions = new NordedexActionOptions(
                            "Selected Documents...",
                            null,
                            null,
                            GeneiousActionOptions.Category.None,
                            GeneiousActionOptions.MenuLocation.Export,
                            false,
                            false,
                            KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK),
                            false,
                            0.1);
                    return actionOptions;
                }

                public String getHelp() {
                    return null;
                }

                @Override
                public DocumentSelectionSignature[] getSelectionSignatures() {
                    // Rebuilt lazily after any registration change. indexOf relies on equals to
                    // drop duplicate signatures shared by several exporters.
                    if(selectionSignatures == null) {
                        selectionSignatures = new ArrayList();
                        Iterator it = exporters.iterator();
                        while (it.hasNext()) {
                            DocumentFileExporter exporter = (DocumentFileExporter) it.next();
                            DocumentSelectionSignature[] pluginSigs = exporter.getSelectionSignatures();
                            for (int i = 0; i < pluginSigs.length; i++) {
                                DocumentSelectionSignature pluginSig = pluginSigs[i];
                                if (selectionSignatures.indexOf(pluginSig) < 0) {
                                    selectionSignatures.add(pluginSig);
                                }
                            }
                        }
                    }
                    return (DocumentSelectionSignature[])
                            selectionSignatures.toArray(new DocumentSelectionSignature[0]);
                }
            };
            OperationManager.addDocumentAction(exportAction);
        }
    }

    /**
     * Removes the exporter and its filter at the same index and clears the signature cache. If the
     * exporter is not registered, it only logs a warning. The shared export action stays
     * registered either way.
     */
    public static void unregisterExporter(DocumentFileExporter exporter) {
        int i = exporters.indexOf(exporter);
        if(i == -1) {
            Logs.logWarning("trying to remove file exporter action that hasn't been added");
            return;
        }
        exporters.remove(i);
        fileFilters.remove(i);
        selectionSignatures = null;
    }
}
