package com.nordedex.plugins.proteinStatistics;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

/**
 * Base for per-residue statistics: sums getResidueValue over the selected residues, applies
 * adjustTotal per sequence and averages per interval.
 */
abstract class StatisticsCalculator {
    private String label;
    private SequenceDocument.Alphabet alphabet;

    StatisticsCalculator(String label, SequenceDocument.Alphabet alphabet) {
        this.label = label;
        this.alphabet = alphabet;
    }

    Double calculateAverage(SequenceGraph.SequencePropertyRetriever retriever, SequenceSelection sequenceSelection, boolean complementary, ProgressListener progressListener) throws DocumentOperationException {
        if(retriever.getAlphabet() != alphabet)
            throw new IllegalArgumentException(label+" can only be calculated for "+alphabet);

        double total = 0;
        for(SequenceSelection.SelectionInterval interval : sequenceSelection.getIntervals(false)) {
            int sequencesInInterval = interval.getSequencesRange().getLength();
            // Any size limit or cancel is thrown as DocumentOperationException, which
            // getStatisticSections turns into no section at all.
            if(sequencesInInterval > 1000) {
                throw new DocumentOperationException("For performance reasons, disable calculations on lots of sequences.");
            }
            for (Integer index : interval.getSequencesRange()) {
                double sequenceAverage = 0;

                if (progressListener.isCanceled())
                    throw new DocumentOperationException.Canceled();

                // Index -1 is treated as the consensus row, checked before getSequenceCharSequence
                // is called.
                if(index==-1 && retriever.getMaximumSequenceLength() > 100000) {
                    throw new DocumentOperationException("Prevent hangs from big consensus sequences that are still being calculated.");
                }

                CharSequence sequence = retriever.getSequenceCharSequence(index);
                Interval residueInterval = interval.getResidueInterval();
                if(residueInterval.getLength() > 10000) {
                    throw new DocumentOperationException("For performance reasons, disable on big sequences.");
                }

                // RNA detection samples up to 10000 residues and applies to the whole sequence,
                // not just the selection.
                boolean isRna = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE && SequenceUtilities.isPredominantlyRna(sequence, 10000);
                for(int i = residueInterval.getMin(); i < residueInterval.getMaxExclusive(); i++) {
                    if (progressListener.isCanceled())
                        throw new DocumentOperationException.Canceled();

                    if(i >= sequence.length())
                        break; //the sequence may be shorter than the residue interval
                    char ch = sequence.charAt(i);
                    State state = alphabet == SequenceDocument.Alphabet.PROTEIN ? AminoAcids.getState(ch) :
                            (complementary ? Nucleotides.getComplementaryState(Nucleotides.getState(ch)) : Nucleotides.getState(ch));
                    sequenceAverage += getResidueValue(state, ch, isRna);
                }
                // adjustTotal must see the whole sequence sum, e.g. so the extinction coefficient
                // cysteine pairing and the molecular weight water are applied once per sequence.
                total += (adjustTotal(sequenceAverage))/sequencesInInterval;
            }
        }
        return total;
    }

    /**
     * Returns the value to add to the sequence average for the given state for this calculation.
     *
     * @param state The state to get the value for
     * @param ch The character for sub-classes where character has extra information over state e.g. rna/dna
     * @param predominantlyRna true if most of the sequence is rna. For DNA sequence overlapping features, you might not
     * know this or even if the <b>feature</b> is rna. You just need to know if the sequence is majority rna.
     * @return value to add to the sequence average
     */
    abstract double getResidueValue(State state, char ch, boolean predominantlyRna);

    /**
     * Called on sequence average to adjust for calculations like molecular weight having to add water.
     *
     * @param sequenceTotal The total for the sequence to adjust
     * @return the sequenceTotal adjusted
     */
    abstract double adjustTotal(double sequenceTotal);

    /**
     * Called on the statistics label to format the value as a nice string.
     *
     * @param e1 The value calculated for the sequence
     * @param e2 The value calculated for the complementary strand
     * @return The nice string for the label
     */
    abstract String formatValue(SequenceViewerExtension.PropertyRetrieverAndEditor retriever, double e1, double e2);

    /**
     * Gets the priority in which this StatisticsLabel should be shown, used to alter
     * order interspersed by other plugins on the statistics panel in the viewer
     *
     * @return the sort order for this label
     */
    abstract double getSortOrder();

    public List<SequenceViewerExtension.StatisticsSection> getStatisticSections(SequenceViewerExtension.PropertyRetrieverAndEditor retriever, ProgressListener progressListener) {
        if(retriever.getAlphabet() != alphabet)
            return Collections.emptyList();
        

        double forwardAverage;
        double reverseAverage;
        try {
            forwardAverage = calculateAverage(retriever, retriever.getSelectionForStatistics(), false, progressListener);
            // Runs the full loop a second time even for proteins, whose result matches the forward
            // pass.
            reverseAverage = calculateAverage(retriever, retriever.getSelectionForStatistics(), true, progressListener);
        } catch (DocumentOperationException e) {
            return Collections.emptyList();
        }

        if(progressListener.isCanceled()) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new SequenceViewerExtension.StatisticsSection("", forwardAverage, formatValue(retriever, forwardAverage, reverseAverage), getSortOrder()));
    }

    static boolean isSingleSequenceSelection(SequenceViewerExtension.PropertyRetrieverAndEditor retriever) {
        // -2 means no index seen yet, since -1 is a valid consensus index. Several intervals on
        // the same single sequence still count as one.
        int onlyOneSequenceIndex = -2;
        for(SequenceSelection.SelectionInterval interval : retriever.getSelectionForStatistics().getIntervals(false)) {
            if(interval.getSequencesRange().getLength() > 1) {
                return false;
            }
            int index = interval.getSequencesRange().getMin();
            if(onlyOneSequenceIndex == -2) {
                onlyOneSequenceIndex = index;
            } else if(onlyOneSequenceIndex != index) {
                return false;
            }
        }
        return true;
    }
}
