/*
 * Accumulates per-read annotation outcomes and turns them into three result tables and a one-line
 * text summary. Each read goes through recordSequence, which updates the merged, not-merged and
 * unpaired groups and then hands the paired result and the main chain result to countAnnotations.
 * countAnnotations updates per-chain counter groups, per-segment tallies and per-segment sets of
 * distinct gene names. Each CounterGroup holds four PositionCounters, which can be backed by a
 * BitSet of read positions so the rates table can link each count cell to the reads behind it.
 * createTables and toSummaryString only read this state, so they reflect just the reads recorded
 * before the call.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.k;
import com.nordedex.geneious.common.documents.tables.GeneralTableDocument;
import com.nordedex.geneious.common.documents.tables.ListOnDisk;
import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.utilities.IntList;
import com.nordedex.utilities.aR;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Collects annotation counts per sequence, chain, region and gene and builds the annotation rate tables from them.
public class AnnotationRateStatistics {
    /**
     * Appended to the caller's prefix to name the rates table.
     */
    public static final String ANNOTATION_RATES_TITLE = "Annotation Rates";

    /**
     * sequenceCount grows once per non-paired countAnnotations call, including chains with no
     * annotations or no chain type. The two pair counters grow in recordSequence whether or not
     * the chain is annotated. All three become row denominators in the rates table.
     */
    private long sequenceCount, mergedPairCount, notMergedPairCount; // will be used for percentages

    /**
     * All seven groups get the same size in the constructor, and each one feeds a single row of
     * the rates table. Within any one counter, every recorded position must be distinct.
     */
    private final CounterGroup
            sequenceCounts,
            lightCounts,
            heavyCounts,
            pairCounts,
            mergedCounts,
            notMergedCounts,
            unpairedCounts;

    /**
     * Tallies keyed by segment name. countAnnotations fills them with one a(type) call per
     * annotation, and addRows reads them back per segment with b(segment).
     */
    private k<String>
            lightAnnotations = new k<>(),
            lightFullyAnnotations = new k<>(),
            lightInFrameAnnotations = new k<>(),
            lightNoStopAnnotations = new k<>(),
            heavyAnnotations = new k<>(),
            heavyFullyAnnotations = new k<>(),
            heavyInFrameAnnotations = new k<>(),
            heavyNoStopAnnotations = new k<>();

    /**
     * Maps a segment key to the gene names seen for it. Because the values are sets, a repeated
     * name is stored once, so the summary tables count distinct names rather than hits. The
     * FullyAnnotated, InFrame and NoStop maps only receive a name in the same step that adds it
     * here, so each holds a subset of these names.
     */
    private Map<String, Set<String>>
            heavyGeneAnnotations = new HashMap<>();
    private Map<String, Set<String>>
            lightGeneAnnotations = new HashMap<>();
    private Map<String, Set<String>>
            heavyGeneFullyAnnotations = new HashMap<>();
    private Map<String, Set<String>>
            lightGeneFullyAnnotations = new HashMap<>();
    private Map<String, Set<String>>
            heavyGeneInFrameAnnotations = new HashMap<>();
    private Map<String, Set<String>>
            lightGeneInFrameAnnotations = new HashMap<>();
    private Map<String, Set<String>>
            heavyGeneNoStopAnnotations = new HashMap<>();
    private Map<String, Set<String>>
            lightGeneNoStopAnnotations = new HashMap<>();

    /**
     * All six flags are fixed by the constructor and only read afterwards.
     */
    private final boolean collectSequences, pairedOutput, offsetByOne, unpairedEnabled, pairedMode, pairedHeavyLight;

    /**
     * Four counters for one category. The three flags are checked independently, so a read that is
     * in frame but not fully annotated still raises inFrame.
     */
    private static class CounterGroup {
        private final PositionCounter annotated, fullyAnnotated, inFrame, withoutStopCodons;

        /**
         * Collecting form: length is the position range that getPositions scans, so every position
         * recorded must be below it.
         */
        public CounterGroup(int length, boolean collectPositions) {
            this.annotated = new PositionCounter(length, collectPositions);
            this.fullyAnnotated = new PositionCounter(length, collectPositions);
            this.inFrame = new PositionCounter(length, collectPositions);
            this.withoutStopCodons = new PositionCounter(length, collectPositions);
        }

        /**
         * Count-only form for rows built from tallies that were computed elsewhere. It has no
         * BitSets, so getPositions returns IntList.EMPTY for every counter.
         */
        public CounterGroup(int annotated, int fullyAnnotated, int inFrame, int withoutStopCodons) {
            this.annotated = new PositionCounter(annotated);
            this.fullyAnnotated = new PositionCounter(fullyAnnotated);
            this.inFrame = new PositionCounter(inFrame);
            this.withoutStopCodons = new PositionCounter(withoutStopCodons);
        }

        /**
         * annotated is always raised, and the other three only when their flag is set. Each
         * counter that is raised marks this position.
         */
        public void recordSingle(int position, boolean isFullyAnnotated, boolean isInFrame, boolean hasNoStopCodons) {
            annotated.increment(position);
            if(isFullyAnnotated) {
                this.fullyAnnotated.increment(position);
            }
            if(isInFrame) {
                this.inFrame.increment(position);
            }
            if(hasNoStopCodons) {
                this.withoutStopCodons.increment(position);
            }
        }

        /**
         * Same as recordSingle, but each counter that is raised marks both position and position +
         * 1. For example, position 10 marks bits 10 and 11, raises count by 1 and raises pairCount
         * by 1.
         */
        public void recordPaired(int position, boolean isFullyAnnotated, boolean isInFrame, boolean hasNoStopCodons) {
            annotated.incrementPair(position);
            if(isFullyAnnotated) {
                this.fullyAnnotated.incrementPair(position);
            }
            if(isInFrame) {
                this.inFrame.incrementPair(position);
            }
            if(hasNoStopCodons) {
                this.withoutStopCodons.incrementPair(position);
            }
        }
    }

    // Counts hits and, optionally, remembers which sequence positions were hit
    private static class PositionCounter {
        /**
         * count is the number of increment and incrementPair calls. count + pairCount must equal
         * the number of bits set, which getPositions checks.
         */
        int count;
        BitSet positions; // each position only ever hit once, a sequence contributes 1 or 2 positions
        /**
         * Stays 0 in the count-only constructor, so the scan in getPositions only runs for
         * collecting counters.
         */
        private int size;
        int pairCount; // counts the second position marked by incrementPair

        /**
         * The BitSet exists only when collecting. Without it, markPosition does nothing and only
         * the counts change.
         */
        public PositionCounter(int size, boolean collectPositions) {
            this.size = size;
            if(collectPositions) {
                positions = new BitSet(size);
            }
        }
        public PositionCounter(int count) {
            this.count = count;
        }

        public void increment(int position) {
            count++;
            markPosition(position);
        }

        /**
         * The second bit at i + 1 must also be unmarked, or markPosition throws after count has
         * already been raised.
         */
        public void incrementPair(int i) {
            count++;
            markPosition(i);
            pairCount++;
            markPosition(i + 1);
        }

        /**
         * Marking the same bit twice throws IllegalStateException, so a position reused within one
         * counter stops the run instead of being counted twice.
         */
        private void markPosition(int position) {
            if(positions != null) {
                if (positions.get(position)) {
                    throw new IllegalStateException("already set " + position);
                }
                positions.set(position);
            }
        }

        /**
         * Returns the marked positions in ascending order by scanning 0 to size - 1. A bit at size
         * or above is skipped by the scan and then trips the size check.
         */
        public IntList getPositions() {
            if(positions == null) {
                return IntList.EMPTY;
            }
            // The capacity is exactly the number of positions expected, for example 4 when count
            // is 3 and pairCount is 1.
            IntList.Array result = new IntList.Array(count + pairCount);
            for (int i = 0; i < size; i++) {
                if (positions.get(i)) {
                    result.add(i);
                }
            }
            // A mismatch means some increments did not land on distinct bits inside the scanned
            // range.
            if(result.size() != (count + pairCount)) {
                throw new IllegalStateException();
            }
            return result;
        }
    }

    /**
     * unpairedMode sets two flags: it turns on the position offset, and, when pairedMode is off,
     * it turns on pair counting. includeUnpaired only decides whether the Unpaired row is shown.
     * size becomes the position range of every group.
     */
    public AnnotationRateStatistics(int size, boolean collectPositions, boolean unpairedMode, boolean pairedMode, boolean includeUnpaired, boolean pairedOutput) {
        this.collectSequences = collectPositions;
        this.offsetByOne = unpairedMode;
        this.unpairedEnabled = includeUnpaired;
        this.pairedHeavyLight = unpairedMode && !pairedMode;
        this.pairedOutput = pairedOutput;
        this.pairedMode = pairedMode;
        sequenceCounts = new CounterGroup(size, collectPositions);
        lightCounts = new CounterGroup(size, collectPositions);
        heavyCounts = new CounterGroup(size, collectPositions);
        pairCounts = new CounterGroup(size, collectPositions);
        mergedCounts = new CounterGroup(size, collectPositions);
        notMergedCounts = new CounterGroup(size, collectPositions);
        unpairedCounts = new CounterGroup(size, collectPositions);
    }

    /**
     * sequenceLength is passed on as the position marked in the counters. A read counts as
     * unpaired only when both pair flags are false and there is no paired result. The merged and
     * not-merged totals grow for every read with that flag, but their groups are updated only when
     * the main chain has annotations.
     */
    public void recordSequence(NextgenBiologicsAnnotator.ChainResult chainResult, NextgenBiologicsAnnotator.ChainResult pairedResult, boolean isFullyAnnotated, boolean isInFrame, boolean isWithoutStopCodons, int sequenceLength, boolean pairMerged, boolean pairedNotMerged) {
        boolean unpaired = !pairMerged && !pairedNotMerged && pairedResult == null;
        boolean countAsAnnotated = !chainResult.annotations.isEmpty();

        if (pairMerged) {
            mergedPairCount += 1;
        }
        if(pairMerged && countAsAnnotated) {
            mergedCounts.recordSingle(sequenceLength, isFullyAnnotated, isInFrame, isWithoutStopCodons);
        }

        if (pairedNotMerged) {
            notMergedPairCount += 1;
        }
        if(pairedNotMerged && countAsAnnotated) {
            notMergedCounts.recordSingle(sequenceLength, isFullyAnnotated, isInFrame, isWithoutStopCodons);
        }

        // Unpaired reads are recorded whether or not they have annotations, and only when
        // pairedOutput is off.
        if(unpaired && !this.pairedOutput) {
            unpairedCounts.recordSingle(sequenceLength, isFullyAnnotated, isInFrame, isWithoutStopCodons);
        }

        // The paired result is counted first, at the original position. Its paired flag is
        // pairedOutput, so when pairedOutput is off it also raises sequenceCount and
        // sequenceCounts like a main chain.
        if (pairedResult != null) {
            if(this.pairedHeavyLight) {
                this.pairCounts.recordPaired(sequenceLength, isFullyAnnotated, isInFrame, isWithoutStopCodons);
            }
            countAnnotations(pairedResult, isFullyAnnotated, isInFrame, isWithoutStopCodons, sequenceLength, this.pairedOutput);

            // the main result then takes the position after the paired one
            if(this.offsetByOne) {
                // The guard leaves a negative position unchanged. For example, position 10 counts
                // the paired result at 10 and the main chain at 11, which matches the two bits
                // recordPaired marks.
                if (sequenceLength >= 0) {
                    sequenceLength++;
                }
            }
        }
        // The main chain is always counted as non-paired, so every call raises sequenceCount at
        // least once.
        countAnnotations(chainResult, isFullyAnnotated, isInFrame, isWithoutStopCodons, sequenceLength, false);

    }

    /**
     * paired controls only sequenceCount and sequenceCounts. The chain, segment and gene updates
     * run the same way in both cases.
     */
    private void countAnnotations(NextgenBiologicsAnnotator.ChainResult chainResult, boolean isFullyAnnotated, boolean isInFrame, boolean isWithoutStopCodons, int sequenceLength, boolean paired) {
        if(!paired) {
            sequenceCount++;
        }
        // isLightChain is a Boolean. When it is null, the read has already been added to
        // sequenceCount but touches nothing else.
        if (chainResult.isLightChain == null) {
            return;
        }

        // Chain-level counters are only raised for chains with at least one annotation.
        // sequenceCounts is skipped for paired calls, so a pair adds just one entry to the
        // Sequences row.
        if (!chainResult.annotations.isEmpty()) {
            if (!paired) {
                this.sequenceCounts.recordSingle(sequenceLength, isFullyAnnotated, isInFrame, isWithoutStopCodons);
            }
            if (chainResult.isLightChain) {
                this.lightCounts.recordSingle(sequenceLength, isFullyAnnotated, isInFrame, isWithoutStopCodons);
            } else {
                this.heavyCounts.recordSingle(sequenceLength, isFullyAnnotated, isInFrame, isWithoutStopCodons);
            }
        }

        // One tally per annotation, keyed by the segment name from getSegmentName. The same
        // annotation also feeds each flag tally whose flag is set, and the chain type picks which
        // set of tallies is used.
        for (SequenceAnnotation sequenceAnnotation : chainResult.annotations) {
            String type = NextgenBiologicsAnnotator.getSegmentName(sequenceAnnotation);

            (chainResult.isLightChain ? this.heavyAnnotations : this.lightAnnotations).a(type);
            if (isFullyAnnotated) {
                (chainResult.isLightChain ? this.heavyFullyAnnotations : this.lightFullyAnnotations).a(type);
            }

            if (isInFrame) {
                (chainResult.isLightChain ? this.heavyInFrameAnnotations : this.lightInFrameAnnotations).a(type);
            }

            if (isWithoutStopCodons) {
                (chainResult.isLightChain ? this.heavyNoStopAnnotations : this.lightNoStopAnnotations).a(type);
            }
        }

        // The four gene maps are chosen by chain type once and then reused for every segment
        // below.
        Map<String, Set<String>>
                annotations = (chainResult.isLightChain ? heavyGeneAnnotations : lightGeneAnnotations),
                fullyAnnotations = (chainResult.isLightChain ? heavyGeneFullyAnnotations : lightGeneFullyAnnotations),
                inFrameAnnotations = (chainResult.isLightChain ? heavyGeneInFrameAnnotations : lightGeneInFrameAnnotations),
                noStopAnnotations = (chainResult.isLightChain ? heavyGeneNoStopAnnotations : lightGeneNoStopAnnotations);

        // Every name that isIgnoredName does not exclude is added under its segment key. A new key
        // gets a fresh aR holder.
        for (Map.Entry<String, NextgenBiologicsAnnotator.AnnotationEntry> seg : chainResult.segments.entrySet()) {
            for (String name : seg.getValue().values) {
                if (!NextgenBiologicsSummary.isIgnoredName(name)) {
                    annotations.computeIfAbsent(seg.getKey(), p -> new aR()).add(name);
                    if (isFullyAnnotated) { // update fullyAnnotated in addition to annotations
                        fullyAnnotations.computeIfAbsent(seg.getKey(), p -> new aR()).add(name);
                    }
                    if (isInFrame) { // update inFrame in addition to annotations
                        inFrameAnnotations.computeIfAbsent(seg.getKey(), p -> new aR()).add(name);
                    }
                    if (isWithoutStopCodons) { // update withoutStopCodons in addition to annotations
                        noStopAnnotations.computeIfAbsent(seg.getKey(), p -> new aR()).add(name);

                    }
                }
            }
        }
    }

    /**
     * The three tables come in a fixed order: rates, then Genes, then Clusters.
     */
    public List<SingleTableDocument> createTables(String prefix, String annotations, boolean includeReportDocument) throws IOException {
        List<SingleTableDocument> tables = new NullIgnoringList<>();
        tables.add(createRatesTable(prefix, annotations));
        tables.add(createSummaryTable(prefix, true));
        tables.add(createSummaryTable(prefix, false));
        return tables;
    }

    /**
     * Walks the heavy map first and then the light map. isGene splits the keys between the two
     * tables, and displayName gets true for entries from the heavy map. Each row has five cells to
     * match the five columns.
     */
    private SingleTableDocument createSummaryTable(String prefix, boolean includeGeneSummary) throws IOException {
        String title = includeGeneSummary ? "Genes" : "Clusters";

        // The blank first header sits above the label column.
        List<String> columnNames = new ArrayList<>(Arrays.asList("", "Number of " + title));
        columnNames.add(title + " " + "Fully Annotated");
        columnNames.add(title + " " + "In Frame & Fully Annotated");
        columnNames.add(title + " " + "Without Stop Codons & In Frame & Fully Annotated");

        ListOnDisk<Object> rows = new ListOnDisk<>();
        for (Map.Entry<String, Set<String>> annotations : heavyGeneAnnotations.entrySet()) {
            String gene = annotations.getKey();
            if (NextgenBiologicsSummary.isGene(gene) != includeGeneSummary) {
                continue;
            }
            // totalCount is the number of distinct names for the key. The other counts come from
            // the flag maps, and countFor gives 0 when a map has no entry. For example, names {A,
            // B, C} with only A fully annotated gives 3 and 1.
            int totalCount = annotations.getValue().size(),
                    fullyCount = countFor(heavyGeneFullyAnnotations, gene),
                    inFrameCount = countFor(heavyGeneInFrameAnnotations, gene),
                    stopCodonsCount = countFor(heavyGeneNoStopAnnotations, gene);
            rows.a(Arrays.asList(NextgenBiologicsAnnotator.displayName((gene), true), totalCount, fullyCount, inFrameCount, stopCodonsCount));
        }

        for (Map.Entry<String, Set<String>> annotations : lightGeneAnnotations.entrySet()) {
            String gene = annotations.getKey();
            if (NextgenBiologicsSummary.isGene(gene) != includeGeneSummary) {
                continue;
            }

            int totalCount = annotations.getValue().size(),
                    fullyCount = countFor(lightGeneFullyAnnotations, gene),
                    inFrameCount = countFor(lightGeneInFrameAnnotations, gene),
                    stopCodonsCount = countFor(lightGeneNoStopAnnotations, gene);

            rows.a(Arrays.asList(NextgenBiologicsAnnotator.displayName((gene), false),  totalCount, fullyCount, inFrameCount, stopCodonsCount));
        }
        rows.a();
        // The document is named prefix + "Genes" or prefix + "Clusters".
        return new GeneralTableDocument(prefix + title, GeneralTableDocument.a(columnNames), null, null, 0, rows, false);
    }

    /**
     * Returns 0 for a gene the map has no entry for, because names are only added to a flag map
     * when that flag was set.
     */
    private static int countFor(Map<String, Set<String>> map, String gene) {
        Set<String> set = map.get(gene);
        return set == null ? 0 : set.size();
    }

    /**
     * Builds a line like "Sequences:12,345 Annotated:a/f/s Heavy:a/f/s Light:a/f/s", where the
     * third value of each triple comes from the withoutStopCodons counter. The pair segment
     * appears under the same condition as the pair row in the rates table, followed by the command
     * and a legend with prefix inside the brackets.
     */
    public String toSummaryString(String prefix, String command) {
        StringBuilder summary = new StringBuilder();
        // %,d adds the locale's grouping separators, for example 12345 becomes "12,345" in an
        // English locale.
        summary.append(String.format("Sequences:%,d", sequenceCount));
        summary.append(String.format(" Annotated:%,d/%,d/%,d", sequenceCounts.annotated.count, sequenceCounts.fullyAnnotated.count, sequenceCounts.withoutStopCodons.count));

        summary.append(String.format(" Heavy:%,d/%,d/%,d", heavyCounts.annotated.count, heavyCounts.fullyAnnotated.count, heavyCounts.withoutStopCodons.count));
        summary.append(String.format(" Light:%,d/%,d/%,d", lightCounts.annotated.count, lightCounts.fullyAnnotated.count, lightCounts.withoutStopCodons.count));

        if (this.pairedHeavyLight || this.pairedOutput) {
            summary.append(String.format(" Heavy/Light Pairs:%,d/%,d/%,d", pairCounts.annotated.count, pairCounts.fullyAnnotated.count, pairCounts.withoutStopCodons.count));
        }
        summary.append(" (").append(command).append(")");

        summary.append(" (Values are 'Annotated'/'Fully Annotated[").append(prefix);
        summary.append("]'/'In Frame & Without Stop Codons')");
        return summary.toString();
    }

    /**
     * The label is passed as both the first and third argument, with an empty second argument.
     */
    private static DocumentField stringField(String label) {
        return DocumentField.createStringField(label, "", label);
    }

    private static DocumentField intField(String label) {
        return DocumentField.createIntegerField(label, "", label);
    }

    private static DocumentField doubleField(String text) {
        return DocumentField.createDoubleField(text, "", text);
    }

    /**
     * Builds ten columns: the label, four counts, four percentages and the denominator. The pair
     * rows come first, then the chain rows, then the region and gene rows for heavy and then
     * light.
     */
    private SingleTableDocument createRatesTable(String documentPrefix, String annotationOutput) throws IOException {
        List<DocumentField> columns = Arrays.asList(stringField(""), intField("Annotated"), intField("Fully Annotated (" + annotationOutput + ")"), intField("In Frame & Fully Annotated"), intField("Without Stop Codons & In Frame & Fully Annotated"), doubleField("% Annotated"), doubleField("% Fully Annotated (" + annotationOutput + ")"), doubleField("% In Frame & Fully Annotated"), doubleField("% Without Stop Codons & In Frame & Fully Annotated"), intField("As % Of"));

        List<List<Object>> rows = new ArrayList<>();

        // One position table per row, in row order. It is null when not collecting, which makes
        // buildRow skip building them.
        List<ListOnDisk<IntList>> sequenceTables = collectSequences ? new ArrayList<>() : null;

        // The merged and not-merged rows use their own pair totals as denominators, while Unpaired
        // uses sequenceCount.
        if (pairedMode) {
            if(unpairedEnabled) {
                rows.add(buildRow("Unpaired", unpairedCounts, sequenceCount, sequenceTables));
            }
            rows.add(buildRow("Pairs Merged", mergedCounts, mergedPairCount, sequenceTables));
            rows.add(buildRow("Pairs Not Merged", notMergedCounts, notMergedPairCount, sequenceTables));
        }

        // Every chain row shares sequenceCount as its denominator.
        rows.add(buildRow("Sequences", sequenceCounts, sequenceCount, sequenceTables));
        rows.add(buildRow("Identified as Light Chain", lightCounts, sequenceCount, sequenceTables));
        rows.add(buildRow("Identified as Heavy Chain", heavyCounts, sequenceCount, sequenceTables));
        if (this.pairedHeavyLight || this.pairedOutput) {
            rows.add(buildRow("Identified as Heavy/Light Pair", pairCounts, sequenceCount, sequenceTables));
        }

        // These rows come from count-only groups, so their position tables are all empty.
        addRows(rows, heavyAnnotations, heavyFullyAnnotations, heavyInFrameAnnotations, heavyNoStopAnnotations, true, sequenceCount, sequenceTables);
        addRows(rows, lightAnnotations, lightFullyAnnotations, lightInFrameAnnotations, lightNoStopAnnotations, false, sequenceCount, sequenceTables);

        // Ten booleans, one per column, with false only for the label column.
        GeneralTableDocument result = new GeneralTableDocument(documentPrefix + ANNOTATION_RATES_TITLE, columns, null, Arrays.asList(false, true, true, true, true, true, true, true, true, true), -1, rows, true);

        // The position tables are attached only when positions were collected.
        if (sequenceTables != null) {
            result.a(SingleTableDocument.AssociatedSequences.b(sequenceTables));
        }

        return result;
    }

    /**
     * Adds nothing for a chain whose annotations.a() is empty. Otherwise it adds the region rows
     * first and then the gene rows. "VJ Gene" is always skipped, and "D Gene" is skipped when
     * isHeavy is true.
     */
    private static void addRows(List<List<Object>> rows, k<String> annotations, k<String> fullyAnnotated, k<String> inFrame, k<String> withoutStopCodons, boolean isHeavy, long count, List<ListOnDisk<IntList>> sequenceTables) throws IOException {
        if (!annotations.a().isEmpty()) {
            for (String segment : NextgenBiologicsAnnotator.cdrAndFrameworkRegions) {
                rows.add(AnnotationRateStatistics.buildRowFromCounts(NextgenBiologicsAnnotator.displayName(segment, isHeavy), annotations.b(segment), fullyAnnotated.b(segment), inFrame.b(segment), withoutStopCodons.b(segment), count, sequenceTables));
            }
            for (String geneSegment : NextgenBiologicsAnnotator.geneSegmentNames) {
                if (geneSegment.equals("VJ Gene") || (isHeavy && geneSegment.equals("D Gene"))) {
                    continue;
                }
                rows.add(AnnotationRateStatistics.buildRowFromCounts(NextgenBiologicsAnnotator.displayName((geneSegment), isHeavy), annotations.b(geneSegment), fullyAnnotated.b(geneSegment), inFrame.b(geneSegment), withoutStopCodons.b(geneSegment), count, sequenceTables));
            }
        }
    }

    /**
     * Wraps the four tallies in a count-only group, so buildRow gives this row empty position
     * lists.
     */
    private static List<Object> buildRowFromCounts(String label, int annotatedCount, int fullyAnnotatedCount, int inFrameCount, int withoutStopCodonsCount, long totalCount, List<ListOnDisk<IntList>> sequenceTables) throws IOException {
        CounterGroup group = new CounterGroup(annotatedCount, fullyAnnotatedCount, inFrameCount, withoutStopCodonsCount);
        return AnnotationRateStatistics.buildRow(label, group, totalCount, sequenceTables);
    }

    /**
     * The cell order matches the columns built in createRatesTable: the label, four counts, four
     * percentages of count, then count itself.
     */
    private static List<Object> buildRow(String label, CounterGroup c, long count, List<ListOnDisk<IntList>> sequenceTables) throws IOException {
        List<Object> row = new ArrayList<>();
        row.add(label);
        row.add(c.annotated.count);
        row.add(c.fullyAnnotated.count);
        row.add(c.inFrame.count);
        row.add(c.withoutStopCodons.count);
        addPercent(row, c.annotated.count, count);
        addPercent(row, c.fullyAnnotated.count, count);
        addPercent(row, c.inFrame.count, count);
        addPercent(row, c.withoutStopCodons.count, count);
        // The long denominator is cast to int to fill the integer "As % Of" column.
        row.add(Integer.valueOf((int) count));

        // Ten entries lined up with the ten columns: empty for the label, positions for the four
        // count columns, and empty for the five computed columns.
        if (sequenceTables != null) {
            ListOnDisk<IntList> srcTable = new ListOnDisk<>();
            srcTable.a(IntList.EMPTY);
            srcTable.a(c.annotated.getPositions());
            srcTable.a(c.fullyAnnotated.getPositions());
            srcTable.a(c.inFrame.getPositions());
            srcTable.a(c.withoutStopCodons.getPositions());
            srcTable.a(IntList.EMPTY);
            srcTable.a(IntList.EMPTY);
            srcTable.a(IntList.EMPTY);
            srcTable.a(IntList.EMPTY);
            srcTable.a(IntList.EMPTY);
            srcTable.a();
            sequenceTables.add(srcTable);
        }

        return row;
    }

    /**
     * A zero denominator gives 0 instead of a division by zero. The numerator is a double, so the
     * division is floating-point. For example, 37 of 200 gives 18.5, and 1 of 3 gives 33.33…
     * before roundTo rounds it to 2 places.
     */
    private static void addPercent(List<Object> row, double numerator, long deminator) {
        row.add(NextgenBiologicsSummary.roundTo((deminator == 0 ? 0 : (numerator / deminator)) * 100, 2));
    }
}
