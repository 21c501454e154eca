/*
 * Keeps one contig of a de novo assembly: an array of placed reads, the inclusive span
 * minStart..maxEnd they cover, a consensus byte array indexed by contig position minus
 * consensusOffset and, after initialize, quality-weighted per-column counts for A, C, G, T and
 * gaps. canAddSequence brings in one read and tryJoinContig brings in a whole contig. Both first
 * compare the bases beside the aligned hit, then insert gaps with applyGaps, place the reads,
 * widen the bounds and re-evaluate the consensus. mergeContig places another contig's reads at a
 * given offset without those comparisons. tryAddSequence and tryFillMissing take reads back out
 * through an AdditionBatch, and applyBatch then compacts the array and re-evaluates only the
 * touched intervals. A positive circularLength marks the contig as closed into a circle, which
 * tryCircularJoin sets by joining the contig to itself.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instance state is changed in place by the add, join, merge and removal methods. The count arrays
 * and the consensus share one index, position minus consensusOffset, so any code that moves one
 * must move the other.
 */
class FastDeNovoAssemblyContig {
    /**
     * When true, a check-only call to canAddSequence accepts at once, before any base comparison
     * or mate-distance test runs.
     */
    static boolean collisionCheckDisabled = false;
    /**
     * ContigUpdater.checkConsensus runs after an add or a batch removal only when the contig is
     * initialized and length() is at most this value. With the default -1, a contig of positive
     * length never meets that test. In updateBoundsAfterMerge, any value above 0 also enables an
     * extra evaluation and notification.
     */
    public static int consensusLengthLimit = -1;
    /**
     * A value of 0 turns verifyDistances off. Otherwise the allowed deviation of a mate span is
     * the expected distance divided by this value: with tolerance 10 and an expected distance of
     * 400, spans from 360 to 440 pass.
     */
    public static double distanceTolerance = 0;
    public static String label = null;
    /**
     * Any value of 0 or more enables the extra evaluation and notification step in
     * updateBoundsAfterMerge, in the same way as a positive consensusLengthLimit.
     */
    public static int pendingLimit = -1;
    public static List<Integer> emptyIndexList = Collections.emptyList();
    /**
     * When false, initialize returns at once, so the count arrays are never allocated and every
     * count update guarded by initialized is skipped.
     */
    public static boolean enabled = true;
    public static int minimumLength = -1;

    /**
     * Passed to context.removeContig when this contig is emptied by a batch or absorbed by
     * tryJoinContig, and passed to notifyChanged when another contig merges into this one.
     */
    int ordinal;
    /**
     * Only the first numSequences slots are meaningful. removeSequence nulls a slot without
     * shifting the others, and recomputeExtent later compacts the array. Capacity is grown by
     * ContigUpdater.ensureSequenceCapacity before reads are appended.
     */
    AssembledSequence[] sequences;
    int numSequences = 0;

    // The start and end of the contig
    int minStart = Integer.MAX_VALUE;
    /**
     * The sentinel starting values make the first Math.min/Math.max update take the first read's
     * bounds. They come back after recomputeExtent finds no reads.
     */
    int maxEnd = Integer.MIN_VALUE;

    final int maxSize;
    /**
     * Holds one byte per contig column at index position - consensusOffset. Inserted gap columns
     * are written as '-' and cleared columns as 'N'.
     */
    byte[] consensus;

    /**
     * Set once by initialize and not cleared in this class. The count arrays exist only after it
     * is set, and updateSequenceCounts throws if it is still false.
     */
    boolean initialized = false;
    /**
     * Each entry sums computeScore qualities of the reads showing that base in the column; removal
     * subtracts the same amounts. checkCounts rejects a negative entry. totalCounts gets every
     * read's quality, including reads with bases other than the five tracked symbols.
     */
    int[] aCounts;
    int[] cCounts;
    int[] gCounts;
    int[] tCounts;
    int[] gapCounts;
    int[] totalCounts;
    /**
     * Contig position held at consensus[0]. Every array access converts a contig position i with j
     * = i - consensusOffset, and startOffset() gives the index of minStart.
     */
    int consensusOffset = Integer.MIN_VALUE;

    /**
     * Incremented on each added or merged read while it is zero or more. resetAndRecompute sets it
     * to -1, which stops further counting.
     */
    int sequenceAdditions = 0;
    /**
     * Zero means linear. A positive value is the period of a circular contig: recomputeExtent
     * stretches maxEnd to cover at least one full period, and checkCircularLength forbids a period
     * longer than length().
     */
    int circularLength = 0;
    /**
     * resolveVariants compares this with threshold * 30 and does nothing below it. This class only
     * reads it.
     */
    int coverageCount = 0;

    public boolean isCircular() {
        return circularLength > 0;
    }

    // Rough estimate of the memory used by one contig.
    public static long estimateMemory() {
        final int initialCapacity = 16;
        long maxSequenceLength = GeneiousBlast.d;
        // Sums one, six and two multiples of maxSequenceLength with small fixed terms. For
        // example, with maxSequenceLength 1000 it returns 1000 + 12 + 6000 + 32 + 2000 + 36 =
        // 9080.
        return maxSequenceLength + 12L + 6L * maxSequenceLength + initialCapacity * 2 + maxSequenceLength * 2L + 36L;
    }


    /**
     * Allocates the count arrays lazily and fills them by evaluating the whole span. A second call
     * returns at once, so callers may call it freely before any code that reads the counts, as
     * setCircularLength, resolveVariants and tryCircularJoin do.
     */
    public void initialize(AssemblyState context) throws DocumentOperationException {
        if (!enabled) {
            return;
        }

        if (initialized) {
            return;
        }

        context.statistics.addInitializedContigs(1);
        // The consensus has to cover the current span first, because the count arrays below take
        // their length from consensus.length.
        ContigUpdater.ensureConsensusCapacity(this, context);

        initialized = true;

        int length = consensus.length;
        try {
            aCounts = new int[length];
            cCounts = new int[length];
            gCounts = new int[length];
            tCounts = new int[length];
            gapCounts = new int[length];
        } catch (OutOfMemoryError e) {
            throw new DocumentOperationException(e);
        }

        // The statistics record the allocated column count, not the contig length, so capacity
        // slack is included.
        context.statistics.addInitializedLength(length);

        // Evaluate the consensus over the whole contig
        evaluateRange(context, minStart, maxEnd, false, false, 1);
    }

    /**
     * Defers count allocation until the contig holds context.maxMismatches reads. With
     * maxMismatches 5, a call with index 4 does nothing and a call with index 5 initializes.
     * Callers pass the read count after an add, or the combined count before a join.
     */
    public void initializeAtIndex(int index, AssemblyState context) throws DocumentOperationException {
        if (initialized) {
            return;
        }

        if (index >= context.maxMismatches) {
            initialize(context);
        }
    }


    /**
     * Selects how much checking canAddSequence and tryJoinContig do. Only None changes behaviour
     * here, by accepting check-only calls at once.
     */
    private enum CollisionCheckingMethod {
        None,
        Distance,
        Consensus
    }

    /**
     * Fixed at Consensus, so the early accept for None in canAddSequence and tryJoinContig does
     * not apply.
     */
    private static final CollisionCheckingMethod collisionCheckingMethod = CollisionCheckingMethod.Consensus;

    /**
     * tryAddSequence removes the outermost read at either end when more than this many
     * high-quality mismatches fall in the part that sticks out past the next outermost read.
     */
    private static final int MAX_EDGE_MISMATCHES = 2;

    /**
     * Links every given read to this contig and takes the span from their extents as it copies
     * them. A new contig created this way is not initialized and has no consensus capacity yet.
     */
    FastDeNovoAssemblyContig(int maxContigSize, AssembledSequence... sequences) {
        this.maxSize = maxContigSize;
        this.sequences = new AssembledSequence[sequences.length];
        for (int i = 0; i < sequences.length; i++) {
            this.sequences[i] = sequences[i];
            minStart = Math.min(minStart, sequences[i].start());
            maxEnd = Math.max(maxEnd, sequences[i].end());
            sequences[i].contig = this;
        }
        this.numSequences = sequences.length;
        this.sequenceAdditions = 0;
    }

    /**
     * Puts the lower readIndex first. This constructor does not set the reads' contig link or
     * minStart/maxEnd, so length() stays meaningless until recomputeBounds or recomputeExtent
     * runs.
     */
    FastDeNovoAssemblyContig(AssembledSequence seq1, AssembledSequence seq2, int maxSize) {
        this.maxSize = maxSize;
        this.sequences = new AssembledSequence[2];
        this.numSequences = 2;
        this.sequenceAdditions = 0;
        sequences[0] = seq1;
        sequences[1] = seq2;

        // Keep the sequences in order of increasing read index
        if (seq1.readIndex > seq2.readIndex) {
            sequences[0] = seq2;
            sequences[1] = seq1;
        }
    }

    /**
     * Copies the list into an array, links each read, and then calls recomputeBounds. With no
     * reads in the list it ends empty, with the sentinel bounds.
     */
    FastDeNovoAssemblyContig(List<AssembledSequence> sequences, int maxContigSize) {

        this.maxSize = maxContigSize;
        this.sequences = sequences.toArray(new AssembledSequence[sequences.size()]);
        this.numSequences = this.sequences.length;
        this.sequenceAdditions = 0;

        for (AssembledSequence sequence : sequences) {
            sequence.contig = this;
        }
        recomputeBounds();

    }

    /**
     * Like the two-read constructor, this leaves the read's contig link and the bounds unset.
     */
    FastDeNovoAssemblyContig(AssembledSequence sequence, int maxContigSize) {
        this.maxSize = maxContigSize;
        this.sequences = new AssembledSequence[1];
        this.numSequences = 1;
        this.sequenceAdditions = 0;
        sequences[0] = sequence;
    }

    /**
     * Counts inclusive columns where the read's base differs from the consensus and the read's
     * score there is at least 30. A range outside minStart..maxEnd throws instead of reading stale
     * consensus. Example: over 100..104 with two differing bases scored 40 and 20, the result is
     * 1.
     */
    private int countMismatches(AssemblyState context, AssembledSequence seq, int positionMin, int positionMax) {
        int count = 0;
        for (int i = positionMin; i <= positionMax; i++) {
            if (i < minStart || i > maxEnd) {
                throw new IllegalStateException();
            }
            if ((char) seq.baseAt(context.blast.getResidues(seq.readIndex), i) != baseAt(i)
                    && context.computeScore(seq, i) >= 30)
                count++;
        }
        return count;
    }

    /**
     * Keeps the two items ranked highest by the comparator, together with the array indices they
     * were offered at. An item equal to best can only replace secondBest, and only if it ranks
     * above it. Offering ends 50, 80 and 70 leaves best 80 and secondBest 70.
     */
    private static class BestTwoTracker<T> {
        T best, secondBest;
        int bestIndex, secondIndex;
        Comparator<T> comparator;

        private BestTwoTracker(Comparator<T> comparator) {
            this.comparator = comparator;
        }

        public void offer(T kept, int index) {
            if (best == null) {
                best = kept;
                bestIndex = index;
            } else if (comparator.compare(kept, best) > 0) {
                secondBest = best;
                secondIndex = bestIndex;
                best = kept;
                bestIndex = index;
            } else if (secondBest == null || comparator.compare(kept, secondBest) > 0) {
                secondBest = kept;
                secondIndex = index;
            }
        }
    }

    /**
     * Ranks reads by end(), so best is the read reaching furthest right.
     */
    private static class MaxEndTracker extends BestTwoTracker<AssembledSequence> {
        private static final Comparator<AssembledSequence> endComparator = new Comparator<AssembledSequence>() {
            public int compare(AssembledSequence first, AssembledSequence second) {
                return first.end() - second.end();
            }
        };

        private MaxEndTracker() {
            super(endComparator);
        }
    }

    /**
     * Reverses the end() comparison, so best is the read with the smallest end. tryAddSequence
     * then compares the start() values of this pair.
     */
    private static class MinEndTracker extends BestTwoTracker<AssembledSequence> {
        private static final Comparator<AssembledSequence> reverseEndComparator = new Comparator<AssembledSequence>() {
            public int compare(AssembledSequence first, AssembledSequence second) {
                return second.end() - first.end();
            }
        };

        private MinEndTracker() {
            super(reverseEndComparator);
        }
    }

    /**
     * Removes sequences that appear to be misplaced from this contig and re-evaluates the consensus where they were.
     *
     * @return true if any sequence was removed
     * @throws DocumentOperationException
     */
    public boolean tryAddSequence(
            AssemblyState context,
            int positionMin,
            int positionMax,
            boolean allowEdge,
            boolean allowRepair,
            boolean allowReverse) throws DocumentOperationException {
        // The circular contig is left untouched and the method reports that nothing was removed.
        if (isCircular()) {
            return false;
        }

        // Created on the first removal only. Whether it exists is the method's return value.
        AdditionBatch batch = null;

        // Every read is offered to the trackers before any removal in this loop, so a tracked read
        // may already have been removed when the repair checks run. Those checks test contig !=
        // null for that reason.
        MaxEndTracker maxTracker = new MaxEndTracker();
        MinEndTracker minTracker = new MinEndTracker();
        for (int i = 0; i < numSequences; i++) {
            AssembledSequence kept = sequences[i];

            maxTracker.offer(kept, i);
            minTracker.offer(kept, i);

            boolean select = false;
            // Only paired reads are considered in this pass. positionMin acts as a budget: a pair
            // removed for its spacing costs 2 and a mismatching read costs 1.
            if (kept.mateIndex >= 0) {
                AssembledSequence other = context.reads[kept.mateIndex];
                boolean alreadyChecked = false;
                if (allowEdge) {
                    // positions holds read indices of mates of reads already removed in this pass.
                    // A match removes this read as well and consumes the entry, so both reads of a
                    // pair leave together. No new mate entry is added for it afterwards.
                    if (batch != null && batch.positions.contains(kept.readIndex)) {
                        batch.positions.remove(kept.readIndex);
                        select = true;
                        alreadyChecked = true;
                    } else if (other.contig == this && positionMin > 1
                            && (hasCompatibleOffset(context, kept)
                            || hasCompatibleOffset(context, other))) {
                        select = true;
                        positionMin -= 2;
                    }
                }

                // With allowReverse set, a read whose mate is not in this contig is removed if any
                // base scored at least 30 disagrees with the consensus along its whole length.
                if (!select && allowReverse && other.contig != this && positionMin > 0
                        && countMismatches(context, kept, kept.start(), kept.end()) > 0) {
                    select = true;
                    positionMin -= 1;
                }

                if (select) {
                    if (batch == null) {
                        batch = new AdditionBatch(context);
                    }
                    batch.addSequence(kept, i);
                    if (!alreadyChecked) {
                        // Queuing the mate's index makes the later pass of this loop remove the
                        // mate when it reaches it.
                        batch.positions.add(kept.mateIndex);
                    }
                }
            }
        }

        // With the flag on, positionMax is a distance: any read starting or ending within
        // positionMax of the contig ends is removed. With positionMax 10, a read at
        // distanceFromStart 3 goes. Earlier removals leave null slots, hence the check.
        if (FastDeNovoAssembly.removeEdgeSequences && positionMax > 0) {
            for (int i = 0; i < numSequences; i++) {
                AssembledSequence kept = sequences[i];
                if (kept == null) {
                    continue;
                }
                if (kept.distanceFromStart() < positionMax || kept.distanceFromEnd() < positionMax) {
                    if (batch == null) {
                        batch = new AdditionBatch(context);
                    }
                    batch.addSequence(kept, i);
                }
            }
        }

        // This check needs repair enabled, more than one contig, remaining budget, more than four
        // reads and a right-most read still present. More than four reads guarantees a secondBest.
        // The right-most read is removed if it extends past the second and has more than
        // MAX_EDGE_MISMATCHES high-quality mismatches from its start to the second read's end.
        if (allowRepair && context.contigs.size() > 1 && positionMin > 0 && numSequences > 4 && maxTracker.best.contig != null) {
            if (maxTracker.best.end() > maxTracker.secondBest.end()
                    && countMismatches(context, maxTracker.best, maxTracker.best.start(), maxTracker.secondBest.end()) > MAX_EDGE_MISMATCHES) {
                if (batch == null) {
                    batch = new AdditionBatch(context);
                }
                batch.addSequence(maxTracker.best, maxTracker.bestIndex);
            }
        }

        // Same test for the left edge, using the read with the smallest end. It is removed if it
        // starts before the runner-up and mismatches too often between the runner-up's start and
        // its own end.
        if (allowRepair && context.contigs.size() > 1 && positionMin > 0 && numSequences > 4 && minTracker.best.contig != null) {
            if (minTracker.best.start() < minTracker.secondBest.start()
                    && countMismatches(context, minTracker.best, minTracker.secondBest.start(), minTracker.best.end()) > MAX_EDGE_MISMATCHES) {
                if (batch == null) {
                    batch = new AdditionBatch(context);
                }
                batch.addSequence(minTracker.best, minTracker.bestIndex);
            }
        }

        if (batch != null) {
            // A single surviving read is removed too. With the array then empty, applyBatch asks
            // the context to drop the contig instead of keeping a one-read contig.
            int only = soleSequenceIndex();
            if (only >= 0) {
                batch.addSequence(sequences[only], only);
            }

            applyBatch(context, batch);
        }

        return batch != null;
    }

