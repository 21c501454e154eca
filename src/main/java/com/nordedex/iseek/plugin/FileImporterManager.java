/*
 * Keeps the registry of document file importers and runs every file import. Files arrive from the
 * import menu actions, from requests to open a file, and from drag-and-drop, and all of them end
 * in importFiles, which starts a background thread. On that thread runImport picks a destination
 * database, and importAndCollect chooses an importer for each file before importing the files one
 * by one under a progress bar weighted by file size. An importer is chosen by the type picked in
 * the file dialog, by file extension, by sampling the start of the file, or by asking the user.
 * The importers list and the fileFilters list share indices, and these indices are also what
 * ImportChoice and the dialog's file type value refer to.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.ActionsManager;
import com.nordedex.iseek.application.InternalDocumentFileImporter;
import com.nordedex.iseek.standard.preferences.ViewPreferences;
import com.nordedex.utilities.FileUtils;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import jebl.math.MachineAccuracy;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.util.SimpleListener;

import unnamed.ListenerManager;

/**
 * Holds only static state and methods; the lists below belong to the whole application and are
 * changed by registerImporter and unregisterImporter.
 */
public final class FileImporterManager {

    /**
     * Parallel to fileFilters: position i in both lists belongs to the same importer, so additions
     * and removals must touch both lists at the same index.
     */
    private static final List<DocumentFileImporter> importers = new ArrayList<DocumentFileImporter>();
    private static final List<FileUtils.LoadFileNameFilter> fileFilters = new ArrayList<FileUtils.LoadFileNameFilter>();
    /**
     * Both actions are built once, by the first registerImporter call, and read fileFilters when
     * clicked, so importers registered later still appear in the chooser.
     */
    private static GeneiousAction importFileAction = null;
    private static GeneiousAction importSingleFileAction = null;

    /**
     * Filter index picked in the last file dialog, stored by importAndCollect and passed back to
     * promptForLoadFile so the next dialog can start on it; -1 means no explicit type, which makes
     * resolveImportChoices auto-detect.
     */
    private static int lastFileType = -1;

