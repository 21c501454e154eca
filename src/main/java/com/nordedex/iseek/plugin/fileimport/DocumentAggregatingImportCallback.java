/*
 * Collects what a file importer produces and stores it, serving as that importer's import
 * callback. importFiles runs the importer, which calls back into addDocument or
 * addNucleotideSequenceNameOnFirstPass. Non-sequence documents are wrapped and stored at once,
 * through the delegate callback or the writable database service. Sequences first pass through the
 * sequence importer and are held in memory or in on-disk list builders. When collectResults is
 * called, they are stored either as separate documents or as one sequence list. Failures are kept
 * in the importError and databaseError fields rather than thrown from callbacks, and importFiles
 * and collectResults rethrow them.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.io.DocumentConverter;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.plugin.ProOnlyException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.IllegalDataException;

/**
 * Aggregates imported documents into a list and imports them all at once
 *
 */
class DocumentAggregatingImportCallback extends DocumentFileImporter.ImportCallback {
    /**
     * First failure while storing into the database. Once it is set, every addDocument call
     * returns null without doing anything. importFiles resets it at the start of each file and
     * then rethrows it along with collectResults.
     */
    DatabaseServiceException databaseError = null;
    /**
     * First import failure. Once it is set, further documents are refused. If it holds a
     * DocumentImportException.Canceled, progressAdapter also reports the import as cancelled.
     */
    DocumentImportException importError = null;

    /**
     * When non-null, every annotated document is handed to this callback instead of being written
     * to writableService.
     */
    private final DocumentFileImporter.ImportCallback delegateCallback;
    private WritableDatabaseService writableService;
    private final SequenceDocumentImporter sequenceImporter;
    /**
     * Action used when several sequences are collected. It starts as the default, and the answer
     * to a prompt replaces it for all later collections.
     */
    private CreateSequenceListAction sequenceListAction;
    /**
     * True only when the default action is AskUser. It also decides whether importFiles shows the
     * importer's options dialog.
     */
    private boolean askUserForAction;
    /**
     * Action for sequences that span several files. The first-pass prompt in collectResults may
     * replace it, so that prompt is asked at most once.
     */
    private CreateSequenceListAction defaultListAction;

    /**
     * Documents stored during the current importFiles or collectResults call. The
     * CollectedDocuments returned by importFiles and the result of collectResults are this same
     * list object, so clearing it later is visible to whoever holds it.
     */
    private final List<AnnotatedPluginDocument> importedDocuments = new ArrayList<AnnotatedPluginDocument>();
    /**
     * In-memory nucleotide sequences. These are used while no builder exists, that is before the
     * second sequence arrives or after flushSequences.
     */
    private final List<NucleotideSequenceDocument> nucleotideDocuments = new ArrayList<NucleotideSequenceDocument>();
    private final List<AminoAcidSequenceDocument> aminoAcidDocuments = new ArrayList<AminoAcidSequenceDocument>();
    /**
     * The two on-disk builders are created and discarded together. They are non-null from the
     * first recorded name or the second sequence until flushSequences or collectDocuments drops
     * them.
     */
    private SequenceListOnDisk.Builder<NucleotideSequenceDocument> nucleotideListBuilder = null;
    private SequenceListOnDisk.Builder<AminoAcidSequenceDocument> aminoAcidListBuilder = null;
    /**
     * Number of sequences collected since the last collectDocuments. A value of 1 means a single
     * document, 2 moves sequences onto disk, and 10000 or more forces a list.
     */
    private int sequenceCount;
    /**
     * Set when a list prompt is dismissed. It is read through isCancelled, which is separate from
     * isCanceled.
     */
    private boolean cancelled = false;
    /**
     * Name given to a created sequence list. importFiles sets it to null when sequences from
     * earlier files are still pending.
     */
    private String baseName;
    /**
     * Every file passed to importFiles since the last collectResults. createFilesNote names them
     * all on a list that may span several files.
     */
    private List<File> importedFiles = new ArrayList<File>();
    private File inputFile;
    private List<File> inputFileList;
    /**
     * Sequences already pending when the current importFiles began. A positive value makes
     * progressAdapter replace the importer's messages with a running count.
     */
    private int importedCount = 0;
    /**
     * Once any name has been recorded, the progress split changes from half import and half save
     * to a 0.9 and 0.1 share.
     */
    private boolean sequenceNamesAdded = false;
    private final boolean importEnabled = true;
    /**
     * Set when the first pass chooses one list across files. After that, first-pass names are no
     * longer recorded.
     */
    private boolean listDeferred = false;
    /**
     * True after a long sequence forced flushSequences. From then on, every later sequence stays
     * in memory and is converted.
     */
    private boolean listsFlushed;
    /**
     * The caller's listener from importFiles. progressAdapter and the saving progress both forward
     * to it, so it must be set before the importer runs.
     */
    private ProgressListener progressListener;

    /**
     * @param delegate the delegate callback to call when documents are added to
     * @param writableService the database service to add sequences to when there is no delegate.
     * @param sequenceImporter the importer that processes each sequence and annotated document before it is stored
     * @param defaultAction the default action to take with sequences.
     */
    DocumentAggregatingImportCallback(
            DocumentFileImporter.ImportCallback delegate, WritableDatabaseService writableService,
            SequenceDocumentImporter sequenceImporter, CreateSequenceListAction defaultAction
    ) {
        delegateCallback = delegate;
        this.writableService = writableService;
        this.sequenceImporter = sequenceImporter;
        this.defaultListAction = defaultAction;
        sequenceListAction = defaultAction;
        // Only an AskUser default keeps prompting enabled. An explicit action skips both the
        // options dialog and the list prompts.
        askUserForAction = defaultAction == CreateSequenceListAction.AskUser;
    }

