/*
 * Builds the folder context-menu actions for a writable database folder and registers itself as
 * the provider's implementation. Each action keeps the folder it was created for, sets its enabled
 * state from that folder's permissions in checkEnabled, and does its work in actionDone. Slow work
 * (exporting, bulk document creation, marking documents read, setting a color) runs on a new
 * thread, and dialogs or service-tree updates are handed to the Swing event thread.
 * validateFolderName is shared by the create and rename paths. In that helper, true means the name
 * was rejected and a message was already shown.
 */
package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.documents.ActiveLinkHandler;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.common.operations.OperationsInProgress;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OverlayIcons;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializerImplementation;
import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.DeletedItemsManager;
import com.nordedex.iseek.application.GeneiousFileExporter;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.application.LocalDatabaseExporterImporter;
import com.nordedex.iseek.application.LocalDatabaseExporterOptions;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Has only a private constructor, so the single instance is the one setImplemtation hands to
 * WritableDatabaseServiceActionsProvider.
 */
public class WritableDatabaseServiceActions implements WritableDatabaseServiceActionsProvider.Implementation {
    private WritableDatabaseServiceActions() {
    }

    /**
     * Creates a new set of action objects bound to the given folder on each call. The
     * bulk-document generator is added only in development builds. Each action's constructor
     * (except ExportFolderAction) calls checkEnabled once, so the enabled state reflects the
     * folder at the time the list is built.
     */
    public List<GeneiousAction> getActions(final WritableDatabaseService service) {
        List<GeneiousAction> actions = new ArrayList<>();
        actions.add(new NewFolderAction(service));
        actions.add(new MoveFolderAction(service));
        actions.add(new RenameFolderAction(service));
        actions.add(new SetColorAction(service));
        actions.add(new MarkContentsUnreadFolderAction(service));
        actions.add(new ExportFolderAction(service));

        if(AppBuild.isDevelopmentBuild()) {
            actions.add(new CreateLotsOfDocuments(service));
        }
        return actions;
    }

    /**
     * Must run before the provider can supply actions for writable folders.
     */
    public static void setImplemtation() {
        WritableDatabaseServiceActionsProvider.setImplementation(new WritableDatabaseServiceActions());
    }

    /**
     * Detects cloud-backed folders by the package prefix of the runtime class name, so the check
     * needs no compile-time dependency on that plugin's classes. A subclass outside that package
     * is treated as non-cloud.
     */
    private static boolean isCloudDatabaseService(WritableDatabaseService service) {
        return service.getClass().getName().startsWith("com.nordedex.plugins.geneiouscloud.clouddb.");
    }

    /**
     * Development action that fills the folder with many generated or duplicated documents, for
     * load testing.
     */
    public static class CreateLotsOfDocuments extends NordedexAction {
        private WritableDatabaseService service;

        public CreateLotsOfDocuments(WritableDatabaseService service) {
            super(new GeneiousActionOptions("Create lots of documents (dev only)").setInPopupMenu(true));
            this.service = service;
            checkEnabled();
        }

