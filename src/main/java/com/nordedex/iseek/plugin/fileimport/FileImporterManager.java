/*
 * Routes files and folders into the importers held in a static ImportController registry, and
 * writes the results into a database folder. The files can be opened from outside the app, chosen
 * by the user, or passed in by callers. Files opened before startup finishes are queued until the
 * startup listeners report that the app is initialised. Directory imports first offer the whole
 * folder to each DatabaseFolderImporter, then fall back to a recursive per-file import into child
 * folders that mirror the directory tree. A lone zip is unpacked to a temp directory and handled
 * as a directory. Per-file batches pass through importFilesWithFeedback, importFilesInternal and
 * importFilesAggregated, which group files by importer in three extension-based passes and weight
 * progress by file length.
 */
package com.nordedex.iseek.plugin.fileimport;

import ca.weblite.objc.Proxy;

import com.nordedex.fileimportexport.builder.SequenceListBuilder;
import com.nordedex.fileimportexport.builder.SequenceListBuilder.CreateSequenceListAction;
import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.timing.ActivityLog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet;
import com.nordedex.geneious.publicapi.plugin.DatabaseFolderImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CompressionUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities.ImportDocumentType;
import com.nordedex.iseek.plugin.PluginInstaller;
import com.nordedex.iseek.plugin.ProOnlyException;
import com.nordedex.iseek.plugin.ResultsManager;
import com.nordedex.iseek.standard.preferences.ViewPreferences;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.MacAutoreleasePool;
import com.google.common.collect.ListMultimap;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.annotation.Nullable;
import javax.swing.JFrame;

import jebl.math.MachineAccuracy;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.util.SimpleListener;

public final class FileImporterManager {
    /**
     * Static registry shared by every caller; all add, remove and get calls go through it.
     * importFilesInternal also writes its filter index at the start of each batch.
     */
    private static ImportController importerRegistry = new ImportController();
    /**
     * Files opened before the app is ready; guarded by the class monitor. It stays null until the
     * first such file arrives, and the initialised listener is registered at that same moment, so
     * only one listener is ever added.
     */
    private static List<File> pendingFiles;
    /**
     * Set true only inside the initialised listener. Once it is true, handleOpenedFile acts on
     * each file straight away instead of queuing it.
     */
    private static boolean appReady = false;
    /**
     * When this preference is true, importFiles skips its own folder prompt and passes a null
     * destination on, leaving the folder to be resolved further down the import path.
     */
    private static final String DONT_ASK_AFTER_INITIALISED_KEY = "dontAskImportAfterInitialised";
    /**
     * Lets only one thread at a time run the destination prompt in importFiles. Each
     * double-clicked file is imported on its own thread, so several prompts could otherwise
     * overlap.
     */
    private static final Object importLock = new Object();

    /**
     * Alignment extensions, imported in the last pass of importFilesAggregated and kept out of the
     * general pass.
     */
    private static final Set<String> ALIGNMENT_EXTENSIONS = new HashSet<>(Arrays.asList("sam", "bam", "bed", "vcf"));

    /**
     * Annotation extensions, imported in the second pass: after the general files and before the
     * alignment files.
     */
    private static final Set<String> ANNOTATION_EXTENSIONS = new HashSet<>(Arrays.asList("gff", "gff3", "gtf"));

    public static void addDocumentFileImporter(DocumentFileImporter documentFileImporter) {
        importerRegistry.addDocumentFileImporter(documentFileImporter);
    }

    public static void addDatabaseFolderImporter(DatabaseFolderImporter databaseFolderImporter) {
        importerRegistry.addDatabaseFolderImporter(databaseFolderImporter);
    }

