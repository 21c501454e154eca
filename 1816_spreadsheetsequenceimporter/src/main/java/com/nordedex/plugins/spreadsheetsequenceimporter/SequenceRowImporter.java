/*
 * Turns one row of data into a sequence document: subclasses build the document from the row, and
 * the shared code then checks its residues and copies extra field values onto it. convertRow hands
 * off to buildDocument, which casts its context to ResidueErrorCollector, so it must get a context
 * made by createContext. A row whose sequence has invalid residues is recorded in that collector
 * and gives null instead of a document. onFinish then passes every recorded row to one dialog and
 * finishes the field-value processor that all rows share.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

abstract class SequenceRowImporter<DefSeqDocClass extends DefaultSequenceDocument> extends RowProcessor {

    @Override
    public RowProcessor.Context createContext() {
        // Each call gives a fresh collector, so invalid residues gather per context.
        return new ResidueErrorCollector();
    }

    /**
     * One instance is shared by all rows and is finished from the collector's onFinish.
     */
    private final FieldValueRowProcessor fieldValues = new FieldValueRowProcessor();

    /**
     * May return null to skip the row, since buildDocument passes null straight through.
     */
    public abstract DefSeqDocClass createSequenceDocument(RowOfData rowOfData, RowProcessor.Context context) throws DocumentOperationException;

    /**
     * Used to validate the residues of a sequence.
     *
     * @param sequenceString string to check for invalid residues
     * @param alphabet alphabet expected for the sequence
     * @param invalidities will be modified if the sequence has invalid residues. A new object is added containing the relevant details.
     * @return true if the sequence has invalid residues, otherwise false
     */
    protected boolean hasInvalidResidues(String sequenceString, SequenceDocument.Alphabet alphabet, ResidueErrorCollector invalidities) {
        String chimericAlphabets = SequenceUtilities.containsInvalidResidues(sequenceString, alphabet, false, false);
        // A non-null result is the description that gets stored with the row number.
        if(chimericAlphabets != null) {
            // The sequence is trimmed to 20 characters before it is stored for the dialog.
            invalidities.invalidResidues.add(new InvalidityDialogs.Invalidity(invalidities.getRowNumber(), StringUtilities.trimToLength(sequenceString, 20, true), chimericAlphabets));
            return true;
        }
        return false;
    }

    public final DefSeqDocClass buildDocument(RowOfData rowOfData, RowProcessor.Context context) throws DocumentOperationException {
        // Throws ClassCastException if the context did not come from createContext.
        ResidueErrorCollector collector = (ResidueErrorCollector) context;
        DefaultSequenceDocument doc = createSequenceDocument(rowOfData, collector);
        if(doc == null) {
            return null;
        }
        // Residues are checked before any field values are copied, so a rejected row skips that
        // work.
        if(hasInvalidResidues(doc.getSequenceString(), SequenceUtilities.getAlphabet(doc), collector)) {
            return null;
        }
        @SuppressWarnings("unchecked")
        List<? extends Map.Entry<DocumentField, ?>> valueList = (List<? extends Map.Entry<DocumentField, ?>>) fieldValues.processRow(rowOfData);
        // A null result from processRow is treated as having no extra fields.
        if(valueList == null) {
            valueList = Collections.emptyList();
        }
        for (Map.Entry<DocumentField, ?> entry : valueList) {
            doc.setFieldValue(entry.getKey(), entry.getValue());
        }
        @SuppressWarnings("unchecked")
        DefSeqDocClass toReturn = (DefSeqDocClass) doc;
        return toReturn;
    }

    @Override
    public Object convertRow(RowOfData rowOfData, RowProcessor.Context context) throws DocumentOperationException {
        return buildDocument(rowOfData, context);
    }

    class ResidueErrorCollector extends RowProcessor.Context {
        protected List<InvalidityDialogs.Invalidity> invalidResidues = new ArrayList<InvalidityDialogs.Invalidity>();

        @Override
        public void onFinish() throws DocumentOperationException.Canceled {
            // The dialog gets the whole list gathered over every row, and only then is fieldValues
            // finished.
            InvalidityDialogs.showConstraintFailure("<html><b>Some of the sequences have invalid residues. They will not be imported.</b></html>", invalidResidues);
            fieldValues.finish();
        }
    }
}
