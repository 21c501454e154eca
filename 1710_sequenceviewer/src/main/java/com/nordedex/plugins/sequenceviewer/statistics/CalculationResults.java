/*
 * Holds the figures computed for a sequence viewer selection and renders them as the text blocks
 * of a statistics panel. The fields are package-private and have no setters here, so they are
 * filled in directly from within the package. getStatisticsSections is the entry point. It asks
 * each section builder for a StatisticsSection, and a builder returns null when the boxed value
 * that gates it is null. Each section carries a key, a value, HTML-like text and a fractional
 * order number from 0.05 to 0.9. The codonUsage field feeds the translation, amino acid and codon
 * tables.
 */
package com.nordedex.plugins.sequenceviewer.statistics;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerStatisticsControls;
import com.nordedex.utilities.StringPadding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;

/**
 * Results of the sequence viewer statistics calculations
 */
@SuppressWarnings("UnusedDeclaration")
public class CalculationResults {

    /**
     * identicalSitesSection tests only percentageIdentical for null and then formats
     * percentageIdenticalCount, so the two are expected to be set together. percentageSimilarity
     * is shown as "Pairwise Identity".
     */
    Double percentageSimilarity;        // null if cannot be calculated
    Double percentageIdentical;
    Integer percentageIdenticalCount;
    /**
     * Compared and hashed by content through Arrays, not by reference. Within this class it is
     * used only in equals, hashCode and toString.
     */
    long[] counts;
    int selectionLength;
    int validityCounter;

    /**
     * readLengthsSection returns null while readLengthsNumber is null. When the number is 1, only
     * readLengthsMean is shown, as the single length.
     */
    Integer readLengthsNumber;    // null if cannot be calculated
    Double readLengthsMean;
    Double readLengthsStandardDeviation;
    Integer readLengthsMin;
    Integer readLengthsMax;

    /**
     * coverageSection returns null while coverageLength is null. referenceSequenceBases and
     * referenceSequenceBasesCovered drive the reference coverage line, which is shown only when
     * the base count is positive.
     */
    Integer coverageLength;      // null if cannot be calculated
    Double coverageMean;
    Double coverageMeanForward;
    Double coverageMeanReverse;
    Integer coverageMin;
    Integer coverageMax;
    Integer referenceSequenceBases;
    Integer referenceSequenceBasesCovered;
    Double coverageStandardDeviation;

    /**
     * The source for the translation, amino acid and codon sections and for getStateCounts.
     * translationSection reads it with no null test, so nucleotide contexts are expected to have
     * it set.
     */
    public AminoAcidStatistics codonUsage;

    public List<SequenceViewerExtension.StatisticsSection> statisticsSections = new ArrayList<>();

    /**
     * Folds the same 21 fields that equals compares with the usual 31 multiplier, using 0 for
     * null, so equal objects hash alike. statisticsSections is left out of both methods.
     */
    @Override
    public int hashCode() {
        int result = percentageSimilarity != null ? percentageSimilarity.hashCode() : 0;
        result = 31 * result + (percentageIdentical != null ? percentageIdentical.hashCode() : 0);
        result = 31 * result + (percentageIdenticalCount != null ? percentageIdenticalCount.hashCode() : 0);
        result = 31 * result + (counts != null ? Arrays.hashCode(counts) : 0);
        result = 31 * result + selectionLength;
        result = 31 * result + validityCounter;
        result = 31 * result + (readLengthsNumber != null ? readLengthsNumber.hashCode() : 0);
        result = 31 * result + (readLengthsMean != null ? readLengthsMean.hashCode() : 0);
        result = 31 * result + (readLengthsStandardDeviation != null ? readLengthsStandardDeviation.hashCode() : 0);
        result = 31 * result + (readLengthsMin != null ? readLengthsMin.hashCode() : 0);
        result = 31 * result + (readLengthsMax != null ? readLengthsMax.hashCode() : 0);
        result = 31 * result + (coverageLength != null ? coverageLength.hashCode() : 0);
        result = 31 * result + (coverageMean != null ? coverageMean.hashCode() : 0);
        result = 31 * result + (coverageMeanForward != null ? coverageMeanForward.hashCode() : 0);
        result = 31 * result + (coverageMeanReverse != null ? coverageMeanReverse.hashCode() : 0);
        result = 31 * result + (coverageMin != null ? coverageMin.hashCode() : 0);
        result = 31 * result + (coverageMax != null ? coverageMax.hashCode() : 0);
        result = 31 * result + (referenceSequenceBases != null ? referenceSequenceBases.hashCode() : 0);
        result = 31 * result + (referenceSequenceBasesCovered != null ? referenceSequenceBasesCovered.hashCode() : 0);
        result = 31 * result + (coverageStandardDeviation != null ? coverageStandardDeviation.hashCode() : 0);
        result = 31 * result + (codonUsage != null ? codonUsage.hashCode() : 0);
        return result;
    }