    /**
     * Inform the importer that another sequence's name has been found on the first pass.
     * The name is recorded in the on-disk nucleotide list builder.
     *
     * @param name the name of the sequence that was imported.
     * @return the result of adding the name to the list builder, or false if an error occurred.
     */
    public boolean addNucleotideSequenceNameOnFirstPass(String name) {
        // After the first pass has deferred storage into one list, names are no longer recorded
        // and false is returned.
        if (listDeferred) return false;
        if (importError != null) return false;
        // Both builders are made together so that the later code in this class can treat them as a
        // pair.
        if (nucleotideListBuilder == null) {
            try {
                nucleotideListBuilder = new SequenceListOnDisk.Builder<NucleotideSequenceDocument>(true, SequenceDocument.Alphabet.NUCLEOTIDE, false);
                aminoAcidListBuilder = new SequenceListOnDisk.Builder<AminoAcidSequenceDocument>(true, SequenceDocument.Alphabet.PROTEIN, false);
            } catch (DocumentOperationException e) {
                // Builder failures become an import error with an empty message. The cause carries
                // the details, and false tells the importer to stop.
                importError = new DocumentImportException("", e);
                return false;
            }
        }
        // Recording any name switches both progress mappings to the 0.9 share.
        sequenceNamesAdded = true;
        return nucleotideListBuilder.addNameOfSequence(name);
    }

    /**
     * Passes the given sequence to the internal sequence importer and collects the result.
     * If more than one sequence is encountered the sequences are collected into on-disk list builders.
     *
     * @param document the document to import
     * @return null for sequences, which are stored later; otherwise the result of adding the annotated document.
     */
    public AnnotatedPluginDocument addDocument(PluginDocument document) {
        // After an earlier failure, further documents are dropped silently and null is returned.
        if (databaseError != null) return null;
        if (importError != null) return null;

        if (DocumentType.isSequence(document)) {
            SequenceDocumentImporter.ImportResult result;
            try {
                // The sequence importer may replace the document, so the result's document is what
                // gets collected.
                result = sequenceImporter.importSequence(null, (SequenceDocument)document, false);
            } catch (DocumentImportException e) {
                importError = e;
                return null;
            }
            document = result.getDocument();
            try {
                // Every sequence takes this branch once the lists are flushed. Before that, it is
                // taken only while fewer than two sequences are collected and this one has 100000
                // or more bases. For example, a first sequence of 150000 bases with sequenceCount
                // 0 flushes and converts. Because listsFlushed then stays true, the following
                // sequences also stay in memory and the move to disk below never happens.
                if (listsFlushed || (sequenceCount < 2 && document instanceof SequenceDocument && isLongSequence((SequenceDocument)document))) {
                    flushSequences();
                    document = DocumentConverter.convert(document);
                }
                // While a builder exists the sequence goes on disk; otherwise it joins the
                // in-memory list.
                if (document instanceof NucleotideSequenceDocument) {
                    if (nucleotideListBuilder != null) {
                        nucleotideListBuilder.addSequence((NucleotideSequenceDocument) document, ProgressListener.EMPTY);
                    } else {
                        nucleotideDocuments.add((NucleotideSequenceDocument) document);
                    }
                    // Only nucleotide and amino acid documents are counted. Any other
                    // SequenceDocument is neither kept nor counted.
                    sequenceCount++;
                } else if (document instanceof AminoAcidSequenceDocument) {
                    if (aminoAcidListBuilder != null) {
                        aminoAcidListBuilder.addSequence((AminoAcidSequenceDocument) document, ProgressListener.EMPTY);
                    } else {
                        aminoAcidDocuments.add((AminoAcidSequenceDocument)document);
                    }
                    sequenceCount++;
                }

                // When the second sequence arrives, all sequences held in memory move into the
                // builders. For example, a nucleotide held in memory (count 1) followed by an
                // amino acid (count 2) creates the missing builders and moves the nucleotide
                // across. From then on the builders hold everything.
                if (sequenceCount >= 2 && !listsFlushed) {
                    if (nucleotideListBuilder == null) {
                        nucleotideListBuilder = new SequenceListOnDisk.Builder<NucleotideSequenceDocument>(true, SequenceDocument.Alphabet.NUCLEOTIDE, false);
                    }
                    if (aminoAcidListBuilder == null) {
                        aminoAcidListBuilder = new SequenceListOnDisk.Builder<AminoAcidSequenceDocument>(true, SequenceDocument.Alphabet.PROTEIN, false);
                    }
                    for (NucleotideSequenceDocument nucleotideDocument : nucleotideDocuments) {
                        nucleotideListBuilder.addSequence(nucleotideDocument, ProgressListener.EMPTY);
                    }
                    // The memory lists are emptied after copying, so no sequence is counted twice
                    // when the builders are later read.
                    nucleotideDocuments.clear();
                    for (AminoAcidSequenceDocument aminoAcidDocument : aminoAcidDocuments) {
                        aminoAcidListBuilder.addSequence(aminoAcidDocument, ProgressListener.EMPTY);
                    }
                    aminoAcidDocuments.clear();

                }
            } catch (DocumentOperationException e) {
                // Builder or list failures become an import error with an empty message and the
                // original cause.
                importError = new DocumentImportException("", e);
                return null;
            }

            // Sequences return null because they are stored later, when collectResults runs.
            return null;
        }
        // Non-sequence documents are wrapped and stored at once. If wrapping fails, importError is
        // set and the annotated overload then returns null at its error check.
        return addDocument(createAnnotatedDocument(document, ProgressListener.EMPTY));
    }

    private boolean isLongSequence(SequenceDocument document) {
        // Anything of 100000 or more bases counts as a long sequence
        boolean longSequence = false;
        // The internal length is compared inclusively, so exactly 100000 counts as long.
        if (document.getCharSequence().getInternalSequenceLength() >= 100000) {
            longSequence = true;
        }
        return longSequence;
    }

    /**
     * Turns the on-disk builders into in-memory lists and then converts every long sequence held
     * in memory. The listsFlushed guard makes a second call do nothing.
     */
    private void flushSequences() throws DocumentOperationException {
        if (listsFlushed) return;
        listsFlushed = true;
        if (nucleotideListBuilder != null) {
            if (nucleotideListBuilder.getNumberOfSequences() > 0) {
                for (NucleotideSequenceDocument sequence :  nucleotideListBuilder.toSequenceList(ProgressListener.EMPTY)) {
                    nucleotideDocuments.add(sequence);
                }
            }
            // Dropping the builder makes getNucleotideSequences and createSequenceListDocument use
            // the in-memory list from now on.
            nucleotideListBuilder = null;
        }
        if (aminoAcidListBuilder != null) {
            if (aminoAcidListBuilder.getNumberOfSequences() > 0) {
                for (AminoAcidSequenceDocument sequence :  aminoAcidListBuilder.toSequenceList(ProgressListener.EMPTY)) {
                    aminoAcidDocuments.add(sequence);
                }
            }
            aminoAcidListBuilder = null;
        }
        // set replaces entries in place, so the size taken before the loop stays valid.
        for (int i = 0, nucleotideDocumentsSize = nucleotideDocuments.size(); i < nucleotideDocumentsSize; i++) {
            NucleotideSequenceDocument sequence = nucleotideDocuments.get(i);
            if (isLongSequence(sequence)) {
                nucleotideDocuments.set(i, DocumentConverter.convert(sequence));
            }
        }
        for (int i = 0, aminoAcidDocumentsSize = aminoAcidDocuments.size(); i < aminoAcidDocumentsSize; i++) {
            AminoAcidSequenceDocument sequence = aminoAcidDocuments.get(i);
            if (isLongSequence(sequence)) {
                aminoAcidDocuments.set(i, DocumentConverter.convert(sequence));
            }
        }
    }

