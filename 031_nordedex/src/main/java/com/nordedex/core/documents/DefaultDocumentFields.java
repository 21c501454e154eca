/*
 * Defines the built-in document fields and computes their values for one document.
 * getStandardFields picks field definitions from a document class. getFields builds field-value
 * pairs for an instance and hands the sequence and alignment parts to the private helpers. Both
 * apply the same three type tests, so the same categories of field appear, though not always in
 * the same order or number. A class that is both a sequence and an alignment gets the sequence
 * length field twice. Summary documents get no size field.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.SequenceAlignmentStatistics;
import com.nordedex.geneious.common.SequenceUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.utilities.IntegerDisplayedAsBytes;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class DefaultDocumentFields {
    public static final String KEY_DOCUMENT_SIZE = "document_size";
    public static final String KEY_SEQUENCE_LENGTH = "sequence_length";
    public static final String KEY_SEQUENCE_RESIDUES = "sequence_residues";
    private static final String KEY_DESCRIPTION = "description";
    public static final String KEY_PERCENTAGE_SIMILARITY = "percentage_similarity";
    public static final String KEY_PERCENTAGE_IDENTICAL = "percentage_identical";

    /**
     * Holds the length of the document's serialized XML, as computed in getFields.
     */
    private static DocumentField SIZE_FIELD = DocumentField.createCustomField("Size", "Size of the document", KEY_DOCUMENT_SIZE, IntegerDisplayedAsBytes.class);
    private static DocumentField SEQUENCE_LENGTH_FIELD = DocumentField.createIntegerField("Sequence Length", "Residue length of the sequence", KEY_SEQUENCE_LENGTH);
    /**
     * Holds at most residuesLimit leading residues, upper-cased, as built in getSequenceFields.
     */
    private static DocumentField SEQUENCE_RESIDUES_FIELD = DocumentField.createStringField("First Residues", "Sequence Residues", KEY_SEQUENCE_RESIDUES);
    private static DocumentField SEQUENCE_DESCRIPTION_FIELD = DocumentField.createStringField("Description", "A description of the sequence", KEY_DESCRIPTION, true, true);
    /**
     * When a document has no value under this field's code, getFields uses the creation date
     * instead.
     */
    public static DocumentField MODIFIED_DATE_FIELD = new DocumentField("Modified", "The date this document was last modified", "modified_date", Date.class, true, true);
    //alignment fields
    private static DocumentField ALIGNMENT_SEQUENCE_COUNT_FIELD = DocumentField.createIntegerField("# Sequences", "The number of sequences in the alignment", "number_of_sequences");
    /**
     * Values are built in getAlignmentFields from the statistic multiplied by 100.
     */
    private static DocumentField ALIGNMENT_SIMILARITY_FIELD = DocumentField.createCustomField("%Similarity", "The percentage of pairwise residues that are identical including gap versus non-gap residues, but excluding gap versus gap residues.", KEY_PERCENTAGE_SIMILARITY, Percentage.class);
    private static DocumentField ALIGNMENT_PERCENTAGE_IDENTICAL_FIELD = DocumentField.createCustomField("%Identical", "The percentage of identical residues", KEY_PERCENTAGE_IDENTICAL, Percentage.class);

    /**
     * Uses isAssignableFrom, so subclasses and implementors of the tested types get the same
     * fields; the modified date always comes first.
     */
    public static List getStandardFields(Class documentClass) {
        List fields = new ArrayList();
        fields.add(MODIFIED_DATE_FIELD);
        if (!SummaryDocument.class.isAssignableFrom(documentClass)) {
            fields.add(SIZE_FIELD);
        }
        if (SequenceDocument.class.isAssignableFrom(documentClass)) {
            fields.add(SEQUENCE_LENGTH_FIELD);
            fields.add(SEQUENCE_RESIDUES_FIELD);
            fields.add(SEQUENCE_DESCRIPTION_FIELD);

        }
        if (SequenceAlignmentDocument.class.isAssignableFrom(documentClass)) {
            fields.add(SEQUENCE_LENGTH_FIELD);
            fields.add(ALIGNMENT_SEQUENCE_COUNT_FIELD);
            fields.add(ALIGNMENT_SIMILARITY_FIELD);
            fields.add(ALIGNMENT_PERCENTAGE_IDENTICAL_FIELD);
        }
        return fields;
    }

    public static List getFields(PluginDocument document, int residuesLimit, Element documentXml) {
        List fields = new ArrayList();
        // The cast assumes that any value stored under modified_date is a Date.
        Date modifiedDate = (Date) document.getFieldValue("modified_date");
        if (modifiedDate == null) {
            modifiedDate = document.creationDate();
        }
        fields.add(new DocumentFieldAndValue(MODIFIED_DATE_FIELD, modifiedDate));
        if (!(document instanceof SummaryDocument)) {
            // Size is the length of the XML element passed in, cast to int.
            int size = (int) Utils.elementToStringLength(documentXml);
            fields.add(new DocumentFieldAndValue(SIZE_FIELD, new IntegerDisplayedAsBytes(size)));
        }
        if (document instanceof SequenceDocument) {
            SequenceDocument sequenceDocument = (SequenceDocument) document;
            fields.addAll(getSequenceFields(sequenceDocument, residuesLimit));
        }
        if (document instanceof SequenceAlignmentDocument) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document;
            fields.addAll(getAlignmentFields(alignment));
        }
        return fields;
    }

    /**
     * The count field is always added. The remaining fields need at least two sequences whose
     * strings all have the same length; otherwise only the count is returned. For example, three
     * sequences of lengths 50, 50 and 48 give only the count field.
     */
    private static List getAlignmentFields(SequenceAlignmentDocument sequenceAlignmentDocument) {
        List result = new ArrayList();
        final List<SequenceDocument> sequences = sequenceAlignmentDocument.getSequences();
        int size = sequences.size();
        result.add(new DocumentFieldAndValue(ALIGNMENT_SEQUENCE_COUNT_FIELD, size));
        if (size < 2) {
            return result;
        }
        // The loop also compares the first sequence with itself, which always matches.
        int length = sequences.get(0).getSequenceString().length();
        for (SequenceDocument sequence : sequences) {
            if (sequence.getSequenceString().length() != length) {
                return result;
            }
        }
        result.add(new DocumentFieldAndValue(SEQUENCE_LENGTH_FIELD, length));
        double similarity = SequenceAlignmentStatistics.getPercentageSimilarity(sequences);
        // The statistic is multiplied by 100, so a returned 0.875 is shown as 87.5.
        result.add(new DocumentFieldAndValue(ALIGNMENT_SIMILARITY_FIELD, new Percentage(similarity * 100, 1)));
        double percentageIdentical = SequenceAlignmentStatistics.getPercentageIdentical(sequences);
        result.add(new DocumentFieldAndValue(ALIGNMENT_PERCENTAGE_IDENTICAL_FIELD, new Percentage(percentageIdentical * 100, 1)));
        return result;
    }

    private static List getSequenceFields(SequenceDocument sequenceDocument, int residuesLimit) {
        List result = new ArrayList();
        CharSequence sequence = SequenceUtilities.getSequenceCharacters(sequenceDocument);
        int sequenceLength = sequence.length();
        DocumentFieldAndValue sequenceLengthField = new DocumentFieldAndValue(SEQUENCE_LENGTH_FIELD, sequenceLength);
        result.add(sequenceLengthField);

        // Takes at most residuesLimit characters. A 500-residue sequence with a limit of 50 gives
        // its first 50 residues in upper case; a limit above the length takes the whole sequence.
        // A negative limit makes subSequence throw.
        String residues = sequence.subSequence(0, Math.min(sequenceLength, residuesLimit)).toString().toUpperCase();
        residues = new String(residues); //copy into a standalone string
        DocumentFieldAndValue sequenceResiduesField = new DocumentFieldAndValue(SEQUENCE_RESIDUES_FIELD, residues);
        result.add(sequenceResiduesField);
        DocumentFieldAndValue sequenceDescriptionField = new DocumentFieldAndValue(SEQUENCE_DESCRIPTION_FIELD, sequenceDocument.getDescription());
        result.add(sequenceDescriptionField);
        return result;
    }
}
