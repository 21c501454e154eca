/*
 * Measures how often pairs of aligned protein residues score positively under BLOSUM62. For each
 * selected column, every chosen row's character is tallied in one reused ResidueCounter, and pairs
 * of different sequences are then weighted by those tallies. A pair with one gap counts toward the
 * total but never as positive, and gap-gap pairs are ignored. The Factory reports the overall
 * fraction as one statistics section plus a percentage table field.
 */
package com.nordedex.plugins.proteinStatistics;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.Percentage;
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

    private static final String pairwiseLabel = "Pairwise Positive (BLSM62)";

    public static class Factory extends SequenceViewerExtension.StatisticsFactory {
        @Override
        public List<SequenceViewerExtension.StatisticsSection> createStatistics(SequenceViewerExtension.PropertyRetrieverAndEditor sequencePropertyRetriever, ProgressListener progress) {
            // Only protein alignments or contigs get this statistic; anything else yields no
            // section.
            if(sequencePropertyRetriever.getAlphabet() != SequenceDocument.Alphabet.PROTEIN) {
                return Collections.emptyList();
            }

            if (!sequencePropertyRetriever.isAlignmentOrContig()) {
                return Collections.emptyList();
            }

            double percent = pairwisePositiveFraction(sequencePropertyRetriever, sequencePropertyRetriever.getSelectionForAlignmentStatistics(), progress);
            // A cancelled run returns a 0, which is discarded here.
            if(progress.isCanceled()) {
                return Collections.emptyList();
            }
            DocumentFieldAndValue tableData = new DocumentFieldAndValue(new DocumentField(
                    "% " + pairwiseLabel, "% " + pairwiseLabel, "PairwisePositivePercent",
                            Percentage.class, false, false, true, "2021.0.0"),
                    new Percentage(percent * 100, 2));
            return Collections.singletonList(
                    new SequenceViewerExtension.StatisticsSection("", percent, formatPercent(percent), 0.34, Collections.singletonList(tableData))
            );
        }
    }

    static double pairwisePositiveFraction(SequenceGraph.SequencePropertyRetriever sequencePropertyRetriever, Map<Interval, List<Interval>> intervals, ProgressListener progress) {

        long positiveCount = 0;
        long total = 0;

        // There is one progress subtask per selected column interval.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, intervals.size());
        ScoreMatrix matrix = new Blosum62();
        ResidueCounter counter = new ResidueCounter();
        for(Map.Entry<Interval, List<Interval>> entry : intervals.entrySet()) {
            compositeProgress.beginSubtask();

            Interval column = entry.getKey();
            List<Interval> rows = entry.getValue();
            boolean isFreeEndGapAlignment = sequencePropertyRetriever.isFreeEndGapAlignment();
            for(int i=column.getMin(); i<column.getMaxExclusive(); i++) {
                // When setProgress returns true, the computation stops and returns 0.
                if(compositeProgress.setProgress(i - column.getMin(), column.getLength())) {
                    return 0;
                }
                // Counts are kept per column, so the tally is cleared before each one.
                counter.reset();
                for(Interval row : rows) {
                    // Each row interval is a range of sequence indices.
                    for(int j=row.getMin(); j<row.getMaxExclusive(); j++) {
                        SequenceCharSequence seq = sequencePropertyRetriever.getSequenceCharSequence(j);
                        if(isFreeEndGapAlignment) {
                            // In free end-gap alignments, positions before a sequence's leading
                            // gaps end, or from its trailing gaps onward, are left out altogether.
                            // End gaps therefore add to neither the total nor the positives.
                            if (i < seq.getLeadingGapsLength()) {
                                continue;
                            }
                            if (i >= seq.getTrailingGapsStartIndex()) {
                                continue;
                            }
                        }
                        // Characters at 256 or above make ResidueCounter throw
                        // IllegalArgumentException.
                        counter.add(seq.charAt(i));
                    }
                }

                for(int cIndex1 = 0; cIndex1 < counter.size(); cIndex1++) {
                    char c1 = counter.charAt(cIndex1);
                    long countC1 = counter.countAt(cIndex1);
                    for(int cIndex2=0; cIndex2 < counter.size(); cIndex2++) {
                        long combo;
                        // Pairs are ordered and a sequence is never paired with itself, so n
                        // copies of one character give n(n-1) pairs, and two different characters
                        // give n1*n2 each way. Column A,A,- gives A/A 2, A/- 2 and -/A 2, a total
                        // of 6; only the two A/A pairs can score positively, giving 1/3. Each pair
                        // is counted twice, which leaves the ratio unchanged.
                        if(cIndex1 == cIndex2) {
                            combo = (countC1 - 1) * countC1;
                        } else {
                            combo = countC1 * counter.countAt(cIndex2);
                        }
                        char c2 = counter.charAt(cIndex2);

                        if(c1 == '-' && c2 == '-') {
                            continue; // We don't care about gap-gap alignments
                        }
                        total += combo;

                        if(c1 == '-' || c2 == '-') {
                            continue;
                        }
                        if(matrix.getScore(c1, c2) > 0) {
                            positiveCount += combo;
                        }
                    }
                }
            }
        }

        // With no scoring pairs at all, such as a single sequence where n(n-1) is 0, total stays 0
        // and the method returns 0 instead of dividing.
        if(total > 0) {
            return positiveCount / (double) total;
        }

        return 0;
    }

    /**
     * The fraction is shown as a percentage with one decimal, so 0.8346 prints as 83.5%.
     */
    private static String formatPercent(double value) {
        return pairwiseLabel + ": " + String.format("%1.1f", value * 100) + "%";
    }

}
