/*
 * Turns statistics that were already computed for a sequence viewer selection into display
 * sections: labelled HTML fragments, each wrapped in a StatisticsSection with a key, a value and a
 * fractional number. The package-private fields are filled in from outside, and the builders here
 * only read them. getStatisticsSections is the entry point and calls every builder in a fixed
 * order. The character counts in counts are folded once into a state-to-count map, which both the
 * base frequency table and the amino acid group table read. codonUsage feeds the translation,
 * codon and amino acid group sections. Builders return null when their data is absent.
 */
package com.nordedex.plugins.sequenceviewer.statistics;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension.StatisticsSection;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerStatisticsControls;
import com.nordedex.utilities.StringDimensionUtilities;
import com.nordedex.utilities.GcContentCalculator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;

public class CalculationResults {
    Double pairwiseIdentity;
    Double percentageIdentical;
    Integer percentageIdenticalCount;
    /**
     * Indexed by character code. countStates reads indexes 255 down to 0, so the array must be
     * non-null and hold at least 256 entries before getStatisticsSections runs.
     */
    long[] counts;
    int selectionLength;
    /**
     * Read only by equals, hashCode and toString in this class.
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
     * Shared by translationSection, codonSections and aminoAcidGroupsSection. When it is null, the
     * codon and translation-based group tables are not produced.
     */
    public TranslationStatistics codonUsage;

    /**
     * Not read by any method here, and left out of equals and hashCode.
     */
    public List<StatisticsSection> sections = new ArrayList<StatisticsSection>();

    /**
     * Folds every statistic field into a 31-multiplier hash, using 0 for a null field and the
     * array contents for counts. It uses the same field set as equals, so equal objects hash
     * alike. The sections list is excluded.
     */
    public int hashCode() {
        int result = pairwiseIdentity != null ? pairwiseIdentity.hashCode() : 0;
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
     * Requires exactly the same runtime class. The primitive ints are compared first, then
     * codonUsage, the counts contents and each boxed field, where two nulls count as equal. Double
     * fields use Double.equals, so two NaN values match but 0.0 and -0.0 do not.
     */
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(o != null && this.getClass() == o.getClass()) {
            CalculationResults that = (CalculationResults)o;
            if(this.selectionLength != that.selectionLength) {
                return false;
            } else if(this.validityCounter != that.validityCounter) {
                return false;
            } else {
                if(this.codonUsage != null) {
                    if(!this.codonUsage.equals(that.codonUsage)) {
                        return false;
                    }
                } else if(that.codonUsage != null) {
                    return false;
                }

                if(!Arrays.equals(this.counts, that.counts)) {
                    return false;
                } else {
                    if(this.coverageLength != null) {
                        if(!this.coverageLength.equals(that.coverageLength)) {
                            return false;
                        }
                    } else if(that.coverageLength != null) {
                        return false;
                    }

                    if(this.coverageMax != null) {
                        if(!this.coverageMax.equals(that.coverageMax)) {
                            return false;
                        }
                    } else if(that.coverageMax != null) {
                        return false;
                    }

                    if(this.coverageMean != null) {
                        if(!this.coverageMean.equals(that.coverageMean)) {
                            return false;
                        }
                    } else if(that.coverageMean != null) {
                        return false;
                    }

                    if(this.coverageMeanForward != null) {
                        if(!this.coverageMeanForward.equals(that.coverageMeanForward)) {
                            return false;
                        }
                    } else if(that.coverageMeanForward != null) {
                        return false;
                    }

                    if(this.coverageMeanReverse != null) {
                        if(!this.coverageMeanReverse.equals(that.coverageMeanReverse)) {
                            return false;
                        }
                    } else if(that.coverageMeanReverse != null) {
                        return false;
                    }

                    if(this.coverageMin != null) {
                        if(!this.coverageMin.equals(that.coverageMin)) {
                            return false;
                        }
                    } else if(that.coverageMin != null) {
                        return false;
                    }

                    if(this.coverageStandardDeviation != null) {
                        if(!this.coverageStandardDeviation.equals(that.coverageStandardDeviation)) {
                            return false;
                        }
                    } else if(that.coverageStandardDeviation != null) {
                        return false;
                    }

                    if(this.percentageIdentical != null) {
                        if(!this.percentageIdentical.equals(that.percentageIdentical)) {
                            return false;
                        }
                    } else if(that.percentageIdentical != null) {
                        return false;
                    }

                    if(this.percentageIdenticalCount != null) {
                        if(!this.percentageIdenticalCount.equals(that.percentageIdenticalCount)) {
                            return false;
                        }
                    } else if(that.percentageIdenticalCount != null) {
                        return false;
                    }

                    if(this.pairwiseIdentity != null) {
                        if(!this.pairwiseIdentity.equals(that.pairwiseIdentity)) {
                            return false;
                        }
                    } else if(that.pairwiseIdentity != null) {
                        return false;
                    }

                    if(this.readLengthsMax != null) {
                        if(!this.readLengthsMax.equals(that.readLengthsMax)) {
                            return false;
                        }
                    } else if(that.readLengthsMax != null) {
                        return false;
                    }

                    if(this.readLengthsMean != null) {
                        if(!this.readLengthsMean.equals(that.readLengthsMean)) {
                            return false;
                        }
                    } else if(that.readLengthsMean != null) {
                        return false;
                    }

                    if(this.readLengthsMin != null) {
                        if(!this.readLengthsMin.equals(that.readLengthsMin)) {
                            return false;
                        }
                    } else if(that.readLengthsMin != null) {
                        return false;
                    }

                    if(this.readLengthsNumber != null) {
                        if(!this.readLengthsNumber.equals(that.readLengthsNumber)) {
                            return false;
                        }
                    } else if(that.readLengthsNumber != null) {
                        return false;
                    }

                    if(this.readLengthsStandardDeviation != null) {
                        if(!this.readLengthsStandardDeviation.equals(that.readLengthsStandardDeviation)) {
                            return false;
                        }
                    } else if(that.readLengthsStandardDeviation != null) {
                        return false;
                    }

                    if(this.referenceSequenceBases != null) {
                        if(!this.referenceSequenceBases.equals(that.referenceSequenceBases)) {
                            return false;
                        }
                    } else if(that.referenceSequenceBases != null) {
                        return false;
                    }

                    if(this.referenceSequenceBasesCovered != null) {
                        if(!this.referenceSequenceBasesCovered.equals(that.referenceSequenceBasesCovered)) {
                            return false;
                        }
                    } else if(that.referenceSequenceBasesCovered != null) {
                        return false;
                    }

                    return true;
                }
            }
        } else {
            return false;
        }
    }

