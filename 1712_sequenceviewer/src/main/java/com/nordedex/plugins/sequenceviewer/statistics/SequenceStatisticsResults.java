/*
 * Holds the results of one statistics calculation over a sequence viewer selection, and turns them
 * into the display sections of the statistics panel. The package-private fields are filled from
 * outside this class. getStatistics is the entry point: it asks each section builder in turn,
 * passing the viewer manager, and each builder reads only the fields it needs. Boxed fields left
 * null mean "not computed", and the matching builder then returns null or skips its block.
 * Coverage, read-length and melting-temperature text is replaced with a restricted label unless
 * License.isProVersion() is true.
 */
package com.nordedex.plugins.sequenceviewer.statistics;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerStatisticsControls;
import com.nordedex.utilities.MeltingTemperatureCalculator;
import com.nordedex.utilities.TextMetrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;

public class SequenceStatisticsResults {
    /**
     * Boxed fields use null for "not calculated for this selection"; the section builders test for
     * null before formatting them.
     */
    Double percentageSimilarity;
    Double percentageIdentical;
    Integer identicalSiteCount;
    /**
     * Per-character tallies indexed by character code; getStateCounts reads indices 255 down to 0,
     * so the array must hold at least 256 entries whenever frequencies are shown.
     */
    long[] counts;
    int selectionLength;
    /**
     * Only read by equals, hashCode and toString in this class.
     */
    int validityCounter;
    Integer readLengthsNumber;
    Double readLengthsMean;
    Double readLengthsStandardDeviation;
    Integer readLengthsMin;
    Integer readLengthsMax;
    Integer coverageLength;
    Double coverageMean;
    Double coverageMeanForward;
    Double coverageMeanReverse;
    Integer coverageMin;
    Integer coverageMax;
    Integer referenceSequenceBases;
    Integer referenceSequenceBasesCovered;
    Double coverageStandardDeviation;
    /**
     * When null, or when it has no codon entries, getCodonSections produces no sections.
     */
    public CodonUsageStatistics codonUsage;


    /**
     * Not filled by the methods shown here; getStatistics builds and returns its own local list of
     * the same name.
     */
    public List<SequenceViewerExtension.StatisticsSection> statisticsSections = new ArrayList<SequenceViewerExtension.StatisticsSection>();


    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, each folded in with the usual multiplier
        // of 31 and 0 for null; the statisticsSections list is left out of both.
        int result = percentageSimilarity != null ? percentageSimilarity.hashCode() : 0;
        result = 31 * result + (percentageIdentical != null ? percentageIdentical.hashCode() : 0);
        result = 31 * result + (identicalSiteCount != null ? identicalSiteCount.hashCode() : 0);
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match is required, so a subclass instance never equals a plain instance.
        if (o == null || getClass() != o.getClass()) return false;

        SequenceStatisticsResults that = (SequenceStatisticsResults) o;

