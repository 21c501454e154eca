/*
 * Combines several sequence alignments as consecutive partitions into one alignment. Rows from all
 * alignments are grouped by name once a trailing " extraction" suffix is removed. For each name,
 * its row from every alignment is joined in alignment order, and any missing partition is filled
 * with a gap-only sequence of that partition's length. A DocumentCollection holds the referenced
 * alignments and supplies the name, URN, creation date and XML. initialise must run before
 * getSequences, because it sets the partition lengths and the protein flag; the joined rows are
 * cached after the first call.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentCollection;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

public class ConcatenationSequenceAlignment extends SequenceAlignmentDocument {

    /**
     * Length of each partition, in the order of getSequenceAlignments, taken from the first row of
     * each alignment.
     */
    private int[] lengths;

    private static final String KEY_NAME = "name";

    /**
     * Set when the first row of any alignment is an amino acid sequence.
     */
    private boolean isProtein = false;

    private List<SequenceDocument> sequences;

    /**
     * Owns the references and the name field; getFieldValue, getURN, getCreationDate and toXML all
     * delegate here.
     */
    private DocumentCollection collection;

    public List<DocumentField> getDisplayableFields() {
        return new ArrayList<DocumentField>();
    }

    /**
     * Counts every reference, including ones whose document is not loaded.
     */
    public String getDescription() {
        return "Concatenation of " + collection.getReferencedDocuments().size() + " sequence alignments";
    }

    /**
     * Leaves collection null until fromXML runs.
     */
    public ConcatenationSequenceAlignment() {
    }

    ConcatenationSequenceAlignment(AnnotatedPluginDocument[] sequenceAlignments) {
        collection = new DocumentCollection();
        String name = DocumentUtilities.getUniqueNameForDocument("Concatenated sequence alignments");
        collection.setFieldValue(KEY_NAME, name);
        for(AnnotatedPluginDocument seqAlignment : sequenceAlignments) {
            collection.addReferencedDocument(seqAlignment);
        }
        // Must follow the loop, because initialise reads the references just added.
        initialise();
    }

    @Override
    public void fromXML(Element rootElement) throws XMLSerializationException {
        collection = new DocumentCollection();
        // Restores the collection from the same XML that toXML returns, then recomputes the
        // lengths.
        collection.fromXML(rootElement);
        initialise();
    }

    /**
     * Keeps reference order and skips references that are unloaded or are not alignments.
     */
    private SequenceAlignmentDocument[] getSequenceAlignments() {
        List<SequenceAlignmentDocument> seqAlignments = new ArrayList<SequenceAlignmentDocument>();
        for (AnnotatedPluginDocument doc : collection.getReferencedDocuments()) {
            PluginDocument docSeqAlign = doc.getDocumentOrNull();
            if (docSeqAlign instanceof SequenceAlignmentDocument) {
                seqAlignments.add((SequenceAlignmentDocument) docSeqAlign);
            }
        }
        return seqAlignments.toArray(new SequenceAlignmentDocument[seqAlignments.size()]);
    }

    @Override
    public SequenceDocument getSequence(int index) {
        return getSequences().get(index);
    }

    @Override
    public int getNumberOfSequences() {
        return getSequences().size();
    }

    private static final String EXTRACTION = " extraction";
    /**
     * Examples: "A extraction" gives "A", "A extraction 2" gives "A", while "A extraction2", "A
     * extraction 2b" and "A extraction " stay unchanged. Only the last occurrence is considered.
     */
    static String getNameWithoutExtraction(String name) {
        if (name.contains(EXTRACTION)) {
            // Remove the text " extraction" and any numbers following it at the end of the string

            int index = name.lastIndexOf(EXTRACTION);

            // Checked first because the remainder after the suffix would be empty.
            if(name.endsWith(EXTRACTION)) {
                return name.substring(0, index);
            }

            String stringAfterExtraction = name.substring(index + EXTRACTION.length());

            if(!stringAfterExtraction.startsWith(" ")) {
                return name;
            }

            try {
                // The parsed value is discarded; the call only tests whether the rest is an int. A
                // sign is accepted, and a number too large for int leaves the name unchanged.
                Integer.parseInt(stringAfterExtraction.substring(1));
                return name.substring(0, index);
            } catch (NumberFormatException e) {
                return name;
            }
        }
        return name;
    }

    @Override
    public List<SequenceDocument> getSequences() {
        if (sequences != null) {
            return sequences;
        }
        // LinkedHashSet keeps first-seen order and drops repeats, so each base name yields exactly
        // one row.
        Set<String> sequenceNames = new LinkedHashSet<String>();
        SequenceAlignmentDocument[] seqAlignments = getSequenceAlignments();
        for (SequenceAlignmentDocument seqAlignment : seqAlignments) {
            List<SequenceDocument> sequences = seqAlignment.getSequences();
            for (SequenceDocument sequence : sequences) {
                String name = getNameWithoutExtraction(sequence.getName());
                sequenceNames.add(name);
            }
        }

        List<SequenceDocument> concatenatedSequenceDocuments = new ArrayList<SequenceDocument>();

        for (String sequenceName : sequenceNames) {
            SequenceDocument[] sequencesToConcatenate = new SequenceDocument[seqAlignments.length];

            boolean allNucleotideGraph = false;

            for (int partitionIndex = 0; partitionIndex < seqAlignments.length; partitionIndex++) {
                SequenceAlignmentDocument alignment = seqAlignments[partitionIndex];
                SequenceDocument sequenceFromAlignment = null;
                int length = lengths[partitionIndex];
                // If several rows in one alignment share the base name, the last one wins.
                // allNucleotideGraph is overwritten on each match, so its final value comes from
                // the last alignment containing the name.
                for (int sequenceIndex = 0; sequenceIndex < alignment.getSequences().size(); sequenceIndex++) {
                    SequenceDocument sequence = alignment.getSequence(sequenceIndex);
                    if (sequenceName.equals(getNameWithoutExtraction(sequence.getName()))) {
                        sequenceFromAlignment = sequence;
                        allNucleotideGraph = allNucleotideGraphSequences(seqAlignments, sequenceIndex);
                    }
                }

                // A gap-only sequence of the partition's length keeps later partitions at their
                // offsets; its type follows isProtein.
                if (sequenceFromAlignment == null) {
                    sequenceFromAlignment = isProtein ? SequenceOfGaps.getAminoAcidInstance(length, "", "") : SequenceOfGaps.getNucleotideInstance(length, "", "");
                }

                sequencesToConcatenate[partitionIndex] = sequenceFromAlignment;
            }

            // Protein takes precedence, then graph sequences, then plain nucleotides.
            ConcatenationSequence concatenatedSequence;
            if (isProtein) {
                concatenatedSequence = com.nordedex.plugins.sequenceConcatenation.ConcatenationAminoAcidSequence.forAlignment(sequencesToConcatenate, sequenceName, sequenceName);
            } else if (allNucleotideGraph) {
                concatenatedSequence = ConcatenationNucleotideGraphSequence.forAlignment(sequencesToConcatenate, sequenceName, sequenceName);
            } else {
                concatenatedSequence = com.nordedex.plugins.sequenceConcatenation.ConcatenationNucleotideSequence.forAlignment(sequencesToConcatenate, sequenceName, sequenceName);
            }
            concatenatedSequenceDocuments.add(concatenatedSequence);
        }

        // Later calls return this same list, so it does not change if the underlying alignments
        // change afterwards.
        sequences = concatenatedSequenceDocuments;
        return concatenatedSequenceDocuments;
    }

    /**
     * Compares by row position, not by name: alignments with no row at seqIndex are ignored. For
     * example, with 5 and 3 rows and seqIndex 4, only the first alignment is checked.
     */
    private static boolean allNucleotideGraphSequences(SequenceAlignmentDocument[] alignments, int seqIndex){
        for(SequenceAlignmentDocument alignment : alignments){
            if(alignment.getSequences().size() > seqIndex && !(alignment.getSequence(seqIndex) instanceof NucleotideGraphSequenceDocument)){
                return false;
            }
        }
        return true;
    }

    /**
     * Each alignment needs at least one row, otherwise get(0) throws.
     */
    private void initialise() {
        SequenceAlignmentDocument[] seqAlignments = getSequenceAlignments();
        int[] starts = new int[seqAlignments.length];
        lengths = new int[seqAlignments.length];
        int start = 0;

        isProtein = false;
        for (int i = 0; i < seqAlignments.length; i++) {
            starts[i] = start;
            SequenceDocument seq = seqAlignments[i].getSequences().get(0); //take the first sequence as an example of all sequences
            if (seq instanceof AminoAcidSequenceDocument) {
                isProtein = true;
            }
            lengths[i] = seq.getSequenceLength();
            start += lengths[i];
        }
    }

    /**
     * Reads the name through getFieldValue, which delegates to collection, where the constructor
     * stored it.
     */
    public String getName() {
        return (String) getFieldValue(KEY_NAME);
    }

    public String getSequenceString() {
        StringBuilder buff = new StringBuilder();
        for(SequenceDocument sequence : getSequences()) {
            buff.append(sequence.getSequenceString());
        }
        return buff.toString();
    }

    public Date getCreationDate() {
        return collection.getCreationDate();
    }

    @Override
    public Object getFieldValue(String fieldCode) {
        return collection.getFieldValue(fieldCode);
    }

    @Override
    public URN getURN() {
        return collection.getURN();
    }

    @Override
    public Element toXML() {
        return collection.toXML();
    }
}
