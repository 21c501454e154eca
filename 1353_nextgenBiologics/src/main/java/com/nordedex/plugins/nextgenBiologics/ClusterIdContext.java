/*
 * Tallies annotation statistics for one clustering result, then turns them into table documents
 * and a one-line text summary. Callers feed records through addSequenceCounts, which updates the
 * merge, unpaired and pair counters and passes each record to addChainCounts for whole-sequence,
 * per-chain and per-region tallies. putClusterStats separately stores ready-made per-cluster
 * figures. After feeding, buildTables and describe read the accumulated state: the rates table
 * comes from the counters and region counts, and the summary tables from the stored cluster stats.
 * With index tracking on, each counter also records which sequence indices it counted, and the
 * rates table carries these as associated sequences, one list per cell.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.CountingSet;
import com.nordedex.geneious.common.documents.tables.GeneralTableDocument;
import com.nordedex.geneious.common.documents.tables.ListOnDisk;
import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.utilities.IntList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Encapsulates various statistics for each cluster's table of statistics. This class
 * keeps track of the total number of sequences, how many used each primary chain,
 * and how many were paired.
 *
 * It can also keep track of which input sequences were used in each field of the
 * table.
 */
public class ClusterIdContext {
    /**
     * Per-chain tallies keyed by region name; a region is added at most once per addChainCounts
     * call, so each count is a number of sequences, not of annotations.
     */
    private static class AnnotationCounts {
        CountingSet<String> annotated = new CountingSet<String>();
        CountingSet<String> fullyAnnotated = new CountingSet<String>();
        CountingSet<String> inFrame = new CountingSet<String>();
        CountingSet<String> withoutStops = new CountingSet<String>();
    }

    /**
     * Groups the four nested tiers (annotated, fully annotated, in frame, without stops) so one
     * call updates each applicable tier for a sequence or a pair.
     */
    private static class CounterSet {
        private final Counter annotated, fullyAnnotated, inFrame, withoutStops;

        /**
         * Creates live counters that dedupe by index when trackSequences is true; totalSequences
         * bounds the indices they can report.
         */
        public CounterSet(int totalSequences, boolean trackSequences) {
            annotated = new Counter(totalSequences, trackSequences);
            fullyAnnotated = new Counter(totalSequences, trackSequences);
            inFrame = new Counter(totalSequences, trackSequences);
            withoutStops = new Counter(totalSequences, trackSequences);
        }
        /**
         * Creates fixed-value counters with no index tracking, so buildCounterRow can format
         * region counts like any other counter and get empty index lists for them.
         */
        public CounterSet(int annotated, int fullyAnnotated, int inFrame, int withoutStops) {
            this.annotated = new Counter(annotated);
            this.fullyAnnotated = new Counter(fullyAnnotated);
            this.inFrame = new Counter(inFrame);
            this.withoutStops = new Counter(withoutStops);
        }

        /**
         * Annotated is always bumped; the other tiers only when their flag holds, so a tier's
         * count never exceeds the annotated count of the same set.
         */
        public void add(int index, boolean hasFullyAnnotated, boolean inFrame, boolean withoutStops) {
            this.annotated.add(index);
            if(hasFullyAnnotated) {
                this.fullyAnnotated.add(index);
            }
            if(inFrame) {
                this.inFrame.add(index);
            }
            if(withoutStops) {
                this.withoutStops.add(index);
            }
        }
        /**
         * Applies the same tier rules to both members of a pair, with index1 feeding each
         * counter's count and index2 its secondCount.
         */
        public void addPair(int index1, int index2, boolean hasFullyAnnotated, boolean inFrame, boolean withoutStops) {
            this.annotated.add(index1, index2);
            if(hasFullyAnnotated) {
                this.fullyAnnotated.add(index1, index2);
            }
            if(inFrame) {
                this.inFrame.add(index1, index2);
            }
            if(withoutStops) {
                this.withoutStops.add(index1, index2);
            }
        }
    }
    /**
     * Counts sequences, optionally remembering which indices were counted so that repeats are
     * ignored.
     */
    private static class Counter {
        /**
         * count tallies single adds and the first index of pair adds; secondCount tallies the
         * second index of pairs, and only count appears in tables and descriptions.
         */
        int count;
        int secondCount;
        /**
         * Null when tracking is off; then every add is counted, including repeats of the same
         * index.
         */
        BitSet bits;
        private int totalSequences;

