/*
 * Base for row processors that turn a spreadsheet row into a sequence document. importDocument
 * calls the subclass's buildDocument and rejects the sequence if it has residues that are invalid
 * for its alphabet. It then copies the row's document fields through a FieldReportImporter and
 * attaches any row annotation, from an AnnotationImporter, across the whole sequence. Rejections
 * are collected as warnings in an InvalidResidueState, so the state must come from createState;
 * finishing it shows the warnings and then runs the field reporter's state.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * @see DefaultSequenceImporter
 */
abstract class SequenceDocumentImporter<DefSeqDocClass extends DefaultSequenceDocument> extends RowProcessor {
    /**
     * Field reading is delegated to this reporter, and its state is run from
     * InvalidResidueState.finish.
     */
    private final FieldReportImporter fieldReporter = new FieldReportImporter();
    private final AnnotationImporter annotationImporter = new AnnotationImporter();

    @Override
    public RowState createState() {
        return new InvalidResidueState();
    }


    public abstract DefSeqDocClass buildDocument(RowOfData rowOfData, RowState state) throws DocumentOperationException;

    /**
     * Returns true and records a warning when SequenceUtilities reports an error string. The
     * warning holds the row index, the sequence cut to 20 characters, and the error, prefixed with
     * warningMessage and a colon when one is given.
     */
    protected boolean reportInvalidResidues(String seqString, SequenceDocument.Alphabet alphabet, InvalidResidueState state, String warningMessage) {
        String invalidResiduesError;
        if((invalidResiduesError = SequenceUtilities.containsInvalidResidues(seqString, alphabet, false, false)) != null) {
            if(warningMessage != null) {
                invalidResiduesError = warningMessage + ": " + invalidResiduesError;
            }
            state.warnings.add(new ConstraintFailures.Invalidity(state.getRowIndex(), StringUtilities.trimToLength(seqString, 20, true), invalidResiduesError));
            return true;
        }
        return false;
    }

    public final DefSeqDocClass importDocument(RowOfData rowOfData, RowState state) throws DocumentOperationException {
        // The cast requires the state made by createState; any other RowState type throws
        // ClassCastException.
        final InvalidResidueState invalidState = ((InvalidResidueState) state);
        final DefaultSequenceDocument seq = buildDocument(rowOfData, invalidState);
        // A subclass may return null to skip the row, and nothing further is done for it.
        if(seq == null) return null;

        // Invalid residues end this row with null before any fields or annotation are applied.
        if(reportInvalidResidues(seq.getSequenceString(), SequenceUtilities.getAlphabet(seq), invalidState, null)) {
            return null;
        }

        List<? extends Map.Entry<DocumentField, Object>> fields = (List<? extends Map.Entry<DocumentField, Object>>) fieldReporter.process(rowOfData);
        // Null means the field reporter hit an error for this row; the sequence is still imported,
        // only without fields.
        if(fields == null) {
            fields = Collections.emptyList();
        }
        for (Map.Entry<DocumentField, Object> field : fields) {
            seq.setFieldValue(field.getKey(), field.getValue());
        }

        // Add annotation if required
        SequenceAnnotation annotation = (SequenceAnnotation) annotationImporter.process(rowOfData);
        if(annotation != null) {
            // The interval runs from 1 to the sequence length, so the annotation covers the whole
            // sequence; a 300-residue sequence gets 1 to 300.
            annotation.addInterval(1, seq.getSequenceLength());
            seq.setAnnotations(Collections.singletonList(annotation));
        }
        return (DefSeqDocClass) seq;
    }

    @Override
    public Object processRow(RowOfData rowOfData, RowState state) throws DocumentOperationException {
        return importDocument(rowOfData, state);
    }

    class InvalidResidueState extends RowState {
        protected List<ConstraintFailures.Invalidity> warnings = new ArrayList<ConstraintFailures.Invalidity>();
        
        @Override
        public void finish() throws DocumentOperationException.Canceled {
            ConstraintFailures.showInvalidities("<html><b>Some of the sequences have invalid residues. They will not be " +
                    "imported.</b></html>", warnings);
            // Residue warnings are shown first, then the field reporter's state is run.
            fieldReporter.runStateNow();
        }
    }
}
