/*
 * Collects the documents an importer emits during runImport, sending non-sequence documents on at
 * once and holding sequences back, either in memory or in on-disk list builders. finishImport
 * later calls createAndSaveDocuments, where collectDocuments decides, sometimes by asking the
 * user, whether the held sequences become one sequence list or separate documents. Each one is
 * then wrapped, given an "Imported From" note and history entry, and saved. Failures inside
 * callbacks are stored in databaseError or importError instead of thrown, which turns later
 * callbacks into no-ops; runImport and finishImport rethrow them. Callers run runImport once per
 * file or file group and then finishImport, so sequences from several runs can share one batch.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.AnnotatedDocument;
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
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.IllegalDataException;

/**
 * Handed to importers as their callback, and reused across runImport calls so that sequenceCount,
 * the builders and importedFiles can span several files.
 */
class DocumentAggregatingImportCallback extends DocumentFileImporter.ImportCallback {
    /**
     * CreateSequenceList saves held sequences as one list and CreateStandAloneSequences saves each
     * one separately. AskUser defers the choice to a dialog in collectDocuments, or in
     * finishImport for the multi-file case.
     */
    public static enum CreateSequenceListAction{CreateSequenceList, CreateStandAloneSequences, AskUser}
    /**
     * The first failure recorded; while either error field is non-null the addDocument overloads
     * return null without doing work, and runImport and finishImport rethrow it.
     */
    DatabaseServiceException databaseError = null;
    DocumentImportException importError = null;
    private final WritableDatabaseService database;
    private final DocumentFileImporter.ImportCallback delegateCallback;
    /**
     * Results for the current runImport or finishImport call; each of them clears this list before
     * filling it.
     */
    private final List<AnnotatedPluginDocument> importedDocuments = new ArrayList<AnnotatedPluginDocument>();
    /**
     * Sequences held in memory while no builder exists for their alphabet, which is until a second
     * sequence arrives or a first-pass name creates the builders.
     */
    private final List<NucleotideSequenceDocument> pendingNucleotideDocuments = new ArrayList<NucleotideSequenceDocument>();
    private final List<AminoAcidSequenceDocument> pendingAminoAcidDocuments = new ArrayList<AminoAcidSequenceDocument>();
    private final SequenceImporter sequenceImporter;
    /**
     * On-disk builders; null until grouping starts, and set back to null by collectDocuments after
     * each batch.
     */
    private SequenceListOnDisk.Builder<NucleotideSequenceDocument> nucleotideListBuilder = null;
    private SequenceListOnDisk.Builder<AminoAcidSequenceDocument> aminoAcidListBuilder = null;
    /**
     * Number of sequences of either alphabet received since the last reset in collectDocuments or
     * createSequenceListDocument.
     */
    private int sequenceCount;
    /**
     * The choice in force for the current batch; once a prompt answers it, later batches reuse
     * that answer instead of asking again.
     */
    private CreateSequenceListAction sequenceListMode;
    /**
     * Read only by finishImport for the case where several files yield exactly one sequence.
     */
    private CreateSequenceListAction defaultListAction;
    private boolean userCancelled = false;
    private String documentName;

    /**
     * Accumulates every file passed to runImport until finishImport clears it; multiFileNote takes
     * its provenance from this list.
     */
    private List<File> importedFiles = new ArrayList<File>();
    private File sourceFile;
    private List<File> sourceFiles;
    /**
     * When false, neither first-pass names nor a second sequence start the on-disk builders, so
     * every sequence stays in the pending lists.
     */
    private boolean groupingEnabled = true;
    /**
     * The caller's listener from runImport; importProgressListener and the save-phase listener
     * both rescale progress into it.
     */
    private ProgressListener progressListener;

    /**
     * Both modes start from the same behaviour but then diverge: sequenceListMode follows
     * per-batch prompts and defaultListAction follows the multi-file prompt.
     */
    DocumentAggregatingImportCallback(DocumentFileImporter.ImportCallback delegateCallback, WritableDatabaseService database, SequenceImporter sequenceImporter, CreateSequenceListAction defaultImportBehaviour) {
        this.delegateCallback = delegateCallback;
        this.database = database;
        this.sequenceImporter = sequenceImporter;
        this.defaultListAction = defaultImportBehaviour;
        sequenceListMode = defaultImportBehaviour;
    }

