/*
 * Gathers every way of bringing files in (double-click, drag and drop, menu-driven selections and
 * programmatic calls) and routes them all through importFromSource. That method has the shared
 * static ImporterRegistry group files by importer, sizes a composite progress listener by file
 * length, and runs ImportRunner, importing again any files that come back from aggregation.
 * Double-clicks that arrive before start-up are queued in pendingFiles under the class lock until
 * a ListenerManager notification drains them. importSource wraps the core import with destination
 * choice, optional selection of the new documents, unread marking and error dialogs.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.plugin.NewDocumentSaver;
import com.nordedex.iseek.plugin.PluginInstaller;
import com.nordedex.iseek.plugin.ProOnlyException;
import com.nordedex.iseek.standard.preferences.ImportPreferences;
import com.nordedex.utilities.FileChooser;
import com.nordedex.utilities.SettingsFlusher;
import com.google.common.collect.ListMultimap;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JFrame;

import jebl.math.MachineAccuracy;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.util.SimpleListener;

import unnamed.Log;
import unnamed.ListenerManager;

public final class FileImportHandler {
    /**
     * Single registry shared by every static method here; register, unregister and getImporters
     * just delegate to it.
     */
    private final static ImporterRegistry importerRegistry = new ImporterRegistry();

    public static void registerImporter(DocumentFileImporter importer) {
        importerRegistry.register(importer);
    }

    /**
     * Null until the first double-click that arrives before start-up; read and written only while
     * holding the FileImportHandler class lock.
     */
    private static List<File> pendingFiles;
    /**
     * Once true, double-clicked files are imported straight away instead of being queued; it is
     * only set inside the listener registered below.
     */
    private static boolean started = false;
    private final static Preferences preferences = Preferences.userNodeForPackage(FileImportHandler.class);
    /**
     * When this preference is true, importFileList skips the folder prompt and passes a null
     * folder, leaving importSource to resolve the destination itself.
     */
    private final static String dontAskImportKey = "dontAskImportAfterInitialised";

    /**
     * Imports a file that was double clicked, deferring the import until Geneious has started if necessary.
     *
     * @param file The file to be opened.
     */
    public static void openFromDoubleClick(final File file) {
        // The same class lock is taken by the listener, so a file is either added to pendingFiles
        // before the list is drained or sees started as true and is imported directly.
        synchronized (FileImportHandler.class) {
            if (started) {
                // Plugin bundles are installed through the plugin dialog rather than imported as
                // documents.
                if (file.getName().endsWith(".gplugin")) {
                    PluginInstaller.installPluginWithDialog(file, (JComponent) null);
                } else {
                    // The folder prompt and import start on their own thread so the caller returns
                    // at once.
                    Thread importFile = new Thread("Import from double click") {
                        public void run() {
                            List<File> filesToImport = Collections.singletonList(file);
                            importFileList(filesToImport);
                        }
                    };
                    importFile.start();
                }
            } else {
                // Only the first early file creates the list and registers the listener; later
                // early files are appended at the else branch, so a single listener drains them
                // all.
                if (pendingFiles == null) {
                    pendingFiles = new ArrayList<File>();
                    pendingFiles.add(file);
                    ListenerManager.addListener(new SimpleListener() {
                        public void objectChanged() {
                            synchronized (FileImportHandler.class) {
                                // Guards against the listener running more than once; the queue is
                                // only processed on the first notification.
                                if (started) {
                                    return;
                                }
                                // Plugin files in the queue are installed one by one, and every
                                // other queued file is imported in one batch so the user gets a
                                // single folder prompt.
                                started = true;
                                List<File> toImport = new ArrayList<File>();
                                for (File pendingFile : pendingFiles) {
                                    if (pendingFile.getName().endsWith(".gplugin")) {
                                        PluginInstaller.installPluginWithDialog(pendingFile, (JComponent) null);
                                    } else {
                                        toImport.add(pendingFile);
                                    }
                                }
                                if (!toImport.isEmpty()) {
                                    importFileList(toImport);
                                }
                            }
                        }
                    });
                } else {
                    pendingFiles.add(file);
                }
            }
        }
    }

    private static void importFileList(final List<File> files) {
        WritableDatabaseService folder = null;
        // One file gives its own name, e.g. "reads.fa"; three files give "3 files".
        String warning = files.size() == 1 ? files.get(0).getName() : files.size() + " files";

        // The destination dialog offers a "don't ask again" choice; when ticked, the preference is
        // stored and later imports skip the prompt.
        if (!preferences.getBoolean(dontAskImportKey, false)) {
            AtomicBoolean dontAskAgain = new AtomicBoolean(false);

            folder = NewDocumentSaver.resolveSaveDestination(true, null, "<html>Choose folder to import <b>" + warning + "</b> to:</html>", dontAskAgain);
            // No folder chosen means nothing is imported.
            if (folder == null) {
                return;
            }

            if (dontAskAgain.get()) {
                preferences.putBoolean(dontAskImportKey, true);
            }
        }

        // The selection index -1 is passed through unchanged to ImporterRegistry.setSelectionIndex
        // by importFromSource.
        importSources(new FileChooser.FileSelection() {
            public File[] getFiles() {
                return files.toArray(new File[files.size()]);
            }

            public int getIndex() {
                return -1;
            }
        }, folder);
    }

    /**
     * A null selection is ignored; otherwise importSource runs on a new ".import files" thread
     * with smart selection requested, and its duration goes to Log.logSlow with a 1000 ms
     * threshold.
     */
    public static void importSources(final FileChooser.FileSelection fileSelection, final WritableDatabaseService homeFolder) {
        if (fileSelection != null) {

            Runnable importRunnable = new Runnable() {
                public void run() {
                    long logTime = Log.startTimer();
                    importSource(fileSelection, homeFolder, true);
                    Log.logSlow(logTime, 1000L, "Import");
                }
            };

            Thread importThread = new Thread(importRunnable, ".import files");
            importThread.start();
        }
    }

    /**
     * Returns the imported documents, or an empty list when no destination is resolved or any
     * handled exception occurs, since docs stays the empty list assigned before the try.
     */
    public static List<AnnotatedPluginDocument> importSource(final FileChooser.FileSelection fileSelection, final WritableDatabaseService homeFolder, boolean doSmartSelection) {
        final AtomicBoolean smartSelection = new AtomicBoolean(doSmartSelection);

        // Registered on the main frame for the length of the import: when the main frame gains
        // focus from another JFrame, smart selection is switched off so the imported documents are
        // not selected automatically.
        WindowFocusListener importDialogLostFocusListener = new WindowFocusListener() {
            @Override
            public void windowLostFocus(WindowEvent e) {
            }

            @Override
            public void windowGainedFocus(WindowEvent e) {
                if (e.getOppositeWindow() instanceof JFrame) { //the main frame
                    smartSelection.set(false);
                }
            }
        };

        if (GuiUtilities.getMainFrame() != null) {
            GuiUtilities.getMainFrame().addWindowFocusListener(importDialogLostFocusListener);
        }
        WritableDatabaseService homeFolder2;
        // A null folder lets NewDocumentSaver pick the destination; if it yields none, the import
        // is abandoned before anything is read.
        if (homeFolder == null) {
            homeFolder2 = NewDocumentSaver.resolveSaveDestination(false, null, null, null);
            if (homeFolder2 == null) {
                return Collections.emptyList();
            }
        } else {
            homeFolder2 = homeFolder;
        }

        AbstractFrame frame = GuiUtilities.getMainFrame();
        List<AnnotatedPluginDocument> docs = Collections.emptyList();
        try {
            // Imported documents are not marked unread if the folder was empty before the import.
            int documentCount = homeFolder2.getDocumentCount(false);
            // Taken before importing, because afterwards the count would include the new
            // documents.
            boolean smartSelectionWhenGeneiousEmpty = documentCount == 0;
            docs = importFromSource(fileSelection, homeFolder2, null, null, DocumentAggregatingImportCallback.CreateSequenceListAction.AskUser);

            // Example: importing 150 documents turns selection off, so they are marked unread
            // unless the folder was empty beforehand.
            if (!ImportPreferences.isSelectAfterImport() || docs.size() > 100) {
                // Do not do smart selection if user preference is off
                // Do not do smart selection if more than 100 documents were imported
                smartSelection.set(false);
            }
            if (smartSelection.get()) {
                DatabaseService lastDocService = null;
                List<URN> documentURNs = new ArrayList<>();
                // Selection is kept only while all documents come from the same database; the
                // first document from a different one clears the flag and stops collecting URNs.
                for (AnnotatedPluginDocument apd : docs) {
                    DatabaseService currentDatabase = apd.getDatabase();
                    if (lastDocService != null && currentDatabase != lastDocService) {
                        smartSelection.set(false);
                        break;
                    }
                    lastDocService = currentDatabase;
                    documentURNs.add(apd.getURN());
                }
                DocumentUtilities.selectDocuments(documentURNs);
            }

            // Documents are marked unread only when they were not selected and the folder already
            // held documents.
            if (!smartSelection.get() && !smartSelectionWhenGeneiousEmpty) {
                // We didn't select, so mark these as unread
                markUnread(docs);
            }
        } catch (FileNotFoundException e) {
            // The more specific handlers come first so FileNotFoundException, cancellation and
            // pro-only cases get their own handling before the general IOException and
            // DocumentImportException handlers.
            Dialogs.showMessageDialog("Unable to open file: File not found", "Unable to open file", frame, Dialogs.DialogIcon.ERROR);
        } catch (IOException e) {
            Dialogs.showMessageDialog("Unable to read file: " + e.getMessage(), "Unable to read file", frame, Dialogs.DialogIcon.ERROR);
        } catch (DocumentImportException.Canceled e) {
            //don't show a dialog, just cancel import
        } catch (ProOnlyException e) {
            Dialogs.showMessageDialog(e.getMessage(), "Importer Not Available", frame, Dialogs.DialogIcon.INFORMATION);
        } catch (DocumentImportException e) {
            Dialogs.showMessageDialog(ErrorReporter.describe(e), "Import Failed", frame, Dialogs.DialogIcon.ERROR);
        }
        // The focus listener is removed on this path so later focus changes no longer touch this
        // import's flag.
        if (GuiUtilities.getMainFrame() != null) {
            GuiUtilities.getMainFrame().removeWindowFocusListener(importDialogLostFocusListener);
        }
        return docs;
    }

    /**
     * Progress after each document is i divided by the count, e.g. 0, 0.25, 0.5 and 0.75 for four
     * documents; when setProgress returns true the loop stops and the rest stay as they were.
     */
    private static void markUnread(List<AnnotatedPluginDocument> docs) {
        ProgressFrame progressFrame = new ProgressFrame("Marking documents unread", "Marking documents unread");
        for (int i = 0; i < docs.size(); i++) {
            AnnotatedPluginDocument doc = docs.get(i);
            doc.setUnread(true);
            if(progressFrame.setProgress((double)i / (double) docs.size())) {
                break;
            }
        }
        progressFrame.setComplete();
    }

    /**
     * Records the selection index in the registry before grouping, then picks a progress sink:
     * with a caller callback and no listener nothing is shown, otherwise a new ProgressFrame
     * opens.
     */
    static List<AnnotatedPluginDocument> importFromSource(FileChooser.FileSelection fileSelection, WritableDatabaseService homeFolder, DocumentFileImporter.ImportCallback callback, ProgressListener progress, DocumentAggregatingImportCallback.CreateSequenceListAction createSequenceListAction)
            throws IOException, DocumentImportException {
        importerRegistry.setSelectionIndex(fileSelection.getIndex());
        if (progress == null) {
            progress = callback != null ? ProgressListener.EMPTY : new ProgressFrame("Importing Files", "Importing files");
        }
        // Progress stays indeterminate until the composite listener starts reporting per-importer
        // shares.
        progress.setIndeterminateProgress();

        return importWithAggregation(fileSelection, homeFolder, callback, progress, createSequenceListAction);
    }

    @SuppressWarnings({"ConstantConditions"})
    private static List<AnnotatedPluginDocument> importWithAggregation(FileChooser.FileSelection fileSelection, final WritableDatabaseService homeFolder,
                                                                       DocumentFileImporter.ImportCallback callback, ProgressListener progress, DocumentAggregatingImportCallback.CreateSequenceListAction createSequenceListAction)
            throws DocumentImportException {
        // Maps each importer to the associations it will handle, each holding a source file and
        // its files.
        ListMultimap<DocumentFileImporter, ImportAssociation> importerGroup = importerRegistry.groupByImporter(fileSelection, progress);
        CompositeProgressListener compositeProgress = createCompositeProgress(progress, importerGroup);
        // A null composite means the files have zero total length, so nothing is imported and an
        // empty list is returned.
        if (compositeProgress == null) {
            return Collections.emptyList();
        }

        try {
            // ImportRunner returns both the documents and files still to import; those files are
            // imported again through this same method under the composite's next subtask, and
            // their documents are added to the result.
            DocumentAggregatingImportCallback.CollectedDocuments result = ImportRunner.importDocuments(homeFolder, createSequenceListAction, callback, importerGroup, compositeProgress);

            final List<File> files = result.files;
            if (!files.isEmpty()) {
                compositeProgress.beginSubtask();
                result.addDocuments(importWithAggregation(new FileChooser.FileSelection() {
                    public File[] getFiles() {
                        return files.toArray(new File[files.size()]);
                    }

                    public int getIndex() {
                        return -1;
                    }
                }, homeFolder, callback, compositeProgress, createSequenceListAction));
            }
            return result.documents;
        } finally {
            compositeProgress.setComplete();
            if (progress instanceof ProgressFrame) {
                ((ProgressFrame) progress).setComplete();
            }
        }
    }

    /**
     * Gives each association a share of progress equal to its source file's length, plus one extra
     * slot of half the total when any association holds more than one file; example: lengths 300
     * and 100 with aggregation give weights 300, 100 and 200.
     */
    private static CompositeProgressListener createCompositeProgress(ProgressListener progress, ListMultimap<DocumentFileImporter, ImportAssociation> importerGroup) {
        boolean shouldAggregate = false;
        List<ImportAssociation> list = new ArrayList<ImportAssociation>(importerGroup.values());
        for(int i = 0; i < importerGroup.size(); i++) {
            shouldAggregate |= list.get(i).files.size() > 1;
        }
        double[] progressAmounts = new double[importerGroup.size() + (shouldAggregate ? 1 : 0)];
        double total = 0;
        for(int i = 0; i < importerGroup.size(); i++) {
            progressAmounts[i] = list.get(i).sourceFile.length();
            total += progressAmounts[i];
        }
        // File.length returns 0 for empty or missing files; a zero total marks progress complete
        // and returns null, which importWithAggregation treats as nothing to import.
        if(MachineAccuracy.same(total, 0)) {
            progress.setProgress(1.0);
            return null;
        }
        if(shouldAggregate) {
            progressAmounts[progressAmounts.length - 1] = total / 2;
        }
        return new CompositeProgressListener(progress, progressAmounts);
    }

    public static void unregisterImporter(DocumentFileImporter importer) {
        importerRegistry.unregister(importer);
    }

    /**
     * Imports with no home folder through a callback that only records documents, and returns what
     * it recorded; sequence lists are created without asking.
     */
    public static List<AnnotatedPluginDocument> importFileRecording(File file, ProgressListener progressListener) throws IOException, DocumentImportException {
        DocumentFileImporterThatRecordsDocuments callback = new DocumentFileImporterThatRecordsDocuments();
        importFromSource(fileSource(file), null, callback, progressListener, DocumentAggregatingImportCallback.CreateSequenceListAction.CreateSequenceList);
        return callback.getDocuments();
    }

    /**
     * Imports a single file straight into the given folder without any dialogs or selection
     * handling; sequence lists are created without asking.
     */
    public static List<AnnotatedPluginDocument> importFileInto(File file, WritableDatabaseService homeFolder, ProgressListener progressListener) throws IOException, DocumentImportException {
        return importFromSource(fileSource(file), homeFolder, null, progressListener, DocumentAggregatingImportCallback.CreateSequenceListAction.CreateSequenceList);
    }

    private static FileChooser.FileSelection fileSource(final File file) {
        return new FileChooser.FileSelection() {
            public File[] getFiles() {
                return new File[]{file};
            }

            public int getIndex() {
                return -1;
            }
        };
    }

    /**
     * Wraps the single file in a selection with index -1 and hands the caller's callback and
     * progress listener to importFromSource with no home folder.
     */
    public static List<AnnotatedPluginDocument> importFileWithCallback(final File file, DocumentFileImporter.ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        final List<AnnotatedPluginDocument> resultDocuments = new ArrayList<AnnotatedPluginDocument>();
        importFromSource(new FileChooser.FileSelection() {
            public File[] getFiles() {
                return new File[]{file};
            }

            public int getIndex() {
                return -1;
            }
        }, null, callback, progressListener, DocumentAggregatingImportCallback.CreateSequenceListAction.CreateSequenceList
        );
        return resultDocuments;
    }

    public static List<DocumentFileImporter> getImporters() {
        return importerRegistry.getImporters();
    }

    /**
     * Non-file drops are rejected; file drops are accepted as a copy before the file list is read.
     */
    public static void importDroppedFiles(DropTargetDropEvent dtde, final WritableDatabaseService homeFolder, boolean importFiles, boolean importPlugins) {
        final boolean fileTransferable = SettingsFlusher.isFileTransferable(dtde.getTransferable());
        if (!fileTransferable) {
            dtde.rejectDrop();
            return;
        }

        dtde.acceptDrop(DnDConstants.ACTION_COPY);
        List<File> files = SettingsFlusher.getFilesFromTransferable(dtde.getTransferable());
        if (files == null) {
            return;
        }

        final List<File> filesToImport = new ArrayList<File>();
        for (File file : files) {
            // Plugin bundles are installed only when importPlugins is set; otherwise they are
            // imported like any other file.
            if (file.getName().endsWith(".gplugin") && importPlugins) {
                PluginInstaller.installPluginWithDialog(file, (JComponent) null);
            } else {
                filesToImport.add(file);
            }
        }

        // The import runs on a background thread via importSources, so the drop is reported
        // complete before the files are read.
        if (importFiles && !filesToImport.isEmpty()) {
            importSources(new FileChooser.FileSelection() {
                public File[] getFiles() {
                    return filesToImport.toArray(new File[filesToImport.size()]);
                }

                public int getIndex() {
                    return -1;
                }
            }, homeFolder);
        }

        dtde.dropComplete(true);
    }

    /**
     * Only annotated documents are expected from the import path; the PluginDocument overload
     * throws IllegalStateException if it is ever called.
     */
    private static class DocumentFileImporterThatRecordsDocuments extends DocumentFileImporter.ImportCallback {
        final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();

        public List<AnnotatedPluginDocument> getDocuments() {
            return documents;
        }

        public AnnotatedPluginDocument addDocument(PluginDocument document) {
            throw new IllegalStateException("add PluginDocument shouldn't get called");
        }

        @Override
        public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
            documents.add(document);
            return document;
        }
    }
}