        /**
         * Every option has lower and upper bounds, so the values read back are already
         * range-checked by the dialog. The document template is built on the calling thread before
         * the worker starts. As a result, a large sequence length or sequence count delays the UI
         * before any progress shows.
         */
        @Override
        public void actionDone(ActionEvent e) {
            Options options = new Options(getClass());
            final Options.IntegerOption numDocsOption = options.addIntegerOption("numDocs", "Number of documents", 1, 1, 99999999);
            options.addLabel("If the folder contains a single document it will be duplicated. Otherwise a new document will be created");
            final Options.IntegerOption sequenceLengthOption = options.addIntegerOption("sequenceLength", "Sequence Length", 1000000, 1, Integer.MAX_VALUE);
            final Options.IntegerOption annotationCountOption = options.addIntegerOption("annotationCount", "Annotation Count", 0, 0, 100);
            annotationCountOption.setUnits("Max 100. Use 'Annotate & Predict->Create random annotations' for lots of and more realistic annotations");
            final Options.IntegerOption numSeqsOption = options.addIntegerOption("numSeqs", "Number of sequences in sequence list", 1, 1, 99999999);
            final Options.IntegerOption numTracksOption = options.addIntegerOption("numberOfTracks", "Number of tracks", 0, 0, 99999999);
            final Options.IntegerOption annotationsPerTrackOption = options.addIntegerOption("annotationsPerTrack", "Annotations per track", 100, 0, 100);
            annotationsPerTrackOption.setUnits("Max 100. Use 'Annotate & Predict->Create random annotations' for lots of and more realistic annotations");
            final Options.BooleanOption identicalSequencesOption = options.addBooleanOption("createIdenticalSequences", "Make all sequences identical (improves performance)", false);
            if(Dialogs.showOptionsDialog(options, "Create lots of documents", true)) {
                final int numDocs = numDocsOption.getValue();
                final ProgressFrame progressFrame = new ProgressFrame("Creating lots of documents", "");
                final CompositeProgressListener progressListener = new CompositeProgressListener(progressFrame, numDocs);
                // If the folder holds exactly one document, that document is duplicated, with its
                // original left untouched, and reused as the template. Otherwise a template is
                // generated from the options.
                final List<AnnotatedPluginDocument> existing = service.retrieve("");
                // Seed 0 makes the generated bases and annotation positions the same from run to
                // run for the same options.
                final Random random = new Random(0);
                // A one-element array lets the anonymous Runnable read the template through a
                // final reference.
                final AnnotatedPluginDocument[] template = {existing.size() == 1 ? DocumentUtilities.duplicateDocument(existing.get(0), false) : createDocument(sequenceLengthOption, annotationCountOption, numSeqsOption, numTracksOption, annotationsPerTrackOption, random, identicalSequencesOption.getValue()) };
                final String baseName = template[0].getName();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        long t1 = ActivityLog.startTiming();
                        // One subtask per document in the composite listener. The cancel check
                        // comes after beginSubtask, so a cancel is seen at the start of the next
                        // document.
                        for(int i = 0; i < numDocs; i++) {
                            progressListener.beginSubtask("Creating document " + (i + 1) + " of " + numDocs);
                            if(progressListener.isCanceled()) {
                                break;
                            }
                            AnnotatedPluginDocument next = template[0];
                            // A fresh document is generated only when the folder was empty and
                            // identical sequences were not requested. With one existing document,
                            // or two or more, every iteration re-adds the same template under a
                            // new name.
                            if(i > 0 && !identicalSequencesOption.getValue() && existing.size() == 0) {
                                next = createDocument(sequenceLengthOption, annotationCountOption, numSeqsOption, numTracksOption, annotationsPerTrackOption, random, identicalSequencesOption.getValue());
                            }
                            // The template is renamed in place before each copy. With baseName
                            // "Doc", the copies are named "Doc 1", "Doc 2" and so on.
                            next.setName(baseName + " " + (i + 1));
                            try {
                                service.addDocumentCopy(next, progressListener);
                            } catch (DatabaseServiceException e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                        ActivityLog.logTiming(t1, 0, "Create " + numDocs + " documents");
                        progressFrame.setComplete();
                    }
                };
                Thread t = new Thread(runnable);
                t.setPriority(Thread.NORM_PRIORITY);
                t.start();

            }
        }

        /**
         * Builds a random A/G/C/T sequence of the requested length. It then adds that many plain
         * annotations plus the requested tracks, each holding annotationsPerTrack annotations with
         * numeric and text qualifiers.
         */
        private DefaultNucleotideSequence createSequence(Options.IntegerOption sequenceLengthOption, Options.IntegerOption annotationCountOption, Options.IntegerOption numTracksOption, Options.IntegerOption annotationsPerTrackOption, Random r) {
            int k = sequenceLengthOption.getValue();
            byte[] bytes = new byte[k];
            char[] chars = {'A', 'G', 'C', 'T'};
            for (int j = 0; j < k; j++) {
                bytes[j] = (byte) chars[r.nextInt(chars.length)];
            }
            ByteBackedCharSequence sequence = new ByteBackedCharSequence(bytes);
            // The raw bytes are handed to SequenceBuilder to get a compact character sequence.
            // Annotation bounds below are measured against this sequence's length.
            CharSequence s0 = SequenceBuilder.createCompactCharSequence(sequence);
            DefaultNucleotideSequence sequence1 = new DefaultNucleotideSequence("Doc", null, s0, null);
            int annotationCount = annotationCountOption.getValue();
            for (int i = 0; i < annotationCount; i++) {
                // Annotation length is below min(10000, length), and start is below length minus
                // annotation length, so start + length never passes the sequence end. For a
                // 1,000,000-base sequence, the length is 0 to 9,999.
                int length = r.nextInt(Math.min(10000, s0.length()));
                int start = r.nextInt(s0.length() - length);

                sequence1.addSequenceAnnotation(new SequenceAnnotation("Anno " + (i + 1), "TestAnnotation", new SequenceAnnotationInterval[]{
                        new SequenceAnnotationInterval(start, start + length),
                }));
            }

            int numTracks = numTracksOption.getValue();
            int numAnnosPerTrack = annotationsPerTrackOption.getValue();
            for (int i = 0; i < numTracks; i++) {
                SequenceTrack track = new SequenceTrack("track " + (i + 1));
                List<SequenceAnnotation> list = new ArrayList<SequenceAnnotation>();
                for (int j = 0; j < numAnnosPerTrack; j++) {
                    int length = r.nextInt(Math.min(10000, s0.length()));
                    int start = r.nextInt(s0.length() - length);
                    SequenceAnnotation annotation = new SequenceAnnotation("Anno " + (j + 1), "TestAnnotation", new SequenceAnnotationInterval[]{
                            new SequenceAnnotationInterval(start, start + length, SequenceAnnotationInterval.Direction.none),
                    });
                    // Heatmap value is the start's offset from the sequence midpoint. A start of
                    // 250000 in a 1,000,000-base sequence gives -250000.
                    annotation.addQualifier("Heatmap Value", "" + (start - s0.length() / 2));
                    // Math.max keeps the divisor at least 1 for sequences shorter than 50 bases,
                    // so the divisions below cannot divide by zero.
                    int div = Math.max(1, s0.length() / 50);
                    annotation.addQualifier("All Positive Value", "" + (s0.length() - start) / div + 50);
                    annotation.addQualifier("All Negative Value", "-" + (s0.length() - start) / div + 50);
                    // Same midpoint offset scaled by sequence length. Start 250000 of 1,000,000
                    // gives -0.25, and the range is roughly -0.5 to 0.5.
                    annotation.addQualifier("signedPValue", "" + ((start - s0.length() / 2) / (double) s0.length()));
                    annotation.addQualifier("Evenness", "" + (((start % 2) == 0) ? "Even" : "Odd"));
                    list.add(annotation);
                }
                track.setAnnotations(list);
                // Passing false to getTrackManager is relied on to return a manager the new track
                // can be added to.
                sequence1.getTrackManager(false).addTrack(track);
            }
            return sequence1;
        }