        public Counter(int totalSequences, boolean trackSequences) {
            this.totalSequences = totalSequences;
            if(trackSequences) {
                this.bits = new BitSet(totalSequences);
            }
        }
        /**
         * Fixed count with no bits, so indices() returns an empty list and totalSequences stays 0.
         */
        public Counter(int count) {
            this.count = count;
        }

        /**
         * With bits present, a second add of the same index is ignored for the life of this
         * counter, not just within one run.
         */
        public void add(int sequenceNumber) {
            if(markIndex(sequenceNumber)) {
                count++;
            }
        }

        /**
         * For pairCounters the caller passes the second record first, so count ends up counting
         * distinct partner records.
         */
        public void add(int index1, int index2) {
            if(markIndex(index1)) {
                count++;
            }
            if(markIndex(index2)) {
                secondCount++;
            }
        }

        /**
         * Returns true when the index should be counted: always without bits, otherwise only the
         * first time the index is seen.
         */
        private boolean markIndex(int sequenceNumber) {
            if (bits != null) {
                if (bits.get(sequenceNumber)) {
                    return false;
                }
                bits.set(sequenceNumber);
            }
            return true;
        }

        /**
         * Scans set bits from 0 up to totalSequences, so indices outside that range set by add are
         * not reported.
         */
        public IntList indices() {
            if(bits == null) {
                return IntList.EMPTY;
            }
            // Each successful markIndex sets one new bit and bumps exactly one of count or
            // secondCount, so their sum is the expected number of set bits; e.g. bits {2,5,9} with
            // count 3 yields [2,5,9].
            IntList.Array indices = new IntList.Array(count + secondCount);
            for(int i = 0; i < totalSequences; i++) {
                if(bits.get(i)) {
                    indices.add(i);
                }
            }
            // A mismatch means an index at or above totalSequences was added, since those bits are
            // skipped by the scan.
            if(indices.size() != count + secondCount) {
                throw new IllegalStateException();
            }
            return indices;
        }
    }

    /**
     * Distinct sequences seen; it is the denominator for most rate rows and the figure shown by
     * describe.
     */
    private long sequenceCount;
    private long mergedCount;
    private long notMergedCount;

    /**
     * Whole-sequence tiers, fed only by sequences with annotations and not suppressed as the
     * second record of a multi-chain pair.
     */
    private final CounterSet sequenceCounters;
    /**
     * Per-chain counters in the order of the chain instances given to the constructor; this order
     * decides the row order in the rates table and describe.
     */
    private final Map<ChainInstance, CounterSet> chainCounters = new LinkedHashMap<ChainInstance, CounterSet>();
    /**
     * Heavy/light pair tiers, updated only when pairs are kept separate (heavyLightPairs).
     */
    private final CounterSet pairCounters;
    private final CounterSet mergedCounters, notMergedCounters, unpairedCounters;

    /**
     * Per-chain, per-region counts, with the same keys and order as chainCounters.
     */
    private final Map<ChainInstance, AnnotationCounts> chainCounts = new LinkedHashMap<ChainInstance, AnnotationCounts>();
    /**
     * When true, every live counter stores indices and the rates table gets associated sequences.
     */
    private final boolean trackIndices;
    private final BiologicsChain chain;
    private final boolean paired;
    private final boolean includeUnpaired;
    private final boolean unknownChainMode;
    private final boolean templateRegion;
    private final boolean showAnnotated;
    private final boolean mergeEnabled;
    private final boolean heavyLightPairs;

