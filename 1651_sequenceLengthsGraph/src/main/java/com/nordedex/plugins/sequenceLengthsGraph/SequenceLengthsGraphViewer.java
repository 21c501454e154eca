/*
 * Counts how many of the selected sequences have each length and shows those counts as a bar
 * graph. The constructor walks the documents. Sequence lists and contig alignments add either a
 * precomputed length summary or the length of each of their sequences. Any other document adds one
 * sequence using its "sequence_length" field. Counts are gathered in a HashMap, then copied into a
 * TreeMap so lengths are in ascending order for the graph. sequenceCount tracks the total shown in
 * the title. getComponent builds a new panel from these counts on each call.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.components.ContiguousBarGraphPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.documents.sequence.ValueAndFrequencyDistribution;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.Color;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class SequenceLengthsGraphViewer extends DocumentViewer {

    SequenceDocument.Alphabet alphabet;
    /**
     * Maps each sequence length to the number of sequences with that length, ordered by length.
     */
    TreeMap<Integer, Integer> lengthCounts;
    /**
     * Total of all counts added, used in the panel title.
     */
    int sequenceCount = 0;

    public SequenceLengthsGraphViewer(SequenceDocument.Alphabet alphabet, AnnotatedPluginDocument[] seqs) {
        this.alphabet = alphabet;

        HashMap<Integer, Integer> lengthCountsHashMap = new HashMap<Integer, Integer>();
        for (AnnotatedPluginDocument doc : seqs) {
            if (DocumentType.isSequenceList(doc)) {
                SequenceListDocument sequenceList = (SequenceListDocument) doc.getDocumentOrCrash();
                List<? extends SequenceDocument> sequences;
                // The viewer's alphabet decides whether the list's nucleotide or protein sequences
                // are counted; any other alphabet throws.
                switch (alphabet) {
                    case NUCLEOTIDE:
                        sequences = sequenceList.getNucleotideSequences();
                        break;
                    case PROTEIN:
                        sequences = sequenceList.getAminoAcidSequences();
                        break;
                    default:
                        throw new RuntimeException("Unknown type of SequenceListDocument");
                }

                // When the list supplies a summary, its length distribution is used instead of
                // visiting each sequence.
                if(sequences instanceof SequenceListSummary.Provider) {
                    SequenceListSummary summary = ((SequenceListSummary.Provider)sequences).getSummary();
                    addSummary(lengthCountsHashMap, summary);
                } else {
                    for (SequenceDocument sequence : sequences) {
                        addLength(lengthCountsHashMap, sequence.getSequenceLength(), 1);
                        ++sequenceCount;
                    }
                }
            } else if (DocumentType.isAlignment(doc)) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) doc.getDocumentOrCrash();
                SequenceListSummary summary = null;
                if(alignment instanceof SequenceListSummary.Provider) {
                    summary = ((SequenceListSummary.Provider) alignment).getSummary();
                }
                // Only checked when assertions are enabled; the code below treats the alignment as
                // a contig.
                assert alignment.isContig();
                if(summary != null) {
                    addSummary(lengthCountsHashMap, summary);
                } else {
                    // The contig's reference sequence is skipped, so only the other sequences are
                    // counted.
                    int refSeq = alignment.getContigReferenceSequenceIndex();
                    List<SequenceDocument> sequences = alignment.getSequences();
                    for (int i = 0; i < sequences.size(); i++) {
                        if (i == refSeq) {
                            continue;
                        }
                        SequenceDocument sequence = sequences.get(i);
                        assert SequenceUtilities.getSequenceType(sequence) == SequenceUtilities.getSequenceType(alphabet);
                        SequenceCharSequence chars = sequence.getCharSequence();
                        // Gaps do not count toward length: a row of 10 characters with 3 '-'
                        // counts as length 7.
                        addLength(lengthCountsHashMap, chars.length() - chars.count('-'), 1);
                        ++sequenceCount;
                    }
                }
                
            } else {
                // The document counts as one sequence whose length is read from its
                // "sequence_length" field.
                addLength(lengthCountsHashMap, (Integer) doc.getFieldValue("sequence_length"), 1);
                ++sequenceCount;
            }
        }
        // Copying into a TreeMap sorts the lengths, e.g. {250=1, 100=4} becomes {100=4, 250=1}.
        lengthCounts = new TreeMap<Integer, Integer>(lengthCountsHashMap);
    }

    private void addSummary(HashMap<Integer, Integer> lengthCountsHashMap, SequenceListSummary summary) {
        // The summary's number of values is added as the sequence total, cast to int, and its
        // gap-excluding length distribution supplies each length with its frequency.
        sequenceCount += (int) summary.getSequenceLengthsExcludingGaps().getNumberOfValues();
        for (ValueAndFrequencyDistribution.ValueAndFrequency valueAndFrequency : summary.getSequenceLengthsExcludingGaps().getValues()) {
            addLength(lengthCountsHashMap, (int) valueAndFrequency.getValue(), (int) valueAndFrequency.getFrequency());
        }
    }

    /**
     * Adds numberOfSequences to the count for sequenceLength; an absent length starts at 0. For
     * example, {100=2} with (100, 3) becomes {100=5}, and (120, 1) adds 120=1.
     */
    private void addLength(AbstractMap<Integer, Integer> lengthCountsHashMap, int sequenceLength, int numberOfSequences) {
        Integer lengthCount = lengthCountsHashMap.get(sequenceLength);
        if (lengthCount == null) {
            lengthCount = 0;
        }
        lengthCountsHashMap.put(sequenceLength, lengthCount + numberOfSequences);
    }

    public JPanel createPanel() {
        // The enum name is lower-cased and then capitalised, so NUCLEOTIDE gives "Nucleotide" in
        // the title.
        final String typeName = alphabet.toString().toLowerCase();
        String capTypeName = Character.toUpperCase(typeName.charAt(0)) + typeName.substring(1);
        // With sequenceCount 1234, the title reads "Sequence Lengths for " plus the formatted
        // count, then " Nucleotide Sequences".
        String formattedCount = StringUtilities.commaFormat(sequenceCount);
        String title = "Sequence Lengths for " + formattedCount + " " + capTypeName + " Sequences";
        ContiguousBarGraphPanel newBarGraphPanel =
                new ContiguousBarGraphPanel(
                        lengthCounts,
                        title,
                        "Sequence Length",
                        "Number of Sequences");
        // Nucleotide bars are orange and protein bars are blue, each with a darker outline; any
        // other alphabet keeps the panel's default colours.
        switch (alphabet) {
            case NUCLEOTIDE:
                newBarGraphPanel.barFillColor = new Color(255, 127, 63);  //orange
                newBarGraphPanel.barOutlineColor = new Color(127, 63, 31);
                break;
            case PROTEIN:
                newBarGraphPanel.barFillColor = new Color(63, 127, 255);  //blue
                newBarGraphPanel.barOutlineColor = new Color(31, 63, 127);
                break;
            default:
                break;
        }
        return newBarGraphPanel;
    }

    @Override
    public JComponent getComponent() {
        // Each call builds a new panel from the counts taken in the constructor.
        return createPanel();
    }

}