    public String toString() {
        // pairwiseIdentity is printed under the label percentageSimilarity, and counts is printed
        // through Arrays.toString.
        return "CalculationResults{percentageSimilarity=" + this.pairwiseIdentity + ", percentageIdentical=" + this.percentageIdentical + ", percentageIdenticalCount=" + this.percentageIdenticalCount + ", counts=" + Arrays.toString(this.counts) + ", selectionLength=" + this.selectionLength + ", validityCounter=" + this.validityCounter + ", readLengthsNumber=" + this.readLengthsNumber + ", readLengthsMean=" + this.readLengthsMean + ", readLengthsStandardDeviation=" + this.readLengthsStandardDeviation + ", readLengthsMin=" + this.readLengthsMin + ", readLengthsMax=" + this.readLengthsMax + ", coverageLength=" + this.coverageLength + ", coverageMean=" + this.coverageMean + ", coverageMeanForward=" + this.coverageMeanForward + ", coverageMeanReverse=" + this.coverageMeanReverse + ", coverageMin=" + this.coverageMin + ", coverageMax=" + this.coverageMax + ", referenceSequenceBases=" + this.referenceSequenceBases + ", referenceSequenceBasesCovered=" + this.referenceSequenceBasesCovered + ", coverageStandardDeviation=" + this.coverageStandardDeviation + ", codonUsage=" + this.codonUsage + '}';
    }

    /**
     * Sections are added in a fixed order. Builders without data return null into a
     * NullIgnoringList.
     */
    public List<StatisticsSection> getStatisticsSections(ViewerStatistics.ViewerStatisticsOptions viewerOptions, SequenceViewerManager sequenceViewerManager) {
        List statisticsSections = new NullIgnoringList();
        // Both flags come from the viewer's sequence type. A type that is neither amino acid nor
        // nucleotide gets the nucleotide length header but no translation section.
        boolean isProtein = sequenceViewerManager.getSequenceType().equals(SequenceType.AMINO_ACID);
        boolean isNucleotide = sequenceViewerManager.getSequenceType().equals(SequenceType.NUCLEOTIDE);
        statisticsSections.add(selectionLengthSection(isProtein));
        statisticsSections.add(sequencesSection(sequenceViewerManager, sequenceViewerManager.propertyRetrieverAndEditor));
        if(sequenceViewerManager.isAlignment()) {
            statisticsSections.add(identicalSitesSection());
            statisticsSections.add(identitySection());
        }

        if(isNucleotide) {
            // translationSection reads codonUsage without a null check, so nucleotide data is
            // expected to arrive with codonUsage set.
            statisticsSections.add(translationSection());
        }

        statisticsSections.add(coverageSection(sequenceViewerManager));
        statisticsSections.add(readLengthsSection(sequenceViewerManager));
        // The state map is built once and passed to both the frequency table and the amino acid
        // group table, so the two tables see identical counts.
        Map charToCount = countStates(sequenceViewerManager);
        // An alignment sets percentOfNonGaps, and the number of selected sequences decides whether
        // a rough Tm value is shown.
        statisticsSections.addAll(frequencySections(charToCount, viewerOptions.excludeConsensus, sequenceViewerManager.isAlignment(), countSelectedSequences(sequenceViewerManager.propertyRetrieverAndEditor), isNucleotide));
        statisticsSections.addAll(codonSections());
        statisticsSections.add(aminoAcidGroupsSection(charToCount, isProtein, sequenceViewerManager.isAlignment()));
        return statisticsSections;
    }

    private StatisticsSection selectionLengthSection(boolean isProteinSequence) {
        // Everything except protein is labelled Nucleotide Statistics with a bp unit. Protein gets
        // an aa unit. The count is comma-formatted, so 12345 shows as 12,345.
        return !isProteinSequence?new StatisticsSection("selectionLength", this.selectionLength, "<b style=\"font-size: 14pt\">Nucleotide Statistics:</b>\nLength: " + StringUtilities.commaFormat(this.selectionLength) + " bp", 0.05D):new StatisticsSection("selectionLength", this.selectionLength, "<b style=\"font-size: 14pt\">Protein Statistics:</b>\nLength: " + StringUtilities.commaFormat(this.selectionLength) + " aa", 0.05D);
    }

    private StatisticsSection identicalSitesSection() {
        // Shown only when percentageIdentical is set. The site count prints with grouping, and the
        // percentage goes through formatPercentageSignificant so that it never reads as 100%
        // unless it is 100.
        return this.percentageIdentical != null?new StatisticsSection("identicalSites", this.percentageIdenticalCount, String.format("Identical Sites: %,d", new Object[]{this.percentageIdenticalCount}) + " (" + formatPercentageSignificant(this.percentageIdentical.doubleValue()) + ")", 0.15D):null;
    }

    private StatisticsSection identitySection() {
        // Absent when pairwiseIdentity was not computed. The value is already a percentage and is
        // formatted with just enough decimals to avoid a false 100%.
        return this.pairwiseIdentity != null?new StatisticsSection("identity", this.pairwiseIdentity, "Pairwise Identity: " + formatPercentageSignificant(this.pairwiseIdentity.doubleValue()), 0.16D):null;
    }

    private StatisticsSection sequencesSection(SequenceViewerManager manager, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetrieverAndEditor) {
        int sum;
        // A single-sequence view gets no Sequences row. Otherwise the row shows how many sequences
        // the statistics selection spans, not the total in the view.
        if(manager.getSequenceCount() > 1) {
           sum = countSelectedSequences(propertyRetrieverAndEditor);
        }else{
            return null;
        }
        return new StatisticsSection("sequences", sum, "Sequences: " + StringUtilities.commaFormat(sum), 0.125D);
    }

