/*
 * Computes nucleotide quality-score statistics for the current viewer selection and turns them
 * into statistics sections. Factory.createStatistics calls computeQualityStatistics. That method
 * either reuses a SequenceListSummary's score distributions when the whole alignment is selected,
 * or walks each selected row and residue. It keeps separate totals for bases outside trimmed
 * regions and for all scored bases, covering counts, score sums, sums of u.a, products of u.b and
 * a ThresholdCounts. buildStatisticsSections then formats the mean, threshold percentages,
 * expected errors and error-free odds, and hides the figures when unlicensed. The two static flags
 * decide which extra document fields are attached.
 */
package com.nordedex.plugins.nucleotideQualityStatistics;

import com.nordedex.geneious.common.privateapi.BinningOptions;
import com.nordedex.geneious.common.u;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.documents.sequence.ValueAndFrequencyDistribution;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension.StatisticsFactory;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension.StatisticsSection;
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
 * This is where the quality statistics calculations take place, including the logic for selections in circular
 * alignments.
 */
public class NucleotideQualityPropertiesCalculator {

    /**
     * Set to true to also show the fields including trimmed regions
     */
    static boolean showTrimmedFields = false;
    /**
     * Set to true to add document fields for mean confidence, expected errors and error free odds
     */
    static boolean showNewStatistics = false;

    /**
     * Returns no sections for non-nucleotide alphabets or after a cancelled computation. Otherwise
     * it returns the sections built from the statistics of the viewer's selection for statistics.
     */
    public static class Factory extends StatisticsFactory {
        @Override
        public List<StatisticsSection> createStatistics(SequenceViewerExtension.PropertyRetrieverAndEditor properties, ProgressListener progress) {
            if(properties.getAlphabet() != SequenceDocument.Alphabet.NUCLEOTIDE) {
                return Collections.emptyList();
            }
            QualityStatistics qualityStatistics = computeQualityStatistics(properties, properties.getSelectionForStatistics(), progress);
            // computeQualityStatistics returns null as soon as it sees cancellation, so this check
            // returns an empty list instead of a result from an interrupted run.
            if(progress.isCanceled()) {
                return Collections.emptyList();
            }
            return buildStatisticsSections(qualityStatistics);
        }
    }

    /**
     * Result holder filled by computeQualityStatistics. The unsuffixed values cover only bases for
     * which isTrimmed is false, and the InclTrim values cover every scored base. singleNucleotide
     * is true when exactly one untrimmed base was counted.
     */
    static class QualityStatistics {
        double meanConfidence;
        double meanConfidenceInclTrim;
        boolean singleNucleotide;
        public double expectedErrorsInclTrim;
        public double expectedErrors;
        public double errorFreeOddsInclTrim;
        public double errorFreeOdds;
        public ThresholdCounts thresholds;
    }

    /**
     * A null input comes from computeQualityStatistics when nothing in the view has qualities or
     * the walk was cancelled. Otherwise there are always four sections in this fixed order.
     */
    private static List<StatisticsSection> buildStatisticsSections(QualityStatistics stats) {
        if(stats == null) {
            return Collections.emptyList();
        }
        List<StatisticsSection> sections = new ArrayList<StatisticsSection>();

        sections.add(meanConfidenceSection(stats.meanConfidence, stats.meanConfidenceInclTrim, stats.singleNucleotide));
        sections.add(qualityThresholdsSection(stats.thresholds));
        sections.add(expectedErrorsSection(stats.expectedErrors, stats.expectedErrorsInclTrim));
        sections.add(errorFreeOddsSection(stats.errorFreeOdds, stats.errorFreeOddsInclTrim));

        return sections;
    }