    /**
     * Wrapping failures from IllegalDataException are recorded as importError with the original
     * message, and the method returns null. Every caller checks for null.
     */
    private AnnotatedPluginDocument createAnnotatedDocument(PluginDocument document, ProgressListener progressListener) {
        try {
            return DocumentUtilities.createAnnotatedPluginDocument(document,progressListener);
        } catch (IllegalDataException e) {
            importError = new DocumentImportException(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Pairs a document with the note made for it during collection, because the notes read
     * inputFile and importedFiles as they are at that moment.
     */
    private static class PendingDocument {
        PluginDocument document;
        DocumentNote note;


        private PendingDocument(PluginDocument document, DocumentNote note) {
            this.document = document;
            this.note = note;
        }
    }

    /**
     * Returns the builder's list when sequences are on disk, otherwise the in-memory list itself
     * rather than a copy.
     */
    private List<NucleotideSequenceDocument> getNucleotideSequences() throws DocumentOperationException {
        if(nucleotideListBuilder != null) {
            return nucleotideListBuilder.toSequenceList(ProgressListener.EMPTY);
        } else {
            return nucleotideDocuments;
        }
    }

    private List<AminoAcidSequenceDocument> getAminoAcidSequences() throws DocumentOperationException {
        if(aminoAcidListBuilder != null) {
            return aminoAcidListBuilder.toSequenceList(ProgressListener.EMPTY);
        } else {
            return aminoAcidDocuments;
        }
    }

    /**
     * Collects the gathered sequences, either as separate documents or as a single sequence list,
     * so that they may be saved together, then resets the collected sequences.
     * @return the documents to save, each with the note to attach to it
     */
    private List<PendingDocument> collectDocuments(ProgressListener progress) throws DocumentOperationException {
        List<PendingDocument> documents = new ArrayList<PendingDocument>();
        int size = sequenceCount;
        // A single sequence becomes one document, whichever list holds it, with a note for the
        // current file.
        if (size == 1) {
            for(NucleotideSequenceDocument document : getNucleotideSequences()) {
                documents.add(new PendingDocument(document, createNote()));
            }
            for(AminoAcidSequenceDocument document : getAminoAcidSequences()) {
                documents.add(new PendingDocument(document, createNote()));
            }
        } else if (size > 0) {
            // The prompt appears only below 10000 sequences and only while the action is AskUser.
            // Under tests, a list is chosen without asking.
            if(sequenceCount < 10000 && sequenceListAction == CreateSequenceListAction.AskUser) {
                if (TestGeneious.isRunningTest()) {
                    sequenceListAction = CreateSequenceListAction.CreateSequenceList;
                } else {
                    CreateSequenceListAction createSequenceListAction = promptForSequenceList(size);
                    // Returning early also skips the reset below, so the collected sequences stay
                    // pending.
                    if(createSequenceListAction == null) { //user cancelled
                        cancelled = true;
                        return Collections.emptyList();
                    } else {
                        // The answer is kept, so later collections in this callback do not ask
                        // again.
                        this.sequenceListAction = createSequenceListAction;
                    }
                }
            }
            // At 10000 or more, a single list is made whatever was chosen. For example, 12000
            // sequences with CreateStandAloneSequences still produce one list.
            if(sequenceCount >=10000 || sequenceListAction == CreateSequenceListAction.CreateSequenceList) {
                // The list's note names every accumulated file, because the list can hold
                // sequences from several imports.
                documents.add(new PendingDocument(createSingleDocument(progress), createFilesNote()));
            } else {
                // Each sequence gets an equal subtask of the creating progress.
                CompositeProgressListener sequencesProgress = new CompositeProgressListener(progress, sequenceCount);
                for (NucleotideSequenceDocument document : getNucleotideSequences()) {
                    sequencesProgress.beginSubtask();
                    documents.add(new PendingDocument(document, createNote()));
                }
                for (AminoAcidSequenceDocument document : getAminoAcidSequences()) {
                    sequencesProgress.beginSubtask();
                    documents.add(new PendingDocument(document, createNote()));
                }
            }
        }

        //Empty the sequence lists now that they are done
        nucleotideDocuments.clear();
        aminoAcidDocuments.clear();
        // Dropping the builders means the next file starts in memory again, below the two-sequence
        // threshold.
        this.nucleotideListBuilder = null;
        this.aminoAcidListBuilder = null;
        // Clearing the flush flag lets the next file use on-disk builders again.
        listsFlushed = false;
        sequenceCount = 0;

        return documents;
    }

    private static CreateSequenceListAction promptForSequenceList(int howMany) {
        // From 500 sequences upward, the wording changes to a strong recommendation and a separate
        // remembered preference is used. 499 uses the "Few" key and 500 uses the "Lots" key.
        boolean lots = howMany >= 500;
        String preferenceKey = "importSequencesAsSequenceList" + (lots ? "Lots" : "Few");
        // %,d prints the count with grouping separators, so 12000 shows as 12,000 in the default
        // locale.
        String introMessage = String.format(
            "<b>How do you want to store these %,d sequences in %s?</b><br><br>",
            howMany,
            ProductInfo.getName()
        );

        String doItMessage;
        if(lots) {
            doItMessage = "<b>This file contains a large number of sequences so creating a list is highly recommended</b>. " +
                    "Large numbers of separately stored sequences may cause Geneious to run slowly and use more memory.<br><br>";
        } else {
            doItMessage = "Storing the sequences in a list is recommended when there are a large number or when you plan to work with the sequences as a group.<br><br>";
        }
        String explanationMessage = doItMessage + "Sequences can be grouped into or extracted from lists at any time using the Sequence menu.";

        return showSequenceListDialog(preferenceKey, introMessage + explanationMessage);
    }

    private static CreateSequenceListAction promptForSequenceListAcrossFiles(DocumentFileImporter importer) {
        // One fixed preference key covers every multi-file prompt, so a remembered answer applies
        // to all importers.
        String preferenceKey = "promptForCreatingSequenceListSpanningMultipleFiles";
        // Without an importer, the message names no file type.
        String fileTypeDescription = importer == null ? "" : importer.getFileTypeDescription() + " ";
        String introMessage = String.format(
                "<b>How do you want to store these " + fileTypeDescription + "sequences from multiple files in %s?</b><br><br>",
                ProductInfo.getName()
        );

        String doItMessage = "Storing the sequences in a list is recommended when there are a large number or when you plan to work with the sequences as a group. " +
                             "Large numbers of separately stored sequences may cause Geneious to run slowly and use more memory.<br><br>";

        String explanationMessage = doItMessage + "Sequences can be grouped into or extracted from lists at any time using the Sequence menu.";

        return showSequenceListDialog(preferenceKey, introMessage + explanationMessage);
    }

    private static CreateSequenceListAction showSequenceListDialog(String preferenceKey, String message) {
        final String create = "Create sequence list";
        final String keepSeparate = "Keep sequences separate";
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(
                new String[]{keepSeparate, create}, "Importing Sequences"
        );
        // Widens the dialog to 50 more than its maximum width so the longer messages fit.
        options.setMaxWidth(options.getMaxDimensions().width+50);

        options.setDefaultButton(create);
        // Closing the window counts as cancelling, and that ends in a null result below.
        options.setCloseAction(Dialogs.CANCEL);
        Object selectedValue = Dialogs.showDialogWithRememberMyPreference(
                options, message, preferenceKey,
                "Remember my preference"
        );
        // The result is compared by identity with the button strings given to the dialog. Any
        // other value, including a cancel, returns null, which callers treat as the user
        // cancelling.
        if(selectedValue == create) {
            return CreateSequenceListAction.CreateSequenceList;
        } else if(selectedValue == keepSeparate) {
            return CreateSequenceListAction.CreateStandAloneSequences;
        } else {
            return null;
        }
    }

    /**
     * Creates documents for the collected sequences and saves them.
     *
     * @throws DatabaseServiceException if the documents could not be created
     */
    private void saveImportedDocuments() throws DatabaseServiceException {
        // With no collected sequences there is nothing to create or save.
        if(sequenceCount == 0) return;
        // The count is captured before collectDocuments resets sequenceCount, so both messages
        // show the original number.
        final int size = this.sequenceCount;

        // Maps saving progress into the tail of the caller's bar. With names recorded, halfway
        // through saving reports 0.9 + 0.1 × 0.5 = 0.95; otherwise it reports 0.5 + 0.5 × 0.5 =
        // 0.75.
        ProgressListener savingProgress = new ProgressDelegate(progressListener) {
            protected void _setProgress(double fraction) {
                double totalProgressFraction;
                if (sequenceNamesAdded) {
                    double sequenceSpentFraction = 1 - sequenceProgressShare;
                    totalProgressFraction = sequenceProgressShare + (sequenceSpentFraction * fraction);
                } else {
                    totalProgressFraction = 0.5 + (0.5 * fraction);
                }
                progressListener.setProgress(totalProgressFraction);
            }
        };
        // Creating the documents takes 80% of the saving share and storing them takes 20%.
        CompositeProgressListener progress = new CompositeProgressListener(savingProgress, new double[]{8,2});
        List<PendingDocument> documents;
        try {
            progress.setMessage(String.format("Creating Geneious document for %,d sequences", size));
            documents = collectDocuments(progress);
        } catch (DocumentOperationException e) {
            // Collection failures, including memory exhaustion while building a list, reach the
            // caller as a DatabaseServiceException.
            throw new DatabaseServiceException(e, "", false);
        }
        progress.beginNextSubtask();

        progress.setMessage(String.format("Saving document for %,d sequences", size));
        // The document list is empty when the list prompt was dismissed, so nothing is saved.
        if(!documents.isEmpty()) {
            CompositeProgressListener saveProgress = new CompositeProgressListener(progress, documents.size());
            for(PendingDocument document : documents) {
                saveProgress.beginSubtask();
                saveDocument(document.document, document.note, saveProgress);
            }
        }
    }

    /**
     * Creates an annotated document for the pending document and saves it.
     *
     * @param pendingDocument The document to save
     * @param note            The note to attach to the document
     * @param progressListener the progress of creating and saving the document
     */
    private void saveDocument(PluginDocument pendingDocument, DocumentNote note, ProgressListener progressListener) {
        // Nothing is created or stored once the caller has cancelled.
        if (progressListener.isCanceled()) return;
        // The first half of the progress covers wrapping the document and the second half covers
        // storing it.
        CompositeProgressListener createProgressListener = new CompositeProgressListener(progressListener, 2);
        AnnotatedPluginDocument document = createAnnotatedDocument(pendingDocument, createProgressListener);
        // Storing is skipped when wrapping failed, in which case importError is already set, or
        // when the caller cancelled during wrapping.
        if (document != null & !progressListener.isCanceled()) {
            createProgressListener.beginNextSubtask();
            addAnnotatedDocument(document, note, createProgressListener, null);
        }
    }

    /**
     * Builds one list from the collected sequences and names it after the input file when a base
     * name is set. It then resets the memory lists, the count and the flush flag.
     */
    private PluginDocument createSingleDocument(ProgressListener progress) throws DocumentOperationException {
        SequenceListDocument document = createSequenceListDocument(progress);
        if (baseName != null) {
            ((Renamable) document).setName(baseName);
        }
        nucleotideDocuments.clear();
        aminoAcidDocuments.clear();
        sequenceCount = 0;
        listsFlushed = false;
        return (PluginDocument) document;
    }

    /**
     * Builds a sequence list from the builders when they exist, otherwise from the in-memory
     * lists.
     */
    private SequenceListDocument createSequenceListDocument(ProgressListener progressListener) throws DocumentOperationException {
        if(nucleotideListBuilder == null && aminoAcidListBuilder == null) { //If sequences have been kept in memory
            try {
                // An empty list stands in for the missing type, so the list holds only the type
                // that was collected.
                if(nucleotideDocuments.isEmpty()) {
                    return DefaultSequenceListDocument.forBothSequenceTypes(Collections.<NucleotideSequenceDocument>emptyList(), aminoAcidDocuments,
                                                                            progressListener);
                } else if(aminoAcidDocuments.isEmpty()) {
                    return DefaultSequenceListDocument.forBothSequenceTypes(nucleotideDocuments, Collections.<AminoAcidSequenceDocument>emptyList(),
                                                                            progressListener);
                } else {
                    return DefaultSequenceListDocument.forBothSequenceTypes(nucleotideDocuments, aminoAcidDocuments,
                                                                            progressListener);
                }
            } catch (OutOfMemoryError e) {
                throw new DocumentOperationException(e.getMessage(), e);
            }

        } else {
            // Both builders are created and discarded together in this class, so both can be
            // queried here.
            boolean hasNucleotide = nucleotideListBuilder.getNumberOfSequences() > 0;
            boolean hasAminoAcid = aminoAcidListBuilder.getNumberOfSequences() > 0;
            if(hasNucleotide && hasAminoAcid) {
                // When both types are present, each list takes half the progress, and the combined
                // list is built from the two on-disk lists.
                CompositeProgressListener progressSchedule = new CompositeProgressListener(progressListener, 2);
                SequenceListOnDisk<NucleotideSequenceDocument> nucleotideList = nucleotideListBuilder.toSequenceList(progressSchedule);
                progressSchedule.beginNextSubtask();
                return DefaultSequenceListDocument.forBothSequenceTypes(
                        nucleotideList,
                        aminoAcidListBuilder.toSequenceList(progressSchedule), ProgressListener.EMPTY);

            } else if(hasNucleotide) {
                // With a single type, the builder produces the list document directly.
                return nucleotideListBuilder.toSequenceListDocument(progressListener);
            } else {
                return aminoAcidListBuilder.toSequenceListDocument(progressListener);
            }
        }
    }

    /**
     * @param annotatedDocument the document to add.
     * @return the added document, or null if it could not be added
     */
    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedDocument) {
        // Forwards with no progress reporting and no destination path.
        return addDocument(annotatedDocument, ProgressListener.EMPTY);
    }

    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedDocument, ProgressListener progressListener) {
        return addDocument(annotatedDocument, progressListener, null);
    }

    /**
     * Passes the annotated document to the sequence importer and stores the result.
     * @param annotatedDocument the document to add
     * @return the added document, or null if it could not be added
     */
    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedDocument, ProgressListener progress, String docPath) {
        if (databaseError != null) return null;
        if (importError != null) return null;
        // The first half of the progress covers the sequence importer step and the second half
        // covers storing.
        CompositeProgressListener progressListener = new CompositeProgressListener(progress, 2);
        progressListener.beginSubtask();

        SequenceDocumentImporter.ImportResult result;
        try {
            result = sequenceImporter.importAnnotated(annotatedDocument);
        }
        catch (DocumentImportException e) {
            importError = e;
            return null;
        }
        // A failed result records importError, but the document it returns, if any, is still
        // stored. Every later add is then refused.
        if (!result.isSuccess()) {
            importError = new DocumentImportException(result.getErrorMessage(), null);
        }
        annotatedDocument = result.getAnnotatedDocument();
        // A null document from the importer means nothing is stored and null is returned.
        if (annotatedDocument == null) {
            return null;
        }
        progressListener.beginSubtask();
        return addAnnotatedDocument(
                annotatedDocument,
                createNote(),
                progressListener,
                docPath
        );
    }

