/*
 * Builds the nucleotide quality statistics shown in a sequence viewer's statistics panel.
 * Factory.createStatistics skips alignments that are not nucleotide, calls computeStatistics on
 * the current selection, and passes the resulting QualityStatistics to buildSections.
 * buildSections turns it into three HTML sections: mean confidence, percentages at quality
 * thresholds, and expected errors. computeStatistics tallies each counted quality twice: once into
 * totals that include trimmed positions, and once, for untrimmed positions only, into the *Trimmed
 * totals. Each section can then show the untrimmed figure first with the figure including trim
 * beside it. A cancel through the progress listener yields an empty section list.
 */
package com.nordedex.plugins.nucleotideQualityStatistics;

import com.nordedex.geneious.common.privateapi.BinningOptions;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.documents.sequence.ValueAndFrequencyDistribution;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.math.MachineAccuracy;
import jebl.util.Cancelable;
import jebl.util.ProgressListener;

/**
 * Calculates the properties about a selected sequence that are displayed in the sequence viewer, such as "Mean Confidence" and "Expected Errors".
 */
public class NucleotideQualityPropertiesCalculator {

    /**
     * Results of one computeStatistics call. Fields named trimmed hold figures over untrimmed
     * positions only, while meanQuality and expectedErrors cover every counted position, trimmed
     * ones included. A mean and its error sum are both 0 when nothing was counted in their tally.
     */
    static class QualityStatistics {
        double trimmedMeanQuality;
        double meanQuality;
        /**
         * True when exactly one untrimmed position was counted, which makes the label read
         * 'Confidence' instead of 'Confidence Mean'.
         */
        boolean singleValue;
        public double expectedErrors;
        public double trimmedExpectedErrors;
        /**
         * Threshold counters in which addValue received the untrimmed positions and
         * addTrimmedValue received every position.
         */
        public QualityThresholdSet thresholdCounts;
    }

    /**
     * Registered by the plugin; the viewer calls createStatistics with a retriever for the shown
     * sequences.
     */
    public static class Factory extends SequenceViewerExtension.StatisticsFactory {
        @Override
        public List<SequenceViewerExtension.StatisticsSection> createStatistics(SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever, ProgressListener progressListener) {
            if(propertyRetriever.getAlphabet() != SequenceDocument.Alphabet.NUCLEOTIDE) {
                return Collections.emptyList();
            }
            // computeStatistics returns null when no selected sequence has qualities or when the
            // run is canceled, and buildSections maps null to an empty list.
            QualityStatistics statistics = computeStatistics(propertyRetriever, propertyRetriever.getSelectionForStatistics(), progressListener);
            // A cancel that arrives after a result was computed still discards it, so a canceled
            // run never shows partial counts.
            return progressListener.isCanceled() ? Collections.<SequenceViewerExtension.StatisticsSection>emptyList() : buildSections(statistics);
        }
    }

    private static List<SequenceViewerExtension.StatisticsSection> buildSections(QualityStatistics statistics) {
        if (statistics == null) {
            return Collections.emptyList();
        }
        List<SequenceViewerExtension.StatisticsSection> sections = new ArrayList<SequenceViewerExtension.StatisticsSection>();

        // Sections are added in the order confidence, thresholds, expected errors.
        sections.add(meanConfidenceSection(statistics.trimmedMeanQuality, statistics.meanQuality, statistics.singleValue));
        sections.add(qualityThresholdsSection(statistics.thresholdCounts));
        sections.add(expectedErrorsSection(statistics.trimmedExpectedErrors, statistics.expectedErrors));
        return sections;
    }

