/*
 * Keeps a process-wide registry of file importers, each paired with a file filter, and imports
 * files that are chosen in a dialog, dropped onto the window or handed in from outside into a
 * local database. Registering the first importer also creates the Import menu actions, which open
 * a file chooser and pass the result to importSelectedFiles. That method starts a new thread,
 * where importAndSelect resolves the destination and calls importFilesInto. importFilesInto asks
 * determineFileTypes (and, through it, detectFileType) for one importer per file, then runs the
 * importers with progress weighted by file size and stores each document through a repository or
 * callback. At the end the new documents are either selected or marked unread.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.Dialogs;
import com.nordedex.components.ProgressFrame;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.repository.Repository;
import com.nordedex.core.repository.RepositoryException;
import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.iseek.application.ActionsManager;
import com.nordedex.iseek.application.InternalDocumentFileImporter;
import com.nordedex.iseek.standard.preferences.ViewPreferences;
import com.nordedex.plugins.local.LocalDatabaseService;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.framework.AbstractFrame;

public final class FileImporterManager {

    /**
     * Parallel lists: fileFilters entry i is built from importer i, and a chooser's selected
     * filter index is used directly as an index into registeredImporters. Registration appends to
     * both and unregistration removes the same index from both, so they must never be changed
     * separately.
     */
    private static final List registeredImporters = new ArrayList();
    private static final List fileFilters = new ArrayList();
    /**
     * Both actions are created once, on the first registerImporter call, and stay null until then.
     */
    private static GeneiousAction importFilesAction = null;
    private static GeneiousAction importFileAction = null;
    /**
     * Filter index from the most recent import, used by the chooser as its preselected type; files
     * that are dropped or opened from outside pass -1 and so reset it.
     */
    private static int importTypeIndex = -1;
    /**
     * After this is set, importFile imports each new file at once instead of adding it to
     * pendingFiles.
     */
    private static boolean importInProgress = false;
    /**
     * Created by the first importFile call; files that arrive before the ready callback runs are
     * queued here so they can be imported as one batch.
     */
    private static List pendingFiles;

    /**
     * Both checks run before anything is added, so a rejected importer leaves the two parallel
     * lists the same length.
     */
    public static void registerImporter(final DocumentFileImporter importer) {
        if (importer.getPermissibleExtensions() == null) {
            throw new NullPointerException("DocumentFileImporter.getPermissibleExtensions() cannot return null");
        }
        if (importer.getFileTypeDescription() == null) {
            throw new NullPointerException("DocumentFileImporter.getFileTypeDescription() cannot return null");
        }
        registeredImporters.add(importer);
        final String fileTypeName = importer.getFileTypeDescription();
        String filterDescription = FileUtils.getFilterDescription(importer.isProOnly(), fileTypeName, importer.getPermissibleExtensions());
        fileFilters.add(FileUtils.createFileFilter(importer
               .arePermissibleExtensionsCaseSensitive(), filterDescription, importer.getPermissibleExtensions()));

        // Only the first registration builds the actions; later importers show up through
        // getFileFilters, which the actions read each time they run.
        if (importFilesAction == null){
            final String actionName = Utils.IS_MAC ? "From Multile Files..." : "From File...";
            importFilesAction = new NordedexAction(new NordedexActionOptions(
                    actionName, "Import documents into Geneious from files on your computer", null, null,
                    GeneiousActionOptions.MenuLocation.Import,
                    false, false, KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), false, 0.11
            )){
                @Override
                public void actionDone(ActionEvent e) {
                    // Passes true as the third flag, which the single-file action below passes as
                    // false. A null service makes importAndSelect ask ResultsManager for the
                    // destination, and a null chooser result makes importSelectedFiles do nothing.
                    importSelectedFiles(FileUtils.chooseFiles(getFileFilters(), getImportTypeIndex(), true, true,
        "Choose Files to Import", "Import"), (LocalDatabaseService) null);
                }
            };

            importFileAction = new NordedexAction(new NordedexActionOptions(
                    "From File...", "Import documents into Geneious from a file on your computer", null, null,
                    GeneiousActionOptions.MenuLocation.Import,
                    false, false, KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), false, 0.1
            )){
                @Override
                public void actionDone(ActionEvent e) {
                    // Differs from the action above only in its titles and in passing false as the
                    // third flag to chooseFiles.
                    importSelectedFiles(FileUtils.chooseFiles(getFileFilters(), getImportTypeIndex(), false, true,
        "Choose File to Import", "Import"), (LocalDatabaseService) null);
                }
            };

            ActionsManager.notifyActionAdded(importFilesAction);
            // On other platforms only importFilesAction is announced, and it is labelled "From
            // File...", so the menu shows a single entry.
            if(Utils.IS_MAC) {
                ActionsManager.notifyActionAdded(importFileAction);
            }
        }
    }


    /**
     * Entry point for one file at a time. Holding the class lock keeps queueing and draining of
     * pendingFiles from racing. There are three cases: once importInProgress is set, the file is
     * handled immediately (".gplugin" files are installed, others are imported alone); on the
     * first call a queue is created and a ready callback is registered; later calls before that
     * callback runs only add to the queue.
     */
    public static void importFile(final File file) {
        synchronized (FileImporterManager.class) {
            if (importInProgress) {
                if (file.getName().endsWith(".gplugin")) {
                    PluginInstaller.installPlugin(file, null);
                } else {
                    importSelectedFiles(new FileUtils.UserSelectedFiles() {
                        public File[] getSelectedFiles() {
                            return new File[]{file};
                        }

                        public int getSelectedFilterIndex() {
                            return -1;
                        }
                    }, (LocalDatabaseService) null);
                }
            } else if (pendingFiles == null) {
                pendingFiles = new ArrayList();
                pendingFiles.add(file);
                // Runs after ServiceWrapper reports ready. It takes the same lock and checks the
                // flag, so the queue is drained once and later files take the immediate path.
                ServiceWrapper.Util.runWhenReady(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        synchronized (FileImporterManager.class) {
                            if (isImportInProgress()) {
                                return;
                            }
                            setImportInProgress(true);

                            // Plugin files are installed one by one, and every other queued file
                            // is gathered into one batch with filter index -1, so
                            // determineFileTypes detects each type.
                            final List list = new ArrayList();

                            for (Object pendingFile : getPendingFiles()) {
                                File file = (File) pendingFile;
                                if (file.getName().endsWith(".gplugin")) {
                                    PluginInstaller.installPlugin(file, null);
                                } else {
                                    list.add(file);
                                }
                            }

                            // If every queued file was a plugin, no import is started.
                            if (!list.isEmpty()) {
                                importSelectedFiles(new FileUtils.UserSelectedFiles() {
                                    public File[] getSelectedFiles() {
                                        return (File[]) list.toArray(new File[0]);
                                    }

                                    public int getSelectedFilterIndex() {
                                        return -1;
                                    }
                                }, (LocalDatabaseService) null);
                            }
                        }
                    }
                });
            } else {
                pendingFiles.add(file);
            }
        }
    }


    /**
     * The import runs on its own thread so the caller returns at once. This also lets
     * detectFileType use SwingUtilities.invokeAndWait, which Swing does not allow on the event
     * dispatch thread.
     */
    public static void importSelectedFiles(final FileUtils.UserSelectedFiles userSelectedFiles, final LocalDatabaseService service) {
        if (userSelectedFiles == null) {
            // no files were selected
            return;
        }
        Runnable runImport = new Runnable() {
            public void run() {
                runImportInBackground(userSelectedFiles, service);
            }

        };

        Thread importThread = new Thread(runImport);
        importThread.start();
    }

    /**
     * Chooses whether the new documents end up selected or marked unread. selectDocs starts true
     * and is cleared if, during the import, the main frame regains focus from another JFrame, or
     * after the import if the preference is off or more than 100 documents were added. Import
     * failures are shown as dialogs and not rethrown.
     */
    private static void importAndSelect(FileUtils.UserSelectedFiles userSelectedFiles, LocalDatabaseService service) {

        final com.nordedex.utilities.Mutable selectDocs = new com.nordedex.utilities.Mutable(true);
        WindowFocusListener windowFocusListener = new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
                // For example, if the user moves to another top-level window and comes back while
                // files load, the new documents are only marked unread, so the selection they made
                // meanwhile is kept.
                if (e.getOppositeWindow() instanceof JFrame) {
                    selectDocs.setValue(false);
                }
            }


            public void windowLostFocus(WindowEvent e) {

            }
        };

        if (GuiUtils.getMainFrame() != null){
            GuiUtils.getMainFrame().addWindowFocusListener(windowFocusListener);
        }

        final LocalDatabaseService destination;

        // With no explicit service the current results destination is used; if there is none, the
        // method returns before importing anything.
        if (service == null) {
            destination = ResultsManager.getDestination();
            if (destination == null) {
                return;
            }
        } else {
            destination = service;
        }

        Repository targetRepository = destination.getRepository();

        AbstractFrame mainFrame = GuiUtils.getMainFrame();

        try {
            java.util.List<AnnotatedPluginDocument> addedDocs = importFilesInto(userSelectedFiles, targetRepository, null, null);
            // For example, 150 imported documents are always marked unread, whatever the
            // preference says.
            if(!ViewPreferences.isSelectGeneratedDocs() || addedDocs.size() > 100) {
                selectDocs.setValue(false);
            }

            if((Boolean) selectDocs.getValue()) {
                //select
                java.util.List selectURNs = new ArrayList();
                for (AnnotatedPluginDocument doc: addedDocs) {
                    selectURNs.add(doc.getURN());
                }
                DocumentUtilities.selectDocuments(selectURNs);
            } else {
                //mark unread
                markDocumentsUnread(addedDocs);
            }
        } catch (FileNotFoundException ex) {
            Dialogs.showMessageDialog(mainFrame, "Unable to open file: File not found", "Unable to open file", 0);
        } catch (IOException ex) {
            Dialogs.showMessageDialog(mainFrame, "Unable to read file: " + ex.getMessage(), "Unable to read file", 0);
        } catch (DocumentImportException ex) {
            // This matches only the exact text from getProOnlyMessage, which importFilesInto
            // throws without wrapping; importer errors are rewrapped with extra text and take the
            // "Import Error" branch.
            if (ex.getMessage().equals(getProOnlyMessage())) {
                Dialogs.showMessageDialog(mainFrame, ex.getMessage(), "Importer Not Available", 1);
            } else {
                Dialogs.showMessageDialog(mainFrame, ex.getMessage(), "Import Error", 0);
            }
        }
        GuiUtils.getMainFrame().removeWindowFocusListener(windowFocusListener);
    }

    /**
     * Shows progress as the fraction done before each document; for 4 documents it reports 0,
     * 0.25, 0.5 and 0.75. When setProgress returns true the loop stops and the remaining documents
     * stay as they were. An empty list runs no iterations and just completes the frame.
     */
    private static void markDocumentsUnread(List<AnnotatedPluginDocument> aDocuments) {
        ProgressFrame progress = new ProgressFrame("Marking documents unread", "Marking documents unread", 1000, true);
        for(int i = 0; i < aDocuments.size(); i++) {
            AnnotatedPluginDocument doc = aDocuments.get(i);
            doc.setUnread(true);
            if(progress.setProgress((double)i / (double)aDocuments.size())) break;
        }
        progress.complete();
    }

    /**
     * Documents go to targetCallback when it is given, otherwise to targetRepository, and the
     * stored documents are returned. A null listener becomes ProgressListener.EMPTY when a
     * callback is given, and otherwise becomes a progress window that logs completion and warns
     * about values outside 0..1.
     */
    private static List importFilesInto(FileUtils.UserSelectedFiles userSelectedFiles, final Repository targetRepository,
                                        final DocumentFileImporter.ImportCallback targetCallback,
                                        ProgressListener progressListener) throws IOException, DocumentImportException {
        if (progressListener == null) {
            if (targetCallback != null) {
                progressListener = ProgressListener.EMPTY;
            } else {
                progressListener = new ProgressFrame("Importing Files", "Importing files", 0L, true) {

                    @Override
                    public void _setProgress(double progress) {
                        if (jebl.math.MachineAccuracy.same(progress, 1.0d)) {
                            Logs.logFine("completed");
                        } else if (progress < 0d || progress > 1.0) {
                            Logs.logWarning("invalid progress for file import: " + progress);
                        }

                        super._setProgress(progress);
                    }
                };
            }
        }
        // Records the filter index so the next chooser preselects the same type.
        importTypeIndex = userSelectedFiles.getSelectedFilterIndex();
        AbstractFrame mainFrame = GuiUtils.getMainFrame();
        final File[] selectedFiles = userSelectedFiles.getSelectedFiles();
        final FileTypeResult[] results = determineFileTypes(userSelectedFiles, mainFrame);

        final List importedDocs = new ArrayList();

        // determineFileTypes returns null when the user's choice in the type dialog stops the
        // whole batch; the window is closed and an empty list is returned.
        if (results == null) {
            if (progressListener instanceof ProgressFrame) {
                ((ProgressFrame)progressListener).complete();
            }
            return importedDocs;
        }

        // files that will not be imported get no share of the progress
        double[] progResult = new double[selectedFiles.length];
        double progSum = 0.0;
        for (int i = 0; i < selectedFiles.length; i++) {
            progResult[i] = (results[i].getStatus() == 3 ? 0 : selectedFiles[i].length());
            progSum += progResult[i];
        }

        // When every file is skipped or has zero length, there is nothing to weight, so progress
        // is set to done and an empty list is returned.
        if (jebl.math.MachineAccuracy.same(progSum, 0d)) {
            progressListener.setProgress(1d);
            return Collections.emptyList();
        }

        // The composite listener splits the parent's range by the weights, one subtask per entry
        // in selectedFiles.
        final CompositeProgressListener compProg = new CompositeProgressListener(progressListener, progResult);

        try {

            // Mutable holders let the anonymous callback record the first storage or sequence
            // failure. After that, every callback call returns null and the loop stops before the
            // next file.
            final com.nordedex.utilities.Mutable repositoryException = new com.nordedex.utilities.Mutable(null);
            final com.nordedex.utilities.Mutable importException = new com.nordedex.utilities.Mutable(null);
            final List failedFiles = new ArrayList();

            for (int i = 0; i < selectedFiles.length; i++) {
                // The next subtask is started for every index after the first, skipped files
                // included, so that subtask i always matches file i.
                if (i > 0) {
                    compProg.beginNextSubtask();
                }
                if (repositoryException.getValue() != null || importException.getValue() != null) {
                    break;
                }
                final File current = selectedFiles[i];

                if (results[i].getStatus() != 3) {
                    // The count before this file lets the code find files that added no documents.
                    int imported = importedDocs.size();
                    DocumentFileImporter importer = (DocumentFileImporter)registeredImporters.get(results[i].getImporterIndex());

                    // Internal importers get the file as a one-element list and append straight to
                    // importedDocs through their own path. This callback's sequence check and
                    // failure holders are not used for them.
                    if (importer instanceof InternalDocumentFileImporter) {
                        final InternalDocumentFileImporter internalImporter = (InternalDocumentFileImporter) importer;
                        final List files = new ArrayList();
                        files.add(current);
                        internalImporter.importFiles(files, targetRepository, targetCallback, importedDocs, compProg);
                        if (compProg.isCanceled()) {
                            return importedDocs;
                        }
                    } else {                        
                        // Plain PluginDocuments are wrapped and then sent through the annotated
                        // overload, so both entry points get the same checks and storage.
                        DocumentFileImporter.ImportCallback callback = new DocumentFileImporter.ImportCallback(){

                            public AnnotatedPluginDocument addDocument(PluginDocument document){
                                //if there was a repository exception don't keep trying to import stuff - just quit and display the exception
                                if (repositoryException.getValue() != null) {
                                    return null;
                                }
                                if (importException.getValue() != null) {
                                    return null;
                                } else {
                                    return addDocument(DocumentUtilities.createAnnotatedPluginDocument(document));
                                }
                            }

                            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedDocument){
                                //if there was a repository exception don't keep trying to import stuff - just quit and display the exception
                                if (repositoryException.getValue() != null || importException.getValue() != null) {
                                    return null;
                                }
                                PluginDocument document = annotatedDocument.getDocument();
                                // A sequence that fails checkSequence stops the import: the first
                                // message is kept and rethrown after the loop, and the importer
                                // receives null.
                                if (document instanceof SequenceDocument) {
                                    String message = getSequenceError((SequenceDocument)document);
                                    if (message != null) {
                                        importException.setValue(new DocumentImportException(message));
                                        return null;
                                    }
                                }
                                // Repository errors are stored instead of thrown, because this
                                // method is called from inside the importer; after the loop they
                                // become a DocumentImportException.
                                try {
                                    AnnotatedPluginDocument added = null;
                                    AnnotatedDocument annotatedPluginDocument = (AnnotatedDocument)annotatedDocument;
                                    if (targetCallback != null) {
                                        added = targetCallback.addDocument(annotatedPluginDocument);
                                    } else if (targetRepository != null) {
                                        added = targetRepository.addDocument(annotatedPluginDocument);
                                    }
                                    importedDocs.add(added);
                                    return added;
                                } catch (RepositoryException ex) {
                                    repositoryException.setValue(ex);
                                    return null;
                                }
                            }
                        };

                        assert current.exists();
                        // Checked for each file before its importer runs, so a pro-only format
                        // stops the batch at that file with the exact message importAndSelect
                        // looks for.
                        if (!License.isProVersion() && importer.isProOnly()) {
                            throw new DocumentImportException(getProOnlyMessage());
                        }
                        
                        try{
                            // The importer's error is rethrown with the format name and a support
                            // contact added, so the user can see which format was tried.
                            importer.importDocuments(current, callback, compProg);
                        }catch(DocumentImportException e){
                            String msg = "Error importing file as format "+ importer.getFileTypeDescription()
                                            +":\n" + e.getMessage();

                            msg += ".\n\nIf you believe this is not a problem with the file that you are trying to " +
                                "import, but rather, the problem is with the Geneious importer, please send this file to us at "+
                                Program.getSupportEmail();

                            throw new DocumentImportException(msg);
                        }

                        // On cancel, the documents already stored are returned; the finally block
                        // still closes the progress.
                        if (compProg.isCanceled()) {
                            return importedDocs;
                        }
                    }
                    // A file that passed type detection but gave no documents is counted as
                    // failed, and all such files are reported together after the loop.
                    if (importedDocs.size() - imported == 0) {
                        failedFiles.add(current);
                    }
                }
            }
            // When several problems occurred, only one is thrown, in this order: a storage failure
            // first, then a sequence error, then files that gave nothing.
            if (repositoryException.getValue() != null) {
                throw new DocumentImportException("Import failed to save document: " + ((RepositoryException)repositoryException.getValue()).getMessage());
            }
            if (importException.getValue() != null) {
                throw (DocumentImportException)importException.getValue();
            }
            if (failedFiles.size() > 0) {
                String msg = "No documents were imported succesfully from "+failedFiles.size()+" file(s):\n";
                // File names are listed only for up to 10 failures; with 12 failed files the
                // message gives just the count.
                if(failedFiles.size() < 11){
                    for(Object o : failedFiles){
                        msg += "\n"+((File)o).getName();
                    }
                }
                msg += "\n\n The file type(s) may not be supported.";


                throw new DocumentImportException(msg);
            }
            compProg.setComplete();
            return importedDocs;
        } finally {            
            // Runs on every exit (success, cancel or exception), so the progress window is always
            // closed.
            compProg.setComplete();
            if (progressListener instanceof ProgressFrame) {
                ((ProgressFrame)progressListener).complete();
            }
        }
    }


    /**
     * This text is both thrown and compared by equals in importAndSelect, so both uses must build
     * it here.
     */
    private static String getProOnlyMessage() {
        return "This importer is only available in the " + License.proVersionSuffix() + " version of " + Program.getProgramName() + '.';
    }

    /**
     * Returns one result per file, each starting with status 1 and the selected filter index. If a
     * path does not exist but a filter was chosen, each of that importer's extensions is appended
     * in turn: with extensions ".fa" and ".fasta" and only "reads.fasta" present, "reads" becomes
     * "reads.fasta". When no path or more than one path matches, an error dialog is shown and the
     * file gets status 3, which skips it.
     */
    private static FileTypeResult[] determineFileTypes(FileUtils.UserSelectedFiles userSelectedFiles, Frame parent) {

        File[] files = userSelectedFiles.getSelectedFiles();

        FileTypeResult[] fileTypeResults = new FileTypeResult[files.length];

        int commonFileType = -1;

        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            fileTypeResults[i] = new FileTypeResult(1, userSelectedFiles.getSelectedFilterIndex());
            if (!file.exists()) {
                // try the path with each extension of the selected importer appended
                File matchingFile = null;
                if (fileTypeResults[i].getImporterIndex() != -1) {
                    String fileName = file.getPath();

                    int matches = 0;

                    for (String extension : ((DocumentFileImporter)registeredImporters.get(
                            fileTypeResults[i].getImporterIndex())).getPermissibleExtensions()) {
                        String fileNameWithExtension = fileName + extension;
                        File parsedFile = new File(fileNameWithExtension);
                        if (parsedFile.exists()) {
                            matches++;
                            matchingFile = parsedFile;
                        }

                    }
                    if (matches != 1) {
                        matchingFile = null;
                    }
                } else {
                    matchingFile = null;
                }
                if (matchingFile == null) {
                    Dialogs.showMessageDialog(parent, "File does not exist: " + files[i].getName(), "Import File not found", 0);
                    fileTypeResults[i] = new FileTypeResult(3, -1);
                    continue;
                } else {
                    files[i] = matchingFile;
                    file = matchingFile;
                }
            }


            // Only the first undetermined file is passed to detectFileType. If that gives status 2
            // (the "use for all" choice), its importer is applied to every later file that has no
            // filter index, with no further prompts.
            if (fileTypeResults[i].getImporterIndex() == -1 && commonFileType == -1) {
                //if there is no common file type then attempt to determine the file type
                fileTypeResults[i] = detectFileType(file, files.length > 1, parent);
                // Status 4 from the type dialog ends the whole batch by returning null.
                if (fileTypeResults[i].getStatus() == 4) {
                    return null;
                }
                if (fileTypeResults[i].getStatus() == 2) {
                    commonFileType = fileTypeResults[i].getImporterIndex();
                }
            } else if (fileTypeResults[i].getImporterIndex() == -1) {
                //otherwise use the common file type
                fileTypeResults[i] = new FileTypeResult(1, commonFileType);
            }

        }

        return fileTypeResults;
    }

    /**
     * @param file the file to import from
     * @param progressListener a listener for import progress
     * @return a List of the imported documents
     * @throws java.io.IOException
     * @throws DocumentImportException
     */
    public static List importFileForDocuments(final File file, ProgressListener progressListener) throws IOException, DocumentImportException {
        // The list is filled only through the annotated overload, which importFilesInto's wrapper
        // callback calls. Filter -1 forces type detection, and because a callback is given, a null
        // listener means no progress window.
        ArrayList arrayList = new ArrayList();
        importFilesInto(new FileUtils.UserSelectedFiles() {
            public File[] getSelectedFiles(){
                return new File[]{file};
            }

            public int getSelectedFilterIndex(){
                return -1;
            }
        }, null,
            new DocumentFileImporter.ImportCallback() {
                public AnnotatedPluginDocument addDocument(PluginDocument document){
                    return null;
                }

                public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                    arrayList.add(document);
                    return document;
                }
            }, progressListener);
        return arrayList;
    }

    /**
     * First, candidate importers are those whose filter accepts the file name. If there is not
     * exactly one candidate, up to 512 characters are read. An empty file is reported and gets
     * status 3. If the text is not blank, each candidate (or every importer, when no name matched)
     * is asked to auto-detect. When one importer remains it gets status 1; otherwise the user
     * chooses from the remaining type names.
     */
    private static FileTypeResult detectFileType(File file, boolean moreThanOneFile, final Frame parent) {
        List matchedExtensions = new ArrayList();
        for (Object registeredImporter : registeredImporters) {
            if (FileUtils.createFileFilter(((DocumentFileImporter)registeredImporter).arePermissibleExtensionsCaseSensitive(), "",
                ((DocumentFileImporter)registeredImporter).getPermissibleExtensions()).accept(file.getParentFile(), file.getName())) {
                matchedExtensions.add(registeredImporters.indexOf(registeredImporter));
            }
        }

        List matchedAutodetections = new ArrayList();
        if (matchedExtensions.size() != 1) {
            try {
                FileReader fr = new FileReader(file);
                char[] chars = new char[512];
                int len = fr.read(chars, 0, chars.length);
                if (len == -1) {
                    Dialogs.showMessage(parent, "The file " + file.getName() + " could not be imported because it is empty.");
                    return new FileTypeResult(3, -1);
                }

                String fileBeginning = new String(chars, 0, len);
                if (len > 0 && fileBeginning.trim().length() > 0) {
                    List unAutoDetectableFileTypes = registeredImporters;
                    // When two or more importers matched by name, only those are auto-tested; the
                    // list is cleared so that it can be rebuilt from their answers.
                    if (matchedExtensions.size() > 0) {
                        unAutoDetectableFileTypes = new ArrayList();
                        for (Object o : matchedExtensions) {
                            int index = (Integer)o;
                            unAutoDetectableFileTypes.add(registeredImporters.get(index));
                        }
                        matchedExtensions.clear();
                    }

                    for (Object registeredImporter : unAutoDetectableFileTypes) {
                        DocumentFileImporter importer = (DocumentFileImporter)registeredImporter;
                        int correspondingImporterIndex = registeredImporters.indexOf(registeredImporter);
                        DocumentFileImporter.AutoDetectStatus detectedAs = importer.tentativeAutoDetect(file, fileBeginning);
                        if (detectedAs == null) {
                            throw new NullPointerException("DocumentFileImporter.tentativeAutoDetect() cannot return null");
                        }
                        // Importers answering AUTO_DETECT_FAILED become candidates again; any
                        // other answer except AUTO_DETECTABLE removes the importer.
                        switch (detectedAs) {
                            case AUTO_DETECTABLE:
                                matchedAutodetections.add(correspondingImporterIndex);
                                break;
                            case AUTO_DETECT_FAILED:
                                if (matchedExtensions.indexOf(correspondingImporterIndex) < 0) {
                                    matchedExtensions.add(correspondingImporterIndex);
                                }
                                break;
                        }
                    }

                    // Positive detections are used only when no importer answered
                    // AUTO_DETECT_FAILED; otherwise the user picks among those that did.
                    if (matchedExtensions.size() == 0) {
                        matchedExtensions = matchedAutodetections;
                    }
                }
            } catch (FileNotFoundException ignored) {
                //Do nothing - fall back to asking the user
            }
            catch (IOException ignored) {
                //Do nothing - fall back to asking the user
            }
        }

        int index;
        if (matchedExtensions.size() == 1) {
            index = (Integer)matchedExtensions.get(0);
        } else {
            // When nothing is left, every registered importer is offered, so the prompt is never
            // empty.
            if (matchedExtensions.size() == 0) {
                for (int i = 0; i < registeredImporters.size(); i++) {
                    matchedExtensions.add(i);
                }
            }
            String[] fileTypes = new String[matchedExtensions.size()];
            int j = 0;
            for (Object o : matchedExtensions) {
                int i = (Integer)o;
                fileTypes[j] = ((DocumentFileImporter)registeredImporters.get(i)).getFileTypeDescription();
                j++;
            }
            int[] indices = new int[fileTypes.length];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = i;
            }
            //insertion sort of the file types by name, keeping track of their original positions
            for (int k = 1; k < fileTypes.length; k++) {
                int h = k;
                String temp = fileTypes[k];
                int tempIndex = indices[k];
                while (h > 0 && fileTypes[h-1].compareToIgnoreCase(temp) > 0) {
                    indices[h] = indices[h-1];
                    fileTypes[h] = fileTypes[h-1];
                    h--;
                }
                fileTypes[h] = temp;
                indices[h] = tempIndex;
            }


            final String description = "Please select import type for " + file.getName() + ":";

            String name = file.getName();
            // Long names are cut to their first 40 characters for the title; the description keeps
            // the full name.
            if (name.length() > 40) {
                name = name.substring(0, 40) + "...";
            }
            final String title = "File type of " + name;

            // These one-element arrays carry the dialog's answer out of the Runnable, and
            // invokeAndWait blocks this thread until the dialog closes.
            final String[] value = {""};

            final int[] decision = {0};

            Runnable fileTypeSelectionDialog = new Runnable(){
                public void run(){
                    FilenameExtensionPrompter filenameExtensionPrompter;
                    // The extra option, which has decision code 2, appears only for a batch, where
                    // it lets one choice apply to the rest of the files.
                    if(moreThanOneFile) {
                        filenameExtensionPrompter = new FilenameExtensionPrompter(parent, title, description, fileTypes,
                            new String[]{"Use this type for all selected files"},
                            new int[]{2});
                    } else {
                        filenameExtensionPrompter = new FilenameExtensionPrompter(parent, title, description, fileTypes);
                    }
                    filenameExtensionPrompter.setVisible(true);
                    value[0] = filenameExtensionPrompter.getSelectedOption();
                    decision[0] = filenameExtensionPrompter.getDecision();
                }
            };

            try {
                SwingUtilities.invokeAndWait(fileTypeSelectionDialog);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

            // Turns the chosen name into its sorted position, then its place in matchedExtensions,
            // then the importer index.
            index = (Integer)matchedExtensions.get(indices[Arrays.asList(fileTypes).indexOf(value[0])]);
            // Any decision other than 1 is returned as the status, so determineFileTypes can tell
            // "use for all" and a stopped batch apart from a single choice.
            if (decision[0] != 1) {
                return new FileTypeResult(decision[0], index);
            }
        }

        return new FileTypeResult(1, index);
    }


    /**
     * Removes the same index from both parallel lists so filters stay aligned with importers. An
     * unknown importer is only logged, and the menu actions are left in place.
     */
    public static void unregisterImporter(DocumentFileImporter importer) {
        int index = registeredImporters.indexOf(importer);
        if (index == -1) {
            Logs.logWarning("trying to remove file importer action that hasn't been added");
        } else {

            registeredImporters.remove(index);
            fileFilters.remove(index);
        }
    }

     /**
      * Only drops that carry a file list are accepted, as a copy. Plugin files are installed at
      * once, and the remaining files are imported into the given database on a new thread. The
      * drop is reported as failed when there is no database or nothing is left to import, even if
      * plugins were installed.
      */
     public static void handleDrop(DropTargetDropEvent dtde, LocalDatabaseService database){
        Transferable data = dtde.getTransferable();

        if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            dtde.acceptDrop(DnDConstants.ACTION_COPY);
        } else {
            dtde.rejectDrop();
            return;
        }

        List fileList = null;

        try {
            fileList = (List)data.getTransferData(DataFlavor.javaFileListFlavor);
        } catch (UnsupportedFlavorException e) {
            Logs.logWarning("Unsupported flavour: this shouldnt happen because the drag should have been rejected by the drop listener.");
            e.printStackTrace();
            return;
        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }

        final List files = new ArrayList();

        for (Object aFileList : fileList) {
            File file = (File) aFileList;
            if(file.getName().endsWith(".gplugin")){
                PluginInstaller.installPlugin(file, null);
            }
            else{
                files.add(file);
            }
        }

        FileUtils.UserSelectedFiles userSelectedFiles = new FileUtils.UserSelectedFiles() {

            public File[] getSelectedFiles() {

                return (File[])files.toArray(new File[0]);
            }


            public int getSelectedFilterIndex() {
                return -1;
            }
        };

        if(database != null && !files.isEmpty()) {
            importSelectedFiles(userSelectedFiles, database);
            dtde.dropComplete(true);
        } else {
            dtde.dropComplete(false);
        }
    }

    /**
     * Returns null when the sequence is valid, and otherwise the first problem found. Gaps are
     * checked first across the whole string, so "AC-G" is rejected for its gap before any residue
     * check. After that, each character must map to a nucleotide or amino acid state, and the
     * message gives the 0-based position of the first one that does not. An empty nucleotide or
     * amino acid sequence passes.
     */
    private static String checkSequence(SequenceDocument document) {
        String sequence = document.getSequenceString();
        int length = sequence.length();
        // check for gaps
        int index = sequence.indexOf('-');
        if (index >= 0) {
            return "Stand-alone sequences may not contain gaps";
        }
        if (document instanceof NucleotideSequenceDocument) {
            for (int i = 0; i < length; i++) {
                char chr = sequence.charAt(i);
                if (Nucleotides.getState(chr) == null) {
                    return "at index " + i+ " residue '" + chr + "' is not a valid nucleotide residue";
                }
            }
        } else if (document instanceof AminoAcidSequenceDocument) {
            for (int i = 0; i < length; i++) {
                char chr = sequence.charAt(i);
                if (AminoAcids.getState(chr) == null) {
                    return "at index " + i + " residue '" + chr + "' is not a valid amino acid residue";
                }
            }
        } else {
            return "Sequence must be either a NucleotideSequence or AminoAcidSequence";
        }
        return null;
    }

    /**
     * Returns the live list, whose positions match registeredImporters; the chooser's selected
     * index depends on that.
     */
    public static List getFileFilters() {
        return fileFilters;
    }

    public static int getImportTypeIndex() {
        return importTypeIndex;
    }

    public static boolean isImportInProgress() {
        return importInProgress;
    }

    /**
     * Returns the value just stored, not the value it had before.
     */
    public static boolean setImportInProgress(boolean importInProgress) {
        FileImporterManager.importInProgress = importInProgress;
        return importInProgress;
    }

    /**
     * Null until the first importFile call creates the queue.
     */
    public static List getPendingFiles() {
        return pendingFiles;
    }

    /**
     * Runs the whole import on the calling thread; importSelectedFiles is what puts it on a
     * separate thread.
     */
    public static void runImportInBackground(final FileUtils.UserSelectedFiles userSelectedFiles, final LocalDatabaseService service){
        importAndSelect(userSelectedFiles, service);
    }

    public static String getSequenceError(SequenceDocument sequenceDocument){
        return checkSequence(sequenceDocument);
    }
}
