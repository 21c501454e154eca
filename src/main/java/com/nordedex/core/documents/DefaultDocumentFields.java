/*
 * Derives the built-in field values shown for plugin documents, such as modified date, size,
 * sequence length, topology, first residues, sequence counts and alignment statistics. It also
 * checks documents for structural problems. getStandardFields picks field definitions from a
 * document class alone, while getFields and getHiddenFields compute the values by testing the
 * document instance against the sequence, alignment, list and summary interfaces. getFields splits
 * its progress listener into two parts: the XML size measurement, then the alignment statistics.
 * Binning fields are appended at the end of both the definition and value lists.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.SequenceAlignmentStatistics;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.IntegerDisplayedAsBytes;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

public class DefaultDocumentFields {
    /**
     * getFields stores the measured XML size under this field, wrapped as IntegerDisplayedAsBytes
     * to match the declared value class.
     */
    public static final DocumentField DOCUMENT_SIZE = DocumentField.createCustomField("Size",
            "Size of the document in bytes",
            "document_size", IntegerDisplayedAsBytes.class, false, false);

    /**
     * A null class means the type is unknown, so every conditional field is included. For example,
     * a plain SequenceDocument class gets the modified date, size, sequence length, first residues
     * and topology, followed by the binning fields.
     */
    public static List<DocumentField> getStandardFields(Class<? extends PluginDocument> pluginClass) {
        List<DocumentField> fields = new ArrayList<DocumentField>();
        
        fields.add(PluginDocument.MODIFIED_DATE_FIELD);
        if (pluginClass == null || !SummaryDocument.class.isAssignableFrom(pluginClass)) {
            fields.add(DocumentFieldHelper.SIZE_FIELD);
        }
        // Sequence length applies to both single sequences and alignments, so either interface
        // qualifies.
        if (pluginClass == null || SequenceAlignmentDocument.class.isAssignableFrom(pluginClass)
                || SequenceDocument.class.isAssignableFrom(pluginClass)) {
            fields.add(DocumentField.SEQUENCE_LENGTH);
        }
        if(pluginClass == null || SequenceDocument.class.isAssignableFrom(pluginClass)) {
            fields.add(DocumentField.FIRST_SEQUENCE_RESIDUES);
            fields.add(DocumentField.TOPOLOGY_FIELD);
        }
        if (pluginClass == null || SequenceAlignmentDocument.class.isAssignableFrom(pluginClass)) {
            fields.add(DocumentField.SEQUENCE_COUNT);
            fields.add(DocumentField.ALIGNMENT_SIMILARITY);
            fields.add(DocumentField.ALIGNMENT_PERCENTAGE_IDENTICAL);
        }
        fields.addAll(BinningFields.getDisplayableFields(pluginClass));
        return fields;
    }

    /**
     * Get the standard hidden fields.
     *
     * @param document The document to get the hidden fields for
     * @return a list of hidden fields for this class
     */
    public static List<DocumentFieldAndValue> getHiddenFields(PluginDocument document) {
        // Counts nucleotide and amino acid sequences separately and omits any count that is zero.
        // For example, an alignment of 5 sequences whose first is nucleotide yields a single
        // NUCLEOTIDE_SEQUENCE_COUNT of 5 and no protein count.
        List<DocumentFieldAndValue> values = new ArrayList<DocumentFieldAndValue>();

        int numNucleotide = 0;
        int numAminoAcid = 0;

        if (document instanceof SequenceAlignmentDocument) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document;
            int numSequences = alignment.getNumberOfSequences();
            if (numSequences > 0) {
                // Only the first sequence is examined. All sequences in the alignment are counted
                // as its type.
                SequenceDocument sequence = alignment.getSequence(0);
                if (sequence instanceof NucleotideSequenceDocument) {
                    numNucleotide += numSequences;
                } else {
                    numAminoAcid += numSequences;
                }
            }
        }

        // A document that is both an alignment and a list adds both contributions to the same
        // counters.
        if (document instanceof SequenceListDocument) {
            // List documents may contain a mix of amino acid and nucleotide sequences
            SequenceListDocument list = (SequenceListDocument) document;
            numNucleotide += list.getNucleotideSequences().size();
            numAminoAcid += list.getAminoAcidSequences().size();
        }

        if (numNucleotide > 0) {
            values.add(new DocumentFieldAndValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT, numNucleotide));
        }

        if (numAminoAcid > 0) {
            values.add(new DocumentFieldAndValue(DocumentField.PROTEIN_SEQUENCE_COUNT, numAminoAcid));
        }

        return values;
    }

    /**
     * Builds field values in a fixed order: modified date, then size (skipped for summary
     * documents), then sequence fields, alignment fields, the list's sequence count and binning
     * values. Progress is split into two halves, with size measurement first and alignment
     * statistics second.
     */
    public static List<DocumentFieldAndValue> getFields(PluginDocument pluginDocument, int sequencePrefixLength, Element xml, ProgressListener progressListener) {
        CompositeProgressListener totalProgress = new CompositeProgressListener(progressListener, 2);
        List<DocumentFieldAndValue> fields = new ArrayList<DocumentFieldAndValue>();

        Object modifiedDateFieldObject = pluginDocument.getFieldValue(PluginDocument.MODIFIED_DATE_FIELD.getCode());
        // Checked before the cast so that a value of the wrong class gives a descriptive
        // RuntimeException naming the document, not a bare ClassCastException.
        assertValueIsCorrectType(modifiedDateFieldObject, PluginDocument.MODIFIED_DATE_FIELD, pluginDocument);
        Date modifiedDate = (Date) modifiedDateFieldObject;
        // A document that reports no modified date shows its creation date instead.
        if (modifiedDate == null) {
            modifiedDate = pluginDocument.getCreationDate();
        }
        fields.add(new DocumentFieldAndValue(PluginDocument.MODIFIED_DATE_FIELD, modifiedDate));

        if (!(pluginDocument instanceof SummaryDocument)) {
            // The size is the length of the XML as text, narrowed from long to int. A length above
            // Integer.MAX_VALUE does not fit in the int that is stored.
            int sizeOfDocument = (int)Utils.elementToStringLength(xml, totalProgress);
            fields.add(new DocumentFieldAndValue(DOCUMENT_SIZE, new IntegerDisplayedAsBytes(sizeOfDocument)));
            // Moves progress reporting to the second half for the alignment statistics. For
            // summary documents this step is skipped, so those statistics report on the first
            // half.
            totalProgress.beginNextSubtask();
        }

        if (pluginDocument instanceof SequenceDocument) {
            fields.addAll(getSequenceFields((SequenceDocument)pluginDocument, sequencePrefixLength));
        }

        if (pluginDocument instanceof SequenceAlignmentDocument) {
            // May be empty if the statistics were cancelled, in which case no alignment fields are
            // added at all.
            List<DocumentFieldAndValue> alignmentFields = getAlignmentFields((SequenceAlignmentDocument)pluginDocument, totalProgress);
            fields.addAll(alignmentFields);
        }

        // TODO No way of knowing if a SequenceList is made up of nucleotide or amino acid sequences without retrieving
        // each individual sequence we should consider splitting the NUCLEOTIDE_SEQUENCE_COUNT and
        // AMINO_ACID_SEQUENCE_COUNT fields back out of SEQUENCE_COUNT
        int sequenceCount = 0;

        if (pluginDocument instanceof SequenceListDocument) {
            SequenceListDocument list = (SequenceListDocument) pluginDocument;
            sequenceCount += list.getNucleotideSequences().size();
            sequenceCount += list.getAminoAcidSequences().size();
        }

        // A list with no sequences, or a document that is not a list, gets no SEQUENCE_COUNT from
        // this step.
        if (sequenceCount > 0) {
            fields.add(new DocumentFieldAndValue(DocumentField.SEQUENCE_COUNT, sequenceCount));
        }

        fields.addAll(BinningFields.getDisplayableFieldsAndValues(pluginDocument));

        return fields;
    }

    /**
     * SEQUENCE_COUNT is always added first. With fewer than 2 sequences, or if any sequence length
     * differs from the first, only that count is returned. For example, lengths 100, 100, 98
     * return just a count of 3.
     */
    private static List<DocumentFieldAndValue> getAlignmentFields(SequenceAlignmentDocument alignmentDocument, ProgressListener progressListener) {
        CompositeProgressListener totalProgress = new CompositeProgressListener(progressListener, 2);
        List<DocumentFieldAndValue> fields = new ArrayList<DocumentFieldAndValue>();
        List<SequenceDocument> sequences = alignmentDocument.getSequences();
        int numberOfSequences = sequences.size();
        fields.add(new DocumentFieldAndValue(DocumentField.SEQUENCE_COUNT, numberOfSequences));
        if (numberOfSequences < 2) {
            return fields;
        }
        int lengthOfFirstSequence = sequences.get(0).getSequenceLength();
        for (SequenceDocument sequence : sequences) {
            if (sequence.getSequenceLength() != lengthOfFirstSequence) {
                return fields;
            }
        }
        // The flag is true only for an alignment that is also a non-summary SequenceDocument.
        // getFields already adds SEQUENCE_LENGTH for those through getSequenceFields, so the
        // length is added here only when the flag is false.
        boolean isSummaryDocument = alignmentDocument instanceof SequenceDocument && !(alignmentDocument instanceof SummaryDocument);
        if (!isSummaryDocument) {
            fields.add(new DocumentFieldAndValue(DocumentField.SEQUENCE_LENGTH, lengthOfFirstSequence));
        }

        totalProgress.beginSubtask();
        double similarity = SequenceAlignmentStatistics.getSimilarity(alignmentDocument, totalProgress).getSimilarityFraction();
        // A cancelled calculation discards everything gathered so far, including the count and
        // length, and returns an immutable empty list.
        if(totalProgress.isCanceled()) {
            return Collections.emptyList();
        }
        // The fraction is scaled to a percentage, so a similarity of 0.875 is stored as 87.5.
        fields.add(new DocumentFieldAndValue(DocumentField.ALIGNMENT_SIMILARITY, new Percentage(100*similarity, 1)));
        
        totalProgress.beginSubtask();
        double identity = SequenceAlignmentStatistics.getFractionIdentical(alignmentDocument, totalProgress);
        if(totalProgress.isCanceled()) {
            return Collections.emptyList();
        }
        fields.add(new DocumentFieldAndValue(DocumentField.ALIGNMENT_PERCENTAGE_IDENTICAL, new Percentage(100*identity, 1)));
        return fields;
    }

    /**
     * The prefix is cut at the shorter of the sequence length and sequencePrefixLength, then
     * upper-cased. For example, "acgtac" with prefix length 4 gives "ACGT", and with prefix length
     * 10 gives "ACGTAC". A negative prefix length makes subSequence throw
     * IndexOutOfBoundsException.
     */
    private static List<DocumentFieldAndValue> getSequenceFields(SequenceDocument pluginDocument, int sequencePrefixLength) {
        List<DocumentFieldAndValue> fields = new ArrayList<DocumentFieldAndValue>();
        CharSequence sequenceString = pluginDocument.getCharSequence();
        int length = sequenceString.length();
        fields.add(new DocumentFieldAndValue(DocumentField.SEQUENCE_LENGTH, length));

        // Index 1 of the topology enumeration is used for circular sequences and index 0
        // otherwise, so the enumeration must have at least two values.
        String topologyName = DocumentField.TOPOLOGY_FIELD.getEnumerationValues()[pluginDocument.isCircular() ? 1 : 0];
        fields.add(new DocumentFieldAndValue(DocumentField.TOPOLOGY_FIELD, topologyName));


        // we copy the sequence prefix string contents to make sure we aren't hanging on
        // to a substring that is backed by a very large character array
        String firstResidues = sequenceString.subSequence(0, Math.min(length, sequencePrefixLength)).toString().toUpperCase();
        firstResidues = new String(firstResidues);
        fields.add(new DocumentFieldAndValue(DocumentField.FIRST_SEQUENCE_RESIDUES, firstResidues));
        return fields;
    }

    /**
     * Returns a String describing the first problem detected with the document, or null if no problems are detected
     * @param document the document to check
     * @return a String describing the first problem detected with the document, or null if no problems are detected
     */
    public static String confirmDocumentValid(PluginDocument document) {
        // Checks run in order: name, then single-sequence residues, then list residues (nucleotide
        // before amino acid), then alignment lengths and residues, then tree taxa. The first
        // problem found is returned, and null means every check passed.
        String problem;

        if (document.getName() == null) {
            return document.getClass().getName() + ".getName() should not the null";
        }
        if(document instanceof SequenceDocument) {
            problem = SequenceUtilities.containsInvalidResidues((SequenceDocument)document, false, true);
            if(problem != null) {
                return problem;
            }
        }
        if(document instanceof SequenceListDocument) {
            SequenceListDocument list = (SequenceListDocument) document;
            for(NucleotideSequenceDocument sequence : list.getNucleotideSequences()) {
                problem = SequenceUtilities.containsInvalidResidues(sequence, false, true);
                if(problem != null) {
                    return problem;
                }
            }
            for(AminoAcidSequenceDocument sequence : list.getAminoAcidSequences()) {
                problem = SequenceUtilities.containsInvalidResidues(sequence, false, true);
                if(problem != null) {
                    return problem;
                }
            }
        }
        if(document instanceof SequenceAlignmentDocument) {
            SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) document;
            // The value -1 marks that no sequence has been seen yet; the first sequence's length
            // becomes the reference. For lengths 50, 50, 48, the third sequence produces a message
            // citing 48 and 50.
            int baseSequenceLength = -1;
            for(SequenceDocument sequenceDocument : alignmentDocument.getSequences()) {
                int thisLength = sequenceDocument.getSequenceLength();
                if(baseSequenceLength == -1) {
                    baseSequenceLength = thisLength;
                } else {
                    if(baseSequenceLength != thisLength) {
                        return "in alignment " + alignmentDocument.getName() + ", " +
                                "sequence " + sequenceDocument.getName() + " has length " + thisLength + " which is not the same length as the first sequence " +
                                "in the alignment which has length " + baseSequenceLength;
                    }
                }
                // Residues are checked per sequence only after its length has matched, so a length
                // mismatch is reported before any residue problem in that same sequence.
                problem = SequenceUtilities.containsInvalidResidues(sequenceDocument, true, true);
                if(problem != null) {
                    return "in alignment " + alignmentDocument.getName() + ", " +
                            "sequence " + sequenceDocument.getName() + ": " + problem;
                }
            }
        }
        if (document instanceof SameTaxaTreesDocument) {
            SameTaxaTreesDocument treesDocument = (SameTaxaTreesDocument) document;
            try {
                // A failed taxa check is signalled by IllegalArgumentException, whose message is
                // folded into the returned problem text rather than thrown on.
                jebl.evolution.trees.Utils.assertAllTreesHaveTheSameTaxa(treesDocument.getTrees());
            } catch (IllegalArgumentException e) {
                return "in document " + document.getName() + ", " + e.getMessage();
            }
        }
        return null;
    }

    /**
     * Check that the specified value is compatible with the specified document field
     *
     * @param value the value to be set for the field
     * @param field the DocumentField to be set
     * @param document Used in error message to state which document the field was be set for
     */
    public static void assertValueIsCorrectType(Object value, DocumentField field, PluginDocument document) {
        // A null value always passes. Any value whose class is the field's value type or a
        // subclass of it also passes. A String given for a Date field throws a RuntimeException
        // listing the document's name, URN, the field and both classes.
        if (value != null && !field.getValueType().isAssignableFrom(value.getClass())) {
            String text = "An invalid document has been created:\n" +
                    "Name: " + document.getName() + "\n" +
                    "URN: " + document.getURN() + "\n" +
                    "\n" +
                    "Details: " +
                    "Field: " + field + "\n" +
                    "Expected value class: " + field.getValueType().getName() + "\n" +
                    "Actual value class: " + value.getClass().getName();
            throw new RuntimeException(text);
        }
    }
}