    /**
     * The delegate callback takes priority. A document already in the local repository is kept as
     * it is, without a note or history. Otherwise a copy goes into the folder of writableService
     * chosen by docPath.
     */
    private AnnotatedPluginDocument addAnnotatedDocument(AnnotatedPluginDocument annotatedDocument, DocumentNote note, ProgressListener progressListener, String docPath) {
        AnnotatedPluginDocument doc = null;
        AnnotatedDocument annotated = (AnnotatedDocument) annotatedDocument;
        if (delegateCallback != null) {
            attachNoteAndHistory(annotated, note);
            doc = delegateCallback.addDocument(annotated, progressListener, docPath);
        } else if(annotated.isInLocalRepository()) {
            doc = annotated;
        } else if (writableService != null) {
            attachNoteAndHistory(annotated, note);
            WritableDatabaseService targetService = getTargetService(docPath);
            try {
                doc = targetService.addDocumentCopy(annotated,progressListener);
            } catch (DatabaseServiceException e) {
                // A database failure is recorded and blocks every later add, and importFiles or
                // collectResults rethrows it.
                databaseError = e;
                return null;
            }
        }
        importedDocuments.add(doc);
        return doc;
    }

    /**
     * A null or empty path returns the destination itself. A path starting with the separator is
     * resolved from the topmost writable ancestor of the destination instead.
     */
    WritableDatabaseService getTargetService(String docPath) {
        if(docPath == null || docPath.length() == 0) {
            return writableService;
        }
        WritableDatabaseService curService = writableService;
        if(docPath.startsWith(File.separator)) {
            curService = writableService;
            while (curService.getParentService() != null && curService.getParentService() instanceof WritableDatabaseService) {
                curService = (WritableDatabaseService) curService.getParentService();
            }
            // Removing the leading separator leaves a relative path to walk down from that
            // ancestor.
            docPath = docPath.substring(1);
        }
        // A trailing separator is added so that every folder name, including the last, ends in one
        // and is consumed by the loop.
        if(!docPath.endsWith(File.separator) && docPath.length() > 0) {
            docPath += File.separator;
        }
        // A child named after the first path component is made first. It serves as the fallback
        // parent when the full path grows too long.
        WritableDatabaseService rootFolder = createFolderForPath(docPath, curService);
        // Walks the path one component at a time. With "a/b/" and "/" as the separator, "a" is
        // made under curService, then "b" under that folder, and then the loop ends on an empty
        // path.
        while(docPath.contains(File.separator)) {
            int endOfFirstFolderName = docPath.indexOf(File.separator);
            String childName = folderNameAt(docPath, endOfFirstFolderName);
            try {
                if(fitsPathLimit(curService, childName)) {
                    curService = curService.createChildFolder(childName);
                } else {
                    //If the full path would be too long
                    // the folder is created under the first folder instead.
                    curService = rootFolder.createChildFolder(childName);
                }
            } catch (DatabaseServiceException e) {
                // On failure, the deepest folder reached so far is used.
                return  curService;
            }
            // Drops the consumed component and its separator.
            docPath = docPath.substring(endOfFirstFolderName+1);
        }
        return curService;
    }