    /**
     * Set by finishImport when sequences from several files are to be merged into one list; after
     * that, first-pass name registration is refused.
     */
    private boolean listCreationRequested = false;
    /**
     * Lets an importer announce nucleotide names before sending the sequences. The first call
     * creates both builders and sets listBuilderActive; the result is the builder's own answer. It
     * returns false when list creation was already requested, grouping is off or an error is
     * already stored.
     */
    public boolean addNucleotideSequenceNameOnFirstPass(String name) {
        if (listCreationRequested) {
            return false;
        }
        if (!groupingEnabled) {
            return false;
        }
        if (importError != null) {
            return false;
        }
        if (nucleotideListBuilder == null) {
            try {
                nucleotideListBuilder = new SequenceListOnDisk.Builder<NucleotideSequenceDocument>(true, SequenceDocument.Alphabet.NUCLEOTIDE, false);
                aminoAcidListBuilder = new SequenceListOnDisk.Builder<AminoAcidSequenceDocument>(true, SequenceDocument.Alphabet.PROTEIN, false);
            } catch (DocumentOperationException e) {
                // A builder that cannot be created becomes a stored importError, which makes every
                // later callback return at once.
                importError = new DocumentImportException("", e);
                return false;
            }
        }
        // From here on, progress uses the 0.9 reading / 0.1 saving split instead of halves.
        listBuilderActive = true;
        return nucleotideListBuilder.addNameOfSequence(name);
    }

    /**
     * Sequences are normalised by sequenceImporter and buffered, and null is returned because no
     * annotated document exists until finishImport. Other documents are wrapped and sent down the
     * annotated path straight away.
     */
    public AnnotatedPluginDocument addDocument(PluginDocument pluginDocument) {
        if(databaseError != null) {
            return null;
        }
        if(importError != null) {
            return null;
        }
        if(DocumentType.isSequence(pluginDocument)) {
            SequenceImporter.ImportResult importResult;
            try {
                importResult = sequenceImporter.importSequence(null, (SequenceDocument)pluginDocument, false);
            } catch (DocumentImportException e) {
                importError = e;
                return null;
            }
            PluginDocument importedDocument = importResult.getSequenceDocument();
            try {
                if(importedDocument instanceof NucleotideSequenceDocument) {
                    // With a builder the sequence goes straight to disk; without one it waits in
                    // memory.
                    if (nucleotideListBuilder != null) {
                        nucleotideListBuilder.addSequence((NucleotideSequenceDocument) importedDocument, ProgressListener.EMPTY);
                    } else {
                        pendingNucleotideDocuments.add((NucleotideSequenceDocument) importedDocument);
                    }
                    sequenceCount++;
                } else if(importedDocument instanceof AminoAcidSequenceDocument) {
                    if (aminoAcidListBuilder != null) {
                        aminoAcidListBuilder.addSequence((AminoAcidSequenceDocument)importedDocument, ProgressListener.EMPTY);
                    } else {
                        pendingAminoAcidDocuments.add((AminoAcidSequenceDocument)importedDocument);
                    }
                    sequenceCount++;
                }
                // At two sequences the code switches to builders and flushes the pending lists.
                // Example: a first nucleotide waits as pending (count 1), then a protein arrives
                // while no builder exists and also waits (count 2). This block creates both
                // builders and moves both sequences, leaving the pending lists empty.
                if (groupingEnabled && sequenceCount >= 2) {
                    if (nucleotideListBuilder == null) {
                        nucleotideListBuilder = new SequenceListOnDisk.Builder<NucleotideSequenceDocument>(true, SequenceDocument.Alphabet.NUCLEOTIDE, false);
                    }
                    if (aminoAcidListBuilder == null) {
                        aminoAcidListBuilder = new SequenceListOnDisk.Builder<AminoAcidSequenceDocument>(true, SequenceDocument.Alphabet.PROTEIN, false);
                    }
                    for(NucleotideSequenceDocument doc : pendingNucleotideDocuments) {
                        nucleotideListBuilder.addSequence(doc, ProgressListener.EMPTY);
                    }
                    pendingNucleotideDocuments.clear();
                    for (AminoAcidSequenceDocument doc : pendingAminoAcidDocuments) {
                        aminoAcidListBuilder.addSequence(doc, ProgressListener.EMPTY);
                    }
                    pendingAminoAcidDocuments.clear();
                }
            } catch (DocumentOperationException e) {
                importError = new DocumentImportException("", e);
                return null;
            }
            // Sequences are saved later by finishImport, so nothing annotated can be returned
            // here.
            return null;
        }
        // If wrapping fails, importError is set and null is passed on; the annotated overload
        // checks importError first and returns null, so the null is never dereferenced.
        return addDocument(createAnnotatedDocument(pluginDocument, ProgressListener.EMPTY));
    }