    /**
     * Builds a live CounterSet per category and per chain, all sized by totalSequences so indices
     * must lie in [0, totalSequences).
     */
    public ClusterIdContext(int totalSequences, boolean trackIndices,
                            boolean paired, boolean mergeEnabled, boolean includeUnpaired,
                            BiologicsChain chain, List<ChainInstance> chainInstances,
                            boolean unknownChainMode, boolean templateRegion, boolean showAnnotated) {
        this.trackIndices = trackIndices;
        this.paired = paired;
        this.includeUnpaired = includeUnpaired;
        this.unknownChainMode = unknownChainMode;
        this.templateRegion = templateRegion;
        this.showAnnotated = showAnnotated;
        // Pairs are reported as heavy/light pairs only when they are paired and not merged into
        // one sequence.
        this.heavyLightPairs = paired && !mergeEnabled;
        this.mergeEnabled = mergeEnabled;
        this.chain = chain;

        sequenceCounters = new CounterSet(totalSequences, trackIndices);

        // In unknown chain mode the given instances are replaced by a single Unknown chain, so
        // every record's tallies go to that one key; the caller's list is left as is.
        if(unknownChainMode) {
            chainInstances = new ArrayList<ChainInstance>();
            chainInstances.add(new ChainInstance(BiologicsChain.Unknown));
        }
        for(ChainInstance chainInstance : chainInstances) {
            chainCounters.put(chainInstance, new CounterSet(totalSequences, trackIndices));
            chainCounts.put(chainInstance, new AnnotationCounts());
        }
        pairCounters = new CounterSet(totalSequences, trackIndices);
        mergedCounters = new CounterSet(totalSequences, trackIndices);
        notMergedCounters = new CounterSet(totalSequences, trackIndices);
        unpairedCounters = new CounterSet(totalSequences, trackIndices);
    }

    /**
     * lastRunId and seenStates are shared with addChainCounts: seenStates remembers per-index
     * state only for the current run, so calls for one run id must be consecutive or earlier state
     * is lost.
     */
    private int lastRunId = -1;
    private Map<Integer, SequenceState> seenStates = new LinkedHashMap<Integer, SequenceState>();
    /**
     * Second sequence, if not null, is the other sequence of a pair.
     *
     * @param first first sequence used to compute counts
     * @param second second sequence used to compute counts, or null
     * @param hasFullyAnnotated if the sequences are fully annotated.
     * @param hasInFrame if the sequences are in frame.
     * @param hasNoStopCodons if the sequences have no stop codons.
     * @param merged if the sequences were merged.
     * @param duplicatedPreserved if the sequences are a pair that was not merged.
     * @param runId identifier for this aggregation run; sequences already seen in the same run are counted only once
     */
    public void addSequenceCounts(NextgenBiologicsAnnotator.SequenceRecord first, NextgenBiologicsAnnotator.SequenceRecord second,
            boolean hasFullyAnnotated, boolean hasInFrame, boolean hasNoStopCodons,
            boolean merged, boolean duplicatedPreserved, int runId) {
        // A change of run id resets the seen states; e.g. run ids 4,4,5 clear the map on the first
        // call and again on the third.
        boolean newRun = false;
        if(runId != lastRunId) {
            seenStates.clear();
            lastRunId = runId;
            newRun = true;
        }
        // Pair counts are taken only on the first call of a run, or on every call when runId is
        // negative, which disables run tracking.
        boolean countPair = newRun || runId < 0;

        // Annotation presence is judged from the first record only, for the merged, not-merged and
        // unpaired categories.
        boolean isAnnotated = !first.annotations.isEmpty();
        if(merged) {
            mergedCount++;
        }
        // mergedCount counts every merged pair, while mergedCounters only count annotated ones, so
        // the Pairs Merged rate uses all merged pairs as its denominator.
        if(merged && isAnnotated) {
            mergedCounters.add(first.index, hasFullyAnnotated, hasInFrame, hasNoStopCodons);
        }
        if(duplicatedPreserved) {
            notMergedCount++;
        }
        if(duplicatedPreserved && isAnnotated) {
            notMergedCounters.add(first.index, hasFullyAnnotated, hasInFrame, hasNoStopCodons);
        }
        // A lone record that was neither merged nor kept as a pair counts as unpaired, unless the
        // chain type allows several chains in one sequence.
        if(!merged && !duplicatedPreserved && second == null && !chain.isMultipleChainsInSameSequence()) {
            unpairedCounters.add(first.index, hasFullyAnnotated, hasInFrame, hasNoStopCodons);
        }

        // The second record is handled before the first; with multiple chains per sequence its
        // sequence-level counting is suppressed so the pair counts as one sequence.
        if(second != null) {
            if(heavyLightPairs && countPair) {
                pairCounters.addPair(second.index, first.index, hasFullyAnnotated, hasInFrame, hasNoStopCodons);
            }
            addChainCounts(second, hasFullyAnnotated, hasInFrame, hasNoStopCodons, chain.isMultipleChainsInSameSequence(), runId);
        }
        addChainCounts(first, hasFullyAnnotated, hasInFrame, hasNoStopCodons, false, runId);
    }