    /**
     * Registers an importer and creates the import actions on first use.
     * @param importer the {@link DocumentFileImporter} to register
     */
    public static void registerImporter(DocumentFileImporter importer) {
        // Both values are checked before anything is added, so an importer that fails here never
        // enters either list; the filter below and detectImporterForFile both depend on them.
        if (importer.getPermissibleExtensions() == null) {
            throw new NullPointerException("DocumentFileImporter.getPermissibleExtensions() cannot return null");
        }
        if (importer.getFileTypeDescription() == null) {
            throw new NullPointerException("DocumentFileImporter.getFileTypeDescription() cannot return null");
        }
        importers.add(importer);
        // Appended right after the importer so the two lists keep the same index.
        fileFilters.add(FileUtils.getSimpleLoadFileFilter(
                importer.arePermissibleExtensionsCaseSensitive(),
                FileUtils.verboseFileTypeDescription(importer.isProOnly(), importer.getFileTypeDescription(), importer.getPermissibleExtensions()),
                importer.getPermissibleExtensions()
        ));

        // Later registrations skip this block and only extend the lists.
        if (importFileAction == null) {
            String importFileName = SystemUtilities.isMac() ? "From Multiple Files..." : "From File...";
            Icons fileIcon = IconUtilities.getIcons("import_16.png", "import_24.png");
            KeyStroke importShortcutKey = KeyStroke.getKeyStroke(
                    KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
            importFileAction = new GeneiousAction(
                    new GeneiousActionOptions(importFileName, "Import documents into Geneious from files on your computer", SystemUtilities.isMac() ? null : fileIcon).setMainMenuLocation(GeneiousActionOptions.MainMenu.Import, 0.11).setShortcutKey(SystemUtilities.isMac() ? null : importShortcutKey)
                            .setToolbarName("Import").setInMainToolbar(false, 0.09)
            ) {
                public void actionPerformed(ActionEvent e) {
                    // The third prompt argument is true here and false in the single-file action,
                    // matching the two labels; if the prompt yields null, importFiles does
                    // nothing, so cancelling the chooser is harmless.
                    FileImporterManager.importFiles((FileUtils.UserSelectedFiles)FileUtils.promptForLoadFile(fileFilters, lastFileType, true, true, FileUtils.FileSelectionType.FILES_ONLY, "Choose Files to Import", "Import"), null);
                }
            };

            // Built on every platform but added to ActionsManager only on Mac, in the branch
            // below.
            importSingleFileAction = new GeneiousAction(
                    new GeneiousActionOptions("From File...", "Import documents into Geneious from a file on your computer", SystemUtilities.isMac() ? fileIcon : null).setMainMenuLocation(GeneiousActionOptions.MainMenu.Import, 0.1).setShortcutKey(SystemUtilities.isMac() ? importShortcutKey : null).setToolbarName("Import").setInMainToolbar(false, 0.09)
            ) {
                public void actionPerformed(ActionEvent e) {
                    FileImporterManager.importFiles((FileUtils.UserSelectedFiles)FileUtils.promptForLoadFile(fileFilters, lastFileType, false, true, FileUtils.FileSelectionType.FILES_ONLY, "Choose File to Import", "Import"), null);
                }
            };
            // Elsewhere only importFileAction is added, and it keeps its default toolbar name.
            if (SystemUtilities.isMac()) {
                importFileAction.getOptions().setToolbarName("Import Multiple Files");
                ActionsManager.addAction(importSingleFileAction);
            }
            ActionsManager.addAction(importFileAction);
        }
    }

    /**
     * Files requested through openFile before the listener registered below has run; read and
     * written only while holding the FileImporterManager class lock.
     */
    static List<File> pendingFiles;
    static boolean pendingFilesProcessed = false;

    /**
     * Works in two phases. Until the listener sets pendingFilesProcessed, files are queued;
     * afterwards each file is handled at once. Example: three files opened early leave the first
     * one creating the queue and the listener and the other two appended; when the listener fires,
     * all three are handled in arrival order.
     */
    public static void openFile(final File file) {
        synchronized(FileImporterManager.class) {
            if (pendingFilesProcessed) {
                // The suffix check is case-sensitive; only names ending exactly in ".gplugin" go
                // to the plugin installer instead of the importer.
                if(file.getName().endsWith(".gplugin")) {
                    PluginInstaller.installPluginWithDialog(file, null);
                } else {
                    // A single file with fileType -1, so its importer is detected and the user is
                    // asked for a destination.
                    importFiles(new FileUtils.UserSelectedFiles() {
                        public File[] getFiles() {
                            return new File[]{file};
                        }

                        public int fileType() {
                            return -1;
                        }
                    }, null);
                }
            }
            else {
                // Only the first queued file creates the list and registers the listener, so
                // exactly one listener exists for the queue.
                if(pendingFiles == null) {
                    pendingFiles = new ArrayList<File>();
                    pendingFiles.add(file);
                    ListenerManager.addListener(new SimpleListener() {
                        public void objectChanged() {
                            synchronized (FileImporterManager.class) {
                                // Guards against a second notification; because the flag is set
                                // under the same lock that openFile takes, files arriving later
                                // are handled directly and never added to a queue that has already
                                // been drained.
                                if (pendingFilesProcessed) {
                                    return;
                                }
                                pendingFilesProcessed = true;
                                // Plugins are installed one by one, while all other queued files
                                // are gathered into one import, so they share one destination
                                // prompt and one progress frame.
                                final List<File> list = new ArrayList<File>();
                                for (File pending : pendingFiles) {
                                    if(pending.getName().endsWith(".gplugin")) {
                                        PluginInstaller.installPluginWithDialog(pending, null);
                                    } else {
                                        list.add(pending);
                                    }
                                }
                                if(!list.isEmpty()) {
                                    FileImporterManager.importFiles(new FileUtils.UserSelectedFiles() {
                                        public File[] getFiles() {
                                            return list.toArray(new File[0]);
                                        }

                                        public int fileType() {
                                            return -1;
                                        }
                                    }, null);
                                }
                            }
                        }
                    });
                }
                else {
                    pendingFiles.add(file);
                }
            }
        }
    }

    /**
     * Imports the supplied files into the application on a background thread.
     * @param f the files to import. If this is null this method does nothing.
     * @param service the database to save the newly imported documents into. If null a destination is requested.
     */
    public static void importFiles(final FileUtils.UserSelectedFiles f, final WritableDatabaseService service) {
        // Null is what a cancelled file chooser produces; then no thread is started.
        if (f != null) {
            Runnable r = new Runnable() {
                public void run() {
                    // Runs on its own thread so the caller, often the event dispatch thread, is
                    // not blocked; dialogs raised during the import go through Swing and
                    // invokeAndWait.
                    runImport(f, service);
                }
            };
            (new Thread(r, "import files")).start();
        }
    }

    /**
     * Order: watch main-frame focus, resolve the destination, import, then either select the new
     * documents or mark them unread, show any error, and finally remove the focus listener.
     */
    private static void runImport(FileUtils.UserSelectedFiles f, WritableDatabaseService service) {
        // Starts true and is cleared by a focus change, by the view preference, by more than 100
        // results, or by results that lie in more than one database.
        final AtomicBoolean selectDocs = new AtomicBoolean(true);
        // documents are not selected if the user switches to another frame during the import
        WindowFocusListener wfl = new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
                // Only focus arriving from another JFrame counts; focus returning from a dialog or
                // other non-frame window leaves selection enabled.
                if (e.getOppositeWindow() instanceof JFrame) {
                    selectDocs.set(false);
                }
            }
            public void windowLostFocus(WindowEvent e) {
            }
        };

