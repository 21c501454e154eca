/*
 * Holds the statistics computed for a sequence-viewer selection and turns them into HTML
 * statistics sections, each with a key, a value and a priority. The statistics cover residue
 * counts, alignment identity, read lengths, coverage against a reference, and codon and amino-acid
 * usage. The value fields are package-visible, and this class only reads them. buildSections is
 * the entry point: it uses the viewer's sequence type and its alignment and contig flags to choose
 * which section builders to call. Builders return null, or an empty list, when the field they need
 * is unset, so only sections with data reach the result. equals, hashCode and toString cover every
 * value field except the public sections list.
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
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerStatisticsControls;
import com.nordedex.utilities.FontMetricsUtils;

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
 * Value object for one statistics calculation. Nullable wrapper fields mean "not calculated", and
 * the section builders test them before formatting.
 */
public class CalculationResults {

    //variables relating to nucleotide/amino acid residues
    Double percentageSimilarity;
    Double percentageIdentical;
    Integer percentageIdenticalCount;
    long[] counts;
    long selectionLength, selectionLengthWithoutStopCodons;
    boolean isMean;
    int validityCounter;
    
    //variables relating to reads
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

   public TranslationFrequencies codonUsage;

    public List<SequenceViewerExtension.StatisticsSection> sections = new ArrayList<SequenceViewerExtension.StatisticsSection>();

    @Override
    public int hashCode() {
        // Mixes in the same fields that equals compares, with the usual multiplier of 31, so equal
        // objects hash alike. The long lengths are cast to int, so only their low 32 bits
        // contribute, and that still matches equals.
        int result = percentageSimilarity != null ? percentageSimilarity.hashCode() : 0;
        result = 31 * result + (percentageIdentical != null ? percentageIdentical.hashCode() : 0);
        result = 31 * result + (percentageIdenticalCount != null ? percentageIdenticalCount.hashCode() : 0);
        result = 31 * result + (counts != null ? Arrays.hashCode(counts) : 0);
        result = 31 * result + (int) selectionLength;
        result = 31 * result + (int) selectionLengthWithoutStopCodons;
        result = 31 * result + (isMean ? 1 : 0);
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
        // The getClass comparison, rather than instanceof, means an instance of a subclass never
        // equals an instance of this class.
        if (o == null || getClass() != o.getClass()) return false;

        CalculationResults that = (CalculationResults) o;

        if (selectionLength != that.selectionLength) return false;
        if (selectionLengthWithoutStopCodons != that.selectionLengthWithoutStopCodons) return false;
        if (isMean != that.isMean) return false;
        if (validityCounter != that.validityCounter) return false;
        if (!Objects.equals(codonUsage, that.codonUsage)) return false;
        if (!Arrays.equals(counts, that.counts)) return false;
        if (!Objects.equals(coverageLength, that.coverageLength)) return false;
        if (!Objects.equals(coverageMax, that.coverageMax)) return false;
        if (!Objects.equals(coverageMean, that.coverageMean)) return false;
        if (!Objects.equals(coverageMeanForward, that.coverageMeanForward)) return false;
        if (!Objects.equals(coverageMeanReverse, that.coverageMeanReverse)) return false;
        if (!Objects.equals(coverageMin, that.coverageMin)) return false;
        if (!Objects.equals(coverageStandardDeviation, that.coverageStandardDeviation))
            return false;
        if (!Objects.equals(percentageIdentical, that.percentageIdentical)) return false;
        if (!Objects.equals(percentageIdenticalCount, that.percentageIdenticalCount))
            return false;
        if (!Objects.equals(percentageSimilarity, that.percentageSimilarity)) return false;
        if (!Objects.equals(readLengthsMax, that.readLengthsMax)) return false;
        if (!Objects.equals(readLengthsMean, that.readLengthsMean)) return false;
        if (!Objects.equals(readLengthsMin, that.readLengthsMin)) return false;
        if (!Objects.equals(readLengthsNumber, that.readLengthsNumber)) return false;
        if (!Objects.equals(readLengthsStandardDeviation, that.readLengthsStandardDeviation))
            return false;
        if (!Objects.equals(referenceSequenceBases, that.referenceSequenceBases))
            return false;
        return Objects.equals(referenceSequenceBasesCovered, that.referenceSequenceBasesCovered);
    }