    /**
     * Adds one record to the sequence count, the whole-sequence and per-chain counters, and the
     * per-region counts of its primary chain, consulting seenStates to avoid recounting within a
     * run.
     */
    private void addChainCounts(NextgenBiologicsAnnotator.SequenceRecord seqRecord,
            boolean hasFullyAnnotated, boolean hasInFrame, boolean hasNoStopCodons,
            boolean suppressSequenceCount, int runId) {
        SequenceState state;
        boolean chainsRepeated;
        // A negative runId gives a fresh state each time, so nothing is treated as repeated.
        if(runId < 0) {
            chainsRepeated = false;
            state = new SequenceState();
        }
        else {
            // Keyed by sequence index; the first call of a run for an index creates its state, and
            // later calls in the run mark the chains as repeated.
            state = seenStates.get(seqRecord.index);
            if(state == null) {
                state = new SequenceState();
                seenStates.put(seqRecord.index, state);
                chainsRepeated = false;
            }
            else {
                chainsRepeated = true;
            }
        }
        // Counted before the chain check, so records without a chain still count toward the
        // sequence total and every rate denominator.
        if(!suppressSequenceCount && !chainsRepeated) {
            this.sequenceCount++;
        }

        // Outside unknown chain mode, records without a chain contribute nothing beyond the
        // sequence count.
        if(!unknownChainMode && !seqRecord.hasChain()) {
            return;
        }

        if(!seqRecord.annotations.isEmpty()) {
            if(!suppressSequenceCount) {
                sequenceCounters.add(seqRecord.index, hasFullyAnnotated, hasInFrame, hasNoStopCodons);
            }
            // The record's primary chain is expected to be one of the constructor's chain
            // instances, since its counters are looked up by that key.
            chainCounters.get(seqRecord.primaryChain).add(seqRecord.index, hasFullyAnnotated, hasInFrame, hasNoStopCodons);
        }
        AnnotationCounts counts = chainCounts.get(seqRecord.primaryChain);

        // The state's trySet results, not the raw flags, decide whether the three stricter region
        // tiers are bumped on this call.
        boolean fullyAnnotatedChain = state.trySetFullyAnnotated(hasFullyAnnotated);
        boolean inFrameChain = state.trySetInFrame(hasInFrame);
        boolean withoutStopsChain = state.trySetNoStopCodons(hasNoStopCodons);

        // Tracks regions already counted for this record, so several annotations of one region
        // count once.
        Set<String> seenRegions = new HashSet<String>();
        for(final SequenceAnnotation annotation : seqRecord.annotations) {
            if(AntibodyAnnotations.isCdsTemplate(annotation)) {
                continue; // Don't count these in the rates table.
            }
            String region = NextgenBiologicsAnnotator.getRegionName(annotation);
            if(!seenRegions.add(region)) {
                continue; // Each region is counted only once per sequence
            }
            // Repeated records within a run do not add to the annotated count, though they may
            // still add to the stricter tiers when their state allows.
            if(!chainsRepeated) {
                counts.annotated.add(region);
            }
            if(fullyAnnotatedChain) {
                counts.fullyAnnotated.add(region);
            }
            if(inFrameChain) {
                counts.inFrame.add(region);
            }
            if(withoutStopsChain) {
                counts.withoutStops.add(region);
            }
        }
    }

    /**
     * Precomputed figures for one gene or cluster, stored as given and printed directly in the
     * summary tables.
     */
    public static class ClusterStats {
        public int count, fullyAnnotated, inFrame, withoutStops;
        public ClusterStats(int count, int fullyAnnotated, int inFrame, int withoutStops) {
            this.count = count; this.fullyAnnotated = fullyAnnotated;
            this.inFrame = inFrame; this.withoutStops = withoutStops;
        }
    }
    /**
     * Insertion order is kept; putting an existing id replaces its figures but keeps its original
     * position.
     */
    private Map<String, ClusterStats> clusterStats = new LinkedHashMap<String, ClusterStats>();
    public void putClusterStats(String id, ClusterStats stats) {
        clusterStats.put(id, stats);
    }