        if(GuiUtilities.getMainFrame() != null) {
            GuiUtilities.getMainFrame().addWindowFocusListener(wfl);
        }


        WritableDatabaseService imgdb = service;
        // With no given service the user chooses a destination; a null answer means none was
        // chosen and the import is abandoned before any file is read.
        if (imgdb == null) {
            imgdb = ResultsManager.resolveDestination(false, null, null, null, null, null);
            if (imgdb == null) {
                return;
            }
        }

        AbstractFrame frame = GuiUtilities.getMainFrame();
        try {
            // Counted before the import so unread marking is skipped when the destination was
            // empty beforehand.
            int initialDocCount = imgdb.getDocumentCount(false);
            List<AnnotatedPluginDocument> results = FileImporterManager.importAndCollect(f, imgdb, null, null);
            // Example: an import yielding 150 documents is never selected automatically, even when
            // the preference allows it.
            if (!ViewPreferences.isSelectGeneratedDocs() || results.size() > 100) {
                selectDocs.set(false);
            }
            if(selectDocs.get()) {
                DatabaseService lastDatabase = null;
                List<URN> selectedDocuments = new ArrayList<URN>();
                // Database objects are compared by identity; the first document whose database
                // differs from the previous one's clears selectDocs, so those documents are marked
                // unread below.
                for (AnnotatedPluginDocument log : results) {
                    DatabaseService database = log.getDatabase();
                    if(lastDatabase != null && database != lastDatabase) {
                        selectDocs.set(false);
                        break;
                    }
                    lastDatabase = database;
                    selectedDocuments.add(log.getURN());
                }
                DocumentUtilities.selectDocuments(selectedDocuments);
            }
            // Documents that are not selected are flagged unread so they stand out, except in a
            // destination that held nothing before the import.
            if (!selectDocs.get() && initialDocCount != 0) {
                markUnread(results);
            }
        } catch (FileNotFoundException ex) {
            Dialogs.showMessageDialog("Unable to open file: File not found", "Unable to open file", frame, Dialogs.DialogIcon.ERROR);
        } catch (IOException ex) {
            Dialogs.showMessageDialog("Unable to read file: " + ex.getMessage(), "Unable to read file", frame, Dialogs.DialogIcon.ERROR);
        } catch (DocumentImportException ex) {
            // A cancelled import shows no dialog; the importer-unavailable case is recognised by
            // exact text equality with getImporterUnavailableMessage and shown as information, not
            // as an error.
            if (!(ex instanceof DocumentImportException.Canceled)) {
                if (ex.getMessage().equals(getImporterUnavailableMessage())) {
                    Dialogs.showMessageDialog(ex.getMessage(), "Importer Not Available", frame, Dialogs.DialogIcon.INFORMATION);
                } else {
                    Dialogs.showMessageDialog(ex.getMessage(), "Import Error", frame, Dialogs.DialogIcon.ERROR);
                }
            }
        }