    /**
     * The field code is the name with spaces turned into underscores, so "Expected Errors" gives
     * "Expected_Errors". The second field, with " (incl. trim)" added to the name and
     * "_inclTrimmed" to the code, is only added when showTrimmedFields is set.
     */
    private static List<DocumentFieldAndValue> numericFieldsAndValues(String name, String description, double valueTrimmed, double valueUntrimmed, boolean inBasicResults, String since) {
        String code = name.replace(" ", "_");

        DocumentField field = new DocumentField(name, description, code, Double.class, inBasicResults, false, true, since);
        DocumentField untrimmedField = new DocumentField(name + " (incl. trim)", description + " (including trimmed regions)", code + "_inclTrimmed", Double.class, false, false, true, since);

        List<DocumentFieldAndValue> values = new ArrayList<DocumentFieldAndValue>();
        values.add(new DocumentFieldAndValue(field, valueTrimmed));

        if(showTrimmedFields) {
            values.add(new DocumentFieldAndValue(untrimmedField, valueUntrimmed));
        }

        return values;
    }

    /**
     * Same layout as numericFieldsAndValues, but each value is wrapped in a Percentage with 2 as
     * its second argument. Callers pass values already on a 0–100 scale.
     */
    private static List<DocumentFieldAndValue> percentageFieldsAndValues(String name, String description, double valueTrimmed, double valueUntrimmed, boolean inBasicResults, String since) {
        String code = name.replace(" ", "_");

        DocumentField field = new DocumentField(name, description, code, Percentage.class, inBasicResults, false, true, since);
        DocumentField untrimmedField = new DocumentField(name + " (incl. trim)", description + " (including trimmed regions)", code + "_inclTrimmed", Percentage.class, false, false, true, since);

        List<DocumentFieldAndValue> values = new ArrayList<DocumentFieldAndValue>();
        values.add(new DocumentFieldAndValue(field, new Percentage(valueTrimmed, 2)));

        if(showTrimmedFields) {
            values.add(new DocumentFieldAndValue(untrimmedField, new Percentage(valueUntrimmed, 2)));
        }

        return values;
    }

    private static StatisticsSection meanConfidenceSection(double meanConfidence, double meanConfidenceIncTrim, boolean isSingleNucleotide) {
        // The sort value is captured before the zero fallback below, so sorting uses the trimmed
        // mean even when the display switches to the including-trim one.
        double sortVal = meanConfidence;

        // Document fields are attached only when showNewStatistics is set; otherwise the section
        // carries an empty list.
        List<DocumentFieldAndValue> docFields = showNewStatistics ? numericFieldsAndValues("Confidence Mean", "The mean confidence (quality score) of the nucleotides", meanConfidence, meanConfidenceIncTrim, true, "2021.0.0") : Collections.<DocumentFieldAndValue>emptyList();

        // computeQualityStatistics sets the mean to 0 when no untrimmed base was counted, so the
        // including-trim mean is shown instead. Because both values then match, no grey suffix
        // follows.
        if(meanConfidence == 0) {
            meanConfidence = meanConfidenceIncTrim;
        }
        // With exactly one untrimmed base the label drops "Mean", giving "Confidence: 38.0"
        // instead of "Confidence Mean: 38.0".
        String str = "Confidence" + (isSingleNucleotide ? "" : " Mean") + ": ";
        if (!License.isLicensed()) {
            str += "<font color=gray>(" + License.restrictedName(false) + ")</font>";
        } else {
            str += String.format("%1.1f", meanConfidence);
            // The including-trim mean is appended only when it differs, e.g. "35.2  (31.8 incl.
            // trim)".
            if (!MachineAccuracy.same(meanConfidence, meanConfidenceIncTrim)) {
                str += "<font color=#696969>" + "  (" + String.format("%1.1f", meanConfidenceIncTrim) + " incl. trim)" + "</font>";
            }
        }

        return new StatisticsSection("meanConfidence", sortVal, "\n" + str, 0.6, docFields);
    }

    /**
     * Produces one text line and one percentage field set per threshold, in the order getCounts
     * returns them. These fields are added whatever showNewStatistics says, and the section has no
     * sort value.
     */
    private static StatisticsSection qualityThresholdsSection(ThresholdCounts thresholds) {
        StringBuilder sb = new StringBuilder();

        List<DocumentFieldAndValue> fieldAndValues = new ArrayList<DocumentFieldAndValue>();

        for (ThresholdCount thresholdCount : thresholds.getCounts()) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(thresholdCount.describe());

            List<DocumentFieldAndValue> numericValues = percentageFieldsAndValues(thresholdCount.getLabel(), "The percentage of nucleotides with quality scores of at least " + thresholdCount.getMinQuality(), thresholdCount.getPercentAboveThreshold(), thresholdCount.getPercentAboveThresholdTrimmed(), false, "2021.0.0");

            fieldAndValues.addAll(numericValues);
        }