    @Override
    public String toString() {
        return "CalculationResults{" +
                "percentageSimilarity=" + percentageSimilarity +
                ", percentageIdentical=" + percentageIdentical +
                ", percentageIdenticalCount=" + percentageIdenticalCount +
                ", counts=" + Arrays.toString(counts) +
                ", selectionLength=" + selectionLength +
                ", selectionLengthWithoutStopCodons=" + selectionLengthWithoutStopCodons +
                ", isMean=" + isMean +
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
     * Sections are added in a fixed order, and each builder gives its section a priority. Builders
     * that have no data contribute null or an empty list. The returned list is a new local list
     * and is separate from the sections field.
     */
    public List<SequenceViewerExtension.StatisticsSection> buildSections(StatisticsContext.Context context, SequenceViewerManager viewerContext) {
        List<SequenceViewerExtension.StatisticsSection> sections = new NullIgnoringList<SequenceViewerExtension.StatisticsSection>();

        // A sequence type that is neither amino acid nor nucleotide leaves both flags false, and
        // lengthSection then takes its nucleotide branch.
        boolean isAminoAcid = viewerContext.getSequenceType().equals(SequenceType.AMINO_ACID);
        boolean isDna = viewerContext.getSequenceType().equals(SequenceType.NUCLEOTIDE);
        sections.add(lengthSection(isAminoAcid));
        sections.add(sequencesSection(viewerContext, viewerContext.propertyRetriever));
        if(viewerContext.isAlignment()) {
            sections.add(identicalSitesSection());
            sections.add(identitySection());
        }

        // Which frequency set feeds the residue chart depends on viewerContext.isNucleotide(), not
        // on isDna, so the two checks are independent.
        SequenceViewerExtension.StateFrequencies<? extends State> frequencies = viewerContext.isNucleotide() ? context.frequencyStats.getNucleotideFrequencies() : context.frequencyStats.getAminoAcidFrequencies();
        // Translation statistics are only offered for nucleotide sequences, using the amino-acid
        // frequencies of their translation.
        if(isDna) {
            SequenceViewerExtension.StateFrequencies<? extends State> aminoAcidFrequencies = context.frequencyStats.getAminoAcidFrequencies();
            sections.add(translationSection(aminoAcidFrequencies));
        }

        sections.add(coverageSection(viewerContext));
        sections.add(readLengthsSection(viewerContext));
        sections.addAll(frequencySections(frequencies, context.excludesConsensus, viewerContext.isAlignment(), isDna));
        sections.addAll(codonSections());
        return sections;
    }

    /**
     * Shows the selection length and uses isMean to switch the label to the mean form. For protein
     * it reports amino acids without stop codons next to the codon count. For example, 300 and 298
     * give "Length: 298 aa (300 codons)".
     */
    private SequenceViewerExtension.StatisticsSection lengthSection(boolean isAminoAcid) {
        String pre = isMean ? "Length (mean):" : "Length:";
        String content;
        long desiredLength;
        String title;
        if(!isAminoAcid) {
            desiredLength = selectionLength;
            // nucleotide sequence -> just total nucleotides length
            title = "Nucleotide Statistics:";
            content = pre + " " + StringUtilities.commaFormat(desiredLength) + " bp";
        }
        else {
            // for amino acids, show number of amino acids and number of codons
            desiredLength = selectionLengthWithoutStopCodons;
            title = "Protein Statistics:";
            content = pre + " " + StringUtilities.commaFormat(desiredLength) + " aa (" + StringUtilities.commaFormat(selectionLength) + " codons)";
        }

        String html = "<b style=\"font-size: 14pt\">" + title + "</b>" +
                "\n" + content;

        return new SequenceViewerExtension.StatisticsSection("selectionLength", desiredLength, html,
                0.05);
    }

    /**
     * The presence test is on the percentage, but the section's value and its first figure are the
     * count. "%,d" groups digits, so 1234 prints as "1,234".
     */
    private SequenceViewerExtension.StatisticsSection identicalSitesSection() {
        if(percentageIdentical != null) {
            return new SequenceViewerExtension.StatisticsSection(
                    "identicalSites",
                    percentageIdenticalCount,
                    "Identical Sites: " + String.format("%,d", percentageIdenticalCount) + " (" + StringUtilities.formatPercentage(percentageIdentical, 1) + ")",
                    0.15
            );
        }
        return null;
    }

    /**
     * Returns null when no similarity was calculated, which is the case when the selection is not
     * an alignment with that figure.
     */
    private SequenceViewerExtension.StatisticsSection identitySection() {
        if(percentageSimilarity != null) {
            return new SequenceViewerExtension.StatisticsSection(
                    "identity",
                    percentageSimilarity,
                    "Pairwise Identity: " + StringUtilities.formatPercentage(percentageSimilarity, 1),
                    0.16
            );
        }
        return null;
    }

    /**
     * Shown only when the viewer holds more than one sequence. The count comes from the selected
     * sequence ranges, not from getSequenceCount.
     */
    private SequenceViewerExtension.StatisticsSection sequencesSection(SequenceViewerManager viewerContext, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
        if(viewerContext.getSequenceCount() > 1) {
            int count = countSequenceRangeLength(propertyRetriever);
            return new SequenceViewerExtension.StatisticsSection(
                    "sequences",
                    count,
                    "Sequences: " + StringUtilities.commaFormat(count),
                    0.125
            );
        }
        return null;
    }

    /**
     * Sums the lengths of the sequence ranges covered by the statistics selection. Because a
     * LinkedHashSet is used, ranges that are equal under Interval.equals are counted once.
     * Overlapping but unequal ranges are summed in full: two intervals over the same 5 sequences,
     * plus one over a different 5, give 10.
     */
    private int countSequenceRangeLength(SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
        Set<Interval> intervalSet = new LinkedHashSet<Interval>();
        List<SequenceSelection.SelectionInterval> intervals = propertyRetriever.getSelectionForStatistics().getIntervals(false);
        for (SequenceSelection.SelectionInterval interval : intervals) {
            intervalSet.add(interval.getSequencesRange());
        }
        int total = 0;
        for (Interval interval : intervalSet) {
            total += interval.getLength();
        }
        return total;
    }
    /**
     * @param frequencies the frequencies for the current sequence selection
     * @param excludesConsensus whether the consensus residues were excluded from the calculation or not
     * @return the frequency chart (html)
     */
    private List<SequenceViewerExtension.StatisticsSection> frequencySections(SequenceViewerExtension.StateFrequencies<? extends State> frequencies, boolean excludesConsensus, boolean isGappedAlignment, boolean isDna) {
        List<SequenceViewerExtension.StatisticsSection> results = new ArrayList<SequenceViewerExtension.StatisticsSection>();
        StringBuilder html = new StringBuilder();
        // The grid is built only when there is at least one residue or gap. Otherwise html stays
        // empty, and only the consensus note can appear.
        if(frequencies.getTotal() > 0){
            /*
            Putting the numbers in a 2d array makes them easier to postprocess for formatting before rendering into a
            string
            */
            boolean hasGC = frequencies.getAtgcCountIncludingSW() > 0;
            // 2 rows at beginning and 1 row per state
            String[] gridData = new String[2 + (hasGC ? 1 : 0) + frequencies.getStates().size()]; //in turn, rows and columns

            // Row layout is: heading at 0, one row per state, then the GC row when hasGC is true,
            // then the total row last. Without GC, gcRowIndex lands on the last state row, but
            // every write to it is guarded by hasGC.
            int gcRowIndex = gridData.length-2;
            int totalRowIndex = gridData.length-1;

            // The heading cell starts as empty bold tags so that it goes through the same padding
            // as the bold state labels.
            String starter = "<b></b>";
            gridData[0] = starter;
            int index = 1;
            for (State state : frequencies.getStates()) {
                gridData[index++] = "<b>"+state.toString()+"</b>: ";
            }
            if(hasGC) {
                gridData[gcRowIndex] = "<b>GC</b>: ";
            }
            gridData[totalRowIndex] = "<b>All:</b>";
            // Each column is appended to every row, and the rows are then passed to
            // padToEqualLength before the next column starts. The ambiguity heading later relies
            // on the padded width of row 0.
            FontMetricsUtils.padToEqualLength(gridData);

            /*
            Now we know the right index, put frequency (count) in.
            */
            gridData[0] += "Freq ";
            index = 1;
            for (State state : frequencies.getStates()) {
                gridData[index++] += String.format("%,d ", frequencies.getFrequency(state));
            }
            if(hasGC) {
                gridData[gcRowIndex] += String.format("%,d ", frequencies.getGcCountIncludingS());
            }
            gridData[totalRowIndex] += String.format("%,d ", frequencies.getTotalExcludingGaps());
            FontMetricsUtils.padToEqualLength(gridData);

            /*
            Not-gap stats only included if there are ambigs
             */
            boolean includeNonGapStatistics = (frequencies.getTotalExcludingGaps() > 0 ? (double)(frequencies.getTotalExcludingGaps() - frequencies.getTotalExcludingGapsAndAmbiguities()) / (double)frequencies.getTotalExcludingGaps() : 0.0) >= 0.001 && frequencies.getTotalExcludingGapsAndAmbiguities() > 0;
            /*
            Percentage column heading depends on whether this is a gapped alignment
            */
            if(!isGappedAlignment) {
                gridData[0] += "   % ";
            } else {
                if(includeNonGapStatistics) {
                    gridData[0] += " % non-gap ";
                } else {
                    gridData[0] += " % of non-gaps ";
                }
            }
            // Gap rows are a percentage of every position including gaps, while other states are a
            // percentage of non-gap positions. For example, with 100 positions, 20 gaps and A=40,
            // A shows 50.0% and the gap row shows 20.0%.
            double totalON = frequencies.getTotal();
            String percentageFormat = " %4.1f%%";

            index = 1;
            for (State state : frequencies.getStates()) {
                double percentage = frequencies.getFrequency(state)*100.0;
                if (state.isGap()) {
                    percentage /= totalON;
                } else {
                    percentage = frequencies.getTotalExcludingGaps() > 0 ? percentage / frequencies.getTotalExcludingGaps() : 0.0;
                }
                gridData[index++] += String.format(percentageFormat, percentage);
            }
            if(hasGC) {
                // hasGC guarantees that the A/T/G/C count including S and W is above zero, so this
                // division has a non-zero denominator.
                gridData[gcRowIndex] += String.format(percentageFormat, 100.0 * frequencies.getGcCountIncludingS() / frequencies.getAtgcCountIncludingSW());
            }
            // The total row reads 100% of non-gaps, or 0.0% when everything is a gap.
            gridData[totalRowIndex] += String.format(percentageFormat, frequencies.getTotalExcludingGaps() > 0 ? 100.0 : 0.0);

            String ambigLine = null;
            if(includeNonGapStatistics) {
                FontMetricsUtils.padToEqualLength(gridData);
                if(isGappedAlignment) {
                    // In a gapped alignment, the second heading word goes on a row of its own. It
                    // is indented by the padded heading width minus the length of the "<b></b>"
                    // markup, which takes up characters in the string but not on screen, so
                    // "/ambig" sits under "% non-gap".
                    ambigLine = CharSequenceUtilities.repeatedCharSequence(" ", gridData[0].length() - starter.length()).toString() + "   /ambig";
                }
                gridData[0] += isGappedAlignment ? " % non-gap" : "  % non-ambig";
                index = 1;

                double totalWithoutGapsAndAmbigs = frequencies.getTotalExcludingGapsAndAmbiguities();
                String tab = "    ";
                // Only unambiguous non-gap states get a percentage over the non-gap, non-ambiguous
                // total. Ambiguous and gap rows get an empty cell. Ungapped layouts add a
                // four-space tab because they have no second heading row to line up with.
                for (State aState : frequencies.getStates()) {
                    long count = frequencies.getFrequency(aState);
                    String percentage = "";
                    if (!aState.isAmbiguous() && !aState.isGap()) {
                        percentage = String.format(percentageFormat, 100.0 * count / totalWithoutGapsAndAmbigs);
                        if(!isGappedAlignment) {
                            percentage = tab + percentage;
                        }
                    }
                    gridData[index++] += percentage;
                }
                if(hasGC) {
                    if(!isGappedAlignment) {
                        gridData[gcRowIndex] += tab;
                    }
                    // This repeats the GC share with S excluded from the numerator and S and W
                    // excluded from the denominator, to match the non-ambiguous column.
                    gridData[gcRowIndex] += String.format(percentageFormat, 100.0 * frequencies.getGcCountExcludingS() / frequencies.getAtgcCountExcludingSW());
                }
            }
            gridData[0] = "<b>" + gridData[0] + "</b>";
            /*
            If there is an ambig heading line, insert it as an extra row after the heading row.
            */
            if(ambigLine != null) {
                // The grid is rebuilt one row longer so that the ambiguity heading sits directly
                // under the main heading, and the state rows shift down by one.
                String [] gridDataTmp = new String[gridData.length+1];
                gridDataTmp[0] = gridData[0];
                gridDataTmp[1] = "<b>" + ambigLine + "</b>";
                System.arraycopy(gridData, 1, gridDataTmp, 2, gridData.length - 1);
                gridData = gridDataTmp;
            }

            String gapLine = null;
            for(String row : gridData) {
                // A row whose bold label starts with "-" is the gap state. A blank line is kept in
                // its place, and the row itself is appended after all the others with "(of any)",
                // because its percentage uses a different base.
                if (row.startsWith("<b>-")) {
                    gapLine = row;
                    // leave aside for adding to end at end of block
                    html.append("\n");
                } else {
                    html.append(row).append("\n");
                }
            }
            if(gapLine != null) {
                html.append(gapLine).append(" (of any)\n");
            }
            // Removes the single trailing newline. html is non-empty here because at least the
            // heading and total rows were appended.
            html.delete(html.length() - 1, html.length());//to avoid extra line
        }
        
        if(excludesConsensus) {
            html.append("\n"+("(Excludes consensus)"));
        }
        String finalString = "\n<span style=\"font-family:monospaced; font-size:" + SequenceViewerStatisticsControls.fontSize + ";\">" + html.toString() + "</span>";
        // Nucleotide charts get an earlier priority (0.375) than protein charts (0.7).
        double priority = isDna ? 0.375 : 0.7;
        results.add(new SequenceViewerExtension.StatisticsSection("frequencies", null, finalString, priority));
        return results;
    }

    /**
     * Builds a map of amino-acid states to occurrence counts in entry order. Entries that map to
     * the same state overwrite the earlier count. The result is empty when there is no codon
     * usage, no entries, or a total of zero or less.
     */
    public Map<AminoAcidState, Long> getAminoAcidCounts() {
        Map<AminoAcidState, Long> aminoAcidCounts = new LinkedHashMap<AminoAcidState, Long>();
        if(codonUsage == null || codonUsage.getAminoAcidEntries() == null) {
            return Collections.emptyMap();
        }
        long sum = 0;
        for (TranslationFrequencies.AminoAcidEntry entry : codonUsage.getAminoAcidEntries()) {
            aminoAcidCounts.put(AminoAcids.getState(entry.getAminoAcid()), (long) entry.getOccurrences());
            sum += entry.getOccurrences();
        }
        if(sum <= 0) {
            return Collections.emptyMap();
        }
        return aminoAcidCounts;
    }

    /**
     * Takes a fraction, not a percentage, and returns a column about five characters wide. 0.9996
     * would print as "100.0%" and becomes "99.9%", so only an exact 1 reads as " 100%". A
     * single-digit value such as 0.053 ("5.3%") gets a leading space to become " 5.3%".
     */
    private static String formatPercent(double value) {
        String formatted = String.format("%1.1f%%", 100 * value);
        //sometimes for single entry we could get 100.0. Just change to either 99.9 or 100
        if (formatted.startsWith("100.")) {
            if (value == 1) {
                formatted = " 100%";
            } else
                formatted = "99.9%";
        }
        if (formatted.charAt(1) == '.')//add a space on the front for single digits
            formatted = " " + formatted;
        return formatted;
    }

    /**
     * Returns null when coverage was not calculated, and also when the viewer is not a contig and
     * no reference line applies. Without a pro licence, the title names the restriction and every
     * figure stays "-".
     */
    public SequenceViewerExtension.StatisticsSection coverageSection(SequenceViewerManager viewerContext) {
        if (coverageLength == null) {
            return null;
        }
        String title = "Coverage:";
        String mean = "-";
        String forward = "-";
        String reverse = "-";
        String stdDev = "-";
        String min = "-";
        String max = "-";

        if (!License.isProVersion()) {
            title = "Coverage <font color=gray>(" + License.restrictedName(false) + ")</font>:";
        } else if (coverageLength > 1) {
            title = String.format("Coverage of %,d bases:", coverageLength);
            mean = String.format("%1.1f", coverageMean);
            stdDev = String.format("%1.1f", coverageStandardDeviation);
            min = coverageMin + "";
            max = this.coverageMax + "";
            forward = coverageMeanForward != null ? String.format("%1.1f", coverageMeanForward) : "?";
            reverse = coverageMeanReverse != null ? String.format("%1.1f", coverageMeanReverse) : "?";
        } else if (coverageLength == 1) {
            title = "Coverage of base: " + coverageMean.intValue();
            forward = coverageMeanForward != null ? String.format("%1.0f", coverageMeanForward) : "?";
            reverse = coverageMeanReverse != null ? String.format("%1.0f", coverageMeanReverse) : "?";
        }

        String content = "";
        // The mean, spread and strand lines are shown only for contigs. Other views can still get
        // the reference line below.
        if(viewerContext.isContig()) {
            content += title;
            content += statsLines(mean, stdDev, min, max);
            content += "\n";
            content += "  Forward: " + forward + "   Reverse: " + reverse;
        }

        if(viewerContext.referenceSequence.isPresent() && referenceSequenceBases != null && referenceSequenceBases > 0) {
            double percentage = 100.0 * referenceSequenceBasesCovered / referenceSequenceBases;
            String refTitle = "100%";
            // The decimal places are increased until partial coverage no longer rounds to 100. For
            // 99,999 of 100,000 bases, "%1.1f" and "%1.2f" both start with "100", and "%1.3f"
            // gives "99.999%". Full coverage keeps the plain "100%".
            if(!referenceSequenceBases.equals(referenceSequenceBasesCovered)) {
                // add digits until the value no longer rounds up to 100
                int digits = 1;
                while(refTitle.startsWith("100")) {
                    refTitle = String.format("%1." + digits+ "f%%", percentage);
                    digits++;
                }
            }
            String refBrackets;
            // Integer.equals compares values here, which reference comparison on boxed Integers
            // would not. For example, a reference of 5,000 bases with 4,000 covered, when
            // coverageLength differs, gives "80.0% (4,000 of 5,000)". When the reference length
            // equals coverageLength, only the covered count is added, and nothing is added at full
            // coverage.
            if(referenceSequenceBases.equals(coverageLength)) {
                if(referenceSequenceBasesCovered.equals(coverageLength)) {
                    refBrackets = "";
                } else {
                    refBrackets = " (" + StringUtilities.commaFormat(referenceSequenceBasesCovered) + " bp)";
                }
            } else {
                if(referenceSequenceBases.equals(referenceSequenceBasesCovered)) {
                     refBrackets = " of " + StringUtilities.commaFormat(referenceSequenceBases) + " bp";
                } else {
                   refBrackets = " (" + StringUtilities.commaFormat(referenceSequenceBasesCovered) + " of " + StringUtilities.commaFormat(referenceSequenceBases) + ")";
                }
            }

            // Inside a contig block the label is indented as a sub-line. On its own it names
            // itself in full.
            String label = viewerContext.isContig() ? "  Ref-Seq" : "Ref-Seq Coverage";
            if(!content.isEmpty()) {
                content += "\n";
            }
            content += label + ": " + refTitle + refBrackets;
        }
        if(!content.isEmpty()) {
            // The section value is coverageMean, which can be null, for example in the single-base
            // or reference-only cases.
            return new SequenceViewerExtension.StatisticsSection("coverage", coverageMean, "\n" + content, 0.2);
        }
        return null;
    }

    /**
     * Layout shared by the coverage and read-length sections: two indented lines with fixed
     * spacing between the pairs.
     */
    private static String statsLines(String mean, String stdDev, String min, String max) {
        return "\n  Mean: " + mean + "       Std Dev: " + stdDev +
                "\n  Minimum: " + min + "    Maximum: " + max;
    }

    public SequenceViewerExtension.StatisticsSection readLengthsSection(SequenceViewerManager viewerContext) {
        if (readLengthsNumber == null) {
            return null;
        }
        String mean = "-";
        String stdDev = "-";
        String min = "-";
        String max = "-";
        // Here DNA is judged from the property retriever's alphabet, while buildSections uses the
        // viewer's sequence type.
        boolean isDna = viewerContext.propertyRetriever.getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE;
        // Builds the title from the two words. For example, an alignment contig with 12 reads
        // gives "Ungapped lengths of 12 reads:". A single sequence gives "Length of sequence:
        // 250", taken from the mean's integer part, and a count of zero or less gives the bare
        // "Lengths:".
        String named = viewerContext.isAlignment() ? "Ungapped length" : "Length";
        String qualifier = viewerContext.isContig() ? "read" : "sequence";
        String title = named + "s:";
        if (!License.isProVersion()) {
            title = "Read Lengths <font color=gray>(" + License.restrictedName(false) + ")</font>:";
        } else if (readLengthsNumber > 1) {
            title = String.format("%ss of %,d %ss:", named, readLengthsNumber, qualifier);
            mean = String.format("%1.1f", readLengthsMean);
            stdDev = String.format("%1.1f", readLengthsStandardDeviation);
            min = readLengthsMin + "";
            max = readLengthsMax + "";
        } else if (readLengthsNumber == 1) {
            title = String.format("%s of %s: %,d", named, qualifier, readLengthsMean.intValue());
        }
        String statistics = "\n" + title + statsLines(mean, stdDev, min, max);
        // Non-DNA sections get a trailing blank line and a later priority (0.45 rather than
        // 0.225).
        if(!isDna) {
            statistics += "\n";
        }
        double priority = isDna ? 0.225 : 0.45;
        return new SequenceViewerExtension.StatisticsSection("readLengths",
                readLengthsMean, statistics, priority);
    }

    private SequenceViewerExtension.StatisticsSection translationSection(SequenceViewerExtension.StateFrequencies<? extends State> aminoAcidFrequencies) {
        // Per-frame figures are the totals divided by the number of translations, then rounded.
        // stops holds the non-gap amino-acid count minus the stop-state count, and it is printed
        // as the aa figure. For 3 translations, 900 codons and 30 stop states, this gives "Length
        // (mean): 290 aa (300 codons)".
        List<?> translations = codonUsage.getTranslations();
        if (translations != null && translations.size() > 0) {
            long stops = aminoAcidFrequencies.getTotalExcludingGaps() - aminoAcidFrequencies.getFrequency(AminoAcids.STOP_STATE);
            long codons = aminoAcidFrequencies.getTotalExcludingGaps();
            long codonsPerFrame = Math.round(codons * 1.0 / translations.size());
            long stopsPerFrame = Math.round(stops * 1.0 / translations.size());

            StringBuilder html = new StringBuilder();
            html.append(" \n").append("<b style=\"font-size: 14pt\">Translation Statistics:</b>").append(" ").append("<a href=\"codonUsage\">Options</a>").append("\n");
            if(translations.size() > 1) {
                html.append("Length (mean): ");
            } else {
                html.append("Length: ");
            }
            html.append(stopsPerFrame).append(" aa (").append(codonsPerFrame).append(" codons)");
            // The priority 0.500001 sits just above 0.5. The section's key is the same as the
            // amino-acid table in codonSections.
            return new SequenceViewerExtension.StatisticsSection("translationFrequencies", null, html.toString(), 0.500001);
        }
        return null;
    }

    /**
     * Produces two monospaced tables: amino-acid frequencies at priority 0.8 and codon frequencies
     * at priority 0.9. The list is empty when there is no codon usage or no codon entries.
     */
    public List<SequenceViewerExtension.StatisticsSection> codonSections() {
        List<SequenceViewerExtension.StatisticsSection> sections = new ArrayList<SequenceViewerExtension.StatisticsSection>();
        if (codonUsage == null || codonUsage.getCodonEntries() == null) {
            return sections;
        }
        StringBuilder aminoAcidSection = new StringBuilder();
        String codonName = " \n";

        long total = 0;
        for(TranslationFrequencies.AminoAcidEntry a : codonUsage.getAminoAcidEntries()) {
            total += a.getOccurrences();
        }
        // The count column is at least 4 characters wide, or as wide as the grouped total. For
        // example, a total of 12,345 prints as "12,345", which gives 6. The heading gap grows by
        // the same amount so that "%" stays over the percentages.
        int columnWidth = Math.max(4, String.format("%,d", total).length());

        String spaces = CharSequenceUtilities.repeatedCharSequence(" ", columnWidth + 1 - 4).toString();
        aminoAcidSection.append("<b>").append("   Freq").append(spaces).append("  %").append("</b>\n");

        for (TranslationFrequencies.AminoAcidEntry entry : codonUsage.getAminoAcidEntries()) {
            char aminoAcidChar = entry.getAminoAcid();
            String line = aminoAcidChar + ":  ";
            line += padNumber(columnWidth, entry.getOccurrences());
            // Rows for '?' and 'X' show only their count, with no percentage.
            if (aminoAcidChar == '?' || aminoAcidChar == 'X') {
                //don't show percentage for any amino acid with no state
            } else {
                line += formatPercent(entry.getFrequency()) + "  ";
            }
            aminoAcidSection.append(line).append("\n");
        }
        // The total row shows " 100%" when there are any occurrences, or " 0.0%" when the total is
        // zero.
        aminoAcidSection.append("All:").append(padNumber(columnWidth, total)).append(formatPercent(total > 0 ? 1.0 : 0)).append("\n");

        String aminoAcidString = codonName + "<span style=\"font-family:monospaced; font-size:" + SequenceViewerStatisticsControls.fontSize + ";\">" + aminoAcidSection.toString() + "</span>";
        sections.add(new SequenceViewerExtension.StatisticsSection("translationFrequencies", null, aminoAcidString, 0.8));


        StringBuilder htmlCodon = new StringBuilder();
        // The heading row has its own bold span. The whole block is then wrapped again in an outer
        // monospaced span, so the rows that follow the heading use the same font.
        htmlCodon.append("\n<span style=\"font-family:monospaced; font-size:").append(SequenceViewerStatisticsControls.fontSize).append(";\"><b>");

        htmlCodon.append("Codon AA  % of AA  Freq");
        htmlCodon.append("</b></span>\n");

        for (TranslationFrequencies.CodonEntry entry : codonUsage.getCodonEntries()) {

            String line;
            // Codon entries without a codon are aggregated as "Codons with ambigs" and show only
            // an occurrence count.
            if (entry.getCodon() == null) {
                line = "Codons with ambigs";
            } else {
                line = entry.getCodon() + "   " + entry.getAminoAcid() + "  ";
                line += "  " + formatPercent(entry.getFrequency()) + "  ";
            }
            line += " " + String.format("%,d", entry.getOccurrences());
            htmlCodon.append(line).append("\n");
        }

        String codonString = "\n<span style=\"font-family:monospaced; font-size:" + SequenceViewerStatisticsControls.fontSize + ";\">" + htmlCodon.toString() + "</span>";
        sections.add(new SequenceViewerExtension.StatisticsSection("codonFrequencies", null, codonString, 0.9));
        return sections;
    }

    /**
     * Right-pads the grouped number to width + 1 characters. For example, width 4 and 12 give "12"
     * followed by three spaces. Longer numbers are returned unpadded, so the column shifts for
     * them.
     */
    private static String padNumber(int width, long number) {
        String formatted = String.format("%,d", number);
        while(formatted.length() < (width + 1)) {//to make columns, for percentages line up
            formatted += " ";
        }
        return formatted;
    }
}