        // Paired with the addWindowFocusListener call above so each import leaves no listener
        // behind.
        GuiUtilities.getMainFrame().removeWindowFocusListener(wfl);
    }

    /**
     * Sets each document unread under its own cancellable progress frame.
     */
    private static void markUnread(List<AnnotatedPluginDocument> results) {
        ProgressFrame progressFrame = new ProgressFrame("Marking documents unread", "Marking documents unread", 1000, true);

        for(int i = 0; i < results.size(); i++) {
            AnnotatedPluginDocument document = results.get(i);
            document.setUnread(true);
            // Fraction done before this document, e.g. the third of four documents reports 2/4 =
            // 0.5; a true return, which jebl listeners use to report cancellation, stops the loop
            // and leaves the remaining documents unchanged.
            if(progressFrame.setProgress(i / (double)results.size())) {
                break;
            }
        }
        
        progressFrame.setComplete();
    }


    /**
     * Shared by runImport and importDocuments; returns the documents produced and throws on
     * database errors, importer errors, or files that yield nothing.
     */
    private static List<AnnotatedPluginDocument> importAndCollect(
            FileUtils.UserSelectedFiles f,
            WritableDatabaseService service,
            DocumentFileImporter.ImportCallback callback,
            ProgressListener progress) throws IOException, DocumentImportException {
        // Recorded before anything else, so the next dialog starts on this type even if this
        // import fails.
        lastFileType = f.fileType();
        File[] files = f.getFiles();

        // Interactive imports without a callback get a visible progress frame; imports driven by a
        // callback, such as importDocuments, stay silent unless the caller supplied a listener.
        if (progress == null) {
            if (callback == null) {
                progress = new ProgressFrame("Importing Files", "Importing files", 0, true);
            } else {
                progress = ProgressListener.EMPTY;
            }
        }

        // Indeterminate while importers are being resolved, because that step may block on user
        // prompts.
        progress.setIndeterminateProgress();
        // The progress frame's window, when there is one, becomes the parent of any dialog raised
        // while choosing importers.
        ImportChoice[] importerIndicies = resolveImportChoices(f, getProgressWindow(progress));

        List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
        // Null choices means the user picked Cancel All or Cancel; an empty list is returned with
        // no exception, so runImport shows nothing.
        if (importerIndicies == null || progress.isCanceled()) {
            if (progress instanceof ProgressFrame) {
                ((ProgressFrame)progress).setComplete();
            }
            return results;
        }

        // Each file's share of the bar is its byte length, with skipped files weighted 0. Example:
        // files of 100 and 300 bytes give the first file a quarter of the bar.
        double[] sizes = new double[files.length];
        double totalSize = 0;
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = importerIndicies[i].getStatus() == ImportChoice.SKIP ? 0 : files[i].length();
            totalSize += sizes[i];
        }
        // If every file was skipped or empty the weights sum to zero, so the bar is filled and an
        // empty list is returned before a composite listener is built.
        if (MachineAccuracy.same(totalSize, 0.0)) {
            progress.setProgress(1.0);
            return Collections.emptyList();
        }
        CompositeProgressListener subProgress = new CompositeProgressListener(progress, sizes);

        try {
            DatabaseServiceException databaseServiceException = null;
            DocumentImportException syntaxException = null;
            List<File> unimported = new ArrayList<File>();
            ValidatingImportCallback.ValidityCheckResult validityCheckResult = null;
            for (int i = 0; i < files.length; i++) {
                // Advanced at the top of each pass after the first, skipped files included, so
                // subtask i always matches file i and its weight.
                if (i > 0) {
                    subProgress.beginNextSubtask();
                }
                // After the first database or importer error, the remaining files are not
                // attempted; the stored error is thrown after the loop.
                if (databaseServiceException != null || syntaxException != null) {
                    break;
                }
                File file = files[i];
                if (importerIndicies[i].getStatus() == ImportChoice.SKIP) {
                    continue;
                }
                // Result count before this file; if it is unchanged afterwards, the file produced
                // no documents.
                int n = results.size();
                DocumentFileImporter currentImporter = importers.get(importerIndicies[i].getImporterIndex());
                // Internal importers receive a one-file list and append into results themselves;
                // any other importer is driven through ValidatingImportCallback and its documents
                // are added here.
                if(currentImporter instanceof InternalDocumentFileImporter) {
                    InternalDocumentFileImporter importer = (InternalDocumentFileImporter)currentImporter;
                    List<File> singleFileList = new ArrayList<File>();
                    singleFileList.add(file);
                    importer.importDocuments(singleFileList, service, callback, results, subProgress);
                }
                else {
                    try {
                        ValidatingImportCallback validatingCallback = new ValidatingImportCallback(file, currentImporter, callback, service, validityCheckResult);
                        List<AnnotatedPluginDocument> execute = validatingCallback.importDocuments(subProgress);
                        // The validity result is passed to the next file's
                        // ValidatingImportCallback constructor, so it carries over from file to
                        // file.
                        validityCheckResult = validatingCallback.getValidityResult();
                        results.addAll(execute);
                    } catch (DatabaseServiceException ex) {
                        databaseServiceException = ex;
                    } catch (DocumentImportException ex) {
                        syntaxException = ex;
                    }
                }
                // Cancelling returns the documents imported so far, without an error and without
                // the unimported-files message.
                if (subProgress.isCanceled()) {
                    return results;
                }
                // A file that produced nothing, including one whose importer threw, counts as
                // unimported; a stored error, however, is thrown first.
                if (results.size() - n == 0) {
                    unimported.add(file);
                }
            }

            // A database failure takes precedence over an importer failure and is rewrapped as a
            // DocumentImportException so runImport can report it.
            if (databaseServiceException != null) {
                throw new DocumentImportException("Import failed to save document: " + databaseServiceException.getMessage());
            }
            if (syntaxException != null) {
                throw syntaxException;
            }

            // Example: 12 failed files give a message with the count but no names; 10 or fewer are
            // listed by name.
            if (unimported.size() > 0) {
                String message = "No documents were imported succesfully from " + unimported.size() + " file(s):\n";
                if (unimported.size() < 11) {
                    for (File file : unimported) {
                        message += "\n" + file.getName();
                    }
                }
                message += "\n\n The file type(s) may not be supported.";
                throw new DocumentImportException(message);
            }
            subProgress.setComplete();
        } finally {
            subProgress.setComplete();
            if (progress instanceof ProgressFrame) {
                ((ProgressFrame)progress).setComplete();
            }
        }

        return results;
    }

    /**
     * Listeners that are not frames have no window, so dialogs get a null parent.
     */
    private static Window getProgressWindow(ProgressListener progress) {
        if (progress instanceof ProgressFrame) {
            return ((ProgressFrame)progress).getWindow();
        }
        else {
            return null;
        }
    }

    /**
     * The same text is compared against in runImport to choose the information dialog.
     */
    private static String getImporterUnavailableMessage() {
        return "This importer is only available in the " + License.proVersionSuffix() + " version of " + Program.name() + ".";
    }

    /**
     * Returns one choice per file, in file order, or null if the user cancels all; a missing file
     * is reported and marked SKIP rather than stopping the whole import.
     */
    private static ImportChoice[] resolveImportChoices(FileUtils.UserSelectedFiles f, Window window) {
        File[] files = f.getFiles();
        ImportChoice[] chosenImporter = new ImportChoice[files.length];
        // Importer picked with "Use For All"; once set, later files with no explicit type reuse it
        // without further prompts.
        int sharedImporter = -1;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            // Every file starts with the type from the file dialog; -1 means detect it below.
            chosenImporter[i] = new ImportChoice(ImportChoice.USE_IMPORTER, f.fileType());
            // Example: a missing path "/data/seq" with an explicit importer whose extensions are
            // ".fasta" and ".fa" resolves to "/data/seq.fasta" only if that is the sole existing
            // candidate; zero or two matches leave file null.
            if (!file.exists()) {
                if (chosenImporter[i].getImporterIndex() != -1) {
                    // The path may lack its extension - use it if exactly one permissible extension gives an existing file
                    String nameWithoutExtension = file.getPath();
                    file = null;
                    int numFound = 0;

                    for (String extension : importers.get(chosenImporter[i].getImporterIndex()).getPermissibleExtensions()) {
                        String fileName = nameWithoutExtension + extension;
                        File testFile = new File(fileName);
                        if (testFile.exists()) {
                            numFound++;
                            file = testFile;
                        }
                    }
                    if (numFound != 1) {
                        file = null;
                    }
                } else {
                    // Without an explicit type no extensions are tried, so a missing file is
                    // reported and skipped.
                    file = null;
                }

                if (file == null) {
                    Dialogs.showMessageDialog("File does not exist: " + files[i].getName(), "Import File not found", window, Dialogs.DialogIcon.ERROR);
                    chosenImporter[i] = new ImportChoice(ImportChoice.SKIP, -1);
                    continue;
                }
                // The resolved file replaces the entry in this method's local array and is the
                // file handed to detection below.
                files[i] = file;
            }

            // Detection runs only for files with no explicit type; files typed in the dialog keep
            // the index set above.
            if (chosenImporter[i].getImporterIndex() == -1) {
                if (sharedImporter == -1) {
                    // The multiple-files flag adds the "Use For All", "Skip File" and "Cancel All"
                    // buttons to the prompt.
                    chosenImporter[i] = detectImporterForFile(file, files.length > 1, window);
                    // STOP aborts the whole batch, including files that already have a choice.
                    if (chosenImporter[i].getStatus() == ImportChoice.STOP) {
                        return null;
                    }
                    if (chosenImporter[i].getStatus() == ImportChoice.ALL_LIKE_THIS) {
                        sharedImporter = chosenImporter[i].getImporterIndex();
                    }
                } else {
                    // "Use For All" was chosen for an earlier file
                    chosenImporter[i] = new ImportChoice(ImportChoice.USE_IMPORTER, sharedImporter);
                }
            }
        }
        return chosenImporter;
    }

    /**
     * Imports documents from a file without saving them to a database.
     * @param file     The file to import
     * @param progress the progress listener, may be null
     * @return  The list of documents produced.
     * @throws IOException
     * @throws DocumentImportException
     */
    public static List<AnnotatedPluginDocument> importDocuments(final File file, ProgressListener progress) throws IOException, DocumentImportException {
        // Collects documents through the callback rather than a database: service is null,
        // fileType -1 forces detection, and the non-null callback means a null progress becomes
        // ProgressListener.EMPTY.
        final ArrayList<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();

        importAndCollect(new FileUtils.UserSelectedFiles() {
            public File[] getFiles() {
                return new File[] { file };
            }

            public int fileType() {
                return -1;
            }
        }, null,
                new DocumentFileImporter.ImportCallback() {
                    // Only annotated documents are collected; plain plugin documents passed here
                    // are dropped and null is returned.
                    public AnnotatedPluginDocument addDocument(PluginDocument document) {
                        return null;
                    }

                    @Override
                    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                        results.add(document);
                        return document;
                    }
                },
                progress);
        return results;
    }

    /**
     * Get a copy of the list of DocumentFileImporters which have been registered.
     *
     * @return the registered DocumentFileImporters.
     */
    public static List<DocumentFileImporter> getRegisteredImporters() {
        // A new list each call, so callers cannot change the registry through it.
        return new ArrayList<DocumentFileImporter>(importers);
    }


    /**
     * Pairs a status with an index into importers; the index is -1 when the status is SKIP with no
     * importer.
     */
    private static class ImportChoice {
        private int status;
        private int importerIndex;

        /**
         * None of the four is 0, so in detectImporterForFile a button value of 0 means plain OK.
         */
        private static final int USE_IMPORTER = 1;
        private static final int ALL_LIKE_THIS = 2;
        private static final int SKIP = 3;
        private static final int STOP = 4;

        public ImportChoice(int status, int importerIndex) {
            this.status = status;
            this.importerIndex = importerIndex;
        }

        public int getStatus() {
            return status;
        }

        public int getImporterIndex() {
            return importerIndex;
        }
    }

    /**
     * Narrows candidates first by extension, then by sampling the file's start, and prompts the
     * user unless exactly one candidate remains.
     */
    private static ImportChoice detectImporterForFile(File f, boolean multipleFiles, Window frame) {
        // find the importers whose extensions match this file
        List<Integer> possImporterIndices = new ArrayList<Integer>();

        for (DocumentFileImporter dfi : importers) {
            // A throwaway filter with an empty description is built only to test the name; indexOf
            // gives the importer's position in the shared list.
            if (((FilenameFilter) FileUtils.getSimpleLoadFileFilter(dfi.arePermissibleExtensionsCaseSensitive(), "", dfi.getPermissibleExtensions())).accept(f.getParentFile(), f.getName())) {
                possImporterIndices.add(importers.indexOf(dfi));
            }
        }

        // Exactly one extension match is taken without reading the file; zero or several lead to
        // content sampling.
        if (possImporterIndices.size() != 1) {
            try {
                // Reads at most 512 characters with the platform's default charset in a single
                // read, which may return fewer.
                FileReader fReader = new FileReader(f);
                char[] firstPartOfDocument = new char[512];
                int numChars = fReader.read(firstPartOfDocument, 0, firstPartOfDocument.length);
                // A read of -1 at the very start means the file is empty; it is skipped after a
                // message and never offered to the user.
                if (numChars == -1) {
                    Dialogs.showMessageDialog("The file " + f.getName() + " could not be imported because it is empty.", "Message", frame, Dialogs.DialogIcon.INFORMATION);
                    return new ImportChoice(ImportChoice.SKIP, -1);
                }

                // if there were any non-whitespace chars then continue
                String firstPart = new String(firstPartOfDocument, 0, numChars);
                // A start made only of whitespace skips sampling, and the user is then offered
                // every importer.
                if (numChars > 0 && firstPart.trim().length() > 0) {

                    List<Integer> allReadable = new ArrayList<Integer>();
                    List<DocumentFileImporter> importersToQuery = importers;
                    // Extension matches, when present, limit which importers are sampled;
                    // otherwise all are sampled. The list is then cleared so it can collect the
                    // accepting importers instead.
                    if (possImporterIndices.size() > 0) {
                        importersToQuery = new ArrayList<DocumentFileImporter>();
                        for (int i : possImporterIndices) {
                            importersToQuery.add(importers.get(i));
                        }
                        possImporterIndices.clear();
                    }

                    for (DocumentFileImporter importer : importersToQuery) {
                        int importerIndex = importers.indexOf(importer);
                        DocumentFileImporter.AutoDetectStatus currentStatus = importer.tentativeAutoDetect(f, firstPart);
                        // A null status breaks the importer contract and ends detection with an
                        // exception.
                        if (currentStatus == null) {
                            throw new NullPointerException("DocumentFileImporter.tentativeAutoDetect() cannot return null");
                        }
                        switch (currentStatus)
                        {
                            // An accept outranks a maybe: maybe answers are used only when no
                            // importer accepts, and any other status drops the importer.
                            case ACCEPT_FILE:
                                // avoid duplicate entries
                                if (possImporterIndices.indexOf(importerIndex) < 0) {
                                    possImporterIndices.add(importerIndex);
                                }
                                break;
                            case MAYBE:
                                allReadable.add(importerIndex);
                                break;
                        }
                    }

                    // With no accepts the maybe list replaces the candidates; it may itself be
                    // empty.
                    if (possImporterIndices.size() == 0) {
                        possImporterIndices = allReadable;
                    }
                }
            } catch (FileNotFoundException e1) {
                /* file was there a moment ago ... so shouldn't happen */

            } catch (IOException e1) {
                // the user is asked to choose a type below
            }
        }

        int chosenImporterIndex;
        // Example: one importer accepting the sample, or one extension match, selects it with no
        // dialog.
        if (possImporterIndices.size() == 1) {
            chosenImporterIndex = possImporterIndices.get(0);
        } else { // ask user to select importer
            // With no candidates left every registered importer is offered.
            if (possImporterIndices.size() == 0) {
                for (int i = 0; i < importers.size(); i++) {
                    possImporterIndices.add(i);
                }
            }

            // Labels are the importers' file type descriptions, in candidate order before sorting.
            final String[] options = new String[possImporterIndices.size()];
            int i = 0;
            for (int possIndex : possImporterIndices) {
                options[i] = importers.get(possIndex).getFileTypeDescription();
                i++;
            }

            // insertion sort to order the options alphabetically, keeping track of their original positions
            int[] orderIndices = new int[options.length];
            // orderIndices[k] ends up as the pre-sort position of the label now at k. Example:
            // ["Text","FASTA","BAM"] sorts case-insensitively to ["BAM","FASTA","Text"] with
            // orderIndices [2,1,0].
            for (int j = 0; j < orderIndices.length; j++) orderIndices[j] = j;
            for (int j = 1; j < options.length; j++) {
                int innerLoopCounter = j;
                String temp = options[innerLoopCounter];
                int tempI = orderIndices[innerLoopCounter];
                while (innerLoopCounter > 0 && options[innerLoopCounter - 1].compareToIgnoreCase(temp) > 0)  {
                    orderIndices[innerLoopCounter] = orderIndices[innerLoopCounter - 1];
                    options[innerLoopCounter] = options[innerLoopCounter - 1];
                    innerLoopCounter--;
                }
                options[innerLoopCounter] = temp;
                orderIndices[innerLoopCounter] = tempI;
            }

            final String imporMessage = "Please select import type for " + f.getName() + ":";
            String labelString = f.getName();
            // Example: a 50-character name is cut to its first 40 characters plus "..." in the
            // title, while the message keeps the full name.
            if (labelString.length() > 40) {
                labelString = labelString.substring(0, 40) + "...";
            }
            final String imporDialogTitle = "File type of " + labelString;
            // Atomic holders carry the selected label and the pressed button from the event
            // dispatch thread back to this thread.
            final AtomicReference<String> okChosen = new AtomicReference<String>();
            okChosen.set("");
            final AtomicInteger whichButton = new AtomicInteger(0);

            final String Skip_File = "Skip File";
            final String Cancel_All = "Cancel All";
            final String Use_for_All = "Use For All";

            Runnable task = new Runnable() {
                public void run() {
                    Dialogs.DialogOptions imporDialogOptions;
                    // A single file gets OK and Cancel; several files get four buttons.
                    if (!multipleFiles) {
                        imporDialogOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, imporDialogTitle, frame);
                    } else {
                        imporDialogOptions = new Dialogs.DialogOptions(new String[]{
                                "OK",
                                Use_for_All,
                                Skip_File,
                                Cancel_All
                        }, imporDialogTitle, frame);
                    }
                    imporDialogOptions.setMaxWidth(400);

                    JPanel imporJPanel = new JPanel(new BorderLayout(0, 10));
                    imporJPanel.setOpaque(false);
                    JComponent imporMessageComp = Dialogs.createTextComponentForDialog(imporMessage, true, imporDialogOptions);
                    imporJPanel.setOpaque(false);
                    // Logs the offered types to help trace what the user saw.
                    Logs.temp("Prompting for file type. Types available=" + Arrays.toString(options));
                    JComboBox fileTypeCombo = new JComboBox(options);
                    fileTypeCombo.setMaximumRowCount(30);
                    fileTypeCombo.setOpaque(false);

                    imporJPanel.add(imporMessageComp, BorderLayout.CENTER);
                    imporJPanel.add(fileTypeCombo, BorderLayout.SOUTH);

                    Object result = Dialogs.showDialog(imporDialogOptions, imporJPanel);

                    // The selected label is read whatever button was pressed, so Skip and Use For
                    // All still carry an importer.
                    okChosen.set((String) fileTypeCombo.getSelectedItem());

                    // Cancel and Cancel All both map to STOP; OK sets nothing, leaving 0.
                    if (result.equals(Cancel_All) || result.equals(Dialogs.CANCEL)) {
                        whichButton.set(ImportChoice.STOP);
                    } else if (result.equals(Skip_File)) {
                        whichButton.set(ImportChoice.SKIP);
                    } else if (result.equals(Use_for_All)) {
                        whichButton.set(ImportChoice.ALL_LIKE_THIS);
                    }
                }
            };

            try {
                // Blocks this thread until the dialog closes, so detection must run off the event
                // dispatch thread, as runImport does via importFiles' thread.
                SwingUtilities.invokeAndWait(task);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            // map the selected description back to its importer index
            chosenImporterIndex = possImporterIndices.get(orderIndices[Arrays.asList(options).indexOf(okChosen.get())]);
            // Example: "Use For All" returns ALL_LIKE_THIS with the chosen index, which
            // resolveImportChoices stores as sharedImporter.
            if (whichButton.get() != 0) {
                return new ImportChoice(whichButton.get(), chosenImporterIndex);
            }
        }
        return new ImportChoice(ImportChoice.USE_IMPORTER, chosenImporterIndex);
    }

    /**
     * Removes the importer and its filter at the same index; importers after it move down one
     * place, shifting any stored index such as lastFileType.
     */
    public static void unregisterImporter(DocumentFileImporter importer) {
        int index = importers.indexOf(importer);
        if(index != -1) {
            importers.remove(index);
            fileFilters.remove(index);
        }
        else {
            Logs.warning("trying to remove file importer action that hasn't been added");
        }
    }

    /**
     * installPlugins controls whether ".gplugin" files are installed or treated as ordinary files;
     * importDropped controls whether the other files are imported at all.
     */
    public static void handleDrop(DropTargetDropEvent event, final WritableDatabaseService service, boolean importDropped, boolean installPlugins) {
        // Drops carrying neither a file list nor a URI list are refused.
        if(!isDropSupported(event)) {
            event.rejectDrop();
            return;
        }

        event.acceptDrop(1);

        List<File> files = getDroppedFiles(event);

        // Null means the dropped data could not be read or parsed, so nothing is installed or
        // imported.
        if(files == null) {
            return;
        }

        //process gplugins and collect non-gplugins into toImport list
        final List<File> toImport = new ArrayList<File>();
        for(File file : files) {
            // When installPlugins is false a ".gplugin" file goes into toImport like any other
            // file.
            if(file.getName().endsWith(".gplugin") && installPlugins) {
                PluginInstaller.installPluginWithDialog(file, null);
            } else {
                toImport.add(file);
            }
        }
        // The remaining files go to the given service, or to a user-chosen destination when
        // service is null.
        if(importDropped && !toImport.isEmpty()) {
            importFiles(new FileUtils.UserSelectedFiles() {
                public File[] getFiles() {
                    return toImport.toArray(new File[toImport.size()]);
                }

                public int fileType() {
                    return -1;
                }
            }, service);
        }
        event.dropComplete(true);
    }

    // The flavor for text/uri-list
    static public final DataFlavor uriListFlavor = getDataFlavor();

    /**
     * Builds the text/uri-list flavor with String as the data class; if construction fails the
     * flavor is null and every check on it is skipped.
     */
    private static DataFlavor getDataFlavor() {
        try {
            return new DataFlavor("text/uri-list;class=java.lang.String");
        } catch (ClassNotFoundException classnotfoundexception) {
            // flavor is unavailable
        }
        return null;
    }

    /**
     * Accepts drag and drop events that carry a Java file list or a URI list; any other event type
     * returns false.
     */
    public static boolean isDropSupported(DropTargetEvent event) {
        boolean ok = false;

        if (event instanceof DropTargetDropEvent) {
            DropTargetDropEvent de = (DropTargetDropEvent) event;

            if (de.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ||
                    (uriListFlavor != null && de.isDataFlavorSupported(uriListFlavor)))
                ok = true;
        } else if (event instanceof DropTargetDragEvent) {
            DropTargetDragEvent de = (DropTargetDragEvent) event;
            if (de.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ||
                    (uriListFlavor != null && de.isDataFlavorSupported(uriListFlavor)))
                ok = true;
        }
        return ok;
    }

    /**
     * Prefers the Java file list and falls back to the URI list; any read failure returns null.
     */
    static private List<File> getDroppedFiles(DropTargetDropEvent dtde) {
        Transferable tr = dtde.getTransferable();
        List<File> result;
        try {
            if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                // The list is cast without a check to a list of File objects.
                result = (List<File>) tr.getTransferData(DataFlavor.javaFileListFlavor);
            } else if (uriListFlavor != null && dtde.isDataFlavorSupported(uriListFlavor)) {
                result = parseUriList((String) tr.getTransferData(uriListFlavor));
                if (result == null) return null;
            } else
                return null;
        } catch (UnsupportedFlavorException ex) {
            // This shouldnt happen because we've already
            // checked that these flavours are supported.
            Logs.warning("Unsupported flavour: this shouldnt happen because the drag should have been rejected by the drop listener.");
            ex.printStackTrace();
            return null;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return result;
    }

    static private List<File> parseUriList(String data) {
        List<File> result = new ArrayList<File>();

        StringTokenizer st = new StringTokenizer(data, "\r\n");
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            // A single malformed line, or a URI that File cannot accept such as an http URI, makes
            // the whole list null, so nothing from the drop is used.
            if (!s.startsWith("#")) {
                try {
                    URI uri = new URI(s);
                    File file = new File(uri);
                    result.add(file);
                } catch (URISyntaxException e1) {
                    return null;
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }
        }
        return result;
    }
}