    /**
     * Collects the sequence range of each selection interval into a set, so several column
     * intervals over the same rows count those rows once. It then sums the range lengths. For
     * example, ranges of length 3, 3 and 1, where both 3s are the same range, give 3 + 1 = 4.
     * Distinct ranges that overlap are each counted in full.
     */
    private int countSelectedSequences(SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetrieverAndEditor) {
        Set seenBefore = new LinkedHashSet();
        Iterator intervals = propertyRetrieverAndEditor.getSelectionForStatistics().getIntervals(false).iterator();
        // The outer loop never repeats, because the return inside its first pass ends the method.
        while(true) {
            while(intervals.hasNext()) {
                SequenceSelection.SelectionInterval interval = (SequenceSelection.SelectionInterval)intervals.next();
                seenBefore.add(interval.getSequencesRange());
            }

            int sum = 0;

            Interval sequencesRange;
            for(Iterator ranges = seenBefore.iterator(); ranges.hasNext(); sum += sequencesRange.getLength()) {
                sequencesRange = (Interval)ranges.next();
            }

            return sum;
        }
    }

    /**
     * Builds a monospaced HTML table with one row per state, an optional GC row and an All row.
     * Its columns are the label, the frequency, the percentage and, when ambiguity is noticeable,
     * a second percentage over unambiguous states. A rough Tm section follows when nucleotide GC
     * or AT content exists. Map iteration order sets the row order, which is why the same entrySet
     * is walked once per column.
     */
    public List<StatisticsSection> frequencySections(Map<State, Long> stateToCount, boolean excludesConsensus, boolean percentOfNonGaps, int sequenceCount, boolean isNucleotide) {
        ArrayList statisticsSections = new ArrayList();
        StringBuilder frequencyText = new StringBuilder();
        long sum = 0L;
        long sumNonGaps = 0L;
        long sumUnambiguous = 0L;
        long gcContentUnambiguous = 0L;
        long gcOrATContentUnambiguous = 0L;
        long gcContentAll = 0L;
        long gcOrATContentAll = 0L;

        long freq;
        State state;
        // sum counts every character, gaps included. sumNonGaps drops gaps, and sumUnambiguous
        // also drops ambiguous states. GC and AT tallies are kept both over unambiguous states
        // only and over every non-gap nucleotide state the Nucleotides checks accept.
        for(Iterator entries = stateToCount.entrySet().iterator(); entries.hasNext(); sum += freq) {
            Map.Entry row = (Map.Entry)entries.next();
            freq = ((Long)row.getValue()).longValue();
            state = (State)row.getKey();
            if(!state.isGap()) {
                sumNonGaps += freq;
                if(!state.isAmbiguous()) {
                    sumUnambiguous += freq;
                    if(state instanceof NucleotideState) {
                        if(Nucleotides.isGCstate(state)) {
                            gcContentUnambiguous += freq;
                            gcOrATContentUnambiguous += freq;
                        } else if(Nucleotides.isATstate(state)) {
                            gcOrATContentUnambiguous += freq;
                        }
                    }
                }

                // These "all" tallies sit outside the ambiguity check, so any ambiguous nucleotide
                // state accepted by isGCstate or isATstate is counted here but not in the
                // unambiguous tallies.
                if(state instanceof NucleotideState) {
                    if(Nucleotides.isGCstate(state)) {
                        gcContentAll += freq;
                        gcOrATContentAll += freq;
                    } else if(Nucleotides.isATstate(state)) {
                        gcOrATContentAll += freq;
                    }
                }
            }
        }

        // With no characters at all, the table is skipped and frequencyText stays empty, apart
        // from the consensus note added below.
        if(sum > 0L) {
            boolean hasGcRow = gcOrATContentAll > 0L;
            // The array holds a header row, one row per map entry, an optional GC row and the All
            // row. With 4 states and GC content present, that is 7 rows, with gcRow 5 and allRow
            // 6. Without a GC row, gcRow points at the last state row, but it is then never
            // written.
            String[] rows = new String[stateToCount.size() + (hasGcRow?1:0) + 2];
            int gcRow = rows.length - 2;
            int allRow = rows.length - 1;
            String header = "<b></b>";
            rows[0] = header;
            int rowNumber = 1;
            for(Map.Entry<State, Long> entry : stateToCount.entrySet()) {
                rows[rowNumber++] = "<b>" + entry.getKey() + "</b>: ";
            }

            if(hasGcRow) {
                rows[gcRow] = "<b>GC</b>: ";
            }

            rows[allRow] = "<b>All:</b>";
            // Each column is appended to every row and then padWithSpaces is called, before the
            // next column is added.
            StringDimensionUtilities.padWithSpaces(rows);
            rows[0] = rows[0] + "Freq ";
            rowNumber = 1;
            for(Map.Entry<State, Long> entry : stateToCount.entrySet()) {
                rows[rowNumber] = rows[rowNumber] + String.format("%,d ", entry.getValue());
                rowNumber++;
            }

            if(hasGcRow) {
                rows[gcRow] = rows[gcRow] + String.format("%,d ", gcContentAll);
            }

            // The All row's frequency is the non-gap total, not the grand total, which matches the
            // base of the percentage column.
            rows[allRow] = rows[allRow] + String.format("%,d ", sumNonGaps);
            StringDimensionUtilities.padWithSpaces(rows);
            // a second percentage column is shown when at least 0.1% of the non-gap characters are ambiguous
            boolean showNonAmbiguous = (sumNonGaps > 0L?(double)(sumNonGaps - sumUnambiguous) / (double)sumNonGaps:0.0D) >= 0.001D && sumUnambiguous > 0L;
            // With 1000 non-gap characters of which 2 are ambiguous, the ratio is 0.002 and a
            // second column appears, as long as some unambiguous characters exist. The first
            // header then depends on whether this is an alignment and whether that second column
            // is shown.
            if(!percentOfNonGaps) {
                rows[0] = rows[0] + "   % ";
            } else if(showNonAmbiguous) {
                rows[0] = rows[0] + " % non-gap ";
            } else {
                rows[0] = rows[0] + " % of non-gaps ";
            }

            String percentFormat = " %4.1f%%";
            rowNumber = 1;
            for(Map.Entry<State, Long> entry : stateToCount.entrySet()) {
                // Gap rows are a percentage of all characters, and every other state is a
                // percentage of non-gaps. With 90 non-gap characters and 10 gaps, an A count of 30
                // shows 33.3% and the gap row shows 10.0%.
                double count100 = entry.getValue().longValue() * 100.0D;
                double percent;
                if(entry.getKey().isGap()) {
                    percent = count100 / sum;
                } else {
                    percent = sumNonGaps > 0L?count100 / sumNonGaps:0.0D;
                }

                rows[rowNumber] = rows[rowNumber] + String.format(percentFormat, percent);
                rowNumber++;
            }

            if(hasGcRow) {
                // GC is taken over GC plus AT counts only, so N-like states fall outside the base.
                // For example, 40 GC and 60 AT give 40.0%. hasGcRow guarantees the denominator is
                // above zero.
                rows[gcRow] = rows[gcRow] + String.format(percentFormat, 100.0D * gcContentAll / gcOrATContentAll);
            }

            // The All row reads 100% whenever any non-gap character exists, and 0% otherwise.
            rows[allRow] = rows[allRow] + String.format(percentFormat, sumNonGaps > 0L?100.0D:0.0D);
            String secondHeader = null;
            if(showNonAmbiguous) {
                StringDimensionUtilities.padWithSpaces(rows);
                if(percentOfNonGaps) {
                    // rows[0] still begins with the markup header "<b></b>", which is not
                    // displayed. Subtracting its length gives the visible column offset, so
                    // "/ambig" lines up under the second column on its own header line.
                    secondHeader = CharSequenceUtilities.repeatedCharSequence(" ", rows[0].length() - header.length()).toString() + "   /ambig";
                }

                // An alignment splits the header into "% non-gap" over "/ambig". A non-alignment
                // uses a single "% non-ambig" header, which is wider and so takes the extra
                // leading spaces added to its cells below.
                rows[0] = rows[0] + (percentOfNonGaps?" % non-gap":"  % non-ambig");
                rowNumber = 1;
                String spaces = "    ";
                for(Map.Entry<State, Long> entry : stateToCount.entrySet()) {
                    State key = entry.getKey();
                    long count = entry.getValue().longValue();
                    String percentText = "";
                    // Only unambiguous non-gap states get a second percentage, taken over
                    // sumUnambiguous. Gap and ambiguous rows stay blank in this column.
                    if(!key.isAmbiguous() && !key.isGap()) {
                        percentText = String.format(percentFormat, (double)(count * 100L) / sumUnambiguous);
                        if(!percentOfNonGaps) {
                            percentText = spaces + percentText;
                        }
                    }

                    rows[rowNumber] = rows[rowNumber] + percentText;
                    rowNumber++;
                }

                if(hasGcRow) {
                    if(!percentOfNonGaps) {
                        rows[gcRow] = rows[gcRow] + spaces;
                    }

                    // The unambiguous GC figure uses only GC and AT states that passed the
                    // ambiguity check.
                    rows[gcRow] = rows[gcRow] + String.format(percentFormat, 100.0D * gcContentUnambiguous / gcOrATContentUnambiguous);
                }
            }

            rows[0] = "<b>" + rows[0] + "</b>";
            String gapRow = null;
            // The second header line is inserted right after the first, which moves every data row
            // down by one.
            if(secondHeader != null) {
                String[] rowsWithSecondHeader = new String[rows.length + 1];
                rowsWithSecondHeader[0] = rows[0];
                rowsWithSecondHeader[1] = "<b>" + secondHeader + "</b>";
                System.arraycopy(rows, 1, rowsWithSecondHeader, 2, rows.length - 1);
                rows = rowsWithSecondHeader;
            }

            for(String row : rows) {
                // The row whose bold label starts with '-' is treated as the gap row. A blank line
                // is kept in its place and the row itself is moved to the end with " (of any)", so
                // it sits apart from the non-gap rows.
                if(row.startsWith("<b>-")) {
                    gapRow = row;
                    frequencyText.append("\n");
                } else {
                    frequencyText.append(row).append("\n");
                }
            }

            if(gapRow != null) {
                frequencyText.append(gapRow).append(" (of any)\n");
            }

            // Drops the final newline. At least the header row was appended, so the builder is
            // never empty at this point.
            frequencyText.delete(frequencyText.length() - 1, frequencyText.length());
        }

        // This note is added even when the table was skipped.
        if(excludesConsensus) {
            frequencyText.append("\n(Excludes consensus)");
        }

        String frequencyHtml = "\n<span style=\"font-family:monospaced; font-size:" + SequenceViewerStatisticsControls.fontSize + ";\">" + frequencyText.toString() + "</span>";
        // Nucleotide and protein frequency tables get different section numbers, 0.375 and 0.7.
        double priority = isNucleotide?0.375D:0.7D;
        statisticsSections.add(new StatisticsSection("frequencies", null, frequencyHtml, priority));
        // Only produced when GC or AT nucleotide content was counted, so protein data never gets a
        // Tm section.
        if(gcOrATContentAll > 0L) {
            double roughTm = 0.0D;
            if(sumNonGaps > 0L) {
                // Passes the GC count and the non-gap total, ambiguous characters included, to the
                // calculator.
                roughTm = GcContentCalculator.calculateTm(gcContentAll, sumNonGaps);
            }

            String roughTmText = "";
            // The Tm value is only printed for exactly one selected sequence. With several, the
            // section is still added with the number but with empty text.
            if(sequenceCount == 1) {
                roughTmText = String.format("Rough Tm: %.1f°C\n", new Object[]{Double.valueOf(roughTm)});
            }

            // Without a pro licence, the restricted label replaces the text whatever the sequence
            // count.
            if(!License.isProVersion()) {
                roughTmText = "Rough Tm: <font color=\"gray\">(" + License.restrictedName(false) + ")</font>\n";
            }

            statisticsSections.add(new StatisticsSection("roughTm", Double.valueOf(roughTm), roughTmText, 0.35D));
        }

        return statisticsSections;
    }