    /**
     * The boxed Doubles are compared with Objects.equals, which uses Double.equals, so NaN matches
     * NaN while 0.0 and -0.0 differ. Primitive ints are checked first because they cost least.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        CalculationResults other = (CalculationResults) obj;
        if (selectionLength != other.selectionLength) {
            return false;
        }
        if (validityCounter != other.validityCounter) {
            return false;
        }
        if (!Objects.equals(codonUsage, other.codonUsage)) {
            return false;
        }
        if (!Arrays.equals(counts, other.counts)) {
            return false;
        }
        if (!Objects.equals(coverageLength, other.coverageLength)) {
            return false;
        }
        if (!Objects.equals(coverageMax, other.coverageMax)) {
            return false;
        }
        if (!Objects.equals(coverageMean, other.coverageMean)) {
            return false;
        }
        if (!Objects.equals(coverageMeanForward, other.coverageMeanForward)) {
            return false;
        }
        if (!Objects.equals(coverageMeanReverse, other.coverageMeanReverse)) {
            return false;
        }
        if (!Objects.equals(coverageMin, other.coverageMin)) {
            return false;
        }
        if (!Objects.equals(coverageStandardDeviation, other.coverageStandardDeviation)) {
            return false;
        }
        if (!Objects.equals(percentageIdentical, other.percentageIdentical)) {
            return false;
        }
        if (!Objects.equals(percentageIdenticalCount, other.percentageIdenticalCount)) {
            return false;
        }
        if (!Objects.equals(percentageSimilarity, other.percentageSimilarity)) {
            return false;
        }
        if (!Objects.equals(readLengthsMax, other.readLengthsMax)) {
            return false;
        }
        if (!Objects.equals(readLengthsMean, other.readLengthsMean)) {
            return false;
        }
        if (!Objects.equals(readLengthsMin, other.readLengthsMin)) {
            return false;
        }
        if (!Objects.equals(readLengthsNumber, other.readLengthsNumber)) {
            return false;
        }
        if (!Objects.equals(readLengthsStandardDeviation, other.readLengthsStandardDeviation)) {
            return false;
        }
        if (!Objects.equals(referenceSequenceBases, other.referenceSequenceBases)) {
            return false;
        }
        if (!Objects.equals(referenceSequenceBasesCovered, other.referenceSequenceBasesCovered)) {
            return false;
        }
        return true;
    }

    /**
     * Debug text listing every compared field; counts is expanded with Arrays.toString rather than
     * printed as an array reference.
     */
    @Override
    public String toString() {
        return "CalculationResults{" +
                "percentageSimilarity=" + percentageSimilarity +
                ", percentageIdentical=" + percentageIdentical +
                ", percentageIdenticalCount=" + percentageIdenticalCount +
                ", counts=" + Arrays.toString(counts) +
                ", selectionLength=" + selectionLength +
                ", validityCounter=" + validityCounter +
                ", readLengthsNumber=" + readLengthsNumber +
                ", readLengthsMean=" + readLengthsMean +
                ", readLengthsStandardDeviation=" + readLengthsStandardDeviation +
                ", readLengthsMin=" + readLengthsMin +
                ", readLengthsMax=" + readLengthsMax +
                ", coverageLength=" + coverageLength +
                ", coverageMean=" + coverageMean +
                ", coverageMeanForward=" + coverageMeanForward +
                ", coverageMeanReverse=" + coverageMeanReverse +
                ", coverageMin=" + coverageMin +
                ", coverageMax=" + coverageMax +
                ", referenceSequenceBases=" + referenceSequenceBases +
                ", referenceSequenceBasesCovered=" + referenceSequenceBasesCovered +
                ", coverageStandardDeviation=" + coverageStandardDeviation +
                ", codonUsage=" + codonUsage +
                '}';
    }