        return new StatisticsSection("qualityThresholds", null, sb.toString(), 0.64, fieldAndValues);
    }

    private static StatisticsSection expectedErrorsSection(double expectedErrors, double expectedErrorsInclTrim) {
        // As in meanConfidenceSection, the sort value is the untrimmed total taken before the zero
        // fallback.
        double sortVal = expectedErrors;

        List<DocumentFieldAndValue> fieldAndValues = showNewStatistics ? numericFieldsAndValues("Expected Errors", "The expected number of nucleotides which are incorrect", expectedErrors, expectedErrorsInclTrim, true, "2021.0.0") : Collections.<DocumentFieldAndValue>emptyList();

        // Zero is what computeQualityStatistics stores when no untrimmed base was counted, so the
        // including-trim total is displayed in its place.
        if(expectedErrors == 0) {
            expectedErrors = expectedErrorsInclTrim;
        }

        String text = "Expected Errors: ";
        if (!License.isLicensed()) {
            text += "<font color=gray>(" + License.restrictedName(false) + ")</font>";
        } else {
            // formatCount switches to rounded, grouped integers from 1000 upward, so 12345.6 shows
            // as "12,346" and 3.456 as "3.46".
            text += formatCount(expectedErrors);
            if (!MachineAccuracy.same(expectedErrors, expectedErrorsInclTrim)) {
                text += "<font color=#696969>  (" + formatCount(expectedErrorsInclTrim) + " incl. trim)</font>";
            }
        }
        return new StatisticsSection("expectedErrors", sortVal, text, 0.62, fieldAndValues);
    }

    private static StatisticsSection errorFreeOddsSection(double errorFreeOdds, double errorFreeOddsInclTrim) {
        double sortVal = errorFreeOdds;

        // Odds are fractions from 0 to 1, so they are multiplied by 100 for the Percentage fields,
        // while formatPercentage does its own scaling for the text.
        List<DocumentFieldAndValue> fieldAndValues = showNewStatistics ? percentageFieldsAndValues("Error Free Odds", "The chance that there are no sequencing errors in this sequence", errorFreeOdds * 100, errorFreeOddsInclTrim * 100, true, "2021.0.0") : Collections.<DocumentFieldAndValue>emptyList();

        // When no untrimmed base was counted the odds are stored as 1, not 0. This fallback
        // therefore fires only when the multiplied product itself is 0.0.
        if(errorFreeOdds == 0) {
            errorFreeOdds = errorFreeOddsInclTrim;
        }
        
        String text = "Error Free Odds: ";
        if (!License.isLicensed()) {
            text += "<font color=gray>(" + License.restrictedName(false) + ")</font>";
        } else {
            String errorFreeOddsStr = formatPercentage(errorFreeOdds);
            String inclTrimm = formatPercentage(errorFreeOddsInclTrim);
            text += errorFreeOddsStr;
            // Compares the formatted strings rather than the numbers, so two values that round to
            // the same text show no suffix.
            if(!errorFreeOddsStr.equals(inclTrimm)) {
                text += "<font color=#696969>  (" + inclTrimm + " incl. trim)</font>";
            }
        }
        
        return new StatisticsSection("chanceOfNoErrors", sortVal, text, 0.62001, fieldAndValues);
    }

    /**
     * Takes a fraction and adds decimal places as the percentage shrinks, so small odds stay
     * readable. For example, 0.5 gives "50.00%", and 0.0005 becomes 0.05, which is under 0.1, so
     * it gets 3 places and shows "0.050%".
     */
    private static String formatPercentage(double value) {
        value *= 100;   // Convert to percentage

        int decimalPlaces = 2;
        if(value < 0.1) {
            decimalPlaces = 3;
        }
        if(value < 0.01) {
            decimalPlaces = 4;
        }
        if(value < 0.001) {
            decimalPlaces = 5;
        }

        // Checked after the places are chosen, so anything under 0.0001 percent never reaches
        // String.format. The HTML entity shows as "<" in the label.
        if(value < 0.0001) {
            return "&lt; 0.0001%";
        }

        return String.format("%1." + decimalPlaces + "f%%", value);
    }
    /**
     * Values of 1000 or more are rounded and printed with the default locale's grouping separator;
     * smaller ones keep two decimals.
     */
    private static String formatCount(double count) {
        if(count >= 1000) {
            long roundedCount = Math.round(count);
            return String.format("%,d", roundedCount);
        } else {
            return String.format("%1.2f", count);
        }
    }

    /**
     * Returns null when nothing selected has qualities, or on cancellation at any checked point.
     * Otherwise it returns totals for two populations: every scored base (InclTrim) and only bases
     * where retriever.isTrimmed is false (Trimmed). Counts and score sums are longs, so long
     * selections do not overflow an int.
     */
    static QualityStatistics computeQualityStatistics(SequenceGraph.SequencePropertyRetriever retriever, SequenceSelection selectionForStatistics, Cancelable cancelable) {
        long numValuesTrimmed = 0;
        long numValuesIncTrim = 0;

        long qualitySumTrimmed = 0;
        long qualitySumIncTrim = 0;

        double expectedErrorsTrimmed = 0;
        double expectedErrorsInclTrim = 0;

        // Start at 1 because each counted base multiplies them by u.b of its score.
        double errorFreeOddsTrimmed = 1;
        double errorFreeOddsInclTrim = 1;

        ThresholdCounts qualityThresholdCounts = new ThresholdCounts(getThresholdQualities());

        SequenceListSummary sequenceListSummary = retriever.getSequenceListSummary();

        // With a summary, its count of sequences with quality alone decides whether to stop early.
        // Without one, the selected rows are probed for any nucleotide graph.
        if(sequenceListSummary != null) {
            if(sequenceListSummary.getNumberOfSequencesWithQuality() == 0) {
                return null; // Nothing to do
            }
        }
        else {
            // Only checks that some selected row has a graph, not that it has qualities; rows
            // whose graph lacks qualities are skipped during the walk.
            boolean foundGraph = false;
            for (SequenceSelection.SelectionInterval selection : selectionForStatistics.getIntervals(false)) {
                Interval range = selection.getSequencesRange();
                for (int seqIndex = range.getMin(); seqIndex < range.getMaxExclusive(); ++seqIndex) {
                    // Row -1 is not probed here; the end-gaps branch reads it separately as
                    // annoGraph.
                    if(seqIndex != -1) {
                        foundGraph |= retriever.getNucleotideGraph(seqIndex) != null;
                    }
                }
            }
            if(!foundGraph) {
                return null;
            }
        }

        List<SequenceSelection.SelectionInterval> entries = selectionForStatistics.getIntervals(false);
        // For a circular alignment its length replaces the maximum sequence length, so a full
        // selection is judged against the circular length.
        int maximumLength = retriever.getMaximumSequenceLength();
        if(retriever.getCircularAlignmentLength() > 0) {
            maximumLength = retriever.getCircularAlignmentLength();
        }
        // True only for one interval running from residue 0 to exactly maximumLength over a
        // sequence range equal to Interval(0, number of sequences). For example, with 3 sequences
        // and length 500 that means residues 0 to 500 over Interval(0, 3).
        boolean selectionAllSeqs = entries.size() == 1 && entries.get(0).getMinResidue() == 0 && entries.get(0).getMaxResidue() == maximumLength &&
                entries.get(0).getSequencesRange().equals(new Interval(0, retriever.getNumberOfSequences())) ;

        EndGapsManager endGapsManager = retriever.getEndGapsManager();
        // The summary's precomputed distributions are reused only for a full selection. Any
        // partial selection falls through to per-base walking.
        if(sequenceListSummary != null && selectionAllSeqs) {
            // We can use the stats already computed
            for(ValueAndFrequencyDistribution.ValueAndFrequency qual : sequenceListSummary.getQualitiesExcludingGaps().getValues()) {
                // Each entry is a score with its frequency, so one entry adds many bases at once.
                // For example, score 30 seen 200 times adds 200 to the count and 6000 to the sum,
                // and multiplies the odds by u.b(30) raised to the power 200.
                int score = (int)qual.getValue();
                long nQual = qual.getFrequency();

                numValuesIncTrim += nQual;
                qualitySumIncTrim += score * nQual;
                qualityThresholdCounts.recordQuality(score, nQual);
                expectedErrorsInclTrim += u.a(score) * nQual;
                errorFreeOddsInclTrim *= Math.pow(u.b(score), nQual);
            }
            // The trimmed distribution feeds the untrimmed-only totals and recordTrimmedQuality,
            // mirroring the loop above.
            for(ValueAndFrequencyDistribution.ValueAndFrequency qual : sequenceListSummary.getQualitiesExcludingGapsTrimmed().getValues()) {
                int score = (int)qual.getValue();
                long nQual = qual.getFrequency();

                numValuesTrimmed += nQual;
                qualitySumTrimmed += score * nQual;
                qualityThresholdCounts.recordTrimmedQuality(score, nQual);
                expectedErrorsTrimmed += u.a(score) * nQual;
                errorFreeOddsTrimmed *= Math.pow(u.b(score), nQual);
            }
        }
        else {
            // singleSeq is reused by the end-gaps branch whenever the sequence range holds exactly
            // one index.
            final int[] singleSeq = new int[1];//we have allocated it as an array of size 1 once to make it more efficient than creating a single element array constantly.
            for (SequenceSelection.SelectionInterval selection : entries) {
                Interval range = selection.getSequencesRange();
                // Without an end-gaps manager every selected row is visited at every residue of
                // the interval. Residues past the row's graph length and bases scored
                // Integer.MIN_VALUE are skipped.
                if(endGapsManager == null) {
                    int[] sequences = new int[range.getLength()];
                    for (int i = 0, seqIndex = range.getFrom(); seqIndex < range.getToExclusive(); seqIndex++, i++) {
                        sequences[i] = seqIndex;
                    }
                    Interval basesRange = selection.getResidueInterval();
                    for (int seqIndex : sequences) {
                        ExtendedNucleotideGraph graph = retriever.getNucleotideGraph(seqIndex);
                        if(graph == null || !graph.hasSequenceQualities()) {
                            continue;
                        }

                        for (int baseNum = basesRange.getMin(); baseNum < basesRange.getMaxExclusive(); baseNum++) {
                            // Here cancellation is checked at every residue, unlike the throttled
                            // checks in the end-gaps branch.
                            if(cancelable.isCanceled()) {
                                return null;
                            }
                            if(baseNum >= graph.getSequenceLength()) {
                                continue;
                            }
                            int qualityScore = graph.getSequenceQuality(baseNum);
                            if (qualityScore == Integer.MIN_VALUE) {
                                // no quality score for this base
                                continue;
                            }

                            double err = u.a(qualityScore);
                            double eff = u.b(qualityScore);
                            // Every scored base counts toward the including-trim totals below, and
                            // only bases where isTrimmed is false also count toward the trimmed
                            // totals.
                            if (!retriever.isTrimmed(seqIndex, baseNum)) {
                                numValuesTrimmed++;
                                expectedErrorsTrimmed += err;
                                errorFreeOddsTrimmed *= eff;
                                qualitySumTrimmed += qualityScore;
                                qualityThresholdCounts.recordTrimmedQuality(qualityScore, 1);
                            }

                            qualityThresholdCounts.recordQuality(qualityScore, 1);

                            expectedErrorsInclTrim += err;

                            qualitySumIncTrim += qualityScore;

                            numValuesIncTrim++;

                            errorFreeOddsInclTrim *= eff;
                        }
                    }
                }
                else {
                    if(cancelable.isCanceled()) {
                        return null;
                    }
                    Interval basesRange = selection.getResidueInterval();
                    // Row -1 has its own graph, which is used only when the range contains -1 and
                    // the graph has qualities. It is added once per position after the other rows.
                    ExtendedNucleotideGraph annoGraph = range.contains(-1) ? retriever.getNucleotideGraph(-1) : null;
                    if(annoGraph != null && !annoGraph.hasSequenceQualities()) {
                        annoGraph = null;
                    }
                    // The circular length may be 0 or less for a non-circular view, which disables
                    // the wrap handling below. alignmentEnd is the character length of row 0.
                    int maximumSequenceLength = retriever.getCircularAlignmentLength();
                    int alignmentEnd = retriever.getSequenceCharSequence(0).length();
                    // For a single row the residue range is clipped to the span between its
                    // leading and trailing end gaps. For example, leading gaps of 100 and trailing
                    // gaps from 900 turn a selection of 0 to 1000 into 100 to 900. The clip is
                    // skipped when a positive circular length is smaller than where the trailing
                    // gaps start.
                    if(range.getLength() == 1) {
                        int seqIndex = range.getFrom();
                        if(seqIndex > -1) {
                            SequenceCharSequence seq = endGapsManager.getSequence(seqIndex);
                            if(maximumSequenceLength <= 0 || seq.getTrailingGapsStartIndex() <= maximumSequenceLength) {
                                //special case single sequences because we can do this massive optimisation
                                basesRange = basesRange.clipToRange(seq.getLeadingGapsLength(), seq.getTrailingGapsStartIndex());
                            }
                        }
                        // singleSeq is filled even for -1, which the inner loop then skips.
                        singleSeq[0] = seqIndex;
                    }

                    for (int position = basesRange.getMin(); position < basesRange.getMaxExclusive(); position++) {
                        // Multi-row ranges ask the manager which rows may cover this position, and
                        // cancellation is checked at every position for them.
                        int[] sequences = range.getLength() == 1 ? singleSeq : endGapsManager.getPotentialSequencesCoveringArray(position, maximumSequenceLength);
                        if(range.getLength() > 1 || position % 1000 == 0) {//we do this check every 1000 loops because it can be quite slow.
                            if(cancelable.isCanceled()) {
                                return null;
                            }
                        }
                        for (int i = 0; i < sequences.length; i++) {
                            int seqIndex = sequences[i];
                            if(seqIndex == -1) {
                                continue;
                            }
                            if(i > 0 && i % 1000 == 0) {//we do this check every 1000 loops because it can be quite slow.
                                if(cancelable.isCanceled()) {
                                    return null;
                                }
                            }
                            // Rows the manager returns that are outside the selected range are not
                            // counted.
                            if (!range.contains(seqIndex)) {
                                continue;
                            }
                            SequenceCharSequence seq = endGapsManager.getSequence(seqIndex);
                            // In a circular alignment a position may instead be read from its
                            // wrapped copy. If position plus the circular length is still before
                            // alignmentEnd and is not an end gap for this row, that later index is
                            // used. For example, with circular length 1000 and alignmentEnd 1500,
                            // position 200 is read at 1200 when the row has a base there.
                            int pos = position;
                            if(maximumSequenceLength > 0 && position + maximumSequenceLength < alignmentEnd && !seq.isEndGap(position + maximumSequenceLength)) {
                                pos += maximumSequenceLength;
                            }
                            // End gaps carry no base, so they are not counted.
                            if(seq.isEndGap(pos)) {
                                continue;
                            }
                            ExtendedNucleotideGraph graph = retriever.getNucleotideGraph(seqIndex);
                            if(graph == null || !graph.hasSequenceQualities()) {
                                continue;
                            }
                            if(pos >= graph.getSequenceLength()) {
                                continue;
                            }
                            int qualityScore = graph.getSequenceQuality(pos);
                            if(qualityScore == Integer.MIN_VALUE) {
                                // no quality score for this base
                                continue;
                            }

                            double err = u.a(qualityScore);
                            double eff = u.b(qualityScore);
                            if (!retriever.isTrimmed(seqIndex, pos)) {
                                numValuesTrimmed++;
                                expectedErrorsTrimmed += err;
                                errorFreeOddsTrimmed *= eff;
                                qualitySumTrimmed += qualityScore;
                                qualityThresholdCounts.recordTrimmedQuality(qualityScore, 1);
                            }

                            qualityThresholdCounts.recordQuality(qualityScore, 1);

                            expectedErrorsInclTrim += err;

                            errorFreeOddsInclTrim *= eff;
                            qualitySumIncTrim += qualityScore;
                            numValuesIncTrim++;
                        }
                        // The row -1 score is read at the unshifted position and counted in both
                        // populations, with no isTrimmed lookup.
                        if(annoGraph != null) {
                            int qualityScore = annoGraph.getSequenceQuality(position);
                            double err = u.a(qualityScore);
                            double eff = u.b(qualityScore);

                            numValuesTrimmed++;
                            expectedErrorsTrimmed += err;
                            errorFreeOddsTrimmed *= eff;
                            qualitySumTrimmed += qualityScore;

                            expectedErrorsInclTrim += err;
                            errorFreeOddsInclTrim *= eff;
                            qualitySumIncTrim += qualityScore;
                            numValuesIncTrim++;
                            qualityThresholdCounts.recordTrimmedQuality(qualityScore, 1);
                            qualityThresholdCounts.recordQuality(qualityScore, 1);
                        }
                    }
                }
            }
        }

        // Empty populations yield mean 0, expected errors 0 and odds 1. The section builders treat
        // a zero trimmed mean or error total as a cue to show the including-trim value.
        QualityStatistics qualityStatistics = new QualityStatistics();
        // Decided by the trimmed count alone, so one untrimmed base among several trimmed ones
        // still counts as single.
        qualityStatistics.singleNucleotide = numValuesTrimmed == 1;
        if(numValuesIncTrim != 0) {
            // For example, a score sum of 3500 over 100 bases gives a mean of 35.0.
            qualityStatistics.meanConfidenceInclTrim = (double)qualitySumIncTrim / numValuesIncTrim;
            qualityStatistics.expectedErrorsInclTrim = expectedErrorsInclTrim;
            qualityStatistics.errorFreeOddsInclTrim = errorFreeOddsInclTrim;
        }
        else {
            qualityStatistics.meanConfidenceInclTrim = 0;
            qualityStatistics.expectedErrorsInclTrim = 0;
            qualityStatistics.errorFreeOddsInclTrim = 1;

        }

        if(numValuesTrimmed != 0) {
            qualityStatistics.meanConfidence = (double)qualitySumTrimmed / numValuesTrimmed;
            qualityStatistics.expectedErrors = expectedErrorsTrimmed;
            qualityStatistics.errorFreeOdds = errorFreeOddsTrimmed;
        }
        else {
            qualityStatistics.meanConfidence = 0;
            qualityStatistics.expectedErrors = 0;
            qualityStatistics.errorFreeOdds = 1;
        }

        qualityStatistics.thresholds = qualityThresholdCounts;

        return qualityStatistics;
    }

    /**
     *
     * @return set of unique integer quality scores represented by current threshold configuration
     */
    private static int[] getThresholdQualities() {
        // The set removes duplicates, so the array can have one to three entries. For example, 30
        // together with the values 20 and 30 gives [20, 30].
        Set<Integer> thresholds = new HashSet<Integer>();
        thresholds.add(30);
        thresholds.add(BinningOptions.a().i());
        thresholds.add(BinningOptions.a().j());

        List<Integer> thresholdList = new ArrayList<Integer>(thresholds);

        // Sorted so the thresholds, and their text lines, come out in ascending order.
        Collections.sort(thresholdList);

        int[] thresholdArray = new int[thresholdList.size()];
        for(int i=0; i < thresholdList.size(); i++) {
            thresholdArray[i] = thresholdList.get(i);
        }
        return thresholdArray;
    }
}