    /**
     * Seeds every canonical state of the alphabet with 0 in the alphabet's own order, so absent
     * bases still get a row. It then adds the per-character counts. A LinkedHashMap keeps that
     * order for the table builders.
     */
    private Map<State, Long> countStates(SequenceViewerManager sequenceViewerManager) {
        LinkedHashMap map = new LinkedHashMap();
        SequenceType alphabet = sequenceViewerManager.getSequenceType();
        Iterator states = alphabet.getCanonicalStates().iterator();

        while(states.hasNext()) {
            State canonicalState = (State)states.next();
            map.put(canonicalState, Long.valueOf(0L));
        }

        // Codes are scanned from 255 down to 0. Characters that map to the same state are summed,
        // and non-canonical states such as ambiguity codes are appended in the order this
        // descending scan first meets them. Characters with no state in the alphabet are dropped.
        for(int character = 255; character >= 0; --character) {
            if(this.counts[character] > 0L) {
                State state = alphabet.getState(String.valueOf((char)character));
                if(state != null) {
                    Long oldValue = (Long)map.get(state);
                    if(oldValue == null) {
                        oldValue = Long.valueOf(0L);
                    }

                    map.put(state, Long.valueOf(oldValue.longValue() + this.counts[character]));
                }
            }
        }

        // Alignments always get a gap entry, even with a count of 0, so their tables keep a gap
        // row.
        if(sequenceViewerManager.isAlignment()) {

            if(!map.containsKey(alphabet.getGapState())) {
                map.put(alphabet.getGapState(), Long.valueOf(0L));
            }
        }

        return map;
    }