    private static String folderNameAt(String folderDocPath, int endOfFirstFolderName) {
        // The folder name is made legal as a file name, with "_" used as the replacement.
        return FileUtilities.getLegalFileName(folderDocPath.substring( 0, endOfFirstFolderName), "_");
    }

    private WritableDatabaseService createFolderForPath(String folderDocPath, WritableDatabaseService curService) {
        int endOfFirstFolderName = folderDocPath.indexOf(File.separator);
        // A path without a separator is treated as a single folder name.
        if (endOfFirstFolderName == -1) {
            endOfFirstFolderName = folderDocPath.length();
        }
        String childName = folderNameAt(folderDocPath, endOfFirstFolderName);
        try {
            return curService.createChildFolder(childName);
        } catch (DatabaseServiceException e) {
            // If the folder cannot be made, the starting folder is used instead.
            return curService;
        }
    }

    private static boolean fitsPathLimit(WritableDatabaseService curService, String path) {
        String fullPath = curService.getFullPath();
        // The full path, a separator and the new name must stay under 800 characters. For example,
        // 790 + 9 + 1 = 800 does not fit, while a name of 8 characters does.
        return fullPath.length() + path.length() + 1 < 800;
    }

    /**
     * Share of the caller's bar given to the import step once first-pass names are recorded;
     * saving gets the rest.
     */
    private final double sequenceProgressShare = 0.9;
    /**
     * @return whether the import was canceled, by the user or by the sequence importer
     */
    boolean isCanceled() {
        // True when the caller cancelled or when the recorded import error is a cancellation.
        return progressAdapter.isCanceled();
    }