        if (selectionLength != that.selectionLength) return false;
        if (validityCounter != that.validityCounter) return false;
        if (codonUsage != null ? !codonUsage.equals(that.codonUsage) : that.codonUsage != null) return false;
        // Arrays.equals compares the per-character counts element by element, which reference
        // equality on the array would not do.
        if (!Arrays.equals(counts, that.counts)) return false;
        if (coverageLength != null ? !coverageLength.equals(that.coverageLength) : that.coverageLength != null)
            return false;
        if (coverageMax != null ? !coverageMax.equals(that.coverageMax) : that.coverageMax != null) return false;
        if (coverageMean != null ? !coverageMean.equals(that.coverageMean) : that.coverageMean != null) return false;
        if (coverageMeanForward != null ? !coverageMeanForward.equals(that.coverageMeanForward) : that.coverageMeanForward != null)
            return false;
        if (coverageMeanReverse != null ? !coverageMeanReverse.equals(that.coverageMeanReverse) : that.coverageMeanReverse != null)
            return false;
        if (coverageMin != null ? !coverageMin.equals(that.coverageMin) : that.coverageMin != null) return false;
        if (coverageStandardDeviation != null ? !coverageStandardDeviation.equals(that.coverageStandardDeviation) : that.coverageStandardDeviation != null)
            return false;
        if (percentageIdentical != null ? !percentageIdentical.equals(that.percentageIdentical) : that.percentageIdentical != null)
            return false;
        if (identicalSiteCount != null ? !identicalSiteCount.equals(that.identicalSiteCount) : that.identicalSiteCount != null)
            return false;
        if (percentageSimilarity != null ? !percentageSimilarity.equals(that.percentageSimilarity) : that.percentageSimilarity != null)
            return false;
        if (readLengthsMax != null ? !readLengthsMax.equals(that.readLengthsMax) : that.readLengthsMax != null)
            return false;
        if (readLengthsMin != null ? !readLengthsMin.equals(that.readLengthsMin) : that.readLengthsMin != null)
            return false;
        if (readLengthsNumber != null ? !readLengthsNumber.equals(that.readLengthsNumber) : that.readLengthsNumber != null)
            return false;
        if (readLengthsStandardDeviation != null ? !readLengthsStandardDeviation.equals(that.readLengthsStandardDeviation) : that.readLengthsStandardDeviation != null)
            return false;
        if (readLengthsMean != null ? !readLengthsMean.equals(that.readLengthsMean) : that.readLengthsMean != null)
            return false;
        if (referenceSequenceBases != null ? !referenceSequenceBases.equals(that.referenceSequenceBases) : that.referenceSequenceBases != null)
            return false;
        if (referenceSequenceBasesCovered != null ? !referenceSequenceBasesCovered.equals(that.referenceSequenceBasesCovered) : that.referenceSequenceBasesCovered != null)
            return false;