    /**
     * Sections are added in a fixed sequence, but each also carries its own order number.
     * isProtein and isNucleotides can both be false for other sequence types. In that case the
     * length header reads "Nucleotide Statistics" and no translation section is added. The
     * frequency table follows isShowingNucleotides, not the sequence type, and isAlignment doubles
     * as the "percent of non-gaps" switch.
     */
    public List<SequenceViewerExtension.StatisticsSection> getStatisticsSections(ViewerCalculator.CalculationContext calculationContext, SequenceViewerContext context) {
        // A raw NullIgnoringList receives builder results that may be null when their statistic is
        // absent.
        List result = new NullIgnoringList();
        boolean isProtein = context.getSequenceType().equals(SequenceType.AMINO_ACID);
        boolean isNucleotides = context.getSequenceType().equals(SequenceType.NUCLEOTIDE);

        result.add(lengthSection(isProtein));
        result.add(sequencesSection(context, context.editor));
        // Identical-sites and pairwise-identity figures only make sense across aligned rows, so
        // they are requested only for alignments.
        if(context.isAlignment()) {
            result.add(identicalSitesSection());
            result.add(identitySection());
        }
        if(isNucleotides) {
            result.add(translationSection());
        }
        result.add(coverageSection(context));
        result.add(readLengthsSection(context));
        result.addAll(frequencySections(context.isShowingNucleotides() ? calculationContext.frequencyStatistics.getNucleotideFrequencies() : calculationContext.frequencyStatistics.getAminoAcidFrequencies(),
                calculationContext.excludesConsensus, context.isAlignment(), isNucleotides));
        result.addAll(codonSections());

        return result;
    }

    /**
     * Any type other than amino acid is labelled as nucleotides with a "bp" unit. For example,
     * 1234 becomes "Length: 1,234 bp". Order 0.05 puts it first.
     */
    private SequenceViewerExtension.StatisticsSection lengthSection(boolean isProtein) {
        if(!isProtein) {
            return new SequenceViewerExtension.StatisticsSection("selectionLength", selectionLength,
                    "<b style=\"font-size: 14pt\">Nucleotide Statistics:</b>\n" +
                            "Length: " + StringUtilities.commaFormat(selectionLength) + " bp", 0.05);
        } else {
            return new SequenceViewerExtension.StatisticsSection("selectionLength", selectionLength,
                    "<b style=\"font-size: 14pt\">Protein Statistics:</b>\n" +
                            "Length: " + StringUtilities.commaFormat(selectionLength) + " aa", 0.05);
        }

    }

    private SequenceViewerExtension.StatisticsSection identicalSitesSection() {
        if(percentageIdentical != null) {
            return new SequenceViewerExtension.StatisticsSection("identicalSites", percentageIdenticalCount,
                    String.format("Identical Sites: %,d", percentageIdenticalCount) + " (" + formatPercent(percentageIdentical) + ")", 0.15);
        }
        return null;
    }

    private SequenceViewerExtension.StatisticsSection identitySection() {
        if (percentageSimilarity != null) {
            return new SequenceViewerExtension.StatisticsSection("identity", percentageSimilarity, "Pairwise Identity: " + formatPercent(percentageSimilarity), 0.16);
        }
        return null;
    }

    /**
     * Shown only when the viewer holds more than one sequence. Its value is the number of selected
     * sequences, not residues.
     */
    private SequenceViewerExtension.StatisticsSection sequencesSection(SequenceViewerContext context, SequenceViewerExtension.PropertyRetrieverAndEditor viewer) {
        if(context.getSequenceCount() > 1) {
            int length = countSelectedLength(viewer);
            String text = "Sequences: " + StringUtilities.commaFormat(length);

            return new SequenceViewerExtension.StatisticsSection("sequences", length, text, 0.125);
        }
        return null;
    }

    /**
     * Each interval's sequence range goes into a LinkedHashSet, so intervals with equal ranges are
     * counted once. For example, two column intervals both spanning the same 3-sequence range add
     * 3, not 6. Unequal but overlapping ranges are both added in full.
     */
    private int countSelectedLength(SequenceViewerExtension.PropertyRetrieverAndEditor viewer) {
        Set<Interval> sequenceIntervals = new LinkedHashSet<>();
        int length = 0;
        // The double cast through a raw List turns the untyped interval list into
        // SelectionInterval elements.
        for(SequenceSelection.SelectionInterval interval : (List<SequenceSelection.SelectionInterval>) (List) viewer.getSelectionForStatistics().getIntervals(false)) {
            sequenceIntervals.add(interval.getSequencesRange());
        }
        for(Interval i : sequenceIntervals) {
            length += i.getLength();
        }

        return length;
    }