    public static final String ANNOTATION_RATES = "Annotation Rates";
    
    /**
     * Returns the rates table when annotating, a gene summary unless the builder is generic
     * non-antibody, and always a cluster summary, in that order.
     */
    public List<SingleTableDocument> buildTables(String prefix, String analysisSummary,
            BiologicsColumnBuilder builder) throws IOException {
        List<SingleTableDocument> tables = new NullIgnoringList<SingleTableDocument>();
        if(builder.isAnnotating()) {
            tables.add(buildRatesTable(prefix, analysisSummary, builder));
        }
        if(!builder.genericNonAntibody) {
            tables.add(buildSummaryTable(prefix, true, builder));
        }
        tables.add(buildSummaryTable(prefix, false, builder));
        return tables;
    }

    /**
     * Builds the gene or cluster summary from the stored cluster stats, choosing rows whose name
     * isGeneColumn classifies the same way as the genes flag.
     */
    private SingleTableDocument buildSummaryTable(String prefix, boolean genes, BiologicsColumnBuilder builder) throws IOException {
        String desiredColumns = genes ? "Genes" : "Clusters";
        // The first column has an empty heading and holds the gene or cluster name.
        List<String> headings = new ArrayList<String>(Arrays.asList("", "Number of " + desiredColumns));
        if(builder.isAnnotating()) {
            headings.add(desiredColumns + " Fully Annotated");
            headings.add(desiredColumns + " In Frame & Fully Annotated");
            headings.add(desiredColumns + " Without Stop Codons & In Frame & Fully Annotated");
        }

        ListOnDisk<List<Object>> rows = new ListOnDisk<List<Object>>();
        for (Map.Entry<String, ClusterStats> stats : clusterStats.entrySet()) {
            String clusterName = stats.getKey();
            if(NextgenBiologicsSummary.isGeneColumn(clusterName) != genes) {
                continue;
            }
            ClusterStats clusterStats = stats.getValue();
            List<Object> row = new ArrayList<Object>();
            row.add(clusterName);
            row.add(clusterStats.count);
            // Row cells must match the headings, so the three annotation values are added under
            // the same isAnnotating condition as their headings.
            if(builder.isAnnotating()) {
                row.add(clusterStats.fullyAnnotated);
                row.add(clusterStats.inFrame);
                row.add(clusterStats.withoutStops);
            }
            rows.append(row);
        }
        // Appending must be finished before the list is handed to the table document.
        rows.doneAppending();

        BiologicsTableMetaData tableMetadata = new BiologicsTableMetaData(BiologicsTableMetaData.TableContentType.ClustersSummary,
                builder.getAnalysisType(), desiredColumns + " Summary", prefix + desiredColumns, builder.getSortedNames());
        return new BiologicsGeneralTableDocument(tableMetadata, GeneralTableDocument.fieldsForHeadings(headings),
                null, null, 0, rows, false);

    }

    /**
     * Builds a one-line summary; description must not be null, and an empty one adds no
     * parenthesis.
     */
    public String describe(String analysisSummary, String description) {
        StringBuilder counts = new StringBuilder();
        
        // %,d inserts grouping separators for the default locale, e.g. 1234567 becomes 1,234,567
        // in English locales.
        counts.append(String.format("Sequences:%,d", sequenceCount));
        if(showAnnotated) {
            counts.append(String.format(" Annotated:%,d/%,d/%,d",
                    sequenceCounters.annotated.count, sequenceCounters.fullyAnnotated.count, sequenceCounters.withoutStops.count));

            if(!unknownChainMode) {
                for (Map.Entry<ChainInstance, CounterSet> counters : chainCounters.entrySet()) {
                    ChainInstance chain = counters.getKey();
                    CounterSet counts1 = counters.getValue();
                    counts.append(String.format(" %s:%,d/%,d/%,d", 
                            chain.toString(), counts1.annotated.count, counts1.fullyAnnotated.count, counts1.withoutStops.count));
                }
                // The loop's local chain is out of scope here, so this refers to the context's
                // chain field.
                if(heavyLightPairs || chain.isBothChains()) {
                    counts.append(String.format(" Heavy/Light Pairs:%,d/%,d/%,d",
                            pairCounters.annotated.count, pairCounters.fullyAnnotated.count, pairCounters.withoutStops.count));
                }
            }
            if(!description.isEmpty())
                counts.append(" (").append(description).append(")");
            counts.append(" (Values are 'Annotated'/'Fully Annotated[").append(analysisSummary).append("]'/'In Frame & Without Stop Codons')");
        }
        return counts.toString();
    }