    /**
     * Sets the database that documents go to from now on when there is no delegate callback.
     */
    void setDestinationService(WritableDatabaseService destinationService) {
        // Affects only documents stored after the call; documents already stored stay where they
        // are.
        writableService = destinationService;
    }

    /**
     * Scales the importer's progress into the first part of the caller's bar. An importer at 0.5
     * shows 0.45 when names were recorded, and 0.25 otherwise.
     */
    ProgressListener progressAdapter = new ProgressListener() {
        protected void _setProgress(double fraction) {
            double importProgress;
            if(sequenceNamesAdded) {
                importProgress = fraction * sequenceProgressShare;
            } else {
                importProgress = fraction / 2;
            }
            progressListener.setProgress(importProgress);
        }

        @Override
        protected void _setIndeterminateProgress() {
            progressListener.setIndeterminateProgress();
        }

        // While sequences from earlier files are pending, the importer's message is replaced by a
        // count, such as "Imported 1,234 sequences" in the default locale.
        protected void _setMessage(String message) {
            if (importedCount > 0) {
                message = importedCount == 1 ? "Imported 1 sequence" : "Imported " + StringUtilities.commaFormat(importedCount) + " sequences";
            }
            progressListener.setMessage(message);
        }

        @Override
        public boolean isCanceled() {
            return progressListener.isCanceled() || importError instanceof DocumentImportException.Canceled;
        }
    };


    /**
     * Documents and leftover files gathered over one or more imports. Only the add methods skip
     * duplicates; addDocuments and merge append everything.
     */
    static class CollectedDocuments {
        final List<AnnotatedPluginDocument> documents;
        /** Documents added as unique ones; each is also in {@link #documents}. */
        final List<AnnotatedPluginDocument> uniqueDocuments = new ArrayList<AnnotatedPluginDocument>();
        final List<File> files;

        /**
         * Keeps the given lists as they are, so later changes to them show through.
         */
        public CollectedDocuments(List<AnnotatedPluginDocument> documents, List<File> files) {
            this.documents = documents;
            this.files = files;
        }
        public CollectedDocuments() {
            documents = new ArrayList<AnnotatedPluginDocument>();
            files = new ArrayList<File>();
        }

        int size() {
            return documents.size();
        }

        int getDocumentCount() {
            return size();
        }

        /** Adds the document unless it is already collected. */
        void addDocument(AnnotatedPluginDocument document) {
            // Duplicates are found with List.contains, which compares using equals and scans the
            // whole list.
            addIfAbsent(document, documents);
        }

        /** Adds each document not already collected. */
        void addAllDocuments(List<AnnotatedPluginDocument> toAdd) {
            for (AnnotatedPluginDocument document : toAdd) {
                addIfAbsent(document, documents);
            }
        }

        /** Adds the documents as unique ones, and to the full list too. */
        void addUniqueDocuments(List<AnnotatedPluginDocument> toAdd) {
            for (AnnotatedPluginDocument document : toAdd) {
                // A document is added to both lists, and each list checks for duplicates
                // separately.
                addIfAbsent(document, uniqueDocuments);
                addIfAbsent(document, documents);
            }
        }

        /** Adds the other collection's documents not already collected, and all its files. */
        void addAllImported(CollectedDocuments other) {
            addAllDocuments(other.documents);
            // Documents are checked for duplicates, but files are appended even if already
            // present.
            files.addAll(other.files);
        }

        private static void addIfAbsent(AnnotatedPluginDocument document, List<AnnotatedPluginDocument> list) {
            if (!list.contains(document)) {
                list.add(document);
            }
        }

        /**
         * Unlike addAllDocuments, this appends without checking for duplicates.
         */
        void addDocuments(List<AnnotatedPluginDocument> toAdd) {
            documents.addAll(toAdd);
        }

        void merge(CollectedDocuments toAdd) {
            documents.addAll(toAdd.documents);
            files.addAll(toAdd.files);
        }
    }

    /**
     * Asks the importer for its options and may show them to the user before importing.
     */
    CollectedDocuments importFiles(final DocumentFileImporter importer, File file, final List<File> files,
                                   ProgressListener progressListener) throws DatabaseServiceException, DocumentImportException {
        return importFiles(false, null, importer, file, files, progressListener);
    }

