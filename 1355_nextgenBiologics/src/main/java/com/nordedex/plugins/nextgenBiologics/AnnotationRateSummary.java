/*
 * Accumulates annotation statistics for light and heavy chain jobs and turns them into report
 * tables. Callers pass each job, or each h/o pair, to recordPair together with a sequence index.
 * That call updates sixteen SequenceCounter fields, grouped by scope (all, light, heavy, pair) and
 * by criterion (annotated, fully annotated, in frame, without stop). It also updates per-region
 * name collections and per-gene sets of distinct translations. createTables then reads this shared
 * state to build a rates table and up to two summary tables, so the tables reflect only what was
 * recorded before the call. With keepSequences set, the counters remember which indices they
 * counted, so rate-table cells can carry those index lists.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.k;
import com.nordedex.geneious.common.documents.tables.GeneralTableDocument;
import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.utilities.IntList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AnnotationRateSummary {

    public static final String title = "Annotation Rates";

    /**
     * Counts recorded sequences and, when tracking is on, marks each counted index in a BitSet so
     * the indices can be listed later.
     */
    private static class SequenceCounter {
        int count;
        int pairCount;
        /**
         * Null when tracking is off; toIntList then yields an empty list and markBit does nothing.
         */
        BitSet bits;

        private int size;

        /**
         * The size bounds the BitSet scan in toIntList; indices at or above it are not listed.
         */
        public SequenceCounter(int size, boolean trackSequences) {
            this.size = size;
            if(trackSequences) {
                bits = new BitSet(size);
            }
        }

        /**
         * Count-only counter with no BitSet. createRow uses it to show a plain number that has no
         * associated sequences.
         */
        public SequenceCounter(int count) {
            this.count = count;
        }

        public void increment(int index) {
            count++;
            markBit(index);
        }

        /**
         * Counts one item and, when countPair is set, also marks the next index. For example,
         * incrementWithPair(4, true) gives count 1 and pairCount 1 and sets bits 4 and 5.
         */
        public void incrementWithPair(int index, boolean countPair) {
            count++;
            markBit(index);
            if(countPair) {
                pairCount++;
                markBit(index + 1);
            }
        }

        /**
         * Each index may be marked at most once per counter; a second mark of the same index
         * throws rather than silently double counting.
         */
        private void markBit(int index) {
            if(bits == null) {
                return;
            }
            if(bits.get(index)) {
                throw new IllegalStateException("already set " + index);
            }
            bits.set(index);
        }

        /**
         * Lists the marked indices in ascending order by scanning bits 0 to size - 1.
         */
        public IntList toIntList() {
            if(bits == null) {
                return IntList.EMPTY;
            }

            IntList.Array sb = new IntList.Array(count + pairCount);
            for(int i = 0; i < size; i++) {
                if(bits.get(i)) {
                    sb.add(i);
                }
            }
            // Every marked bit came from exactly one count or pairCount increment, so the totals
            // must agree. A mismatch, such as a marked index at or beyond size, throws.
            if(sb.size() != count + pairCount) {
                throw new IllegalStateException();
            }
            return sb;
        }
    }

    
    /**
     * Incremented once per recorded job, including jobs with no chain assignment. It is the
     * denominator for every percentage except the pair row.
     */
    private long sequenceTotal;
    private final SequenceCounter sequenceCounts;
    private final SequenceCounter fullyAnnotatedCounts;
    private final SequenceCounter inFrameCounts;
    private final SequenceCounter withoutStopCounts;
    private final SequenceCounter lightCounts;
    private final SequenceCounter lightFullyCounts;
    private final SequenceCounter lightInFrameCounts;
    private final SequenceCounter lightNoStopCounts;
    private final SequenceCounter heavyCounts;
    private final SequenceCounter heavyFullyCounts;
    private final SequenceCounter heavyInFrameCounts;
    private final SequenceCounter heavyNoStopCounts;
    private final SequenceCounter pairCounts;
    private final SequenceCounter pairFullyCounts;
    private final SequenceCounter pairInFrameCounts;
    private final SequenceCounter pairNoStopCounts;

    /**
     * One collection per chain and criterion. recordAnnotations adds annotation names to them, and
     * addRateRows reads them by region name.
     */
    private k<String> heavyAnnotationNames = new k<>();
    private k<String> heavyFullyNames = new k<>();
    private k<String> heavyInFrameNames = new k<>();
    private k<String> heavyNoStopNames = new k<>();

    private k<String>  lightAnnotationNames = new k<>();
    private k<String> lightFullyNames = new k<>();
    private k<String> lightInFrameNames = new k<>();
    private k<String> lightNoStopNames = new k<>();

    /**
     * Per chain, maps each region key to the distinct translations seen, excluding "Unknown". The
     * set sizes become the counts in the summary tables.
     */
    private Map<String, Set<String>> lightGeneValues = new HashMap<>();
    private Map<String, Set<String>> heavyGeneValues = new HashMap<>();

    /**
     * Same as the maps above, restricted to jobs that met the named criterion.
     */
    private Map<String, Set<String>> lightFullyByGene = new HashMap<>();
    private Map<String, Set<String>> heavyFullyByGene = new HashMap<>();

    private Map<String, Set<String>> lightInFrameByGene = new HashMap<>();
    private Map<String, Set<String>> heavyInFrameByGene = new HashMap<>();

    private Map<String, Set<String>> lightNoStopByGene = new HashMap<>();
    private Map<String, Set<String>> heavyNoStopByGene = new HashMap<>();

    private boolean keepSequences;
    /**
     * When set, the h job of a pair is recorded as secondary and stays out of the overall
     * Sequences counters. Setting it also adds the pair row to the rates table.
     */
    private boolean countSecondary;
    /**
     * When set, a pair takes two consecutive indices: h at index and o at index + 1. The pair
     * counters mark both indices.
     */
    private boolean oneBased;
    
    /**
     * The length sets the number of indices each tracking counter can list. It should exceed the
     * largest index passed to recordPair, plus one when oneBased pairs occupy index + 1.
     */
    public AnnotationRateSummary(int length, boolean keepSequences, boolean oneBased, boolean countSecondary) {
        this.keepSequences = keepSequences;
        this.oneBased = oneBased;
        this.countSecondary = countSecondary;
        sequenceCounts = new SequenceCounter(length, keepSequences);
        fullyAnnotatedCounts = new SequenceCounter(length, keepSequences);
        inFrameCounts = new SequenceCounter(length, keepSequences);
        withoutStopCounts = new SequenceCounter(length, keepSequences);
        lightCounts = new SequenceCounter(length, keepSequences);
        lightFullyCounts = new SequenceCounter(length, keepSequences);
        lightInFrameCounts = new SequenceCounter(length, keepSequences);
        lightNoStopCounts = new SequenceCounter(length, keepSequences);
        heavyCounts = new SequenceCounter(length, keepSequences);
        heavyFullyCounts = new SequenceCounter(length, keepSequences);
        heavyInFrameCounts = new SequenceCounter(length, keepSequences);
        heavyNoStopCounts = new SequenceCounter(length, keepSequences);
        pairCounts = new SequenceCounter(length, keepSequences);
        pairFullyCounts = new SequenceCounter(length, keepSequences);
        pairInFrameCounts = new SequenceCounter(length, keepSequences);
        pairNoStopCounts = new SequenceCounter(length, keepSequences);
    }

    /**
     * Records the h job, if present, before the o job. The same three criteria flags apply to both
     * jobs. Each call adds one or two to sequenceTotal, depending on whether h is null.
     */
    public void recordPair(NextgenBiologicsAnnotator.AnnotationJob o, NextgenBiologicsAnnotator.AnnotationJob h, boolean fullyAnnotated, boolean inFrame, boolean noStop, int index) {
        if(h != null) {
            // oneBased doubles as the countPair flag, so the pair counters also mark index + 1,
            // where o is recorded.
            pairCounts.incrementWithPair(index, oneBased);
            if(fullyAnnotated) {
                pairFullyCounts.incrementWithPair(index, oneBased);
            }
            if(inFrame) {
                pairInFrameCounts.incrementWithPair(index, oneBased);
            }
            if(noStop) {
                pairNoStopCounts.incrementWithPair(index, oneBased);
            }

            // countSecondary is passed as isRight, which decides whether h also feeds the overall
            // Sequences counters.
            recordAnnotations(h, fullyAnnotated, inFrame, noStop, index, countSecondary);

            // Moves o to the index after h, so the two jobs never mark the same bit in the chain
            // counters. A negative index is left unshifted.
            if(oneBased && index >= 0) {
                index++;
            }
        }

        recordAnnotations(o, fullyAnnotated, inFrame, noStop, index, false);
    }

    /**
     * Updates the chain, name and translation state for one job. With isRight set, the job skips
     * the overall Sequences counters but still feeds its chain's counters and maps.
     */
    private void recordAnnotations(NextgenBiologicsAnnotator.AnnotationJob job, boolean fullyAnnotated, boolean inFrame, boolean noStop, int index, boolean isRight) {
        sequenceTotal++;

        // A job with no chain assignment counts toward sequenceTotal only.
        if(job.isLight == null) {
            return;
        }

        // Only jobs that produced at least one annotation count as annotated for the overall and
        // chain rows.
        if(!job.annotations.isEmpty()) {
            if(!isRight) {
                sequenceCounts.increment(index);
            }

            if(job.isLight) {
                lightCounts.increment(index);
                if(fullyAnnotated) {
                    lightFullyCounts.increment(index);
                }
                if(inFrame) {
                    lightInFrameCounts.increment(index);
                }
                if(noStop) {
                    lightNoStopCounts.increment(index);
                }
            } else {
                this.heavyCounts.increment(index);
                if(fullyAnnotated) {
                    heavyFullyCounts.increment(index);
                }
                if(inFrame) {
                    heavyInFrameCounts.increment(index);
                }
                if(noStop) {
                    heavyNoStopCounts.increment(index);
                }
            }
        }

        // Each annotation adds its name once per criterion it meets. Repeated names within one job
        // are each added.
        for (SequenceAnnotation a : job.annotations) {
            (job.isLight ? lightAnnotationNames : heavyAnnotationNames).a(a.getName());
            if(fullyAnnotated) {
                (job.isLight ? lightFullyNames : heavyFullyNames).a(a.getName());
            }
            if(inFrame) {
                (job.isLight ? lightInFrameNames : heavyInFrameNames).a(a.getName());
            }
            if(noStop) {
                (job.isLight ? lightNoStopNames : heavyNoStopNames).a(a.getName());
            }
        }

        // Picks the light or heavy set of maps once, so the loop below writes to the right chain.
        Map<String, Set<String>> gv = job.isLight ? lightGeneValues : heavyGeneValues;
        Map<String, Set<String>> fullyGenes = job.isLight ? lightFullyByGene : heavyFullyByGene;
        Map<String, Set<String>> inFrameByGene = job.isLight ? lightInFrameByGene : heavyInFrameByGene;
        Map<String, Set<String>> noStopByGene = job.isLight ? lightNoStopByGene : heavyNoStopByGene;
        for (Map.Entry<String, NextgenBiologicsAnnotator.RegionTranslation> translationEntry : job.regionTranslations.entrySet()) {
            String translation = translationEntry.getValue().translation;
            // Unknown translations are excluded, so they never inflate the distinct-value counts
            // in the summary tables.
            if(translation.equals("Unknown")) {
                continue;
            }
            gv.computeIfAbsent(translationEntry.getKey(), k -> new HashSet<>()).add(translation);
            if(fullyAnnotated) {
                fullyGenes.computeIfAbsent(translationEntry.getKey(), k -> new HashSet<>()).add(translation);
            }
            if(inFrame) {
                inFrameByGene.computeIfAbsent(translationEntry.getKey(), k -> new HashSet<>()).add(translation);
            }
            if(noStop) {
                noStopByGene.computeIfAbsent(translationEntry.getKey(), k -> new HashSet<>()).add(translation);
            }
        }

        // These overall criterion counters are updated even when the job had no annotations, as
        // long as it has a chain assignment.
        if(!isRight) {
            if (fullyAnnotated) {
                fullyAnnotatedCounts.increment(index);
            }
            if (inFrame) {
                inFrameCounts.increment(index);
            }
            if (noStop) {
                withoutStopCounts.increment(index);
            }
        }
    }

    /**
     * Returns the rates table first, then the gene and cluster summary tables. A summary table
     * with no rows comes back as null, and it is added to a NullIgnoringList.
     */
    public List<SingleTableDocument> createTables(String mainTitle, String numberingName, boolean allSequences) {
        List<SingleTableDocument> ret = new NullIgnoringList<>();

        ret.add(createRatesTable(mainTitle, numberingName));
        ret.add(createSummaryTable(mainTitle, true));
        ret.add(createSummaryTable(mainTitle, false));
        return ret;
    }

    /**
     * One row per region key whose label falls on the requested side of
     * NextgenBiologicsSummary.isGene. Light keys come first, then heavy keys, each in hash-map
     * order. Returns null when no key qualifies.
     */
    private SingleTableDocument createSummaryTable(String mainTitle, boolean gene) {
        String unitType = gene ? "Genes" : "Clusters";
        List<String> headers = new ArrayList<>(Arrays.asList("", "Number of " + unitType));
        headers.add(unitType + " " + "Fully Annotated");
        headers.add(unitType + " " + "In Frame" + " & " + "Fully Annotated");
        headers.add(unitType + " " + "Without Stop Codons" + " & " + "In Frame" + " & " + "Fully Annotated");

        List<List<Object>> rows = new ArrayList<>();
        for (Map.Entry<String, Set<String>> entry : lightGeneValues.entrySet()) {
            String geneLabel = entry.getKey();
            // The same maps hold both gene and cluster keys, so each summary table filters them
            // here.
            if(NextgenBiologicsSummary.isGene(geneLabel) != gene) {
                continue;
            }
            // The count is the number of distinct translations seen for this key, not the number
            // of sequences.
            int numGenes = entry.getValue().size();
            int numFullyAnnotated = countFor(lightFullyByGene, geneLabel);
            int numOkay = countFor(lightInFrameByGene, geneLabel);
            int numNoStop = countFor(lightNoStopByGene, geneLabel);

            rows.add(Arrays.asList(NextgenBiologicsAnnotator.toChainLabel(geneLabel, true), numGenes, numFullyAnnotated, numOkay, numNoStop));
        }
        
        for (Map.Entry<String, Set<String>> entry : heavyGeneValues.entrySet()) {
            String geneLabel = entry.getKey();
            if(NextgenBiologicsSummary.isGene(geneLabel) != gene) {
                continue;
            }
            int numGenes = entry.getValue().size();
            int numFullyAnnotated = countFor(heavyFullyByGene, geneLabel);
            int numInFrame = countFor(heavyInFrameByGene, geneLabel);
            int numNoStop = countFor(heavyNoStopByGene, geneLabel);

            rows.add(Arrays.asList(NextgenBiologicsAnnotator.toChainLabel(geneLabel, false), numGenes, numFullyAnnotated, numInFrame, numNoStop));
        }

        // Null tells createTables there is no table of this kind to show.
        if(rows.isEmpty()) {
            return null;
        }

        return new GeneralTableDocument(mainTitle + unitType, headers, null, null, 0, rows, false);
    }

    /**
     * A key missing from the criterion map means no job meeting that criterion had a translation
     * for it, so the count is 0.
     */
    private static int countFor(Map<String, Set<String>> lightFullyByGene, String geneLabel) {
        Set<String> geneSet = lightFullyByGene.get(geneLabel);
        return geneSet != null ? geneSet.size() : 0;
    }

    /**
     * Builds the overall, light and heavy rows, an optional pair row, and then per-region rows for
     * each chain. Each row has ten cells, matching the ten headers.
     */
    private SingleTableDocument createRatesTable(String tableName, String numberingName) {
        List<String> headers = Arrays.asList(
                "",
                "Annotated",
                "Fully Annotated (" + numberingName + ")",
                "In Frame & Fully Annotated",
                "Without Stop Codons & In Frame & Fully Annotated",
                "% Annotated",
                "% Fully Annotated (" + numberingName + ")",
                "% In Frame & Fully Annotated",
                "% Without Stop Codons & In Frame & Fully Annotated",
                "As % Of"
        );

        List<List<Object>> rows = new ArrayList<>();
        // When sequences are kept, this list gets one entry per row, in row order, because every
        // createRowFromCounters call appends to it.
        ArrayList<List<IntList>> allSequences;
        if(keepSequences) {
            allSequences = new ArrayList<>();
        } else {
            allSequences = null;
        }

        rows.add(createRowFromCounters("Sequences", sequenceCounts, fullyAnnotatedCounts, inFrameCounts, withoutStopCounts, sequenceTotal, allSequences));
        rows.add(createRowFromCounters("Identified as Light Chain", lightCounts, lightFullyCounts, lightInFrameCounts, lightNoStopCounts, sequenceTotal, allSequences));
        rows.add(createRowFromCounters("Identified as Heavy Chain", heavyCounts, heavyFullyCounts, heavyInFrameCounts, heavyNoStopCounts, sequenceTotal, allSequences));

        if (oneBased || countSecondary) {
            // Pairs are measured against half the sequence total, using integer division. For
            // example, 7 recorded jobs give a denominator of 3.
            rows.add(createRowFromCounters("Identified as Heavy/Light Pair", pairCounts, pairFullyCounts, pairInFrameCounts, pairNoStopCounts, sequenceTotal / 2, allSequences));
        }

        // The region rows use plain counts, so their associated sequence lists are empty.
        addRateRows(rows, lightAnnotationNames, lightFullyNames, lightInFrameNames, lightNoStopNames, true, sequenceTotal, allSequences);
        addRateRows(rows, heavyAnnotationNames, heavyFullyNames, heavyInFrameNames, heavyNoStopNames, false, sequenceTotal, allSequences);

        GeneralTableDocument ret = new GeneralTableDocument(tableName + title, headers, null, Arrays.asList(false, true, true, true, true, true, true, true, true, true), -1, rows, true);
        if(allSequences != null) {
            ret.a(SingleTableDocument.AssociatedSequences.b(allSequences));
        }
        return ret;
    }

    /**
     * Adds nothing for a chain whose name collection is empty. Otherwise it adds every FR/CDR
     * region row and then the gene region rows, with the values looked up by region name.
     */
    private static void addRateRows(List<List<Object>> rows, k<String> allAnnotated, k<String> lightFullyAnnotated, k<String> lightInFrame, k<String> lightNoStop, boolean isLight, long totalSequenceCount, List<List<IntList>> associatedSequences) {
        if (!allAnnotated.a().isEmpty()) {
            for (String frName : NextgenBiologicsAnnotator.FR_CDR_REGIONS) {
                rows.add(createRow(NextgenBiologicsAnnotator.toChainLabel(frName, isLight), allAnnotated.b(frName), lightFullyAnnotated.b(frName), lightInFrame.b(frName), lightNoStop.b(frName), totalSequenceCount, associatedSequences));
            }

            for (String regionName : NextgenBiologicsAnnotator.GENE_REGIONS) {
                // Light chains have no D gene, so that row is left out for them.
                if(isLight && regionName.equals("D Gene")) {
                    continue;
                }
                rows.add(createRow(NextgenBiologicsAnnotator.toChainLabel(regionName, isLight), allAnnotated.b(regionName), lightFullyAnnotated.b(regionName), lightInFrame.b(regionName), lightNoStop.b(regionName), totalSequenceCount, associatedSequences));
            }
        }
    }

    /**
     * Wraps plain counts in count-only counters so region rows share the row layout of
     * createRowFromCounters. Their sequence lists come back empty.
     */
    private static List<Object> createRow(String name, int annotated, int fullyAnnotated, int inFrame, int noStops, long totalSequenceCount, List<List<IntList>> associatedSequences) {
        return createRowFromCounters(name, new SequenceCounter(annotated), new SequenceCounter(fullyAnnotated), new SequenceCounter(inFrame), new SequenceCounter(noStops), totalSequenceCount, associatedSequences);
    }

    /**
     * Cells are: the name, four counts, the four counts as percentages of totalSequenceCount, and
     * then the denominator itself.
     */
    private static List<Object> createRowFromCounters(String name, SequenceCounter annotated, SequenceCounter fullyAnnotated, SequenceCounter inFrame, SequenceCounter noStops, long totalSequenceCount, List<List<IntList>> associatedSequences) {
        List<Object> objects = new ArrayList<>();
        objects.add(name);
        objects.add(annotated.count);
        objects.add(fullyAnnotated.count);
        objects.add(inFrame.count);
        objects.add(noStops.count);
        addPercentage(objects, annotated.count, totalSequenceCount);
        addPercentage(objects, fullyAnnotated.count, totalSequenceCount);
        addPercentage(objects, inFrame.count, totalSequenceCount);
        addPercentage(objects, noStops.count, totalSequenceCount);
        // The last column ("As % Of") shows the denominator used for the percentages in this row.
        objects.add(totalSequenceCount);

        // The sequence lists line up with the ten columns. Only the four count columns carry
        // indices; the label, percentage and denominator columns get empty lists.
        if(associatedSequences != null) {
            List<IntList> sequences = new ArrayList<>();
            sequences.add(IntList.EMPTY);
            sequences.add(annotated.toIntList());
            sequences.add(fullyAnnotated.toIntList());
            sequences.add(inFrame.toIntList());
            sequences.add(noStops.toIntList());
            sequences.add(IntList.EMPTY);
            sequences.add(IntList.EMPTY);
            sequences.add(IntList.EMPTY);
            sequences.add(IntList.EMPTY);
            sequences.add(IntList.EMPTY);
            associatedSequences.add(sequences);
        }

        return objects;
    }

    /**
     * The division is done in double because num is a double, so fractions are kept. For example,
     * 3 of 8 gives 0.375, shown as "37.50%".
     */
    private static void addPercentage(List<Object> objects, double num, long total) {
        double percentage = 0;
        if(total != 0) {
            percentage = num / total;
        }
        // Formats to two decimal places with a percent sign. A zero total yields "0.00%" instead
        // of dividing by zero.
        objects.add(String.format("%1.2f%%", percentage * 100));
    }
}