    /**
     * Returns the index of the only non-null slot, or -1 when there are none or more than one. It
     * scans raw slots, so it works before compaction.
     */
    private int soleSequenceIndex() {
        int foundIndex = -1;
        for (int i = 0; i < numSequences; i++) {
            if (sequences[i] != null) {
                if (foundIndex != -1) {
                    return -1;
                }
                foundIndex = i;
            }
        }

        return foundIndex;
    }

    /**
     * Returns false for an unpaired or unplaced read, or when the mates are in different contigs.
     * The sign of mateOffset tells which side the mate is expected on. It picks the span
     * other.end() - kept.start() for a mate expected to the right, or kept.end() - other.start()
     * for one expected to the left. The result is true only when isAcceptableOffset finds that
     * span implausible.
     */
    private boolean hasCompatibleOffset(AssemblyState context, AssembledSequence kept) {
        if (kept.mateIndex >= 0 && kept.contig != null) {
            AssembledSequence other = context.reads[kept.mateIndex];
            if (kept.contig != other.contig) {
                return false;
            }
            int offset = kept.mateOffset();
            if (offset > 0) {
                return isAcceptableOffset(context, offset, other.end() - kept.start());
            } else {
                return isAcceptableOffset(context, -offset, kept.end() - other.start());
            }
        }
        return false;
    }

    /**
     * Collects removals from one pass. intervals records where each removed read lay so applyBatch
     * can re-evaluate just those columns. positions queues mate read indices still to be removed.
     */
    private class AdditionBatch {
        AssemblyState context;

        private AdditionBatch(AssemblyState context) {
            this.context = context;
        }

        Set<Integer> positions = new HashSet<Integer>();
        List<Interval> intervals = new ArrayList<Interval>();

        /**
         * Removes the read and resets it, which sends it back for a fresh placement.
         */
        public void addSequence(AssembledSequence kept, int index) throws DocumentOperationException {
            addSequenceOrReverse(kept, index, true);
        }

        public void addSequenceOrReverse(AssembledSequence kept, int index, boolean allowReverse) throws DocumentOperationException {
            // The interval is recorded before removeSequence runs, so it holds the read's
            // placement in this contig.
            intervals.add(new Interval(kept.start(), kept.end() + 1));
            // Both counters rise here. tryFillMissing later subtracts removedSequences for reads
            // that move to a new contig rather than being dropped.
            context.statistics.removedSequences++;
            context.statistics.sequenceRemovals++;
            removeSequence(context, kept, index, allowReverse);
        }
    }

    /**
     * Removes the specified sequence from this contig.
     * This DOES NOT perform the necessary bounds recomputation that is required when a contig
     * is changed.
     *
     * @param context
     * @param kept
     * @param index         the index of the sequence in the sequences array, or -1 to look it up.
     * @param allowReverse
     * @throws DocumentOperationException
     */
    public void removeSequence(AssemblyState context, AssembledSequence kept, int index, boolean allowReverse) throws DocumentOperationException {
        // An index of -1 means look the read up by identity. A read that is not in the array
        // throws rather than nulling the wrong slot.
        if (index == -1) {
            for (int i = 0; i < numSequences; i++) {
                if (sequences[i] == kept) {
                    index = i;
                    break;
                }
            }

            if (index == -1) {
                throw new IllegalStateException();
            }
        }

        // Counts are subtracted while the read still points to this contig, because
        // updateSequenceCounts asserts that link. Uninitialized contigs have no counts to change.
        if (initialized) {
            updateSequenceCounts(context, kept, false);
        }

        kept.contig = null;
        if (allowReverse) {
            // reset() is skipped when allowReverse is false. tryFillMissing uses this for reads
            // that will seed a new contig.
            kept.reset();
        }
        context.removeRead(kept);
        context.markReadUsed(kept);

        // The slot is nulled but numSequences is unchanged, so loops over the array see a null
        // until recomputeBounds compacts it.
        sequences[index] = null;
    }

    /**
     * recomputeBounds must run first: it compacts away the nulled slots and shrinks the span
     * before anything walks the reads. An empty contig is handed to context.removeContig and not
     * evaluated. Overlapping removal intervals are merged so each column is evaluated once.
     */
    private void applyBatch(AssemblyState context, AdditionBatch batch) throws DocumentOperationException {
        recomputeBounds();
        if (numSequences == 0) {
            context.removeContig(ordinal);
            return;
        }
        // Re-evaluate the consensus where it could have changed
        List<Interval> merged = Interval.merge(batch.intervals);
        for (Interval mergedInterval : merged) {
            evaluateRange(context, mergedInterval.getMin(), mergedInterval.getMaxInclusive(), false, false, 1);
        }
        if (initialized && length() <= consensusLengthLimit) {
            ContigUpdater.checkConsensus(this, context);
        }
    }

    /**
     * Also compacts the array, and lets a circular contig keep at least one full period of span.
     */
    public void recomputeBounds() {
        this.recomputeExtent(true);
    }

    /**
     * Packs non-null reads to the front in their original order and rebuilds the span from them.
     * Example: minStart 0, circularLength 500 and reads ending at 480 give maxEnd 499 when
     * allowCircular is set. With every slot null, numSequences becomes 0 and the bounds return to
     * the sentinels.
     */
    public void recomputeExtent(boolean allowCircular) {
        int index = 0;
        this.minStart = Integer.MAX_VALUE;
        this.maxEnd = Integer.MIN_VALUE;
        for (int i = 0; i < numSequences; i++) {
            AssembledSequence kept = sequences[i];
            if (kept == null) {
                continue;
            }
            sequences[index++] = kept;
            this.minStart = Math.min(minStart, kept.start());
            this.maxEnd = Math.max(maxEnd, kept.end());
        }

        if (allowCircular && circularLength > 0) {
            this.maxEnd = Math.max(this.maxEnd, this.minStart + circularLength - 1);
        }

        this.numSequences = index;
    }

    /**
     * Returns true only when the overlap is implausible for the offset. Once context.finished is
     * set, shifting the overlap by one contig length in either direction must also be implausible.
     * Example: offset 300 accepts overlaps 60..900, so an overlap of 50 gives true unless 50 plus
     * or minus length() lands in that range.
     */
    private boolean isAcceptableOffset(AssemblyState context, int offset, int overlap) {
        offset = Math.abs(offset);
        if (isPlausibleOffset(offset, overlap)) {
            return false;
        }

        if (context.finished &&
                isPlausibleOffset(offset, overlap + length())) {
            return false;
        }

        if (context.finished &&
                isPlausibleOffset(offset, overlap - length())) {
            return false;
        }

        return true;
    }

    /**
     * Integer division is used for the lower bound. An offset of 300 allows overlaps from 60 to
     * 900, and an offset of 4 allows 0 to 12.
     */
    private boolean isPlausibleOffset(int offset, int overlap) {
        return overlap >= offset / 5
                    && overlap <= offset * 3;
    }

