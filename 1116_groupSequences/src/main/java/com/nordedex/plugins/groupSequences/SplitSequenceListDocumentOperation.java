/*
 * Extracts every nucleotide and amino acid sequence from one or more selected sequence lists into
 * separate stand-alone sequence documents. The options choose between two sinks: one hands each
 * new document back through the operation callback, and the other copies the documents into a
 * newly created subfolder and selects the copies at the end. performOperation first totals the
 * sequences and asks for confirmation above a threshold. It then calls extractSequences twice per
 * list, once per sequence type; each call builds, saves and passes one batch to the shared sink.
 * finish is called on the sink once, after all batches.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.common.FolderUtilities;
import com.nordedex.geneious.common.ExtractionUtilities;
import com.nordedex.geneious.common.privateapi.SequenceChecks;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SplitSequenceListDocumentOperation extends DocumentOperation {

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Extract Sequences from List...",
                "Extracts all of the sequences from a sequence list, creating separate sequence documents for each",
                IconUtilities.getIcons("extract16.png", "extract24.png", "extract32.png", "extract48.png", "extract64.png")).setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.453).setInPopupMenu(true).setAvailableToWorkflows(false);
    }

    @Override
    public String getHelp() {
        return "Select one or more sequence list documents to extract all sequences from them";
    }

    /**
     * Any number of sequence lists from one upward can be selected, which is why performOperation
     * can cast each selected document to SequenceListDocument.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(SequenceListDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // Only the first selected document's database is checked. When it is not writable no
        // options are offered, and performOperation treats the null options as callback mode.
        if(!(documents[0].getDatabase() instanceof WritableDatabaseService)) {
            return null;
        }
        Options options = new Options(SplitSequenceListDocumentOperation.class);
        options.beginAlignHorizontally(null, false);
        Options.BooleanOption extractToSubfolder = options.addBooleanOption("extractToSubfolder", "Extract to a new subfolder called", false);
        Options.StringOption subfolderNameOption = options.addStringOption("subfolderName", "", "Sequences");
        subfolderNameOption.setFillHorizontalSpace(true);
        // With one list the default name follows it, so a list named Primers gives Primers
        // Sequences; several lists share the plain default.
        if(documents.length == 1) {
            subfolderNameOption.setValue(documents[0].getName() + " Sequences");
        } else {
            subfolderNameOption.setValue("Sequences");
        }
        extractToSubfolder.addDependent(subfolderNameOption, true);
        options.endAlignHorizontally();
        return options;
    }

    /**
     * Destination for extracted documents. add may be called many times, once per batch of one
     * sequence type, and finish is called once after every batch has been added.
     */
    private interface Sink {
        void add(List<AnnotatedPluginDocument> documentList, ProgressListener progressListener) throws DocumentOperationException;
        void finish();
    }

    /**
     * Returns each new document to the host through the operation callback, giving each document
     * its own progress subtask; finish has nothing to do.
     */
    private static class CallbackSink implements Sink {
        private OperationCallback callback;

        CallbackSink(OperationCallback callback) {
            this.callback = callback;
        }

        @Override
        public void add(List<AnnotatedPluginDocument> documentList, ProgressListener progressListener) throws DocumentOperationException {
            CompositeProgressListener composite = new CompositeProgressListener(progressListener, documentList.size());
            for (AnnotatedPluginDocument apd : documentList) {
                composite.beginSubtask();
                callback.addDocument(apd, false, composite);
            }
        }

        @Override
        public void finish() {
        }
    }
    /**
     * Copies batches into one subfolder, created for the first selected list under the chosen
     * name, and keeps the URNs of the copies so they can be selected at the end.
     */
    private static class SubfolderSink implements Sink {
        private final WritableDatabaseService folder;
        private final List<URN> copiedUrns = new ArrayList<URN>();

        SubfolderSink(AnnotatedPluginDocument parentDoc, Options options) {
            folder = FolderUtilities.createSubfolder(parentDoc, (String) options.getValue("subfolderName"));
        }

        @Override
        public void add(List<AnnotatedPluginDocument> documentList, ProgressListener progressListener) throws DocumentOperationException {
            try {
                List<AnnotatedPluginDocument> copies = folder.addDocumentCopies(documentList, progressListener);
                for (AnnotatedPluginDocument copy : copies) {
                    copiedUrns.add(copy.getURN());
                }
            } catch (DatabaseServiceException e) {
                // Database failures are rethrown as an operation error so the extraction is
                // reported as failed.
                throw new DocumentOperationException("Failed to extract sequences.", e);
            }
        }

        @Override
        public void finish() {
            // Selection happens once, so the sequences from all lists end up selected together
            // rather than only those from the last batch.
            DocumentUtilities.selectDocuments(copiedUrns);
        }
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener,
                                 Options options, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        // Null options, which occur for a read-only database, mean callback mode; otherwise the
        // checkbox value is unboxed.
        boolean extractToNewSubfolder = options != null && (Boolean)options.getValue("extractToSubfolder");
        Sink sink = extractToNewSubfolder ? new SubfolderSink(annotatedDocuments[0], options) : new CallbackSink(callback);


        // The total counts both sequence types over all selected lists. Lists of 6,000 and 4,500
        // sequences give 10,500 and trigger the warning below, while a total of exactly 10,000
        // does not.
        int totalSequenceCount = 0;
        for(AnnotatedPluginDocument subDoc : annotatedDocuments) {
            SequenceListDocument listDoc = (SequenceListDocument)subDoc.getDocument();
            totalSequenceCount += listDoc.getNucleotideSequences().size() + listDoc.getAminoAcidSequences().size();
        }
        if(totalSequenceCount > 10000) {
            boolean confirmed = Dialogs.showYesNoDialog("<p><B>Extracting this many sequences (" + StringUtilities.commaFormat(totalSequenceCount)
                    + ") to stand-alone sequences is likely to cause performance problems.</b></p>" +
                    "<p>Ideally you should be able to do what you want without extracting them to stand-alone sequences. If you can't, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + " and let us know what functionality you require.</p>" +
                    "<p>Do you want to continue?</p>",
                    "Extracting Many Sequences", null, Dialogs.DialogIcon.WARNING);
            if(!confirmed) {
                throw new DocumentOperationException.Canceled();
            }
        }

        // each list document takes four subtasks: two per sequence type
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, annotatedDocuments.length * 4);
        for(AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            SequenceListDocument doc = (SequenceListDocument) annotatedDocument.getDocument();
            extractSequences(annotatedDocument, doc.getNucleotideSequences(), sink, composite);
            extractSequences(annotatedDocument, doc.getAminoAcidSequences(), sink, composite);
        }

        // Reached only after every list has been processed. A cancel or error thrown earlier skips
        // this call, so copies already placed in a subfolder are not selected.
        sink.finish();
    }

    private static void extractSequences(AnnotatedPluginDocument parentDoc, List<? extends SequenceDocument> sequences, Sink sink, CompositeProgressListener progressListener) throws DocumentOperationException {
        List<AnnotatedPluginDocument> newDocs = new ArrayList<AnnotatedPluginDocument>();
        // First of the two outer subtasks this method uses; the per-sequence composite splits it
        // evenly among the sequences.
        progressListener.beginSubtask();
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, sequences.size());
        for(SequenceDocument seqDoc : sequences) {
            composite.beginSubtask();
            // Cancellation is checked on the outer listener before each sequence, so a cancel
            // stops the whole operation at the next sequence.
            if(progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // Sequences that are not self-contained are converted before copying, so the copy is
            // taken from the converted form.
            if(!SequenceChecks.isSelfContained(seqDoc)) {
                seqDoc = ExtractionUtilities.makeSelfContained(seqDoc);
            }
            SequenceDocument seqCopy = SequenceUtilities.createSequenceCopy(seqDoc);
            // copy field values as notes
            List<DocumentNote> notes = SequenceExtractionUtilities.getNotesFromFieldValues(seqCopy);
            AnnotatedPluginDocument newDoc = DocumentUtilities.createAnnotatedPluginDocument(seqCopy);
            // The notes taken from the copy's field values are set one by one on the new
            // document's editable notes and then saved together by saveNotes.
            AnnotatedPluginDocument.DocumentNotes duplicateDocumentNotes = newDoc.getDocumentNotes(true);
            for(DocumentNote note : notes) {
                duplicateDocumentNotes.setNote(note);
            }
            duplicateDocumentNotes.saveNotes();
            ExtractionUtilities.copyParentInfo(parentDoc, newDoc);
            newDocs.add(newDoc);
        }
        // The whole batch is saved at once, without progress reporting, before the sink sees it.
        // An empty sequence list still produces an empty batch that is passed to the sink.
        AnnotatedPluginDocument.batchSave(newDocs, true, ProgressListener.EMPTY);
        // Second outer subtask: the sink reports the progress of adding the batch against the
        // outer listener.
        progressListener.beginSubtask();
        sink.add(newDocs, progressListener);
    }
}
