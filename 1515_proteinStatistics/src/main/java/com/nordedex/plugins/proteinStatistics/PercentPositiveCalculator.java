/*
 * Measures how often pairs of residues in the same alignment column score positively under
 * BLOSUM62, pooling all selected columns of a protein alignment or contig into one fraction. For
 * each column, the characters of the selected rows are tallied in a CharCounter and ordered pairs
 * are counted from those tallies. Gap–gap pairs are dropped, and residue–gap pairs count only
 * toward the total. The Factory returns nothing for non-protein data, non-alignments or a
 * cancelled run, and otherwise shows the fraction as a percentage.
 */
package com.nordedex.plugins.proteinStatistics;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import jebl.evolution.align.scores.Blosum62;
import jebl.evolution.align.scores.ScoreMatrix;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class PercentPositiveCalculator {

    public static class Factory extends SequenceViewerExtension.StatisticsFactory {
        public List<SequenceViewerExtension.StatisticsSection> createStatistics(SequenceViewerExtension.PropertyRetrieverAndEditor retriever, ProgressListener progressListener) {
            if(retriever.getAlphabet() != SequenceDocument.Alphabet.PROTEIN) {
                return Collections.emptyList();
            }
            if(!retriever.isAlignmentOrContig()) {
                return Collections.emptyList();
            }
            double percentPositive = calculatePercentPositive(retriever, retriever.getSelectionForAlignmentStatistics(), progressListener);
            if(progressListener.isCanceled()) {
                return Collections.emptyList();
            }
            return Collections.singletonList(new SequenceViewerExtension.StatisticsSection("", percentPositive, formatPercent(percentPositive), 0.34));
        }
    }

    /**
     * The map keys are column intervals, and each value lists the row ranges to compare within
     * those columns.
     */
    static double calculatePercentPositive(SequenceGraph.SequencePropertyRetriever retriever, Map<Interval, List<Interval>> selectionForAlignmentStatistics, ProgressListener progressListener) {
        long totalPairings = 0;
        long totalPositivePairings = 0;
        
        // Uses one progress subtask per column interval.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, selectionForAlignmentStatistics.size());

        ScoreMatrix blosum62 = new Blosum62();
        CharCounter counter = new CharCounter();

        for(Map.Entry<Interval, List<Interval>> entry : selectionForAlignmentStatistics.entrySet()) {
            compositeProgressListener.beginSubtask();
            Interval columns = entry.getKey();
            List<Interval> sequenceRanges = entry.getValue();
            // For free-end-gap alignments, a row's leading and trailing gaps are left out of a
            // column instead of being counted as gaps.
            boolean trimTerminalGaps = retriever.isFreeEndGapAlignment();
            for(int i = columns.getMin(); i < columns.getMaxExclusive(); i++) {
                // setProgress reports cancellation; the 0 returned here is discarded by the
                // Factory, which checks isCanceled.
                if(compositeProgressListener.setProgress(i-columns.getMin(), columns.getLength())) {
                    return 0;
                }
                // The counter is reused, so it must be cleared before each column is tallied.
                counter.clear();
                for(Interval range : sequenceRanges) {
                    for (int index = range.getMin(); index < range.getMaxExclusive(); index++) {
                        SequenceCharSequence sequenceCharSequence = retriever.getSequenceCharSequence(index);
                        if(!trimTerminalGaps(trimTerminalGaps, sequenceCharSequence, i)) {
                            counter.add(sequenceCharSequence.charAt(i));
                        }
                    }
                }
                // Counts ordered pairs: n(n-1) for a character with itself and n1*n2 for two
                // different characters, so each unordered pair counts twice and the ratio is
                // unaffected. Example: a column A,A,S,- gives 12 pairs that are not gap–gap, and
                // A/A, A/S and S/A (all scoring positive) make up 6 of them, giving 0.5.
                for(int characterIndex = 0; characterIndex < counter.getSize(); characterIndex++) {
                    char char1 = counter.getChar(characterIndex);
                    long count1 = counter.getCount(characterIndex);
                    for(int characterIndex2 = 0; characterIndex2 < counter.getSize(); characterIndex2++) {
                        long count2;
                        if(characterIndex == characterIndex2) {
                            count2 = (count1-1)*count1;
                        } else {
                            count2 = count1*counter.getCount(characterIndex2);
                        }
                        char char2 = counter.getChar(characterIndex2);
                        if(char1 == '-' && char2 == '-') {
                            continue;
                        } 
                        totalPairings += count2; 
                        if(char1 != '-' && char2 != '-') {
                            if(blosum62.getScore(char1, char2) > 0) {
                                totalPositivePairings += count2;
                            }
                        }
                    }
                }
            }
        }
        
        // With no pairs at all, as with one row or an all-gap column, the result is 0 instead of a
        // division by zero.
        if(totalPairings > 0)
            return ((double)totalPositivePairings )/totalPairings;
        else
            return 0;
    }
    
    /**
     * Returns true when the column lies in the row's leading gap run or at or after the start of
     * its trailing gaps; it is always false when trimming is off.
     */
    private static boolean trimTerminalGaps(boolean trimTerminalGaps, SequenceCharSequence sequence, int columnIndex) {
        if(!trimTerminalGaps)
            return false;
        if(columnIndex < sequence.getLeadingGapsLength())
            return true;
        return columnIndex >= (sequence.getTrailingGapsStartIndex());
    }

    /**
     * Converts the fraction to a one-decimal percentage, e.g. 0.5 gives 50.0%.
     */
    private static String formatPercent(double percentPositive) {
        return "Pairwise % Positive (BLSM62): "+String.format("%1.1f", percentPositive*100)+"%";
    }
}