    /**
     * Decides whether sequenceToAdd fits here, given its hit against a read already placed.
     * Without checkOnly it also places the read. Steps: pick hit gaps and orientation, compare the
     * read's bases outside the hit (scanAlignment), test circular bounds and mate distances, build
     * gap sets, insert contig gaps, position the read, update counts and evaluate its span. A
     * false return leaves the contig unchanged; a true return in check-only mode on a linear
     * contig also changes nothing.
     */
    public boolean canAddSequence(
            AssemblyState context,
            AssembledSequence sequenceAlreadyInContig,
            AssembledSequence sequenceToAdd,
            boolean startOrderIsReversed,
            boolean checkOnly,
            ContigBlastResult results) throws DocumentOperationException {
        // Only None or the static switch lets a pure check pass without examining bases. A real
        // add still runs the full procedure.
        if (collisionCheckingMethod == CollisionCheckingMethod.None && checkOnly) {
            return true;
        }

        if (collisionCheckDisabled && checkOnly) {
            return true;
        }

        // Set up variables from parameters including the other sequence
        AssembledSequence firstRead = startOrderIsReversed ? sequenceAlreadyInContig : sequenceToAdd;
        // Which read counts as first depends on startOrderIsReversed. results.prepare takes their
        // lengths in this order.
        AssembledSequence secondRead = startOrderIsReversed ? sequenceToAdd : sequenceAlreadyInContig;

        // bufferSize columns at each hit edge are excluded from the hit region and rechecked by
        // scanAlignment, which backs its walks up by the same amount.
        int bufferSize = context.counter;
        boolean debug = false;

        results.prepare(firstRead.length(), secondRead.length(), bufferSize, debug, firstRead.readIndex, context);
        // results.reversed is captured after prepare. It later decides whether the added read must
        // be reverse-complemented.
        boolean oldStartOrderIsReversed = results.reversed;

        if (debug) {
            Logs.info("hit:");
            firstRead.logHit(context, results);
            ContigDebugger.dump(this, "before add", context);
        }

        com.nordedex.geneious.common.a.a firstReadHitGapsRelativeToSequence;
        com.nordedex.geneious.common.a.a secondReadHitGapsRelativeToSequence;

        // The hit gaps are attached to the read they belong to. ContigDebugger decides whether
        // they must be transformed with each read's length first; startOrderIsReversed decides
        // which of firstGaps and secondGaps goes with the existing read.
        if (ContigDebugger.hitGapsNeedReversing(sequenceAlreadyInContig, sequenceToAdd, startOrderIsReversed, results)) {
            if (startOrderIsReversed) {
                firstReadHitGapsRelativeToSequence = results.firstGaps.d(sequenceAlreadyInContig.length());
                secondReadHitGapsRelativeToSequence = results.secondGaps.d(sequenceToAdd.length());
            } else {
                firstReadHitGapsRelativeToSequence = results.secondGaps.d(sequenceAlreadyInContig.length());
                secondReadHitGapsRelativeToSequence = results.firstGaps.d(sequenceToAdd.length());
            }
        } else {
            if (startOrderIsReversed) {
                firstReadHitGapsRelativeToSequence = results.firstGaps;
                secondReadHitGapsRelativeToSequence = results.secondGaps;
            } else {
                firstReadHitGapsRelativeToSequence = results.secondGaps;
                secondReadHitGapsRelativeToSequence = results.firstGaps;
            }
        }

        final int relativeStart = ContigDebugger.relativePosition(sequenceAlreadyInContig, sequenceToAdd, startOrderIsReversed, true, com.nordedex.geneious.common.a.a.c, results);
        final int relativeEnd = ContigDebugger.relativePosition(sequenceAlreadyInContig, sequenceToAdd, startOrderIsReversed, false, com.nordedex.geneious.common.a.a.c, results);

        // Columns of the sequence already in the contig covered by the hit, excluding the buffer
        int firstCheckedColumn = Math.max(relativeStart, 0) + bufferSize + 1;
        // Together these bound the checked columns of the existing read. With relativeStart -3,
        // relativeEnd 5, buffer 2 and read length 100, the first checked column is 0 + 2 + 1 = 3
        // and the last is 99 - (0 + 2) = 97.
        int lastCheckedColumn = sequenceAlreadyInContig.length() - 1 - (Math.max(-relativeEnd, 0) + bufferSize);
        int startPositionOfSequenceInContigToAdd = sequenceAlreadyInContig.positionInContig
                + sequenceAlreadyInContig.gapsInContig.d(Integer.MIN_VALUE, firstCheckedColumn - 1);
        // startPositionOfSequenceInContigToAdd is derived from the read's positionInContig and its
        // gap record up to the column before firstCheckedColumn. gapsInCheckedRegion limits that
        // record to the checked columns, and it feeds the gap-adjusted relative positions.
        com.nordedex.geneious.common.a.a gapsInCheckedRegion = sequenceAlreadyInContig.gapsInContig.c(firstCheckedColumn, lastCheckedColumn);

        int relativePositionOfSequenceToAddGapAdjusted = ContigDebugger.relativePosition(sequenceAlreadyInContig, sequenceToAdd, startOrderIsReversed, true, gapsInCheckedRegion, results);

        int relativePositionOfSequenceToAddWithoutGaps = ContigDebugger.relativePosition(sequenceAlreadyInContig, sequenceToAdd, startOrderIsReversed, true, com.nordedex.geneious.common.a.a.c, results);
        if (debug) {
            Logs.info("relativePositionOfSequenceToAddGapAdjusted=" + relativePositionOfSequenceToAddGapAdjusted
                    + " relativePositionOfSequenceToAddWithoutGaps=" + relativePositionOfSequenceToAddWithoutGaps);
        }
        int relativeEndOfSequenceToAddGapAdjusted = ContigDebugger.relativePosition(sequenceAlreadyInContig, sequenceToAdd, startOrderIsReversed, false, gapsInCheckedRegion, results);

        // The new read's orientation is the hit's orientation combined with the existing read's. A
        // reversed hit against a forward read, or a forward hit against a reversed read, gives a
        // reverse-complemented placement.
        boolean needToReverseComplement;
        if (oldStartOrderIsReversed) {
            needToReverseComplement = !sequenceAlreadyInContig.reversed;
        } else {
            needToReverseComplement = sequenceAlreadyInContig.reversed;
        }

        byte[] consensusOfSequenceToAdd = context.blast.getResidues(sequenceToAdd.readIndex);
        // With no PaddingResult the end scans record no padding. That only happens for a
        // check-only test on a linear contig, which returns before the padding is needed.
        PaddingResult paddingResult = checkOnly && !isCircular() ? null : new PaddingResult();

        if (sequenceToAdd.readIndex == 0 && !checkOnly) {
            int stopHere = 0;
        }
        NucleotideSequenceDocument documentToAdd = context.getSequence(sequenceToAdd.readIndex);
        int positionOfCalledBaseToAddInSequence = context.getReadValue(sequenceToAdd);
        // Per-base qualities are used only if the read's document is a graph that has them.
        // Otherwise checkAlignmentBothEnds charges 1 per mismatch.
        NucleotideGraph graph = documentToAdd instanceof NucleotideGraph ? (NucleotideGraph) documentToAdd : null;
        if (graph != null && !graph.hasSequenceQualities()) {
            graph = null;
        }

        // Check that the regions outside the hit are compatible with this contig
        if (scanAlignment(
                context,
                startPositionOfSequenceInContigToAdd,
                sequenceAlreadyInContig.length() + gapsInCheckedRegion.c(),
                consensusOfSequenceToAdd,
                0,
                consensusOfSequenceToAdd.length,
                relativePositionOfSequenceToAddGapAdjusted,
                relativeEndOfSequenceToAddGapAdjusted,
                needToReverseComplement,
                paddingResult,
                context.wordSize,
                bufferSize,
                graph,
                positionOfCalledBaseToAddInSequence)) {
            // A conflict on either side of the hit rejects the read, whatever the switch says.
            if (collisionCheckDisabled) {
            }
            return false;
        }

        // A circular contig cannot grow, so the new read must start and end inside the current
        // span.
        if (isCircular()) {
            if (sequenceAlreadyInContig.start() + ContigDebugger.relativePosition(sequenceAlreadyInContig, sequenceToAdd, startOrderIsReversed, true, com.nordedex.geneious.common.a.a.c, results) < minStart) {
                return false;
            }
            if (sequenceAlreadyInContig.end() + ContigDebugger.relativePosition(sequenceAlreadyInContig, sequenceToAdd, startOrderIsReversed, false, com.nordedex.geneious.common.a.a.c, results) > maxEnd) {
                return false;
            }
        }

        // Test for compatibility between expected position of the pair mate and the sequence being added
        if (sequenceToAdd.mateIndex >= 0) {
            // A mate already in this contig must agree with the new placement. If the adjusted
            // mate distance points the same way as the mate's own offset, the placement is
            // rejected. It is also rejected when the span from the predicted position to the mate
            // is implausible.
            AssembledSequence other = context.reads[sequenceToAdd.mateIndex];
            if (other.contig == this) {
                int offset = ContigDebugger.relativePosition(sequenceAlreadyInContig, sequenceToAdd, startOrderIsReversed, true, com.nordedex.geneious.common.a.a.c, results);
                int positionOfOtherInThisContig = sequenceAlreadyInContig.positionInContig + offset;
                int otherOffset = other.mateOffset();
                int adjustedOtherOffset = sequenceToAdd.mateDistance;
                if (needToReverseComplement) {
                    adjustedOtherOffset = -adjustedOtherOffset;
                }
                if (otherOffset > 0) {
                    if (adjustedOtherOffset > 0) {
                        return false;
                    }
                    if (isAcceptableOffset(context, otherOffset, positionOfOtherInThisContig + sequenceToAdd.length() - other.start())) {
                        return false;
                    }
                } else {
                    if (adjustedOtherOffset < 0) {
                        return false;
                    }
                    if (isAcceptableOffset(context, -otherOffset, other.start() + other.length() - positionOfOtherInThisContig)) {
                        return false;
                    }
                }
            } else if (other.contig != null) {
                int absOffset = Math.abs(sequenceToAdd.mateDistance);
                if (other.distanceFromEnd() > absOffset * 3
                        && (other.distanceFromStart() > absOffset * 3)) {
                    return false;
                }
            }
        }

        // A check-only test on a linear contig is complete here: the gap sets built below are
        // needed only for circular overlap checks and for the real add.
        if (checkOnly && !isCircular()) {
            return true;
        }
        // Builds the new read's gap record from the existing read's gaps in the checked region,
        // both hit gap sets, the relative offset and the padding scanAlignment found in the new
        // read. paddingResult is non-null here, since the only case that left it null has
        // returned.
        com.nordedex.geneious.common.a.a consensusGapsForSequenceToAdd = gapsInCheckedRegion.c(
                bufferSize + 1,
                sequenceAlreadyInContig.length() - 1 - bufferSize)
                .a(firstReadHitGapsRelativeToSequence).d(firstReadHitGapsRelativeToSequence)
                .e(-relativePositionOfSequenceToAddWithoutGaps)
                .e(secondReadHitGapsRelativeToSequence)
                .c(bufferSize + 1, sequenceToAdd.length() - 1 - bufferSize)
                .b(secondReadHitGapsRelativeToSequence)
                .b(paddingResult.otherGaps);
        // Gaps to insert into the contig, placed from the start of the checked region and combined
        // with the contig-side padding from the end scans.
        com.nordedex.geneious.common.a.a newGapsForContig = firstReadHitGapsRelativeToSequence.a(gapsInCheckedRegion)
                .d(gapsInCheckedRegion)
                .e(startPositionOfSequenceInContigToAdd)
                .b(paddingResult.contigGaps);

        // On a circular contig, new gaps near the wrapped ends are refused before anything is
        // changed.
        if (hasOverlapGaps(newGapsForContig)) {
            return false;
        }
        // A circular check-only call returns only after the overlap test above.
        if (checkOnly) {
            return true;

        }

        // Insert the new gaps into the contig
        if (debug) {
            Logs.info("a sequenceAlreadyInContig.gapsInContig=" + sequenceAlreadyInContig.gapsInContig);
            Logs.info("a sequenceAlreadyInContig.positionInContig=" + sequenceAlreadyInContig.positionInContig);
        }

        if (debug) {
            Logs.info("b sequenceAlreadyInContig.gapsInContig=" + sequenceAlreadyInContig.gapsInContig);
            Logs.info("b sequenceAlreadyInContig.positionInContig=" + sequenceAlreadyInContig.positionInContig);
            ContigDebugger.dump(this, "before 1", context);

            Logs.info("paddedNewGapsForContig=" + newGapsForContig);
        }

        // Gaps go into the contig before the new read is placed, so the read itself is not shifted
        // by them. A null override lets applyGaps shift toward the end that the existing read is
        // nearer to.
        applyGaps(context, sequenceAlreadyInContig, newGapsForContig, null);

        if (debug) {
            ContigDebugger.dump(this, "before 1.5", context);
        }

        sequenceToAdd.reversed = needToReverseComplement;

        // Calculate the position of the sequence to add in the final contig
        int relativePositionOfSequenceToAddInFinalContig = ContigDebugger.relativePosition(sequenceAlreadyInContig, sequenceToAdd, startOrderIsReversed, true, com.nordedex.geneious.common.a.a.c, results);
        int newRelativePosition = relativePositionOfSequenceToAddInFinalContig;
        if (debug) {
            Logs.info("a newRelativePositionOfSequenceToAdd=" + newRelativePosition);
        }
        newRelativePosition += sequenceAlreadyInContig.gapsInContig.d(Integer.MIN_VALUE, bufferSize + Math.max(0, relativePositionOfSequenceToAddInFinalContig));
        if (debug) {
            Logs.info("b newRelativePositionOfSequenceToAdd=" + newRelativePosition);
        }
        newRelativePosition -= paddingResult.otherGaps.d(Integer.MIN_VALUE, Math.max(-relativePositionOfSequenceToAddInFinalContig, 0) + bufferSize);
        if (debug) {
            Logs.info("c newRelativePositionOfSequenceToAdd=" + newRelativePosition);
        }

        final int newPosition = sequenceAlreadyInContig.positionInContig + newRelativePosition;
        // The contig link is set before setGaps, and updateExtent runs after it, so start() and
        // end() reflect the new gaps before the bounds below use them.
        sequenceToAdd.positionInContig = newPosition;
        sequenceToAdd.contig = this;
        sequenceToAdd.setGaps(consensusGapsForSequenceToAdd, context);

        sequenceToAdd.updateExtent();

        // Add the sequence to this contig
        ContigUpdater.ensureSequenceCapacity(this, numSequences + 1);
        // Appends after the capacity check. The counter stays at -1 once resetAndRecompute has
        // disabled it.
        sequences[numSequences++] = sequenceToAdd;
        if (sequenceAdditions >= 0) {
            sequenceAdditions++;
        }
        minStart = Math.min(minStart, sequenceToAdd.start());
        maxEnd = Math.max(maxEnd, sequenceToAdd.end());

        ContigDebugger.checkBounds(
                this,
                context,
                sequenceAlreadyInContig,
                sequenceToAdd,
                minStart,
                maxEnd,
                startOrderIsReversed,
                true,
                results);

        // The span may have grown on either side, so the consensus array is resized before any
        // count or evaluation touches the new columns.
        ContigUpdater.ensureConsensusCapacity(this, context);

        if (debug) {
            ContigDebugger.dump(this, "before adjustConsensusForAddedSequence", context);
        }

        // Counts are added directly only if the arrays already exist. Otherwise initializeAtIndex
        // may allocate them now that the read count has grown, and then the read is already in the
        // array.
        if (initialized) {
            updateSequenceCounts(context, sequenceToAdd, true);
        }
        if (initialized && length() <= consensusLengthLimit) {
            ContigUpdater.checkConsensus(this, context);
        }
        initializeAtIndex(numSequences, context);
        // Only the new read's columns are re-evaluated. Whether the evaluation is forced comes
        // from ContigEvaluator.forceOnAdd.
        evaluateRange(context, sequenceToAdd.start(), sequenceToAdd.end(), ContigEvaluator.forceOnAdd, true, 1);

        if (debug) {
            ContigDebugger.dump(this, "after add and after consensus evaluated", context);
        }

        ContigUpdater.notifyChanged(this, context, sequenceToAdd.readIndex, true);

        return true;
    }

