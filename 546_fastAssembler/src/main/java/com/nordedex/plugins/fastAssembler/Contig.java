/*
 * Keeps a set of aligned reads on one shared column axis, together with a per-column consensus and
 * quality-weighted base counts, and grows, trims, joins or circularises that layout. Reads join
 * through tryAddSequence, whole contigs through tryMerge or mergeContig, and the contig joins
 * itself through tryCircularise. Before anything changes, each of these compares the flanking
 * bases against the consensus with scanWindow or checkMergeQuality. They then insert gap columns
 * with applyGaps, adjust the counts, and pass the touched region to ContigEditor.refineAlignment
 * through evaluateRange. removeOutliers and fillMissingSequences detach reads through an Edit, and
 * applyEdits then compacts the read array and re-evaluates. The count arrays exist only after
 * initialise, which is deferred until the read count reaches model.initialiseThreshold, so many
 * steps branch on the initialised flag.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.DebugLog;
import unnamed.GapList;
import unnamed.MemoryEstimates;

/**
 * Reads in sequences[0..sequenceCount) lie within [minStart, maxEnd], and the consensus and count
 * arrays are indexed by contig position minus offset.
 */
class Contig
{
    /**
     * Index of this contig in the model's contig list; applyEdits and tryMerge pass it to
     * model.removeContig.
     */
    int contigIndex;
    /**
     * Capacity may exceed sequenceCount. Slots can hold null after removeFromContig until
     * recomputeBounds compacts the array.
     */
    ContigRead[] sequences;
    int sequenceCount = 0;
    /**
     * Inclusive left bound of all reads. The MAX_VALUE sentinel lets the first Math.min take any
     * read's start.
     */
    int minStart = Integer.MAX_VALUE;
    /**
     * Inclusive right bound of all reads, so getLength is maxEnd - minStart + 1.
     */
    int maxEnd = Integer.MIN_VALUE;
    final int number;

    /**
     * When set, tryAddSequence accepts every checkFirst request without looking at the alignment.
     */
    static boolean checksDisabled = false;

    /**
     * Contigs whose length is at or below this get a full ContigUtils2.verifyConsensus after each
     * edit. Because getLength is at least 1, the value -1 never triggers it, and only positive
     * values enable the early consensus update in updateBounds.
     */
    public static int consensusLengthLimit = -1;
    /**
     * At 0.0, checkDistances returns at once; otherwise a pair may deviate from its expected span
     * by at most the expected span divided by this value.
     */
    public static double tolerance = 0.0;
    public static String label = null;
    /**
     * A non-negative value also enables the early consensus update in updateBounds.
     */
    public static int undefinedIndex = -1;
    /**
     * When false, initialise returns before allocating, so the count arrays stay null.
     */
    public static boolean enabled = true;
    public static int maxSequences = -1;

    /**
     * overhang becomes positive through setOverhang when a contig is merged with itself, and
     * applyGaps then grows it further.
     */
    public boolean isCircular()
    {
        return overhang > 0;
    }

    /**
     * One called base per column at index position - offset. ContigUtils2.ensureConsensusCapacity
     * resizes it when the bounds grow.
     */
    byte[] consensus;

    /**
     * Set by initialise; guards every step that reads or writes the count arrays.
     */
    boolean initialised = false;

    /**
     * Idempotent: it returns if globally disabled or already done. Otherwise it allocates the
     * per-base count arrays to the current consensus capacity and evaluates the whole contig so
     * the counts get filled. It does not allocate totalCounts.
     */
    public void initialise(AssemblyState model) throws DocumentOperationException {
        if(!enabled)
            return;
        if(initialised)
            return;
        model.stats.addInitialisedContigs(1);
        // Capacity must match the current bounds before consensus.length is used to size the count
        // arrays.
        ContigUtils2.ensureConsensusCapacity(this, model);
        initialised=true;
        // Arrays are sized to the consensus capacity rather than to getLength, so the same
        // position - offset index works for every array.
        int len = consensus.length;
        try
        {
            countsA = new int[len];
            countsC = new int[len];
            countsG = new int[len];
            countsT = new int[len];
            countsGap = new int[len];
        }
        catch (OutOfMemoryError e)
        {
            throw new DocumentOperationException(e);
        }
        model.stats.addConsensusLength(len);
        // Runs over the full span without trimming, realigning or forcing.
        evaluateRange(model, minStart, maxEnd, false, false, false);
    }

    /**
     * Lazy initialisation trigger. For example, with a threshold of 50 nothing happens until a
     * caller passes an index of 50 or more, usually the new read count.
     */
    public void initialiseUpTo(int index, AssemblyState model) throws DocumentOperationException {
        if(initialised)
            return;
        if(index >= model.initialiseThreshold)
            initialise(model);
    }

    /**
     * Fixed per-contig estimate built from the array header size and two 16-byte pointers. It does
     * not grow with contig length or read count, so array contents are not included.
     */
    public static long estimateMemory()
    {
        int pointerSize = 16;
        long headerSize = MemoryEstimates.arrayHeaderSize;
        return headerSize + 12L + 6L * headerSize + pointerSize * 2 + headerSize * 2L + 36L;
    }

    private static enum CollisionCheckingMethod
    {
        None,
        Distance,
        Consensus,
    }

    /**
     * Fixed to Consensus by the static initialiser, so the None shortcuts in tryAddSequence and
     * tryMerge do not return early.
     */
    private static final CollisionCheckingMethod collisionMethod;
    
    static
    {
        collisionMethod = CollisionCheckingMethod.Consensus;
    }

    private static final int minOverlap = 2;

    /**
     * Places the lower sequenceIndex in slot 0. It sets neither the reads' contig back-references
     * nor minStart and maxEnd.
     */
    Contig(ContigRead sequenceA, ContigRead sequenceB, int number)
    {
        this.number = number;
        sequences = new ContigRead[2];
        sequenceCount = 2;
        pendingCount=0;
        sequences[0] = sequenceA;
        sequences[1] = sequenceB;
        if(sequenceA.sequenceIndex > sequenceB.sequenceIndex)
        {
            sequences[0] = sequenceB;
            sequences[1] = sequenceA;
        }
    }

    /**
     * Copies the list, points every read back at this contig, and derives the bounds with
     * recomputeBounds.
     */
    Contig(List<ContigRead> sequences, int number)
    {
        this.number = number;
        this.sequences = sequences.toArray(new ContigRead[sequences.size()]);
        sequenceCount = this.sequences.length;
        pendingCount=0;
        for (ContigRead sequence : sequences) {
            sequence.contig = this;
        }
        recomputeBounds();
    }

    /**
     * Holds the single read in a one-slot array; the back-reference and bounds are left unchanged.
     */
    Contig(ContigRead c, int number)
    {
        this.number = number;
        sequences = new ContigRead[1];
        sequenceCount = 1;
        pendingCount=0;
        sequences[0] = c;
    }

    /**
     * Computes the bounds inline while copying and linking each read, so no recomputeBounds pass
     * is needed.
     */
    Contig(int number, ContigRead... sequences)
    {
        this.number = number;
        this.sequences = new ContigRead[sequences.length];
        for (int i = 0; i < sequences.length; i++) {
            final ContigRead sequence = sequences[i];
            this.sequences[i] = sequence;
            this.minStart = Math.min(minStart, sequence.getStart());
            this.maxEnd = Math.max(maxEnd, sequence.getEnd());
            sequence.contig = this;
        }
        sequenceCount = sequences.length;
        pendingCount=0;
    }

    /**
     * Counts positions in [start, end] where the read's base differs from the consensus and the
     * read's quality score there is at least 30, so low-quality disagreements are ignored. For
     * example, a read with two differing bases scored 25 and 40 gives 1. Any position outside the
     * contig bounds throws.
     */
    private int countMismatches(AssemblyState model, ContigRead sequenceToAdd, int start, int end)
    {
        int mismatches = 0;
        for(int i = start; i <= end; i++)
        {
            if(i < minStart || i > maxEnd)
                throw new IllegalStateException();

            char otherBase = (char)sequenceToAdd.getBaseAt(model.scoreParams.getBases(sequenceToAdd.sequenceIndex), i);
            if(otherBase != getConsensusChar(i) && model.scoreRead(sequenceToAdd, i) >= 30)
                mismatches++;
        }
        return mismatches;
    }

    /**
     * Scans every read once and collects removal candidates into an Edit created on first use.
     * Each candidate is detached at once and its slot set to null, and applyEdits compacts and
     * re-evaluates at the end. maxOutliers is a budget consumed as reads are picked. Returns
     * whether anything was removed; circular contigs are never touched.
     */
    public boolean removeOutliers(AssemblyState model, int maxOutliers, int maxCountForTerminalColumn, boolean checkMates, boolean checkEnds, boolean checkPrematureEnd) throws DocumentOperationException {
        if(isCircular())
            return false;
        Edit edit = null;
        // Track the two reads with the largest end and, through MinEndTracker, the two with the
        // smallest end. The end checks near the bottom of the method use these.
        MaxEndTracker maxTracker = new MaxEndTracker();
        MinEndTracker minTracker = new MinEndTracker();

        for(int readIndex = 0; readIndex < sequenceCount; readIndex++)
        {
            ContigRead sequence = sequences[readIndex];
            maxTracker.offer(sequence, readIndex);
            minTracker.offer(sequence, readIndex);
            boolean removeRead = false;
            // Only paired reads go through the mate and premature-end tests.
            if(sequence.mateIndex >= 0)
            {
                ContigRead mate = model.reads[sequence.mateIndex];
                boolean noMate = false;
                if(checkMates)
                {
                    // removedIds holds mate indices registered when a partner was removed earlier
                    // in this loop. Finding this read's index there removes it too and consumes
                    // the entry; noMate stops the partner's index being re-added.
                    if (edit != null && edit.removedIds.contains(sequence.sequenceIndex))
                    {
                        edit.removedIds.remove(sequence.sequenceIndex);
                        removeRead = true;
                        noMate = true;
                    }
                    else
                    {
                        if (mate.contig == this)
                        {
                            // A pair removal takes two from the budget, so it needs at least 2
                            // left.
                            if (maxOutliers > 1)
                            {
                                // Both directions are tested because isDistantPair measures from
                                // the given read's own orientation.
                                boolean bad = isDistantPair(model, sequence) || isDistantPair(model, mate);
                                if (bad)
                                {
                                    removeRead = true;
                                    maxOutliers -= 2;
                                }
                            }
                        }
                    }
                }
                // A read whose mate is not in this contig is removed if even one high-quality base
                // disagrees with the consensus; each such removal costs one from the budget.
                if(!removeRead && checkPrematureEnd && mate.contig != this && maxOutliers > 0)
                {
                    int mismatches = countMismatches(model, sequence, sequence.getStart(), sequence.getEnd());
                    if(mismatches > 0)
                    {
                        removeRead = true;
                        maxOutliers--;
                    }
                }
                if(removeRead)
                {
                    if (edit == null)
                        edit = new Edit(model);
                    edit.addSequence(sequence, readIndex);
                    // Registers the mate so it is removed when the loop reaches it. Only a mate
                    // later in the array is caught this way.
                    if(!noMate)
                        edit.removedIds.add(sequence.mateIndex);
                }
            }
        }
        // Also removes reads with fewer than maxCountForTerminalColumn columns on either side. The
        // null check skips slots already emptied above.
        if(FastDeNovoAssembly.removeShortEndReads && maxCountForTerminalColumn > 0)
        {
            for(int j = 0; j < sequenceCount; j++)
            {
                ContigRead c = sequences[j];
                if(c == null)
                    continue;
                if(c.getLeftExtent() < maxCountForTerminalColumn || c.getRightExtent() < maxCountForTerminalColumn)
                {
                    if (edit == null)
                        edit = new Edit(model);
                    edit.addSequence(c, j);
                }
            }
        }
        // Needs more than four reads, so maxTracker.second is always set. The rightmost read must
        // stick out past the runner-up, and its mismatches are counted only over the span the
        // runner-up also covers. For example, with ends 1000 and 950, columns from the rightmost
        // read's start to 950 are checked, and more than 2 mismatches remove it.
        if(checkEnds && model.contigs.size() > 1 && maxOutliers > 0 && sequenceCount > 4) {
            // A null contig means the read was already detached earlier in this method.
            if(maxTracker.top.contig != null) {
                ContigRead rightmost = maxTracker.top;
                if(rightmost.getEnd() > maxTracker.second.getEnd()) {
                    int errorCount = countMismatches(model, rightmost, rightmost.getStart(), maxTracker.second.getEnd());
                    if(errorCount > 2) {

                        if (edit == null)
                            edit = new Edit(model);
                        edit.addSequence(rightmost, maxTracker.topIndex);
                    }
                }
            }
        }
        // Mirror of the right-end test, but MinEndTracker ranks by smallest end, and the read
        // found is then compared by start.
        if(checkEnds && model.contigs.size() > 1 && maxOutliers > 0 && sequenceCount > 4) {
            if(minTracker.top.contig != null) {
                ContigRead leftmost = minTracker.top;
                if(leftmost.getStart() < minTracker.second.getStart()) {
                    int errorCount = countMismatches(model, leftmost, minTracker.second.getStart(), leftmost.getEnd());
                    if(errorCount > 2) {

                        if (edit == null)
                            edit = new Edit(model);
                        edit.addSequence(leftmost, minTracker.topIndex);
                    }
                }
            }
        }
        // Edits are applied once, after all candidates are detached, so bounds and re-evaluation
        // run a single time.
        if(edit != null)
            applyEdits(model, edit);
        return edit != null;
    }