    /**
     * Builds a monospaced table with a header row, one row per state, an optional GC row and an
     * All row. Columns are appended one pass at a time, with padToEqualLength between passes, so
     * each new column starts at one offset. A section is still returned when the total is zero;
     * its text is then empty or holds only the consensus note.
     */
    private List<SequenceViewerExtension.StatisticsSection> frequencySections(SequenceViewerExtension.StateFrequencies<? extends State> rawFrequencies, boolean excludingConsensus,
                                                             boolean isPercentOfNonGaps, boolean isNucleotides) {
        List<SequenceViewerExtension.StatisticsSection> statisticsSections = new ArrayList<>();

        StringBuilder text = new StringBuilder();
        // With a zero total no rows are built, which keeps every percentage division below from
        // seeing an empty count.
        if (rawFrequencies.getTotal() > 0) {
            // The GC row appears only when getAtgcCountIncludingSW is positive. That same test
            // keeps the GC percentage at the denominator below from being zero.
            boolean includeGcRow = rawFrequencies.getAtgcCountIncludingSW() > 0;
            // Row layout example: 5 states with GC gives 8 rows, with the header at 0, states at
            // 1–5, GC at 6 and All at 7.
            String[] states = new String[rawFrequencies.getStates().size() + (includeGcRow ? 1 : 0) + 2];     // +2 for header and totals
            // Without a GC row, gcRow equals the last state row's index. Every write to it is
            // guarded by includeGcRow, so that row is never overwritten.
            int gcRow = states.length - 2;
            int allRow = states.length - 1;
            int stateRow = 0;

            // The header label is an empty bold pair so it pads to the same width as the state
            // labels. Its length is subtracted again when the "/ambig" line is built.
            states[stateRow] = "<b></b>";
            stateRow++;
            for (State state : rawFrequencies.getStates()) {
                states[stateRow] = "<b>" + state + "</b>: ";
                stateRow++;
            }
            if (includeGcRow) {
                states[gcRow] = ("<b>GC</b>: ");
            }
            states[allRow] = "<b>All:</b>";

            // Pads the label column so the counts appended next line up.
            StringPadding.padToEqualLength(states);

            stateRow = 0;
            states[stateRow] += "Freq ";
            stateRow++;
            for (State state : rawFrequencies.getStates()) {
                states[stateRow] += String.format("%,d ", rawFrequencies.getFrequency(state));
                stateRow++;
            }

            if (includeGcRow) {
                states[gcRow] += String.format("%,d ", rawFrequencies.getGcCountIncludingS());
            }
            // The All row counts every non-gap residue, so gap counts are left out of it.
            states[allRow] += String.format("%,d ", rawFrequencies.getTotalExcludingGaps());

            StringPadding.padToEqualLength(states);

            // Despite its name, this is the share of non-gap residues that are ambiguous. For
            // example, 1000 non-gap with 990 unambiguous gives 0.01.
            double gapFreq = rawFrequencies.getTotalExcludingGaps() > 0 ? ((double) (rawFrequencies.getTotalExcludingGaps() - rawFrequencies.getTotalExcludingGapsAndAmbiguities()) / rawFrequencies.getTotalExcludingGaps()) : 0;
            // The extra unambiguous-only column appears when at least 0.1% of non-gaps are
            // ambiguous and some unambiguous residues remain. For example, 1 ambiguous in 2000
            // gives 0.0005, so no column.
            boolean displayNonAmbigsFrequencies = gapFreq >= 0.001 && rawFrequencies.getTotalExcludingGapsAndAmbiguities() > 0;

            stateRow = 0;

            // Non-alignments get a plain "%" heading, while alignments state that percentages are
            // of non-gaps.
            if (!isPercentOfNonGaps) {
                states[stateRow] = states[stateRow] + "   % ";
            } else {
                if (displayNonAmbigsFrequencies) {
                    states[stateRow] += " % non-gap ";
                } else {
                    states[stateRow] += " % of non-gaps ";
                }
            }

            String percentFormat = " %4.1f%%";
            stateRow++;
            // A gap state is a percent of the grand total, while any other state is a percent of
            // non-gaps. For example, with total 100, 20 gaps and A=40, gap shows 20.0% and A shows
            // 50.0%.
            for (State state : rawFrequencies.getStates()) {
                double freq = rawFrequencies.getFrequency(state) * 100.0;

                double freqDisplay;
                if (state.isGap()) {
                    freqDisplay = freq / rawFrequencies.getTotal();
                } else {
                    freqDisplay = rawFrequencies.getTotalExcludingGaps() > 0 ? (freq / rawFrequencies.getTotalExcludingGaps()) : 0;
                }

                states[stateRow] += String.format(percentFormat, freqDisplay);
                stateRow++;
            }

            if (includeGcRow) {
                states[gcRow] += String.format(percentFormat, (100 * (double) rawFrequencies.getGcCountIncludingS() / rawFrequencies.getAtgcCountIncludingSW()));
            }
            // All reads 100% unless every residue is a gap, in which case it reads 0.0%.
            states[allRow] += String.format(percentFormat, rawFrequencies.getTotalExcludingGaps() > 0 ? 100.0 : 0.0);

            String ambigString = null;
            // Padding first aligns the new column. For alignments, ambigString becomes a second
            // header line that places "/ambig" under the second "% non-gap" heading.
            if (displayNonAmbigsFrequencies) {
                StringPadding.padToEqualLength(states);
                if (isPercentOfNonGaps) {
                    ambigString = CharSequenceUtilities.repeatedCharSequence(" ", states[0].length() - "<b></b>".length()).toString() + "   /ambig";
                }
                states[0] += (isPercentOfNonGaps ? " % non-gap" : "  % non-ambig");

                stateRow = 1;

                String ambigPromptOnlySpace = "    ";
                for (State state : rawFrequencies.getStates()) {
                    long freq = rawFrequencies.getFrequency(state);

                    String f = "";
                    // Ambiguous and gap rows get no value in this column. For non-alignments, the
                    // four leading spaces match the wider "  % non-ambig" heading.
                    if (!(state.isAmbiguous() || state.isGap())) {
                        // Percent of unambiguous residues only. For example, A=495 of 990
                        // unambiguous gives 50.0%.
                        double freqEx = (100 * freq) / (double) rawFrequencies.getTotalExcludingGapsAndAmbiguities();
                        f = String.format(percentFormat, freqEx);
                        if (!isPercentOfNonGaps) {
                            f = ambigPromptOnlySpace + f;
                        }
                    }

                    states[stateRow] += f;
                    stateRow++;
                }
                if (includeGcRow) {
                    if (!isPercentOfNonGaps) {
                        states[gcRow] += ambigPromptOnlySpace;
                    }
                    // The GC share here uses the counts that exclude S and W instead of the
                    // including counts used in the earlier GC column.
                    states[gcRow] += String.format(percentFormat, 100.0 * rawFrequencies.getGcCountExcludingS() / (double) rawFrequencies.getAtgcCountExcludingSW());
                }
            }

            // The whole header row is bolded only after all padding passes, so its widths were
            // measured before these tags were added.
            states[0] = "<b>" + states[0] + "</b>";
            if (ambigString != null) {
                // Inserts the "/ambig" line directly under the header, shifting every state row
                // down by one.
                String[] tempClone = new String[states.length + 1];
                tempClone[0] = states[0];
                tempClone[1] = "<b>" + ambigString + "</b>";
                System.arraycopy(states, 1, tempClone, 2, states.length - 1);
                states = tempClone;
            }
            String others = null;
            for (String s : states) {
                // A row whose label starts with "-" is held back and written last with " (of
                // any)". A blank line is left in its place; if several rows match, only the last
                // one is kept.
                if (s.startsWith("<b>-")) {
                    others = s;
                    text.append("\n");
                } else {
                    text.append(s).append("\n");
                }
            }
            if (others != null) {
                text.append(others).append(" (of any)\n");
            }
            // Drops the final newline. At least one row was appended, so the text is never empty
            // here.
            text.delete(text.length() - 1, text.length());
        }

        // The consensus note is added even when no table was built.
        if (excludingConsensus) {
            text.append("\n(Excludes consensus)");
        }

        String html = "\n<span style=\"font-family:monospaced; font-size:" + SequenceViewerStatisticsControls.FONT_SIZE + ";\">" + text.toString() + "</span>";

        // Nucleotide frequencies sit at 0.375, and other types at 0.7, after the read length
        // section.
        double startIndex = isNucleotides ? 0.375 : 0.7;
        statisticsSections.add(new SequenceViewerExtension.StatisticsSection("frequencies", null, html, startIndex));

        return statisticsSections;
    }