    /**
     * Like {@link #importFiles(DocumentFileImporter, File, List, ProgressListener)}, but with import options the
     * caller has already made (and shown, if at all), so the importer is not asked for them again.
     */
    CollectedDocuments importFile(Options options, DocumentFileImporter importer, File file, List<File> files,
                                  ProgressListener progressListener) throws DatabaseServiceException, DocumentImportException {
        return importFiles(true, options, importer, file, files, progressListener);
    }

    /**
     * Runs the importer over one file or several files, then reports the first cancellation or
     * error and returns what was stored along with the files the importer left unimported.
     */
    private CollectedDocuments importFiles(boolean optionsGiven, Options givenOptions, final DocumentFileImporter importer, File file, final List<File> files,
                                   ProgressListener progressListener) throws DatabaseServiceException, DocumentImportException {
        inputFile = file;
        inputFileList = files;
        // Files accumulate across calls until collectResults clears them, so a list spanning
        // several files can name them all.
        importedFiles.addAll(files);
        baseName = baseNameOf(file);
        // Sequences left pending by earlier files show that this file continues an earlier batch.
        importedCount = getSequenceCount();
        if(importedCount > 0) {
            baseName = null;  // Only name the list after the file when no sequences are pending from earlier files
        }
        this.progressListener = progressListener;
        // Stored documents and errors are reset for each file, but the collected sequences are
        // kept.
        importedDocuments.clear();
        databaseError = null;
        importError = null;

        // This check runs only when assertions are enabled.
        assert file.exists();

        // Importers marked pro-only are refused outside the pro edition before any reading begins.
        if(!License.isProVersion() && importer.isProOnly()) {
            throw new ProOnlyException(importer);
        }

        List<File> filesImportedFromAnnotatedDocuments = new ArrayList<File>();

        try {
            // Getting the options takes 1% of the progress and importing takes the remaining 99%.
            final CompositeProgressListener progressListener3 = new CompositeProgressListener(progressAdapter, new double[]{1, 99});

            Options options = optionsGiven ? givenOptions : importer.getOptions(files, progressListener3);
            progressListener3.beginSubtask();
            // The dialog appears only when options were not supplied, the default action is
            // AskUser, and the importer returned options. It runs on the UI thread, and the flag
            // is set when the dialog returns false.
            if (!optionsGiven && askUserForAction && options != null) {
                final AtomicBoolean showedXplain2 = new AtomicBoolean(false);
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        showedXplain2.set(!Dialogs.showOptionsDialog(options, importer.getFileTypeDescription() + " Import", true));
                    }
                });
                if (showedXplain2.get()) {
                    throw new DocumentImportException.Canceled();
                }
            }

            progressListener3.beginSubtask();

            // With several files the importer handles them all at once. The files it returns as
            // unimported end up in the result's file list.
            if (files.size() > 1) {
                filesImportedFromAnnotatedDocuments.addAll(importer.importDocumentsFromMultipleFilesReturningUnimported(options, files, this, progressListener3));
            } else {
                // With a single file, only the given file is passed, and the list serves just the
                // options and the notes.
                importer.importDocuments(options, file, this, progressListener3);
            }
        } catch (DocumentImportException e) {
            // Cancellations are rethrown unchanged so callers can tell them apart. Other import
            // failures are wrapped with their message.
            if(e instanceof DocumentImportException.Canceled) {
                throw e;
            }
            throw new DocumentImportException(e.getMessage(), e);
        } catch (IllegalDataException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } catch (IOException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
        // Cancellation is checked first, then database failures, then import failures, so only one
        // is reported.
        if(progressListener.isCanceled()) {
            throw new DocumentImportException.Canceled();
        } else if (databaseError != null) {
            throw databaseError;
        } else if (importError != null) {
            throw importError;
        }
        return new CollectedDocuments(this.importedDocuments, filesImportedFromAnnotatedDocuments);
    }

    /**
     * Stores the collected sequences, either individually or in one sequence list.
     * On the first pass with sequences from multiple files, storing may be deferred so that
     * all sequences end up in a single list.
     * @throws DatabaseServiceException if there is problems adding the documents to the database
     */
    public List<AnnotatedPluginDocument> collectResults(boolean firstPass, DocumentFileImporter importer) throws DatabaseServiceException, DocumentImportException {
        // This applies on the first pass when no earlier sequences are pending and exactly one
        // sequence was collected. The user is then asked once how sequences from several files
        // should be stored.
        if(firstPass && importedCount == 0 && getSequenceCount() == 1) {
            if (defaultListAction == CreateSequenceListAction.AskUser) {
                if (TestGeneious.isRunningTest()) {
                    // Under tests, separate sequences are chosen without prompting.
                    defaultListAction = CreateSequenceListAction.CreateStandAloneSequences;
                } else {
                    defaultListAction = promptForSequenceListAcrossFiles(importer);
                }
                // A dismissed prompt leaves the sequence pending and returns nothing.
                if(defaultListAction == null) {
                    cancelled = true;
                    return Collections.emptyList();
                }
                // Choosing a list also fixes the in-file action, so collectDocuments later builds
                // one list without asking.
                if(defaultListAction == CreateSequenceListAction.CreateSequenceList) {
                    sequenceListAction = CreateSequenceListAction.CreateSequenceList;
                }
            }

            // Storing is deferred and the sequence stays pending so that the next files add to the
            // same list.
            if(defaultListAction == CreateSequenceListAction.CreateSequenceList) {
                listDeferred = true;
                return Collections.emptyList();
            }
        }

        // With sequences pending from earlier files, the first pass returns nothing. For example,
        // after the deferred first file, the second file's first-pass collect returns empty, and a
        // later collect with firstPass false saves all of them as one list.
        if (importedCount > 0 && firstPass) {
            return Collections.emptyList();
        }
        importedDocuments.clear();
        saveImportedDocuments();
        // importedFiles is cleared only after saving, because createFilesNote reads it while the
        // list is saved.
        importedFiles.clear();
        if (databaseError != null) {
            throw databaseError;
        }
        if (importError != null) {
            throw importError;
        }
        // Returns the list filled by the saves of this call.
        return importedDocuments;
    }

    public int getSequenceCount() {
        return sequenceCount;
    }

    private DocumentNote createNote() {
        // Notes for separate documents name the current file and that file's list.
        return buildNote(inputFile, inputFileList);
    }

    private DocumentNote createFilesNote() {
        // The first accumulated file leads the note, followed by every other accumulated file.
        return buildNote(importedFiles.get(0), importedFiles);
    }

    /**
     * Builds an "Imported From" note listing the file names and their directories.
     */
    private DocumentNote buildNote(File inputFile, List<File> files) {
        String filename = inputFile.getName();
        String parent = inputFile.getParentFile().getPath();
        String lastParent = parent;

        // Joins the names of the other files after the main one. A directory is appended only when
        // it differs from the previous file's directory. With [x and y in /a, z in /b] and x as
        // the main file, the result is "x, y, z" and "/a, /b".
        if (files.size() > 1) {
            for (int i = 0; i < files.size(); i++) {
                // At most ten list entries are examined. A list with more than ten gets " ..."
                // appended, while exactly ten gets none.
                if (i == 10) {  //list at most ten file names
                    filename += " ...";
                    break;
                }
                File file = files.get(i);
                // Files are compared by identity, so the main file is skipped only when it is the
                // same object as the list entry.
                if (file != inputFile) {
                    filename += ", " + file.getName();
                    String p = file.getParentFile().getPath();
                    if (!p.equals(lastParent)) {
                        parent += ", " + p;
                    }
                    lastParent = p;
                }
            }
        }
        DocumentNote note = createDefaultNote();
        note.setFieldValue("filename", filename);
        note.setFieldValue("path", parent);
        return note;
    }

    // Strips a trailing ".gz" and then the last extension from the file name
    private String baseNameOf(File filePath) {
        String filename = filePath.getName();
        // The ".gz" check ignores case, so "reads.fasta.gz" becomes "reads.fasta" and then
        // "reads". A name without a dot is returned unchanged.
        if(filename.toLowerCase().endsWith(".gz")) {
            filename = filename.substring(0, filename.length() - 3);
        }
        if(filename.contains(".")) {
            filename = filename.substring(0, filename.lastIndexOf("."));
        }
        return filename;
    }

    /**
     * Makes a note of type "importedFrom" with path and filename fields and sets that type to be
     * visible in the table.
     */
    private static DocumentNote createDefaultNote() {
        DocumentNoteField filename = DocumentNoteField.createTextNoteField("Filename", "", "filename", Collections.emptyList(), true);
        DocumentNoteField path = DocumentNoteField.createTextNoteField("Path", "", "path", Collections.emptyList(), true);
        DocumentNoteType noteType = createNoteType("Imported From", "importedFrom", Arrays.asList(path, filename));
        noteType.setDefaultVisibleInTable(true);
        return noteType.createDocumentNote();
    }

    /**
     * A new note type object is built on every call. It is registered, and its table visibility
     * turned off, only when no type with that code is registered yet. The new object is returned
     * either way.
     */
    public static DocumentNoteType createNoteType(String label, String code, List<DocumentNoteField> fields) {
        DocumentNoteType importedFrom = DocumentNoteUtilities.createNewNoteType(label, code, label, fields, true);
        if(DocumentNoteUtilities.getNoteType(code) == null) {
            DocumentNoteUtilities.setNoteType(importedFrom);
            importedFrom.setDefaultVisibleInTable(false);
        }
        return importedFrom;
    }

    /**
     * Saves the note on the document, then adds a history entry made of the note's path, the
     * separator and the filename. A failure to add history is printed and does not stop the
     * import.
     */
    public static void attachNoteAndHistory(final AnnotatedPluginDocument annotatedDocument, DocumentNote note) {
        AnnotatedPluginDocument.DocumentNotes notes = annotatedDocument.getDocumentNotes(true);
        notes.setNote(note);
        notes.saveNotes();

        try {
            DocumentHistory history = annotatedDocument.getDocumentHistory();
            String fromWhere = note.getFieldValue("path") + File.separator + note.getFieldValue("filename");
            DocumentHistoryEntry entry = history.createDocumentHistoryEntry();
            entry.addField("description", "Imported from", fromWhere);
            history.addHistoryEntry(entry, true);
        } catch (IOException e) {
            e.printStackTrace();  // Not the end of the world if it can't be set.
        }
    }

    /**
     * Reports only a dismissed list prompt, which is separate from isCanceled.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Forwards everything to another listener. saveImportedDocuments overrides the progress method
     * to rescale the fraction first.
     */
    private static class ProgressDelegate extends ProgressListener {
        private final ProgressListener delegate;

        private ProgressDelegate(ProgressListener delegate) {
            this.delegate = delegate;
        }

        @Override
        protected void _setProgress(double fraction) {
            delegate.setProgress(fraction);
        }

        @Override
        protected void _setIndeterminateProgress() {
            delegate.setIndeterminateProgress();
        }

        @Override
        protected void _setMessage(String message) {
            delegate.setMessage(message);
        }

        @Override
        public boolean isCanceled() {
            return delegate.isCanceled();
        }
    }

    public static enum CreateSequenceListAction{
        CreateSequenceList,
        CreateStandAloneSequences,
        AskUser;

        /**
         * @return the matching action of a sequence list builder's action (AskUserOnce becomes AskUser)
         */
        static CreateSequenceListAction of(com.nordedex.fileimportexport.builder.SequenceListBuilder.CreateSequenceListAction action) {
            // AskUserOnce becomes AskUser, and every other value is matched by name. valueOf
            // throws IllegalArgumentException for a name with no matching constant.
            return action == com.nordedex.fileimportexport.builder.SequenceListBuilder.CreateSequenceListAction.AskUserOnce ? AskUser : valueOf(action.name());
        }
    }

    /**
     * Copies the contents of the stream to a temporary file, closing the stream.
     *
     * @param name the name for the temporary file
     * @return the temporary file
     * @throws IOException if the stream could not be read or the file written
     */
    public static File writeToTempFile(String name, java.io.InputStream inputStream) throws IOException {
        // The try-with-resources block closes both the given stream and the file stream, even when
        // copying fails.
        File tempFile = FileUtilities.createTempFile(name, true);
        try (java.io.InputStream in = inputStream;
             java.io.OutputStream out = new java.io.BufferedOutputStream(new java.io.FileOutputStream(tempFile))) {
            byte[] buffer = new byte[1024];
            int read;
            // Copies in chunks of up to 1024 bytes until read reports the end of the stream.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
        return tempFile;
    }
}