        /**
         * Returns a single sequence document when one sequence is requested, otherwise a sequence
         * list. The first entry is the freshly built sequence.
         */
        private AnnotatedPluginDocument createDocument(Options.IntegerOption sequenceLengthOption, Options.IntegerOption annotationCountOption, Options.IntegerOption numSeqsOption, Options.IntegerOption numTracksOption, Options.IntegerOption annotationsPerTrackOption, Random random, boolean keepAllSequencesTheSame) {
            DefaultNucleotideSequence sequence1 = createSequence(sequenceLengthOption, annotationCountOption, numTracksOption, annotationsPerTrackOption, random);
            int numSeqs = numSeqsOption.getValue();
            AnnotatedPluginDocument doc;
            if(numSeqs > 1) {
                List<NucleotideSequenceDocument> docs = new ArrayList<NucleotideSequenceDocument>();
                docs.add(sequence1);
                for(int i = 1; i < numSeqs; i++) {
                    // With keepAllSequencesTheSame, entries 2..n are copies of the first sequence,
                    // which skips generating new random bases and annotations for each one.
                    Object nextSequence = keepAllSequencesTheSame ? sequence1.createCopy() : createSequence(sequenceLengthOption, annotationCountOption, numTracksOption, annotationsPerTrackOption, random);
                    ((DefaultSequenceDocument) nextSequence).setName("Doc " + i);
                    // Each extra sequence goes through cloneAndFlushFileDataToDisk before it joins
                    // the list, so the list holds the returned clones rather than the objects
                    // built above.
                    docs.add((NucleotideSequenceDocument) XMLSerializerImplementation.cloneAndFlushFileDataToDisk((XMLSerializable) nextSequence));
                }
                doc = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forNucleotideSequences(docs));
            }
            else {
                doc = DocumentUtilities.createAnnotatedPluginDocument(sequence1);
            }
            return doc;
        }