    /**
     * Converts codonUsage's amino acid entries to state counts in entry order. It returns an empty
     * map when codonUsage or its entries are null, or when all occurrences sum to zero. If two
     * entries map to one state, the later count replaces the earlier one while the map keeps the
     * first position.
     */
    public Map<AminoAcidState, Long> getStateCounts() {
        if (codonUsage == null || codonUsage.getAminoAcidEntries() == null) {
            return Collections.emptyMap();
        }
        Map<AminoAcidState, Long> counts = new LinkedHashMap<>();
        long totalCount = 0;
        for (AminoAcidStatistics.AminoAcidEntry entry : codonUsage.getAminoAcidEntries()) {
            counts.put(AminoAcids.getState(entry.getAminoAcid()), (long)entry.getOccurrences());
            totalCount+=entry.getOccurrences();
        }
        return totalCount > 0 ? counts : Collections.<AminoAcidState, Long>emptyMap();
    }

    /**
     * Takes a value already in percent and adds decimals until a value below 100 no longer rounds
     * to "100.". For example, 99.96 gives "100.0%" at one decimal and "99.96%" at two. A value of
     * 100 or more stops after one decimal.
     */
    public static String formatPercent(double d) {
        int decimalDigits = 1;
        String perc;
        do {
            perc = String.format("%1." + decimalDigits + "f%%", d);
            decimalDigits++;
        } while (d < 100 && perc.startsWith("100."));
        return perc;
    }