    /**
     * Per-user node for this package; it holds the don't-ask flag for imports of opened files.
     */
    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(FileImporterManager.class);
    }

    /**
     * The whole body holds the class monitor, so queuing a file here cannot interleave with the
     * listener draining the queue. Files ending in .gplugin are installed rather than imported,
     * both now and when the queue is drained.
     */
    public static void handleOpenedFile(final File openedFile) {
        synchronized (FileImporterManager.class) {
            if (appReady) {
                if (openedFile.getName().endsWith(".gplugin")) {
                    PluginInstaller.installPluginWithDialog(openedFile, null);
                } else {
                    // Runs the import on a new thread so this call returns without waiting for the
                    // destination prompt or the import.
                    new Thread("Import from double click") {
                        @Override
                        public void run() {
                            importOpenedFiles(Collections.singletonList(openedFile));
                        }
                    }.start();
                }
            } else {
                // The first file opened before startup creates the queue and registers the
                // listener. Any later file opened before startup only appends to the queue.
                if (pendingFiles == null) {
                    pendingFiles = new ArrayList<>();
                    pendingFiles.add(openedFile);

                    com.nordedex.core.startup.StartupListeners.addInitialisedListener(new SimpleListener() {
                        @Override
                        public void objectChanged() {
                            // The listener locks the same monitor as handleOpenedFile, and the
                            // appReady check makes any repeat notification a no-op.
                            synchronized (FileImporterManager.class) {
                                if (appReady) {
                                    return;
                                }
                                appReady = true;

                                // Plugins are installed one by one, while all other queued files
                                // are gathered into a single batch so the user sees one
                                // destination prompt. This runs on the listener's thread while the
                                // monitor is held, so other opened files wait until the prompt has
                                // been answered.
                                List<File> filesToImport = new ArrayList<>();
                                for (File file : pendingFiles) {
                                    if (file.getName().endsWith(".gplugin")) {
                                        PluginInstaller.installPluginWithDialog(file, null);
                                    } else {
                                        filesToImport.add(file);
                                    }
                                }
                                if (!filesToImport.isEmpty()) {
                                    importOpenedFiles(filesToImport);
                                }
                            }
                        }
                    });
                } else {
                    pendingFiles.add(openedFile);
                }
            }
        }
    }

    private static void importFiles(final List<File> files) {
        // Builds the prompt label: one file gives its name, for example "reads.fa", and three
        // files give "3 files".
        String message = files.size() == 1 ? files.get(0).getName() : files.size() + " files";

        WritableDatabaseService destinationFolder = null;

        Preferences preferences = getPreferences();

        boolean dontAskAfterInitialised = preferences.getBoolean(DONT_ASK_AFTER_INITIALISED_KEY, false);
        if(!dontAskAfterInitialised) {
            AtomicBoolean dontAskAgain = new AtomicBoolean(false);
            synchronized (importLock) {
                // The folder picked here is passed on to importFilesAsync, so
                // importFilesWithFeedback uses it directly instead of asking again.
                destinationFolder = ResultsManager.resolveDestination(true, null, null,
                        dontAskAgain, null, "<html>Choose folder to import <b>"+message+"</b> to:</html>");
            }

            // A null result means the prompt was cancelled: nothing is imported and the preference
            // is left unchanged.
            if(destinationFolder == null) {
                return;
            }

            // The don't-ask choice is stored only after a folder was actually chosen.
            if(dontAskAgain.get()) {
                preferences.putBoolean(DONT_ASK_AFTER_INITIALISED_KEY, true);
            }
        }

        importFilesAsync(new FileUtils.UserSelectedFiles() {
            @Override
            public File[] getFiles() {
                return files.toArray(new File[files.size()]);
            }

            @Override
            public int fileType() {
                // Uses the same -1 filter index as the other in-code file sources here;
                // importFilesInternal hands it to the registry's setFilterIndex.
                return -1;
            }
        }, destinationFolder);
    }

    /**
     * Starts the directory import on its own thread and returns at once. Checked errors are
     * reported inside importDirectory, not to this caller.
     */
    public static void importDirectoryAsync(final File directory, final WritableDatabaseService destinationFolder, final int filterIndex){
        Runnable r = new Runnable() {
            public void run() {
                importDirectory(directory, destinationFolder, filterIndex);
            }
        };
        Thread t = new Thread(r, ".import directory");
        t.start();
    }

    /**
     * For directory /data/run and file /data/run/a/b.fa this gives "a/b.fa"; the +1 drops the
     * separator. A file whose path does not start with the directory path is returned as its full
     * absolute path.
     */
    private static String getRelativePath(File directory, File file) {
        String filePath = file.getAbsolutePath();
        String directoryPath = directory.getAbsolutePath();
        if (filePath.startsWith(directoryPath)) {
            return filePath.substring(directoryPath.length() + 1);
        } else {
            return filePath;
        }
    }

    /**
     * Clears two pieces of shared static state: the remembered answer to the
     * alignment-versus-separate-sequences dialog, and the FASTA importer's forced document type.
     * Callers run it both before and after a batch, so an answer given in one batch never carries
     * into another.
     */
    private static void resetImportPreferences() {
        Dialogs.resetDialogPreference("importCurrentSequencesAsAlignmentRatherThanAsSeparateSequences");
        FastaImporter.forcedDocumentType = null;
    }

    /**
     * A folder importer gets the first chance at the whole directory. Only if none takes it (a
     * null result) are the files walked one by one, and that walk collects into skippedFiles any
     * file whose format could not be decided.
     */
    private static void importDirectory(File directory, WritableDatabaseService destinationFolder, int filterIndex) {
        long start = ActivityLog.start();
        ProgressFrame progressFrame = new ProgressFrame("Importing Directory", "Importing directory");
        final List<File> skippedFiles = new ArrayList<>();
        resetImportPreferences();
        try {
            WritableDatabaseService databaseResult = importWithFolderImporter(directory, destinationFolder, progressFrame);
            if(databaseResult == null) {
                importDirectoryContents(directory, destinationFolder, filterIndex, progressFrame, skippedFiles);
            }
        } catch (DocumentImportException.Canceled ignored) {
            progressFrame.cancel();
        } catch (DocumentImportException | DatabaseServiceException e) {
            ErrorUtilities.handleException(e);
        } finally {
            resetImportPreferences();
            progressFrame.setComplete();
        }
        // These steps run after the import finishes normally or after one of the caught
        // exceptions; the list builder's shared state is reset once per directory import.
        SequenceListBuilder.reset();
        ActivityLog.finish(start, 1000, "ImportDirectory");

        // Skipped files are listed by their path relative to the imported directory, so nested
        // files show which subfolder they came from.
        if(!skippedFiles.isEmpty()) {
            StringBuilder builder = new StringBuilder("<html>The import format for these files is unknown or ambiguous.<br/>" +
                    "Use Import From File or Multiple Files to select an import format for each file.<br/><br/>");
            for (File file : skippedFiles) {
                builder.append("<br/>").append(getRelativePath(directory, file));
            }
            Dialogs.showMessageDialog(builder.toString(), "Import Directory skipped files");
        }
    }

    /**
     * The first importer whose tentativeAutoDetect returns ACCEPT_FILE imports the entire
     * directory, and the loop ends there. The destination is resolved only at that point, if it is
     * still null. Progress is split into two equal halves: gathering options, then the import
     * itself. Returns null when no importer accepts; if importFolder itself returns null, the
     * caller also falls back to a per-file import.
     */
    private static WritableDatabaseService importWithFolderImporter(File directory, WritableDatabaseService destinationFolder, ProgressListener progress) throws DocumentImportException {
        for (DatabaseFolderImporter importer : importerRegistry.getDatabaseFolderImporters()) {
            if (importer.tentativeAutoDetect(directory).equals(DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE)) {
                if (destinationFolder == null) {
                    destinationFolder = ResultsManager.resolveDestination(false, null, null, null, null, null);
                }
                CompositeProgressListener databaseImportProgress = new CompositeProgressListener(progress, 2);
                databaseImportProgress.beginSubtask();
                Options importOptions = ImportBatchHelper.getDatabaseImportOptions(importer, directory, destinationFolder, databaseImportProgress);
                databaseImportProgress.beginNextSubtask();
                try {
                    return importer.importFolder(directory, destinationFolder, importOptions, databaseImportProgress);
                } catch (IOException e) {
                    // Wraps the IOException so callers deal with a single checked import exception
                    // for folder importers.
                    throw new DocumentImportException("Failed to import database: " + e.getMessage(), e);
                }
            }
        }
        return null;
    }

    /**
     * Imports directory contents into a child folder of the destination named after the directory.
     * Subdirectories become nested child folders with the same names.
     * @param directory The directory to import
     * @param destinationService the database to import to, or null to ask the user
     * @param filterIndex The index of the open file format filter
     * @param progressListener A callback for progress
     * @param skippedFiles a list of files ignored due to not having a specified format.
     * @return The imported docs in this directory or null if no folder was chosen or the import was cancelled.
     * @throws DatabaseServiceException If an exception occurs creating a folder
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentImportException If the directory can't be read or an
     * exception occurs while importing a file
     */
    @Nullable
    static List<AnnotatedPluginDocument> importDirectoryContents(File directory, WritableDatabaseService destinationService, final int filterIndex,
                                                                 ProgressListener progressListener, List<File> skippedFiles)
            throws DatabaseServiceException, DocumentImportException
    {
        // A null destination is resolved here. A child folder named after the directory is then
        // created inside the destination. For example, importing /data/run with subfolder lane1
        // into Projects gives Projects/run/lane1.
        if (destinationService == null) {
            destinationService = ResultsManager.resolveDestination(false, null, null, null, null, null);
        }
        if (destinationService != null) {
            destinationService = destinationService.createChildFolder(directory.getName());
        }
        // Null here means no folder was chosen, and that result propagates up through all
        // recursive calls.
        if (destinationService == null) {
            return null;
        }

        // Hidden entries (names starting with a dot) are skipped. listFiles returns null for a
        // missing or unreadable directory, and that case is turned into an import exception.
        final File[] subdirectories = directory.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return !file.getName().startsWith(".") && file.isDirectory();
            }
        });
        if (subdirectories == null) {
            throw new DocumentImportException("Could not find or could not read directory '" + directory.getAbsolutePath() + "'");
        }

        // Splits progress into equal parts: one per subdirectory plus one for the loose files.
        // Three subdirectories give four parts.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, subdirectories.length + 1);
        List<AnnotatedPluginDocument> importedDocuments = new ArrayList<AnnotatedPluginDocument>();
        for (File subdirectory : subdirectories) {
            compositeProgressListener.beginSubtask(subdirectory.getName());
            // Cancellation is checked at the start of each part. The null return makes every
            // enclosing recursive call return null as well, so the whole walk stops.
            if (compositeProgressListener.isCanceled()) {
                return null;
            }
            // The recursive call receives this directory's new child folder as its destination, so
            // it creates its own child folder beneath it.
            List<AnnotatedPluginDocument> imported = importDirectoryContents(subdirectory, destinationService, filterIndex, compositeProgressListener, skippedFiles);
            if (imported == null) {
                return null;
            }
            importedDocuments.addAll(imported);
        }
        compositeProgressListener.beginSubtask(); // the files directly inside this directory
        if (compositeProgressListener.isCanceled()) {
            return null;
        }
        // The destination is never null at this point, so importFilesWithFeedback does not prompt.
        // AskUserOnce and the shared skippedFiles list apply across the whole directory tree.
        importedDocuments.addAll(importFilesWithFeedback(new FileUtils.UserSelectedFiles() {
            @Override
            public File[] getFiles() {
                return directory.listFiles(new VisibleFileFilter(this));
            }

            @Override
            public int fileType() {
                return filterIndex;
            }
        }, destinationService, false, compositeProgressListener, CreateSequenceListAction.AskUserOnce, ImportDocumentType.AskUser, true, skippedFiles));

        return importedDocuments;
    }

    /**
     * A null selection, such as a cancelled chooser, is ignored. Otherwise the batch runs on a new
     * thread, and its duration is recorded in the activity log.
     */
    public static void importFilesAsync(final FileUtils.UserSelectedFiles files, final WritableDatabaseService destinationFolder) {
        if (files == null) {
            return;
        }

        Runnable r = new Runnable() {
            public void run() {
                long start = ActivityLog.start();
                importFileBatch(files, destinationFolder, true);
                ActivityLog.finish(start, 1000, "Import");
            }
        };
        Thread t = new Thread(r, ".import files");
        t.start();
    }

     static boolean isZipArchive(File file) {
         // The name is lower-cased first, so "Reads.ZIP" still counts as a zip.
         String name = file.getName().toLowerCase();
        // The two special zip suffixes are excluded, as is any file for which
        // CompressionUtilities.getCompressedFile returns non-null; those are left to the normal
        // importers.
        return name.endsWith(".zip") && !name.endsWith(".geneious.zip") && !name.endsWith(".tutorial.zip") && CompressionUtilities.getCompressedFile(file) == null;
    }

    /**
     * Acts only when exactly one file is selected, so a zip among several files is imported as an
     * ordinary file. The temp file is turned into a directory before unzipping. On an IOException
     * the error is reported and null is returned, and callers then import the zip itself as a
     * plain file.
     */
    private static File unzipToTempDirectory(FileUtils.UserSelectedFiles files) {
        if (files == null || files.getFiles().length != 1) {
            return null;
        }
        File file = files.getFiles()[0];
        if (!isZipArchive(file)) {
            return null;
        }
        String name = FileUtilities.getFileNameWithoutExtension(file);
        try {
            File tempFile = FileUtilities.createTempFile(name, true);
            tempFile.mkdir();
            FileUtilities.unzip(file, tempFile, ProgressListener.EMPTY);
            return tempFile;
        } catch (IOException e) {
            ErrorUtilities.handleException(e);
            return null;
        }
    }

    /**
     * A single zip is imported as a directory, with no filter index, and its temp directory is
     * deleted once importDirectory returns. Otherwise the files are imported directly:
     * cancellation is swallowed, and the import preferences are reset on both sides of the batch.
     */
    public static void importFileBatch(final FileUtils.UserSelectedFiles files, WritableDatabaseService destinationService, boolean selectImportedFilesOnFinish) {
        File unarchivedDirectory = unzipToTempDirectory(files);
        if (unarchivedDirectory != null) {
            importDirectory(unarchivedDirectory, destinationService, -1);
            FileUtilities.deleteDirectory(unarchivedDirectory, ProgressListener.EMPTY);
            return;
        }
        resetImportPreferences();
        try {
            importFilesWithFeedback(files, destinationService, selectImportedFilesOnFinish, null, CreateSequenceListAction.AskUser, ImportDocumentType.AskUser, false, null);
        } catch (DocumentImportException.Canceled ignore) {
            return;
        } finally {
            resetImportPreferences();
        }
    }

    /**
     * Same as importFilesToDocumentsWithAction with AskUser for sequence lists.
     */
    public static List<AnnotatedPluginDocument> importFilesToDocuments(List<File> files, WritableDatabaseService destinationDatabase) throws DatabaseServiceException, DocumentImportException {
        return importFilesToDocumentsWithAction(files, destinationDatabase, CreateSequenceListAction.AskUser);
    }

    /**
     * Returns the imported documents to the caller instead of selecting them. A single zip goes
     * straight to importDirectoryContents with no progress reporting and no folder-importer check,
     * and its skipped-file list is discarded.
     */
    public static List<AnnotatedPluginDocument> importFilesToDocumentsWithAction(List<File> files, WritableDatabaseService destinationDatabase, CreateSequenceListAction action) throws DatabaseServiceException, DocumentImportException {
        FileUtils.UserSelectedFiles source = new FileUtils.UserSelectedFiles() {
            @Override
            public File[] getFiles() {
                return files.toArray(new File[files.size()]);
            }
            @Override
            public int fileType() {
                return -1;
            }
        };
        File unzippedDirectory = unzipToTempDirectory(source);
        if (unzippedDirectory != null) {
            List<AnnotatedPluginDocument> result = importDirectoryContents(unzippedDirectory, destinationDatabase, -1, ProgressListener.EMPTY, new ArrayList<File>());
            FileUtilities.deleteDirectory(unzippedDirectory, ProgressListener.EMPTY);
            return result;
        }
        resetImportPreferences();
        try {
            return importFilesWithFeedback(source, destinationDatabase, false, ProgressListener.EMPTY, action, ImportDocumentType.AskUser, false, null);
        }
        catch(DocumentImportException.Canceled ignore) {
            // Turns cancellation into an unchecked exception, because this method does not declare
            // Canceled.
            throw new RuntimeException("This should not be possible as a null ProgressListener was supplied to importFilesNow.");
        }
        finally {
            resetImportPreferences();
        }
    }

    /**
     * Imports files, reporting progress and any errors to the user.
     * @param files The files to import
     * @param destinationService The database to import to, or null to ask the user.
     * @param selectImportedFilesOnFinish If true, the imported files will be selected when the import is finished
     * @param progressListener A progress listener
     * @param action The action for dealing with sequence list documents
     * @param type The type of documents to generate e.g. sequence or annotated document
     * @param showSkippedFilesMessageOnComplete passed on when matching files to importers
     * @param skippedFiles the list to add skipped files to.
     */
    private static List<AnnotatedPluginDocument> importFilesWithFeedback(FileUtils.UserSelectedFiles files, WritableDatabaseService destinationService,
            final boolean selectImportedFilesOnFinish, ProgressListener progressListener, CreateSequenceListAction action,
            ImportDocumentType type, boolean showSkippedFilesMessageOnComplete, List<File> skippedFiles) throws DocumentImportException.Canceled
    {
        // Starts out equal to selectImportedFilesOnFinish. If the main frame regains focus from
        // another JFrame while the import runs, the flag is cleared and the imported documents are
        // not selected.
        final AtomicBoolean loser = new AtomicBoolean(selectImportedFilesOnFinish);
        WindowFocusListener focusListener = new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
                if (e.getOppositeWindow() instanceof JFrame) {
                    loser.set(false);
                }
            }

            public void windowLostFocus(WindowEvent e) {
            }
        };

        // The listener is attached only when a main frame exists, and it is detached again after
        // the import.
        if (GuiUtilities.getMainFrame() != null) {
            GuiUtilities.getMainFrame().addWindowFocusListener(focusListener);
        }


        WritableDatabaseService destinationFolder;
        // A null destination prompts the user; cancelling the prompt returns an empty list without
        // importing anything.
        if (destinationService == null) {
            destinationFolder = ResultsManager.resolveDestination(false, null, null, null, null, "Select destination folder:");
            if (destinationFolder == null) {
                return Collections.emptyList();
            }
        } else {
            destinationFolder = destinationService;
        }

        AbstractFrame mainFrame = GuiUtilities.getMainFrame();
        List<AnnotatedPluginDocument> importedDocuments = Collections.emptyList();
        try {
            // The document count before the import decides below whether new documents get marked
            // unread: they are never marked when the folder started out empty.
            long childCountAtStart = destinationFolder.getDocumentCount(false);
            boolean wasEmpty = childCountAtStart == 0;
            try {
                importedDocuments = importFilesInternal(files, destinationFolder, null, progressListener,
                        action, type, null, showSkippedFilesMessageOnComplete, skippedFiles, false);
            }
            catch(RuntimeException ex) {
                Throwable cause = ex.getCause();
                if(cause instanceof DocumentOperationException || cause instanceof XMLSerializationException || cause instanceof IOException) {
                    throw new DocumentImportException(cause.getMessage(), cause);
                }
                throw ex;
            }

            // Selection is skipped when the view preference is off or when more than 100 documents
            // were imported; for example, 101 documents are not selected.
            if(!ViewPreferences.isSelectGeneratedDocs() || importedDocuments.size() > 100) {
                // large imports are not selected
                loser.set(false);
            }

            // A tutorial document is selected on its own and ends the loop. Documents without a
            // database are ignored. A document in a different database resets the list, unless
            // that database's ID starts with the current one's ID (a subfolder), in which case the
            // document is skipped. So for documents in A, then A's subfolder, then B, only B's
            // documents end up selected.
            if (loser.get()) {
                DatabaseService databaseService = null;
                List<URN> urnsToSelect = new ArrayList<URN>();
                for (AnnotatedPluginDocument doc : importedDocuments) {
                    if(doc.getDocumentClass().getName().contains("TutorialPluginDocument")) {
                        urnsToSelect.clear();
                        urnsToSelect.add(doc.getURN());
                        break;
                    }
                    DatabaseService db = doc.getDatabase();
                    if(db == null) {
                        continue;
                    }
                    if(databaseService != null && db != databaseService) {
                        // documents in a subfolder of the current folder don't change the selection
                        if(db.getUniqueID().startsWith(databaseService.getUniqueID())) {
                            continue;
                        }
                        urnsToSelect.clear();
                    }
                    databaseService = db;
                    urnsToSelect.add(doc.getURN());
                }
                DocumentUtilities.selectDocuments(urnsToSelect);
            }
            // Documents are marked unread only when they were not selected and the folder already
            // held documents. Only documents whose database is the destination folder itself
            // qualify, so documents placed in child folders are left as they are.
            if (!loser.get() && !wasEmpty) {
                List<AnnotatedPluginDocument> docsToMarkUnread = new ArrayList<AnnotatedPluginDocument>();
                for (AnnotatedPluginDocument document : importedDocuments) {
                    if (document.getDatabase() == destinationFolder) {
                        docsToMarkUnread.add(document);
                    }
                }
                markDocumentsUnread(docsToMarkUnread);
            }

        } catch (FileNotFoundException e) {
            Dialogs.showMessageDialog("Unable to open file: File not found", "Unable to open file", mainFrame, Dialogs.DialogIcon.ERROR);
        } catch (IOException e) {
            Dialogs.showMessageDialog("Unable to read file: " + e.getMessage(), "Unable to read file", mainFrame, Dialogs.DialogIcon.ERROR);
        } catch(DocumentImportException.Canceled ex) {
            throw ex;
        } catch (ProOnlyException e) {
            Dialogs.showMessageDialog(e.getMessage(), "Importer Not Available", mainFrame, Dialogs.DialogIcon.INFORMATION);
        } catch (DocumentImportException e) {
            ErrorUtilities.showError(e, "Unable to open file", Dialogs.DialogIcon.INFORMATION);
        }

        if (GuiUtilities.getMainFrame() != null) {
            GuiUtilities.getMainFrame().removeWindowFocusListener(focusListener);
        }

        return importedDocuments;
    }

    /**
     * Progress runs from 0 up to (n-1)/n; with 4 documents it goes 0, 0.25, 0.5, 0.75. Following
     * jebl's ProgressListener, a true result from setProgress means cancelled, so the loop stops
     * and documents already marked stay unread.
     */
    private static void markDocumentsUnread(final List<AnnotatedPluginDocument> docsToMarkUnread) {
        ProgressFrame progressFrame = new ProgressFrame("Marking documents unread", "Marking documents unread");
        for (int i = 0; i < docsToMarkUnread.size(); i++) {
            docsToMarkUnread.get(i).setUnread(true);
            if (progressFrame.setProgress(i / (double) docsToMarkUnread.size())) {
                break;
            }
        }

        progressFrame.setComplete();
    }

    /**
     *
     * @param files the files to import.
     * @param destinationService the Database to import to
     * @param importCallback an importCallback to always use
     * @param progressListener A callback for progress
     */
    static List<AnnotatedPluginDocument> importFilesWithCallback(final FileUtils.UserSelectedFiles files, WritableDatabaseService destinationService,
            final DocumentFileImporter.ImportCallback importCallback, final ProgressListener progressListener, CreateSequenceListAction createSequenceDocumentsAction,
            ImportDocumentType type, Alphabet alphabet) throws IOException, DocumentImportException {
        // Turns on automatic contig joining, suppresses the skipped-files message and passes no
        // skipped-file list.
        return importFilesInternal(files, destinationService, importCallback, progressListener, createSequenceDocumentsAction, type, alphabet, false, null, true);
    }

    private static List<AnnotatedPluginDocument> importFilesInternal(final FileUtils.UserSelectedFiles files, WritableDatabaseService destinationService,
              DocumentFileImporter.ImportCallback importCallback, ProgressListener progressListener, CreateSequenceListAction createSequenceDocumentsAction,
              ImportDocumentType type, Alphabet alphabet, boolean showSkippedFilesMessageOnComplete, List<File> skippedFiles, boolean automaticallyJoinContigs)
            throws IOException, DocumentImportException
    {
        // The registry's filter index is set from the file source before any importer matching
        // happens.
        importerRegistry.setFilterIndex(files.fileType());

        //Ensure that we have a progressListener here as we need it
        if (progressListener == null) {
            // With a callback, or in headless mode, progress is discarded; otherwise a progress
            // frame is shown and completed in the finally block.
            if (importCallback != null || Geneious.isHeadless()) {
                progressListener = ProgressListener.EMPTY;
            } else {
                progressListener = new ProgressFrame("Importing Files", "Importing files");
            }
        }

        progressListener.setIndeterminateProgress();
        try{
            // A fresh CollectedDocuments gathers documents across all passes and recursive calls
            // of importFilesAggregated.
            return importFilesAggregated(files, destinationService, importCallback, progressListener, createSequenceDocumentsAction,
                    type, alphabet, showSkippedFilesMessageOnComplete, skippedFiles, automaticallyJoinContigs, new DocumentAggregatingImportCallback.CollectedDocuments());
        }
        finally {
            if (progressListener instanceof ProgressFrame) {
                ((ProgressFrame)progressListener).setComplete();
            }
        }
    }

    private static List<AnnotatedPluginDocument> importFilesAggregated(final FileUtils.UserSelectedFiles files,
                                                                       WritableDatabaseService destinationService,
                                                                       DocumentFileImporter.ImportCallback importCallback,
                                                                       ProgressListener progressListener,
                                                                       CreateSequenceListAction createSequenceDocumentsAction,
                                                                       ImportDocumentType type, Alphabet alphabet,
                                                                       boolean showSkippedFilesMessageOnComplete,
                                                                       List<File> skippedFiles,
                                                                       boolean automaticallyJoinContigs,
                                                                       DocumentAggregatingImportCallback.CollectedDocuments
                                                                               previouslyImportedDocuments)
            throws DocumentImportException
    {
        // Other formats are imported first, then annotation formats, then alignment formats.
        ListMultimap<DocumentFileImporter, ImportInfoLogger> generalImports = importerRegistry.importAll(
                files, showSkippedFilesMessageOnComplete, ProgressListener.EMPTY, skippedFiles,
                extension -> !ALIGNMENT_EXTENSIONS.contains(extension) && !ANNOTATION_EXTENSIONS.contains(extension));

        // Each importAll call sees the full file list, but the extension predicate limits which
        // files it takes: "x.fa" falls in the first pass, "x.gff3" in this one and "x.bam" in the
        // next.
        ListMultimap<DocumentFileImporter, ImportInfoLogger> annotationImports = importerRegistry.importAll(
                files, showSkippedFilesMessageOnComplete, ProgressListener.EMPTY, skippedFiles,
                ANNOTATION_EXTENSIONS::contains);

        ListMultimap<DocumentFileImporter, ImportInfoLogger> alignmentImports = importerRegistry.importAll(
                files, showSkippedFilesMessageOnComplete, ProgressListener.EMPTY, skippedFiles,
                ALIGNMENT_EXTENSIONS::contains);

        // Returns null, and so an empty result here, both when nothing matched and when every
        // matched primary file has length zero.
        CompositeProgressListener progress = createCompositeProgressListener(
                progressListener, generalImports, annotationImports, alignmentImports);
        if (progress == null) {
            return Collections.emptyList();  // No files to import.
        }

        // The autorelease pool covers all three passes and is released in the finally block, even
        // when an import throws.
        Proxy currentMacroPool = null;
        try {
            currentMacroPool = MacAutoreleasePool.create();

            // The array fixes the order of the passes: general, then annotation, then alignment.
            ListMultimap[] importSets = new ListMultimap[] {generalImports, annotationImports, alignmentImports};
            for (ListMultimap<DocumentFileImporter, ImportInfoLogger> importSet : importSets) {
                ImportBatchHelper.importDocuments(destinationService, createSequenceDocumentsAction, type, alphabet,
                        showSkippedFilesMessageOnComplete, importCallback, importSet, automaticallyJoinContigs,
                        progress, previouslyImportedDocuments);
                // Files that the helper leaves unmatched are fed back through
                // importFilesAggregated with no filter index, sharing the same CollectedDocuments
                // and running under a new part of this progress listener.
                List<File> unmatchedFiles = previouslyImportedDocuments.files;
                if (!unmatchedFiles.isEmpty()) {
                    progress.beginSubtask();
                    importFilesAggregated(new FileUtils.UserSelectedFiles() {
                        @Override
                        public File[] getFiles() {
                            return unmatchedFiles.toArray(new File[unmatchedFiles.size()]);
                        }
                        @Override
                        public int fileType() {
                            return -1;
                        }
                    }, destinationService, importCallback, progress, createSequenceDocumentsAction, type,
                            alphabet, showSkippedFilesMessageOnComplete, skippedFiles, automaticallyJoinContigs,
                            previouslyImportedDocuments);
                }
            }
        } finally {
            progress.setComplete();
            if (progressListener instanceof ProgressFrame) {
                ((ProgressFrame) progressListener).setComplete();
            }
            MacAutoreleasePool.release(currentMacroPool);
        }
        // The shared list also holds documents added by recursive calls and by earlier passes.
        return previouslyImportedDocuments.documents;
    }

    /**
     * Gives each ImportInfoLogger a progress part weighted by the length of its primary file. If
     * any logger holds more than one file, one extra part worth half the total is added; for
     * example, loggers of 100 and 300 bytes, one of them holding 2 files, give parts of 100, 300
     * and 200.
     */
    private static CompositeProgressListener createCompositeProgressListener(
            ProgressListener progressListener,
            ListMultimap<DocumentFileImporter, ImportInfoLogger> generalImports,
            ListMultimap<DocumentFileImporter, ImportInfoLogger> annotationImports,
            ListMultimap<DocumentFileImporter, ImportInfoLogger> alignmentImports) {
        int numSmallIncrements = 0;
        List<ImportInfoLogger> infos = new ArrayList<ImportInfoLogger>(generalImports.values());
        infos.addAll(annotationImports.values());
        infos.addAll(alignmentImports.values());
        for (ImportInfoLogger info : infos) {
            numSmallIncrements += info.files.size() > 1 ? 1 : 0;
        }
        double[] sizes = new double[infos.size() + (numSmallIncrements > 0 ? 1 : 0)];
        double totalFileSize = 0;
        for (int i = 0; i < infos.size(); i++) {
            ImportInfoLogger info = infos.get(i);
            sizes[i] = info.primaryFile.length();
            totalFileSize += sizes[i];
        }
        // A total of zero marks the caller's listener complete and returns null.
        // MachineAccuracy.same is used to compare the double against zero.
        if(MachineAccuracy.same(totalFileSize, 0)) {
            progressListener.setProgress(1);
            return null;
        }
        if (numSmallIncrements > 0) {
            sizes[sizes.length-1] = totalFileSize/2.0;
        }

        return new CompositeProgressListener(progressListener, sizes);
    }

    /**
     * Records each AnnotatedPluginDocument handed to it, in arrival order, and returns it
     * unchanged. The PluginDocument overload throws IllegalStateException, so only annotated
     * documents may be added.
     */
    private static class DocumentFileImporterThatRecordsDocuments extends DocumentFileImporter.ImportCallback {

        final List<AnnotatedPluginDocument> documents = new ArrayList<>();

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

    /**
     * Imports a single file and returns the resulting documents.
     *
     * @param file The file to import
     * @param progressListener for the import
     * @return the documents resulting from a successful import
     */
    public static List<AnnotatedPluginDocument> importFileAndReturn(File file, ProgressListener progressListener) throws IOException, DocumentImportException {
        // With a null destination and this callback, the documents are captured by the callback,
        // and the method returns the callback's list rather than the result of
        // importFilesWithCallback.
        DocumentFileImporterThatRecordsDocuments importCallback = new DocumentFileImporterThatRecordsDocuments();
        resetImportPreferences();
        try{
            importFilesWithCallback(asSingleFileSource(file), null, importCallback, progressListener, CreateSequenceListAction.CreateSequenceList, ImportDocumentType.AskUser, null);
        }finally{
            resetImportPreferences();
        }
        return importCallback.getDocuments();
    }

    /**
     * With no callback, the documents go into the given destination and the list gathered by the
     * aggregated import is returned; import preferences are reset before and after.
     */
    public static List<AnnotatedPluginDocument> importFileToService(File file, WritableDatabaseService destination, ProgressListener progressListener) throws IOException, DocumentImportException {
        resetImportPreferences();
        try{
            return importFilesWithCallback(asSingleFileSource(file), destination, null, progressListener, CreateSequenceListAction.CreateSequenceList, ImportDocumentType.AskUser, null);
        }finally{
            resetImportPreferences();
        }
    }

    /**
     * Like importFileToService but for several files, with the sequence-list action chosen by the
     * caller.
     */
    public static List<AnnotatedPluginDocument> importFileListToService(List<File> files, WritableDatabaseService destination, ProgressListener progressListener, CreateSequenceListAction action) throws IOException, DocumentImportException {
        resetImportPreferences();
        try{
            return importFilesWithCallback(asFileListSource(files), destination, null, progressListener, action, ImportUtilities.ImportDocumentType.AskUser, null);
        }finally{
            resetImportPreferences();
        }
    }

    public static void removeDocumentFileImporter(DocumentFileImporter documentFileImporter) {
        importerRegistry.removeDocumentFileImporter(documentFileImporter);
    }

    public static void removeDatabaseFolderImporter(DatabaseFolderImporter databaseFolderImporter) {
        importerRegistry.removeDatabaseFolderImporter(databaseFolderImporter);
    }

    /**
     * Each getFiles call builds a new one-element array. The filter index is -1.
     */
    private static FileUtils.UserSelectedFiles asSingleFileSource(final File file){
        return new FileUtils.UserSelectedFiles() {
            @Override
            public File[] getFiles() {
                return new File[] {file};
            }

            @Override
            public int fileType() {
                return -1;
            }
        };
    }
    /**
     * The list is copied on each getFiles call, so changes made to it after this source is built
     * are still seen.
     */
    private static FileUtils.UserSelectedFiles asFileListSource(final List<File> file){
        return new FileUtils.UserSelectedFiles() {
            @Override
            public File[] getFiles() {
                return file.toArray(new File[file.size()]);
            }

            @Override
            public int fileType() {
                return -1;
            }
        };
    }

    /**
     * Imports one file with no destination, handing each document to the caller's callback with
     * the given document type and alphabet; the sequence-list action is fixed to
     * CreateSequenceList.
     */
    public static List<AnnotatedPluginDocument> importFileWithCallback(final File file, DocumentFileImporter.ImportCallback callback,
                                                                       ImportDocumentType type, Alphabet alphabet, ProgressListener pl) throws IOException, DocumentImportException {
        List<AnnotatedPluginDocument> aggregatedDocuments = new ArrayList<AnnotatedPluginDocument>();
        importFilesWithCallback(new FileUtils.UserSelectedFiles() {
            @Override
            public File[] getFiles() {
                return new File[]{file};
            }

            @Override
            public int fileType() {
                return -1;
            }
        }, null, callback, pl, CreateSequenceListAction.CreateSequenceList, type, alphabet);
        return aggregatedDocuments;
    }

    /**
     * Delegates to the shared registry.
     */
    public static List<DocumentFileImporter> getDocumentFileImporters(){
        return importerRegistry.getDocumentFileImporters();
    }
    public static List<DatabaseFolderImporter> getDatabaseFolderImporters(){
        return importerRegistry.getDatabaseFolderImporters();
    }

    /**
     * Raw list of files that were opened from outside the app. It goes through importFiles, so it
     * gets the destination prompt unless the don't-ask preference is set.
     */
    static void importOpenedFiles(List files) {
        importFiles(files);
    }


}