    /**
     * Takes a value already on the 0 to 100 scale. It starts at one decimal and adds decimals
     * while the text reads "100." but the value is below 100. For 99.96, one decimal gives
     * "100.0%" and two give "99.96%". Values of 100 or more stop at one decimal.
     */
    public static String formatPercentageSignificant(double percentage) {
        int sigFigs;
        String returnedValue;
        for(sigFigs = 1; (returnedValue = String.format("%1." + sigFigs + "f%%", new Object[]{Double.valueOf(percentage)})).startsWith("100.") && percentage < 100.0D; ++sigFigs) {
            ;
        }

        return returnedValue;
    }

    /**
     * Takes a fraction from 0 to 1 and returns a 5-character percentage. A rounded "100.x" becomes
     * " 100%" only for exactly 1.0, and is otherwise capped at "99.9%". For example, 0.9996 prints
     * as 99.9%.
     */
    private static String formatPercentageOneDecimal(double percentage) {
        String percentageString = String.format("%1.1f%%", new Object[]{Double.valueOf(percentage * 100.0D)});
        if(percentageString.startsWith("100.")) {
            if(percentage == 1.0D) {
                percentageString = " 100%";
            } else {
                percentageString = "99.9%";
            }
        }

        // Code 46 is '.', so a single-digit value such as "5.0%" gains a leading space and becomes
        // " 5.0%", the same width as "12.3%".
        if(percentageString.charAt(1) == 46) {
            percentageString = " " + percentageString;
        }

        return percentageString;
    }