    /**
     * Takes a fraction and always shows one decimal in a field five characters wide. For example,
     * 0.0512 gives "5.1%", which is padded to " 5.1%". A value that rounds to 100 but is not
     * exactly 1 is capped at "99.9%" (so 0.9996 becomes 99.9%), and exactly 1 gives " 100%".
     */
    private static String formatPercentOneDecimal(double d) {
        String s = String.format("%1.1f%%", d*100);
        if(s.startsWith("100.")) {
            if(d == 1) {
                s = " 100%";
            }
            else {
                s = "99.9%";
            }
        }
        if(s.charAt(1) == '.') {
            s = " " + s;
        }
        return s;
    }

    /**
     * Without a pro license, the title carries the restricted name and every figure stays "-".
     * With more than one base, all figures are filled. With exactly one base, the title holds that
     * base's mean depth and only the strand means are filled. Depth lines are written only for
     * contigs, and a reference line is added when reference options are enabled.
     */
    public SequenceViewerExtension.StatisticsSection coverageSection(SequenceViewerContext context) {
        if(coverageLength == null) {
            return null;
        }
        String text = "";
        String title = "Coverage:";
        String mean = "-";
        String forwardMean = "-";
        String reverseMean = "-";
        String stDev = "-";
        String min = "-";
        String max = "-";
        if (!License.isProVersion()) {
            title = "Coverage <font color=gray>(" + License.restrictedName(false) + ")</font>:";
        } else if (coverageLength > 1) {
            title = String.format("Coverage of %,d bases:", coverageLength);
            mean = String.format("%1.1f", coverageMean);
            stDev = String.format("%1.1f", coverageStandardDeviation);
            min = "" + coverageMin;
            max = "" + coverageMax;
            forwardMean = coverageMeanForward != null ? String.format("%1.1f", coverageMeanForward) : "?";
            reverseMean = coverageMeanReverse != null ? String.format("%1.1f", coverageMeanReverse) : "?";
        } else if (coverageLength == 1) {
            title = "Coverage of base: " + coverageMean.intValue();
            forwardMean = coverageMeanForward != null ? String.format("%1.0f", coverageMeanForward) : "?";
            reverseMean = coverageMeanReverse != null ? String.format("%1.0f", coverageMeanReverse) : "?";
        }

        if(context.isContig()) {
            text += title;
            text += formatStatsSummary(mean, stDev, min, max);
            text += "\n" + "  Forward: " + forwardMean + "   Reverse: " + reverseMean;
        }

        if(context.referenceSequenceOptions.isEnabled() && referenceSequenceBases!= null && referenceSequenceBases > 0){
            double perc = 100.0 * referenceSequenceBasesCovered / (double)referenceSequenceBases;
            // Shows "100%" when every reference base is covered. Otherwise decimals are added
            // until the text stops starting with "100". For example, 9999 of 10000 gives "100.0%"
            // and then "99.99%".
            String percentage = "100%";
            if(!referenceSequenceBases.equals(referenceSequenceBasesCovered)) {
                int decimal = 1;
                while (percentage.startsWith("100")) {
                    percentage = String.format("%1." + decimal + "f%%", perc);
                    decimal++;
                }
            }
            String refBaseStatement = "";
            // Example suffixes: when reference bases equal coverageLength and 900 of 1,000 are
            // covered, the suffix is " (900 bp)". When they differ and all are covered, it is " of
            // 1,000 bp". When they differ and coverage is partial, it is " (900 of 1,000)".
            if(referenceSequenceBases.equals(coverageLength)) {
                if(!referenceSequenceBasesCovered.equals(coverageLength)) {
                    refBaseStatement += " (" + StringUtilities.commaFormat(referenceSequenceBasesCovered) + " bp)";
                }
            }
            else {
                if(referenceSequenceBases.equals(referenceSequenceBasesCovered)) {
                    refBaseStatement += " of " + StringUtilities.commaFormat(referenceSequenceBases) + " bp";
                }
                else {
                    refBaseStatement += " (" + StringUtilities.commaFormat(referenceSequenceBasesCovered) + " of " + StringUtilities.commaFormat(referenceSequenceBases) + ")";
                }
            }

            // The reference line is indented to sit under the contig coverage block, or stands
            // alone with its own label.
            String refPrompt = context.isContig() ? "  Ref-Seq" : "Ref-Seq Coverage";
            if(!text.isEmpty()) {
                text += "\n";
            }
            text += refPrompt + ": " + percentage + refBaseStatement;
        }

        // If neither the contig block nor the reference line produced text, no section is
        // returned. Otherwise the value is coverageMean at order 0.2.
        if(!text.isEmpty()) {
            return new SequenceViewerExtension.StatisticsSection("coverage", coverageMean, "\n" + text, 0.2);
        }

        return null;
    }