    /**
     * Applies only to circular contigs receiving at least one gap. The overlap is the number of
     * columns by which the span exceeds one period, plus 1. Example: minStart 0, maxEnd 599,
     * circularLength 550 give an overlap of 51, so new gaps within 51 columns of either end are
     * refused.
     */
    private boolean hasOverlapGaps(com.nordedex.geneious.common.a.a newGapsForThisContig) {
        if (isCircular() && newGapsForThisContig.c() > 0) {
            // Check overlaps
            int overlap = length() - circularLength + 1;
            if (newGapsForThisContig.j(0) <= minStart + overlap) {
                return true;
            }

            if (newGapsForThisContig.j(newGapsForThisContig.d() - 1) >= maxEnd - overlap) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the base counts of a sequence to the consensus counts, or removes them when {@code add} is false.
     *
     * @param context
     * @param sequence
     * @param add
     */
    private void updateSequenceCounts(AssemblyState context, AssembledSequence sequence, boolean add) {
        // The link must still point here, which is why removeSequence calls this before clearing
        // it.
        assert sequence.contig == this;

        if (!initialized) {
            throw new IllegalStateException();
        }

        // The loop covers the read's inclusive span, so gap columns inside the read are counted as
        // '-'.
        for (int i = sequence.start(); i <= sequence.end(); i++) {
            updateCountsAt(context, sequence, i, add);
        }
    }

    /**
     * Reads the base and writes the count at the same contig position.
     */
    public void updateCountsAt(AssemblyState context, AssembledSequence kept, int newPositionInContig, boolean add) {
        addBaseCounts(context, kept, newPositionInContig, newPositionInContig, add);
    }

    /**
     * The base comes from positionInContig, and the count is written at newPositionInContig.
     * Removal subtracts the same quality it was added with. A quality below 1 throws because the
     * counts must stay in step with the reads.
     */
    public void addBaseCounts(AssemblyState context, AssembledSequence kept, int positionInContig, int newPositionInContig, boolean add) {
        final byte base = kept.baseAt(context.blast.getResidues(kept.readIndex), positionInContig);
        int quality = context.computeScore(kept, positionInContig);
        if (quality < 1) {
            throw new IllegalStateException("quality=" + quality);
        }
        final int j = newPositionInContig - consensusOffset;
        if (!add) {
            quality = -quality;
        }

        // This checks the column's existing values before the change, so a negative count from an
        // earlier update is caught on the next touch.
        checkCounts(j);
        totalCounts[j] += quality;

        if (base == 'A') {
            aCounts[j] += quality;
        } else if (base == 'C') {
            cCounts[j] += quality;
        } else if (base == 'G') {
            gCounts[j] += quality;
        } else if (base == 'T') {
            tCounts[j] += quality;
        } else if (base == '-') {
            gapCounts[j] += quality;
        }

        // Marks the column so the evaluator will recompute its consensus.
        ContigEvaluator.markDirty(this, newPositionInContig);
    }

    /**
     * Arrays that are still null are skipped, so the check also works on an uninitialized contig.
     * The message prints '.' for each missing array.
     */
    void checkCounts(int j) {
        if ((totalCounts != null && totalCounts[j] < 0) || (aCounts != null && aCounts[j] < 0) || (cCounts != null && cCounts[j] < 0)
                || (gCounts != null && gCounts[j] < 0) || (tCounts != null && tCounts[j] < 0)
                || (gapCounts != null && gapCounts[j] < 0)) {
            throw new IllegalArgumentException("at index=" + j + " totalCount=" +
                    (totalCounts != null ? totalCounts[j] : ".") +
                    " aCount=" + (aCounts != null ? aCounts[j] : ".") +
                    " cCount=" + (cCounts != null ? cCounts[j] : ".") +
                    " gCount=" + (gCounts != null ? gCounts[j] : ".") +
                    " tCount=" + (tCounts != null ? tCounts[j] : ".") +
                    " gapCount=" + (gapCounts != null ? gapCounts[j] : ".") +
                    " in contig.numberOfSequences=" + numSequences + " circularLength=" + circularLength + " length=" + length());
        }
    }

    /**
     * Used by tryFillMissing to assign each read to the left part, the right part, or removal.
     */
    private enum NewLocation {
        Left,
        Right,
        Remove
    }

    /**
     * Inserts the given gaps into every read's placement, then moves consensus columns to open
     * matching gap columns. The side that moves depends on reverse: true shifts material to the
     * left of each gap further left, false shifts material to the right further right. By default
     * the shift goes toward the end that kept is nearer to. An empty gap set changes nothing.
     */
    private void applyGaps(AssemblyState context, AssembledSequence kept, com.nordedex.geneious.common.a.a gaps, Boolean reverseOverride) throws DocumentOperationException {
        if (gaps.c() > 0) {
            boolean reverse = kept.distanceFromStart() < kept.distanceFromEnd();
            if (reverseOverride != null) {
                reverse = reverseOverride;
            }

            int min = this.minStart;
            int max = this.maxEnd + 1;

            // On a circular contig the smallest margins to each end are noted before insertion.
            // After recomputeExtent without the circular stretch, the span is widened by those
            // margins so it keeps its overhang.
            int minCircularRight = Integer.MAX_VALUE;
            int minCircularLeft = Integer.MAX_VALUE;
            if (isCircular()) {
                for (int i = 0; i < numSequences; i++) {
                    minCircularRight = Math.min(minCircularRight, sequences[i].distanceFromEnd());
                    minCircularLeft = Math.min(minCircularLeft, sequences[i].distanceFromStart());
                }
            }

            for (int i = 0; i < numSequences; i++) {
                AssembledSequence sequence = sequences[i];
                sequence.insertGaps(gaps, reverse, context);
            }

            // Adjust the contig bounds
            if (isCircular()) {
                recomputeExtent(false);
                minStart -= minCircularLeft;
                maxEnd += minCircularRight;
            }

            if (reverse) {
                int numberOfGaps = gaps.d();

                // Used for inserted gaps
                int gapsRemaining = gaps.c();

                // Gaps are processed left to right, and each segment moves left by the gaps still
                // to place. Example: gaps of length 2 at 10 and 1 at 20 (3 in all): min..9 moves
                // left by 3 with gap columns 7..8, then 10..19 moves left by 1 with gap column 19.
                for (int i = 0; i < numberOfGaps; i++) {
                    final int nextPosition = gaps.j(i);
                    final int lengthOfGap = gaps.k(i);

                    // Shift the consensus before this gap to make room for the remaining gaps
                    ContigUpdater.shiftConsensusLeft(context, this, min, nextPosition - 1, gapsRemaining);
                    min = nextPosition;

                    int leftSideOfGapAfterInsertion = nextPosition - gapsRemaining;

                    updateBoundsAndCounts(context, leftSideOfGapAfterInsertion, leftSideOfGapAfterInsertion + lengthOfGap - 1);
                    gapsRemaining -= lengthOfGap;
                }
            } else {
                int numberOfGaps = gaps.d();

                int gapsRemaining = gaps.c();
                // Gaps are processed right to left, and each segment moves right by the gaps still
                // to place. For the same gaps: 20..maxEnd moves right by 3 with gap column 22,
                // then 10..19 moves right by 2 with gap columns 10..11.
                for (int i = numberOfGaps - 1; i >= 0; i--) {
                    final int posInPiecesToBeInserted = gaps.j(i);
                    final int lengthOfGap = gaps.k(i);

                    ContigUpdater.shiftConsensusRight(context, this, posInPiecesToBeInserted, max - 1, gapsRemaining);
                    gapsRemaining -= lengthOfGap;

                    final int positionOfLeftSideOfGapFromRemaining = posInPiecesToBeInserted + gapsRemaining;
                    max = posInPiecesToBeInserted;

                    updateBoundsAndCounts(context, positionOfLeftSideOfGapFromRemaining, positionOfLeftSideOfGapFromRemaining + lengthOfGap - 1);
                }
            }

            // Each inserted column also lengthens the period, and the check throws if the period
            // has outgrown the span.
            if (isCircular()) {
                circularLength += gaps.c();
                checkCircularLength();
            }
        }
    }

    /**
     * Throws when the period is longer than the span. A linear contig, with circularLength 0,
     * always passes.
     */
    private void checkCircularLength() {
        if (circularLength > 0 && circularLength > length()) {
            throw new IllegalStateException("circularLength=" + circularLength + " but length=" + length());
        }
    }

    /**
     * Writes '-' into the newly opened columns. Without counts that is all it does. With counts,
     * the letter counts are zeroed and gap and total counts get the summed score of reads that
     * span the whole new gap. Example: three spanning reads scoring 30, 40 and 20 give 90 in both.
     */
    private void updateBoundsAndCounts(AssemblyState context, int start, int end) {
        if (!initialized) {
            for (int i = start; i <= end; i++) {
                int j = i - consensusOffset;
                consensus[j] = '-';
            }
            return;
        }

        // Total score of the sequences spanning the inserted gap
        int numberOfSequencesAtGap = 0;
        for (int i = 0; i < numSequences; i++) {
            AssembledSequence kept = sequences[i];
            if (kept.start() <= start && kept.end() >= end) {
                numberOfSequencesAtGap += context.computeScore(kept, start);
            }
        }

        for (int i = start; i <= end; i++) {
            int j = i - consensusOffset;
            consensus[j] = '-';
            aCounts[j] = 0;
            cCounts[j] = 0;
            gCounts[j] = 0;
            tCounts[j] = 0;
            gapCounts[j] = numberOfSequencesAtGap;
            totalCounts[j] = numberOfSequencesAtGap;
        }
    }



    /**
     * Checks the parts of the sequence to add before and after the hit against this contig.
     *
     * @return true if either side conflicts with this contig
     */
    private boolean scanAlignment(
            final AssemblyState context,
            final int positionOfSequenceToAddInThisContig,
            final int lengthInThisContig,
            final byte[] consensusOfSequenceToAdd,
            final int startColumnInSequenceToAdd,
            final int lengthOfSequenceToAddBasis,
            final int positionOfSequenceInContigToAddMinusBuffer,
            final int distanceFromPositionOfSequenceInContigToAddToEndMinusBuffer,
            final boolean reverseComplement,
            PaddingResult paddingResult,
            int wordSize,
            final int buffer,
            NucleotideGraph graphToAddForConfidences,
            final int indexIntoGraphToAddString) {
        // The left side is checked when the new read starts before the hit region, or when a
        // buffer must be rechecked. i is the last read column before the hit: a relative position
        // of -5 gives 4, otherwise -1. With buffer 3, the walk then starts at column 2 and covers
        // 3 columns.
        if (positionOfSequenceInContigToAddMinusBuffer < 0 || buffer > 0) {
            int i = positionOfSequenceInContigToAddMinusBuffer < 0 ? -positionOfSequenceInContigToAddMinusBuffer - 1 : -1;
            if (!checkAlignmentBothEnds(
                    context,
                    positionOfSequenceToAddInThisContig - 1 + Math.max(positionOfSequenceInContigToAddMinusBuffer, 0),
                    null,
                    consensusOfSequenceToAdd,
                    graphToAddForConfidences,
                    indexIntoGraphToAddString,
                    null,
                    startColumnInSequenceToAdd,
                    positionOfSequenceInContigToAddMinusBuffer < 0 ? -positionOfSequenceInContigToAddMinusBuffer : 0,
                    lengthOfSequenceToAddBasis,
                    i,
                    positionOfSequenceToAddInThisContig - minStart + Math.max(positionOfSequenceInContigToAddMinusBuffer, 0),
                    reverseComplement,
                    -1,
                    paddingResult,
                    wordSize,
                    buffer
            )) {
                return true;
            }
        }

        if (distanceFromPositionOfSequenceInContigToAddToEndMinusBuffer > 0 || buffer > 0) {
            // The right side starts at the read's first column after the hit. For a 100-column
            // read with 20 columns after the hit, that is column 80, and 20 columns are checked. j
            // is the last contig column of the checked region, and the contig limit runs from
            // there to maxEnd plus any overhang.
            int i = distanceFromPositionOfSequenceInContigToAddToEndMinusBuffer > 0 ? lengthOfSequenceToAddBasis - distanceFromPositionOfSequenceInContigToAddToEndMinusBuffer : lengthOfSequenceToAddBasis;
            int maxToCheckInSequenceToAdd = distanceFromPositionOfSequenceInContigToAddToEndMinusBuffer > 0 ? distanceFromPositionOfSequenceInContigToAddToEndMinusBuffer : 0;
            int j = positionOfSequenceToAddInThisContig + lengthInThisContig - 1;

            int maxToCheckInThisContig = maxEnd - j + Math.max(-distanceFromPositionOfSequenceInContigToAddToEndMinusBuffer, 0);
            if (!checkAlignmentBothEnds(
                    context,
                    j + 1 - Math.max(-distanceFromPositionOfSequenceInContigToAddToEndMinusBuffer, 0),
                    null,
                    consensusOfSequenceToAdd,
                    graphToAddForConfidences,
                    indexIntoGraphToAddString,
                    null,
                    startColumnInSequenceToAdd,
                    maxToCheckInSequenceToAdd,
                    lengthOfSequenceToAddBasis,
                    i,
                    maxToCheckInThisContig,
                    reverseComplement,
                    1,
                    paddingResult,
                    wordSize,
                    buffer)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Without useSecondary every mismatch costs 1. Otherwise cost grows with the lower quality,
     * scaled down by 30 when filterEnabled, capped at 6 and mapped to 1, 2, 4, 6, 8 or 12.
     * Example: qualities 120 and 600 with the filter give min 4 and max 20, so cost 6 unless 4
     * exceeds context.threshold. A lower quality above threshold and above a tenth of the higher
     * one costs 10000.
     */
    private static int mismatchCost(AssemblyState context, int q1, int q2) {
        if (!context.useSecondary) {
            return 1;
        }
        int min = Math.min(q1, q2);
        int max = Math.max(q1, q2);
        if (context.filterEnabled) {
            min /= 30;
            max /= 30;
        }
        if (min > context.threshold
                && min > max / 10) {
            return 10000;
        } else if (min <= 1) {
            min = 1;
        } else if (min > 6) {
            min = 6;
        }
        switch (min) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 6;
            case 5:
                return 8;
            case 6:
                return 12;

        }
        throw new IllegalStateException();
    }

    /**
     * Walks from the given positions in one direction, comparing the consensus of this contig with the sequence to add
     * and shifting over gap runs where that gives a better match.
     *
     * @param context
     * @param positionToCheckFromInThisContig               inclusive
     * @param aln
     * @param startColumnInSequenceToAdd
     * @param maxToCheckInSequenceToAdd                     exclusive
     * @param lengthOfSequenceToAdd
     * @param positionToCheckFromInSequenceToAdd
     * @param maxToCheckInThisContig                        exclusive
     * @param reverseContigToAdd
     * @param direction                                     1 if checking to the right, and -1 if checking to the left.
     * @return false if there are too many mismatches or indels
     */
    private boolean checkAlignmentBothEnds(
            AssemblyState context,
            int positionToCheckFromInThisContig,
            ImmutableSequence aln,
            byte[] consensusForSequenceToAdd,
            NucleotideGraph graph,
            int indexIntoGraphToAddString,
            int[] relevantQuals,
            int startColumnInSequenceToAdd,
            int maxToCheckInSequenceToAdd,
            int lengthOfSequenceToAdd,
            int positionToCheckFromInSequenceToAdd,
            int maxToCheckInThisContig,
            boolean reverseContigToAdd,
            int direction,
            PaddingResult paddingResult,
            int wordSize,
            int buffer) {
        // wordSize sets how many offsets the short-gap search below tries: 5 or more gets 7 added,
        // 1 to 4 gets 1 added. For example, 11 becomes 18.
        if (wordSize >= 5) {
            wordSize = wordSize + 7;
        } else if (wordSize > 0) {
            wordSize = wordSize + 1;
        }

        // The buffer backs both start points into the hit by buffer columns and extends both
        // limits by the same amount, so the edge of the hit is checked again.
        final int minPositionInSequenceToAdd = positionToCheckFromInSequenceToAdd - direction * buffer;
        final int paddedMaxToCheckInSequenceToAdd = maxToCheckInSequenceToAdd + buffer;
        final int minPositionInThisContig = positionToCheckFromInThisContig - direction * buffer;
        final int paddedMaxToCheckInThisContig = maxToCheckInThisContig + buffer;

        assert (aln != null) || (consensusForSequenceToAdd != null);
        assert (aln == null) || (consensusForSequenceToAdd == null);

        // Negative limits mean the caller's positions are inconsistent, so the method throws
        // instead of walking backwards.
        if (paddedMaxToCheckInSequenceToAdd < 0) {
            throw new IllegalStateException("maxToCheckInSequenceToAdd=" + paddedMaxToCheckInSequenceToAdd);
        }
        if (paddedMaxToCheckInThisContig < 0) {
            throw new IllegalStateException("maxToCheckInThisContig=" + paddedMaxToCheckInThisContig);
        }

        // When either side has no columns there is nothing to compare, and the method accepts.
        if (paddedMaxToCheckInSequenceToAdd > 0 && paddedMaxToCheckInThisContig > 0) {
            int numberOfMismatches = 0;
            int numberOfIndels = 0;
            int numberOfGoodMismatches = 0;

            int endOfCheck = Math.min(paddedMaxToCheckInSequenceToAdd, paddedMaxToCheckInThisContig);

            // Mismatch-cost and indel budgets come from the context, sized by the shorter side.
            final int maxCost = context.maxMismatchCost(endOfCheck);
            final int maxIndels = context.maxIndels(endOfCheck);

            int ip1 = 0;
            int ip2 = 0;
            int contigStep = direction;
            int startInSequence = minPositionInSequenceToAdd;
            int sequenceStep;
            // A reverse-complemented read is walked from its mirrored position in the opposite
            // direction, so column k of a read of length L starts at L - 1 - k.
            if (reverseContigToAdd) {
                startInSequence = lengthOfSequenceToAdd - 1 - startInSequence;
                sequenceStep = -direction;
            } else {
                sequenceStep = direction;
            }

            com.nordedex.geneious.common.a.a.a_2 contigGapBuilder = null;
            com.nordedex.geneious.common.a.a.a_2 sequenceGapBuilder = null;
            // sequenceOffset and contigOffset turn the walk counters into array indices:
            // startColumnInSequenceToAdd shifts into the read array, and consensusOffset converts
            // into the consensus array.
            int sequenceOffset = startInSequence + startColumnInSequenceToAdd;
            int contigOffset = minPositionInThisContig - consensusOffset;
            // ip1 and ip2 count columns consumed on the contig and read sides. They advance
            // separately when a shift skips columns, and the walk stops when either side reaches
            // its limit.
            while (ip1 < paddedMaxToCheckInThisContig && ip2 < paddedMaxToCheckInSequenceToAdd) {
                final int p1 = contigOffset + ip1 * contigStep;
                final int p2 = sequenceOffset + ip2 * sequenceStep;

                final boolean sameBase = ContigUpdater.basesMatch(this, aln, consensusForSequenceToAdd, p1, p2, reverseContigToAdd);

                boolean shifted = false;
                boolean gapRunSkipped = false;
                if (!sameBase) {
                    // Gap runs and shifts are tried only while the indel budget remains.
                    if (numberOfIndels < maxIndels) {
                        int gapInSequence = ContigDebugger.gapLength(aln, consensusForSequenceToAdd, p2, sequenceStep, paddedMaxToCheckInSequenceToAdd - ip2);
                        int gapInContig = ContigDebugger.gapLength(null, consensus, p1, contigStep, paddedMaxToCheckInThisContig - ip1);
                        if (gapInSequence > 0) {
                            // Skip the gap run in the sequence to add if that matches at least as well
                            int lengthToCheck = Math.min(paddedMaxToCheckInSequenceToAdd - ip2 - gapInSequence, paddedMaxToCheckInThisContig - ip1);
                            // Skips the read's gap run if the columns after it match at least as
                            // well as the columns at the current position. A gap is then recorded
                            // in the contig at the current column, one column further right when
                            // walking left.
                            if (ContigUpdater.countMatches(this, aln, consensusForSequenceToAdd,
                                    contigOffset + ip1 * contigStep, sequenceOffset + (ip2 + gapInSequence) * sequenceStep,
                                    reverseContigToAdd, sequenceStep, contigStep, 5, lengthToCheck, true)
                                    >= ContigUpdater.countMatches(this, aln, consensusForSequenceToAdd,
                                    contigOffset + ip1 * contigStep, sequenceOffset + ip2 * sequenceStep,
                                    reverseContigToAdd, sequenceStep, contigStep, 5, lengthToCheck, true)) {
                                if (paddingResult != null) {
                                    if (contigGapBuilder == null) {
                                        contigGapBuilder = new com.nordedex.geneious.common.a.a.a_2();
                                    }
                                    contigGapBuilder.a(minPositionInThisContig + direction * ip1 + (direction < 0 ? 1 : 0), gapInSequence);
                                }
                                ip2 += gapInSequence;
                                shifted = true;
                                gapRunSkipped = true;
                            }
                        } else if (gapInContig > 0) {
                            // Skip the gap run in this contig if that matches at least as well
                            int lengthToCheck = Math.min(paddedMaxToCheckInSequenceToAdd - ip2, paddedMaxToCheckInThisContig - ip1 - gapInContig);
                            // Mirror case: skips the contig's gap run if that matches at least as
                            // well, and records a gap in the read at the current read column.
                            if (ContigUpdater.countMatches(this, aln, consensusForSequenceToAdd,
                                    contigOffset + (ip1 + gapInContig) * contigStep, sequenceOffset + ip2 * sequenceStep,
                                    reverseContigToAdd, sequenceStep, contigStep, 5, lengthToCheck, true)
                                    >= ContigUpdater.countMatches(this, aln, consensusForSequenceToAdd,
                                    contigOffset + ip1 * contigStep, sequenceOffset + ip2 * sequenceStep,
                                    reverseContigToAdd, sequenceStep, contigStep, 5, lengthToCheck, true)) {
                                if (paddingResult != null) {
                                    if (sequenceGapBuilder == null) {
                                        sequenceGapBuilder = new com.nordedex.geneious.common.a.a.a_2();
                                    }
                                    sequenceGapBuilder.a(minPositionInSequenceToAdd + direction * ip2 + (direction < 0 ? 1 : 0), gapInContig);
                                }
                                ip1 += gapInContig;
                                shifted = true;
                                gapRunSkipped = true;
                            }
                        }

                        if (!shifted) {
                            // Searches for a better offset only when fewer than minimumHits - 1 of
                            // the next few columns (at most 6) match.
                            int remaining = Math.min(paddedMaxToCheckInThisContig - ip1, paddedMaxToCheckInSequenceToAdd - ip2);
                            int minimumHits = Math.min(4, remaining);
                            int lengthToCheck = Math.min(6, remaining);

                            if (ContigUpdater.countMatches(this, aln, consensusForSequenceToAdd,
                                    contigOffset + ip1 * contigStep, sequenceOffset + ip2 * sequenceStep,
                                    reverseContigToAdd, sequenceStep, contigStep, minimumHits, lengthToCheck, false) < minimumHits - 1) {
                                int numHits = ContigUpdater.countMatches(this, aln, consensusForSequenceToAdd,
                                        contigOffset + ip1 * contigStep, sequenceOffset + ip2 * sequenceStep,
                                        reverseContigToAdd, sequenceStep, contigStep, minimumHits, lengthToCheck, true);
                                // Try inserting a short gap on either side
                                for (int j = 1; j <= wordSize; j++) {
                                    // The required run is j + 3 for j below 3 and j + 4 from 3 on,
                                    // so j = 1 needs 4 matches and j = 3 needs 7. A shift is tried
                                    // only when it promises more matches than the current
                                    // alignment.
                                    int runLength = j + (j >= 3 ? 4 : 3);

                                    if (runLength > numHits + 1) {
                                        if (ip2 + runLength - 1 < paddedMaxToCheckInSequenceToAdd
                                                && ip1 + j + runLength - 1 < paddedMaxToCheckInThisContig
                                                && ContigUpdater.countMatches(this, aln, consensusForSequenceToAdd,
                                                contigOffset + (ip1 + j) * contigStep, p2,
                                                reverseContigToAdd, sequenceStep, contigStep, runLength,
                                                Math.min(paddedMaxToCheckInSequenceToAdd - ip2, paddedMaxToCheckInThisContig - ip1 - j), true) >= runLength) {
                                            if (paddingResult != null) {
                                                if (sequenceGapBuilder == null) {
                                                    sequenceGapBuilder = new com.nordedex.geneious.common.a.a.a_2();
                                                }
                                                sequenceGapBuilder.a(minPositionInSequenceToAdd + direction * ip2 + (direction < 0 ? 1 : 0), j);
                                            }
                                            ip1 += j;
                                            shifted = true;
                                            break;
                                        }
                                        // The second try skips j read columns instead, recording a
                                        // j-column gap in the contig.
                                        if (ip1 + runLength - 1 < paddedMaxToCheckInThisContig
                                                && ip2 + j + runLength - 1 < paddedMaxToCheckInSequenceToAdd
                                                && ContigUpdater.countMatches(this, aln, consensusForSequenceToAdd,
                                                p1, sequenceOffset + (ip2 + j) * sequenceStep,
                                                reverseContigToAdd, sequenceStep, contigStep, runLength,
                                                Math.min(paddedMaxToCheckInSequenceToAdd - ip2 - j, paddedMaxToCheckInThisContig - ip1), true) >= runLength) {
                                            if (paddingResult != null) {
                                                if (contigGapBuilder == null) {
                                                    contigGapBuilder = new com.nordedex.geneious.common.a.a.a_2();
                                                }
                                                contigGapBuilder.a(minPositionInThisContig + direction * ip1 + (direction < 0 ? 1 : 0), j);
                                            }
                                            ip2 += j;
                                            shifted = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Skipping a gap run costs nothing. A j-column shift still charges this
                    // mismatch and also counts as one indel.
                    if (!gapRunSkipped) {
                        if (relevantQuals == null && graph == null) {
                            numberOfMismatches++;
                        } else {
                            char contigBase = (char) consensus[p1];
                            char sequenceBase = (char) consensusForSequenceToAdd[p2];
                            // With gapRunScoring on, a gap opposite a base in a run of at least
                            // two equal bases counts as 1, because such gaps are ambiguous in
                            // homopolymers.
                            boolean gapExtension = context.gapRunScoring
                                    && (sequenceBase == '-' && consensusRunLength(p1) >= 2
                                    || contigBase == '-' && countSameBaseRun(consensusForSequenceToAdd, 0, consensusForSequenceToAdd.length - 1, p2) >= 2);

                            // The contig side's quality is its total count. The other side's comes
                            // from relevantQuals when a contig is joined, or from the graph,
                            // offset by indexIntoGraphToAddString, when a read is added.
                            int q1 = totalCounts[p1];
                            int q2 = relevantQuals != null ? relevantQuals[p2] : graph.getSequenceQuality(p2 + indexIntoGraphToAddString);
                            if (Math.min(q1, q2) >= 30) {
                                numberOfGoodMismatches++;
                            }
                            numberOfMismatches += gapExtension ? 1 : mismatchCost(context, q1, q2);
                        }

                        if (shifted) {
                            numberOfIndels++;
                        }
                        if (numberOfMismatches > maxCost || numberOfIndels > maxIndels) {
                            return false;
                        }
                        // Under the flag, three mismatches scored 30 or more on both sides reject
                        // the read, but only with read qualities and useSecondary.
                        if (FastDeNovoAssembly.rejectGoodMismatches && numberOfGoodMismatches >= 3 && graph != null && context.useSecondary) {
                            return false;
                        }
                    }
                }

                // A shift has already advanced the counters, so the plain step happens only when
                // none was made.
                if (!shifted) {
                    ip1++;
                    ip2++;
                }
            }

            // Padding is recorded only when the whole walk succeeds, so a rejected alignment
            // leaves paddingResult as it was.
            if (paddingResult != null) {
                if (sequenceGapBuilder != null) {
                    paddingResult.otherGaps = paddingResult.otherGaps.b(sequenceGapBuilder.a());
                }
                if (contigGapBuilder != null) {
                    paddingResult.contigGaps = paddingResult.contigGaps.b(contigGapBuilder.a());
                }
            }
            return true;
        }

        return true;
    }

    /**
     * Merges the contig toAdd into this contig at the given position relative to the start of this contig.
     *
     * @param context
     * @param toAdd
     * @return
     */
    public boolean mergeContig(
            AssemblyState context,
            FastDeNovoAssemblyContig toAdd,
            int positionOfToAddRelativeToThisContig,
            boolean reverse) throws DocumentOperationException {

        // Merging a contig into itself would duplicate its reads.
        if (toAdd == this) {
            throw new IllegalStateException();
        }

        // Half the smaller read count becomes the removal budget for tryAddSequence after the
        // merge. For example, 10 and 4 reads give 2.
        int smallerSequenceCount = Math.min(numSequences, toAdd.numSequences);

        boolean validate = false;
        if (!isCircular() && !toAdd.isCircular()) {
            // toAdd is reverse-complemented in place before its positions are read.
            if (reverse) {
                ContigDebugger.reverseComplement(toAdd, context);
            }
            // toAdd needs counts whenever this contig has them, because updateBoundsAfterMerge
            // merges the counts over the overlap.
            if (initialized && !toAdd.initialized) {
                toAdd.initialize(context);
            }
            ContigUpdater.ensureSequenceCapacity(this, this.numSequences + toAdd.numSequences);

            int minPositionMergedIntoThisContig = Integer.MAX_VALUE;
            int maxPositionMergedIntoThisContig = Integer.MIN_VALUE;

            if (validate) {
                ContigDebugger.dump(this, "before merge this", context);
                ContigDebugger.dump(toAdd, "before merge toAdd", context);
                GeneralUtilities.println("relativePosition=" + positionOfToAddRelativeToThisContig + " rev=" + reverse);
            }
            // Add all the sequences, one at a time. Adjusting the position as we go.
            for (int i = 0; i < toAdd.numSequences; i++) {
                AssembledSequence toMerge = toAdd.sequences[i];
                // The position is the read's offset from toAdd's start, shifted to this contig.
                // With minStart 100, an offset of 50 and a read 20 columns into toAdd, it lands at
                // 170.
                int finalPositionOfMergedSequenceWithoutGaps = toMerge.distanceFromStart() + minStart + positionOfToAddRelativeToThisContig;

                toMerge.contig = this;

                sequences[numSequences++] = toMerge;
                if (sequenceAdditions >= 0) {
                    sequenceAdditions++;
                }
                toMerge.positionInContig = finalPositionOfMergedSequenceWithoutGaps;

                minPositionMergedIntoThisContig = Math.min(minPositionMergedIntoThisContig, toMerge.start());
                maxPositionMergedIntoThisContig = Math.max(maxPositionMergedIntoThisContig, toMerge.end());
            }

            updateBoundsAfterMerge(context, toAdd, false, validate, minPositionMergedIntoThisContig, maxPositionMergedIntoThisContig);
            if (FastDeNovoAssembly.retryAfterMerge) {
                tryAddSequence(context, smallerSequenceCount / 2, 0, true, false, false);
            }
        } else {
            // Circular contigs on either side are refused by throwing.
            throw new IllegalStateException();
        }

        return true;
    }

    /**
     * Looks for a spot where many reads lack a mate that should lie inside the contig, and splits
     * the contig there. Reads on the side chosen for the new contig move to a new contig, reads
     * that straddle the spot are removed and reset, and the rest stay. Returns true only when
     * something was removed.
     */
    public boolean tryFillMissing(AssemblyState context) throws DocumentOperationException {
        if (!context.checkMissingPairs) {
            return false;
        }
        if (!context.hasMinScore()) {
            return false;
        }
        // Bins are 50 columns wide. Each counted read adds 3 to its own bin and 1 to each
        // neighbour, 5 in total, because the j = 0 round increments the same bin twice.
        int binSize = 50;
        int bin2Increment = 2;
        int numberOfBins = (length() + binSize - 1) / binSize;
        int[] bins = new int[numberOfBins];
        int differingPairs = 0;
        int totalPairs = 0;

        // Count, per bin, the reads whose mate is missing from this contig although it should fit inside it
        for (int i = 0; i < numSequences; i++) {
            AssembledSequence kept = sequences[i];
            // Uses the read's midpoint. A read spanning 120..219 in a contig starting at 0 falls
            // in bin 3.
            int bin = ((kept.end() + kept.start()) / 2 - minStart) / binSize;
            if (kept.mateIndex >= 0) {
                boolean sameBin = context.reads[kept.mateIndex].contig == this;
                totalPairs++;
                if (!sameBin) {
                    // A read counts only if it lies more than twice its mate distance from the end
                    // its mate points to, so the mate should have been placed inside this contig.
                    int threshold = Math.abs(kept.mateDistance) * 2;
                    boolean farFromEdge = false;
                    if ((kept.mateOffset() > 0)) {
                        if (kept.distanceFromEnd() > threshold) farFromEdge = true;
                    }
                    if (kept.mateOffset() < 0) {
                        if (kept.distanceFromStart() > threshold) farFromEdge = true;
                    }
                    if (farFromEdge) {
                        if (bin < 3) {
                            int stop = 0;
                        }

                        bins[bin]++;
                        for (int j = 0; j < bin2Increment; j++) {
                            if (bin - j >= 0) {
                                bins[bin - j]++;
                            }
                            if (bin + j < numberOfBins) {
                                bins[bin + j]++;
                            }
                        }
                        differingPairs++;
                    }
                }
            }
        }

        // median is the bin value expected if every increment landed in range: differing pairs
        // times 5 divided by the bin count.
        int max = 0;
        int maxIndex = -1;
        int median = (differingPairs * (1 + bin2Increment * 2) / numberOfBins);
        for (int i = 0; i < numberOfBins; i++) {
            if (bins[i] > max) {
                max = bins[i];
                maxIndex = i;
            }
        }
        // The new contig takes the side where the peak lies: with 10 bins and the peak in bin 6,
        // the right side.
        NewLocation newLocation = maxIndex >= numberOfBins / 2 ? NewLocation.Right : NewLocation.Left;

        List<AssembledSequence> toRemove = new ArrayList<AssembledSequence>();
        // A split requires a peak at least twice that average and at least 6.
        if (maxIndex >= 0 && max >= median * 2 && max >= 6) {
            GeneralUtilities.println("found missing");

            AdditionBatch batch = null;
            // Holds the choice made for a pair until its mate is reached, so the mate follows.
            // Each entry is consumed once, and any left over at the end throws.
            Map<Integer, NewLocation> newLocations = new HashMap<Integer, NewLocation>();
            for (int i = 0; i < numSequences; i++) {
                AssembledSequence kept = sequences[i];
                int bin = ((kept.end() + kept.start()) / 2 - minStart) / binSize;

                NewLocation location = newLocations.get(kept.readIndex);
                if (location != null) {
                    newLocations.remove(kept.readIndex);
                } else if (kept.mateIndex >= 0) {
                    AssembledSequence other = context.reads[kept.mateIndex];
                    boolean sameCluster = other.contig == this;
                    int otherBin;
                    if (sameCluster) {
                        // A placed mate uses its midpoint. An unplaced mate's midpoint is
                        // predicted from the read's position, its mateOffset and half the mate's
                        // length.
                        otherBin = ((other.end() + other.start()) / 2);
                    } else {
                        int offset = kept.mateOffset();
                        if (offset > 0) {
                            otherBin = kept.end() - kept.length() + offset - (other.length() / 2);
                        } else {
                            otherBin = kept.start() + kept.length() + offset + (other.length() / 2);
                        }
                    }
                    otherBin = (otherBin - minStart) / binSize;

                    // Left and right mean more than bin2Increment (2) bins from the peak.
                    boolean toTheLeft = bin < maxIndex - bin2Increment;
                    boolean otherIsAlsoToTheLeft = otherBin < maxIndex - bin2Increment;
                    boolean toTheRight = bin > maxIndex + bin2Increment;
                    boolean otherIsAlsoToTheRight = otherBin > maxIndex + bin2Increment;
                    // Pairs entirely on one side go there, and pairs split across the peak are
                    // removed. A pair with one member near the peak follows the other. Pairs
                    // wholly near the peak go by their average bin, and an average exactly at the
                    // peak means removal.
                    if (otherIsAlsoToTheLeft && toTheLeft) {
                        location = NewLocation.Left;
                    } else if (otherIsAlsoToTheRight && toTheRight) {
                        location = NewLocation.Right;
                    } else if ((otherIsAlsoToTheLeft && toTheRight) || (otherIsAlsoToTheRight && toTheLeft)) {
                        location = NewLocation.Remove;
                    } else if (toTheLeft || otherIsAlsoToTheLeft) {
                        location = NewLocation.Left;
                    } else if (toTheRight || otherIsAlsoToTheRight) {
                        location = NewLocation.Right;
                    } else {
                        int averageBin = (bin + otherBin) / 2;
                        if (averageBin < maxIndex) {
                            location = NewLocation.Left;
                        } else if (averageBin > maxIndex) {
                            location = NewLocation.Right;
                        } else {
                            location = NewLocation.Remove;
                        }
                    }

                    if (sameCluster) {
                        newLocations.put(other.readIndex, location);
                    }
                } else if (bin > maxIndex) {
                    location = NewLocation.Right;
                } else if (bin < maxIndex) {
                    location = NewLocation.Left;
                } else {
                    location = NewLocation.Remove;
                }

                if (location == newLocation) {
                    toRemove.add(kept);

                    if (batch == null) {
                        batch = new AdditionBatch(context);
                    }
                    // Reads bound for the new contig are removed without reset() so they keep
                    // their placement.
                    batch.addSequenceOrReverse(kept, i, false);
                } else if (location == NewLocation.Remove) {
                    if (batch == null) {
                        batch = new AdditionBatch(context);
                    }
                    batch.addSequence(kept, i);
                }
            }

            if (!newLocations.isEmpty()) {
                throw new IllegalStateException();
            }

            // A single read is not made into a contig; it is reset instead.
            if (toRemove.size() == 1) {
                toRemove.get(0).reset();
            }

            if (batch == null) {
                return false;
            }
            applyBatch(context, batch);

            // The moved reads form a new contig and removedSequences is reduced by their number,
            // since they are not lost. Both contigs are then checked for consistency.
            if (toRemove.size() > 1) {
                context.addContigFromReads(toRemove);
                context.statistics.addContigs(1, false);
                context.statistics.removedSequences -= toRemove.size();
                if (numSequences == 0) {
                    throw new IllegalStateException();
                }
                ContigDebugger.verify(this);
                ContigDebugger.verify(context.contigs.get(context.contigs.size() - 1));
            }
            return true;
        }

        return false;
    }

    /**
     * Runs only with the flag on, useSecondary set and coverageCount at least threshold * 30, and
     * it initializes the counts first.
     */
    private void resolveVariants(AssemblyState context) throws DocumentOperationException {
        if (!FastDeNovoAssembly.resolveVariantsEnabled) {
            return;
        }

        if (!context.useSecondary) {
            return;
        }

        int minCount = context.threshold * 30;
        if (coverageCount < minCount) {
            return;
        }

        initialize(context);

        for (int i = minStart; i <= maxEnd; i++) {
            int j = i - consensusOffset;
            boolean hasA = aCounts[j] >= minCount;
            boolean hasC = cCounts[j] >= minCount;
            boolean hasG = gCounts[j] >= minCount;
            boolean hasT = tCounts[j] >= minCount;

            // first is the earliest of A, C, G, T, in that order, reaching minCount in the column.
            // second is the latest other one. With A, G and T all present, first is A and second
            // is T. Columns with fewer than two such bases are skipped.
            int first = 0;
            int second = 0;
            if (hasA) {
                first = 'A';
            }
            if (hasC) {
                if (first == 0) {
                    first = 'C';
                } else {
                    second = 'C';
                }
            }

            if (hasG) {
                if (first == 0) {
                    first = 'G';
                } else {
                    second = 'G';
                }
            }

            if (hasT) {
                if (first == 0) {
                    first = 'T';
                } else {
                    second = 'T';
                }
            }

            if (second == 0) {
                continue;
            }

            int diffFirst = averageDistance(context, i, (char) first, true) - averageDistance(context, i, (char) first, false);
            int diffSecond = averageDistance(context, i, (char) second, true) - averageDistance(context, i, (char) second, false);

            if (diffFirst > diffSecond) {
                return;

            }
            return;
        }
    }


    /**
     * Averages, over reads covering position with base c2, the distance from position to the far
     * end of the read or of its mate, whichever reaches further. Example towards the end: reads
     * whose pair spans end at 300 and 340, at position 200, give (100 + 140) / 2 = 120.
     */
    private int averageDistance(AssemblyState context, int position, char c2, boolean towardsEnd) {
        long sum = 0;
        int num = 0;
        for (int j = 0; j < numSequences; j++) {
            AssembledSequence kept = sequences[j];
            if (kept.start() <= position && kept.end() >= position) {
                char base = (char) kept.baseAt(context.blast.getResidues(kept.readIndex), position);
                if (base == c2) {
                    num++;
                    AssembledSequence other = kept.mateIndex >= 0 ? context.reads[kept.mateIndex] : null;
                    int length;
                    if (towardsEnd) {
                        length = other != null ? Math.max(kept.end(), other.end()) : kept.end();
                        length -= position;
                    } else {
                        length = other != null ? Math.min(kept.start(), other.start()) : kept.start();
                        length = position - length;
                    }
                    sum += length;
                }
            }
        }

        return (int) (sum / num);
    }

    /**
     * Joins toAdd into this contig through a hit between two of their reads. When toAdd is this
     * contig, it closes the contig into a circle. Both sides of the hit are compared, then gap
     * shifts and the hit region are checked, then mate placements are tested. Without checkOnly,
     * gaps are applied to both contigs, toAdd's reads are moved in and toAdd is removed from the
     * context. Every false return before the first gap insertion leaves both contigs unchanged.
     */
    public boolean tryJoinContig(
            AssemblyState context,
            FastDeNovoAssemblyContig toAdd,
            AssembledSequence sequenceAlreadyInContig,
            AssembledSequence sequenceInContigToAdd,
            boolean alignedHitsAreInSameOrder,
            boolean checkOnly,
            ContigBlastResult results) throws DocumentOperationException {

        // A circular contig to add is refused outright.
        if (toAdd.isCircular()) {
            return false;
        }

        int smallerSequenceCount = Math.min(numSequences, toAdd.numSequences);

        if (collisionCheckingMethod == CollisionCheckingMethod.None && checkOnly) {
            return true;
        }

        // Set up variables from parameters including the other sequence
        com.nordedex.geneious.common.a.a firstReadHitGapsRelativeToContig1;
        com.nordedex.geneious.common.a.a secondReadHitGapsRelativeToContig2;

        if (ContigDebugger.hitGapsNeedReversing(sequenceAlreadyInContig, sequenceInContigToAdd, alignedHitsAreInSameOrder, results)) {
            if (alignedHitsAreInSameOrder) {
                firstReadHitGapsRelativeToContig1 = results.firstGaps.d(sequenceAlreadyInContig.length());
                secondReadHitGapsRelativeToContig2 = results.secondGaps.d(sequenceInContigToAdd.length());
            } else {
                firstReadHitGapsRelativeToContig1 = results.secondGaps.d(sequenceAlreadyInContig.length());
                secondReadHitGapsRelativeToContig2 = results.firstGaps.d(sequenceInContigToAdd.length());
            }
        } else {
            if (alignedHitsAreInSameOrder) {
                firstReadHitGapsRelativeToContig1 = results.firstGaps;
                secondReadHitGapsRelativeToContig2 = results.secondGaps;
            } else {
                firstReadHitGapsRelativeToContig1 = results.secondGaps;
                secondReadHitGapsRelativeToContig2 = results.firstGaps;
            }
        }

        // For booleans the chained != is an exclusive or, so rev is true when an odd number of the
        // hit and the two reads are reversed. Joining a contig to itself in reverse is refused.
        boolean rev = results.reversed != sequenceAlreadyInContig.reversed != sequenceInContigToAdd.reversed;
        boolean sameContig = toAdd == this;
        if (rev && sameContig) {
            return false;
        }

        // Padding is skipped only for a check-only join of two linear, distinct contigs, the one
        // case that returns before it is read.
        PaddingResult paddingResult = checkOnly && !isCircular() && !sameContig ? null : new PaddingResult();

        int relativePositionOfSequenceInContigToAddGapAdjusted = ContigDebugger.relativePosition(sequenceAlreadyInContig, sequenceInContigToAdd, alignedHitsAreInSameOrder, true, sequenceAlreadyInContig.gapsInContig, results);
        int relativePositionWithoutGaps = ContigDebugger.relativePosition(sequenceAlreadyInContig, sequenceInContigToAdd, alignedHitsAreInSameOrder, true, com.nordedex.geneious.common.a.a.c, results);
        int startInThisContig = ContigDebugger.startInContig(sequenceAlreadyInContig, sequenceInContigToAdd, alignedHitsAreInSameOrder, results);
        int endInThisContig = ContigDebugger.endInContig(sequenceAlreadyInContig, sequenceInContigToAdd, alignedHitsAreInSameOrder, results);
        int startInContigToAdd = ContigDebugger.startInContig(sequenceInContigToAdd, sequenceAlreadyInContig, !alignedHitsAreInSameOrder, results) - toAdd.minStart;
        int endInContigToAdd = ContigDebugger.endInContig(sequenceInContigToAdd, sequenceAlreadyInContig, !alignedHitsAreInSameOrder, results) - toAdd.minStart;
        // These are the overhangs outside the hit on each side of each contig. For a reversed
        // join, toAdd's two ends swap. leftExtension and rightExtension are the differences
        // between the two contigs' overhangs, and they feed wouldOverlapOther.
        int thisStart = startInThisContig - minStart;
        int otherStart = startInContigToAdd - toAdd.minStart;
        int thisEnd = maxEnd - endInThisContig;
        int otherEnd = toAdd.maxEnd - endInContigToAdd;
        if (rev) {
            int swap = otherStart;
            otherStart = otherEnd;
            otherEnd = swap;
        }
        int leftExtension = otherStart - thisStart;
        int rightExtension = otherEnd - thisEnd;
        // For a reversed join, the hit is mirrored within toAdd: with length 500, a hit at
        // 100..199 becomes 300..399.
        if (rev) {
            int oldStartInContigToAdd = startInContigToAdd;
            int oldEndInContigToAdd = endInContigToAdd;
            startInContigToAdd = toAdd.length() - 1 - oldEndInContigToAdd;
            endInContigToAdd = toAdd.length() - 1 - oldStartInContigToAdd;
        }

        int extraShift = 0;
        int buffer = 0;

        // Check the consensus to the left of the hit
        int positionInContigToAddBeforeHit = startInContigToAdd - 1;
        // Walks left from the column before the hit in both contigs, as far as either has columns.
        // toAdd's qualities come from its totalCounts, and its array start from startOffset().
        int positionBeforeHitInThisContig = startInThisContig - 1;
        int maxToCheckInContigToAddBeforeHit = startInContigToAdd;
        int maxToCheckInThisContigBeforeHit = startInThisContig - minStart;
        if (!checkAlignmentBothEnds(
                context,
                positionBeforeHitInThisContig,
                null,
                toAdd.consensus,
                null,
                -1,
                toAdd.totalCounts,
                toAdd.startOffset(),
                maxToCheckInContigToAddBeforeHit,
                toAdd.length(),
                positionInContigToAddBeforeHit,
                maxToCheckInThisContigBeforeHit,
                rev,
                -1,
                paddingResult,
                context.wordSize,
                buffer)) {
            return false;
        }

        // Check the consensus to the right of the hit
        int positionInContigToAddAfterHit = endInContigToAdd + 1;
        // Walks right from the column after the hit, up to each contig's end.
        int positionAfterHitInThisContig = endInThisContig + 1;
        int maxToCheckInContigToAddAfterHit = toAdd.length() - 1 - endInContigToAdd;
        int maxToCheckInThisContigAfterHit = maxEnd - endInThisContig;
        if (!checkAlignmentBothEnds(
                context,
                positionAfterHitInThisContig,
                null,
                toAdd.consensus,
                null,
                -1,
                toAdd.totalCounts,
                toAdd.startOffset(),
                maxToCheckInContigToAddAfterHit,
                toAdd.length(),
                positionInContigToAddAfterHit,
                maxToCheckInThisContigAfterHit,
                rev,
                1,
                paddingResult,
                context.wordSize,
                buffer)) {
            return false;
        }
        // First pass with no padding and checkOnly set: the hit region is compared in
        // checkSequenceFit and nothing is changed.
        if (!checkGapShifts(
                context,
                toAdd,
                sequenceAlreadyInContig,
                sequenceInContigToAdd,
                null,
                rev,
                relativePositionWithoutGaps,
                firstReadHitGapsRelativeToContig1,
                secondReadHitGapsRelativeToContig2,
                false,
                true,
                startInThisContig,
                endInThisContig,
                startInContigToAdd,
                endInContigToAdd
        )) {
            return false;
        }

        // Under the flag, the join is refused if either contig's extension would cover the place a
        // mate in a third contig is expected. toAdd's extensions are negated, and swapped for a
        // reversed join.
        if (FastDeNovoAssembly.checkPairOverlap) {
            if (wouldOverlapOther(context, toAdd, leftExtension, rightExtension)) {
                return false;
            }

            if (rev) {
                if (toAdd.wouldOverlapOther(context, this, -rightExtension, -leftExtension)) {
                    return false;
                }
            } else if (toAdd.wouldOverlapOther(context, this, -leftExtension, -rightExtension)) {
                return false;
            }
        }

        // A check-only join of two linear, distinct contigs is complete here.
        if (checkOnly && !isCircular() && !sameContig) {
            return true;
        }

        // Calculate the relative position accounting for the gaps
        int relativePosition = relativePositionOfSequenceInContigToAddGapAdjusted;
        // A positive offset is adjusted by contig padding between the existing read and the
        // target. A negative one is recomputed from toAdd's side, must stay negative, and is then
        // reduced by toAdd's padding.
        if (relativePosition > 0) {
            relativePosition += paddingResult.contigGaps.d(sequenceAlreadyInContig.positionInContig + 1,
                    sequenceAlreadyInContig.positionInContig + relativePositionOfSequenceInContigToAddGapAdjusted);
        } else if (relativePosition < 0) {
            int relativePositionOfSequenceToAddInFinalContig;
            if (rev) {
                relativePositionOfSequenceToAddInFinalContig = ContigDebugger.relativePosition(sequenceInContigToAdd, sequenceAlreadyInContig, !alignedHitsAreInSameOrder, false, sequenceInContigToAdd.gapsInContig, results);
            } else {
                relativePositionOfSequenceToAddInFinalContig = -ContigDebugger.relativePosition(sequenceInContigToAdd, sequenceAlreadyInContig, !alignedHitsAreInSameOrder, true, sequenceInContigToAdd.gapsInContig, results);
            }

            if (relativePositionOfSequenceToAddInFinalContig >= 0) {
                throw new IllegalStateException("relativePositionOfSequenceInContigToAddGapAdjusted=" + relativePositionOfSequenceInContigToAddGapAdjusted + " relativePositionOfSequenceToAddInFinalContig=" + relativePositionOfSequenceToAddInFinalContig);
            }

            relativePosition = relativePositionOfSequenceToAddInFinalContig
                    - paddingResult.otherGaps.d(startInContigToAdd + relativePositionOfSequenceToAddInFinalContig + 1, startInContigToAdd);
        }

        // A circular contig cannot grow, so the joined read plus its margins to toAdd's ends must
        // fit inside the current span.
        if (isCircular()) {
            int spaceBefore;
            int spaceAfter;
            if (rev) {
                spaceBefore = sequenceInContigToAdd.distanceFromEnd();
                spaceAfter = sequenceInContigToAdd.distanceFromStart();
            } else {
                spaceBefore = sequenceInContigToAdd.distanceFromStart();
                spaceAfter = sequenceInContigToAdd.distanceFromEnd();
            }

            if (sequenceAlreadyInContig.start() + ContigDebugger.relativePosition(sequenceAlreadyInContig, sequenceInContigToAdd, alignedHitsAreInSameOrder, true, com.nordedex.geneious.common.a.a.c, results) - spaceBefore < minStart) {
                return false;
            }

            if (sequenceAlreadyInContig.end() + ContigDebugger.relativePosition(sequenceAlreadyInContig, sequenceInContigToAdd, alignedHitsAreInSameOrder, false, com.nordedex.geneious.common.a.a.c, results) + spaceAfter > maxEnd) {
                return false;
            }
        }

        // Second pass with padding. Without checkOnly it inserts the gaps into both contigs.
        if (!checkGapShifts(
                context,
                toAdd,
                sequenceAlreadyInContig,
                sequenceInContigToAdd,
                paddingResult,
                rev,
                relativePositionWithoutGaps,
                firstReadHitGapsRelativeToContig1,
                secondReadHitGapsRelativeToContig2,
                false,
                checkOnly,
                startInThisContig,
                endInThisContig,
                startInContigToAdd,
                endInContigToAdd
        )) {
            return false;
        }

        if (checkOnly && !sameContig) {
            return true;
        }

        // A self-join turns the distance between the two reads after the shift into the period.
        // The shifted read must not overlap the other, and the period must be at least half the
        // length: length 1000 with period 400 is refused.
        if (sameContig) {
            int thisPosition = sequenceAlreadyInContig.positionInContig + relativePosition;
            int otherPosition;
            if (sequenceInContigToAdd.positionInContig > sequenceAlreadyInContig.positionInContig) {
                if (sequenceAlreadyInContig.end() + relativePosition >= sequenceInContigToAdd.start()) {
                    return false;
                }
                otherPosition = sequenceInContigToAdd.positionInContig - thisPosition;
            } else {
                if (sequenceAlreadyInContig.start() + relativePosition <= sequenceInContigToAdd.end()) {
                    return false;
                }
                otherPosition = thisPosition - sequenceInContigToAdd.positionInContig;
            }
            if (otherPosition < length() / 2) {
                return false;
            }
            if (checkOnly) {
                return true;
            }
            setCircularLength(context, otherPosition);
            return true;
        }

        int startOfPositionOfSequenceToAddWithoutGaps = sequenceInContigToAdd.positionInContig;
        // newStartPositionOfThisContig is where the joined read lands. Every other read from toAdd
        // keeps its offset from that read, so one 30 columns after it lands 30 after this point
        // when not reversed.
        final int newStartPositionOfThisContig = sequenceAlreadyInContig.positionInContig + relativePosition;

        if (initialized && !toAdd.initialized) {
            toAdd.initialize(context);
        }
        ContigUpdater.ensureSequenceCapacity(this, this.numSequences + toAdd.numSequences);

        int minPositionMergedIntoThisContig = Integer.MAX_VALUE;
        int maxPositionMergedIntoThisContig = Integer.MIN_VALUE;

        // Add all the sequences, one at a time. Adjusting the position as we go.
        for (int i = 0; i < toAdd.numSequences; i++) {
            AssembledSequence toMerge = toAdd.sequences[i];
            toMerge.contig = this;
            sequences[numSequences++] = toMerge;
            if (sequenceAdditions >= 0) {
                sequenceAdditions++;
            }

            int offsetFromSequenceToAdd = toMerge.positionInContig - startOfPositionOfSequenceToAddWithoutGaps;

            // A reversed read flips orientation and mirrors its offset. The padded-length
            // difference aligns right ends instead of left ends, and its gap record is mirrored
            // before updateExtent.
            if (rev) {
                toMerge.reversed = !toMerge.reversed;
                toMerge.positionInContig = newStartPositionOfThisContig - offsetFromSequenceToAdd;
                toMerge.positionInContig += sequenceInContigToAdd.paddedLength() - toMerge.paddedLength();
                toMerge.setGaps(toMerge.gapsInContig.d(toMerge.length()), context);
                toMerge.updateExtent();
            } else {
                toMerge.positionInContig = newStartPositionOfThisContig + offsetFromSequenceToAdd;
            }

            minPositionMergedIntoThisContig = Math.min(minPositionMergedIntoThisContig, toMerge.start());
            maxPositionMergedIntoThisContig = Math.max(maxPositionMergedIntoThisContig, toMerge.end());

            if (toMerge == sequenceInContigToAdd) {
                ContigDebugger.checkBounds(
                        this,
                        context,
                        sequenceAlreadyInContig,
                        sequenceInContigToAdd,
                        minPositionMergedIntoThisContig,
                        maxPositionMergedIntoThisContig,
                        alignedHitsAreInSameOrder,
                        false,
                        results);
            }
        }

        // Bounds, consensus and counts are updated before toAdd is removed from the context,
        // because the update still reads toAdd's consensus.
        updateBoundsAfterMerge(context, toAdd, rev, false, minPositionMergedIntoThisContig, maxPositionMergedIntoThisContig);
        context.removeContig(toAdd.ordinal);

        if (FastDeNovoAssembly.retryAfterMerge) {
            tryAddSequence(context, smallerSequenceCount / 2, 0, true, false, false);
        }

        resolveVariants(context);


        return true;
    }

    /**
     * Initializes first, since the circle needs counts. A period longer than the span stretches
     * maxEnd by the difference and clears the new columns to 'N'. With length 900 and period 1000,
     * maxEnd grows by 100. Every column is then marked for re-evaluation.
     */
    public void setCircularLength(AssemblyState context, int newCircularLength) throws DocumentOperationException {
        initialize(context);

        circularLength = newCircularLength;

        // Adjust start / end
        int length = length();
        if (newCircularLength > length) {
            int oldMaxEnd = maxEnd;
            maxEnd += newCircularLength - length;
            ContigUpdater.ensureConsensusCapacity(this, context);

            clearConsensusRange(oldMaxEnd + 1, maxEnd + 1);
        }

        ContigEvaluator.markAllDirty(this);
        ContigUpdater.notifyChanged(this, context, newCircularLength, true);

        checkCircularLength();
    }

    /**
     * Returns true when at least one read with a mate in a third contig would see that mate's
     * expected position covered by the extension. Example on the left: distanceFromStart 100,
     * length 100, offset 300 gives 200 < 300, and an extension of 450 gives 650 > 600, so it
     * counts. Positive extensions on both sides return false at once.
     */
    private boolean wouldOverlapOther(AssemblyState context, FastDeNovoAssemblyContig toAdd2, int addToLeft, int addToRight) {
        if (addToRight > 0 && addToLeft > 0) {
            return false;
        }

        int overlaps = 0, intersectsSelf = 0;
        for (int i = 0; i < numSequences; i++) {
            AssembledSequence c = sequences[i];
            AssembledSequence other = c.mate(context);
            if (other != null && other.contig != this && other.contig != toAdd2) {
                int offset = Math.abs(c.mateOffset());
                if (addToLeft > 0 && c.distanceFromStart() + c.length() < offset
                        && c.distanceFromStart() + c.length() + addToLeft > offset * 2) {
                    overlaps++;
                }

                if (addToRight > 0 && c.distanceFromEnd() + c.length() < offset
                        && c.distanceFromEnd() + c.length() + addToRight > offset * 2) {
                    overlaps++;
                }
            }

            if (other != null && other.contig == toAdd2) {
                intersectsSelf++;
            }
        }

        boolean overlapsOther = overlaps >= 1;
        if (overlapsOther) {
            int stop = 0;
        }
        return overlapsOther;
    }

    /**
     * Widens the span to the merged reads, copies toAdd's consensus into columns outside the old
     * span, and merges counts over the overlap. It clears any columns between two disjoint spans,
     * then evaluates the overlap and notifies. Example: old 100..599 and merged 500..899 give
     * overlap 500..599 and a 300-column copy at 600..899.
     */
    private void updateBoundsAfterMerge(
            AssemblyState context,
            FastDeNovoAssemblyContig toAdd,
            boolean rev,
            boolean validate,
            int minPositionMergedIntoThisContig,
            int maxPositionMergedIntoThisContig) throws DocumentOperationException {

        int oldStart = minStart;
        int oldEnd = maxEnd;

        minStart = Math.min(minStart, minPositionMergedIntoThisContig);
        maxEnd = Math.max(maxEnd, maxPositionMergedIntoThisContig);

        int positionToBeginRemovingOverlapOfThisContig = Math.max(oldStart, minPositionMergedIntoThisContig);
        int positionToEndRemovingOverlapOfThisContig = Math.min(oldEnd, maxPositionMergedIntoThisContig);

        ContigUpdater.ensureConsensusCapacity(this, context);

        if (minPositionMergedIntoThisContig < oldStart) {
            // Copies at most toAdd's length, so a wider merged span than toAdd's consensus is not
            // over-read.
            ContigUpdater.copyConsensusEdge(context, this, minPositionMergedIntoThisContig, Math.min(toAdd.length(), oldStart - minPositionMergedIntoThisContig), toAdd, rev, true);
        }
        if (maxPositionMergedIntoThisContig > oldEnd) {
            int length = Math.min(toAdd.length(), maxPositionMergedIntoThisContig - oldEnd);
            ContigUpdater.copyConsensusEdge(context, this, maxPositionMergedIntoThisContig - length + 1, length, toAdd, rev, false);
        }

        if (initialized) {
            int positionToBeginCompactingNewSequenceUsingThis = Math.max(oldStart, minPositionMergedIntoThisContig);
            // The merge length is the overlap, capped by the old span and toAdd's length: 100 in
            // the example above. shiftPositionsInContig is where the overlap begins within toAdd,
            // counted from its right end for a reversed merge.
            int length = Math.min(oldEnd - minPositionMergedIntoThisContig + 1, maxPositionMergedIntoThisContig - oldStart + 1);
            int maxLengthOfContigToCompactScan = oldEnd - oldStart + 1;
            if (length > maxLengthOfContigToCompactScan) {
                length = maxLengthOfContigToCompactScan;
            }
            if (length > toAdd.length()) {
                length = toAdd.length();
            }

            int shiftPositionsInContig = Math.max(0, oldStart - minPositionMergedIntoThisContig);
            ContigUpdater.mergeCounts(context, this, toAdd,
                    rev ? toAdd.maxEnd - shiftPositionsInContig : toAdd.minStart + shiftPositionsInContig,
                    positionToBeginCompactingNewSequenceUsingThis,
                    length,
                    rev);

            if (validate) {
                ContigUpdater.checkConsensus(this, context);
            }
        }

        // Disjoint spans leave unrelated columns between them. With old 100..199 and merged
        // 300..399, columns 200..299 are set to 'N' with zero counts.
        if (positionToEndRemovingOverlapOfThisContig < positionToBeginRemovingOverlapOfThisContig) {
            clearConsensusRange(positionToEndRemovingOverlapOfThisContig + 1, positionToBeginRemovingOverlapOfThisContig);
        }

        if (consensusLengthLimit > 0 || pendingLimit >= 0) {
            // Without counts, this extra evaluation covers the overlap before the notification.
            if (!initialized && positionToEndRemovingOverlapOfThisContig >= positionToBeginRemovingOverlapOfThisContig) {
                evaluateRange(context, positionToBeginRemovingOverlapOfThisContig, positionToEndRemovingOverlapOfThisContig, false, false, 1);
            }
            ContigUpdater.notifyChanged(this, context, toAdd.ordinal, true);
        }

        if (validate) {
            ContigDebugger.dump(this, "before eval", context);
        }

        if (positionToEndRemovingOverlapOfThisContig >= positionToBeginRemovingOverlapOfThisContig) {
            evaluateRange(context, positionToBeginRemovingOverlapOfThisContig, positionToEndRemovingOverlapOfThisContig, ContigEvaluator.forceOnAdd, true, 1);
        }

        if (validate) {
            ContigDebugger.dump(this, "before check", context);
        }

        ContigUpdater.notifyChanged(this, context, toAdd.ordinal, true);
        verifyDistances(context);

        if (validate) {
            ContigUpdater.checkConsensus(this, context);
        }
    }

    /**
     * The end is exclusive. Counts are zeroed only where arrays exist, and the letter arrays are
     * tested through aCounts alone.
     */
    private void clearConsensusRange(int start, int end) {
        for (int i = start; i < end; i++) {
            int j = i - consensusOffset;
            consensus[j] = 'N';
            if (totalCounts != null) {
                totalCounts[j] = 0;
            }
            if (aCounts != null) {
                aCounts[j] = 0;
                cCounts[j] = 0;
                gCounts[j] = 0;
                tCounts[j] = 0;
                gapCounts[j] = 0;
            }
        }
    }

    /**
     * Mates in this contig must have opposite offsets, and their span must be within the target
     * divided by distanceTolerance. With target 400 and tolerance 10, a span of 450 differs by 50,
     * exceeds 40 and throws.
     */
    private void verifyDistances(AssemblyState context) {
        if (distanceTolerance == 0) {
            return;
        }

        for (int i = 0; i < numSequences; i++) {
            AssembledSequence kept = sequences[i];
            if (kept.mateIndex >= 0) {
                AssembledSequence other = context.reads[kept.mateIndex];
                if (other.contig == this) {
                    int offset = kept.mateOffset();
                    int otherOffset = other.mateOffset();
                    if (otherOffset != -offset) {
                        throw new IllegalStateException();
                    }
                    int toCheck;
                    if (offset > 0) {
                        toCheck = other.end() - kept.start();
                    } else {
                        toCheck = kept.end() - other.start();
                    }

                    int target = Math.abs(offset);
                    int diff = Math.abs(target - toCheck);
                    double limit = target / distanceTolerance;
                    if (diff > limit) {
                        throw new IllegalStateException("distanceOff=" + diff + " but expected less than " + limit);
                    }
                }
            }
        }
    }


    /**
     * Shifts the hit gaps so that they line up with gaps already present in both contigs, then either checks
     * the resulting alignment or inserts the gaps into both contigs.
     */
    private boolean checkGapShifts(
            AssemblyState context,
            FastDeNovoAssemblyContig contigToAdd,
            AssembledSequence sequenceAlreadyInContig,
            AssembledSequence sequenceInContigToAdd,
            PaddingResult previousPadding,
            boolean startOrderIsReversed,
            int relativeOffset,
            com.nordedex.geneious.common.a.a hitGaps1,
            com.nordedex.geneious.common.a.a hitGaps2,
            boolean debug,
            boolean checkOnly,
            int startInThisContig,
            int endInThisContig,
            int startInContigToAdd,
            int endInContigToAdd) throws DocumentOperationException {
        // The second read's gap record is mirrored for a reversed join, so both are read in the
        // same direction.
        com.nordedex.geneious.common.a.a gapsInContig1 = sequenceAlreadyInContig.gapsInContig;
        com.nordedex.geneious.common.a.a gapsInContig2 = sequenceInContigToAdd.gapsInContig;
        if (startOrderIsReversed) {
            gapsInContig2 = gapsInContig2.d(sequenceInContigToAdd.length());
        }

        int rounds = 3;
        if (debug) {
            Logs.info("hitGapsForSequenceAlreadyInContig0=" + hitGaps1 + " hitGapsForSequenceInContigToAdd=" + hitGaps2);
        }
        // Shift gaps, pushing the gaps of each sequence into the hit gaps of the other
        for (int i = 1; i <= rounds; i++) {
            // Three rounds push each read's contig gaps into the other read's hit gaps, so
            // existing gap columns line up. The first two rounds pass the round number as both
            // bounds, and the last passes Integer.MAX_VALUE as the upper one.
            int endi = i == rounds ? Integer.MAX_VALUE : i;

            com.nordedex.geneious.common.a.a gapsToPush1 = gapsInContig1.b(i, endi).a(hitGaps1).d(hitGaps1).e(-relativeOffset).c(1, sequenceInContigToAdd.length() - 1 + hitGaps2.c());
            com.nordedex.geneious.common.a.a backGapsToPush1 = gapsToPush1.e(relativeOffset).e(hitGaps1);
            com.nordedex.geneious.common.a.a reducedGapsToPush1 = gapsToPush1.e(hitGaps2);
            if (debug) {
                Logs.info("gapsToPush1 " + i + "=" + reducedGapsToPush1 + " back=" + backGapsToPush1);
            }
            com.nordedex.geneious.common.a.a pushedHitGaps1 = hitGaps1.b(backGapsToPush1);
            com.nordedex.geneious.common.a.a pushedHitGaps2 = hitGaps2.b(reducedGapsToPush1);
            if (debug) {
                Logs.info("hitGapsForSequenceAlreadyInContig1=" + pushedHitGaps1 + " hitGapsForSequenceInContigToAdd=" + pushedHitGaps2);
            }

            com.nordedex.geneious.common.a.a gapsToPush2 = gapsInContig2.b(i, endi).a(pushedHitGaps2).d(pushedHitGaps2).e(relativeOffset).c(1, sequenceAlreadyInContig.length() - 1 + pushedHitGaps1.c());
            com.nordedex.geneious.common.a.a backGapsToPush2 = gapsToPush2.e(-relativeOffset).e(pushedHitGaps2);
            com.nordedex.geneious.common.a.a reducedGapsToPush2 = gapsToPush2.e(pushedHitGaps1);
            if (debug) {
                Logs.info("gapsToPush2 " + i + "=" + reducedGapsToPush2 + " back=" + backGapsToPush2);
            }

            hitGaps2 = pushedHitGaps2.b(backGapsToPush2);
            hitGaps1 = pushedHitGaps1.b(reducedGapsToPush2);
            if (debug) {
                Logs.info("hitGapsForSequenceAlreadyInContig2=" + hitGaps1 + " hitGapsForSequenceInContigToAdd=" + hitGaps2);
            }
        }

        if (debug) {
            ContigDebugger.printAlignment(
                    context,
                    sequenceAlreadyInContig,
                    sequenceInContigToAdd,
                    startOrderIsReversed,
                    relativeOffset,
                    hitGaps1,
                    hitGaps2);
        }

        // Transform the hit gaps into gaps in each contig
        com.nordedex.geneious.common.a.a paddedNewGapsForThisContig = extendGaps(
                sequenceAlreadyInContig,
                hitGaps1,
                startOrderIsReversed,
                false,
                previousPadding != null ? previousPadding.contigGaps : com.nordedex.geneious.common.a.a.c,
                debug);
        // toAdd computes its own gaps, padding on the left side and mirroring for a reversed join.
        com.nordedex.geneious.common.a.a paddedNewGapsForOtherContig = contigToAdd.extendGaps(
                sequenceInContigToAdd,
                hitGaps2,
                startOrderIsReversed,
                true,
                previousPadding != null ? previousPadding.otherGaps : com.nordedex.geneious.common.a.a.c,
                debug);

        if (hasOverlapGaps(paddedNewGapsForThisContig)) {
            return false;
        }

        // In check-only mode with padding, the hit region was already checked in the first pass.
        // Without padding the hit region is compared now.
        if (checkOnly) {
            if (previousPadding != null) {
                return true;
            }
            return checkSequenceFit(context, startInThisContig, endInThisContig, startInContigToAdd, endInContigToAdd, startOrderIsReversed, contigToAdd, paddedNewGapsForThisContig, paddedNewGapsForOtherContig);
        }

        // Counts are allocated before the gaps go in, using the combined read count for the
        // threshold.
        initializeAtIndex(numSequences + contigToAdd.numSequences, context);

        Boolean reverseOverrideForSequenceAlreadyInContig = null, reverseOverrideForSequenceToAdd = null;
        // In a self-join, the two reads shift their gaps in opposite directions, chosen by which
        // one lies further left, so each side moves away from the other.
        if (contigToAdd == this) {
            reverseOverrideForSequenceAlreadyInContig = sequenceAlreadyInContig.positionInContig < sequenceInContigToAdd.positionInContig;
            reverseOverrideForSequenceToAdd = !reverseOverrideForSequenceAlreadyInContig;
        }
        applyGaps(context, sequenceAlreadyInContig, paddedNewGapsForThisContig, reverseOverrideForSequenceAlreadyInContig);
        contigToAdd.applyGaps(context, sequenceInContigToAdd, paddedNewGapsForOtherContig, reverseOverrideForSequenceToAdd);

        return true;
    }

    /**
     * Compares the consensus of this contig with the consensus of the contig to add over the hit region,
     * with the new gaps applied to both.
     */
    private boolean checkSequenceFit(AssemblyState context,
                                     int positionToCheckFromInThisContig,
                                     int endInThisContig,
                                     int positionToCheckFromInContigToAdd,
                                     int endInContigToAdd,
                                     boolean reverseContigToAdd,
                                     FastDeNovoAssemblyContig contigToAdd,
                                     com.nordedex.geneious.common.a.a newGapsForThisContig,
                                     com.nordedex.geneious.common.a.a newGapsForOtherContig) {
        // Both sides must cover the same number of columns once their new gaps are counted, as the
        // assert states.
        int maxToCheckInContigToAdd = endInContigToAdd - positionToCheckFromInContigToAdd + 1;
        int maxToCheckInThisContig = endInThisContig - positionToCheckFromInThisContig + 1;
        boolean debug = false;
        if (debug) {
            Logs.info("maxToCheckInContigToAdd=" + maxToCheckInContigToAdd + " newGapsForOtherContig.getTotalLengthOfGaps()=" + newGapsForOtherContig.c()
                    + " gaps=" + newGapsForOtherContig);
            Logs.info("maxToCheckInThisContig=" + maxToCheckInThisContig + " newGapsForThisContig.getTotalLengthOfGaps()=" + newGapsForThisContig.c()
                    + " gaps=" + newGapsForThisContig);
            Logs.info("newGapsForOtherContig=" + newGapsForOtherContig);
            Logs.info("newGapsForThisContig =" + newGapsForThisContig);
            Logs.info("positionToCheckFromInThisContig =" + positionToCheckFromInThisContig);
            Logs.info("positionToCheckFromInContigToAdd =" + positionToCheckFromInContigToAdd);
            Logs.info("reverseContigToAdd =" + reverseContigToAdd);
            Logs.info("this  minConsensusPosition=" + consensusOffset + " minLeftHandPosition=" + minStart);
            Logs.info("toAdd minConsensusPosition=" + contigToAdd.consensusOffset + " minLeftHandPosition=" + contigToAdd.minStart);
        }

        int columnsToCheck = maxToCheckInContigToAdd + newGapsForOtherContig.c();
        assert columnsToCheck == maxToCheckInThisContig + newGapsForThisContig.c();
        int numberOfMismatches = 0;
        int numberOfIndels = 0;
        final int maxCost = context.maxMismatchCost(columnsToCheck);
        final int maxIndels = context.maxIndels(columnsToCheck);
        // toAdd's gaps are rebased to positions relative to its minStart, and a reversed join
        // mirrors each column.
        com.nordedex.geneious.common.a.a otherGaps = newGapsForOtherContig.e(-contigToAdd.minStart);
        for (int i = 0; i < columnsToCheck; i++) {
            int columnInThisContig = positionToCheckFromInThisContig + i;
            int columnInContigToAdd = positionToCheckFromInContigToAdd + i;
            if (reverseContigToAdd) {
                columnInContigToAdd = otherGaps.c() + contigToAdd.length() - 1 - columnInContigToAdd;
            }

            // A new gap column reads as '-'. Otherwise the base and total count come from the
            // consensus.
            int p1 = newGapsForThisContig.b(columnInThisContig);
            int indexInThisContig = p1 - consensusOffset;
            char c1 = newGapsForThisContig.c(columnInThisContig) ? '-' : (char) consensus[indexInThisContig];
            int q1 = totalCounts[indexInThisContig];
            int p2 = otherGaps.b(columnInContigToAdd);
            int indexInContigToAdd = p2 + contigToAdd.minStart - contigToAdd.consensusOffset;
            char c2 = otherGaps.c(columnInContigToAdd) ? '-' : (char) contigToAdd.consensus[indexInContigToAdd];
            int q2 = contigToAdd.totalCounts[indexInContigToAdd];
            boolean gapExtension = false;
            // Gap extension is judged before complementing, and only against runs on the side that
            // has the base.
            if (context.gapRunScoring) {
                if (c1 == '-' && c2 != '-') {
                    gapExtension = contigToAdd.consensusRunLength(indexInContigToAdd) >= 2;
                }
                if (c2 == '-' && c1 != '-') {
                    gapExtension = consensusRunLength(indexInThisContig) >= 2;
                }
            }
            if (reverseContigToAdd) {
                c2 = (char) ContigDebugger.complement[c2];
            }
            if (c1 != c2) {
                // An N on either side halves its quality before costing.
                if (c1 == 'N') {
                    q1 /= 2;
                }
                if (c2 == 'N') {
                    q2 /= 2;
                }
                int cost = gapExtension ? 1 : mismatchCost(context, q1, q2);
                if (debug) {
                    Logs.info("p1=" + p1 + " c=" + c1 + " from " + columnInThisContig + " quality=" + q1);
                    Logs.info("p2=" + p2 + " c=" + c2 + " from " + columnInContigToAdd + " quality=" + q2);
                }
                numberOfMismatches += cost;
                // Indels are weighted by cost, not counted one per column.
                if (c1 == '-' || c2 == '-') {
                    numberOfIndels += cost;
                }
                if (numberOfMismatches > maxCost || numberOfIndels > maxIndels) {
                    return false;
                }
            }
        }
        return true;
    }

    // Length of the run of the same base (ignoring gaps) around the given consensus index, capped at 2 on each side
    private int consensusRunLength(int index) {
        // Counts at most 2 on each side, so the result is between 1 and 5. For "AA-A" centred on
        // the first A, the left count is 1 and the right count, skipping '-', is 1, giving 3.
        return 1 + countInColumn(consensus[index], index - 1, -1) + countInColumn(consensus[index], index + 1, 1);
    }

    /**
     * Same as consensusRunLength, but over any array with explicit bounds, such as a read's
     * residues.
     */
    private int countSameBaseRun(byte[] consensus, int minX2, int maxX2, int center) {
        return 1 + countBaseRun(consensus, minX2, maxX2, consensus[center], center - 1, -1) + countBaseRun(consensus, minX2, maxX2, consensus[center], center + 1, 1);
    }

    /**
     * Limits the walk to the indices of the current span, minStart through maxEnd.
     */
    private int countInColumn(byte base, int start, int direction) {
        int minX = minStart - consensusOffset;
        int maxX = minX + length() - 1;
        return countBaseRun(consensus, minX, maxX, base, start, direction);
    }

    /**
     * Walks from start, skipping '-', and counts bytes equal to base. It stops at a different
     * byte, at the bounds or at 2 matches. Walking right through "-AAT" gives 2.
     */
    private int countBaseRun(byte[] string, int minX, int maxX, byte base, int start, int direction) {
        int count = 0;
        int i = start;
        while (i >= minX && i <= maxX) {
            byte charToCheck = string[i];
            i += direction;
            if (charToCheck == '-') {
                continue;
            } else if (charToCheck == base) {
                count++;
                if (count >= 2) {
                    return count;
                }
            } else {
                break;
            }
        }

        return count;
    }


    /**
     * When padExtraToLeft is set, the hit gaps and extra gaps are mirrored first for a reversed
     * join, and the extra gaps are offset by minStart. The result combines the hit gaps with the
     * read's own gaps, placed at its positionInContig, and merged with the extra gaps.
     */
    private com.nordedex.geneious.common.a.a extendGaps(AssembledSequence sequenceAlreadyInContig, com.nordedex.geneious.common.a.a hitGapsForSequenceAlreadyInContig, boolean oldStartOrderIsReversed, boolean padExtraToLeft, com.nordedex.geneious.common.a.a extraGaps, boolean debug) {
        if (padExtraToLeft) {
            if (oldStartOrderIsReversed) {
                hitGapsForSequenceAlreadyInContig = hitGapsForSequenceAlreadyInContig.d(sequenceAlreadyInContig.length());
                extraGaps = extraGaps.d(maxEnd - minStart + 1);
            }
            extraGaps = extraGaps.e(minStart);
        }
        com.nordedex.geneious.common.a.a paddedNewGapsForContig = hitGapsForSequenceAlreadyInContig.a(sequenceAlreadyInContig.gapsInContig).d(sequenceAlreadyInContig.gapsInContig).
                e(sequenceAlreadyInContig.positionInContig).b(extraGaps);
        if (debug) {
            Logs.info("hitGaps=" + hitGapsForSequenceAlreadyInContig);
            Logs.info("sequenceAlreadyInContig.gapsInContig=" + sequenceAlreadyInContig.gapsInContig);
            Logs.info("sequenceAlreadyInContig.positionInContig=" + sequenceAlreadyInContig.positionInContig);

            Logs.info("extraGaps=" + extraGaps);
            Logs.info("paddedNewGapsForThisContig=" + paddedNewGapsForContig);
        }
        return paddedNewGapsForContig;
    }


    public int sequenceCount() {
        return numSequences;
    }


    /**
     * Setting -1 stops sequenceAdditions from counting later additions before a forced full
     * evaluation of the span.
     */
    public void resetAndRecompute(AssemblyState context, int circularMinScore) throws DocumentOperationException {
        sequenceAdditions = -1;
        evaluateRange(context, minStart, maxEnd, true, true, circularMinScore);
    }


    /**
     * Adds the evaluation's wall time to the running total in the statistics.
     */
    public void evaluateRange(AssemblyState context, int startPosition, int endPosition, boolean force, boolean fullEvaluation, int circularMinScore) throws DocumentOperationException {
        long start = System.currentTimeMillis();
        ContigEvaluator.evaluate(this, context, startPosition, endPosition, force, fullEvaluation, circularMinScore);
        long elapsed = System.currentTimeMillis() - start;
        context.statistics.evaluationTime += elapsed;
    }

    /**
     * Inclusive span: minStart 10 and maxEnd 19 give 10.
     */
    public int length() {
        return maxEnd - minStart + 1;
    }

    /**
     * Index of minStart in the consensus and count arrays.
     */
    int startOffset() {
        return (minStart - consensusOffset);
    }


    /**
     * Closes the contig by joining two non-overlapping reads of it. The first join call only
     * checks. A preview stops there; otherwise the contig is initialized and prepared before the
     * real join, which can still return false.
     */
    public boolean tryCircularJoin(
            AssemblyState context,
            AssembledSequence first,
            AssembledSequence second,
            ContigBlastResult results,
            boolean preview) throws DocumentOperationException {
        if (isCircular()) {
            throw new IllegalStateException("already circular");
        }
        boolean noIntersection = first.start() > second.end() || second.start() > first.end();

        if (!noIntersection) {
            return false;
        }

        if (!tryJoinContig(context, this, first, second, true, true, results)) {
            return false;
        }

        if (preview) {
            return true;
        }

        initialize(context);
        FastDeNovoAssembly.prepareCircularJoin(context, this);

        return tryJoinContig(context, this, first, second, true, false, results);
    }

    /**
     * Converts a contig position to a consensus index. Positions outside the allocated range fail
     * with an index exception.
     */
    public char baseAt(int i) {
        return (char) consensus[i - consensusOffset];
    }
}