    /**
     * Sums unambiguous, non-gap amino acid counts into overlapping groups and prints each group's
     * count and its share of that total. W is in both polar uncharged and hydrophobic, and charged
     * is acidic plus basic. For example, D=2, E=1, K=3 and W=4 give a total of 10: acidic 3
     * (30.0%), basic 3, charged 6 (60.0%), polar uncharged 4, hydrophobic 4 and AT-rich 3.
     */
    private StatisticsSection aminoAcidGroupsSection(Map<State, Long> symbolToCountOrig, boolean isProtein, boolean isAlignment) {
        long sum = 0L;
        long sumAcidic = 0L;
        long sumBasic = 0L;
        long sumCharged = 0L;
        long sumPolarUncharged = 0L;
        long sumHydrophobic = 0L;
        long sumGRich = 0L;
        long sumARich = 0L;
        Set acidic = (Set)Stream.of(new AminoAcidState[]{AminoAcids.D_STATE, AminoAcids.E_STATE}).collect(Collectors.toCollection(HashSet::new));
        Set basic = (Set)Stream.of(new AminoAcidState[]{AminoAcids.R_STATE, AminoAcids.H_STATE, AminoAcids.K_STATE}).collect(Collectors.toCollection(HashSet::new));
        Set polarUncharged = (Set)Stream.of(new AminoAcidState[]{AminoAcids.N_STATE, AminoAcids.C_STATE, AminoAcids.Q_STATE, AminoAcids.S_STATE, AminoAcids.T_STATE, AminoAcids.Y_STATE, AminoAcids.W_STATE}).collect(Collectors.toCollection(HashSet::new));
        Set hydrophobic = (Set)Stream.of(new AminoAcidState[]{AminoAcids.A_STATE, AminoAcids.G_STATE, AminoAcids.I_STATE, AminoAcids.L_STATE, AminoAcids.M_STATE, AminoAcids.P_STATE, AminoAcids.V_STATE, AminoAcids.F_STATE, AminoAcids.W_STATE}).collect(Collectors.toCollection(HashSet::new));
        Set grich = (Set)Stream.of(new AminoAcidState[]{AminoAcids.G_STATE, AminoAcids.A_STATE, AminoAcids.R_STATE, AminoAcids.P_STATE}).collect(Collectors.toCollection(HashSet::new));
        Set arich = (Set)Stream.of(new AminoAcidState[]{AminoAcids.F_STATE, AminoAcids.I_STATE, AminoAcids.N_STATE, AminoAcids.K_STATE, AminoAcids.Y_STATE}).collect(Collectors.toCollection(HashSet::new));
        Map symbolToCount;
        // Protein uses the counted state map. A nucleotide with no translated amino acids
        // available returns null, so no group table is shown.
        if(isProtein || codonUsage == null || codonUsage.getAminoAcids() == null) {
            if(!isProtein) {
                return null;
            }
            symbolToCount = symbolToCountOrig;
        } else {
            // nucleotide sequences use the amino acids of their translations
            symbolToCount = new LinkedHashMap();
            Iterator aminoAcids = codonUsage.getAminoAcids().iterator();

            while(aminoAcids.hasNext()) {
                TranslationStatistics.AminoAcidEntry aminoAcidEntry = (TranslationStatistics.AminoAcidEntry)aminoAcids.next();
                // Each translated amino acid character is mapped to its state with its occurrence
                // count. If two entries map to the same state, the later one replaces the earlier.
                symbolToCount.put(AminoAcids.getState(aminoAcidEntry.getAminoAcid()), Long.valueOf((long)aminoAcidEntry.getOccurrences()));
            }
        }

        // Runs until the entries are exhausted and then builds and returns the table from inside
        // that exit branch. The do-while skips gap states, and the check below skips ambiguous
        // ones.
        Iterator entries = symbolToCount.entrySet().iterator();

        while(true) {
            while(true) {
                Map.Entry entry;
                State state;
                do {
                    if(!entries.hasNext()) {
                        // The trailing spaces on the Polar Uncharged label widen the label column
                        // before the first padding pass.
                        String[] rows = new String[]{"AA Group", "Acidic:", "Basic:", "Charged:", "Polar Uncharged:   ", "Hydrophobic:", "GC-rich:", "AT-rich:"};
                        StringDimensionUtilities.padWithSpaces(rows);
                        rows[0] = rows[0] + "Freq   ";
                        rows[1] = rows[1] + sumAcidic + "";
                        rows[2] = rows[2] + sumBasic + "";
                        rows[3] = rows[3] + sumCharged + "";
                        rows[4] = rows[4] + sumPolarUncharged + "";
                        rows[5] = rows[5] + sumHydrophobic + "";
                        rows[6] = rows[6] + sumGRich + "";
                        rows[7] = rows[7] + sumARich + "";
                        StringDimensionUtilities.padWithSpaces(rows);
                        // Alignments head the percentage column "% non-gap", because gaps were
                        // excluded from the total.
                        rows[0] = rows[0] + (isAlignment?"% non-gap":"  %");
                        rows[1] = rows[1] + String.format(" %4.1f%%", new Object[]{Double.valueOf(100.0D * (double)sumAcidic / (double)sum)});
                        rows[2] = rows[2] + String.format(" %4.1f%%", new Object[]{Double.valueOf(100.0D * (double)sumBasic / (double)sum)});
                        rows[3] = rows[3] + String.format(" %4.1f%%", new Object[]{Double.valueOf(100.0D * (double)sumCharged / (double)sum)});
                        rows[4] = rows[4] + String.format(" %4.1f%%", new Object[]{Double.valueOf(100.0D * (double)sumPolarUncharged / (double)sum)});
                        rows[5] = rows[5] + String.format(" %4.1f%%", new Object[]{Double.valueOf(100.0D * (double)sumHydrophobic / (double)sum)});
                        rows[6] = rows[6] + String.format(" %4.1f%%", new Object[]{Double.valueOf(100.0D * (double)sumGRich / (double)sum)});
                        rows[7] = rows[7] + String.format(" %4.1f%%", new Object[]{Double.valueOf(100.0D * (double)sumARich / (double)sum)});
                        rows[0] = "<b>" + rows[0] + "</b>";
                        StringBuilder groupText = new StringBuilder();
                        groupText.append("\n<span style=\"font-family:monospaced; font-size:").append(SequenceViewerStatisticsControls.fontSize).append(";\">");

                        for(String row : rows) {
                            groupText.append("\n").append(row);
                        }

                        groupText.append("</span>");
                        // Protein sections get 0.88 and nucleotide translations get 0.85.
                        return new StatisticsSection("aminoAcidGroups", null, groupText.toString(), isProtein?0.88D:0.8500000000000001D);
                    }

                    entry = (Map.Entry)entries.next();
                    state = (State)entry.getKey();
                } while(state.isGap());

                if(!state.isAmbiguous()) {
                    Long count = (Long)entry.getValue();
                    sum += count.longValue();
                    if(acidic.contains(state)) {
                        sumAcidic += count.longValue();
                        sumCharged += count.longValue();
                    }

                    if(basic.contains(state)) {
                        sumBasic += count.longValue();
                        sumCharged += count.longValue();
                    }

                    if(polarUncharged.contains(state)) {
                        sumPolarUncharged += count.longValue();
                    }

                    if(hydrophobic.contains(state)) {
                        sumHydrophobic += count.longValue();
                    }

                    if(grich.contains(state)) {
                        sumGRich += count.longValue();
                    }

                    if(arich.contains(state)) {
                        sumARich += count.longValue();
                    }
                }
            }
        }
    }

