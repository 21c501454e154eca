/*
 * Turns one spreadsheet row into a sequence document. A subclass's createDocument builds the
 * sequence; importDocument then drops it if its residues are invalid for its alphabet, copies the
 * row's field entries onto it and stretches the row's annotation over the whole sequence. Rejected
 * rows become warnings in an InvalidResidueContext, whose report shows them and then flushes the
 * field extractor's pending messages.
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
 * Base class for importers that build a sequence document from a row of data.
 */
abstract class AbstractSequenceImporter<DefSeqDocClass extends DefaultSequenceDocument> extends RowParser {

    /**
     * Shared by every row this importer handles; InvalidResidueContext.report flushes its pending
     * messages.
     */
    private final FieldEntryImporter fieldExtractor = new FieldEntryImporter();
    private final AnnotationExtractor annotationExtractor = new AnnotationExtractor();

    @Override
    public ParseContext createContext() {
        return new InvalidResidueContext();
    }

    public abstract DefSeqDocClass createDocument(RowOfData rowData,
                                                  ParseContext parseContext) throws DocumentOperationException;

    /**
     * Returns true and adds one warning when containsInvalidResidues gives a message, and false
     * otherwise. A non-null errorMessage is prefixed as "errorMessage: detail", and the warning
     * quotes the sequence shortened to 20 characters.
     */
    protected boolean reportInvalidResidues(String sequenceString, SequenceDocument.Alphabet alphabet, InvalidResidueContext context, String errorMessage) {
        String invalidSequenceError;
        if ((invalidSequenceError = SequenceUtilities.containsInvalidResidues(sequenceString, alphabet, false, false)) != null) {
            if(errorMessage != null) {
                invalidSequenceError = errorMessage + ": " + invalidSequenceError;
            }
            context.warnings.add(new ImportProblem(context.getRowNumber(),
                    StringUtilities.trimToLength(sequenceString, 20, true), invalidSequenceError));
            return true;
        }
        return false;
    }

    public final DefSeqDocClass importDocument(RowOfData rowData,
                                                 ParseContext parseContext) throws DocumentOperationException {
        // Fails with ClassCastException unless the context came from createContext.
        InvalidResidueContext invalidResidueContext = (InvalidResidueContext) parseContext;
        DefaultSequenceDocument sequenceDoc = createDocument(rowData, invalidResidueContext);
        // A subclass may return null to skip the row without a warning.
        if (sequenceDoc == null) {
            return null;
        }
        if(reportInvalidResidues(sequenceDoc.getSequenceString(), SequenceUtilities.getAlphabet(sequenceDoc), invalidResidueContext, null)) {
            return null;
        }

        // extractFields returns null after a row error, which is treated as no fields, so the
        // document is still imported.
        List<? extends Map.Entry<DocumentField, Object>> fields = (List<? extends Map.Entry<DocumentField, Object>>) fieldExtractor.process(rowData);

        for (Map.Entry<DocumentField, Object> documentFieldObjectEntry : fields == null ? Collections.<Map.Entry<DocumentField, Object>>emptyList() : fields) {
            DocumentField field = documentFieldObjectEntry.getKey();
            Object value = documentFieldObjectEntry.getValue();
            sequenceDoc.setFieldValue(field, value);

            // Only the exact strings "circular" and "linear" change the circular flag; other
            // topology values leave it unchanged.
            if (field == DocumentField.TOPOLOGY_FIELD) {
                if ("circular".equals(value)) {
                    sequenceDoc.setCircular(true);
                } else if ("linear".equals(value)) {
                    sequenceDoc.setCircular(false);
                }
            }
        }

        // Extract annotations
        SequenceAnnotation annotation = (SequenceAnnotation) annotationExtractor.process(rowData);
        if (annotation != null) {
            // One interval from 1 to the sequence length, so the annotation spans the whole
            // sequence.
            annotation.addInterval(1, sequenceDoc.getSequenceLength());
            sequenceDoc.setAnnotations(Collections.singletonList(annotation));
        }

        return (DefSeqDocClass) sequenceDoc;
    }

    @Override
    public Object processRow(RowOfData row, ParseContext context) throws DocumentOperationException {
        return importDocument(row, context);
    }

    /**
     * Non-static so that report can reach the enclosing importer's fieldExtractor; warnings gets
     * one entry per failed residue check.
     */
    class InvalidResidueContext extends ParseContext {
        protected List<ImportProblem> warnings = new ArrayList<ImportProblem>();

        @Override
        public void report() throws DocumentOperationException.Canceled {
            ErrorReporter.report("<html><b>Some of the sequences have invalid residues. They will not be imported.</b></html>", warnings);
            fieldExtractor.reportPending();
        }
    }

}