    private static SequenceViewerExtension.StatisticsSection meanConfidenceSection(double trimmedMeanQuality, double meanQuality, boolean singleValue) {
        // The sort value is the untrimmed mean taken before the fallback below, so it stays 0 when
        // nothing untrimmed was counted.
        double sortValue = trimmedMeanQuality;
        // With an untrimmed mean of 0, the mean including trim is shown alone. For example,
        // trimmed 0 and full 32.4 display 'Confidence Mean: 32.4' with no suffix, because the two
        // values are then the same.
        if(trimmedMeanQuality==0) {
            trimmedMeanQuality = meanQuality;
        }
        String content = "Confidence"+(singleValue ? "" : " Mean")+": ";
        // Without a pro licence the number is replaced by the greyed restricted-feature name, but
        // the sort value is still passed on.
        if (License.isProVersion()) {
            content += String.format("%1.1f", trimmedMeanQuality);
            // The greyed 'incl. trim' figure is appended only when MachineAccuracy.same judges the
            // two means different, e.g. '31.2  (28.7 incl. trim)'.
            if (!MachineAccuracy.same(trimmedMeanQuality, meanQuality)) {
                content += "<font color=#696969>  (" + String.format("%1.1f", meanQuality) + " incl. trim)</font>";
            }
        } else {
            content += "<font color=gray>(" + License.restrictedName(false) + ")</font>";
        }
        return new SequenceViewerExtension.StatisticsSection("meanConfidence", sortValue, "\n" + content, 0.6);
    }

    private static SequenceViewerExtension.StatisticsSection qualityThresholdsSection(QualityThresholdSet thresholdSet) {
        String html = "";
        // Builds one line per counter in the set's order, joined with newlines; an empty set gives
        // an empty string.
        for (QualityThresholdCounter counter : thresholdSet.getCounters()) {
            if(!html.isEmpty()) {
                html += "\n";
            }
            html += counter.describe();
        }
        // This section passes a null sort value, unlike the other two.
        return new SequenceViewerExtension.StatisticsSection("qualityThresholds", null, html, 0.64);
    }

    private static SequenceViewerExtension.StatisticsSection expectedErrorsSection(double trimmedExpectedErrors, double expectedErrors) {
        double sortValue = trimmedExpectedErrors;
        // Uses the same fallback as the confidence section: an untrimmed error sum of 0 shows the
        // sum including trim alone, while the sort value keeps 0.
        if(trimmedExpectedErrors==0) {
            trimmedExpectedErrors = expectedErrors;
        }
        String content = "Expected Errors: ";
        if(License.isProVersion()) {
            content += formatErrors(trimmedExpectedErrors);
            if (!MachineAccuracy.same(trimmedExpectedErrors, expectedErrors)) {
                content += "<font color=#696969>  (" + formatErrors(expectedErrors) + " incl. trim)</font>";
            }
        } else {
            content += "<font color=gray>(" + License.restrictedName(false) + ")</font>";
        }
        return new SequenceViewerExtension.StatisticsSection("expectedErrors", sortValue, content, 0.62);
    }

    private static String formatErrors(double errors) {
        // Sums of 1000 or more are rounded to whole numbers with grouping separators in the
        // default locale, e.g. 12345.6 becomes '12,346' in English. Smaller sums keep two
        // decimals, so 3.14159 becomes '3.14'.
        return errors >= 1000 ? String.format("%,d", Math.round(errors)) : String.format("%1.2f", errors);
    }