    /**
     * Returns null when no coverage length was computed. Contigs get a block with the mean,
     * standard deviation, minimum, maximum and forward and reverse means. A reference sequence
     * line is added when that option is on and reference bases exist. If neither applies, the text
     * stays empty and null is returned.
     */
    public StatisticsSection coverageSection(SequenceViewerManager sequenceViewerManager) {
        boolean isNucleotide = sequenceViewerManager.propertyRetrieverAndEditor.getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE;
        if(coverageLength == null) {
            return null;
        }else {
            String coverageString = "Coverage:";
            String coverageMeanString = "-";
            String coverageMeanForwardString = "-";
            String coverageMeanReverseString = "-";
            String coverageStandardDeviationString = "-";
            String coverageMinString = "-";
            String coverageMaxString = "-";
            // Without a pro licence, only the restricted label is shown and every value stays "-".
            if(!License.isProVersion()) {
                coverageString = "Coverage <font color=gray>(" + License.restrictedName(false) + ")</font>:";
            } else if(coverageLength > 1) {
                coverageString = String.format("Coverage of %,d bases:", new Object[]{coverageLength});
                coverageMeanString = String.format("%1.1f", new Object[]{coverageMean});
                coverageStandardDeviationString = String.format("%1.1f", new Object[]{coverageStandardDeviation});
                coverageMinString = "" + coverageMin;
                coverageMaxString = "" + coverageMax;
                coverageMeanForwardString = coverageMeanForward != null?String.format("%1.1f", new Object[]{coverageMeanForward}):"?";
                coverageMeanReverseString = coverageMeanReverse != null?String.format("%1.1f", new Object[]{coverageMeanReverse}):"?";
            } else if(coverageLength == 1) {
                coverageString = "Coverage of base: " + coverageMean.intValue();
                coverageMeanForwardString = coverageMeanForward != null?String.format("%1.0f", new Object[]{coverageMeanForward}):"?";
                coverageMeanReverseString = coverageMeanReverse != null?String.format("%1.0f", new Object[]{coverageMeanReverse}):"?";
            }

            String coverageText = "";
            if(sequenceViewerManager.isContig()) {
                coverageText = coverageText + coverageString;
                coverageText = coverageText + coverageDetails(coverageMeanString, coverageStandardDeviationString, coverageMinString, coverageMaxString);
                coverageText = coverageText + "\n";
                coverageText = coverageText + "  Forward: " + coverageMeanForwardString + "   Reverse: " + coverageMeanReverseString;
            }

            if(sequenceViewerManager.referenceSequenceOptions.isEnabled() && referenceSequenceBases != null && referenceSequenceBases > 0) {
                // referenceSequenceBasesCovered must be set whenever referenceSequenceBases is
                // positive. For 9999 of 10000 bases, one decimal gives "100.0%" and the loop moves
                // on to "99.99%".
                double percentage = 100.0D * (double)referenceSequenceBasesCovered.intValue() / (double)referenceSequenceBases.intValue();
                String percentageString = "100%";
                if(!referenceSequenceBases.equals(referenceSequenceBasesCovered)) {
                    // add decimals until a partial coverage no longer rounds to 100%
                    for(int decimals = 1; percentageString.startsWith("100"); ++decimals) {
                        percentageString = String.format("%1." + decimals + "f%%", new Object[]{Double.valueOf(percentage)});
                    }
                }

                String basesText;
                // When the reference length equals the coverage length, only partial coverage adds
                // a "(N bp)" note. Otherwise full coverage shows " of N bp" and partial coverage
                // shows "(covered of total)".
                if(referenceSequenceBases.equals(coverageLength)) {
                    if(referenceSequenceBasesCovered.equals(coverageLength)) {
                        basesText = "";
                    } else {
                        basesText = " (" + StringUtilities.commaFormat(referenceSequenceBasesCovered.intValue()) + " bp)";
                    }
                } else if(referenceSequenceBases.equals(referenceSequenceBasesCovered)) {
                    basesText = " of " + StringUtilities.commaFormat(referenceSequenceBases.intValue()) + " bp";
                } else {
                    basesText = " (" + StringUtilities.commaFormat(referenceSequenceBasesCovered.intValue()) + " of " + StringUtilities.commaFormat(referenceSequenceBases.intValue()) + ")";
                }

                // Inside a contig, the reference line is indented as a sub-row of the coverage
                // block.
                String label = sequenceViewerManager.isContig()?"  Ref-Seq":"Ref-Seq Coverage";
                if(!coverageText.isEmpty()) {
                    coverageText = coverageText + "\n";
                }

                coverageText = coverageText + label + ": " + percentageString + basesText;
            }

            // The section's value is the mean coverage, which may be null when only the reference
            // line is shown.
            return !coverageText.isEmpty()?new StatisticsSection("coverage", coverageMean, "\n" + coverageText, 0.2D):null;
        }
    }

    /**
     * Produces two indented lines: the mean with the standard deviation, then the minimum with the
     * maximum. The read length section reuses it with its own values.
     */
    private static String coverageDetails(String coverageMeanString, String coverageStandardDeviationString, String coverageMinString, String coverageMaxString) {
        String coverageText = "";
        coverageText = coverageText + "\n  Mean: " + coverageMeanString + "       Std Dev: " + coverageStandardDeviationString;
        coverageText = coverageText + "\n  Minimum: " + coverageMinString + "    Maximum: " + coverageMaxString;
        return coverageText;
    }

    /**
     * Returns null when no read lengths were computed. Otherwise it shows a header plus the mean,
     * standard deviation, minimum and maximum lines, called reads in contigs and sequences
     * elsewhere, and ungapped lengths in alignments.
     */
    public StatisticsSection readLengthsSection(SequenceViewerManager sequenceViewerManager) {
        if(readLengthsNumber == null) {
            return null;
        }else {
            boolean isNucleotide = sequenceViewerManager.propertyRetrieverAndEditor.getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE;
            String lengthName = sequenceViewerManager.isAlignment()?"Ungapped length":"Length";
            String itemName = sequenceViewerManager.isContig()?"read":"sequence";
            String lengthHeader = lengthName + "s:";
            String lengthMeanString = "-";
            String lengthStandardDeviationString = "-";
            String lengthMinString = "-";
            String lengthMaxString = "-";
            // Without a pro licence, the header is replaced but the detail lines are still
            // appended, filled with "-".
            if(!License.isProVersion()) {
                lengthHeader = "Read Lengths <font color=gray>(" + License.restrictedName(false) + ")</font>:";
            } else if(readLengthsNumber > 1) {
                // For 12 reads outside an alignment, this gives "Lengths of 12 reads:".
                lengthHeader = String.format("%ss of %,d %ss:", new Object[]{lengthName, readLengthsNumber, itemName});
                lengthMeanString = String.format("%1.1f", new Object[]{readLengthsMean});
                lengthStandardDeviationString = String.format("%1.1f", new Object[]{readLengthsStandardDeviation});
                lengthMinString = "" + readLengthsMin;
                lengthMaxString = "" + readLengthsMax;
            } else if(readLengthsNumber == 1) {
                // A single item shows its length as the integer part of the mean, such as "Length
                // of read: 150". The detail lines stay "-".
                lengthHeader = String.format("%s of %s: %,d", new Object[]{lengthName, itemName, Integer.valueOf(readLengthsMean.intValue())});
            }

            String lengthText = "\n" + lengthHeader;
            lengthText = lengthText + coverageDetails(lengthMeanString, lengthStandardDeviationString, lengthMinString, lengthMaxString);
            // Non-nucleotide data gets an extra trailing line break, and its section is given 0.45
            // rather than 0.225.
            if(!isNucleotide) {
                lengthText = lengthText + "\n";
            }

            double priority = isNucleotide?0.225D:0.45D;
            return new StatisticsSection("readLengths", readLengthsMean, lengthText, priority);
        }
    }