    /**
     * Uses the label as both the field's name and its code, with an empty description.
     */
    public static DocumentField stringField(String label) {
        return DocumentField.createStringField(label, "", label);
    }

    public static DocumentField intField(String label) {
        return DocumentField.createIntegerField(label, "", label);
    }
    public static DocumentField doubleField(String label) {
        return DocumentField.createDoubleField(label, "", label);
    }

    /**
     * Builds the annotation rates table: one row per counter category, then one row per region for
     * each chain, each with four counts, four percentages and the denominator.
     */
    private SingleTableDocument buildRatesTable(String clustersPrefix, String analysisSummary, BiologicsColumnBuilder builder) throws IOException {
        List<DocumentField> columns = Arrays.asList(
                stringField(""),
                intField("Annotated"),
                intField("Fully Annotated (" + analysisSummary + ")"),
                intField("In Frame & Fully Annotated"),
                intField("Without Stop Codons & In Frame & Fully Annotated"),
                doubleField("% Annotated"),
                doubleField("% Fully Annotated (" + analysisSummary + ")"),
                doubleField("% In Frame & Fully Annotated"),
                doubleField("% Without Stop Codons & In Frame & Fully Annotated"),
                intField("As % Of")
            );
        // Each buildCounterRow call adds one entry to associatedSequences, so its entries stay
        // index-aligned with these rows; rows must be added only through that method.
        List<List<Object>> summaryRows = new ArrayList<List<Object>>();

        // Null when indices are untracked, which tells buildCounterRow to skip index lists.
        List<ListOnDisk<IntList>> associatedSequences = trackIndices ? new ArrayList<ListOnDisk<IntList>>() : null;
        // The merge rows use their own denominators: Unpaired uses the sequence count, the other
        // two use the merged and not-merged pair totals.
        if(!unknownChainMode && mergeEnabled) {
            if(includeUnpaired) {
                summaryRows.add(buildCounterRow("Unpaired", unpairedCounters, sequenceCount, associatedSequences));
            }
            summaryRows.add(buildCounterRow("Pairs Merged", mergedCounters, mergedCount, associatedSequences));
            summaryRows.add(buildCounterRow("Pairs Not Merged", notMergedCounters, notMergedCount, associatedSequences));
        }
        summaryRows.add(buildCounterRow("Sequences", sequenceCounters, sequenceCount, associatedSequences));
        if(!unknownChainMode) {
            for (Map.Entry<ChainInstance, CounterSet> counters : chainCounters.entrySet()) {
                ChainInstance chain = counters.getKey();
                summaryRows.add(buildCounterRow("Identified as " + (chain.label != null ? chain.label : chain.chain.toString()) + " Chain", counters.getValue(), sequenceCount, associatedSequences));
            }
            if(heavyLightPairs || this.chain.isBothChains()) {
                summaryRows.add(buildCounterRow("Identified as Heavy/Light Pair", pairCounters, sequenceCount, associatedSequences));
            }
        }

        // Region rows come after all counter rows, grouped by chain in constructor order.
        for(Map.Entry<ChainInstance, AnnotationCounts> annotation : chainCounts.entrySet()) {
            ChainInstance chain = annotation.getKey();
            addChainRows(summaryRows, annotation.getValue(), chain, sequenceCount, associatedSequences);
        }
        BiologicsTableMetaData tableMetadata = new BiologicsTableMetaData(BiologicsTableMetaData.TableContentType.AnnotationRates,
                builder.getAnalysisType(), ANNOTATION_RATES, clustersPrefix + ANNOTATION_RATES, builder.getSortedNames());
        // The list of ten flags has one entry per column, matching the ten columns above.
        GeneralTableDocument rates = new BiologicsGeneralTableDocument(tableMetadata, columns, 
                null, Arrays.asList(false, true, true, true, true, true, true, true, true, true), -1, summaryRows, true);

        if(associatedSequences != null) {
            rates.setAssociatedSequences(SingleTableDocument.AssociatedSequences.fromLists(associatedSequences));
        }
        return rates;
    }