    /**
     * Computes statistics for the given selection. Returns null if they cannot be calculated (E.g. a sequence list where none of the
     * sequences have quality data).
     *
     * @param retriever Used for retrieving sequence data
     * @param selection The selection to compute statistics for
     * @param progressListener Checked to see whether the calculation has been canceled
     * @return Statistics for the given selection. Will return null if they cannot be computed.
     */
    static QualityStatistics computeStatistics(final SequenceGraph.SequencePropertyRetriever retriever, final SequenceSelection selection, Cancelable progressListener) {
        // In these accumulators the plain names cover every counted position including trimmed
        // ones, and the *Trimmed names cover only positions the retriever reports as not trimmed.
        // Error sums are doubles because each position adds a fractional probability.
        long total = 0;
        long totalTrimmed = 0;
        long qualitySum = 0;
        long qualitySumTrimmed = 0;
        double errorSum = 0;
        double errorSumTrimmed = 0;
        // One counter per distinct threshold, in ascending order.
        QualityThresholdSet thresholdCounts = new QualityThresholdSet(thresholdValues());

        // A summary, when present, says directly whether any sequence has qualities; without one,
        // every selected row is probed.
        SequenceListSummary sequenceListSummary = retriever.getSequenceListSummary();
        if (sequenceListSummary != null && sequenceListSummary.getNumberOfSequencesWithQuality() == 0) {
            return null;
        } else if(sequenceListSummary == null) {
            boolean hasQualities = false;
            for(SequenceSelection.SelectionInterval interval : selection.getIntervals(false)) {
                Interval range = interval.getSequencesRange();
                for (int index = range.getMin(); index < range.getMaxExclusive(); index++) {
                    // Index -1 is skipped here; the end-gaps branch below reads that row
                    // separately with getNucleotideGraph(-1).
                    if (index == -1) {
                        continue;
                    }
                    // Only a non-null graph is required here; hasSequenceQualities is tested per
                    // row in the tallying loops.
                    hasQualities |= retriever.getNucleotideGraph(index) != null;
                }
            }
            if(!hasQualities) {
                return null;
            }
        }
        List<SequenceSelection.SelectionInterval> intervals = selection.getIntervals(false);
        int alignmentLength = retriever.getMaximumSequenceLength();
        // A positive circular alignment length replaces the longest sequence length when deciding
        // whether the whole alignment is selected.
        if (retriever.getCircularAlignmentLength() > 0) {
            alignmentLength = retriever.getCircularAlignmentLength();
        }
        // True only for a single interval running from residue 0 to alignmentLength across the
        // full sequence row range. Only then, and only with a summary, are the precomputed
        // distributions used in place of scanning.
        boolean selectionIsEntireAlignment = intervals.size() == 1 && intervals.get(0).getMinResidue() == 0 && intervals.get(0).getMaxResidue() == alignmentLength && intervals.get(0).getSequencesRange().equals(new Interval(0, retriever.getNumberOfSequences()));
        EndGapsManager endGapsManager = retriever.getEndGapsManager();
        if (sequenceListSummary != null && selectionIsEntireAlignment) {
            // Each entry is a quality and its frequency, so a quality of 20 seen 500 times adds
            // 500 to the count, 10000 to the sum and 500 × 0.01 = 5 expected errors. This
            // distribution feeds the totals that include trim and addTrimmedValue.
            for (ValueAndFrequencyDistribution.ValueAndFrequency distribution : sequenceListSummary.getQualitiesExcludingGaps().getValues()) {
                int quality = (int) distribution.getValue();
                long frequency = distribution.getFrequency();
                total += frequency;
                qualitySum += quality * frequency;
                thresholdCounts.addTrimmedValue(quality, frequency);
                errorSum += ErrorProbabilityTable.probability(quality) * frequency;
            }
            // The trimmed distribution feeds the untrimmed totals and addValue, matching how the
            // scanning loops split positions.
            for (ValueAndFrequencyDistribution.ValueAndFrequency distribution : sequenceListSummary.getQualitiesExcludingGapsTrimmed().getValues()) {
                int quality = (int)distribution.getValue();
                long frequency = distribution.getFrequency();
                totalTrimmed += frequency;
                qualitySumTrimmed += quality*frequency;
                thresholdCounts.addValue(quality, frequency);
                errorSumTrimmed += ErrorProbabilityTable.probability(quality)*frequency;
            }
        } else {
            // A one-element row list reused for intervals that cover a single row, so the residue
            // loop need not ask the end-gaps manager which rows cover each residue.
            int[] singleSequence = {0};

            for (SequenceSelection.SelectionInterval interval : intervals) {
                Interval range = interval.getSequencesRange();
                // Without an end-gaps manager, every residue of every row in the interval is read
                // directly.
                if (endGapsManager == null) {
                    int[] sequences = new int[range.getLength()];
                    for (int i = 0, index = range.getFrom(); index < range.getToExclusive(); index++, i++) {
                        sequences[i] = index;
                    }

                    Interval residueInterval = interval.getResidueInterval();
                    for (int sequenceIndex : sequences) {
                        ExtendedNucleotideGraph nucleotideGraph = retriever.getNucleotideGraph(sequenceIndex);
                        if (nucleotideGraph == null || !nucleotideGraph.hasSequenceQualities()) {
                            continue;
                        }

                        // Cancel is checked before every residue.
                        for (int residuePosition = residueInterval.getMin(); residuePosition < residueInterval.getMaxExclusive(); residuePosition++) {
                            if (progressListener.isCanceled()) {
                                return null;
                            }
                            // Residues past the end of a shorter sequence are skipped.
                            if (residuePosition < nucleotideGraph.getSequenceLength()) {
                                int quality = nucleotideGraph.getSequenceQuality(residuePosition);
                                // Integer.MIN_VALUE marks a position with no quality, and such a
                                // position is left out of every tally.
                                if (quality != Integer.MIN_VALUE) {
                                    double error = ErrorProbabilityTable.probability(quality);
                                    // Every counted position goes into the tallies that include
                                    // trim; only untrimmed ones also go into the *Trimmed tallies
                                    // and addValue.
                                    if (!retriever.isTrimmed(sequenceIndex, residuePosition)) {
                                        totalTrimmed++;
                                        errorSumTrimmed += error;
                                        qualitySumTrimmed += quality;
                                        thresholdCounts.addValue(quality, 1);
                                    }
                                    thresholdCounts.addTrimmedValue(quality, 1);
                                    errorSum += error;
                                    qualitySum += quality;
                                    total++;
                                }
                            }
                        }
                    }
                } else {
                    if (progressListener.isCanceled()) {
                        return null;
                    }
                    Interval residueInterval = interval.getResidueInterval();

                    // The row at index -1 is read as consensus only when the interval's row range
                    // contains -1 and that graph has qualities.
                    ExtendedNucleotideGraph consensusNucleotideGraph = range.contains(-1) ? retriever.getNucleotideGraph(-1) : null;
                    if (consensusNucleotideGraph != null && !consensusNucleotideGraph.hasSequenceQualities()) {
                        consensusNucleotideGraph = null;
                    }

                    // A positive circular length enables the wrapped lookup below, and length,
                    // taken from sequence 0, bounds that lookup.
                    int consensusAlignmentLength = retriever.getCircularAlignmentLength();
                    final int length = retriever.getSequenceCharSequence(0).length();
                    boolean selectionContainsSingleSequence = range.getLength() == 1;
                    // For a single row, the residue range is clipped to the stretch between its
                    // leading and trailing end gaps. The clip is skipped when the alignment is
                    // circular and the trailing gaps start beyond the circular length.
                    if (selectionContainsSingleSequence) {
                        int sequenceIndex = range.getFrom();
                        if (sequenceIndex > -1) {
                            SequenceCharSequence sequenceCharSequence = endGapsManager.getSequence(sequenceIndex);
                            if (consensusAlignmentLength <= 0 || sequenceCharSequence.getTrailingGapsStartIndex() <= consensusAlignmentLength) {
                                residueInterval = residueInterval.clipToRange(sequenceCharSequence.getLeadingGapsLength(), sequenceCharSequence.getTrailingGapsStartIndex());
                            }
                        }
                        // Set even for index -1; the inner loop then skips that entry, and only
                        // the consensus graph is counted.
                        singleSequence[0] = sequenceIndex;
                    }
                    for (int residueIndex = residueInterval.getMin(); residueIndex < residueInterval.getMaxExclusive(); residueIndex++) {
                        // Multi-row intervals ask the end-gaps manager which rows may cover this
                        // residue instead of testing every row.
                        int[] potentialSequences = range.getLength() == 1 ? singleSequence : endGapsManager.getPotentialSequencesCoveringArray(residueIndex, consensusAlignmentLength);
                        // Multi-row intervals check for cancel at every residue, while single-row
                        // ones check only at every 1000th residue, e.g. 0, 1000, 2000.
                        if ((range.getLength() > 1 || residueIndex % 1000 == 0) && progressListener.isCanceled()) {
                            return null;
                        }
                        for (int j = 0, potentialSequencesLength = potentialSequences.length; j < potentialSequencesLength; j++) {
                            int sequenceIndex = potentialSequences[j];
                            if(sequenceIndex == -1) {
                                continue;
                            }
                            // Long lists of covering rows are also checked for cancel every 1000
                            // entries.
                            if (j > 0 && j % 1000 == 0) {
                                if (progressListener.isCanceled()) {
                                    return null;
                                }
                            }
                            // Covering rows outside the selected row range are ignored.
                            if (range.contains(sequenceIndex)) {
                                SequenceCharSequence sequenceCharSequence = endGapsManager.getSequence(sequenceIndex);
                                int sequenceResidueIndex = residueIndex;

                                //attempt to retrieve values for circular sequences that would normally map to the same place in the alignment
                                if (consensusAlignmentLength > 0 && residueIndex + consensusAlignmentLength < length && !sequenceCharSequence.isEndGap(residueIndex + consensusAlignmentLength)) {
                                    // Example: with circular length 5000, residue 120 and length
                                    // 5400, position 5120 is read instead of 120 when it is not an
                                    // end gap in that row.
                                    sequenceResidueIndex += consensusAlignmentLength;
                                }
                                if (!sequenceCharSequence.isEndGap(sequenceResidueIndex)) {
                                    ExtendedNucleotideGraph nucleotideGraph = retriever.getNucleotideGraph(sequenceIndex);
                                    if (nucleotideGraph != null && nucleotideGraph.hasSequenceQualities() && sequenceResidueIndex < nucleotideGraph.getSequenceLength()) {
                                        int quality = nucleotideGraph.getSequenceQuality(sequenceResidueIndex);
                                        if (quality != Integer.MIN_VALUE) {
                                            double error = ErrorProbabilityTable.probability(quality);
                                            if (!retriever.isTrimmed(sequenceIndex, sequenceResidueIndex)) {
                                                totalTrimmed++;
                                                errorSumTrimmed += error;
                                                qualitySumTrimmed += quality;

                                                thresholdCounts.addValue(quality, 1);
                                            }
                                            thresholdCounts.addTrimmedValue(quality, 1);
                                            errorSum += error;
                                            qualitySum += quality;
                                            total++;
                                        }
                                    }
                                }
                            }
                        }

                        // The consensus quality is read at the unshifted residue and always added
                        // to both tallies and both counter sides, with no trim check.
                        if (consensusNucleotideGraph != null) {
                            int quality = consensusNucleotideGraph.getSequenceQuality(residueIndex);
                            double error = ErrorProbabilityTable.probability(quality);
                            totalTrimmed++;
                            errorSumTrimmed += error;
                            qualitySumTrimmed += quality;

                            errorSum += error;
                            qualitySum += quality;
                            total++;
                            thresholdCounts.addValue(quality, 1);
                            thresholdCounts.addTrimmedValue(quality, 1);
                        }
                    }
                }

            }

        }


        QualityStatistics statistics = new QualityStatistics();
        statistics.singleValue = totalTrimmed == 1;
        // Means divide quality sums by their counts, while expected errors stay sums. For example,
        // qualities 10, 20 and 30 give a mean of 20 and 0.1 + 0.01 + 0.001 = 0.111 expected
        // errors.
        if(total != 0) {
            statistics.meanQuality = (double)qualitySum/total;
            statistics.expectedErrors = errorSum;
        } else {
            statistics.meanQuality = 0;
            statistics.expectedErrors = 0;
        }
        if(totalTrimmed != 0) {
            statistics.trimmedMeanQuality = (double) qualitySumTrimmed / totalTrimmed;
            statistics.trimmedExpectedErrors = errorSumTrimmed;
        } else {
            statistics.trimmedMeanQuality = 0;
            statistics.trimmedExpectedErrors = 0;
        }
        statistics.thresholdCounts = thresholdCounts;

        return statistics;
    }

    /**
     * Collects 30 and the two values from BinningOptions.a(), drops duplicates through the set,
     * and returns them in ascending order. If those two values were 20 and 30, the result would be
     * {20, 30}, giving two counter lines.
     */
    private static int[] thresholdValues() {
        Set<Integer> thresholds = new HashSet<Integer>();
        thresholds.add(30);
        thresholds.add(BinningOptions.a().a());
        thresholds.add(BinningOptions.a().b());
        List<Integer> thresholdList = new ArrayList<Integer>(thresholds);
        Collections.sort(thresholdList);
        int[] thresholdArray = new int[thresholdList.size()];
        for(int i=0; i<thresholdList.size(); i++) {
            thresholdArray[i] = thresholdList.get(i);
        }
        return thresholdArray;
    }

}
