/*
 * Turns whole short, linear nucleotide sequences into oligo documents and puts them in place of
 * the originals. getOptions checks the selection and finds how many sequences are long, and that
 * count later drives a confirmation dialog. performOperation then runs two passes. The first
 * predicts a primer binding annotation for each sequence and builds an oligo document, collecting
 * any prediction errors. The second adds each new document, optionally swaps it in for the
 * original, renames it and batch-saves it while holding the viewer read lock. Error reporting
 * happens between the two passes, so it covers every sequence before anything is added.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import com.nordedex.plugins.primerDesign.report.ReportWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class ConvertToOligo extends DocumentOperation {
    /**
     * Upper length limit. Any longer sequence makes validation fail.
     */
    private static final int MAX_SEQUENCE_LENGTH = 400;
    /**
     * Sequences longer than this, but within MAX_SEQUENCE_LENGTH, count as long and trigger the
     * warning dialog.
     */
    private static final int LONG_SEQUENCE_LENGTH = 60;
    private final GeneiousActionOptions actionOptions;

    public ConvertToOligo(GeneiousActionOptions rootAction) {
        actionOptions = rootAction;
    }

    public String getHelp() {
        return String.format("This operation converts full sequences into oligo documents and can only be performed on linear nucleotide sequences of %s bp or less. To add a primer annotation to a selected region of your sequence, use <i>Primers -> Characteristics for Selection</i>, or <i>Add Annotation</i> in the Sequence View", MAX_SEQUENCE_LENGTH);
    }

    public String getUniqueId() {
        return "com.nordedex.plugins.primerDesign.ConvertToOligo";
    }

    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(
                actionOptions,
                new GeneiousActionOptions(
                        "Convert to Oligo...",
                        "Convert plain sequences to oligo sequences and add them to the primer database"
                ).setProOnly(true).setInPopupMenu(true, 0.3)
        );
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)};
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // countLongSequences also throws for an empty, circular or too-long selection. Because it
        // runs first, those problems are reported before the invalid-documents message.
        List<? extends SequenceDocument> sequences = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        int k = countLongSequences(sequences);
        String invalidDocumentsMessage = PrimerDesignUtils.getInvalidDocumentsMessage(documents);
        if (invalidDocumentsMessage != null) {
            throw new DocumentOperationException(invalidDocumentsMessage);
        }
        // Passes the total sequence count, not the long count, once at least one sequence is long.
        // That count only picks singular or plural wording in the dialog.
        return new ConvertToOligoOptions(anyOligo(Arrays.asList(documents)), k > 0 ? sequences.size() : 0);
    }

    @Override
    public Options getGeneralOptions() {
        // The recalculate option is enabled here because there is no selection to check for
        // existing oligos.
        return new ConvertToOligoOptions(true, 0);
    }

    public void performOperation(
            AnnotatedPluginDocument[] annotatedPluginDocuments,
            ProgressListener progressListener,
            Options options,
            SequenceSelection sequenceSelection,
            OperationCallback callback
    ) throws DocumentOperationException {
        // The documents added below are not given operation records.
        callback.stopCreatingOperationRecords();
        ConvertToOligoOptions convertToOligoOptions = (ConvertToOligoOptions) options;
        TmOptions tmOptions = convertToOligoOptions.getTmOptions();
        boolean isForwardOligo = convertToOligoOptions.getOligoType() == OligoType.Forward;
        SequenceSelectionWithDocuments sequenceSelectionWithDocuments1 = new SequenceSelectionWithDocuments(Arrays.asList(annotatedPluginDocuments));
        List<? extends SequenceDocument> sequenceDocuments = sequenceSelectionWithDocuments1.getSequences();
        int k = sequenceDocuments.size();
        GeneiousService selectedService = PluginUtilities.isRunningFromScript() ? null : ServiceUtilities.getSelectedService();
        List<String> sequenceNamesWithErrors = new ArrayList<>();
        Set<String> allErrors = new LinkedHashSet<>();
        // Two subtasks per sequence: one in the prediction loop and one in the adding loop.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, k * 2);
        List<PendingDocument> documents = new ArrayList<>();
        for(int index = 0; index < k; index++){
            compositeProgressListener.beginSubtask();
            AnnotatedPluginDocument originalDocument = sequenceSelectionWithDocuments1.getContainingDocument(index);
            // An existing oligo is queued unchanged, with a null name and no replacement, when
            // recalculation is off. The loop then exits.
            if(isOligo(originalDocument) && !convertToOligoOptions.shouldRecalculate()) {
                documents.add(new PendingDocument(originalDocument, null, originalDocument, false));
                break;
            }
            NucleotideSequenceDocument sequenceDocument = (NucleotideSequenceDocument) sequenceDocuments.get(index);
            NamedSequence namedSequence = getBindingAndExtension(sequenceDocument);
            String bindingSequence = namedSequence.name;
            AtomicReference<String> errorRef = new AtomicReference<>(null);
            int bindingSequenceLength = namedSequence.sequence.length();
            // The exclude interval starts at the length of namedSequence.sequence and runs to the
            // end of the document.
            Interval excludeInterval = new Interval(bindingSequenceLength, sequenceDocument.getSequenceLength());
            SequenceAnnotation primerBindingAnnotation = NewOligoOperation.predictOligoAnnotation(
                    bindingSequence,
                    excludeInterval,
                    errorRef,
                    isForwardOligo,
                    null,
                    tmOptions,
                    compositeProgressListener
            );
            String error = errorRef.get();
            if(error != null){
                // A LinkedHashSet keeps each distinct message once, in first-seen order, for the
                // joined report.
                allErrors.add(error);
                sequenceNamesWithErrors.add(sequenceDocument.getName());
            }
            OligoResult oligoResult = createOligoDocument(sequenceDocument, originalDocument, primerBindingAnnotation);
            // Replacement needs an interactive run and an original whose document class is a
            // nucleotide sequence.
            boolean shouldReplace = !PluginUtilities.isRunningFromScript() &&
                    NucleotideSequenceDocument.class.isAssignableFrom(originalDocument.getDocumentClass());
            documents.add(new PendingDocument(oligoResult.document, oligoResult.name, originalDocument, shouldReplace));
        }
        String errorMsgAll = StringUtilities.join(", ", allErrors);
        // Runs after every sequence is processed, before any document is added.
        new ReportWriter().reportErrors(sequenceNamesWithErrors, k, errorMsgAll);
        callback.setMarkUnselectedDocumentsUnread(false);
        // The lock is only taken outside scripts, and it is released in the finally block even if
        // adding or saving fails.
        Lock readLock = !PluginUtilities.isRunningFromScript() ? PrivateApiUtilities.getCurrentlyViewedDocumentsReadBlockingLock() : null;
        if(readLock != null) {
            readLock.lock();
        }
        try {
            List<AnnotatedPluginDocument> newDocs = new ArrayList<>();
            for(PendingDocument newSequenceDocument : documents){
                compositeProgressListener.beginSubtask();
                AnnotatedPluginDocument newDoc = newSequenceDocument.document;
                AnnotatedPluginDocument originalDoc = newSequenceDocument.containingDocument;
                // The second argument is true when no service is selected (always the case in
                // scripts) or when the original lives in a different database from the selected
                // service.
                AnnotatedPluginDocument added = callback.addDocument(newDoc, selectedService == null || originalDoc.getDatabase() != selectedService, ProgressListener.EMPTY);
                if(newSequenceDocument.needsReplacement) {
                    replaceDocument(added, originalDoc, compositeProgressListener);
                }

                // Only documents with a name are renamed and saved. An unchanged existing oligo
                // has a null name.
                if(newSequenceDocument.name != null) {
                    added.setName(newSequenceDocument.name);
                    newDocs.add(added);
                }
            }
            AnnotatedPluginDocument.batchSave(newDocs, true, ProgressListener.EMPTY);
            if(readLock != null) {
                ThreadUtilities.sleep(50);
            }
        }finally{
            if(readLock != null) {
                readLock.unlock();
            }
        }
    }

    /**
     * Throws the same help-based error for an empty list, a circular sequence or any sequence over
     * 400 bp. Otherwise it counts sequences over 60 bp: lengths 30, 80 and 120 give 2.
     */
    private int countLongSequences(List<? extends SequenceDocument> sequenceDocuments) throws DocumentOperationException {
        int longSequences = 0;
        String validationError = "<html><b>Convert to Oligo cannot be performed on the selected documents</b><br><br>" + getHelp() + "</html>";
        //noinspection SizeReplaceableByIsEmpty
        if(sequenceDocuments.size() == 0) {
            throw new DocumentOperationException(validationError);
        }else{
            for(SequenceDocument sequenceDocument : sequenceDocuments){
                if(sequenceDocument.isCircular() || sequenceDocument.getSequenceLength() > MAX_SEQUENCE_LENGTH) {
                    throw new DocumentOperationException(validationError);
                }else if(sequenceDocument.getSequenceLength() > LONG_SEQUENCE_LENGTH) {
                    ++longSequences;
                }
            }
        }
        return longSequences;
    }

    /**
     * Outside scripts, when both documents are in writable services that differ, the new document
     * is moved into the original's service first. Aliases are then redirected to the new document
     * before the original is removed, so they are not left pointing at a deleted document.
     */
    private void replaceDocument(AnnotatedPluginDocument newDoc, AnnotatedPluginDocument originalDocument, ProgressListener progressListener) throws DocumentOperationException {
        if(!PluginUtilities.isRunningFromScript()) {
            DatabaseService originServce = originalDocument.getDatabase();
            DatabaseService newService = newDoc.getDatabase();
            if ((originServce instanceof WritableDatabaseService) &&
                    (newService instanceof WritableDatabaseService) &&
                    (newService != originServce)) {
                try {
                    ((WritableDatabaseService) originServce).moveDocument(newDoc, ProgressListener.EMPTY);
                } catch (DatabaseServiceException e) {
                    throw new DocumentOperationException(e);
                }
            }
        }
        AliasDocument.changeAliasesToReferenceNewDocument(originalDocument, newDoc, progressListener);
        removeFromDatabase(originalDocument);
    }

    /**
     * For an existing oligo, the binding and extension parts are read separately. A plain sequence
     * supplies its whole string as the binding part, with an empty extension.
     */
    private NamedSequence getBindingAndExtension(SequenceDocument sequenceDocument) {
        String binding, extension;
        if(sequenceDocument instanceof OligoSequenceDocument) {
            OligoSequenceDocument oligoSequenceDocument = (OligoSequenceDocument) sequenceDocument;
            binding = new StringBuilder(oligoSequenceDocument.getBindingSequence()).toString();
            extension = oligoSequenceDocument.getExtensionSequence().toString();
        }else {
            binding = sequenceDocument.getSequenceString();
            extension = "";
        }
        return new NamedSequence(binding, extension);
    }

    /**
     * Pairs the built document with the name it should be given after it is added.
     */
    private static class OligoResult{
        protected final AnnotatedPluginDocument document;
        protected final String name;

        private OligoResult(AnnotatedPluginDocument document, String name){
            this.document = document;
            this.name = name;
        }
    }

    private static boolean anyOligo(List<AnnotatedPluginDocument> documents){
        return documents.stream().anyMatch(ConvertToOligo::isOligo);
    }

    private static boolean isOligo(AnnotatedPluginDocument documentToCheck){
        return OligoSequenceDocument.class.isAssignableFrom(documentToCheck.getDocumentClass());
    }

    /**
     * The primer annotation is renamed to the source sequence name. The sequence is
     * reverse-complemented when the annotation is a reverse primer, or a primer_bind pointing
     * left. Old primer and probe binding annotations are dropped, so the new annotation is the
     * only one left.
     */
    private static OligoResult createOligoDocument(NucleotideSequenceDocument originalSequenceDocument, AnnotatedPluginDocument originalDocument, SequenceAnnotation primerBindingAnnotation){
        DocumentNoteType primerInfo = DocumentNoteUtilities.getNoteType("primerInfo");

        primerBindingAnnotation.setName(originalSequenceDocument.getName());

        //Reverse complement the sequence for reverse primers
        if(primerBindingAnnotation.getType().equals("primer_bind_reverse") || (primerBindingAnnotation.getType().equals("primer_bind") && primerBindingAnnotation.getInterval() != null && primerBindingAnnotation.getInterval().getDirection().isDirectedLeft())){
            originalSequenceDocument = SequenceExtractionUtilities.reverseComplement(originalSequenceDocument, false, false);
        }

        OligoSequenceDocument newOligoSequenceDocument = new OligoSequenceDocument(originalSequenceDocument);

        List<SequenceAnnotation> annotationsMinusOldPrimer = new ArrayList<>();
        for(SequenceAnnotation annotation : SequenceUtilities.getSequenceAndTrackAnnotations(newOligoSequenceDocument)){
            //Drop existing primer and probe binding annotations
            if(!annotation.getType().equals("primer_bind") &&
                    !annotation.getType().equals("primer_bind_reverse") &&
                    !annotation.getType().equals("DNA probe bind")){
                annotationsMinusOldPrimer.add(annotation);
            }
        }

        //And now add the new primer annotation
        annotationsMinusOldPrimer.add(primerBindingAnnotation);

        //Set annotations in newOligoSequenceDocument
        newOligoSequenceDocument.setAnnotations(annotationsMinusOldPrimer);

        AnnotatedPluginDocument.DocumentNotes documentNotes = (originalDocument).getDocumentNotes(false);
        AnnotatedPluginDocument newDocument = DocumentUtilities.createAnnotatedPluginDocument(newOligoSequenceDocument);
        AnnotatedPluginDocument.DocumentNotes currentNewDocumentNotes = newDocument.getDocumentNotes(true);

        // The primerInfo note is set only when that note type exists. The original document's
        // notes are then copied on top.
        if(primerInfo != null){
            currentNewDocumentNotes.setNote(primerInfo.createDocumentNote());
        }

        for(DocumentNote note : documentNotes.getAllNotes()){
            currentNewDocumentNotes.setNote(note);
        }

        // Saved before fields are copied so the note changes are persisted.
        currentNewDocumentNotes.saveNotes();
        copyDisplayableFields(originalDocument, newOligoSequenceDocument, newDocument);
        // Characteristics computed on the oligo sequence are copied onto the wrapper document, so
        // they are shown as its field values.
        newDocument.setFieldValue(OligoSequenceDocument.TM_FIELD, newOligoSequenceDocument.getFieldValue(OligoSequenceDocument.TM_FIELD.getName()));
        newDocument.setFieldValue(OligoSequenceDocument.HAIRPIN_FIELD, newOligoSequenceDocument.getFieldValue(OligoSequenceDocument.HAIRPIN_FIELD.getName()));
        newDocument.setFieldValue(OligoSequenceDocument.OLIGO_TYPE_FIELD, newOligoSequenceDocument.getFieldValue(OligoSequenceDocument.OLIGO_TYPE_FIELD.getName()));
        newDocument.setFieldValue(OligoSequenceDocument.PRIMER_DIMER_FIELD, newOligoSequenceDocument.getFieldValue(OligoSequenceDocument.PRIMER_DIMER_FIELD.getName()));
        newDocument.setFieldValue(DocumentField.GC_PERCENT, newOligoSequenceDocument.getFieldValue(DocumentField.GC_PERCENT.getName()));

        return new OligoResult(newDocument, originalSequenceDocument.getName());
    }

    /**
     * Copies each editable, non-null displayable field whose value differs from the new document's
     * value. A null field list copies nothing.
     */
    private static void copyDisplayableFields(AnnotatedPluginDocument originalDocument, OligoSequenceDocument newOligoSequenceDocument, AnnotatedPluginDocument newDocument){
        List<DocumentField> displayableFields = originalDocument.getDisplayableFields();
        if(displayableFields != null) {
            for (DocumentField documentField : displayableFields) {
                if (!documentField.isNeverEditable()) {
                    Object value = originalDocument.getFieldValue(documentField);
                    if (value != null) {
                        if (!value.equals(newDocument.getFieldValue(documentField))) {
                            newDocument.setFieldValue(documentField, value);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on writable services. A DatabaseServiceException is caught, so a failed removal
     * does not stop the operation.
     */
    private void removeFromDatabase(AnnotatedPluginDocument originalDocument) {
        DatabaseService db = originalDocument.getDatabase();
        if (db instanceof WritableDatabaseService) {
            try {
                ((WritableDatabaseService) db).removeDocument(originalDocument, ProgressListener.EMPTY);
            } catch (DatabaseServiceException ignored) {
            }
        }
    }
}