        /**
         * Generating documents needs a folder that is not read-only.
         */
        public void checkEnabled() {
            setEnabled(!service.isReadOnly());
        }
    }

    /**
     * Exports this folder and all of its subfolders into a single .geneious file.
     */
    public static class ExportFolderAction extends NordedexAction {

        private WritableDatabaseService service;
        /**
         * Key shared by OperationsInProgress.begin and end so the running export is tracked under
         * one name.
         */
        private static final String THING_IN_PROGRESS_NAME = "Export Folder";

        public ExportFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("Export Folder...", "Export folder and subfolders", null, null, GeneiousActionOptions.MainMenu.Export, true, false, null, false, 0.47));
            this.service = service;
        }

        /**
         * The save-file dialog runs on the calling thread. Collecting documents, the options
         * dialog and writing the file all happen on a separate thread. If the user cancels at any
         * step before writing, nothing is registered with OperationsInProgress.
         */
        @Override
        public void actionDone(ActionEvent e) {
            File file = LocalDatabaseExporterImporter.chooseSaveFile("Export", "Export Folder", service.getFolderName(), ".geneious", "Geneious (*.geneious)", "");
            if (file != null) {
                Thread export = new Thread("export document folder") {
                    @Override
                    public void run() {
                        final LocalDatabaseExporterOptions exporterOptions = getLocalDatabaseExporterOptions();
                        if (exporterOptions == null)
                            return;
                        OperationsInProgress.begin(THING_IN_PROGRESS_NAME);
                        final ProgressFrame frame = new ProgressFrame("Export Folder", "");
                        // The finally block ends the in-progress operation and closes the outer
                        // frame even when the export throws.
                        try {
                            FileUtils.exportToFile(new FileUtils.Exporter() {
                                // Returns true only when the whole folder tree was written. A
                                // DatabaseServiceException is shown to the user and reported to
                                // FileUtils as false rather than rethrown.
                                public boolean exportify(File f) {
                                    try {
                                        String message = "Exporting folder";
                                        ProgressFrame progressFrame = new ProgressFrame(message, "Exporting folder");
                                        LocalDatabaseExporterImporter.exportLocalDatabaseWithListener(f, service, progressFrame, exporterOptions);
                                        return true;
                                    } catch (DatabaseServiceException de) {
                                        ErrorUtilities.showErrorDialog(de, "Failed to Export Documents", Dialogs.DialogIcon.WARNING);
                                        return false;
                                    }
                                }
                            }, file, frame, false);
                        } finally {
                            frame.setComplete();
                            OperationsInProgress.end(THING_IN_PROGRESS_NAME);
                        }
                    }
                };
                export.setPriority(Thread.NORM_PRIORITY);
                export.start();
            }
        }

        /**
         * Returns null when the user cancels the document search or the options dialog, or when
         * the search fails. Callers treat null as "stop the export".
         */
        private LocalDatabaseExporterOptions getLocalDatabaseExporterOptions() {
            Set<URN> allDocumentUrns = new LinkedHashSet<URN>();
            ProgressFrame progressFrame = new ProgressFrame("Finding Documents to Export", "");
            try {
                getAllDocumentUrnsInFolderAndSubFolders(allDocumentUrns, service, progressFrame);
            } catch (DatabaseServiceException s) {
                // A failure caused by the user cancelling the search is not reported as an error.
                if (progressFrame.isCanceled())
                    return null;
                Dialogs.showMessageDialog("Can't export - " + s.getMessage(), "Can't export", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
                progressFrame.setComplete();
                return null;
            }
            progressFrame.setComplete();
            if (progressFrame.isCanceled())
                return null;
            LocalDatabaseExporterOptions exporterOptions = new LocalDatabaseExporterOptions();
            // Export settings are built from the collected URNs. When createExportOptions returns
            // null, the exporter options are returned without any settings applied.
            final GeneiousFileExporter.ExportOptions exportOptions = GeneiousFileExporter.createExportOptions(allDocumentUrns);
            if (exportOptions != null) {
                // The options dialog must run on the event thread while this method runs on the
                // export thread. The AtomicBoolean carries the user's choice back after
                // invokeNowOrWait returns.
                final AtomicBoolean cancelled = new AtomicBoolean(false);
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    @Override
                    public void run() {
                        if (!Dialogs.showOptionsDialog(exportOptions, "Export Folder", true, null)) {
                            cancelled.set(true);
                        }

                    }
                });
                if (cancelled.get())
                    return null;
                exporterOptions.setExportSettings(exportOptions.getExportSettings(), Geneious.getMajorVersion());
            }
            return exporterOptions;
        }

        /**
         * Walks the folder tree depth-first and adds every document URN to the set. The
         * LinkedHashSet drops duplicates and keeps discovery order.
         */
        private void getAllDocumentUrnsInFolderAndSubFolders(Set<URN> urns, GeneiousService folder, ProgressListener progressListener) throws DatabaseServiceException {
            List<? extends GeneiousService> allDescendants = folder.getChildServices();
            // Uses one subtask for this folder's own documents plus one per child. For a folder
            // with 3 children, each step is a quarter of this folder's share of the progress.
            CompositeProgressListener compositeListener = new CompositeProgressListener(progressListener, allDescendants.size() + 1);
            if (folder instanceof DatabaseService) {
                DatabaseService databaseService = (DatabaseService) folder;
                final String prefix = ("Searching in " + folder.getName());
                compositeListener.setMessage(prefix);
                // Prefixes search progress messages with the folder being searched, for example
                // "Searching in Samples: <message>".
                ProgressListener searchProgtrackListener = new ProgressListener.Wrapper(compositeListener) {
                    @Override
                    protected void _setMessage(String message) {
                        super._setMessage(prefix + ": " + message);
                    }
                };
                final List<AnnotatedPluginDocument> docs = databaseService.retrieve(Query.Factory.createBrowseQuery(), searchProgtrackListener);
                // Cancelling mid-search discards this folder's results and skips all children.
                if (compositeListener.isCanceled())
                    return;
                for (AnnotatedPluginDocument doc : docs) {
                    urns.add(doc.getURN());
                }
                if (databaseService instanceof WritableDatabaseService) {
                    WritableDatabaseService wFolder = (WritableDatabaseService) databaseService;
                    // A folder's view document is not returned by the browse query, so it is added
                    // separately to be exported with the folder.
                    AnnotatedPluginDocument folderDocument = wFolder.getFolderViewDocument();
                    if (folderDocument != null)
                        urns.add(folderDocument.getURN());
                }
            }
            for (GeneiousService descendant : allDescendants) {
                compositeListener.beginNextSubtask();
                if (compositeListener.isCanceled())
                    return;
                // The recursive call reports into this folder's composite listener, so nested
                // progress rolls up into the single top-level frame.
                getAllDocumentUrnsInFolderAndSubFolders(urns, descendant, compositeListener);
            }
        }
    }

    /**
     * Creates a subfolder, prompting with a default name that does not clash with existing
     * subfolders.
     */
    public static class NewFolderAction extends NordedexAction {
        public static final String NAME = "Folder...";

        private WritableDatabaseService service;

        public NewFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions(NAME, "Create a new local folder", OverlayIcons.get(StandardIcons.folder.getIcons(), new Icons[]{StandardIcons.addOverlay.getIcons()}), null, GeneiousActionOptions.MainMenu.New, true, false, KeyStroke.getKeyStroke(KeyEvent.VK_N, GuiUtilities.MENU_MASK | InputEvent.SHIFT_MASK), false, 0.03).setToolbarName("New Folder"));
            this.service = service;
            checkEnabled();
        }

        @Override
        public void actionDone(ActionEvent e) {
            final String folderName = askUserForNewFolderName(service, null);
            if (folderName != null) {
                DelayDialog.executeTask(null, "Creating Folder", new Runnable() {
                    public void run() {
                        if (service.getChildService(folderName) == null) {
                            try {
                                service.createChildFolder(folderName);
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((ISeekFrame) GuiUtilities.getMainFrame()).getServiceTree().expandService(service);
                                        ((ISeekFrame) GuiUtilities.getMainFrame()).getServiceTree().boldifyService(service.getChildService(folderName));
                                    }
                                });
                            } catch (final DatabaseServiceException e) {
                                e.printStackTrace();
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        String message = e.getMessage();
                                        // Avoids doubling the prefix. The message "disk full"
                                        // becomes "Can't create folder: disk full", while a
                                        // message already starting with "can't create folder" (any
                                        // case) is shown as is.
                                        if (!message.toLowerCase().startsWith("can't create folder")) {
                                            message = "Can't create folder: " + message;
                                        }
                                        Dialogs.showMessageDialog(message);
                                    }
                                });
                            }

                        } else {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    Dialogs.showOkDialogWithDontShowAgain(null, "warn_folder_exists_on_create", "Folder " + folderName + " already exists", "Folder already exists");
                                }
                            });
                        }
                    }
                });
            }
        }

        /**
         * Returns the entered name, or null when the user cancels or validateFolderName rejects
         * it. Only writable child folders are counted as name clashes for the suggested default.
         */
        public static String askUserForNewFolderName(WritableDatabaseService folder, Dialog dialog) {
            String baseName = "New Folder";
            final List<? extends GeneiousService> children = folder.getChildServices();
            if (children != null) {
                List<String> names = new ArrayList<String>();
                for (GeneiousService child : children) {
                    if (child instanceof WritableDatabaseService) {
                        names.add(((WritableDatabaseService) child).getFolderName());
                    }
                }
                int index = 1;
                // substring(0, 10) keeps exactly "New Folder", so numbered names replace rather
                // than stack. With "New Folder" and "New Folder 1" taken, the loop tries "New
                // Folder 1" and then settles on "New Folder 2".
                while (names.contains(baseName)) {
                    baseName = baseName.substring(0, 10) + " " + index;
                    index++;
                }
            }
            String name = Dialogs.showTextFieldDialog("New Folder Name:", baseName, "Create New Folder", dialog);
            // validateFolderName returns true for a rejected name, having already shown why, so
            // the name is discarded here.
            if (name != null && validateFolderName(name)) {
                name = null;
            }
            return name;
        }

        /**
         * Creating a subfolder depends only on whether this folder allows its subfolders to
         * change.
         */
        public void checkEnabled() {
            setEnabled(service.canModifySubFolders());
        }
    }

    /**
     * Deletes folders through their parent, asking for confirmation unless every folder can be
     * deleted without it.
     */
    public static class DeleteFolderAction extends NordedexAction {
        public static final String NAME = "Delete Folder";

        private WritableDatabaseService service;

        public DeleteFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions(NAME, "Delete this local folder", null, null, GeneiousActionOptions.MainMenu.File, true, false, null, false, getMenuPosition()));
            this.service = service;
            checkEnabled();
        }

        @Override
        public void actionDone(ActionEvent e) {
            if(!canDeleteFolder(service)) {
                Dialogs.showMessageDialog("Can't delete folder " + service.getFolderName());
                return;
            }
            deleteFolders(Collections.singletonList(service));
        }

        public void checkEnabled() {
            setEnabled(canDeleteFolder(service));
        }

        /**
         * A folder can be deleted only when its parent is itself writable and agrees to remove a
         * child with this folder's name. A root or a non-writable parent gives false.
         */
        public static boolean canDeleteFolder(WritableDatabaseService service) {
            WritableDatabaseService parent = getParent(service);
            return parent != null && parent.canRemoveChildFolder(service.getFolderName());
        }

        /**
         * The confirmation defaults to No. With an empty list, no dialog is shown and nothing is
         * deleted. With several folders the prompt reads "the 3 folders" rather than naming each
         * one.
         */
        public static void deleteFolders(List<WritableDatabaseService> foldersToDelete) {
            boolean confirmationRequired = false;

            final Dialogs.DialogOptions confirmationDialogOptions = new Dialogs.DialogOptions(Dialogs.YES_NO, "Confirm delete?", null, Dialogs.DialogIcon.WARNING);
            confirmationDialogOptions.setDefaultButton(Dialogs.NO);

            for (WritableDatabaseService service : foldersToDelete) {
                if (!ClipboardAccess.canDeleteWithoutConfirmation(service)) {
                    confirmationRequired = true;
                }
            }

            if (confirmationRequired) {
                String deleteDescription = foldersToDelete.size() > 1 ? (foldersToDelete.size() + " folders") : ("folder " + foldersToDelete.get(0).getName());
                int dialogResults;
                dialogResults = Dialogs.showDialog(confirmationDialogOptions, "Are you sure you want to delete the " + deleteDescription + "?\n\n<b>All contents will be lost and cannot be recovered.</b>");
                if (dialogResults != Dialogs.YES) {
                    return;
                }
            }


            // Each folder is one subtask, and a cancel stops before the next folder without
            // undoing earlier deletions. A folder whose parent is missing, or whose removal fails,
            // is logged or reported, and the loop moves on to the remaining folders.
            DelayDialog.executeTask(null, "Deleting Folder" + (foldersToDelete.size() > 1 ? "s" : ""), progressListener -> {
                CompositeProgressListener listener = new CompositeProgressListener(progressListener, foldersToDelete.size());
                for (final WritableDatabaseService fdd : foldersToDelete) {
                    listener.beginSubtask();
                    if (listener.isCanceled()) {
                        return null;
                    }
                    try {
                        WritableDatabaseService parent = getParent(fdd);
                        if (parent == null) {
                            ActivityLog.logError("Can't find parent folder of " + fdd.getName());
                        } else {
                            parent.removeChildFolder(fdd.getFolderName(), listener);
                        }
                    } catch (final DatabaseServiceException e) {
                        Dialogs.showMessageDialog("Can't delete folder: " + e.getMessage());
                    }
                }
                return null;
            }, true);
        }

        /**
         * Returns null both for a root folder and for a parent that is not writable.
         */
        private static WritableDatabaseService getParent(WritableDatabaseService service) {
            GeneiousService ret = service.getParentService();
            return ret instanceof WritableDatabaseService ? (WritableDatabaseService)ret : null;
        }

        public static double getMenuPosition() {
            return 0.43;
        }
    }

    /**
     * Moves this folder under another folder of the same database, and records the original parent
     * when the destination is the deleted-items folder.
     */
    public static class MoveFolderAction extends NordedexAction {

        private WritableDatabaseService service;

        public MoveFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("Move Folder...", "Move this folder to another folder", null, null, GeneiousActionOptions.MainMenu.File, true, false, null, false, 0.45));
            this.service = service;
            checkEnabled();
        }


        @Override
        public void actionDone(ActionEvent e) {
            // The chooser is rooted at this folder's database root. Its option key includes the
            // root's unique id, so choices for one database are kept apart from others. This
            // folder is passed as the last argument of addServiceOption.
            Options options = new Options(WritableDatabaseServiceActions.class);
            options.setHorizontallyCompact(true);
            options.addLabel("<html><b>Select folder to move to:</b><b>");
            final Options.Option folderSelectionOption = options.addServiceOption("moveToFolderOption" + this.service.getRootUniqueId(), "", this.service.getDatabaseRoot(), aService -> aService == service.getDatabaseRoot(), false, true, false, null, Collections.singletonList(this.service));
            // The 400-pixel width is scaled for screen resolution only on Windows.
            folderSelectionOption.setPreferredWidth(SystemUtilities.isWindows() ? GuiUtilities.getScaledValue(400) : 400);

            if (Dialogs.showOptionsDialog(options, "Move Folder", true, null)) {
                WritableDatabaseService destination = (WritableDatabaseService) folderSelectionOption.getValue();
                try {
                    // The move is refused when the destination already has a child with this
                    // folder's name.
                    if (destination.getChildService(service.getFolderName()) != null) {
                        Dialogs.showMessageDialog("Cannot move to folder " + destination.getFolderName() + " because it already contains a folder named " + service.getFolderName());
                        return;
                    }
                    // The old parent's id must be read before moveTo, because afterwards
                    // getParentService would return the destination.
                    final String previousParentId = service.getParentService().getUniqueID();
                    service.moveTo(destination);
                    if (destination.getUniqueID().equals(DeletedItemsManager.getDeletedItemsId())) {
                        final WritableDatabaseService deleted = destination.getChildService(service.getFolderName());
                        if (deleted != null) {
                            DeletedItemsManager.setOriginalParent(deleted, previousParentId);
                        } else {
                            // The moved folder must be found in the deleted-items folder to record
                            // where it came from. If it is missing, the failure goes through the
                            // same error report as a failed move.
                            throw new DatabaseServiceException("Failed to create folder in deleted items", false);
                        }
                    }
                } catch (DatabaseServiceException e1) {
                    ErrorUtilities.reportError("Failed to move folder", e1);
                }
            }
        }

        /**
         * Enabled only when the folder is not the database root, its properties may be changed, it
         * and its parent both allow subfolder changes, and the parent is writable.
         */
        public void checkEnabled() {
            setEnabled(parentCanMoveChild() && service.getDatabaseRoot() != service && service.allowChangingFolderProperties() && service.canModifySubFolders());
        }

        private boolean parentCanMoveChild() {
            GeneiousService parent = this.service.getParentService();
            return parent != null && parent instanceof WritableDatabaseService && ((WritableDatabaseService) parent).canModifySubFolders();
        }
    }

    /**
     * Renames this folder in place after checking that the name is valid and not used by another
     * writable sibling.
     */
    public static class RenameFolderAction extends NordedexAction {

        private WritableDatabaseService service;

        public RenameFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("Rename Folder...", "Rename this local folder", null, null, GeneiousActionOptions.MainMenu.File, true, false, null, false, 0.44));
            this.service = service;
            checkEnabled();
        }


        /**
         * The sibling check ignores case, so "Data" clashes with "data". It compares the untrimmed
         * input, while the rename itself uses the trimmed name.
         */
        public void actionDone(ActionEvent e) {
            String newName = (String) JOptionPane.showInputDialog(GuiUtilities.getMainFrame(), "New folder name:", "Rename Folder", JOptionPane.PLAIN_MESSAGE, null, null, service.getFolderName());
            if (newName != null) {
                if (validateFolderName(newName)) {
                    return;
                }

                final GeneiousService parentService = service.getParentService();
                final List<? extends GeneiousService> children = parentService.getChildServices();
                for (GeneiousService child : children) {
                    if (child instanceof WritableDatabaseService) {
                        WritableDatabaseService wChild = (WritableDatabaseService) child;
                        if (child != service && wChild.getFolderName().equalsIgnoreCase(newName)) {
                            Dialogs.showMessageDialog("Could not rename folder because the name already exists", "Rename Failed", null, Dialogs.DialogIcon.INFORMATION);
                            return;
                        }
                    }
                }


                try {
                    final String trimmedName = newName.trim();
                    service.renameFolder(trimmedName);
                    // After the rename, the service tree is searched for a sibling whose tree
                    // label or name equals the trimmed new name, and that folder is selected. If
                    // several match, the last one wins.
                    Utils.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            WritableDatabaseService justRenamedService = null;
                            for (GeneiousService child : parentService.getChildServices()) {
                                if (trimmedName.equals(child.getServiceTreeLabel(false, false)) || trimmedName.equals(child.getName())) {
                                    justRenamedService = (WritableDatabaseService) child;
                                }
                            }
                            assert justRenamedService != null;
                            ServiceRegistry.getInstance().setSelectedService(ServiceRegistry.findService(justRenamedService.getUniqueID()), null, false);
                        }
                    });

                } catch (DatabaseServiceException e1) {
                    ErrorUtilities.reportError("Failed to rename folder", e1);
                }
            }
        }

        /**
         * The database root cannot be renamed, and the folder must allow property changes and
         * renaming.
         */
        public void checkEnabled() {
            setEnabled(service.getDatabaseRoot() != service && service.allowChangingFolderProperties() && service.canBeRenamed());
        }
    }

    /**
     * Returns true when the name is rejected, after showing the reason. An empty name uses its own
     * message in place of any message from FileUtilities.isFileNameAllowed, which supplies the
     * reason for other disallowed names.
     */
    private static boolean validateFolderName(String name) {
        String errorMessage = FileUtilities.isFileNameAllowed(name);
        if (name.equals("")) {
            errorMessage = "Folder name cannot be empty";
        }
        if (errorMessage != null) {
            Dialogs.showMessageDialog(errorMessage, "Invalid Name", null, Dialogs.DialogIcon.INFORMATION);
            return true;
        }
        return false;
    }

    /**
     * Lets the user pick a folder color or clear it.
     */
    public static class SetColorAction extends NordedexAction {

        private WritableDatabaseService service;

        public SetColorAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("Set Folder Color...", "Change the color for this folder", IconUtilities.getIcons(new String[]
                    {
                            "colorPalette_16.png",
                            "colorPalette24.png",
                            "colorPalette32.png",
                            "colorPalette48.png",
                            "colorPalette64.png",
                    }
            ), null, GeneiousActionOptions.MainMenu.File, true, false, null, true, 0.441));
            this.service = service;
            checkEnabled();
        }

        @Override
        public void actionDone(ActionEvent e) {
            // getUserSelectedColor returns null on cancel, which skips any change. The CLEAR
            // sentinel is stored as null, which removes the folder's color.
            final Color color = GuiUtilities.getUserSelectedColor(service.getColor(false), null, "Choose Color", true);
            if (color != null) {
                // setColor is called on its own thread, and the caller does not wait for it to
                // finish.
                new Thread("setColor on database") {
                    public void run() {
                        service.setColor(color == GuiUtilities.CLEAR ? null : color);
                    }
                }.start();
            }
        }

        /**
         * Color changes are disabled for cloud-backed folders.
         */
        public void checkEnabled() {
            setEnabled(!isCloudDatabaseService(service));
        }
    }

    /**
     * Clears the unread flag on every unread document found in this folder, and reports how many
     * could not be changed.
     */
    public static class MarkContentsUnreadFolderAction extends NordedexAction {

        private WritableDatabaseService service;

        public MarkContentsUnreadFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("Mark All as Read", "Mark all documents in this folder and any subfolders as read", null, null, GeneiousActionOptions.MainMenu.NotPresent, true, false, null, false, 0.46));
            this.service = service;
            checkEnabled();
        }


        /**
         * Documents are collected and updated on a background thread, so the progress frame stays
         * responsive. Its cancel button is labeled "Stop".
         */
        public void actionDone(ActionEvent e) {
            final ProgressFrame progressFrame = new ProgressFrame("Marking documents read", "Marking documents as read...");
            progressFrame.setCancelButtonLabel("Stop");
            Thread markRead = new Thread("Marking contents of " + service.getFolderName() + " as read") {
                @Override
                public void run() {
                    progressFrame.setMessage("Collecting unread documents");
                    progressFrame.setIndeterminateProgress();
                    List<AnnotatedPluginDocument> unreadDocuments = getUnreadDocuments();
                    if (unreadDocuments.size() > 0) {
                        //Should we use a ConstraintsProgressListener so that only one onscreen?
                        progressFrame.setMessage("Marking " + unreadDocuments.size() + " documents as read...");
                        int errorCount = 0;
                        String lastErrorFileName = null;
                        CompositeProgressListener progressListener = new CompositeProgressListener(progressFrame, unreadDocuments.size());
                        for (AnnotatedPluginDocument doc : unreadDocuments) {
                            progressListener.beginSubtask();
                            // setUnread returns false when the flag could not be changed. Failures
                            // are counted, and only the last failing name is kept for the
                            // single-error message.
                            if (!doc.setUnread(false)) {
                                errorCount++;
                                lastErrorFileName = doc.getName();
                            }
                            // The loop stops early when setComplete returns true, which is how
                            // jebl's ProgressListener reports the Stop button being pressed.
                            if (progressListener.setComplete()) break;
                        }
                        progressFrame.setComplete();
                        if (errorCount > 0) {
                            String message;
                            // A single failure names the document. Two or more report only the
                            // count, for example "Failed to mark 3 documents as read."
                            if (errorCount == 1) {
                                message = "Could not mark " + lastErrorFileName + " as read";
                            } else {
                                message = "Failed to mark " + errorCount + " documents as read.";
                            }
                            Dialogs.showMessageDialog(message, errorCount > 1 ? "Some documents" : "Document could not be marked read", null, Dialogs.DialogIcon.INFORMATION);
                        }
                    } else {
                        progressFrame.setComplete();
                        Dialogs.showMessageDialog("No unread documents found in " + service.getFolderName(), "No unread documents", null, Dialogs.DialogIcon.INFORMATION);
                    }
                }
            };
            markRead.setPriority(Thread.NORM_PRIORITY);
            markRead.start();
        }

        /**
         * Filters the documents the folder returns for an empty query string, keeping those whose
         * isUnread is true.
         */
        private List<AnnotatedPluginDocument> getUnreadDocuments() {
            List<AnnotatedPluginDocument> unreadDocs = new ArrayList<AnnotatedPluginDocument>();
            List<AnnotatedPluginDocument> docs = service.retrieve("");
            for (AnnotatedPluginDocument document : docs) {
                if (document.isUnread()) unreadDocs.add(document);
            }
            return unreadDocs;
        }

        /**
         * Disabled for cloud-backed folders, using the same class-name check as SetColorAction.
         */
        public void checkEnabled() {
            setEnabled(!isCloudDatabaseService(service));
        }
    }

    /**
     * Passes the flag straight to ActiveLinkHandler for the given document.
     */
    public void setPossiblyDeletingDocument(AnnotatedPluginDocument doc, boolean possilblyDeletingIt) {
        ActiveLinkHandler.setPossiblyDeleting(doc, possilblyDeletingIt);
    }
}