    /**
     * Turns an IllegalDataException from wrapping into a stored importError and returns null.
     */
    private AnnotatedPluginDocument createAnnotatedDocument(PluginDocument pluginDocument,
                                                                   ProgressListener progressListener) {
        try {
            return DocumentUtilities.createAnnotatedPluginDocument(pluginDocument, progressListener);
        } catch (IllegalDataException e) {
            importError = new DocumentImportException(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Pairs a document with the provenance note to attach when it is saved.
     */
    private static class DocumentAndNote {
        PluginDocument document;
        DocumentNote note;

        private DocumentAndNote(PluginDocument document, DocumentNote note) {
            this.document = document;
            this.note = note;
        }
    }

    /**
     * Returns the builder's contents when sequences went to disk, otherwise the in-memory pending
     * list itself.
     */
    private List<NucleotideSequenceDocument> getNucleotideSequences() throws DocumentOperationException {
        if(nucleotideListBuilder != null) {
            return nucleotideListBuilder.toSequenceList(ProgressListener.EMPTY);
        } else {
            return pendingNucleotideDocuments;
        }
    }

    private List<AminoAcidSequenceDocument> getAminoAcidSequences() throws DocumentOperationException {
        if(aminoAcidListBuilder != null) {
            return aminoAcidListBuilder.toSequenceList(ProgressListener.EMPTY);
        } else {
            return pendingAminoAcidDocuments;
        }
    }

    /**
     * Turns the buffered sequences into documents to save. One sequence is saved on its own. From
     * 2 to 9,999, AskUser prompts (or picks a list under tests) and cancelling returns an empty
     * list with userCancelled set. At 10,000 or more the result is one list whatever the mode.
     * Buffer state is reset afterwards.
     */
    private List<DocumentAndNote> collectDocuments(ProgressListener progressListener) throws DocumentOperationException {
        List<DocumentAndNote>toSave = new ArrayList<DocumentAndNote>();
        int sequenceCount = this.sequenceCount;
        // With exactly one sequence, only one of these two loops yields an item.
        if(sequenceCount == 1) {
            for(NucleotideSequenceDocument pluginDoc : getNucleotideSequences()) {
                toSave.add(new DocumentAndNote(pluginDoc, currentNote()));
            }
            for(AminoAcidSequenceDocument pluginDoc : getAminoAcidSequences()) {
                toSave.add(new DocumentAndNote(pluginDoc, currentNote()));
            }
        } else if(sequenceCount > 0) {
            // The prompt is skipped at 10,000 or more, because the branch below then forces a list
            // anyway.
            if (this.sequenceCount < 10000 && sequenceListMode == CreateSequenceListAction.AskUser) {
                CreateSequenceListAction mode;
                if (TestGeneious.isRunningTest()) {
                    mode = CreateSequenceListAction.CreateSequenceList;
                } else {
                    mode = promptSequenceListAction(sequenceCount);
                    if (mode == null) {
                        userCancelled = true;
                        return Collections.emptyList();
                    }
                }
                sequenceListMode = mode;

            }
            // Example: 50 sequences in CreateStandAloneSequences mode give 50 entries with
            // currentNote. 12,000 sequences give one list entry with multiFileNote, even in
            // stand-alone mode.
            if(this.sequenceCount < 10000 && sequenceListMode != CreateSequenceListAction.CreateSequenceList) {
                // One subtask per sequence, so progress advances evenly as entries are collected.
                CompositeProgressListener createList = new CompositeProgressListener(progressListener, this.sequenceCount);
                for(NucleotideSequenceDocument pluginDoc : getNucleotideSequences()) {
                    createList.beginSubtask();
                    toSave.add(new DocumentAndNote(pluginDoc, currentNote()));
                }
                for(AminoAcidSequenceDocument pluginDoc : getAminoAcidSequences()) {
                    createList.beginSubtask();
                    toSave.add(new DocumentAndNote(pluginDoc, currentNote()));
                }
            } else {
                // The list's note names every file in importedFiles, because the list can hold
                // sequences gathered over several runImport calls.
                toSave.add(new DocumentAndNote(createSequenceListDocument(progressListener), multiFileNote()));
            }
        }
        // Clears the batch so the next one starts empty; a cancel at the prompt returns before
        // reaching this point.
        pendingNucleotideDocuments.clear();
        pendingAminoAcidDocuments.clear();
        nucleotideListBuilder = null;
        aminoAcidListBuilder = null;
        this.sequenceCount = 0;
        return toSave;

    }

    /**
     * Crossing 500 sequences switches both the wording and the remembered-preference key. Example:
     * 499 gives "importSequencesAsSequenceListFew" and 500 gives "...Lots", so a remembered choice
     * for small files does not apply to large ones.
     */
    private static CreateSequenceListAction promptSequenceListAction(int sequenceCount) {
        boolean lotsOfSequences = sequenceCount >= 500;
        String preferenceKey = "importSequencesAsSequenceList" + (lotsOfSequences ? "Lots" : "Few");
        // The %,d format groups digits, so 12345 shows as 12,345.
        String prompt = String.format("<b>How do you want to store these %,d sequences in %s?</b><br><br>", sequenceCount, com.nordedex.geneious.common.f.c());
        if(lotsOfSequences) {
            prompt += "<b>This file contains a large number of sequences so creating a list is highly recommended</b>. " +
                "Large numbers of separately stored sequences may cause Geneious to run slowly and use more memory.<br><br>";
        } else {
            prompt += "Storing the sequences in a list is recommended when there are a large number or when you plan to work with the sequences as a group.<br><br>";
        }
        prompt += "Sequences can be grouped into or extracted from lists at any time using the Sequence menu.";
        return showSequenceListDialog(preferenceKey, prompt);
    }

    /**
     * Returns CreateSequenceList, CreateStandAloneSequences, or null when the dialog is cancelled.
     */
    public static CreateSequenceListAction promptMultipleFilesAction(){
        String preferenceKey = "promptForCreatingSequenceListSpanningMultipleFiles";
        String prompt = String.format("<b>How do you want to store these sequences from multiple files in %s?</b><br><br>", com.nordedex.geneious.common.f.c());
        prompt += "Storing the sequences in a list is recommended when there are a large number or when you plan to work with the sequences as a group. " +
                "Large numbers of separately stored sequences may cause Geneious to run slowly and use more memory.<br><br>";
        prompt += "Sequences can be grouped into or extracted from lists at any time using the Sequence menu.";
        return showSequenceListDialog("promptForCreatingSequenceListSpanningMultipleFiles", prompt);
    }

    /**
     * Compares the response by identity with the two option strings passed in. Closing the dialog
     * (CANCEL) or any other response maps to null, which callers treat as a cancel.
     */
    private static CreateSequenceListAction showSequenceListDialog(String preferenceKey, String prompt) {
        final String CREATE = "Create sequence list";
        final String KEEP_SEPARATE = "Keep sequences separate";
        String[] options = new String[] {KEEP_SEPARATE, CREATE};
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(options, "Importing Sequences");
        // Widens the dialog by 50 beyond its default maximum so the longer prompt fits.
        dialogOptions.setMaxWidth(dialogOptions.getMaxDimensions().width + 50);
        dialogOptions.setDefaultButton(CREATE);
        dialogOptions.setCloseAction(Dialogs.CANCEL);
        Object response = Dialogs.showDialogWithRememberMyPreference(dialogOptions, prompt,
                preferenceKey, "Remember my preference");
        if (response == CREATE) {
            return CreateSequenceListAction.CreateSequenceList;
        } else if (response == KEEP_SEPARATE) {
            return CreateSequenceListAction.CreateStandAloneSequences;
        } else {
            return null;
        }
    }

    /**
     * Does nothing when no sequences are held. This phase fills the top part of the overall bar:
     * 0.9 + 0.1f when a builder was active, otherwise 0.5 + 0.5f. Example: halfway (f = 0.5) shows
     * 0.95 or 0.75.
     */
    private void createAndSaveDocuments() throws DatabaseServiceException {
        if (sequenceCount == 0){
            return;
        }
        // Local copy for the messages, because collectDocuments resets the field to zero.
        int sequenceCount = this.sequenceCount;

        final ForwardingProgressListener o = new ForwardingProgressListener(progressListener) {
            @Override
            protected void _setProgress(double fractionCompleted) {
                double progress;
                if (listBuilderActive) {
                    progress = sequenceListProgressWeight + ((1 - sequenceListProgressWeight) * fractionCompleted);
                } else {
                    progress = 0.5 + (0.5 * fractionCompleted);
                }
                progressListener.setProgress(progress);
            }
        };
        // Two subtasks weighted 8 to 2: collecting documents, then saving them.
        CompositeProgressListener createDocuments = new CompositeProgressListener(o, 8, 2);
        List<DocumentAndNote> toSave;
        try {
            createDocuments.setMessage(String.format("Creating Geneious document for %,d sequences", sequenceCount));
            toSave = collectDocuments(createDocuments);
        } catch (DocumentOperationException e) {
            // Rewrapped so finishImport only has to declare DatabaseServiceException for this
            // phase.
            throw new DatabaseServiceException(e, "", false);
        }

        createDocuments.beginNextSubtask();
        createDocuments.setMessage(String.format("Saving document for %,d sequences", sequenceCount));
        // Empty after a cancel at the prompt, in which case nothing is saved.
        if(!toSave.isEmpty()) {
            CompositeProgressListener progressForSaving = new CompositeProgressListener(createDocuments, toSave.size());
            for (DocumentAndNote documentAndNote : toSave) {
                progressForSaving.beginSubtask();
                saveDocument(documentAndNote.document, documentAndNote.note, progressForSaving);
            }
        }

    }

    /**
     * Stops at once when cancelled. Otherwise it wraps the document in the first half of the
     * progress and saves it with its note in the second. If wrapping fails, importError is set and
     * nothing is added.
     */
    private void saveDocument(PluginDocument pluginDocument, DocumentNote note, ProgressListener progressForSaving) {
        if (progressForSaving.isCanceled()) {
            return;
        }
        CompositeProgressListener progressForSaving2 = new CompositeProgressListener(progressForSaving, 2);
        AnnotatedPluginDocument annotatedDocument = createAnnotatedDocument(pluginDocument, progressForSaving2);
        if(annotatedDocument != null & !progressForSaving.isCanceled()) {
            progressForSaving2.beginNextSubtask();
            addImportedDocument(annotatedDocument, note, progressForSaving2, null);
        }
    }

    /**
     * Names the list after documentName, which runImport clears when sequences from earlier files
     * were already held, so a list spanning files keeps its default name.
     */
    private PluginDocument createSequenceListDocument(ProgressListener progressListener) throws DocumentOperationException {
        SequenceListDocument sequenceListDocument = buildSequenceList(progressListener);
        if(documentName != null) {
            ((Renamable)sequenceListDocument).setName(documentName);
        }
        pendingNucleotideDocuments.clear();
        pendingAminoAcidDocuments.clear();
        this.sequenceCount = 0;
        return (PluginDocument)sequenceListDocument;
    }

    /**
     * Uses the builders when they exist. Otherwise it combines the pending in-memory lists,
     * passing an empty list for whichever alphabet is absent.
     */
    private SequenceListDocument buildSequenceList(ProgressListener progressListener) throws DocumentOperationException {
        if (nucleotideListBuilder != null || aminoAcidListBuilder != null) {
            // We have started building using a builder

            boolean hasNucleotides = nucleotideListBuilder.getNumberOfSequences() > 0;
            boolean hasAminoAcids = aminoAcidListBuilder.getNumberOfSequences() > 0;

            // Mixed alphabets give one combined document. Each builder's conversion takes half of
            // the progress; the final combination reports nothing.
            if (hasNucleotides && hasAminoAcids) {
                CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);
                SequenceListOnDisk nucSequences = nucleotideListBuilder.toSequenceList(progress);
                progress.beginNextSubtask();
                SequenceListOnDisk aaSequences = aminoAcidListBuilder.toSequenceList(progress);
                return (SequenceListDocument)DefaultSequenceListDocument.forBothSequenceTypes(nucSequences, aaSequences, ProgressListener.EMPTY);
            } else if (hasNucleotides) {
                return (SequenceListDocument) nucleotideListBuilder.toSequenceListDocument(progressListener);
            } else {
                return (SequenceListDocument) aminoAcidListBuilder.toSequenceListDocument(progressListener);
            }
        }
        try {
            // Reached when grouping never started the builders.
            if(pendingNucleotideDocuments.isEmpty()) {
                return (SequenceListDocument)DefaultSequenceListDocument.forBothSequenceTypes(Collections.<NucleotideSequenceDocument>emptyList(), pendingAminoAcidDocuments, progressListener);
            } else if (pendingAminoAcidDocuments.isEmpty()) {
                return (SequenceListDocument)DefaultSequenceListDocument.forBothSequenceTypes(pendingNucleotideDocuments, Collections.<AminoAcidSequenceDocument>emptyList(), progressListener);
            } else {
                return (SequenceListDocument)DefaultSequenceListDocument.forBothSequenceTypes(pendingNucleotideDocuments, pendingAminoAcidDocuments, progressListener);
            }
        } catch (OutOfMemoryError e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    /**
     * Convenience overload with no progress and no target path.
     */
    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument pluginDocument) {
        return addDocument(pluginDocument, ProgressListener.EMPTY);
    }

    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument pluginDocument, ProgressListener progressListener) {
        return addDocument(pluginDocument, progressListener, null);
    }

    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument pluginDocument, ProgressListener progressListener, String path) {
        if(databaseError != null) {
            return null;
        }
        if(importError != null) {
            return null;
        }

        CompositeProgressListener toRead = new CompositeProgressListener(progressListener, 2);
        toRead.beginSubtask();
        SequenceImporter.ImportResult importResult;
        try {
            importResult = sequenceImporter.importDocument(pluginDocument);
        } catch (DocumentImportException e) {
            importError = e;
            return null;
        }
        // The error is stored, but a document the result still carries is saved; later callbacks
        // then return early.
        if(!importResult.hasNoError()) {
            importError = new DocumentImportException(importResult.getErrorMessage(), null);
        }
        AnnotatedPluginDocument cleanedUp = importResult.getDocument();
        if (cleanedUp == null) {
            return null;
        }
        toRead.beginSubtask();
        return addImportedDocument(cleanedUp, currentNote(), toRead, path);
    }

    /**
     * Destinations in order of priority: the delegate callback, then an unchanged document already
     * in the local repository (which gets no note or history), then a copy into the folder
     * getTargetService picks in the database.
     */
    private AnnotatedPluginDocument addImportedDocument(AnnotatedPluginDocument pluginDocument, DocumentNote note, ProgressListener progressListener, String path) {
        AnnotatedPluginDocument toAdd = null;
        AnnotatedDocument annotatedDocument = (AnnotatedDocument)pluginDocument;
        if(delegateCallback != null) {
            recordImport(annotatedDocument, note);
            toAdd = delegateCallback.addDocument(annotatedDocument, progressListener, path);
        } else if(annotatedDocument.isInLocalRepository()) {
            toAdd = annotatedDocument;
        } else if(database != null) {
            recordImport(annotatedDocument, note);
            WritableDatabaseService service = getTargetService(path);
            try {
                toAdd = service.addDocumentCopy(annotatedDocument, progressListener);
            } catch (DatabaseServiceException exception) {
                // The database failure is stored and every later callback becomes a no-op until
                // runImport or finishImport rethrows it.
                databaseError = exception;
                return null;
            }
        }
        importedDocuments.add(toAdd);
        return toAdd;
    }

    /**
     * Maps a separator-delimited path to nested child folders, cleaning each name. A leading
     * separator climbs first to the topmost writable ancestor. Example with "/": "a/b" becomes
     * "a/b/", getOrCreateFolder makes "a" as lastFolder, then the loop creates "a" under target
     * and "b" under that. If a creation fails, the deepest folder reached is returned.
     */
    WritableDatabaseService getTargetService(String path) {
        if(path == null || path.length() == 0) {
            return database;
        }
        WritableDatabaseService target = database;
        if(path.startsWith(File.separator)) {
            // Climbs only while the parent exists and is itself writable.
            while(target.getParentService() != null && target.getParentService() instanceof WritableDatabaseService) {
                target = (WritableDatabaseService)target.getParentService();
            }
            path = path.substring(1);
        }
        // The trailing separator lets the loop below consume the last segment like all the others.
        if(!path.endsWith(File.separator) && path.length() > 0) {
            path += File.separator;
        }
        WritableDatabaseService lastFolder = getOrCreateFolder(path, target);
        while(path.contains(File.separator)) {
            int nextSlash = path.indexOf(File.separator);
            String name = legalFolderName(path, nextSlash);
            try {
                // When the full path would grow too long, the folder is created under lastFolder
                // instead of nesting deeper.
                if(hasPathRoom(target, name)) {
                    target = target.createChildFolder(name);
                } else {
                    target = lastFolder.createChildFolder(name);
                }
            } catch (DatabaseServiceException e) {
                return target;
            }
            path = path.substring(nextSlash+1);
        }
        return target;
    }

    /**
     * Takes the text before the separator and replaces characters illegal in file names with "_".
     */
    private static String legalFolderName(String fullPath, int separatorIndex) {
        return FileUtilities.getLegalFileName(fullPath.substring(0, separatorIndex), "_");
    }

    /**
     * Creates a folder named after the first segment, or the whole string if there is no
     * separator. If creation fails it returns the parent.
     */
    private WritableDatabaseService getOrCreateFolder(String parentFolder, WritableDatabaseService lastValid) {
        int index = parentFolder.indexOf(File.separator);
        if(index == -1) {
            index = parentFolder.length();
        }
        WritableDatabaseService newFolder;
        try {
            newFolder = lastValid.createChildFolder(legalFolderName(parentFolder, index));
        } catch (DatabaseServiceException e) {
            return lastValid;
        }
        return newFolder;
    }

    /**
     * Keeps the full path under 800 characters. Example: a 790-character path plus a 10-character
     * name plus 1 gives 801, so there is no room.
     */
    private static boolean hasPathRoom(WritableDatabaseService service, String name) {
        int maxDepth = 800;
        return service.getFullPath().length() + name.length()+1 < maxDepth;
    }

    /**
     * Share of the overall bar given to reading when builders are active; saving gets the
     * remaining 0.1.
     */
    private final double sequenceListProgressWeight = 0.9;

    /**
     * Passed to the importer and mapped into the lower range of the bar. Example: v = 0.5 shows
     * 0.45 with a builder active, otherwise 0.25.
     */
    ProgressListener importProgressListener = new ProgressListener(){
        protected void _setProgress(double v) {
            double progress;
            if (listBuilderActive) {
                progress = sequenceListProgressWeight * v;
            } else {
                progress = v / 2;
            }
            progressListener.setProgress(progress);
        }

        protected void _setIndeterminateProgress() {
            progressListener.setIndeterminateProgress();
        }

        // When earlier files left sequences held, the importer's message is replaced by their
        // count. Example: 1 gives "Imported 1 sequence" and 1234 gives "Imported 1,234 sequences".
        protected void _setMessage(String s) {
            if(importedSequenceCount > 0) {
                if(importedSequenceCount == 1) {
                    s = "Imported 1 sequence";
                } else {
                    s = "Imported "+StringUtilities.commaFormat(importedSequenceCount)+" sequences";
                }
            }
            progressListener.setMessage(s);
        }

        // Also reports cancelled once a Canceled import error is stored, so the importer can stop
        // reading.
        @Override
        public boolean isCanceled() {
            return progressListener.isCanceled() || importError instanceof DocumentImportException.Canceled;
        }
    };
    private int importedSequenceCount = 0;
    private boolean listBuilderActive = false;

    /**
     * Records the source files, resets per-run results and errors, and runs the importer over one
     * file or the whole list. Canceled exceptions pass through unchanged so callers can tell them
     * apart; other checked exceptions are rewrapped. Stored errors are rethrown after the import.
     */
    List<AnnotatedPluginDocument> runImport(DocumentFileImporter importer, File file, List<File> fileList, ProgressListener progressListener) throws DatabaseServiceException, DocumentImportException {
        sourceFile = file;
        sourceFiles = fileList;
        importedFiles.addAll(fileList);
        // The list name comes from the file's base name, but it is dropped when sequences from an
        // earlier file are still held.
        documentName = getBaseName(file);
        // Snapshot of sequences held before this run; finishImport and the progress messages read
        // it.
        importedSequenceCount = getSequenceCount();
        if(importedSequenceCount > 0) {
            documentName = null;
        }
        this.progressListener = progressListener;
        importedDocuments.clear();
        databaseError = null;
        importError = null;

        assert file.exists();

        if(!License.isProVersion() && importer.isProOnly()) {
            throw new ProOnlyException(importer);
        }

        try {
            if(fileList.size() > 1) {
                importer.importDocumentsFromMultipleFiles(fileList, this, importProgressListener);
            } else {
                importer.importDocuments(file, this, importProgressListener);
            }
        } catch (DocumentImportException e) {
            if(e instanceof DocumentImportException.Canceled) {
                throw e;
            }
            throw new DocumentImportException(e.getMessage(), e);
        } catch (IllegalDataException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } catch (IOException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
        // A cancel is reported ahead of any stored error.
        if(progressListener.isCanceled()) {
            throw new DocumentImportException.Canceled();
        }
        if(databaseError != null) {
            throw databaseError;
        }
        if(importError != null) {
            throw importError;
        }
        // Holds only non-sequence documents; sequences come back from finishImport.
        return importedDocuments;
    }

    /**
     * Special case: in a multi-file import, the last run started with nothing held and left
     * exactly one sequence. The user (or stand-alone under tests) decides; choosing a list sets
     * listCreationRequested and returns empty with the sequence still held. Otherwise the held
     * sequences are saved and returned.
     */
    public List<AnnotatedPluginDocument> finishImport(boolean multipleFiles) throws DatabaseServiceException, DocumentImportException {
        if (multipleFiles && importedSequenceCount == 0 && getSequenceCount() == 1) {
            // Only one sequence is pending after reading multiple files
            if (defaultListAction == CreateSequenceListAction.AskUser) {
                if (TestGeneious.isRunningTest()) {
                    defaultListAction = CreateSequenceListAction.CreateStandAloneSequences;
                } else {
                    defaultListAction = promptMultipleFilesAction();
                }
                if(defaultListAction == null) {
                    // user cancelled so create nothing
                    userCancelled = true;
                    return Collections.emptyList();
                }

                // override any decision made while importing the individual files
                if(defaultListAction == CreateSequenceListAction.CreateSequenceList) {
                    sequenceListMode = CreateSequenceListAction.CreateSequenceList;
                }
            }

            if (defaultListAction == CreateSequenceListAction.CreateSequenceList) {
                listCreationRequested = true;
                return Collections.emptyList();
            }
        }

        // Sequences were already held before the last run, so saving is deferred and the buffer is
        // left intact for a later call.
        if(importedSequenceCount > 0 && multipleFiles) {
            return Collections.emptyList();
        }
        // The list now receives the sequences saved by createAndSaveDocuments.
        importedDocuments.clear();
        createAndSaveDocuments();
        importedFiles.clear();
        if(databaseError != null) {
            throw databaseError;
        }
        if(importError != null) {
            throw importError;
        }
        return importedDocuments;
    }

    public int getSequenceCount() {
        return sequenceCount;
    }

    /**
     * Provenance for the files of the current runImport call.
     */
    private DocumentNote currentNote() {
        return buildNote(sourceFile, sourceFiles);
    }

    /**
     * Provenance for every file since the last finishImport, with the first file as the primary
     * one.
     */
    private DocumentNote multiFileNote() {
        return buildNote(importedFiles.get(0), importedFiles);
    }

    /**
     * Lists the primary file, then the others, adding " ..." on reaching index 10, and appends a
     * directory only when it differs from the previous file's. Example: [a/x.fa, a/y.fa, b/z.fa]
     * with primary a/x.fa gives filename "x.fa, y.fa, z.fa" and path "a, b".
     */
    private DocumentNote buildNote(File sourceFile, List<File> sourceFiles) {
        String filename = sourceFile.getName();
        String path = sourceFile.getParentFile().getPath();

        String previous = path;
        if(sourceFiles.size() > 1) {
            for (int i = 0; i < sourceFiles.size(); i++) {
                if (i == 10) {
                    filename += " ...";
                    break;
                }
                File file = sourceFiles.get(i);
                if (file != sourceFile) {
                    filename += ", " + file.getName();
                    String newDir = file.getParentFile().getPath();
                    if (!newDir.equals(previous)) {
                        path += ", " + newDir;
                    }
                    previous = newDir;
                }
            }
        }
        DocumentNote note = createImportedFromNote();
        note.setFieldValue("filename", filename);
        note.setFieldValue("path", path);
        return note;
    }
    /**
     * Strips ".gz" and then the last extension. Example: "reads.fasta.gz" becomes "reads", and
     * "README" stays as it is.
     */
    private String getBaseName(File file) {
        String name = file.getName();
        if (name.toLowerCase().endsWith(".gz")) {
            name = name.substring(0, name.length() - 3);
        }
        if(name.contains(".")) {
            name = name.substring(0, name.lastIndexOf("."));
        }
        return name;
    }

    /**
     * Builds a note of type "importedFrom" with path and filename text fields and marks that type
     * visible in tables.
     */
    private static DocumentNote createImportedFromNote() {
        DocumentNoteField filenameField = DocumentNoteField.createTextNoteField("Filename", "", "filename", Collections.<String>emptyList(), true);
        DocumentNoteField pathField = DocumentNoteField.createTextNoteField("Path", "", "path", Collections.<String>emptyList(), true);

        DocumentNoteType type = createImportedFromNoteType("Imported From", "importedFrom", Arrays.asList(pathField, filenameField));
        type.setDefaultVisibleInTable(true);
        return type.createDocumentNote();
    }

    /**
     * Registers the note type only when no type with this tag exists yet, hiding the new
     * registration from tables by default. The returned instance is created fresh on every call.
     */
    public static DocumentNoteType createImportedFromNoteType(String label, String tag, List<DocumentNoteField> extraFields) {
        DocumentNoteType noteType = DocumentNoteUtilities.createNewNoteType(label, tag, label, extraFields, true);
        if (DocumentNoteUtilities.getNoteType(tag) == null) {
            DocumentNoteUtilities.setNoteType(noteType);
            noteType.setDefaultVisibleInTable(false);
        }
        return noteType;
    }


    /**
     * Attaches the note and saves the notes first. It then adds a history entry reading "Imported
     * from" path + separator + filename. An IOException from the history is printed and swallowed,
     * so the saved note stays.
     */
    public static void recordImport(AnnotatedPluginDocument annotatedDocument, DocumentNote note) {
        AnnotatedPluginDocument.DocumentNotes documentNotes = annotatedDocument.getDocumentNotes(true);
        documentNotes.setNote(note);
        documentNotes.saveNotes();
        try {
            DocumentHistory history = annotatedDocument.getDocumentHistory();
            String sourceFile = note.getFieldValue("path")+File.separator+note.getFieldValue("filename");
            DocumentHistoryEntry entry = history.createDocumentHistoryEntry();
            entry.addField("description", "Imported from", sourceFile);
            history.addHistoryEntry(entry, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True after the user cancelled a prompt in collectDocuments or finishImport.
     */
    public boolean isUserCancelled() {
        return userCancelled;
    }

    /**
     * Passes every call on to its delegate; createAndSaveDocuments subclasses it to rescale
     * progress before forwarding.
     */
    private static class ForwardingProgressListener extends ProgressListener {
        private final ProgressListener delegate;

        private ForwardingProgressListener(ProgressListener delegate) {
            this.delegate = delegate;
        }

        @Override
        protected void _setProgress(double v) {
            delegate.setProgress(v);
        }

        @Override
        protected void _setIndeterminateProgress() {
            delegate.setIndeterminateProgress();
        }

        @Override
        protected void _setMessage(String s) {
            delegate.setMessage(s);
        }

        @Override
        public boolean isCanceled() {
            return delegate.isCanceled();
        }
    }
}