    /**
     * Lays out mean and standard deviation on one indented line and minimum and maximum on the
     * next.
     */
    private static String formatStatsSummary(String mean, String stDev, String min, String max) {
        return "\n" +
                "  Mean: " + mean + "       Std Dev: " + stDev + "\n" +
                "  Minimum: " + min + "    Maximum: " + max;
    }

    /**
     * Returns a section whenever readLengthsNumber is set, including under the restricted license.
     * Here the alphabet comes from the editor rather than the sequence type. For example, 12 reads
     * in an alignment give "Ungapped lengths of 12 reads:". A single sequence gives "Length of
     * sequence: 1,234", taken from readLengthsMean.
     */
    public SequenceViewerExtension.StatisticsSection readLengthsSection(SequenceViewerContext context) {
        if(readLengthsNumber == null) {
            return null;
        }

        boolean isNucleotides = context.editor.getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE;

        String baseString = context.isAlignment() ? "Ungapped length" : "Length";
        String type = context.isContig() ? "read" : "sequence";
        String title = baseString + "s:";
        String mean = "-";
        String stDev = "-";
        String min = "-";
        String max = "-";


        if (!License.isProVersion()) {
            title = "Read Lengths <font color=gray>(" + License.restrictedName(false) + ")</font>:";
        } else if (readLengthsNumber > 1) {
            title = String.format("%ss of %,d %ss:", baseString, readLengthsNumber, type);
            mean = String.format("%1.1f", readLengthsMean);
            stDev = String.format("%1.1f", readLengthsStandardDeviation);
            min = "" + readLengthsMin;
            max = "" + readLengthsMax;
        } else if (readLengthsNumber == 1) {
            title = String.format("%s of %s: %,d", baseString, type, readLengthsMean.intValue());
        }

        String text = "\n" + title + formatStatsSummary(mean, stDev, min, max);

        if(!isNucleotides) {
            text += "\n";
        }

        // Non-nucleotide text gets a trailing newline and order 0.45, while nucleotides get 0.225.
        double order = isNucleotides ? 0.225 : 0.45;

        return new SequenceViewerExtension.StatisticsSection("readLengths", readLengthsMean, text, order);
    }

    /**
     * Returns null when there are no translations. With several translations the mean length uses
     * integer division; for example, 3 translations totalling 100 aa show 33. The header carries
     * an "Options" link whose href is "codonUsage", and order 0.500001 places it just after 0.5.
     */
    private SequenceViewerExtension.StatisticsSection translationSection() {
        List<SequenceDocument> translatedDocs = codonUsage.getTranslations();
        if(translatedDocs != null && translatedDocs.size() > 0) {
            int totalLength = translatedDocs.stream().mapToInt(SequenceDocument::getSequenceLength).sum();
            int number = translatedDocs.size();

            StringBuilder text = new StringBuilder();
            text.append(" \n<b style=\"font-size: 14pt\">Translation Statistics:</b> <a href=\"codonUsage\">Options</a>\n");
            if (number > 1) {
                text.append("Length (mean): ").append(totalLength / number).append(" aa");
            } else {
                text.append("Length: ").append(totalLength).append(" aa");
            }

            return new SequenceViewerExtension.StatisticsSection("translationFrequencies", null, text.toString(), 0.500001);
        }

        return null;
    }

