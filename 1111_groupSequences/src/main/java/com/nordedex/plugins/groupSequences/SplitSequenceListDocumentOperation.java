/*
 * Extracts every nucleotide and amino acid sequence held in one or more selected sequence lists
 * into separate sequence documents. performOperation counts the sequences, asks for confirmation
 * above a threshold, then calls extractSequences on each list's nucleotide sequences and then on
 * its amino acid sequences. extractSequences turns dotted field values into document notes, copies
 * each sequence into a new annotated document, batch-saves them and passes each one to a
 * DocumentSink. The sink is chosen from the options: it either returns documents through the
 * operation callback or copies them into a target database service and selects the copies once
 * finish is called after all lists.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.common.D;
import com.nordedex.geneious.common.H;
import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SplitSequenceListDocumentOperation extends DocumentOperation {
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Extract Sequences from List...", "Extracts all of the sequences from a " +
                "sequence list, creating separate sequence documents for each",
                IconUtilities.getIcons("extract16.png", "extract24.png", "extract32.png", "extract48.png", "extract64.png"))
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.453).setInPopupMenu(true).setAvailableToWorkflows(false);
    }

    public String getHelp() {
        return "Select one or more sequence list documents to extract all sequences from them";
    }

    /**
     * The operation is enabled when at least one sequence list is selected, with no practical
     * upper limit.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(SequenceListDocument.class, 1, Integer.MAX_VALUE),
        };
    }

    /**
     * Returns null when the first selected document's database is not writable, so no subfolder
     * choice is shown; performOperation treats null options as extraction through the callback.
     */
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        if(!(documents[0].getDatabase() instanceof WritableDatabaseService)) {
            return null;
        }
        Options options = new Options(SplitSequenceListDocumentOperation.class);
        // The checkbox label and the name field share one row, and the name field stretches to
        // fill it.
        options.beginAlignHorizontally(null, false);
        Options.BooleanOption extractToSubfolder = options.addBooleanOption("extractToSubfolder", "Extract to a new subfolder called", false);
        Options.StringOption subfolderName = options.addStringOption("subfolderName", "", "Sequences");
        subfolderName.setFillHorizontalSpace(true);
        // With one list the default name follows it, so a list named Reads gives "Reads
        // Sequences"; with several lists it is just "Sequences".
        if(documents.length == 1) {
            subfolderName.setValue(documents[0].getName() + " Sequences");
        } else {
            subfolderName.setValue("Sequences");
        }
        // Ties the name field's enabled state to the checkbox, enabling it when the checkbox is
        // true.
        extractToSubfolder.addDependent(subfolderName, true);
        options.endAlignHorizontally();
        return options;
    }

    /**
     * Destination for extracted documents: extract is called once per new document, and finish is
     * called once after every list has been processed.
     */
    private interface DocumentSink {
        void extract(AnnotatedPluginDocument newExtractedDocument, ProgressListener progressListener)
                throws DocumentOperationException;
        void finish();
    }

    /**
     * Passes each document straight to the operation callback, so finish has nothing to do.
     */
    private static class CallbackSink implements DocumentSink {
        private OperationCallback callback;

        CallbackSink(OperationCallback callback) {
            this.callback = callback;
        }

        public void extract(AnnotatedPluginDocument newExtractedDocument, ProgressListener progressListener)
                throws DocumentOperationException {
            callback.addDocument(newExtractedDocument, false, progressListener);
        }

        public void finish() {
            // Nothing to do here.
        }
    }

    /**
     * Copies each document into the service returned by D.a for the first selected list and the
     * subfolder name option, and remembers the URNs of the copies so finish can select them
     * together.
     */
    private static class SubfolderSink implements DocumentSink {
        private final WritableDatabaseService targetService;
        private final List<URN> urns = new ArrayList<URN>();
        SubfolderSink(AnnotatedPluginDocument existingSequenceList, Options options) {
            targetService = D.a(existingSequenceList, (String)options.getValue("subfolderName"));
        }

        public void extract(AnnotatedPluginDocument newExtractedDocument, ProgressListener progressListener)
                throws DocumentOperationException {

            try {
                // The copy's URN is recorded rather than the passed document's, because the copy
                // is the one stored in the target service.
                AnnotatedPluginDocument addedDocument = targetService.addDocumentCopy(newExtractedDocument, progressListener);
                urns.add(addedDocument.getURN());
            } catch (DatabaseServiceException e) {
                throw new DocumentOperationException("Failed to extract sequences.", e);
            }
        }

        public void finish() {
            // Selection happens once at the end, so it covers every copy from every list.
            DocumentUtilities.selectDocuments(urns);
        }
    }

    public void performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        // Null options (a non-writable source) or an unticked checkbox route to the callback; only
        // a ticked checkbox uses the subfolder sink, which is built from the first selected list.
        DocumentSink sink = (options == null ? false : (Boolean) options.getValue("extractToSubfolder")) ?
                new SubfolderSink(documents[0], options) :
                new CallbackSink(callback);

        // This first pass only counts sequences, so the warning and the progress total are known
        // before any work starts.
        int totalSequences = 0;
        for(AnnotatedPluginDocument document: documents) {
            SequenceListDocument sequenceListDocument = (SequenceListDocument)document.getDocument();
            totalSequences += sequenceListDocument.getNucleotideSequences().size() + sequenceListDocument.getAminoAcidSequences().size();
        }

        // The warning appears only for more than 10,000 sequences across all lists; exactly 10,000
        // goes ahead silently. Answering no cancels before anything is extracted.
        if(totalSequences > 10000) {
            boolean continueOperation = Dialogs.showYesNoDialog("<p><B>Extracting this many sequences (" + StringUtilities.commaFormat(totalSequences) + ") to " +
                    "stand-alone sequences is likely to cause performance problems.</b></p>" +
                    "<p>Ideally you should be able to do what you want without extracting them to stand-alone " +
                    "sequences. If you can't, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + " and let us know what functionality " +
                    "you require.</p>" +
                    "<p>Do you want to continue?</p>", "Extracting Many Sequences", null, Dialogs.DialogIcon.WARNING);

            if(!continueOperation) {
                throw new DocumentOperationException.Canceled();
            }
        }

        // Each sequence gets two subtasks, one while it is converted and one while it is handed to
        // the sink. For example, 3 nucleotide and 2 amino acid sequences in total give 10
        // subtasks.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, totalSequences * 2);
        for(AnnotatedPluginDocument document: documents) {
            SequenceListDocument sequenceListDocument = (SequenceListDocument)document.getDocument();
            // A list's nucleotide sequences are extracted before its amino acid sequences, and
            // lists are handled in selection order.
            extractSequences(document, sequenceListDocument.getNucleotideSequences(), sink, compositeProgressListener);
            extractSequences(document, sequenceListDocument.getAminoAcidSequences(), sink, compositeProgressListener);
        }
        // Called once after all lists so that a subfolder sink selects all copies together.
        sink.finish();
    }

    /**
     * Converts one kind of sequence from one list. Each sequence is checked for cancel, given
     * notes built from its dotted field values, copied into a new annotated document and passed to
     * H.b with the source list. The batch is then saved and handed to the sink.
     */
    private static void extractSequences(AnnotatedPluginDocument sequenceListDoc, List<? extends SequenceDocument> sequenceDocuments,
            DocumentSink sink, CompositeProgressListener progressListener) throws DocumentOperationException {
        List<AnnotatedPluginDocument> extractedSequences = new ArrayList<AnnotatedPluginDocument>();

        for(SequenceDocument sequenceDoc : sequenceDocuments) {

            // beginSubtask runs before the cancel check, so a cancel is noticed at the start of
            // each sequence.
            progressListener.beginSubtask();
            if(progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // When p.a rejects the sequence, H.a replaces it before any fields are read.
            if(!p.a(sequenceDoc)) {
                sequenceDoc = H.a(sequenceDoc);
            }
            List<DocumentNote> notes = new ArrayList<DocumentNote>();

            if(sequenceDoc instanceof AbstractPluginDocument) {
                AbstractPluginDocument node = (AbstractPluginDocument)sequenceDoc;
                // Field codes of the form "noteType.field" are moved off the document into real document notes
                Set<String> documentNotes = node.getFieldValueCodes().stream()
                        .filter(s -> s.contains("."))
                        .map(s -> s.split("\\.")[0])
                        .collect(Collectors.toSet());
                // The set removes repeats, so fields Primer.name and Primer.length give one Primer
                // note. Prefixes with no registered note type are skipped, and their fields stay
                // on the sequence.
                for(String noteName:documentNotes) {
                    DocumentNoteType type = DocumentNoteUtilities.getNoteType(noteName);
                    if(type != null) {
                        DocumentNote note = type.createDocumentNote();
                        for (DocumentNoteField field : type.getFields()) {
                            // Each field of the note type is copied from the matching dotted
                            // value, and that value is then cleared on the sequence so it does not
                            // remain as a plain field.
                            note.setFieldValue(field.getCode(), node.getFieldValue(note.getNoteTypeCode() + "." + field.getCode()));
                            node.setFieldValue(note.getNoteTypeCode() + "." + field.getCode(), null);
                            // The matching entry is dropped from the displayable-field list; the
                            // break stops after the first match, which also avoids continuing to
                            // iterate a list that was just changed.
                            List<DocumentField> fields = node.getDisplayableFields();
                            for (DocumentField toNullField : fields) {
                                if (toNullField.getCode().equals(note.getNoteTypeCode() + "." + field.getCode())) {
                                    fields.remove(toNullField);
                                    break;
                                }
                            }
                        }
                        notes.add(note);
                    }
                }
            } else {
                // Sequences that are not AbstractPluginDocument are still extracted, just without
                // notes.
                Logs.warning("Tried to copy document fields for "+sequenceDoc.getName()+" but it is of type "+sequenceDoc.getClass());
            }

            // The new document wraps a copy of the sequence after its dotted fields were cleared.
            AnnotatedPluginDocument annotatedSequence = DocumentUtilities.createAnnotatedPluginDocument(SequenceUtilities.createSequenceCopy(sequenceDoc));

            // All notes are set on the new document first and then saved in one step.
            AnnotatedPluginDocument.DocumentNotes annotations = annotatedSequence.getDocumentNotes(true);
            for (DocumentNote note : notes) {
                annotations.setNote(note);
            }
            annotations.saveNotes();

            H.b(sequenceListDoc, annotatedSequence);
            extractedSequences.add(annotatedSequence);
        }

        // All documents extracted by this call are saved together before any reaches the sink. The
        // save reports no progress, so the composite listener keeps exactly one subtask per
        // sequence for this stage.
        AnnotatedPluginDocument.batchSave(extractedSequences, true, ProgressListener.EMPTY);

        for(AnnotatedPluginDocument extractedSequence : extractedSequences) {
            // This is the second subtask for each sequence, and the same listener is passed to the
            // sink for its copy or callback work.
            progressListener.beginSubtask();
            sink.extract(extractedSequence, progressListener);
        }
    }
}