    /**
     * Sums the translated sequence lengths. With several translations, it shows their integer
     * mean, so 301 aa over 2 translations shows 150 aa. Returns null when there are no
     * translations. The header carries a "codonUsage" link.
     */
    private StatisticsSection translationSection() {
        List<? extends SequenceDocument> translations = this.codonUsage.getTranslations();
        if(translations != null && translations.size() > 0) {
            int sum = translations.stream().mapToInt(SequenceDocument::getSequenceLength).sum();
            int count = translations.size();
            StringBuilder translationText = new StringBuilder();
            translationText.append(" \n<b style=\"font-size: 14pt\">Translation Statistics:</b> <a href=\"codonUsage\">Options</a>\n");
            if(count > 1) {
                translationText.append("Length (mean): " + sum / count + " aa");
            } else {
                translationText.append("Length: " + sum + " aa");
            }

            return new StatisticsSection("translationFrequencies", null, translationText.toString(), 0.500001D);
        } else {
            return null;
        }
    }

    public List<StatisticsSection> codonSections() {
        ArrayList statisticsSections = new ArrayList();
        // Requires codon data, and also reads the amino acid list without its own null check. The
        // result is two sections: amino acid frequencies and codon frequencies.
        if(this.codonUsage != null && this.codonUsage.getCodons() != null) {
            StringBuilder aminoFrequencyText = new StringBuilder();
            String extraLineBreak = " \n";
            long sum = 0L;

            for(TranslationStatistics.AminoAcidEntry row : this.codonUsage.getAminoAcids()) {
                sum += (long)row.getOccurrences();
            }

            // The count column is at least 4 wide, or the width of the formatted total. A total of
            // 12,345 gives a width of 6 and a header gap of 3 spaces.
            int countWidth = Math.max(4, String.format("%,d", new Object[]{Long.valueOf(sum)}).length());
            String headerSpacing = CharSequenceUtilities.repeatedCharSequence(" ", countWidth + 1 - 4).toString();
            aminoFrequencyText.append("<b>   Freq").append(headerSpacing).append("  %</b>\n");

            char aminoAcid;
            for(TranslationStatistics.AminoAcidEntry row : this.codonUsage.getAminoAcids()) {
                aminoAcid = row.getAminoAcid();
                String line = aminoAcid + ":  ";
                line = line + padCount(countWidth, (long)row.getOccurrences());
                // Codes 63 and 88 are '?' and 'X'. Those rows show a count but no percentage.
                if(aminoAcid != 63 && aminoAcid != 88) {
                    line = line + formatPercentageOneDecimal(row.getFrequency()) + "  ";
                }

                aminoFrequencyText.append(line).append("\n");
            }

            // The All row shows " 100%" when any amino acid was counted, and " 0.0%" when none
            // were.
            aminoFrequencyText.append("All:").append(padCount(countWidth, sum)).append(formatPercentageOneDecimal(sum > 0L?1.0D:0.0D)).append("\n");
            String aminoFrequencyHtml = extraLineBreak + "<span style=\"font-family:monospaced; font-size:" + SequenceViewerStatisticsControls.fontSize + ";\">" + aminoFrequencyText.toString() + "</span>";
            // This uses the same key as the section from translationSection.
            statisticsSections.add(new StatisticsSection("translationFrequencies", null, aminoFrequencyHtml, 0.8D));
            StringBuilder codonFrequencyText = new StringBuilder();
            codonFrequencyText.append("\n<span style=\"font-family:monospaced; font-size:").append(SequenceViewerStatisticsControls.fontSize).append(";\">");
            codonFrequencyText.append("<b>");
            codonFrequencyText.append("Codon AA  % of AA  Freq");
            codonFrequencyText.append("</b></span>\n");

            for(TranslationStatistics.CodonEntry codon : this.codonUsage.getCodons()) {
                String line;
                // A null codon stands for the row that gathers codons with ambiguous bases. It
                // shows only its count, with no amino acid or percentage.
                if(codon.getCodon() == null) {
                    line = "Codons with ambigs";
                } else {
                    line = codon.getCodon() + "   " + codon.getAminoAcid() + "  ";
                    line = line + "  " + formatPercentageOneDecimal(codon.getRelativeFrequency()) + "  ";
                }

                codonFrequencyText.append(line + " " + String.format("%,d", new Object[]{Integer.valueOf(codon.getOccurrences())})).append("\n");
            }

            String codonFrequencyHtml = "\n<span style=\"font-family:monospaced; font-size:" + SequenceViewerStatisticsControls.fontSize + ";\">" + codonFrequencyText.toString() + "</span>";
            statisticsSections.add(new StatisticsSection("codonFrequencies", null, codonFrequencyHtml, 0.9D));
        }

        return statisticsSections;
    }

    /**
     * Appends spaces until the text is at least maxLength + 1 long, which leaves a gap before the
     * next column. With a width of 6, a count of 42 becomes "42" followed by 5 spaces. Longer text
     * is returned unchanged.
     */
    private static String padCount(int maxLength, long count) {
        String countString;
        for(countString = String.format("%,d", new Object[]{Long.valueOf(count)}); countString.length() < maxLength + 1; countString = countString + " ") {
            ;
        }

        return countString;
    }
}