    /**
     * Runs only when codonUsage and its codon entries are set, but it also reads the amino acid
     * entries. It produces two sections: an amino acid frequency table at 0.8 and a codon table at
     * 0.9. The first shares the key "translationFrequencies" with translationSection.
     */
    public List<SequenceViewerExtension.StatisticsSection> codonSections() {
        List<SequenceViewerExtension.StatisticsSection> sections = new ArrayList<>();
        if (codonUsage != null && codonUsage.getCodonEntries() != null) {
            StringBuilder statsText = new StringBuilder();
            String start = " \n";
            long totalLength = 0;
            for(AminoAcidStatistics.AminoAcidEntry entry : codonUsage.getAminoAcidEntries()) {
                totalLength += entry.getOccurrences();
            }

            // The count column is at least 4 wide, or as wide as the formatted total. For example,
            // a total of 12,345 gives width 6, and the "Freq" heading gets 3 extra spaces.
            int minLength = Math.max(4, String.format("%,d", totalLength).length());
            String emptyPrompt = CharSequenceUtilities.repeatedCharSequence(" ", minLength + 1 - 4).toString();

            String textTitle = "<b>   Freq" + emptyPrompt + "  %</b>\n";
            statsText.append(textTitle);

            for(AminoAcidStatistics.AminoAcidEntry entry : codonUsage.getAminoAcidEntries()) {
                char aa = entry.getAminoAcid();
                String show = aa + ":  ";
                show += padCount(minLength, entry.getOccurrences());
                // Rows for '?' and 'X' show only a count, with no percentage.
                if(aa != '?' && aa != 'X') {
                    show += formatPercentOneDecimal(entry.getFrequency()) + "  ";
                }
                statsText.append(show).append("\n");
            }
            // The All row shows " 100%" when any amino acids were counted, and " 0.0%" otherwise.
            String show = "All:" + padCount(minLength, totalLength) + formatPercentOneDecimal(totalLength > 0 ? 1 : 0) + "\n";
            statsText.append(show);

            String aaText = start + "<span style=\"font-family:monospaced; font-size:" + SequenceViewerStatisticsControls.FONT_SIZE + ";\">" + statsText.toString() + "</span>";

            sections.add(new SequenceViewerExtension.StatisticsSection("translationFrequencies", null, aaText, 0.8));

            StringBuilder codonText = new StringBuilder();
            codonText.append("\n<span style=\"font-family:monospaced; font-size:").append(SequenceViewerStatisticsControls.FONT_SIZE).append(";\"><b>");
            String codonTitle = "Codon AA  % of AA  Freq";

            codonText.append(codonTitle);
            codonText.append("</b></span>\n");
            for(AminoAcidStatistics.CodonEntry codonEntry : codonUsage.getCodonEntries()) {
                String codonStatsText;
                // An entry with a null codon is the row for codons containing ambiguities; it
                // shows only its count.
                if(codonEntry.getCodon() == null) {
                    codonStatsText = "Codons with ambigs";
                }
                else {
                    codonStatsText = codonEntry.getCodon() + "   " + codonEntry.getAminoAcid() + "  ";
                    codonStatsText += "  " + formatPercentOneDecimal(codonEntry.getFrequencyInGroup()) + "  ";
                }
                codonText.append(codonStatsText + " " +  String.format("%,d", codonEntry.getCount())).append("\n");
            }

            String codonUseText = "\n<span style=\"font-family:monospaced; font-size:" + SequenceViewerStatisticsControls.FONT_SIZE + ";\">" + codonText.toString() + "</span>";

            sections.add(new SequenceViewerExtension.StatisticsSection("codonFrequencies", null, codonUseText, 0.9));
        }
        return sections;
    }

    /**
     * Right-pads the comma-formatted count to len + 1 characters and never truncates. For example,
     * len 4 and count 7 give "7" followed by four spaces.
     */
    private static String padCount(int len, long count) {
        String number = String.format("%,d", count);
        while(number.length() < len + 1) {
            number += " ";
        }
        return number;
    }
}