        return true;
    }

    @Override
    public String toString() {
        // Text for debugging only; the display text comes from the section builders below.
        return "CalculationResults{" +
                "percentageSimilarity=" + percentageSimilarity +
                ", percentageIdentical=" + percentageIdentical +
                ", percentageIdenticalCount=" + identicalSiteCount +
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
     * Section order is fixed here: length, sequences, the two alignment-only identity sections,
     * coverage, read lengths, frequencies, then codons. The last argument given to each
     * StatisticsSection rises in that same order, from 0.2 to 0.9.
     */
    public List<SequenceViewerExtension.StatisticsSection> getStatistics(StatisticsCalculator.CalculationParameters calculationParameters, SequenceViewerManager sequenceViewerManager) {
        // Several getters return null when they have nothing to show, and they are added here
        // without any check.
        List<SequenceViewerExtension.StatisticsSection> statisticsSections = new NullIgnoringList<SequenceViewerExtension.StatisticsSection>();
        statisticsSections.add(getSelectionLengthSection());
        statisticsSections.add(getSequencesSection(sequenceViewerManager, sequenceViewerManager.propertyRetriever));
        if (sequenceViewerManager.isAlignment()) {
            statisticsSections.add(getIdenticalSitesSection());
            statisticsSections.add(getIdentitySection());
        }
        statisticsSections.add(getCoverageSection(sequenceViewerManager));
        statisticsSections.add(getReadLengthsSection(sequenceViewerManager));
        // The counted selection units are passed on so that the melting temperature is only
        // printed when exactly one is selected.
        statisticsSections.addAll(getFrequencySections(getStateCounts(sequenceViewerManager), calculationParameters.wrapsOrigin, sequenceViewerManager.isAlignment(), countSelectedBases(sequenceViewerManager.propertyRetriever)));
        statisticsSections.addAll(getCodonSections());
        return statisticsSections;
    }

    private SequenceViewerExtension.StatisticsSection getSelectionLengthSection() {
        // The numeric value goes with the section as well as the comma-formatted text.
        return new SequenceViewerExtension.StatisticsSection("selectionLength", selectionLength, "Length: " + StringUtilities.commaFormat(selectionLength), 0.2);
    }

    private SequenceViewerExtension.StatisticsSection getIdenticalSitesSection() {
        // Only percentageIdentical is tested, so identicalSiteCount is assumed to be set whenever
        // that percentage is.
        if(percentageIdentical != null) {
            return new SequenceViewerExtension.StatisticsSection("identicalSites", identicalSiteCount, String.format("Identical Sites: %,d", identicalSiteCount) + " (" + formatPercentage(percentageIdentical) + ")", 0.3);
        }
        return null;
    }

    private SequenceViewerExtension.StatisticsSection getIdentitySection() {
        if(percentageSimilarity != null) {
            return new SequenceViewerExtension.StatisticsSection("identity", percentageSimilarity, "Pairwise % Identity: " + formatPercentage(percentageSimilarity), 0.32);
        }
        return null;
    }

    private SequenceViewerExtension.StatisticsSection getSequencesSection(SequenceViewerManager sequenceViewerManager, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
        // Shown only when the viewer holds more than one sequence; for a single sequence, null is
        // returned.
        if(sequenceViewerManager.getSequenceCount() > 1) {
            int selectedBaseCount = countSelectedBases(propertyRetriever);
            return new SequenceViewerExtension.StatisticsSection("sequences", selectedBaseCount, "Sequences: " +  StringUtilities.commaFormat(selectedBaseCount), 0.25);
        }
        return null;
    }

    /**
     * Collects the sequence range of each selection interval into an insertion-ordered set, so
     * identical ranges are counted once, and sums their lengths. For example, two intervals that
     * both cover a range of length 3 give 3, not 6. Ranges that are different but overlap are each
     * counted in full.
     */
    private int countSelectedBases(SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
        Set<Interval> selectedSequenceIntervalsForStatistics = new LinkedHashSet<Interval>();
        int selectedBaseCount = 0;
        for (SequenceSelection.SelectionInterval interval : propertyRetriever.getSelectionForStatistics().getIntervals(false)) {
            selectedSequenceIntervalsForStatistics.add(interval.getSequencesRange());
        }
        for (Interval selectedInterval : selectedSequenceIntervalsForStatistics) {
            selectedBaseCount += selectedInterval.getLength();
        }
        return selectedBaseCount;
    }

    /**
     * Builds a monospaced text table with a header row, one row per state, an optional GC row and
     * an "All" row. Each column is appended to every row and the rows are padded before the next
     * column starts. Gap rows are given as a percentage of all counts, and every other row as a
     * percentage of the non-gap counts.
     */
    public List<SequenceViewerExtension.StatisticsSection> getFrequencySections(Map<State, Long> stateCounts, boolean wrapsOrigin, boolean isAlignment, int selectedBases) {

        List<SequenceViewerExtension.StatisticsSection> frequencySections = new ArrayList<SequenceViewerExtension.StatisticsSection>();
        StringBuilder text = new StringBuilder();
        long total = 0;
        long ungappedTotal = 0;
        long ungappedNonAmbiguousTotal = 0;
        long ungappedNonAmbiguousGcTotal = 0;
        long ungappedNonAmbiguousAtgcTotal = 0;
        long gcTotal = 0;
        long atgcTotal = 0;

        // The four ungapped totals skip gap states. The two "NonAmbiguous" totals also skip
        // ambiguous states. gcTotal and atgcTotal count non-gap nucleotide states whether or not
        // they are ambiguous.
        for (Map.Entry<State, Long> entry : stateCounts.entrySet()) {
            long stateCount = entry.getValue();
            total += stateCount;
            if(!entry.getKey().isGap()) {
                ungappedTotal += stateCount;
                if(!entry.getKey().isAmbiguous()) {
                    ungappedNonAmbiguousTotal += stateCount;
                    if(entry.getKey() instanceof NucleotideState) {
                        if(Nucleotides.isGCstate(entry.getKey())) {
                            ungappedNonAmbiguousGcTotal += stateCount;
                            ungappedNonAmbiguousAtgcTotal += stateCount;
                        } else if(Nucleotides.isATstate(entry.getKey())) {
                            ungappedNonAmbiguousAtgcTotal += stateCount;
                        }
                    }
                }
                if(entry.getKey() instanceof NucleotideState) {
                    if(Nucleotides.isGCstate(entry.getKey())) {
                        gcTotal += stateCount;
                        atgcTotal += stateCount;
                    } else if(Nucleotides.isATstate(entry.getKey())) {
                        atgcTotal += stateCount;
                    }
                }
            }
        }
        if(total > 0) {
            text.append("");
            boolean hasGC = atgcTotal > 0;
            // The layout is header row 0, state rows 1..n, then GC at length-2 and All at
            // length-1. With 5 states and GC present, the length is 8, GC is row 6 and All is row
            // 7. Without GC the length is 7, and index 5 points at the last state row, but it is
            // only written when hasGC is true.
            String[] tables = new String[stateCounts.size() + (hasGC ? 1 : 0) + 2];
            int index = tables.length - 2;
            int atgcIndex = tables.length - 1;
            String emptyHeader = "<b></b>";
            tables[0] = emptyHeader;
            int stateIndex = 1;
            for(Map.Entry<State, Long> entry : stateCounts.entrySet()) {
                tables[stateIndex++] = "<b>" + entry.getKey() + "</b>: ";
            }
            if(hasGC) {
                tables[index] = "<b>GC</b>: ";
            }
            tables[atgcIndex] = "<b>All:</b>";
            TextMetrics.padToEqualLength(tables);

            // Freqency column
            tables[0] += "Freq ";
            stateIndex = 1;
            for(Map.Entry<State, Long> entry : stateCounts.entrySet()) {
                String newText = String.format("%,d ", entry.getValue());
                tables[stateIndex++] += newText;
            }
            if(hasGC) {
                tables[index] += String.format("%,d ", gcTotal);
            }
            // The All row's frequency is the non-gap total, so gap counts are left out of it.
            tables[atgcIndex] += String.format("%,d ", ungappedTotal);
            TextMetrics.padToEqualLength(tables);

            // True when ambiguous states make up at least 0.1% of the non-gap counts and some
            // unambiguous count exists. For example, 1 ambiguous out of 1000 gives 0.001, which
            // turns it on, while 1 out of 2000 gives 0.0005, which leaves it off.
            boolean usePercentOfNonGaps = (ungappedTotal > 0 ? (double)(ungappedTotal - ungappedNonAmbiguousTotal) / ungappedTotal : 0) >= 0.001 &&
                ungappedNonAmbiguousTotal > 0;
            boolean ungappedMakesSense = isAlignment;

            // Percent column
            if(!ungappedMakesSense) {
                tables[0] += "   % ";
            } else if(usePercentOfNonGaps) {
                tables[0] += " % non-gap ";
            } else {
                tables[0] += " % of non-gaps ";
            }

            stateIndex = 1;
            for(Map.Entry<State, Long> entry : stateCounts.entrySet()) {
                // For example, with 90 A and 10 gaps, the total is 100 and the non-gap total is
                // 90. The gap row shows 10.0% and the A row shows 100.0%.
                double percentage = 100*(double)entry.getValue();
                if(entry.getKey().isGap()) {
                    percentage = percentage/(double)total;
                }
                else percentage = ungappedTotal > 0 ? percentage/(double)ungappedTotal : 0;                
                tables[stateIndex++] += String.format(" %4.1f%%", percentage);
            }
            if(hasGC) {
                // GC is a share of the A/T/G/C counts only, so other states such as ambiguous or
                // non-nucleotide ones do not lower it.
                tables[index] += String.format(" %4.1f%%", 100*(double)gcTotal/atgcTotal);
            }
            // The All row reads 100% when any non-gap count exists and 0% otherwise.
            tables[atgcIndex] += String.format(" %4.1f%%", ungappedTotal > 0 ? 100.0 : 0.0);

            String xOfUngapped = null;
            if(usePercentOfNonGaps) {
                // Add extra percentage column
                TextMetrics.padToEqualLength(tables);
                if(ungappedMakesSense) {
                    // The visible header width is the header length less the markup prefix. This
                    // puts "/ambig" on a second header line, under the extra column.
                    xOfUngapped = CharSequenceUtilities.repeatedCharSequence(" ", tables[0].length() - emptyHeader.length()).toString() + "   /ambig";
                }
                tables[0] += (ungappedMakesSense ? " % non-gap" : "  % non-ambig");

                stateIndex = 1;
                String doubleSpace = "    ";
                for(Map.Entry<State, Long> entry : stateCounts.entrySet()) {
                    State key = entry.getKey();
                    long value = entry.getValue();
                    String extraOfNonGap = "";
                    // The extra column gives each unambiguous non-gap state as a share of
                    // unambiguous non-gap counts. Ambiguous and gap rows get nothing in this
                    // column.
                    if(!key.isAmbiguous() && !key.isGap()) {
                        extraOfNonGap = String.format(" %4.1f%%", 100*value/(double)ungappedNonAmbiguousTotal);
                        if(!ungappedMakesSense) {
                            // Outside alignments the extra column is shifted right by four spaces.
                            extraOfNonGap = doubleSpace + extraOfNonGap;
                        }
                    }
                    tables[stateIndex++] += extraOfNonGap;
                }
                if(hasGC) {
                    if(!ungappedMakesSense) {
                        tables[index] += doubleSpace;
                    }
                    tables[index] += String.format(" %4.1f%%", 100*(double)ungappedNonAmbiguousGcTotal/ungappedNonAmbiguousAtgcTotal);
                }
            }

            // The bold markup is wrapped around the header only after all padding, so it does not
            // count toward column widths during padding.
            tables[0] = "<b>" + tables[0] + "</b>";

            String lastLine = null;

            if(xOfUngapped != null) {
                String[] newTables = new String[tables.length + 1];
                newTables[0] = tables[0];
                newTables[1] = "<b>" + xOfUngapped + "</b>";
                // The second header line goes in directly after the header, ahead of all the state
                // rows.
                System.arraycopy(tables, 1, newTables, 2, tables.length - 1);
                tables = newTables;
            }

            for(String line : tables) {
                // A row whose label starts with "-" is replaced by a blank line where it stood and
                // is re-added last with " (of any)". If there are several such rows, only the last
                // one is kept.
                if(line.startsWith("<b>-")) {
                    lastLine = line;
                    text.append("\n");
                } else {
                    text.append(line).append("\n");
                }
            }
            if(lastLine != null) {
                text.append(lastLine).append(" (of any)\n");
            }
            // Removes the trailing newline left by the final row.
            text.delete(text.length() - 1, text.length()); // Last newline
        }
        // This note is added even when every count is zero and no table was built.
        if(wrapsOrigin) {
            text.append("\n(Excludes consensus)");
        }

        String textToDisplay = "\n<span style=\"font-family:monospaced; font-size:" + SequenceViewerStatisticsControls.SMALL_FONT_SIZE + ";\">" + text.toString() + "</span>";
        // The frequency section is always returned, even when the text is empty.
        frequencySections.add(new SequenceViewerExtension.StatisticsSection("frequencies", null, textToDisplay, 0.7));

        if(atgcTotal > 0) {
            // calculateRoughTm is given the GC count and the whole non-gap count, ambiguous states
            // included.
            double meltingTemp = ungappedTotal > 0 ? MeltingTemperatureCalculator.calculateRoughTm(gcTotal, ungappedTotal) : 0;
            // With more than one selected unit the line is empty, but the section still carries
            // the computed value.
            String tmLine = selectedBases == 1 ? String.format("Rough Tm: %.1f\u00B0C", meltingTemp) : "";
            if (!License.isProVersion()) {
                tmLine = "Rough Tm: <font color=\"gray\">(" + License.restrictedName(false) + ")";
            }
            frequencySections.add(new SequenceViewerExtension.StatisticsSection("roughTm", meltingTemp, "\n" + tmLine, 0.75));
        }
        return frequencySections;
    }

    /**
     * Canonical states go in first with zero counts, so they appear in the type's own order even
     * when absent. States found only in the counts follow them, in descending character-code
     * order. Several characters that map to the same state are added together, and characters that
     * the type cannot map are dropped.
     */
    private Map<State, Long> getStateCounts(SequenceViewerManager sequenceViewerManager) {
        Map<State, Long> stateMap=new LinkedHashMap<State, Long>();
        SequenceType type = sequenceViewerManager.getSequenceType();

        for(@SuppressWarnings("unchecked") State state : type.getCanonicalStates()) {
            stateMap.put(state, (long)0);
        }

        for(int i=255; i>=0; i--){
            if(counts[i]>0){
                char[] symbols=new char[1];
                symbols[0]=(char) i;
                State s=type.getState(new String(symbols));
                if(s!=null){
                    Long previousValue=stateMap.get(s);
                    stateMap.put(s,(previousValue==null?0L:previousValue)+counts[i]);
                }
            }
        }
        // Alignments always get a gap row, even when no gap was counted.
        if(sequenceViewerManager.isAlignment() && !stateMap.containsKey(type.getGapState())){
            stateMap.put(type.getGapState(), (long) 0);
        }
        return stateMap;
    }

    /**
     * Takes a value already in percent units. If a value below 100 rounds to "100.", decimals are
     * added until it no longer does. For example, 99.96 gives "100.0%" at one decimal and then
     * "99.96%". Values of 100 or more keep one decimal.
     */
    public static String formatPercentage(double percentage) {
        int decimalPlace = 1;
        while(true) {
            String formattedPercent = String.format("%1." + decimalPlace + "f%%", percentage);
            if(percentage < 100.0 && formattedPercent.startsWith("100.")) {
                decimalPlace++;
                continue;
            }
            return formattedPercent;
        }
    }

    /**
     * Takes a fraction from 0 to 1, not a percentage. Any value below 1 that rounds up to 100 is
     * shown as "99.9%". Results with one digit before the point get a leading space, so for
     * example 0.05 gives " 5.0%", which keeps each result five characters wide.
     */
    private static String formatPercentageCapped(double percentage) {
        //If < 100%, guarantee not to return 100%
        String formatted = String.format("%1.1f%%", 100* percentage);
        if(formatted.startsWith("100.")) {
            if(percentage == 1) {
                formatted = " 100%";
            } else {
                formatted = "99.9%";
            }
        }
        if(formatted.charAt(1) == '.') {
            formatted = " " + formatted;
        }
        return formatted;
    }

    /**
     * Builds up to two blocks: contig coverage statistics, and reference-sequence coverage. It
     * returns null when neither applies. Without the pro licence, the contig block keeps its dash
     * placeholders under a restricted label.
     */
    public SequenceViewerExtension.StatisticsSection getCoverageSection(SequenceViewerManager sequenceViewerManager) {
        if(coverageLength == null) {
            return null;
        }
        String uiCoverageMean = "Coverage:";
        String textCoverageMean = "-";
        String textCoverageMeanForward = "-";
        String textCoverageMeanReverse = "-";
        String textStandardDeviation = "-";
        String textMinimumCoverage = "-";
        String textMaximumCoverage = "-";
        if(!License.isProVersion()) {
            uiCoverageMean = "Coverage <font color=gray>(" + License.restrictedName(false) + ")</font>:";
        } else if(coverageLength > 1) {
            uiCoverageMean = String.format("Coverage of %,d bases:", coverageLength);
            textCoverageMean = String.format("%1.1f", coverageMean);
            textStandardDeviation = String.format("%1.1f", coverageStandardDeviation);
            textMinimumCoverage = coverageMin + "";
            textMaximumCoverage = coverageMax + "";
            textCoverageMeanForward = coverageMeanForward != null ? String.format("%1.1f", coverageMeanForward) : "?";
            textCoverageMeanReverse = coverageMeanReverse != null ? String.format("%1.1f", coverageMeanReverse) : "?";
        } else if(coverageLength == 1) {
            // For a single base, only its depth goes in the label; mean, deviation, minimum and
            // maximum stay as dashes.
            uiCoverageMean = "Coverage of base: " + coverageMean.intValue();
            textCoverageMeanForward = coverageMeanForward != null ? String.format("%1.0f", coverageMeanForward) : "?";
            textCoverageMeanReverse = coverageMeanReverse != null ? String.format("%1.0f", coverageMeanReverse) : "?";
        }

        String text = "";
        if (sequenceViewerManager.isContig()) {
            text += uiCoverageMean;
            text += formatSummaryLines(textCoverageMean, textStandardDeviation, textMinimumCoverage, textMaximumCoverage);
            text += "\n";
            text += "  Forward: " + textCoverageMeanForward + "   Reverse: " + textCoverageMeanReverse;
        }
        // referenceSequenceBasesCovered is unboxed below, so it must be set whenever
        // referenceSequenceBases is positive.
        if(sequenceViewerManager.referenceSequence.isEnabled() && referenceSequenceBases != null && referenceSequenceBases > 0) {
            double percentBasesCovered = (100.0 * referenceSequenceBasesCovered) / referenceSequenceBases;
            String refSeqPercentCovered = "100%";
            if(!referenceSequenceBases.equals(referenceSequenceBasesCovered)) {
                // The loop starts at one decimal because the initial "100%" starts with "100", and
                // adds decimals until the result no longer reads 100. For example, 9999 of 10000
                // gives "100.0%" and then "99.99%".
                for(int decimalPlace = 1; refSeqPercentCovered.startsWith("100"); decimalPlace++) {
                    refSeqPercentCovered = String.format("%1." + decimalPlace + "f%%", percentBasesCovered);
                }
            }
            String unitsMessage;
            // When the reference length equals the covered region length, the count is repeated
            // only if it differs. When the whole reference is covered, only its length is shown;
            // otherwise both counts are shown.
            if(referenceSequenceBases.equals(coverageLength)) {
                if(referenceSequenceBasesCovered.equals(coverageLength)) {
                    unitsMessage = "";
                } else {
                    unitsMessage = " (" + StringUtilities.commaFormat(referenceSequenceBasesCovered) + " bp)";
                }
            } else if(referenceSequenceBases.equals(referenceSequenceBasesCovered)) {
                unitsMessage = " of " + StringUtilities.commaFormat(referenceSequenceBases) + " bp";
            } else {
                unitsMessage = " (" + StringUtilities.commaFormat(referenceSequenceBasesCovered) + " of " + StringUtilities.commaFormat(referenceSequenceBases) + ")";
            }
            // Under a contig the line is indented to sit with the contig lines; on its own it gets
            // a full label.
            String percentLabel = sequenceViewerManager.isContig() ? "  Ref-Seq" : "Ref-Seq Coverage";
            if (!text.isEmpty()) {
                text += "\n";
            }
            text += percentLabel + ": " + refSeqPercentCovered + unitsMessage;
        }
        if(!text.isEmpty()) {
            return new SequenceViewerExtension.StatisticsSection("coverage", coverageMean, "\n" + text, 0.4);
        }
        return null;
    }

    private static String formatSummaryLines(String textCoverageMean, String textStandardDeviation, String textMinimumCoverage, String textMaximumCoverage) {
        // Lays out mean and deviation on one line and minimum and maximum on the next, each
        // indented by two spaces.
        return "\n  Mean: " + textCoverageMean + "       Std Dev: " + textStandardDeviation + "\n  Minimum: " + textMinimumCoverage + "    Maximum: " + textMaximumCoverage;
    }

    /**
     * Returns null only when readLengthsNumber is null. The summary lines are always appended, so
     * with zero or one length they show dashes.
     */
    public SequenceViewerExtension.StatisticsSection getReadLengthsSection(SequenceViewerManager sequenceViewerManager) {
        if(readLengthsNumber == null) {
            return null;
        }
        String readLengthTerm = sequenceViewerManager.isAlignment() ? "Ungapped length" : "Length";
        String unitTerm = sequenceViewerManager.isContig() ? "read" : "sequence";
        String displayText = readLengthTerm + "s:";
        String textReadLengthMean = "-";
        String textReadLengthStandardDeviation = "-";
        String textReadLengthMinimum = "-";
        String textReadLengthMaximum = "-";

        if(!License.isProVersion()) {
            displayText = "Read Lengths <font color=gray>(" + License.restrictedName(false) + ")</font>:";
        } else if(readLengthsNumber > 1) {
            // For example, 3 reads in a contig alignment give "Ungapped lengths of 3 reads:".
            displayText = String.format("%ss of %,d %ss:", readLengthTerm, readLengthsNumber, unitTerm);
            textReadLengthMean = String.format("%1.1f", readLengthsMean);
            textReadLengthStandardDeviation = String.format("%1.1f", readLengthsStandardDeviation);
            textReadLengthMinimum = readLengthsMin + "";
            textReadLengthMaximum = readLengthsMax + "";
        } else if(readLengthsNumber == 1) {
            // A single length is taken from the mean and shown in the label itself.
            displayText = String.format("%s of %s: %,d", readLengthTerm, unitTerm, readLengthsMean.intValue());
        }
        displayText = "\n" + displayText;
        displayText += formatSummaryLines(textReadLengthMean, textReadLengthStandardDeviation, textReadLengthMinimum, textReadLengthMaximum);
        return new SequenceViewerExtension.StatisticsSection("readLengths", readLengthsMean, displayText, 0.45);
    }

    /**
     * Builds two monospaced sections: one row per amino acid plus an All row, and then one row per
     * codon. Both need codonUsage and its codon entries, and getAminoAcidEntries is iterated with
     * no null check.
     */
    public List<SequenceViewerExtension.StatisticsSection> getCodonSections() {
        List<SequenceViewerExtension.StatisticsSection> codonSections = new ArrayList<SequenceViewerExtension.StatisticsSection>();
        if (codonUsage != null && codonUsage.getCodonEntries() != null) {
            StringBuilder text = new StringBuilder();
            String labelLine = " \nAmino Acids & Codons   <a href=\"codonUsage\">Options</a>\n";
            long totalCount = 0;
            for (CodonUsageStatistics.AminoAcidEntry aminoAcidEntry : codonUsage.getAminoAcidEntries()) {
                totalCount += aminoAcidEntry.getCount();
            }
            // The count column is at least 4 wide, or wider if the comma-formatted total is
            // longer. For example, a total of 12,345 gives a width of 6 and a header indent of 3
            // spaces.
            int width = Math.max(4, String.format("%,d", totalCount).length());

            String indent = CharSequenceUtilities.repeatedCharSequence(" ", width + 1 - 4).toString();

            // Freqency column
            text.append("   Freq").append(indent).append("  %").append("\n");

            for(CodonUsageStatistics.AminoAcidEntry aminoAcidEntry : codonUsage.getAminoAcidEntries()) {
                char aminoAcid = aminoAcidEntry.getAminoAcid();
                String aminoAcidDisplayText = aminoAcid + ":  ";
                String freqDisplayText = aminoAcidDisplayText + padCount(width, aminoAcidEntry.getCount());
                // No percentage is shown for '?' and 'X'.
                if (aminoAcid != '?' && aminoAcid != 'X') {
                    freqDisplayText += formatPercentageCapped(aminoAcidEntry.getFraction()) + "  ";
                }
                text.append(freqDisplayText).append("\n");
            }
            // The All row shows " 100%" when any amino acid was counted, and " 0.0%" when none
            // was.
            final double everyAminoAcidPercentage = totalCount > 0 ? 1.0 : 0.0;
            text.append("All:").append(padCount(width, totalCount)).append(formatPercentageCapped(everyAminoAcidPercentage)).append("\n");

            String textToDisplay = labelLine + "<span style=\"font-family:monospaced; font-size:" + SequenceViewerStatisticsControls.SMALL_FONT_SIZE + ";\">" + text.toString() + "</span>";
            codonSections.add(new SequenceViewerExtension.StatisticsSection("translationFrequencies", null, textToDisplay, 0.8));

            // Now build section for individual codons
            text = new StringBuilder();
            text.append("Codon AA  % of AA  Freq").append("\n");
            String codonDisplayText = "";
            for(CodonUsageStatistics.CodonEntry codon : codonUsage.getCodonEntries()) {
                // A null codon stands for the group of codons that contain ambiguities. It is
                // labelled without an amino acid or a percentage.
                if(codon.getCodon() == null) {
                    codonDisplayText = "Codons with ambigs";
                } else {
                    codonDisplayText = (codon.getCodon() + "   " + codon.getAminoAcid() + "  ");
                    codonDisplayText += "  " + formatPercentageCapped(codon.getFraction()) + "  ";
                }
                text.append(codonDisplayText + " " + String.format("%,d", codon.getCount())).append("\n");
            }
            String codonDetailsText = "\n<span style=\"font-family:monospaced; font-size:" + SequenceViewerStatisticsControls.SMALL_FONT_SIZE + ";\">" + text.toString() + "</span>";
            codonSections.add(new SequenceViewerExtension.StatisticsSection("codonFrequencies", null, codonDetailsText, 0.9));
        }
        return codonSections;
    }

    /**
     * Left-justifies the comma-formatted count and pads it with trailing spaces to width + 1
     * characters. For example, width 4 and count 12 give "12" followed by three spaces. Longer
     * counts are not cut short.
     */
    private static String padCount(int width, long count) {
        String padded = String.format("%,d", count);
        while(padded.length() < width + 1) {
            padded += " ";
        }
        return padded;
    }
}