    /**
     * The value from getSignedStrand serves as the expected pair span, and its sign says which
     * read should be on the left. If positive, the observed span runs from this read's start to
     * the mate's end; if negative, from the mate's start to this read's end.
     */
    private boolean isDistantPair(AssemblyState model, ContigRead sequence) {
        if(sequence.mateIndex >= 0 && sequence.contig != null) {
            ContigRead mate = model.reads[sequence.mateIndex];
            if(sequence.contig == mate.contig) {
                int distance = sequence.getSignedStrand();
                if(distance > 0) {
                    if(isUnexpectedDistance(model, distance, mate.getEnd() - sequence.getStart())) {
                        return true;
                    }
                }
                else {
                    if(isUnexpectedDistance(model, -distance, sequence.getEnd() - mate.getStart())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Keeps the best and runner-up offered items with their array indices. Only a strictly better
     * item takes a place. For example, offering ends 10, 30, 30, 20 at indices 0 to 3 leaves top
     * at index 1 and second at index 2.
     */
    private static class TopTwoTracker<T>
    {
        T top, second;
        int topIndex;
        int secondIndex;
        Comparator<T> comparator;

        private TopTwoTracker(Comparator<T> comparator)
        {
            this.comparator = comparator;
        }

        public void offer(T t, int index)
        {
            if(top == null)
            {
                top = t;
                topIndex = index;
            }
            else
            {
                if(comparator.compare(t, top) > 0)
                {
                    second = top;
                    secondIndex = topIndex;
                    top = t;
                    topIndex = index;
                }
                else if(second == null)
                {
                    second = t;
                    secondIndex = index;
                }
                else if(comparator.compare(t, second) > 0)
                {
                    second = t;
                    secondIndex = index;
                }
            }
        }
    }

    /**
     * The larger end ranks higher. Subtraction is safe for contig coordinates well inside the int
     * range.
     */
    private static class MaxEndTracker extends TopTwoTracker<ContigRead>
    {
        private MaxEndTracker()
        {
            super(new Comparator<ContigRead>()
            {
                public int compare(ContigRead a, ContigRead b) {
                    return a.getEnd() - b.getEnd();
                }
            });
        }
    }
    /**
     * Reversed comparison, so the read with the smallest end ranks highest.
     */
    private static class MinEndTracker extends TopTwoTracker<ContigRead>
    {
        private MinEndTracker()
        {
            super(new Comparator<ContigRead>()
            {
                public int compare(ContigRead a, ContigRead b) {
                    return  b.getEnd() - a.getEnd();
                }
            });
        }
    }

    /**
     * Inner class so it can call the enclosing contig's removeFromContig. It gathers each removed
     * read's span, as half-open intervals for later re-evaluation, and the mate indices still to
     * remove.
     */
    private class Edit
    {
        AssemblyState model;
        private Edit(AssemblyState model) {
            this.model = model;
        }

        Set<Integer> removedIds = new HashSet<Integer>();

        List<Interval> intervals = new ArrayList<Interval>();
        /**
         * The marked variant, so the read is also reset on removal.
         */
        public void addSequence(ContigRead sequence, int indexInContig) throws DocumentOperationException { addSequenceMarked(sequence, indexInContig, true); }

        /**
         * The interval is taken before removeFromContig detaches and possibly resets the read, so
         * it reflects the read's placement in the contig.
         */
        public void addSequenceMarked(ContigRead sequence, int indexInContig, boolean mark) throws DocumentOperationException {
            intervals.add(new Interval(sequence.getStart(), sequence.getEnd() + 1));
            model.stats.removedReads++;
            model.stats.totalRemovedReads++;
            removeFromContig(model, sequence, indexInContig, mark);
        }
    }

    /**
     * An index of -1 means the read must be found by identity, and a read that is not a member
     * throws. The slot is only nulled, and sequenceCount is unchanged, so the caller must later
     * run recomputeBounds, for example through applyEdits.
     */
    public void removeFromContig(AssemblyState model, ContigRead sequence, int indexInContig, boolean mark) throws DocumentOperationException {
        if(indexInContig == -1)
        {
            for(int j = 0; j < sequenceCount; j++)
                if(sequences[j] == sequence)
                {
                    indexInContig = j;
                    break;
                }
            if(indexInContig == -1)
                throw new IllegalStateException();
        }
        if(initialised) {
            // Must run before the back-reference is cleared, since verifyConsensus asserts
            // sequence.contig == this and subtracts the read's quality from every column it
            // covers.
            verifyConsensus(model, sequence, false);
        }
        sequence.contig = null;
        if(mark)
            sequence.reset();
        model.removeRead(sequence);
        model.markUsed(sequence);
        sequences[indexInContig] = null;
    }

    /**
     * Compacts the array first so the bounds reflect only the surviving reads. An empty contig is
     * removed from the model and not re-evaluated.
     */
    private void applyEdits(AssemblyState model, Edit edit) throws DocumentOperationException {
        recomputeBounds();
        if(sequenceCount == 0)
        {
            model.removeContig(contigIndex);
            return;
        }
        for(Interval interval : edit.intervals)
        {
            // Re-evaluates only the columns that lost a read, using each interval's min and
            // inclusive max.
            evaluateRange(model, interval.getMin(), interval.getMaxInclusive(), false, false, false);
        }
        if(initialised && getLength() <= consensusLengthLimit)
        {
            ContigUtils2.verifyConsensus(this, model);
        }
    }

    /**
     * Stable in-place compaction. For example, [A, null, B] with count 3 becomes [A, B, B] with
     * count 2, and the slot past the count is left stale. Bounds come from the surviving reads
     * only.
     */
    private void recomputeBounds()
    {
        int index = 0;
        minStart = Integer.MAX_VALUE;
        maxEnd = Integer.MIN_VALUE;
        for(int oldIndex = 0; oldIndex < sequenceCount; oldIndex++)
        {
            ContigRead c = sequences[oldIndex];
            if(c == null)
                continue;
            sequences[index++] = c;
            minStart = Math.min(minStart, c.getStart());
            maxEnd = Math.max(maxEnd, c.getEnd());
        }
        sequenceCount=index;
    }

    /**
     * The sign of the expected distance is dropped before comparing. Once model.finished is set, a
     * span that fails is retried with the contig length added and subtracted. For example,
     * expected 500 and observed 90 fails, since 90 < 100, but with length 400, 490 lies within
     * [100, 1500] and is accepted.
     */
    private boolean isUnexpectedDistance(AssemblyState model, int distanceInContig, int thisRelativePosition)
    {
        distanceInContig = Math.abs(distanceInContig);

        boolean good = isWithinRange(distanceInContig, thisRelativePosition);
        if(good)
            return false;

        if(model.finished)
        {
            if(isWithinRange(distanceInContig, thisRelativePosition + getLength()))
                return false;
            if(isWithinRange(distanceInContig, thisRelativePosition - getLength()))
                return false;
        }

        return true;
    }

    /**
     * Integer division sets the lower limit. For example, 500 gives [100, 1500] and 4 gives [0,
     * 12].
     */
    private boolean isWithinRange(int distanceInContig, int thisRelativePosition)
    {
        return thisRelativePosition >= distanceInContig / 5 && thisRelativePosition <= distanceInContig * 3;
    }

    /**
     * Tries to append thatRead using the alignment in hit against thisRead, which is already
     * placed here. With checkFirst it only tests, for linear contigs stopping after the flank and
     * mate checks. Every rejection comes before applyGaps, so a false result leaves reads and
     * consensus as they were. Otherwise it inserts gap columns, places thatRead and updates counts
     * and consensus.
     */
    public boolean tryAddSequence(AssemblyState model, ContigRead thisRead, ContigRead thatRead, boolean reverseContigToAdd, boolean checkFirst, ContigBlastResult hit) throws DocumentOperationException {
        if(collisionMethod == CollisionCheckingMethod.None && checkFirst)
            return true;
        if(checksDisabled && checkFirst)
            return true;
        // computeGaps takes lengths in the hit's own order, which reverseContigToAdd swaps
        // relative to thisRead and thatRead.
        ContigRead sequenceAlreadyInContig = reverseContigToAdd ? thisRead : thatRead;
        ContigRead sequenceToAdd = reverseContigToAdd ? thatRead : thisRead;
        int maxGapLength = model.maxGapLength;
        boolean debug = false;
        // Fills hit.gapsInThisSequence and hit.gapsInOtherSequence, which the orientation logic
        // below reads.
        hit.computeGaps(sequenceAlreadyInContig.getUngappedLength(), sequenceToAdd.getUngappedLength(), maxGapLength, debug, sequenceAlreadyInContig.sequenceIndex, model);
        boolean origtoadd = hit.isReverseHit;
        if(debug) {
            DebugLog.log("hit:");
            sequenceAlreadyInContig.applyHit(model, hit);
            ContigUtils.dumpContig(this, "before add", model);
        }
        final GapList thisGaps, otherGaps;
        // When the hit runs opposite to the reads' stored orientation, each gap list is mirrored
        // over its read's ungapped length, and reverseContigToAdd chooses which hit side belongs
        // to thisRead.
        if(ContigUtils.isReversed(thisRead, thatRead, reverseContigToAdd, hit)) {
            if(reverseContigToAdd) {
                thisGaps = hit.gapsInThisSequence.reversed(thisRead.getUngappedLength());
                otherGaps = hit.gapsInOtherSequence.reversed(thatRead.getUngappedLength());
            }
            else {
                thisGaps = hit.gapsInOtherSequence.reversed(thisRead.getUngappedLength());
                otherGaps = hit.gapsInThisSequence.reversed(thatRead.getUngappedLength());
            }
        }
        else {
            if(reverseContigToAdd) {
                thisGaps = hit.gapsInThisSequence;
                otherGaps = hit.gapsInOtherSequence;
            }
            else {
                thisGaps = hit.gapsInOtherSequence;
                otherGaps = hit.gapsInThisSequence;
            }
        }
        // d1 and d2 are thatRead's start and end relative to thisRead, computed without any gaps.
        int d1 = ContigUtils.computeOverhang(thisRead, thatRead, reverseContigToAdd, true, GapList.EMPTY, hit);
        int d2 = ContigUtils.computeOverhang(thisRead, thatRead, reverseContigToAdd, false, GapList.EMPTY, hit);

        // The checked stretch of thisRead excludes the part thatRead hangs past, plus a
        // maxGapLength margin. For example, length 100, d1 20, d2 -10 and maxGapLength 3 give
        // positions 24 to 86.
        int startCheckPosition = Math.max(d1,0) + maxGapLength + 1;
        int endCheckPosition = thisRead.getUngappedLength() - 1 - (Math.max(-d2,0) + maxGapLength);

        // thisRead.start shifted by the number of gap columns thisRead has before
        // startCheckPosition.
        int minCheckUngappedPositionInUnderlying = thisRead.start + thisRead.gaps.countGapsBetween(Integer.MIN_VALUE, startCheckPosition - 1);
        // thisRead's gaps inside the checked stretch, used to gap-adjust thatRead's relative start
        // and end.
        GapList gapsInContigAdjacent = thisRead.gaps.range(startCheckPosition, endCheckPosition);
        int relativePositionOfSequenceToAddAdjusted = ContigUtils.computeOverhang(thisRead, thatRead, reverseContigToAdd, true, gapsInContigAdjacent, hit);
        int relativePositionOfSequenceToAddUnadjusted = ContigUtils.computeOverhang(thisRead, thatRead, reverseContigToAdd, true, GapList.EMPTY, hit);
        if(debug) {
            DebugLog.log("relativePositionOfSequenceToAddGapAdjusted=" + relativePositionOfSequenceToAddAdjusted + " relativePositionOfSequenceToAddWithoutGaps=" + relativePositionOfSequenceToAddUnadjusted);
        }
        int relativeEndOfSequenceToAddAdjusted = ContigUtils.computeOverhang(thisRead, thatRead, reverseContigToAdd, false, gapsInContigAdjacent, hit);

        boolean seqReversed;
        {
            // A reverse hit flips thatRead relative to thisRead's orientation; otherwise thatRead
            // takes thisRead's orientation.
            boolean reverseMate = origtoadd;
            if (reverseMate) {
                seqReversed = !thisRead.reversed;
            } else {
                seqReversed = thisRead.reversed;
            }
        }

        byte[] ungappedSeq = model.scoreParams.getBases(thatRead.sequenceIndex);
        // Gap padding is collected only when it will be used: in the apply pass, or for circular
        // contigs that continue to overhangsEnds. It is null only when the return after the mate
        // checks is certain, so the later pad dereferences are reached with it set.
        GapPadding pad = checkFirst && !isCircular() ? null : new GapPadding();
        if(thatRead.sequenceIndex == 0 && !checkFirst)
        {
            int x = 0;
        }
        NucleotideSequenceDocument seq = model.sequenceAt(thatRead.sequenceIndex);
        // Offset added to read positions when quality values are read from the graph.
        int qualityOffset = model.readScore(thatRead);
        // Qualities are used only for documents that carry them; without them, scanWindow scores
        // every mismatch as 1.
        NucleotideGraph graph = seq instanceof NucleotideGraph ? (NucleotideGraph)seq : null;
        if(graph != null && !graph.hasSequenceQualities())
            graph = null;
        // Checks the parts of thatRead hanging past each end of the checked stretch against the
        // consensus, and records any padding gaps into pad.
        boolean failed = scanAlignment(model, minCheckUngappedPositionInUnderlying, thisRead.getUngappedLength() + gapsInContigAdjacent.totalLength(), ungappedSeq, 0, ungappedSeq.length, relativePositionOfSequenceToAddAdjusted, relativeEndOfSequenceToAddAdjusted, seqReversed, pad, model.maxIndelLength, maxGapLength, graph, qualityOffset);

        if(failed)
            return false;
        // A circular contig cannot be extended, so the new read's projected start and end must
        // fall inside the current bounds.
        if(isCircular()) {
            int pos = thisRead.getStart() + ContigUtils.computeOverhang(thisRead, thatRead, reverseContigToAdd, true, GapList.EMPTY, hit);
            if(pos < minStart)
                return false;
            pos = thisRead.getEnd() + ContigUtils.computeOverhang(thisRead, thatRead, reverseContigToAdd, false, GapList.EMPTY, hit);
            if(pos > maxEnd)
                return false;
        }
        // If the mate is already here, the pair must face opposite ways and span an expected
        // distance. If the mate is in another contig, it must lie near one of that contig's ends.
        if(thatRead.mateIndex >= 0) {
            ContigRead mate = model.reads[thatRead.mateIndex];
            if(mate.contig == this) {
                int relativePositionOfSequenceToAddOldContig = ContigUtils.computeOverhang(thisRead, thatRead, reverseContigToAdd, true, GapList.EMPTY, hit);
                int relativePosition = thisRead.start + relativePositionOfSequenceToAddOldContig;

                int distanceInContig = mate.getSignedStrand();
                int signedStrand = thatRead.strand;
                // The strand sign is flipped when the read will be stored reversed, matching its
                // orientation after placement.
                if(seqReversed)
                    signedStrand = -signedStrand;

                if(distanceInContig > 0) {
                    if(signedStrand > 0)
                        return false;
                    // The observed span runs from the mate's start to the end of thatRead at its
                    // prospective position.
                    if(isUnexpectedDistance(model, distanceInContig, relativePosition + thatRead.getUngappedLength() - mate.getStart()))
                        return false;
                }
                else {
                    if(signedStrand < 0)
                        return false;
                    if(isUnexpectedDistance(model, -distanceInContig, mate.getStart() + mate.getUngappedLength() - relativePosition))
                        return false;
                }
            }
            else if(mate.contig != null) {
                // Rejects a mate lying more than three expected distances from both ends of its
                // contig. For example, with 300 expected, left 1200 and right 950 both exceed 900.
                int distContig = Math.abs(thatRead.strand);
                int left = mate.getLeftExtent();
                int right = mate.getRightExtent();
                if(right > distContig * 3 && left > distContig * 3) {
                    return false;
                }
            }
        }
        // Test-only calls on linear contigs end here; circular contigs still need the
        // overhangsEnds check below.
        if(checkFirst && !isCircular())
            return true;

        // thatRead's new gap list, in its own ungapped coordinates. thisRead's in-window gaps are
        // projected through the hit gaps and shifted by thatRead's relative start. Only those also
        // in otherGaps are kept, trimmed to the interior, then joined with the hit gaps and the
        // padding found by scanWindow.
        GapList finalGapsA = gapsInContigAdjacent.range(1 + maxGapLength, thisRead.getUngappedLength() - 1 - maxGapLength).
                mapThrough(thisGaps).mergeWith(thisGaps).shifted(-relativePositionOfSequenceToAddUnadjusted).common(otherGaps).
                range(1 + maxGapLength, thatRead.getUngappedLength() - 1 - maxGapLength).union(otherGaps).union(pad.otherGaps);
        // Gap columns to insert into the contig: the hit gaps for thisRead combined with its
        // in-window gaps, moved to contig coordinates at minCheckUngappedPositionInUnderlying,
        // plus padding on the contig side.
        GapList finalGapsB = thisGaps.mapThrough(gapsInContigAdjacent).mergeWith(gapsInContigAdjacent).shifted(minCheckUngappedPositionInUnderlying).union(pad.thisGaps);
        // Runs before any change, so a circular contig rejects gaps near its ends without having
        // been modified.
        if(overhangsEnds(finalGapsB))
            return false;
        if(checkFirst)
            return true;
        if(debug) {
            DebugLog.log("a sequenceAlreadyInContig.gapsInContig=" + thisRead.gaps);
            DebugLog.log("a sequenceAlreadyInContig.positionInContig=" + thisRead.start);
        }

        if(debug) {
            DebugLog.log("b sequenceAlreadyInContig.gapsInContig=" + thisRead.gaps);
            DebugLog.log("b sequenceAlreadyInContig.positionInContig=" + thisRead.start);
            ContigUtils.dumpContig(this, "before 1", model);
            DebugLog.log("paddedNewGapsForContig=" + finalGapsB);
        }
        // Inserts the new columns into every read and into the consensus. A null direction lets
        // applyGaps choose the side from thisRead's extents.
        applyGaps(model, thisRead, finalGapsB, null);
        if(debug)
            ContigUtils.dumpContig(this, "before 1.5", model);
        thatRead.reversed = seqReversed;
        // thatRead's start is recomputed, plus the gap columns now present in thisRead up to that
        // point, minus padding gaps inserted into thatRead before its start. For example, 10, plus
        // 2 gaps in thisRead before 13, minus 1 padding gap, gives thisRead.start + 11.
        int relativePositionOfSequenceToAdd = ContigUtils.computeOverhang(thisRead, thatRead, reverseContigToAdd, true, GapList.EMPTY, hit);
        int newRelativePositionOfSequenceToAdd = relativePositionOfSequenceToAdd;
        if(debug) DebugLog.log("a newRelativePositionOfSequenceToAdd="+newRelativePositionOfSequenceToAdd);
        newRelativePositionOfSequenceToAdd += thisRead.gaps.countGapsBetween(Integer.MIN_VALUE, maxGapLength + Math.max(0, relativePositionOfSequenceToAdd));
        if(debug) DebugLog.log("b newRelativePositionOfSequenceToAdd="+newRelativePositionOfSequenceToAdd);
        newRelativePositionOfSequenceToAdd -= pad.otherGaps.countGapsBetween(Integer.MIN_VALUE, Math.max(-relativePositionOfSequenceToAdd, 0) + maxGapLength);
        if(debug) DebugLog.log("c newRelativePositionOfSequenceToAdd="+newRelativePositionOfSequenceToAdd);
        thatRead.start = thisRead.start + newRelativePositionOfSequenceToAdd;
        thatRead.contig = this;
        thatRead.setGaps(finalGapsA, model);
        thatRead.checkGaps();
        // Capacity must cover the new slot before the append below.
        ContigUtils2.growSequenceArray(this, sequenceCount+1);
        sequences[sequenceCount++] = thatRead;
        // Counts reads added since counting began. A negative value switches counting off, and
        // reevaluate sets it to -1.
        if(pendingCount >= 0)
            pendingCount++;
        // Bounds are widened before checkConflict and ensureConsensusCapacity, which both depend
        // on them.
        minStart = Math.min(minStart, thatRead.getStart());
        maxEnd = Math.max(maxEnd, thatRead.getEnd());
        ContigUtils.checkConflict(this, model, thisRead, thatRead, minStart, maxEnd, reverseContigToAdd, true, hit);
        ContigUtils2.ensureConsensusCapacity(this, model);
        if(debug)
            ContigUtils.dumpContig(this, "before adjustConsensusForAddedSequence", model);
        // Adds thatRead's quality to every column it covers, while sequence.contig already points
        // here as verifyConsensus requires.
        if(initialised)
            verifyConsensus(model, thatRead, true);
        if (initialised && getLength() <= consensusLengthLimit) {
            ContigUtils2.verifyConsensus(this, model);
        }
        // If this read reaches the threshold, initialise runs here and evaluates the whole range,
        // since the per-read count update above was skipped.
        initialiseUpTo(sequenceCount, model);
        // Refines only the new read's span, trimming according to ContigEditor.trimEnabled and
        // realigning.
        evaluateRange(model, thatRead.getStart(), thatRead.getEnd(), ContigEditor.trimEnabled, true, false);
        if(debug)
            ContigUtils.dumpContig(this, "after add and after consensus evaluated", model);
        ContigUtils2.updateConsensus(this, model, thatRead.sequenceIndex);
        return true;
    }

    /**
     * Applies only to circular contigs with at least one gap. With length = getLength - overhang +
     * 1, the first gap must lie beyond minStart + length and the last before maxEnd - length. For
     * example, bounds 0 to 1199 with overhang 200 give length 1001, so a first gap at or below
     * 1001 rejects.
     */
    private boolean overhangsEnds(GapList finalGapsB)
    {
        if(isCircular() && finalGapsB.totalLength() > 0)
        {
            int length = getLength() - overhang + 1;
            if(finalGapsB.positionAt(0) <= minStart + length)
                return true;
            if(finalGapsB.positionAt(finalGapsB.size()-1) >= maxEnd - length)
                return true;
        }
        return false;
    }

    /**
     * Adds or subtracts the read's contribution in every column from its start to its end; the
     * contig must be initialised.
     */
    private void verifyConsensus(AssemblyState model, ContigRead sequence, boolean add) {
        assert sequence.contig == this;
        if(!initialised)
            throw new IllegalStateException();
        for(int i = sequence.getStart(); i <= sequence.getEnd(); i++)
            updateConsensus(model, sequence, i, add);
    }

    public void updateConsensus(AssemblyState model, ContigRead sequence, int column, boolean increase) {
        updateColumn(model, sequence, column, column, increase);
    }

    /**
     * The base and quality are read at start but written to column end, so single-column callers
     * pass start equal to end. The quality is negated for removal. For example, removing a 'G'
     * scored 35 lowers totalCounts and countsG by 35. Bases other than A, C, G, T and '-' change
     * only totalCounts. The column call is then redone by ContigEditor.callBase.
     */
    public void updateColumn(AssemblyState model, ContigRead sequence, int start, int end, boolean increase) {
        byte base = sequence.getBaseAt(model.scoreParams.getBases(sequence.sequenceIndex), start);
        int quality = model.scoreRead(sequence, start);
        int column = end - offset;
        if(!increase)
            quality = -quality;
        totalCounts[column] += quality;
        if(base == 'A')
            countsA[column] += quality;
        else if(base == 'C')
            countsC[column] += quality;
        else if(base == 'G')
            countsG[column] += quality;
        else if(base == 'T')
            countsT[column] += quality;
        else if(base == '-')
            countsGap[column] += quality;
        assert totalCounts[column] >= 0;
        assert countsA[column] >= 0;
        assert countsG[column] >= 0;
        assert countsT[column] >= 0;
        assert countsGap[column] >= 0;
        ContigEditor.callBase(this, end);
    }

    /**
     * Inserts the gap columns listed in pad, in contig coordinates, into every read and then into
     * the consensus arrays. Shifting goes left when thisRead's left extent is smaller than its
     * right, unless dir overrides that. It does not change minStart or maxEnd.
     */
    private void applyGaps(AssemblyState model, ContigRead sequenceAlreadyInContig, GapList pad, Boolean dir) throws DocumentOperationException {
        if(pad.totalLength() > 0)
        {
            boolean left = sequenceAlreadyInContig.getLeftExtent() < sequenceAlreadyInContig.getRightExtent();
            if(dir != null)
                left = dir;
            int minGapPosition = minStart;
            int maxGapPosition = maxEnd + 1;
            for(int i = 0; i < sequenceCount; i++)
                sequences[i].shiftGaps(pad, left, model);
            // Gaps are processed first to last. Each shift moves the block between the previous
            // gap and this one left by all gaps not yet placed, then resets the freed columns. For
            // example, gaps at 100 (length 2) and 200 (length 1) reset 97 to 98, then 199.
            if(left)
            {
                int count = pad.size();
                int amount = pad.totalLength();
                for(int i = 0; i < count; i++)
                {
                    int column = pad.positionAt(i);
                    int size = pad.lengthAt(i);
                    ContigUtils2.shiftBasesLeft(model, this, minGapPosition, column - 1, amount);
                    // Uninitialised contigs stop after the first shift, which moves everything
                    // left of the first gap by the full total, and resetRange, which requires
                    // initialisation, is never reached.
                    if(!initialised)
                        break;
                    minGapPosition = column;
                    resetRange(model, column - amount, column - amount + size - 1);
                    amount-=size;
                }
            }
            else
            {
                int count = pad.size();
                int amount = pad.totalLength();
                // Mirror image, processed last to first. For the same gaps, 200 onward moves right
                // by 3 and column 202 is reset; then 100 to 199 moves right by 2 and columns 100
                // to 101 are reset.
                for(int i = count - 1; i >= 0; i--)
                {
                    int column = pad.positionAt(i);
                    int size = pad.lengthAt(i);
                    ContigUtils2.shiftBasesRight(model, this, column, maxGapPosition - 1, amount);
                    if(!initialised)
                        break;
                    amount -= size;
                    maxGapPosition = column;
                    resetRange(model, column + amount, column + amount + size - 1);
                }
            }
            // New columns lengthen the wrapped part, so the overhang grows by the same total.
            if(isCircular())
                overhang += pad.totalLength();
        }
    }

    /**
     * Turns the range into pure gap columns: consensus '-', base counts zeroed, and gap and total
     * counts set to the summed scores of the reads spanning the whole range. The sum is taken at
     * start and is not divided.
     */
    private void resetRange(AssemblyState model, int start, int end) {
        if(!initialised)
            throw new IllegalStateException();
        int averageQualityScore = 0;
        for(int i = 0; i < sequenceCount; i++)
        {
            ContigRead c = sequences[i];
            if(c.getStart() <= start && c.getEnd() >= end)
            {
                averageQualityScore += model.scoreRead(c, start);
            }
        }
        for(int i = start; i <= end; i++)
        {
            int column = i - offset;
            consensus[column] = '-';
            countsA[column] = 0;
            countsC[column] = 0;
            countsG[column] = 0;
            countsT[column] = 0;
            countsGap[column] = averageQualityScore;
            totalCounts[column] = averageQualityScore;
        }
    }

    // Returns true when one of the flanking regions fails to align.
    private boolean scanAlignment(AssemblyState model, int minCheckUngappedPositionInUnderlying, int gappedLengthForChecking, byte[] ungappedSeq, int start, int end, int thatRelativePosition1, int thatRelativePosition2, boolean seqReversed, GapPadding pad, int maxIndelLength, int extraCheck, NucleotideGraph graph, int qualityOffset) {
        // The left flank is checked when thatRead starts before the checked stretch or when
        // extraCheck asks for it. For example, a relative start of -5 compares read bases 4 down
        // to 0 with contig columns walking left from minCheck - 1.
        if(thatRelativePosition1 < 0 || extraCheck > 0)
        {
            int sequenceStart = thatRelativePosition1 < 0 ? -thatRelativePosition1 - 1 : -1;
            int sequenceCheckLength = thatRelativePosition1 < 0 ? -thatRelativePosition1 : 0;
            int thisRelativePositionInContig = minCheckUngappedPositionInUnderlying - minStart + Math.max(thatRelativePosition1, 0);
            boolean b = scanWindow(model, minCheckUngappedPositionInUnderlying - 1 + Math.max(thatRelativePosition1, 0), null, ungappedSeq, graph, qualityOffset, null, start, sequenceCheckLength, end, sequenceStart, thisRelativePositionInContig, seqReversed, -1, pad, maxIndelLength, extraCheck);
            if(!b)
                return true;
        }
        // The right flank, symmetric. For example, with read end 150 and a relative end of 20,
        // bases from 130 on, 20 of them, are compared walking right past the checked stretch.
        if(thatRelativePosition2 > 0 || extraCheck > 0) {
            int sequenceStart = thatRelativePosition2 > 0 ? end - thatRelativePosition2 : end;
            int sequenceCheckLength = thatRelativePosition2 > 0 ? thatRelativePosition2 : 0;
            int lastPosition = minCheckUngappedPositionInUnderlying + gappedLengthForChecking - 1;
            int contigCheckLength = maxEnd - lastPosition + Math.max(-thatRelativePosition2, 0);
            boolean b1 = scanWindow(model, lastPosition + 1 - Math.max(-thatRelativePosition2, 0), null, ungappedSeq, graph, qualityOffset, null, start, sequenceCheckLength, end, sequenceStart, contigCheckLength, seqReversed, 1, pad, maxIndelLength, extraCheck);
            if(!b1)
                return true;
        }
        return false;
    }

    /**
     * Mismatch cost from the lower of two qualities. It is 1 when ends are not trimmed, and the
     * minimum is divided by 30 when model.enabled is set. Above model.limit the cost is 10000,
     * which exceeds any budget. Otherwise values below 1 become 1, 3 becomes 4, 4 becomes 6 and 5
     * or more become m*m/3; for example, 6 gives 12.
     */
    private static int qualityPenalty(AssemblyState model, int q1, int q2) {
        if(!model.trimEnds)
            return 1;
        int m = Math.min(q1, q2);
        if(model.enabled)
            m /= 30;
        if(m > model.limit)
            return 10000;
        if(m < 1)
            m = 1;
        else if(m >= 5)
            m = m * m / 3;
        else if(m >= 4)
            m += 2;
        else if(m >= 3)
            m += 1;
        return m;
    }

    /**
     * Walks outward in direction sign from contigPosition and sequenceStart, both first moved back
     * by extraCheck, comparing the read or other consensus with this consensus. The budgets come
     * from model.minCountFor and model.maxCountFor of the shorter length. It returns false once
     * either budget is exceeded, and padding gaps reach pad only on success. Empty windows pass.
     */
    private boolean scanWindow(AssemblyState model, int contigPosition, ImmutableSequence thisSequence, byte[] ungappedSeq, NucleotideGraph graph, int qualityOffset, int[] qualities, int baseOffset, int sequenceCheckLength, int sequenceLength, int sequenceStart, int contigCheckLength, boolean seqReversed, int sign, GapPadding pad, int maxIndelLength, int extraCheck) {
        int sequenceFrom = sequenceStart - sign * extraCheck;
        int maxToCheckInSequence = sequenceCheckLength + extraCheck;
        int contigFrom = contigPosition - sign * extraCheck;
        int maxToCheckInContig = contigCheckLength + extraCheck;
        assert thisSequence != null || ungappedSeq != null;
        assert thisSequence == null || ungappedSeq == null;
        if(maxToCheckInSequence < 0)
            throw new IllegalStateException("maxToCheckInSequenceToAdd=" + maxToCheckInSequence);
        if(maxToCheckInContig < 0)
            throw new IllegalStateException("maxToCheckInThisContig=" + maxToCheckInContig);
        // An empty window on either side has nothing to contradict, so it passes.
        if(maxToCheckInSequence <= 0 || maxToCheckInContig <= 0)
            return true;
        int mismatchScore = 0;
        int gapCount = 0;
        int highQualityMismatches = 0;
        int minLength = Math.min(maxToCheckInSequence, maxToCheckInContig);
        int maxMismatchScore = model.minCountFor(minLength);
        int maxGapCount = model.maxCountFor(minLength);
        int j = 0, i = 0;

        int contigDir = sign;
        int seqStart = sequenceFrom;
        int seqDir;
        // A reversed read is indexed from its far end and walked the other way. For example,
        // length 150 and start 4 become 145.
        if(seqReversed) {
            seqStart = sequenceLength - 1 - seqStart;
            seqDir = -sign;
        }
        else
            seqDir = sign;
        GapList.Builder contigGaps = null, sequenceGaps = null;
        // tryMerge passes the other contig's start position as baseOffset; the contig side
        // subtracts offset to reach array indices.
        int seqBase = seqStart + baseOffset;
        int contigBase = contigFrom - offset;
        while(j < maxToCheckInContig && i < maxToCheckInSequence) {
            int contigPos = contigBase + j * contigDir;
            int seqPos = seqBase + i * seqDir;
            boolean basesMatch = ContigUtils2.matchesBase(this, thisSequence, ungappedSeq, contigPos, seqPos, seqReversed);
            boolean skipped = false;
            boolean resolved = false;
            if (!basesMatch) {
                // Only while gap budget remains is a mismatch tested as an indel.
                if (gapCount < maxGapCount) {
                    int seqGapRun = ContigUtils.countLeadingGaps(thisSequence, ungappedSeq, seqPos, seqDir, maxToCheckInSequence - i);
                    int contigGapRun = ContigUtils.countLeadingGaps(null, consensus, contigPos, contigDir, maxToCheckInContig - j);
                    // A run of '-' in the read is skipped if the best 5-column match after
                    // skipping is at least as good as without. It records a contig-side gap in
                    // contig coordinates, one column further when walking left. These skips are
                    // neither scored nor counted against the gap budget.
                    if(seqGapRun > 0) {
                        int window = Math.min(maxToCheckInSequence - i - seqGapRun, maxToCheckInContig - j);
                        int skippedMatches = ContigUtils2.countBestMatches(this, thisSequence, ungappedSeq, contigBase + j * contigDir, seqBase + (i + seqGapRun) * seqDir, seqReversed, seqDir, contigDir, 5, window);
                        int currentMatches = ContigUtils2.countBestMatches(this, thisSequence, ungappedSeq, contigBase + j * contigDir, seqBase + i * seqDir, seqReversed, seqDir, contigDir, 5, window);
                        if(skippedMatches >= currentMatches) {
                            if(pad != null)
                            {
                                if(contigGaps == null)
                                    contigGaps = new GapList.Builder();
                                contigGaps.addGap(contigFrom + sign * j + (sign < 0 ? 1 : 0), seqGapRun);
                            }
                            i += seqGapRun;
                            skipped = true;
                            resolved = true;
                        }
                    }
                    else if(contigGapRun > 0) {
                        int window = Math.min(maxToCheckInSequence - i, maxToCheckInContig - j - contigGapRun);
                        int skippedMatches = ContigUtils2.countBestMatches(this, thisSequence, ungappedSeq, contigBase + (j + contigGapRun) * contigDir, seqBase + i * seqDir, seqReversed, seqDir, contigDir, 5, window);
                        int currentMatches = ContigUtils2.countBestMatches(this, thisSequence, ungappedSeq, contigBase + j * contigDir, seqBase + i * seqDir, seqReversed, seqDir, contigDir, 5, window);
                        if(skippedMatches >= currentMatches) {
                            if(pad != null)
                            {
                                if(sequenceGaps == null)
                                    sequenceGaps = new GapList.Builder();
                                sequenceGaps.addGap(sequenceFrom + sign * i + (sign < 0 ? 1 : 0), contigGapRun);
                            }
                            j += contigGapRun;
                            skipped = true;
                            resolved = true;
                        }
                    }
                    else {
                        // With no gap runs, more than one mismatch in the next four columns
                        // triggers a search for a short indel up to maxIndelLength. A skip must
                        // then match perfectly over skip + 3 columns and beat the unskipped count
                        // by more than one. For example, skip 2 matching 5 of 5 advances j by 7
                        // and i by 5.
                        int subWindow = Math.min(4, Math.min(maxToCheckInContig - j, maxToCheckInSequence - i));
                        int subStartMatches = ContigUtils2.countBestMatches(this, thisSequence, ungappedSeq, contigBase + j * contigDir, seqBase + i * seqDir, seqReversed, seqDir, contigDir, subWindow, subWindow);
                        if(subStartMatches < subWindow - 1) {
                            for(int skip = 1; skip <= maxIndelLength; skip++)
                            {
                                int checkWindow = skip + 3;
                                if(i + checkWindow - 1 < maxToCheckInSequence && j + skip + checkWindow - 1 < maxToCheckInContig) {
                                    int skipInContigMatches = ContigUtils2.countBestMatches(this, thisSequence, ungappedSeq, contigBase + (j + skip) * contigDir, seqPos, seqReversed, seqDir, contigDir, checkWindow, checkWindow);
                                    if(skipInContigMatches == checkWindow && skipInContigMatches > subStartMatches + 1) {
                                        if(pad != null)
                                        {
                                            if(sequenceGaps == null)
                                                sequenceGaps = new GapList.Builder();
                                            sequenceGaps.addGap(sequenceFrom + sign * i + (sign < 0 ? 1 : 0), skip);
                                        }
                                        j += skip + checkWindow;
                                        i += checkWindow;
                                        skipped = true;
                                        break;
                                    }
                                }
                                if(j + checkWindow - 1 < maxToCheckInContig && i + skip + checkWindow - 1 < maxToCheckInSequence) {
                                    int skipInSequenceMatches = ContigUtils2.countBestMatches(this, thisSequence, ungappedSeq, contigPos, seqBase + (i + skip) * seqDir, seqReversed, seqDir, contigDir, checkWindow, checkWindow);
                                    if(skipInSequenceMatches == checkWindow && skipInSequenceMatches > subStartMatches + 1) {
                                        if(pad != null)
                                        {
                                            if(contigGaps == null)
                                                contigGaps = new GapList.Builder();
                                            contigGaps.addGap(contigFrom + sign * j + (sign < 0 ? 1 : 0), skip);
                                        }
                                        i += skip + checkWindow;
                                        j += checkWindow;
                                        skipped = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // Mismatches not explained by a gap run are scored, and indel skips also use gap
                // budget. Without qualities each costs 1. In strict mode a gap against a base run
                // of two or more costs 1; otherwise qualityPenalty applies to the consensus
                // column's total count and the read quality.
                if (!resolved) {
                    if (qualities == null && graph == null)
                        mismatchScore++;
                    else {
                        char thisChar = (char) consensus[contigPos];
                        char thatChar = (char) ungappedSeq[seqPos];
                        boolean strictMode = model.strictMode && (thatChar == '-' && countAdjacentMatches(contigPos) >= 2
                                || thisChar == '-' && countAdjacentBases(ungappedSeq, 0, ungappedSeq.length - 1, seqPos) >= 2);
                        int qI = totalCounts[contigPos];
                        int qJ = qualities != null ? qualities[seqPos] : graph.getSequenceQuality(seqPos + qualityOffset);
                        if (Math.min(qI, qJ) >= 30)
                            highQualityMismatches++;
                        mismatchScore += strictMode ? 1 : qualityPenalty(model, qI, qJ);
                    }
                    if (skipped)
                        gapCount++;
                    if(mismatchScore > maxMismatchScore || gapCount > maxGapCount)
                    {
                        return false;
                    }
                    // With the flag set, graph qualities present and ends trimmed, a third
                    // mismatch where both qualities are at least 30 rejects at once.
                    if(FastDeNovoAssembly.rejectHighQualityMismatches && highQualityMismatches >= 3 && graph != null && model.trimEnds)
                        return false;
                }
            }

            // After a skip the indices were already moved, so only plain steps advance both here.
            if (!skipped) {
                i++;
                j++;
            }
        }
        // Padding is merged only after the whole window passes, so a failed scan leaves pad
        // unchanged.
        if(pad != null)
        {
            if(sequenceGaps != null)
                pad.otherGaps = pad.otherGaps.union(sequenceGaps.build());
            if(contigGaps != null)
                pad.thisGaps = pad.thisGaps.union(contigGaps.build());
        }
        return true;
    }

    /**
     * Appends every read of toAdd at toAddOffset with no alignment checks, reversing toAdd first
     * if requested. This method does not remove toAdd from the model.
     */
    public boolean mergeContig(AssemblyState model, Contig toAdd, int toAddOffset, boolean reverse) throws DocumentOperationException {
        if(toAdd == this)
            throw new IllegalStateException();
        // Half the smaller read count becomes the outlier budget if removeOutliersAfterMerge runs.
        int oldCount = Math.min(sequenceCount, toAdd.sequenceCount);
        boolean debug = false;
        if(isCircular() || toAdd.isCircular())
            throw new IllegalStateException();
        if (reverse)
            ContigUtils.reverseContig(toAdd, model);
        {
            // toAdd's counts must exist before updateBounds copies its columns into this contig.
            if (initialised && !toAdd.initialised)
                toAdd.initialise(model);
            ContigUtils2.growSequenceArray(this, sequenceCount + toAdd.sequenceCount);
            int start = Integer.MAX_VALUE, end = Integer.MIN_VALUE;
            if (debug) {
                ContigUtils.dumpContig(this, "before merge this", model);
                ContigUtils.dumpContig(toAdd, "before merge toAdd", model);
                GeneralUtilities.println("relativePosition=" + toAddOffset + " rev="+reverse);
            }
            for (int i = 0; i < toAdd.sequenceCount; i++) {
                ContigRead sequence = toAdd.sequences[i];
                // This local offset is a contig position, not the array-offset field: each read
                // keeps its left extent within toAdd and is shifted by minStart + toAddOffset.
                int offset = sequence.getLeftExtent() + minStart + toAddOffset;
                sequence.contig = this;
                sequences[sequenceCount++] = sequence;
                if(pendingCount >= 0)
                    pendingCount++;
                sequence.start = offset;
                start = Math.min(start, sequence.getStart());
                end = Math.max(end, sequence.getEnd());
            }
            updateBounds(model, toAdd, false, debug, start, end);
        }
        if(FastDeNovoAssembly.removeOutliersAfterMerge) {
            removeOutliers(model, oldCount / 2, 0, true, false, false);
        }
        return true;
    }

    /**
     * Finds a 50-column slot where unusually many paired reads miss a mate they should have inside
     * the contig, and treats it as a break point. Reads clearly on the peak's side that matches
     * slotLocation move to a new contig, and ambiguous reads are removed. Pairs in the contig get
     * the same decision. Returns whether anything changed.
     */
    public boolean fillMissingSequences(AssemblyState model) throws DocumentOperationException {
        if(model.markReads && model.hasCutoff()) {
            int slotSize = 50;
            int slotRadius = 2;
            // Rounds up, so a 430-column contig has 9 slots.
            int slotCount = (getLength() + slotSize - 1) / slotSize;
            int[] expectedCoverageBySlot = new int[slotCount];
            int totalExpected = 0;
            int totalSeen = 0;
            for(int i = 0; i < sequenceCount; i++) {
                ContigRead c = sequences[i];
                // Slots are assigned by read midpoint relative to minStart.
                int slot = ((c.getEnd() + c.getStart()) / 2 - minStart) / slotSize;
                if(c.mateIndex < 0)
                    continue;
                ContigRead mate = model.reads[c.mateIndex];
                boolean mateInContig = mate.contig == this;
                totalSeen++;
                if(mateInContig)
                    continue;
                // The mate counts as expected inside the contig when the contig extends more than
                // twice the expected distance beyond the read, in the mate's direction.
                int maxError = Math.abs(c.strand) * 2;
                boolean expected = false;
                if(c.getSignedStrand() > 0) {
                    if(c.getRightExtent() > maxError)
                        expected = true;
                }
                if(c.getSignedStrand() < 0) {
                    if(c.getLeftExtent() > maxError)
                        expected = true;
                }
                if(expected) {
                    if(slot < 3)
                        expected = false;
                    // Together with the j = 0 pass, which adds to the centre twice, the centre
                    // slot gains 3 and each immediate neighbour 1.
                    expectedCoverageBySlot[slot]++;
                    for(int j = 0; j < slotRadius; j++) {
                        if(slot - j >= 0)
                            expectedCoverageBySlot[slot - j]++;
                        if(slot + j < slotCount)
                            expectedCoverageBySlot[slot + j]++;
                    }
                    totalExpected++;
                }
            }

            int maxSlot = -1;
            int maxCount = 0;
            // Average smoothed count per slot. For example, 40 expected reads and 10 slots give
            // 20, so a peak needs at least 40 and at least 6.
            int threshold = (totalExpected * (1+slotRadius*2)) / slotCount;
            for(int i = 0; i < slotCount; i++) {
                if(expectedCoverageBySlot[i] > maxCount) {
                    maxSlot = i;
                    maxCount = expectedCoverageBySlot[i];
                }
            }
            final NewLocation slotLocation;
            // A peak in the first half of the contig means the reads on its left go to the new
            // contig.
            if(maxSlot < slotCount / 2)
                slotLocation = NewLocation.Left;
            else
                slotLocation = NewLocation.Right;
            List<ContigRead> reads = new ArrayList<ContigRead>();
            if(maxSlot >= 0 && maxCount >= threshold * 2 && maxCount >= 6) {
                GeneralUtilities.println("found missing");
                Edit e = null;
                // Holds the decision made for a read whose mate is also here, so the mate gets the
                // same decision. Entries are consumed when reached, and any left over at the end
                // throws.
                Map<Integer, NewLocation> ids = new HashMap<Integer, NewLocation>();
                for(int i = 0; i < sequenceCount; i++) {
                    ContigRead c = sequences[i];
                    int slot = ((c.getEnd() + c.getStart()) / 2 - minStart) / slotSize;
                    NewLocation newLocation = ids.get(c.sequenceIndex);
                    if(newLocation != null) {
                        ids.remove(c.sequenceIndex);
                    }
                    else {
                        if(c.mateIndex >= 0) {
                            ContigRead mate = model.reads[c.mateIndex];
                            boolean mateInContig = mate.contig == this;
                            int newLocationM;
                            // A mate placed here uses its midpoint. Otherwise its midpoint is
                            // projected from the expected distance; for example, a positive 400,
                            // end 1000, length 100 and mate length 100 give 1250.
                            if(mateInContig)
                                newLocationM = (mate.getEnd() + mate.getStart()) / 2;
                            else {
                                int signedStrand = c.getSignedStrand();
                                if(signedStrand > 0)
                                    newLocationM = c.getEnd() - c.getUngappedLength() + signedStrand - mate.getUngappedLength() / 2;
                                else
                                    newLocationM = c.getStart() + c.getUngappedLength() + c.getSignedStrand() + mate.getUngappedLength() / 2;
                            }
                            int slotM = (newLocationM - minStart) / slotSize;
                            // A side is clear only when the slot is more than slotRadius away from
                            // the peak.
                            boolean leftOk = slot < maxSlot - slotRadius;
                            boolean leftOkM = slotM < maxSlot - slotRadius;
                            boolean rightOk = slot > maxSlot + slotRadius;
                            boolean rightOkM = slotM > maxSlot + slotRadius;
                            // Both reads clear on one side keep that side. Reads clear on opposite
                            // sides span the peak and are removed. If only one is clear, the side
                            // it is clear on is used. If neither is, their average slot decides,
                            // and the peak slot itself means removal.
                            if (leftOkM && leftOk)
                                newLocation = NewLocation.Left;
                            else if (rightOkM && rightOk)
                                newLocation = NewLocation.Right;
                            else if ((leftOkM && rightOk) || (rightOkM && leftOk))
                                newLocation = NewLocation.Remove;
                            else {
                                if (!leftOk && !leftOkM) {
                                    if (!rightOk && !rightOkM) {
                                        int slotA = (slot + slotM) / 2;
                                        if (slotA < maxSlot)
                                            newLocation = NewLocation.Left;
                                        else if (slotA > maxSlot)
                                            newLocation = NewLocation.Right;
                                        else
                                            newLocation = NewLocation.Remove;
                                    } else
                                        newLocation = NewLocation.Right;
                                } else
                                    newLocation = NewLocation.Left;
                            }
                            if(mateInContig)
                                ids.put(mate.sequenceIndex, newLocation);
                        }
                        else {
                            // Unpaired reads follow their own slot; a read in the peak slot is
                            // removed.
                            if (slot > maxSlot)
                                newLocation = NewLocation.Right;
                            else if (slot < maxSlot)
                                newLocation = NewLocation.Left;
                            else
                                newLocation = NewLocation.Remove;
                        }
                    }
                    // Reads that move are detached without reset so their placement can seed the
                    // new contig.
                    if(newLocation == slotLocation) {
                        reads.add(c);
                        if (e == null)
                            e = new Edit(model);
                        e.addSequenceMarked(c, i, false);
                    }
                    else if(newLocation == NewLocation.Remove) {
                        if (e == null)
                            e = new Edit(model);
                        e.addSequence(c, i);
                    }
                }
                if(!ids.isEmpty())
                    throw new IllegalStateException();
                // A single moved read cannot form a contig, so it is reset and stays detached.
                if(reads.size() == 1)
                    reads.get(0).reset();
                if(e == null)
                    return false;
                // Edits are applied before the new contig is created, so this contig is compacted
                // and re-evaluated without the moved reads.
                applyEdits(model, e);
                if(reads.size() > 1) {
                    model.createContig(reads);
                    model.stats.addContigs(1, false);
                    // Moved reads were counted as removed by the Edit; that is undone since they
                    // now belong to the new contig.
                    model.stats.removedReads-=reads.size();
                    if(sequenceCount == 0)
                        throw new IllegalStateException();
                    ContigUtils.dumpConsensus(this);
                    ContigUtils.dumpConsensus(model.contigs.get(model.contigs.size() - 1));
                }
                return true;
            }
        }
        return false;
    }

    private enum NewLocation
    {
        Left,
        Right,
        Remove,
    }

    /**
     * Requires detectVariants, trimmed ends and hitCount of at least limit * 30. It scans columns
     * for two bases that each reach that count and compares their mean distances toward the read
     * pairs' right and left ends. It returns at the first such column, and nothing besides
     * initialise changes state.
     */
    private void checkForVariants(AssemblyState model) throws DocumentOperationException {
        if(!FastDeNovoAssembly.detectVariants)
            return;
        if(!model.trimEnds)
            return;
        int minCount = model.limit * 30;
        if(hitCount < minCount)
            return;
        initialise(model);
        for(int i = minStart; i <= maxEnd; i++) {
            int column = i - offset;
            boolean a = countsA[column] >= minCount;
            boolean c = countsC[column] >= minCount;
            boolean g = countsG[column] >= minCount;
            boolean t = countsT[column] >= minCount;
            // Bases are taken in A, C, G, T order. If three qualify, the later one overwrites
            // base2; for example, A, C and G give A and G.
            int base1 = 0, base2 = 0;
            if(a)
                base1 = 'A';
            if(c)
            {
                if(base1 == 0)
                    base1 = 'C';
                else
                    base2 = 'C';
            }
            if(g)
            {
                if(base1 == 0)
                    base1 = 'G';
                else
                    base2 = 'G';
            }
            if(t)
            {
                if(base1 == 0)
                    base1 = 'T';
                else
                    base2 = 'T';
            }
            if(base2 == 0)
                continue;

            int averageDefaultDistance1 = averageDistance(model, i, (char)base1, true) - averageDistance(model, i, (char)base1, false);
            int averageDefaultDistance2 = averageDistance(model, i, (char)base2, true) - averageDistance(model, i, (char)base2, false);

            if(averageDefaultDistance1 <= averageDefaultDistance2) {

            }
            else {

            }
            return;
        }

    }

    /**
     * Integer mean, over reads covering column i with the given base, of the distance from i to
     * the farther end, or nearer start, of the read and its mate together. When no read qualifies,
     * count is zero and the division throws ArithmeticException.
     */
    private int averageDistance(AssemblyState model, int i, char base, boolean right) {
        long total = 0;
        int count = 0;
        for(int j = 0; j < sequenceCount; j++) {
            ContigRead c = sequences[j];
            if(c.getStart() <= i && c.getEnd() >= i) {
                char b = (char) c.getBaseAt(model.scoreParams.getBases(c.sequenceIndex), i);
                if(b == base) {
                    count++;
                    ContigRead mate = c.mateIndex >= 0 ? model.reads[c.mateIndex] : null;
                    int distance;
                    if(right) {
                        int end = mate != null ? Math.max(c.getEnd(), mate.getEnd()) : c.getEnd();
                        distance = end - i;
                    }
                    else {
                        int start = mate != null ? Math.min(c.getStart(), mate.getStart()) : c.getStart();
                        distance = i - start;
                    }
                    total += distance;
                }
            }
        }
        return (int) (total / count);
    }

    /**
     * Tries to join toAdd to this contig through a hit between thisRead, placed here, and
     * thatRead, placed in toAdd; toAdd may be this contig, giving circularisation. Flanks are
     * checked with scanWindow, the overlap with checkMergeQuality, and optionally pair distances.
     * Only then does it insert gaps, move toAdd's reads and drop toAdd, or set the overhang when
     * joining itself.
     */
    public boolean tryMerge(AssemblyState model, Contig toAdd, ContigRead thisRead, ContigRead thatRead, boolean reverse, boolean checkFirst, ContigBlastResult hit) throws DocumentOperationException {
        if(toAdd.isCircular())
            return false;
        int oldCount = Math.min(sequenceCount, toAdd.sequenceCount);
        if(collisionMethod == CollisionCheckingMethod.None && checkFirst)
            return true;

        GapList thisGaps, otherGaps;
        if(ContigUtils.isReversed(thisRead, thatRead, reverse, hit)) {
            if(reverse) {
                thisGaps = hit.gapsInThisSequence.reversed(thisRead.getUngappedLength());
                otherGaps = hit.gapsInOtherSequence.reversed(thatRead.getUngappedLength());
            }
            else {
                thisGaps = hit.gapsInOtherSequence.reversed(thisRead.getUngappedLength());
                otherGaps = hit.gapsInThisSequence.reversed(thatRead.getUngappedLength());
            }

        }
        else {
            if(reverse) {
                thisGaps = hit.gapsInThisSequence;
                otherGaps = hit.gapsInOtherSequence;
            }
            else {
                thisGaps = hit.gapsInOtherSequence;
                otherGaps = hit.gapsInThisSequence;
            }
        }
        // Left-associative != acts as XOR. For example, a reverse hit with thisRead forward and
        // thatRead reversed gives (true != false) != true, which is false, so no flip.
        boolean flip = hit.isReverseHit != thisRead.reversed != thatRead.reversed;
        boolean within = toAdd == this;
        // A contig cannot be joined to itself in the opposite orientation.
        if(flip && within)
            return false;
        // Padding is skipped only for pure checks between two different linear contigs, which
        // return before padding is used.
        GapPadding pad = checkFirst && !isCircular() && !within ? null : new GapPadding();

        // thisRead-relative start of thatRead, with thisRead's gaps applied (thisOverhang) and
        // without them (d2).
        int thisOverhang = ContigUtils.computeOverhang(thisRead, thatRead, reverse, true, thisRead.gaps, hit);
        int d2 = ContigUtils.computeOverhang(thisRead, thatRead, reverse, true, GapList.EMPTY, hit);
        int thisStart = ContigUtils.computeStart(thisRead, thatRead, reverse, hit);
        int thisEnd = ContigUtils.computeEnd(thisRead, thatRead, reverse, hit);

        // Overlap span of the hit within toAdd, relative to toAdd.minStart.
        int realStart = ContigUtils.computeStart(thatRead, thisRead, !reverse, hit) - toAdd.minStart;
        int realEnd = ContigUtils.computeEnd(thatRead, thisRead, !reverse, hit) - toAdd.minStart;

        int startDistance = thisStart - minStart;
        int endDistance = realStart - toAdd.minStart;

        int x1 = startDistance;
        int x2 = endDistance;

        // Columns from the overlap end to each contig's right end. Under a flip, toAdd's left and
        // right distances swap roles.
        int y1 = maxEnd - thisEnd;
        int y2 = toAdd.maxEnd - realEnd;

        if(flip) {
            int temp = x2;
            x2 = y2;
            y2 = temp;
        }

        // Differences in flank length between the two sides, passed to wouldOverlapCircle.
        int distanceInThis = x2 - x1;
        int distanceInThat = y2 - y1;

        {
            // A flipped toAdd is read from its far end, so the overlap span is mirrored. For
            // example, length 500 with span 100 to 200 becomes 299 to 399.
            if(flip) {
                int temp = realStart;
                realStart = realEnd;
                realEnd = temp;
                realStart = toAdd.getLength() - 1 - realStart;
                realEnd = toAdd.getLength() - 1 - realEnd;
            }
        }

        int extraCheck = 0;
        {
            int minCheckInThisExclusive = thisStart - 1;
            int minCheckInThatExclusive = realStart - 1;
            int maxCheckInThisRelativeToMinExclusive = thisStart - minStart;
            // Left flank: walks left from just before the overlap in both consensuses, using
            // toAdd.totalCounts as the other side's qualities.
            boolean good = scanWindow(model, minCheckInThisExclusive, null, toAdd.consensus, null, -1, toAdd.totalCounts, toAdd.getStartPosition(), realStart, toAdd.getLength(), minCheckInThatExclusive, maxCheckInThisRelativeToMinExclusive, flip, -1, pad, model.maxIndelLength, extraCheck);
            if(!good)
                return false;
        }

        {
            int minCheckInThisInclusive = thisEnd + 1;
            int minCheckInThat = realEnd + 1;
            int maxCheckInThisInclusive = maxEnd - thisEnd;
            int maxCheckInThatPastIndex = toAdd.getLength() - 1 - realEnd;
            // Right flank: walks right from just after the overlap to each contig's end.
            boolean good = scanWindow(model, minCheckInThisInclusive, null, toAdd.consensus, null, -1, toAdd.totalCounts, toAdd.getStartPosition(), maxCheckInThatPastIndex, toAdd.getLength(), minCheckInThat, maxCheckInThisInclusive, flip, 1, pad, model.maxIndelLength, extraCheck);
            if (!good)
                return false;
        }
        // Without padding and with checkFirst, this runs checkMergeQuality over the gapped
        // overlap.
        if(!tryMergeAt(model, toAdd, thisRead, thatRead, null, flip, d2, thisGaps, otherGaps, false, true, thisStart, thisEnd, realStart, realEnd))
            return false;
        // Each contig's reads with mates in a third contig are checked; under a flip the gap
        // arguments swap with the orientation.
        if(FastDeNovoAssembly.checkMergeDistances) {
            if(wouldOverlapCircle(model, toAdd, distanceInThis, distanceInThat))
                return false;
            if(flip) {
                if(toAdd.wouldOverlapCircle(model, this, -distanceInThat, -distanceInThis))
                    return false;
            }
            else {
                if(toAdd.wouldOverlapCircle(model, this, -distanceInThis, -distanceInThat))
                    return false;
            }
        }

        // Test-only merges of different linear contigs end here; circular or self merges continue
        // to the placement checks.
        if (checkFirst && !isCircular() && !within)
            return true;

        // thatRead's position relative to thisRead in the merged contig. A positive value adds the
        // padding gaps now falling between them. A negative one is taken from toAdd's side, must
        // be negative, and loses the padding gaps inserted before thatRead there.
        int newRelativePositionOfOtherSequenceAdjusted = thisOverhang;
        {
            if(newRelativePositionOfOtherSequenceAdjusted > 0)
                newRelativePositionOfOtherSequenceAdjusted += pad.thisGaps.countGapsBetween(thisRead.start + 1, thisRead.start + thisOverhang);
            else if(newRelativePositionOfOtherSequenceAdjusted < 0)
            {
                int a;
                if(flip)
                    a = ContigUtils.computeOverhang(thatRead, thisRead, !reverse, false, thatRead.gaps, hit);
                else
                    a = - ContigUtils.computeOverhang(thatRead, thisRead, !reverse, true, thatRead.gaps, hit);

                if(a >= 0)
                    throw new IllegalStateException("relativePositionOfSequenceInContigToAddGapAdjusted="+newRelativePositionOfOtherSequenceAdjusted+" relativePositionOfSequenceToAddInFinalContig="+a);
                newRelativePositionOfOtherSequenceAdjusted = a - pad.otherGaps.countGapsBetween(realStart + a + 1, realStart);
            }
        }

        // A circular contig cannot grow, so the whole of thatRead's contig, taken from its
        // extents, must fit within the current bounds.
        if(isCircular()) {
            int overhang1 = flip ? thatRead.getRightExtent() : thatRead.getLeftExtent();
            int overhang2 = flip ? thatRead.getLeftExtent() : thatRead.getRightExtent();
            int pos = thisRead.getStart() + ContigUtils.computeOverhang(thisRead, thatRead, reverse, true, GapList.EMPTY, hit) - overhang1;
            if (pos < minStart)
                return false;
            pos = thisRead.getEnd() + ContigUtils.computeOverhang(thisRead, thatRead, reverse, false, GapList.EMPTY, hit) + overhang2;
            if (pos > maxEnd)
                return false;
        }
        // The apply pass inserts the reconciled gap columns into both contigs; with checkFirst it
        // only confirms the end check.
        if(!tryMergeAt(model, toAdd, thisRead, thatRead, pad, flip, d2, thisGaps, otherGaps, false, checkFirst, thisStart, thisEnd, realStart, realEnd))
            return false;
        if(checkFirst && !within)
            return true;
        // Joining a contig to itself must not overlap the two reads. The distance between
        // thatRead's current start and its start implied by the hit becomes the circular overhang.
        if(within)
        {
            int contigRelativePositionOfThatSequenceUnadjusted = thisRead.start + newRelativePositionOfOtherSequenceAdjusted;
            int distance;
            if(thatRead.start > thisRead.start) {
                if(thisRead.getEnd() + newRelativePositionOfOtherSequenceAdjusted >= thatRead.getStart())
                    return false;
                distance = thatRead.start - contigRelativePositionOfThatSequenceUnadjusted;
            } else {
                if(thisRead.getStart() + newRelativePositionOfOtherSequenceAdjusted <= thatRead.getEnd())
                    return false;
                distance = contigRelativePositionOfThatSequenceUnadjusted - thatRead.start;
            }
            if(checkFirst)
                return true;
            setOverhang(model, distance);
            return true;
        }
        // thatRead's start in toAdd is the anchor; every other read keeps its offset from it.
        int oldPosition = thatRead.start;
        int newContigRelativePositionOfOtherSequence = thisRead.start + newRelativePositionOfOtherSequenceAdjusted;

        if(initialised && !toAdd.initialised)
            toAdd.initialise(model);
        ContigUtils2.growSequenceArray(this, sequenceCount+toAdd.sequenceCount);
        int newPositionMin = Integer.MAX_VALUE, newPositionMax = Integer.MIN_VALUE;
        // Moves every read of toAdd. For example, without a flip, new position 500, anchor 120 and
        // read start 150 give 530. With a flip the offset is subtracted, the start is corrected by
        // the difference in gapped length from thatRead, and the gaps are mirrored.
        for(int i = 0; i < toAdd.sequenceCount; i++) {
            ContigRead sequence = toAdd.sequences[i];
            sequence.contig = this;
            sequences[sequenceCount++] = sequence;
            if(pendingCount >= 0)
                pendingCount++;
            int offsetInOtherContig = sequence.start - oldPosition;
            if(flip) {
                sequence.reversed = !sequence.reversed;
                sequence.start = newContigRelativePositionOfOtherSequence - offsetInOtherContig;
                sequence.start += thatRead.getGappedLength() - sequence.getGappedLength();
                sequence.setGaps(sequence.gaps.reversed(sequence.getUngappedLength()), model);
                sequence.checkGaps();
            } else
                sequence.start = newContigRelativePositionOfOtherSequence + offsetInOtherContig;
            newPositionMin = Math.min(newPositionMin, sequence.getStart());
            newPositionMax = Math.max(newPositionMax, sequence.getEnd());
            // checkConflict runs once thatRead is placed, using the bounds gathered up to that
            // read.
            if(sequence == thatRead)
                ContigUtils.checkConflict(this, model, thisRead, thatRead, newPositionMin, newPositionMax, reverse, false, hit);
        }

        // Widens the bounds, brings over toAdd's consensus and counts, and evaluates the overlap;
        // toAdd is dropped only afterwards.
        updateBounds(model, toAdd, flip, false, newPositionMin, newPositionMax);
        model.removeContig(toAdd.contigIndex);
        if(FastDeNovoAssembly.removeOutliersAfterMerge) {
            removeOutliers(model, oldCount / 2, 0, true, false, false);
        }
        checkForVariants(model);
        return true;
    }

    /**
     * Initialises first so the column arrays exist. If the overhang exceeds the length, the bounds
     * grow by the difference and the new columns are cleared to 'N'. For example, length 800 and
     * distance 1000 add 200 columns. ContigEditor.foldColumns is then applied.
     */
    public void setOverhang(AssemblyState model, int distance) throws DocumentOperationException {
        initialise(model);
        overhang = distance;
        int length = getLength();
        if(distance > length) {
            int oldMaxEnd = maxEnd;
            maxEnd += distance - length;
            ContigUtils2.ensureConsensusCapacity(this, model);
            clearRange(oldMaxEnd + 1, maxEnd + 1);
        }
        ContigEditor.foldColumns(this);
    }

    /**
     * Returns false when both gaps are positive. Otherwise it flags a read whose mate is in a
     * third contig, which lies within one expected distance of an end, and whose reach exceeds
     * twice that distance once the gap is added. For example, 400 expected, extent 100 and length
     * 150 give 250, and with a gap of 600 that becomes 850 > 800.
     */
    private boolean wouldOverlapCircle(AssemblyState model, Contig toAdd, int gapLeft, int gapRight) {
        if(gapRight > 0 && gapLeft > 0)
            return false;
        int count = 0;
        int spanning = 0;
        for(int i = 0; i < sequenceCount; i++) {
            ContigRead sequence = sequences[i];
            ContigRead mate = sequence.getMate(model);
            if(mate != null && mate.contig != this && mate.contig != toAdd) {
                int meanLength = Math.abs(sequence.getSignedStrand());
                if(gapLeft > 0) {
                    if(sequence.getLeftExtent() + sequence.getUngappedLength() < meanLength && sequence.getLeftExtent() + sequence.getUngappedLength() + gapLeft > meanLength * 2) {
                        count++;
                    }
                }
                if(gapRight > 0) {
                    if(sequence.getRightExtent() + sequence.getUngappedLength() < meanLength && sequence.getRightExtent() + sequence.getUngappedLength() + gapRight > meanLength * 2) {
                        count++;
                    }
                }
            }
            if(mate != null && mate.contig == toAdd)
                spanning++;
        }
        boolean value = count >= 1;
        if(value)
        {
            int b =0;
        }
        return value;
    }

    /**
     * Widens the bounds to cover the moved reads. The mid range is where old and new spans
     * overlap. For example, old 0 to 999 and new 900 to 1500 give mid 900 to 999 and copy toAdd's
     * bases into 1000 to 1500. Newly exposed columns come from toAdd's consensus, limited to
     * toAdd's length, before the overlap is evaluated.
     */
    private void updateBounds(AssemblyState model, Contig toAdd, boolean flip, boolean debug, int newPositionMin, int newPositionMax) throws DocumentOperationException {
        int oldMinStart = minStart;
        int oldMaxEnd = maxEnd;
        minStart = Math.min(minStart, newPositionMin);
        maxEnd = Math.max(maxEnd, newPositionMax);
        int midStart = Math.max(oldMinStart, newPositionMin);
        int midEnd = Math.min(oldMaxEnd, newPositionMax);
        ContigUtils2.ensureConsensusCapacity(this, model);
        if(newPositionMin < oldMinStart)
        {
            ContigUtils2.copyBases(model, this, newPositionMin, Math.min(toAdd.getLength(), oldMinStart - newPositionMin), toAdd, flip, true);
        }
        if(newPositionMax > oldMaxEnd)
            ContigUtils2.copyBases(model, this, newPositionMax - Math.min(toAdd.getLength(), newPositionMax - oldMaxEnd) + 1, Math.min(toAdd.getLength(), newPositionMax - oldMaxEnd), toAdd, flip, false);

        if(initialised)
        {
            // The copied count columns start where the spans meet and are limited by both old and
            // toAdd lengths. A flipped toAdd is read backward from its maxEnd.
            int startInOldContig = Math.max(oldMinStart, newPositionMin);
            int length = Math.min(oldMaxEnd - newPositionMin + 1, newPositionMax - oldMinStart + 1);
            int max = oldMaxEnd - oldMinStart + 1;
            if(length > max)
                length = max;
            if(length > toAdd.getLength())
                length = toAdd.getLength();
            int startInOther = Math.max(0, oldMinStart - newPositionMin);
            ContigUtils2.copyColumns(model, this, toAdd, flip ? toAdd.maxEnd - startInOther : toAdd.minStart + startInOther, startInOldContig, length, flip);
        }

        // If the spans do not touch, the columns between them are cleared; clearRange takes an
        // exclusive end.
        if(midEnd < midStart)
            clearRange(midEnd + 1, midStart);
        if(consensusLengthLimit > 0 || undefinedIndex >= 0)
        {
            if(!initialised && midEnd >= midStart)
                evaluateRange(model, midStart, midEnd, false, false, false);
            ContigUtils2.updateConsensus(this, model, toAdd.contigIndex);
        }

        if(debug) {
            ContigUtils.dumpContig(this, "before eval", model);
        }
        // Refines the overlap with trimming and realignment now that both contigs' reads share one
        // axis.
        if(midEnd >= midStart)
            evaluateRange(model, midStart, midEnd, ContigEditor.trimEnabled, true, false);

        if(debug) {
            ContigUtils.dumpContig(this, "before check", model);
        }
        ContigUtils2.updateConsensus(this, model, toAdd.contigIndex);
        // Runs the pair-distance check on the new layout.
        checkDistances(model);
    }

    /**
     * The end is exclusive. Count arrays are cleared only if allocated, since they may not exist
     * before initialise.
     */
    private void clearRange(int start, int end) {
        for(int column = start; column < end; column++) {
            int index = column - offset;
            consensus[index] = 'N';
            if(totalCounts != null)
                totalCounts[index] = 0;
            if(countsA != null)
            {
                countsA[index] = 0;
                countsC[index] = 0;
                countsG[index] = 0;
                countsT[index] = 0;
                countsGap[index] = 0;
            }
        }
    }

    /**
     * Active only for a non-zero tolerance. Every pair inside the contig must carry opposite
     * signed values and span within |expected| / tolerance, or it throws. For example, 500 and
     * tolerance 4 allow 125, so a span of 640 throws.
     */
    private void checkDistances(AssemblyState model) {
        if(tolerance == 0.0)
            return;
        for(int i = 0; i < sequenceCount; i++) {
            ContigRead r = sequences[i];
            if(r.mateIndex >= 0) {
                ContigRead mate = model.reads[r.mateIndex];
                if(mate.contig == this) {
                    int signedStrand = r.getSignedStrand();
                    if(mate.getSignedStrand() != -signedStrand)
                        throw new IllegalStateException();
                    int distance;
                    if(signedStrand > 0) {
                        distance = mate.getEnd() - r.getStart();
                    }
                    else {
                        distance = r.getEnd() - mate.getStart();
                    }
                    signedStrand = Math.abs(signedStrand);
                    int distanceOff = Math.abs(signedStrand - distance);
                    double maxDistanceOff = signedStrand / tolerance;
                    if(distanceOff > maxDistanceOff)
                        throw new IllegalStateException("distanceOff="+distanceOff+" but expected less than "+maxDistanceOff);
                }
            }
        }
    }

    /**
     * Reconciles the hit's gap lists with the gaps both reads already carry, then converts them
     * into contig-coordinate gap columns for each contig. With checkFirst it checks quality,
     * unless padding was given, which skips that check. Otherwise it initialises if due and
     * inserts the columns into both contigs.
     */
    private boolean tryMergeAt(AssemblyState model, Contig toAdd, ContigRead thisSequence, ContigRead thatSequence, GapPadding pad, boolean reverse, int thisRelativePositionUnadjusted, GapList thisGaps, GapList otherGaps, boolean debug, boolean checkFirst, int minCheckInThisExclusive, int maxCheckInThisExclusive, int minCheckInThatExclusive, int maxCheckInThatExclusive) throws DocumentOperationException {
        GapList relativePositionOfSequenceInContigToAddGaps = thisSequence.gaps;
        GapList thatSequenceGaps = thatSequence.gaps;
        if(reverse)
            thatSequenceGaps = thatSequenceGaps.reversed(thatSequence.getUngappedLength());
        final int depth = 3;
        if(debug)
        {
            DebugLog.log("hitGapsForSequenceAlreadyInContig0=" + thisGaps + " hitGapsForSequenceInContigToAdd=" + otherGaps);
        }
        // Moves gaps of increasing length between the two sequences so that they line up.
        for(int k = 1; k <= depth; k++) {
            // Rounds 1 and 2 take gaps of exactly that length; round 3 takes every gap of length 3
            // or more.
            int head = k == depth ? Integer.MAX_VALUE : k;
            // Projects thisSequence's existing gaps in this length band through the hit into
            // thatSequence's frame, keeping only the interior. Where they coincide with hit gaps,
            // both hit lists receive them.
            GapList zz = relativePositionOfSequenceInContigToAddGaps.withLengthBetween(k, head).mapThrough(thisGaps).mergeWith(thisGaps).shifted(-thisRelativePositionUnadjusted).range(1, thatSequence.getUngappedLength()-1 + otherGaps.totalLength());
            GapList gapsToPush1 = zz.shifted(thisRelativePositionUnadjusted).common(thisGaps);
            GapList gapsToRemove1 = zz.common(otherGaps);
            if(debug)
            {
                DebugLog.log("gapsToPush1 "+k+"=" + gapsToRemove1 +" back="+gapsToPush1);
            }
            {
                thisGaps = thisGaps.union(gapsToPush1);
                otherGaps = otherGaps.union(gapsToRemove1);
                if(debug)
                {
                    DebugLog.log("hitGapsForSequenceAlreadyInContig1=" + thisGaps + " hitGapsForSequenceInContigToAdd=" + otherGaps);
                }
            }
            // Same step in the other direction, projecting thatSequence's gaps into thisSequence's
            // frame.
            GapList kk = thatSequenceGaps.withLengthBetween(k, head).mapThrough(otherGaps).mergeWith(otherGaps).shifted(thisRelativePositionUnadjusted).range(1, thisSequence.getUngappedLength() - 1 + thisGaps.totalLength());
            GapList gapsToPush2 = kk.shifted(-thisRelativePositionUnadjusted).common(otherGaps);
            GapList gapsToRemove2 = kk.common(thisGaps);
            if(debug)
            {
                DebugLog.log("gapsToPush2 "+k+"=" + gapsToRemove2 +" back="+gapsToPush2);
            }
            {
                otherGaps = otherGaps.union(gapsToPush2);
                thisGaps = thisGaps.union(gapsToRemove2);
                if(debug)
                {
                    DebugLog.log("hitGapsForSequenceAlreadyInContig2=" + thisGaps + " hitGapsForSequenceInContigToAdd=" + otherGaps);
                }
            }
        }
        if(debug)
        {
            ContigUtils.logAdjustedHits(model, thisSequence, thatSequence, reverse, thisRelativePositionUnadjusted, thisGaps, otherGaps);
        }
        // The toAdd side passes toAddJ so its padding, relative to toAdd.minStart, is mirrored if
        // needed and moved to contig coordinates.
        GapList paddedNewGapsForThisContig = buildPaddedGaps(thisSequence, thisGaps, reverse, false, pad != null ? pad.thisGaps : GapList.EMPTY, debug);
        GapList paddedNewGapsForOtherContig = toAdd.buildPaddedGaps(thatSequence, otherGaps, reverse, true, pad != null ? pad.otherGaps : GapList.EMPTY, debug);

        if(overhangsEnds(paddedNewGapsForThisContig))
            return false;
        if(checkFirst)
        {
            // Calls carrying padding have already passed the flank scans, so only the end check
            // applies.
            if(pad != null)
                return true;

            return checkMergeQuality(model, minCheckInThisExclusive, maxCheckInThisExclusive, minCheckInThatExclusive, maxCheckInThatExclusive, reverse, toAdd, paddedNewGapsForThisContig, paddedNewGapsForOtherContig);
        }
        initialiseUpTo(sequenceCount + toAdd.sequenceCount, model);
        Boolean dir1 = null, dir2 = null;
        // When the contig joins itself, the two insertions shift in opposite directions: the side
        // with the smaller start moves left.
        if(toAdd == this) {
            dir1 = thisSequence.start < thatSequence.start;
            dir2 = !dir1;
        }
        applyGaps(model, thisSequence, paddedNewGapsForThisContig, dir1);
        toAdd.applyGaps(model, thatSequence, paddedNewGapsForOtherContig, dir2);
        return true;
    }

    /**
     * Compares the gapped overlap column by column after the pending gap insertions, complementing
     * the other side when reversed. Base and gap penalties accumulate against separate budgets
     * sized for the overlap length, and it stops at the first excess. Both sides must have equal
     * gapped length.
     */
    private boolean checkMergeQuality(AssemblyState model, int minCheckInThisExclusive, int maxCheckInThisExclusive, int minCheckInThatExclusive, int maxCheckInThatExclusive, boolean reverse, Contig toAdd, GapList newGapsForThisContig, GapList newGapsForOtherContig) {
        int maxCheckInThis = maxCheckInThisExclusive - minCheckInThisExclusive + 1;
        int maxCheckInContigToAdd = maxCheckInThatExclusive - minCheckInThatExclusive + 1;
        boolean show = false;
        if(show)
        {
            DebugLog.log("maxToCheckInContigToAdd=" + maxCheckInContigToAdd+" newGapsForOtherContig.getTotalLengthOfGaps()="+newGapsForOtherContig.totalLength()+" gaps="+newGapsForOtherContig);
            DebugLog.log("maxToCheckInThisContig=" + maxCheckInThis+" newGapsForThisContig.getTotalLengthOfGaps()="+newGapsForThisContig.totalLength()+" gaps="+newGapsForThisContig);
            DebugLog.log("newGapsForOtherContig=" + newGapsForOtherContig);
            DebugLog.log("newGapsForThisContig =" + newGapsForThisContig);
            DebugLog.log("positionToCheckFromInThisContig ="+minCheckInThisExclusive);
            DebugLog.log("positionToCheckFromInContigToAdd ="+minCheckInThatExclusive);
            DebugLog.log("reverseContigToAdd ="+reverse);
            DebugLog.log("this  minConsensusPosition="+offset+" minLeftHandPosition="+minStart);
            DebugLog.log("toAdd minConsensusPosition="+toAdd.offset+" minLeftHandPosition="+toAdd.minStart);
        }
        int max = maxCheckInContigToAdd + newGapsForOtherContig.totalLength();
        assert max == maxCheckInThis + newGapsForThisContig.totalLength();
        int baseMismatches = 0;
        int gapMismatches = 0;
        int maxBaseMismatchesForThisLength = model.minCountFor(max);
        int maxGapMismatchesForThisLength = model.maxCountFor(max);
        GapList newGapsForOtherContig2 =newGapsForOtherContig.shifted(-toAdd.minStart);
        for(int k = 0; k < max; k++) {
            int thisPosition = minCheckInThisExclusive + k;
            int otherPosition = minCheckInThatExclusive + k;
            if(reverse) {
                // A reversed side is read from its far end, counting its pending gaps.
                otherPosition = newGapsForOtherContig2.totalLength() + toAdd.getLength() - 1 - otherPosition;
            }
            int thisOriginal = newGapsForThisContig.originalPosition(thisPosition);
            int i = thisOriginal - offset;
            char thisBase = newGapsForThisContig.isGap(thisPosition) ? '-' : (char)consensus[i];
            int qI = totalCounts[i];
            int otherOriginal = newGapsForOtherContig2.originalPosition(otherPosition);
            int j = otherOriginal + toAdd.minStart - toAdd.offset;
            char otherBase = newGapsForOtherContig2.isGap(otherPosition) ? '-' : (char)toAdd.consensus[j];
            int qJ = toAdd.totalCounts[j];
            boolean strictMode = false;
            if(model.strictMode) {
                if (thisBase == '-' && otherBase != '-')
                    strictMode = toAdd.countAdjacentMatches(j) >= 2;
                if (otherBase == '-' && thisBase != '-')
                    strictMode = countAdjacentMatches(i) >= 2;
            }
            // The complement is taken after the strict-mode test so the run counts use stored
            // bases.
            if(reverse)
                otherBase = (char) ContigUtils.complement[otherBase];
            if(thisBase != otherBase)
            {
                // Mismatches against an ambiguous call are penalised with half the quality.
                if (thisBase == 'N')
                    qI /= 2;
                if (otherBase == 'N')
                    qJ /= 2;
                int min = (strictMode) ? 1 : qualityPenalty(model, qI, qJ);
                if(show)
                {
                    DebugLog.log("p1=" + thisOriginal + " c=" + thisBase + " from " + thisPosition + " quality=" + qI);
                    DebugLog.log("p2=" + otherOriginal + " c=" + otherBase + " from " + otherPosition + " quality=" + qJ);
                }
                baseMismatches += min;
                if (thisBase == '-' || otherBase == '-')
                    gapMismatches += min;
                if(baseMismatches > maxBaseMismatchesForThisLength || gapMismatches > maxGapMismatchesForThisLength)
                    return false;
            }
        }
        return true;
    }

    /**
     * 1 plus matching neighbours on each side. Gaps are skipped and each side stops at 2, so the
     * result is at most 5; callers only test for 2 or more.
     */
    private int countAdjacentMatches(int index) {
        byte a = consensus[index];
        int count = 1;
        count += countMatchingBases(a, index - 1, -1);
        count += countMatchingBases(a, index + 1, 1);
        return count;
    }

    private int countAdjacentBases(byte[] seq, int minCheckInThisExclusive, int maxCheckInThisExclusive, int index) {
        byte a = seq[index];
        int count = 1;
        count += countRun(seq, minCheckInThisExclusive, maxCheckInThisExclusive, a, index - 1, -1);
        count += countRun(seq, minCheckInThisExclusive, maxCheckInThisExclusive, a, index + 1, 1);
        return count;
    }

    /**
     * Limits the walk to the array indices of the occupied columns.
     */
    private int countMatchingBases(byte a, int start, int direction) {
        int minGapPosition = minStart - offset;
        int maxGapPosition = minGapPosition + getLength() - 1;
        return countRun(consensus, minGapPosition, maxGapPosition, a, start, direction);
    }

    /**
     * Skips '-' and stops at the first different base or after two matches. For example, walking
     * "A-AC" for 'A' returns 2.
     */
    private int countRun(byte[] c, int minGapPosition, int maxGapPosition, byte a, int start, int direction) {
        int count = 0;
        int index = start;
        while(index >= minGapPosition && index <= maxGapPosition)
        {
            int b = c[index];
            index += direction;
            if(b == '-')
                continue;

            if(b == a) {
                count++;
                if(count >= 2)
                    return count;
            }
            else {
                break;
            }
        }
        return count;
    }

    /**
     * Projects the hit gaps through the read's existing gaps and shifts them to the read's start,
     * giving contig coordinates, then adds the extra padding. On the toAdd side the padding is
     * first mirrored when reversed and moved by minStart.
     */
    private GapList buildPaddedGaps(ContigRead sequence, GapList gaps, boolean reverseContigToAdd, boolean toAddJ, GapList gapsInContigIncludingNewGaps, boolean debug) {
        if(toAddJ) {
            if (reverseContigToAdd) {
                gaps = gaps.reversed(sequence.getUngappedLength());
                gapsInContigIncludingNewGaps = gapsInContigIncludingNewGaps.reversed(maxEnd - minStart + 1);
            }
            gapsInContigIncludingNewGaps = gapsInContigIncludingNewGaps.shifted(minStart);
        }

        GapList paddedNewGapsForThisContig = gaps.mapThrough(sequence.gaps).mergeWith(sequence.gaps).shifted(sequence.start).union(gapsInContigIncludingNewGaps);
        if(debug) {
            DebugLog.log("hitGaps=" + gaps);
            DebugLog.log("sequenceAlreadyInContig.gapsInContig=" + sequence.gaps);
            DebugLog.log("sequenceAlreadyInContig.positionInContig=" + sequence.start);
            DebugLog.log("extraGaps=" + gapsInContigIncludingNewGaps);
            DebugLog.log("paddedNewGapsForThisContig=" + paddedNewGapsForThisContig);
        }
        return paddedNewGapsForThisContig;
    }

    public int getSequenceCount() {
        return  sequenceCount;
    }

    /**
     * Refines the whole contig with trimming and realignment and switches off pendingCount
     * tracking.
     */
    public void reevaluate(AssemblyState model, boolean force) throws DocumentOperationException {
        pendingCount=-1;
        evaluateRange(model, minStart, maxEnd, true, true, force);
    }

    /**
     * Quality-weighted sums per column, indexed by position - offset; only positive contributions
     * remain after removals.
     */
    int[] countsA, countsC, countsG, countsT, countsGap;
    int[] totalCounts;
    /**
     * Contig position of array index 0; every array access subtracts it.
     */
    int offset = Integer.MIN_VALUE;
    int pendingCount = 0;
    /**
     * A positive value marks the contig as circular.
     */
    int overhang = 0;
    int hitCount = 0;

    /**
     * Delegates to ContigEditor.refineAlignment and adds the elapsed milliseconds to
     * model.stats.evaluationTime.
     */
    public void evaluateRange(AssemblyState model, int from, int to, boolean trim, boolean realign, boolean force) throws DocumentOperationException {
        long time = System.currentTimeMillis();
        ContigEditor.refineAlignment(this, model, from, to, trim, realign, force);
        model.stats.evaluationTime += (System.currentTimeMillis() - time);
    }

    /**
     * Inclusive bounds, so a single column gives 1.
     */
    public int getLength() {
        return maxEnd - minStart + 1;
    }

    /**
     * Array index of minStart, which tryMerge passes as the other contig's base offset.
     */
    int getStartPosition() {
        return minStart - offset;
    }

    /**
     * Reads that already overlap cannot mark a wrap. The self-merge is tested first, then the
     * whole contig is initialised and re-evaluated before the merge is applied.
     */
    public boolean tryCircularise(AssemblyState model, ContigRead readA, ContigRead readB, ContigBlastResult hit, boolean checkFirst) throws DocumentOperationException {
        if(isCircular())
            throw new IllegalStateException("already circular");
        boolean overlapping = readA.getStart() <= readB.getEnd() && readB.getStart() <= readA.getEnd();
        if(overlapping)
            return false;
        if(!tryMerge(model, this, readA, readB, true, true, hit))
            return false;
        if(checkFirst)
            return true;
        initialise(model);
        reevaluate(model, false);
        return tryMerge(model, this, readA, readB, true, false, hit);
    }

    /**
     * Takes a contig position, not an array index.
     */
    public char getConsensusChar(int i) {
        return (char)consensus[i - offset];
    }
}