    /**
     * Adds one row per region for a chain, skipped entirely when no region of that chain was
     * annotated.
     */
    private void addChainRows(List<List<Object>> summaryRows, AnnotationCounts annotation,
            ChainInstance chain, long sequenceCount, List<ListOnDisk<IntList>> associatedSequences) throws IOException {
        if(annotation.annotated.getItems().isEmpty()) {
            return;
        }
        List<String> regions = new ArrayList<String>();
        // In unknown chain mode only this template row can appear, since the CDR, framework and
        // gene regions are added only for known chains.
        if(templateRegion) {
            regions.add("Template Region");
        }
        if(!unknownChainMode) {
            regions.addAll(BiologicsConstants.cdrFrameworkRegions);
            for(String gene : BiologicsConstants.geneTypes) {
                // The VJ gene is never listed, and light chains skip the D gene.
                if(gene.equals("VJ Gene") || (chain.chain.isLight() && gene.equals("D Gene"))) {
                    continue;
                }
                regions.add(gene);
            }
        }
        for (String region : regions) {
            summaryRows.add(buildChainRow(region, chain, annotation, sequenceCount, associatedSequences));
        }
    }

    /**
     * Counts are looked up by the plain region name while the row label uses the chain-qualified
     * name.
     */
    private static List<Object> buildChainRow(String region, ChainInstance chain, AnnotationCounts annotation,
            long sequenceCount, List<ListOnDisk<IntList>> associatedSequences) throws IOException {
        String qualifiedRegion = BiologicsConstants.qualifyWithChainSpec(region, chain);
        int annotatedCount = annotation.annotated.getCount(region);
        int fullyAnnotatedCount = annotation.fullyAnnotated.getCount(region);
        int inFrameCount = annotation.inFrame.getCount(region);
        int noStopsCount = annotation.withoutStops.getCount(region);
        return buildCounterRow(qualifiedRegion, new CounterSet(annotatedCount, fullyAnnotatedCount, inFrameCount, noStopsCount), sequenceCount, associatedSequences);
    }

    /**
     * Produces ten cells in column order: label, the four counts, their four percentages of
     * sequenceCount, and sequenceCount itself.
     */
    private static List<Object> buildCounterRow(String qualifiedRegion, CounterSet counter,
            long sequenceCount, List<ListOnDisk<IntList>> associatedSequences) throws IOException {
        List<Object> row = new ArrayList<Object>();
        row.add(qualifiedRegion);
        row.add(counter.annotated.count);
        row.add(counter.fullyAnnotated.count);
        row.add(counter.inFrame.count);
        row.add(counter.withoutStops.count);

        addPercent(row, counter.annotated.count, sequenceCount);
        addPercent(row, counter.fullyAnnotated.count, sequenceCount);
        addPercent(row, counter.inFrame.count, sequenceCount);
        addPercent(row, counter.withoutStops.count, sequenceCount);

        // The denominator is narrowed to int for the integer "As % Of" column.
        row.add((int) sequenceCount);

        // Adds ten index lists, one per column; only the four count columns carry indices, and
        // fixed-value counters give empty ones there too.
        if(associatedSequences != null) {
            ListOnDisk<IntList> associated = new ListOnDisk<IntList>();
            associated.append(IntList.EMPTY);
            associated.append(counter.annotated.indices());
            associated.append(counter.fullyAnnotated.indices());
            associated.append(counter.inFrame.indices());
            associated.append(counter.withoutStops.indices());
            associated.append(IntList.EMPTY);
            associated.append(IntList.EMPTY);
            associated.append(IntList.EMPTY);
            associated.append(IntList.EMPTY);
            associated.append(IntList.EMPTY);
            associated.doneAppending();
            associatedSequences.add(associated);
        }
        return row;
    }

    /**
     * A zero denominator gives 0.0 rather than dividing; e.g. 37 of 120 gives 30.833... before
     * roundTo with two places.
     */
    private static void addPercent(List<Object> list, double count, long sequenceCount) {
        double percent = NextgenBiologicsSummary.roundTo((sequenceCount == 0 ? 0.0 : count / sequenceCount) * 100.0, 2);
        list.add(percent);
    }
}
