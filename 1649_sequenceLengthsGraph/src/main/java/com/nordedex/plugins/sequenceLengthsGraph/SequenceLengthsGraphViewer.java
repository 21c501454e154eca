/*
 * Tallies how many sequences and how many documents have each length across the selected
 * documents, shows them in a SequenceLengthsComponent and offers an extract action built on the
 * same counts. The constructor does all counting up front into hash maps and copies them into
 * sorted TreeMaps at the end. Sequence lists and alignments use a precomputed length summary when
 * they provide one, and otherwise walk every sequence. Two tallies are kept because an alignment
 * counts once as a document, at its alignment length, while each of its reads goes into the
 * sequence tally. Lists and single sequences put the same entries into both tallies.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.documents.sequence.ValueAndFrequencyDistribution;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class SequenceLengthsGraphViewer extends DocumentViewer {

    /**
     * Map from length to number of individual sequences; it is also handed to the extract action
     * as the range for its options.
     */
    private final TreeMap<Integer, Integer> sequenceLengthCounts;
    /**
     * Map from length to number of documents, where each sequence in a list counts as its own
     * document.
     */
    private final TreeMap<Integer, Integer> documentLengthCounts;

    private final SequenceDocument.Alphabet alphabet;
    /**
     * Set when any input is an alignment, and passed on to the component.
     */
    boolean containsAlignment = false;

    int sequenceCount = 0;
    int documentCount = 0;
    private final AnnotatedPluginDocument[] documents;

    /**
     * The sequence length counts included in the output
     *
     * @return a Map of sequence lengths to the number of sequences in the input for which each length pertains
     */
    public TreeMap<Integer, Integer> getSequenceLengthCounts() {
        return sequenceLengthCounts;
    }

    /**
     * The document length counts included in the output
     *
     * @return a Map of lengths to the number of documents (or sequences within lists) of that length
     */
    public TreeMap<Integer, Integer> getDocumentLengthCounts() {
        return documentLengthCounts;
    }

    public SequenceLengthsGraphViewer(SequenceDocument.Alphabet alphabet, AnnotatedPluginDocument[] documents) {
        this.alphabet = alphabet;
        this.documents = documents;

        HashMap<Integer, Integer> sequenceLengthCountMap = new HashMap<Integer, Integer>();
        HashMap<Integer, Integer> documentLengthCountMap = new HashMap<Integer, Integer>();

        for (AnnotatedPluginDocument doc : documents) {
            if (DocumentType.isSequenceList(doc)) {
                SequenceListDocument list = (SequenceListDocument)doc.getDocumentOrCrash();
                List<? extends SequenceDocument> sequences;
                // Only nucleotide and protein lists are handled; any other alphabet throws.
                switch(alphabet) {
                    default: throw new RuntimeException("Unknown type of SequenceListDocument");
                    case NUCLEOTIDE:
                        sequences = list.getNucleotideSequences();
                        break;
                    case PROTEIN:
                        sequences = list.getAminoAcidSequences();
                        break;
                }
                SequenceListSummary summary = null;
                // The summary is used only when the sequence list implements
                // SequenceListSummary.Provider and returns a non-null summary.
                if(sequences instanceof SequenceListSummary.Provider) {
                    summary = ((SequenceListSummary.Provider) sequences).getSummary();
                }
                if(summary != null) {
                    sequenceCount += countSummary(sequenceLengthCountMap, summary);
                    documentCount += countSummary(documentLengthCountMap, summary);
                } else {
                    for (SequenceDocument sequence : sequences) {
                        int length = sequence.getSequenceLength();
                        addCount(sequenceLengthCountMap, length, 1);
                        addCount(documentLengthCountMap, length, 1);
                        sequenceCount++;
                        documentCount++;
                    }
                }
            } else if (DocumentType.isAlignment(doc)) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)doc.getDocumentOrCrash();
                // Only contigs are expected here, a check that runs only when assertions are
                // enabled.
                assert(alignment.isContig());
                containsAlignment = true;
                
                SequenceListSummary summary = null;
                if(alignment instanceof SequenceListSummary.Provider) {
                    summary = ((SequenceListSummary.Provider)alignment).getSummary();
                }
                if(summary != null) {
                    // Only the sequence tally uses the summary; the document tally is added after
                    // this branch.
                    sequenceCount += countSummary(sequenceLengthCountMap, summary);
                }
                else {
                    int contigSequenceIndex = alignment.getContigReferenceSequenceIndex();
                    List<SequenceDocument> sequences = alignment.getSequences();
                    for (int i = 0; i < sequences.size(); i++) {
                        // The reference sequence is skipped so that only reads are counted.
                        if (i == contigSequenceIndex) {
                            continue;
                        }
                        SequenceDocument sequence = sequences.get(i);
                        assert(SequenceUtilities.getSequenceType(sequence) == SequenceUtilities.getSequenceType(alphabet));
                        SequenceCharSequence chars = sequence.getCharSequence();
                        // Length excludes gaps: a 10-character aligned read with 3 '-' counts as
                        // length 7.
                        int length = chars.length() - chars.count('-');
                        addCount(sequenceLengthCountMap, length, 1);
                        sequenceCount++;
                    }
                }
                // The document tally records the alignment once, at the value of its sequence
                // length field.
                int alignmentLength = (Integer) doc.getFieldValue(DocumentField.SEQUENCE_LENGTH.getCode());
                addCount(documentLengthCountMap, alignmentLength, 1);
                documentCount++;
            } else {
                // Any other document is treated as a single sequence whose length comes from its
                // sequence length field.
                int length = (Integer) doc.getFieldValue(DocumentField.SEQUENCE_LENGTH.getCode());
                addCount(sequenceLengthCountMap, length, 1);
                addCount(documentLengthCountMap, length, 1);
                sequenceCount++;
                documentCount++;
            }
        }
        // Copying into TreeMaps sorts the counts by length, which the extract options rely on for
        // their first and last keys.
        this.sequenceLengthCounts = new TreeMap<Integer, Integer>(sequenceLengthCountMap);
        this.documentLengthCounts = new TreeMap<Integer, Integer>(documentLengthCountMap);
    }

    /**
     * Adds each length with its frequency from the gap-excluding length distribution. For example,
     * 3 values of 100 and 2 of 150 add 3 at 100 and 2 at 150. Returns the distribution's number of
     * values.
     */
    private static int countSummary(HashMap<Integer, Integer> countMap, SequenceListSummary summary) {
        for(ValueAndFrequencyDistribution.ValueAndFrequency valueAndFrequency : summary.getSequenceLengthsExcludingGaps().getValues()) {
            addCount(countMap, (int)valueAndFrequency.getValue(), (int)valueAndFrequency.getFrequency());
        }
        return (int)summary.getSequenceLengthsExcludingGaps().getNumberOfValues();
    }

    /**
     * Adds to an existing count or starts from zero: adding 1 at length 120 twice leaves 120
     * mapped to 2.
     */
    private static void addCount(AbstractMap<Integer, Integer> countMap, int length, int addition) {
        Integer total = countMap.get(length);
        if (total == null) {
            total = 0;
        }
        countMap.put(length, total + addition);
    }

    /**
     * Each call builds a new component from the counts computed in the constructor.
     */
    public JPanel createComponent() {
        return new SequenceLengthsComponent(alphabet, containsAlignment, sequenceCount, getSequenceLengthCounts(), documentCount, getDocumentLengthCounts());
    }

    @Override
    public ActionProvider getActionProvider() {
        return new ActionProvider() {
            public List<GeneiousAction> getOtherActions() {
                List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
                // The extract action gets the same documents, alphabet and sequence tally that the
                // graph shows.
                actions.add(new SequenceLengthsExtractAction(documents, alphabet, getSequenceLengthCounts()));
                return actions;
            }
        };
    }

    public JComponent getComponent() {
        return createComponent();
    }
}
