/*
 * Keeps one growing contig of a de novo assembly: an array of placed reads with their inclusive
 * column bounds, a consensus byte array and, once enough reads have joined, quality-weighted base
 * counts for each column. Single reads join through tryAddSequence, whole contigs through
 * tryMergeContigs or mergeContig, and a contig can close on itself through tryCircularise. Each
 * path first scans the parts beyond the anchoring overlap with scanAlignment, then inserts gap
 * columns with applyGaps, repositions reads and re-evaluates the touched columns. Cleanup passes
 * such as addCompatibleSequences and repairMissingCoverage batch removals in PendingChanges before
 * bounds and consensus are settled. Columns are absolute: array lookups subtract
 * minConsensusPosition, and ensureArrays runs after bounds grow and before new columns are
 * written.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The sequences array holds sequenceCount entries, and a removal leaves a null slot until
 * compactSequences closes it up, so loops running between a removal and the next compaction must
 * tolerate nulls. Each placed read's contig field points back here, and removal sets it to null.
 */
class FastDeNovoAssemblyContig
{
    /**
     * Only indices below sequenceCount are meaningful. Before each append, capacity is grown
     * through ContigConsensusUtils.ensureCapacity.
     */
    AssemblyRead[] sequences;
    int sequenceCount = 0;
    /**
     * These are the inclusive column bounds of the placed reads. They start at the sentinels
     * MAX_VALUE and MIN_VALUE, so the first Math.min or Math.max simply takes the read's own
     * value.
     */
    int minPosition = Integer.MAX_VALUE;
    int maxPosition = Integer.MIN_VALUE;

    final int maxSize;
    
    /**
     * Consensus bases, indexed by column minus minConsensusPosition. fillGapRange writes '-' for
     * inserted gap columns and fillUnknown writes 'N' for columns that no read covers.
     */
    byte[] consensus;

    /**
     * Both bounds are inclusive, so a contig spanning columns 10..19 has length 10.
     */
    public int getLength() {
        return maxPosition - minPosition + 1;
    }

    /**
     * A positive circularLength is the only marker of a circular contig. It is the period of the
     * circle, and checkCircularLength keeps it no larger than getLength().
     */
    public boolean isCircular() {
        return circularLength>0;
    }

    /**
     * True once the count arrays exist. Until then only the consensus is maintained, and count
     * updates are skipped wherever this flag is tested.
     */
    boolean countsAllocated = false;

    /**
     * Quality-weighted tallies, indexed like consensus. A covering read adds its quality at a
     * column to the array for its base and to totalCounts; with forward false, adjustCounts
     * subtracts it instead.
     */
    int[] aCounts;
    int[] cCounts;
    int[] gCounts;
    int[] tCounts;
    int[] gapCounts;
    int[] totalCounts;
    /**
     * The absolute column stored at index 0 of the consensus and count arrays.
     */
    int minConsensusPosition = Integer.MIN_VALUE;
    /**
     * Identifier passed to context.removeContig when this contig is emptied or merged into
     * another.
     */
    int revision;
    /**
     * Counts reads appended by tryAddSequence and by both merge paths. reevaluate sets it to -1,
     * and every increment is guarded by addCounter >= 0, so counting then stops.
     */
    int addCounter = 0;

    /**
     * When set, tryAddSequence answers every test-mode request with true and does no alignment
     * check.
     */
    static boolean skipCollisionChecks = false;

    /**
     * Rough memory estimate per contig, built from the static field a of the imported
     * GeneiousBlast class. With a value of 100 it is 100 + (12 + 600) + 32 + 200 + 36 = 980 bytes.
     */
    public static long estimateBytes()
    {
        long baseBytes = GeneiousBlast.a;
        // The 6L keeps the product in long arithmetic, so a large baseBytes cannot overflow int
        // here.
        long consensus = 12 + 6L*baseBytes;
        int referenceSize = 16;
        long arrays = 2L * referenceSize;

        return baseBytes + consensus + arrays + 2*baseBytes + 36;
    }

    /**
     * Zero for a linear contig. setCircularLength sets it, and applyGaps grows it when gap columns
     * are inserted into a circular contig.
     */
    int circularLength = 0;
    /**
     * refineLowCoverage returns early while this is below gapPenalty * 30.
     */
    int coverageScore = 0;

    /**
     * Switches the contig into counted mode. The closing evaluateRange over
     * minPosition..maxPosition fills the new arrays from the reads already placed. An
     * OutOfMemoryError while the five arrays are created is rethrown as a
     * DocumentOperationException.
     */
    public void allocateArrays(AssemblyContext context) throws DocumentOperationException
    {
        // While consensus building is disabled globally, no counts are ever kept.
        if (!consensusEnabled) {
            return;
        }
        if (countsAllocated) {
            return;
        }        
        context.statistics.incrementAllocations(1);
        // ensureArrays has to run first, because the count arrays take their length from
        // consensus.length.
        ContigConsensusUtils.ensureArrays(this, context);
        countsAllocated = true;
        int length = consensus.length;
        try
        {
            aCounts = new int[length];
            cCounts = new int[length];
            gCounts = new int[length];
            tCounts = new int[length];
            gapCounts = new int[length];
        }
        catch (OutOfMemoryError oom)
        {
            throw new DocumentOperationException(oom);
        }
        context.statistics.addAllocatedBytes(length);
        evaluateRange(context, minPosition, maxPosition, false, false, 1);
    }

    /**
     * Puts off building the count arrays until the contig holds at least context.maxGaps reads.
     * Callers pass the read count the contig will have after the add or merge.
     */
    public void allocateWhenReached(int sequenceCount, AssemblyContext context) throws DocumentOperationException {
        if (countsAllocated) {
            return;
        }
        if (sequenceCount>=context.maxGaps) {
            allocateArrays(context);
        }
    }

    /**
     * Selects how placements are checked. Only None makes test-mode calls succeed without checks,
     * and the configured value is Consensus.
     */
    private enum CollisionCheckingMethod {
        None,
        Distance,
        Consensus
    }

    /**
     * Reads the consensus at an absolute column. The only bounds check is the array's own, so the
     * column must lie inside the allocated consensus range.
     */
    public char consensusBaseAt(int index) {
        int i = index - minConsensusPosition;
        return (char) consensus[i];
    }
    
    private static final CollisionCheckingMethod collisionCheckingMethod = CollisionCheckingMethod.Consensus;
    /**
     * A gap facing a base that sits in a run of at least this many identical bases, as measured by
     * countSupport, is charged 1 instead of a quality penalty.
     */
    private static final int minimumCoverage = 2;
    /**
     * Contigs no longer than this are verified again after changes. The default of -1 switches
     * verification off, because a non-empty contig always has a length of at least 1.
     */
    public static int consensusLengthLimit = -1;
    /**
     * Zero turns off checkDistances. Otherwise a pair's span may differ from |orientation| by at
     * most |orientation| / distanceTolerance.
     */
    public static double distanceTolerance = 0;
    public static String label = null;
    /**
     * In this class it is only tested in extendBounds, where a non-negative value enables the
     * extra verification step alongside consensusLengthLimit.
     */
    public static int noIndex = -1;
    public static List<Integer> emptyIntegerList = Collections.emptyList();
    public static boolean consensusEnabled = true;
    public static int unsetIndex = -1;


    /**
     * Takes reads that the caller has already positioned. The bounds become the lowest start and
     * highest end among them, and each read's contig field is pointed at this contig. The reads
     * are copied into a new array, so later writes to the caller's array do not reach this contig.
     */
    FastDeNovoAssemblyContig(int maxContigSize, AssemblyRead... sequences)
    {
        this.maxSize = maxContigSize;
        this.sequences = new AssemblyRead[sequences.length];
        for (int i=0; i<sequences.length; i++)
        {
            this.sequences[i] = sequences[i];
            minPosition = Math.min(minPosition, sequences[i].getStart());
            maxPosition = Math.max(maxPosition, sequences[i].getEnd());
            sequences[i].contig = this;
        }
        this.sequenceCount = sequences.length;
        addCounter = 0;
    }
    
    /**
     * Stores the two reads ordered by ascending sequenceIndex. Unlike the varargs and list
     * constructors, it sets neither the bounds nor the reads' contig field, so minPosition and
     * maxPosition stay at their sentinels.
     */
    FastDeNovoAssemblyContig(AssemblyRead r1, AssemblyRead r2, int maxContigSize) {
        this.maxSize = maxContigSize;
        this.sequences = new AssemblyRead[2];
        this.sequenceCount = 2;
        addCounter = 0;        

        this.sequences[0] = r1;
        this.sequences[1] = r2;

        if(r1.sequenceIndex > r2.sequenceIndex) {
            this.sequences[0] = r2;
            this.sequences[1] = r1;
        }
    }

    /**
     * Copies the list into the array and links every read back to this contig. recalculateBounds
     * then derives the bounds and drops any null entries.
     */
    FastDeNovoAssemblyContig(List<AssemblyRead> sequences, int maxContigSize)
    {
        this.maxSize = maxContigSize;
        this.sequences = sequences.toArray(new AssemblyRead[sequences.size()]);
        this.sequenceCount = this.sequences.length;
        addCounter = 0;        
        for (AssemblyRead r : sequences) {
            r.contig = this;
        }
        recalculateBounds();
    }
    
    /**
     * Stores one read. Like the two-read constructor, it neither links the read to this contig nor
     * sets the bounds.
     */
    FastDeNovoAssemblyContig(AssemblyRead sequences, int maxContigSize)
    {
        this.maxSize = maxContigSize;
        this.sequences = new AssemblyRead[1];
        this.sequenceCount = 1;
        addCounter = 0;
        this.sequences[0] = sequences;
    }
    /**
     * Counts columns in the inclusive range where the read's base differs from the consensus and
     * the read's quality there is at least 30; lower-quality disagreements are ignored. Any column
     * outside the contig bounds throws IllegalStateException. For example, three differing columns
     * with qualities 12, 35 and 40 give 2.
     */
    private int countMismatches(AssemblyContext context, AssemblyRead sequence, int fromPosition, int toPosition)
    {
        int result = 0;
        for (int i=fromPosition; i<=toPosition; i++) {
            if (i<minPosition || i>maxPosition) {
                throw new IllegalStateException();
            }
            char c1 = (char) sequence.readNucleotide(context.blast.getSequenceBytes(sequence.sequenceIndex), i);
            char c2 = consensusBaseAt(i);
            if (c1!=c2) {
                int quality = context.scoreFor(sequence, i);
                if (quality>=30) {
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * Keeps the two values the comparator ranks highest, together with their loop indices. A value
     * equal to best does not displace it but may become second, and a value equal to second does
     * not displace second. Offering 5, 9 and 7 in natural order leaves best 9 and second 7.
     */
    private static class TopTwoTracker<T> {
        T best;
        T second;
        int bestIndex;
        int secondIndex;
        Comparator<T> comparator;

        private TopTwoTracker(Comparator<T> comparator) {
            this.comparator = comparator;
        }

        public void offer(T value, int index) {
            if (best == null) {
                best = value;
                bestIndex = index;
            }
            else if (comparator.compare(value, best) > 0) {
                second = best;
                secondIndex = bestIndex;
                best = value;
                bestIndex = index;
            }
            else if (second == null || comparator.compare(value, second) > 0) {
                second = value;
                secondIndex = index;
            }
        }
    }

    /**
     * Ranks reads by end column, so best is the read that reaches furthest right and second is the
     * runner-up.
     */
    private static class HighestEndTracker extends TopTwoTracker<AssemblyRead> {
        private static final Comparator<AssemblyRead> endComparator = new Comparator<AssemblyRead>() {
            public int compareAscendingEnd(AssemblyRead r1, AssemblyRead r2) {
                return r1.getEnd() - r2.getEnd();
            }

            public int compare(AssemblyRead o1, AssemblyRead o2) {
                return compareAscendingEnd(o1, o2);
            }
        };

        private HighestEndTracker() {
            super(endComparator);
        }
    }

    /**
     * Reverses the end comparison, so best is the read with the smallest end column and second the
     * next smallest.
     */
    private static class LowestEndTracker extends TopTwoTracker<AssemblyRead> {
        private static final Comparator<AssemblyRead> endComparator = new Comparator<AssemblyRead>() {
            public int compareDescendingEnd(AssemblyRead r1, AssemblyRead r2) {
                return r2.getEnd() - r1.getEnd();
            }

            public int compare(AssemblyRead o1, AssemblyRead o2) {
                return compareDescendingEnd(o1, o2);
            }
        };

        private LowestEndTracker() {
            super(endComparator);
        }
    }

    /**
     * Ejects reads whose placement looks doubtful, then re-evaluates the contig where they were.
     * The candidates are: pairs in this contig for which isPlacementConsistent reports true; reads
     * whose mate is elsewhere or unplaced and that have a high-quality mismatch; in paired-only
     * mode, reads with a short overhang; and the read sticking out furthest at each end, when it
     * has more than two high-quality mismatches. pairedLimit caps the first two kinds. Returns
     * true when anything was removed, and a circular contig is left untouched.
     */
    public boolean addCompatibleSequences(AssemblyContext context, int pairedLimit, int minOverhang, boolean allowPairedSequences, boolean checkContigEnds, boolean allowSingleSequences) throws DocumentOperationException
    {
        if (isCircular()) {
            return false;
        }
        // Created lazily, so a pass that finds nothing allocates nothing and returns false.
        PendingChanges changes = null;

        HighestEndTracker highestEndTracker = new HighestEndTracker();
        LowestEndTracker lowestEndTracker = new LowestEndTracker();
        
        for (int i = 0; i < sequenceCount; ++i)
        {
            AssemblyRead sequenceToCheck = sequences[i];

            // Each read is offered before the decision on it, so the trackers may hold reads that
            // this loop later removes. The contig != null tests further down screen those out.
            highestEndTracker.offer(sequenceToCheck, i);
            lowestEndTracker.offer(sequenceToCheck, i);

            // Reads without a mate are considered only by the paired-only and end checks further
            // down.
            if (sequenceToCheck.mateIndex<0) {
                continue;
            }

            AssemblyRead mate = context.reads[sequenceToCheck.mateIndex];

            boolean include = false;

            boolean directMate = false;

            if (allowPairedSequences)
            {
                // A read whose sequenceIndex was queued by its partner is removed with it. This
                // spends no pairedLimit and queues nothing further.
                if (changes != null && changes.pendingIndices.contains(sequenceToCheck.sequenceIndex))
                {
                    changes.pendingIndices.remove(sequenceToCheck.sequenceIndex);
                    include = true;
                    directMate = true;
                }
                else
                {
                    // Each pair costs 2 of pairedLimit, charged when the first read is met, so the
                    // limit must exceed 1 for a pair to be taken.
                    if (mate.contig==this && pairedLimit>1)
                    {
                        // isPlacementConsistent returns true when the pair's span falls outside
                        // the window tested by isDistanceAcceptable. A true from either read
                        // therefore marks this read for removal and queues its mate.
                        if (isPlacementConsistent(context, sequenceToCheck) || isPlacementConsistent(context, mate))
                        {
                            include = true;
                            pairedLimit-=2;
                        }
                    }
                }
            }

            // A read whose mate is in another contig or in none is ejected when its whole length
            // shows at least one high-quality mismatch against the consensus. Each such read costs
            // 1 of pairedLimit.
            if (!include && allowSingleSequences && mate.contig!=this && pairedLimit>0) {
                int mismatchCount = countMismatches(context, sequenceToCheck, sequenceToCheck.getStart(), sequenceToCheck.getEnd());
                if (mismatchCount>0) {
                    include = true;
                    pairedLimit--;
                }
            }

            if (include)
            {
                if (changes == null)
                {
                    changes = new PendingChanges(context);
                }
                // addSequence takes the read out at once, nulling its slot, and only records its
                // interval. Bounds and consensus are settled once, in applyChanges.
                changes.addSequence(sequenceToCheck, i);
                if (!directMate)
                {
                    // Queues the mate's sequenceIndex, so the mate is ejected with its partner if
                    // this loop reaches it later.
                    changes.pendingIndices.add(sequenceToCheck.mateIndex);
                }
            }
        }

        // In paired-only mode, every remaining read whose left or right overhang is below
        // minOverhang is ejected, whatever pairedLimit is. Slots already emptied by the first loop
        // are skipped.
        if (FastDeNovoAssembly.pairedOnlyMode && minOverhang>0) {
            for (int i = 0; i < sequenceCount; ++i)
            {
                AssemblyRead sequenceToCheck = sequences[i];
                if (sequenceToCheck == null) {
                    continue;
                }
                if (sequenceToCheck.getLeftOverhang()<minOverhang || sequenceToCheck.getRightOverhang()<minOverhang) {
                    if (changes == null) {
                        changes = new PendingChanges(context);
                    }
                    changes.addSequence(sequenceToCheck, i);
                }
            }
        }

        //look for sequences that extend past the last end in this contig
        if (checkContigEnds && context.contigs.size()>1 && pairedLimit>0 && sequenceCount > 4) {
            // A tracked read that the loops above already ejected has a null contig and is left
            // alone. More than four reads guarantee that second is set.
            if (highestEndTracker.best.contig != null) {
                // Only a read that strictly outruns the runner-up is examined. Its columns from
                // its own start to the runner-up's end are compared: for example, best at
                // 900..1010 against a second ending at 980 checks 900..980. More than two
                // high-quality mismatches eject it.
                if (highestEndTracker.best.getEnd()> highestEndTracker.second.getEnd()) {
                    AssemblyRead toAdd = highestEndTracker.best;
                    int mismatchCount = countMismatches(context, toAdd, toAdd.getStart(), highestEndTracker.second.getEnd());
                    if (mismatchCount>2) {
                        if (changes == null) {
                            changes = new PendingChanges(context);
                        }
                        changes.addSequence(highestEndTracker.best, highestEndTracker.bestIndex);
                    }
                }
            }
        }

        //look for sequences that extend past the first end in this contig
        if (checkContigEnds && context.contigs.size()>1 && pairedLimit>0 && sequenceCount > 4) {
            // This mirrors the right-end test. The tracker ranks reads by end column, but the
            // starts of best and second decide whether best reaches further left, and the
            // comparison runs from the runner-up's start to best's end.
            if (lowestEndTracker.best.contig != null) {
                if (lowestEndTracker.best.getStart()< lowestEndTracker.second.getStart()) {
                    AssemblyRead toAdd = lowestEndTracker.best;
                    int mismatchCount = countMismatches(context, toAdd, lowestEndTracker.second.getStart(), toAdd.getEnd());
                    if (mismatchCount>2) {
                        if (changes == null) {
                            changes = new PendingChanges(context);
                        }
                        changes.addSequence(lowestEndTracker.best, lowestEndTracker.bestIndex);
                    }
                }
            }
        }


        // check remaining sequence if only one left
        if (changes!=null)
        {
            // If the removals left exactly one read, that read is ejected too. This empties the
            // contig, so applyChanges removes it.
            int index = soleSequenceIndex();
            if (index>=0) {
                changes.addSequence(sequences[index], index);
            }

            applyChanges(context, changes);
        }
        return changes!=null;
    }

    /**
     * Returns the index of the only non-null slot, or -1 when there is none or more than one.
     */
    private int soleSequenceIndex() {
        int result = -1;
        for (int i=0; i<sequenceCount; i++) {
            if (sequences[i]!=null) {
                if (result!=-1) {
                    return -1;
                }
                result = i;
            }
        }
        return result;
    }

    /**
     * True only when both reads of the pair sit in the same contig and their span lies outside
     * isDistanceAcceptable's window around |orientation|. The span runs from the forward-facing
     * read's start to its mate's end. For a forward read at 100 whose mate ends at 600, with
     * orientation 500, the span is 500, which is inside the window, so the result is false.
     */
    private boolean isPlacementConsistent(AssemblyContext context, AssemblyRead sequenceToCheck) {
        if (sequenceToCheck.mateIndex>=0 && sequenceToCheck.contig!=null) {
            AssemblyRead mate = context.reads[sequenceToCheck.mateIndex];
            if (sequenceToCheck.contig == mate.contig) {
                int orientation = sequenceToCheck.getSignedOrientation();
                if (orientation>0) {
                    int distance = mate.getEnd()- sequenceToCheck.getStart();
                    if (isDistanceAcceptable(context, orientation, distance)) {
                        return true;
                    }
                } else {
                    int distance = sequenceToCheck.getEnd()- mate.getStart();
                    if (isDistanceAcceptable(context, -orientation, distance)) {
                        return true;
                    }
                }                
            }
        }
        return false;
    }

    /**
     * Batches the removals of one pass. Each read leaves the contig at once, while its column
     * interval is kept so applyChanges can re-evaluate only the affected columns. pendingIndices
     * holds the sequenceIndex values of mates still to be removed.
     */
    private class PendingChanges
    {
        AssemblyContext owner;

        private PendingChanges(AssemblyContext owner) {
            this.owner = owner;
        }

        Set<Integer> pendingIndices = new HashSet<Integer>();
        List<Interval> intervals = new ArrayList<Interval>();

        public void addSequence(AssemblyRead sequence, int index) throws DocumentOperationException
        {
            addSequenceWithDirection(sequence, index, true);
        }

        /**
         * With propagate false the read is detached without reset. Both paths count the read in
         * sequencesAdded and sequenceUpdates.
         */
        public void addSequenceWithDirection(AssemblyRead sequence, int index, boolean propagate) throws DocumentOperationException
        {
            // The interval is half-open, hence getEnd()+1; applyChanges reads it back with
            // getMaxInclusive.
            intervals.add(new Interval(sequence.getStart(), sequence.getEnd()+1));
            owner.statistics.sequencesAdded++;
            owner.statistics.sequenceUpdates++;
            removeSequence(owner, sequence, index, propagate);
        }
    }

    /**
     * Detaches a read from this contig. An index of -1 means the slot is not known, so it is
     * searched for, and a read that is not found throws IllegalStateException. The slot is nulled
     * but not compacted, so sequenceCount stays the same until compactSequences runs.
     */
    public void removeSequence(AssemblyContext context, AssemblyRead sequence, int index, boolean propagate) throws DocumentOperationException {
        if (index==-1) {
            for (int i=0; i<sequenceCount; i++) {
                if (sequences[i]==sequence) {
                    index = i;
                    break;
                }
            }
            if (index==-1) {
                throw new IllegalStateException();
            }
        }
        
        // Counts are updated while contig still points here, because updateSequenceColumns asserts
        // that the read belongs to this contig.
        if (countsAllocated) {
            updateSequenceColumns(context, sequence, false);
        }

        sequence.contig = null;
        // reset runs only when propagate is true; relocation passes false, so the read keeps its
        // placement state.
        if (propagate) {
            sequence.reset();
        }
        context.removeHit(sequence);                   
        context.markUsed(sequence);
        sequences[index] = null;
    }



    /**
     * Compacts the array and recomputes the bounds first, so the emptiness test sees the real
     * count. An empty contig is removed from the context by revision. Otherwise each interval
     * produced by Interval.merge is re-evaluated once.
     */
    private void applyChanges(AssemblyContext context, PendingChanges changes) throws DocumentOperationException
    {
        recalculateBounds();
        if (sequenceCount == 0)
        {
            context.removeContig(revision);
        }
        else
        {
            List<Interval> merged = Interval.merge(changes.intervals);
            for (Interval interval : merged)
            {
                evaluateRange(context, (int) interval.getMin(), (int) interval.getMaxInclusive(), false, false, 1);
            }

            if (countsAllocated) {
                if (getLength()<=consensusLengthLimit) {
                    ContigConsensusUtils.verifyConsensus(this, context);
                }
            }            
        }
    }


    /**
     * Same as compactSequences(true).
     */
    public void recalculateBounds()
    {
        compactSequences(true);
    }

    /**
     * Slides the non-null reads down over the empty slots, keeping their order, and recomputes the
     * bounds from the survivors. With adjustBounds on a circular contig, maxPosition is stretched
     * to cover at least one full period: minPosition 0, circularLength 500 and reads ending at 450
     * give maxPosition 499.
     */
    public void compactSequences(boolean adjustBounds) {
        int validCount = 0;

        minPosition = Integer.MAX_VALUE;
        maxPosition = Integer.MIN_VALUE;

        for (int i = 0; i < sequenceCount; ++i)
        {
            AssemblyRead seq = sequences[i];
            if (seq == null) {
                continue;
            }
            sequences[validCount++] = seq;
            minPosition = Math.min(minPosition, seq.getStart());
            maxPosition = Math.max(maxPosition, seq.getEnd());
        }
        if (adjustBounds && circularLength>0) {
            maxPosition = Math.max(maxPosition, minPosition +circularLength-1);
        }
        sequenceCount = validCount;          
    }


    /**
     * Returns false when otherDistance lies inside isWithinRatio's window around |distance|, and
     * true when it lies outside. Once context.finished is set, a span shifted by the contig length
     * in either direction also counts as inside. Example: distance 500 gives a window of
     * 100..1500, and 2000 gives true; with finished set and length 1000, 2000 - 1000 = 1000 is
     * inside, so the result is false.
     */
    private boolean isDistanceAcceptable(AssemblyContext context, int distance, int otherDistance)
    {
        distance = Math.abs(distance);
        
        if (isWithinRatio(distance, otherDistance))
        {
            return false;
        }
        if (context.finished)
        {
            if (isWithinRatio(distance, getLength() + otherDistance)) {
                return false;
            }
            if (isWithinRatio(distance, otherDistance - getLength())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The window is [distance/5, distance*3] with integer division: 100..1500 for a distance of
     * 500, and 0..12 for 4.
     */
    private boolean isWithinRatio(int distance, int otherDistance)
    {
        return otherDistance >= distance /5 && otherDistance <= distance*3;
    }

    
    /**
     * Places otherSequence in this contig next to thisSequence using the hit result, or, in test
     * mode, only decides whether that placement would pass. It orients and crops the hit gap lists
     * and checks the new read's overhangs against the consensus. It then rejects placements that
     * would leave a circular contig's span or that disagree with a mate already placed. Finally it
     * inserts gap columns, positions and appends the read, and refreshes counts and consensus over
     * its columns. Every rejection happens before the contig is changed.
     */
    public boolean tryAddSequence(AssemblyContext context, AssemblyRead thisSequence, AssemblyRead otherSequence, boolean thisIsFirst, boolean test, ContigBlastResult result) throws DocumentOperationException
    {
        // With collision checking set to None, every test-mode call succeeds without looking at
        // the alignment.
        if (collisionCheckingMethod == CollisionCheckingMethod.None && test) {
            return true;
        }
        if (skipCollisionChecks && test) {
            return true;
        }
        // These two names feed only stripGapsNearEnds. The later steps treat thisSequence's start
        // and gappedSequence as the contig-side anchor and place otherSequence.
        AssemblyRead sequenceAlreadyInContig = thisSequence;
        AssemblyRead sequenceToAdd = otherSequence;

        if (!thisIsFirst) {
            sequenceAlreadyInContig = otherSequence;
            sequenceToAdd = thisSequence;
        }

        boolean debug = false;
        // Runs before any gap list is read from result, so every later step sees the result as
        // stripGapsNearEnds left it.
        result.stripGapsNearEnds(sequenceAlreadyInContig.getOffset(), sequenceToAdd.getOffset(), context.repeatCount, debug, sequenceAlreadyInContig.sequenceIndex, context);
        boolean isReverseHit = result.isReverseHit;

        if (debug) {
            com.nordedex.geneious.common.b.b.a("hit:");
            sequenceAlreadyInContig.recordHit(context, result);
            ContigUtils.logContig(this, "before add", context);
        }

        com.nordedex.geneious.common.a.a hitGapsForSequenceAlreadyInContig;
        com.nordedex.geneious.common.a.a hitGapsForSequenceInContigToAdd;


        // When isStrandFlipped reports true, each hit gap list goes through a(...) with the
        // getOffset() of the read it belongs to. Otherwise the lists are used as they are, and
        // thisIsFirst decides which list belongs to which read.
        if (ContigUtils.isStrandFlipped(thisSequence, otherSequence, thisIsFirst, result)) {
            if (thisIsFirst) {
                hitGapsForSequenceAlreadyInContig = result.bestHitGapsInThisSequence.a(thisSequence.getOffset());
                hitGapsForSequenceInContigToAdd = result.bestHitGapsInOtherSequence.a(otherSequence.getOffset());
            }
            else {
                hitGapsForSequenceAlreadyInContig = result.bestHitGapsInOtherSequence.a(thisSequence.getOffset());
                hitGapsForSequenceInContigToAdd = result.bestHitGapsInThisSequence.a(otherSequence.getOffset());
            }
        }
        else {
            if (thisIsFirst) {
                hitGapsForSequenceAlreadyInContig = result.bestHitGapsInThisSequence;
                hitGapsForSequenceInContigToAdd = result.bestHitGapsInOtherSequence;
            }
            else {
                hitGapsForSequenceAlreadyInContig = result.bestHitGapsInOtherSequence;
                hitGapsForSequenceInContigToAdd = result.bestHitGapsInThisSequence;
            }
        }

        
        // computeOffset with true gives the new read's start relative to thisSequence's start, and
        // with false its end relative to thisSequence's end; the circular bounds test below uses
        // them that way. Here both are taken with the class constant a as gaps.
        int relativePositionOfSequenceToAddGapAdjusted = ContigUtils.computeOffset(thisSequence, otherSequence, thisIsFirst, true, com.nordedex.geneious.common.a.a.a, result);
        int previousPosition = ContigUtils.computeOffset(thisSequence, otherSequence, thisIsFirst, false, com.nordedex.geneious.common.a.a.a, result);

        int minToAdd = relativePositionOfSequenceToAddGapAdjusted;
        minToAdd = Math.max(minToAdd, 0);

        // The crop window on thisSequence keeps a repeatCount margin on both sides and is pulled
        // in where the new read ends short. Example: repeatCount 2, start offset -5, end offset 3
        // and getOffset() 100 give columns 3..97. An end offset of -10 would give 3..87.
        int startInSequenceToAdd = minToAdd + context.repeatCount+1;

        int maxToAdd = thisSequence.getOffset()-1;
        maxToAdd = maxToAdd - (Math.max(-previousPosition, 0) + context.repeatCount);
        int minHit = thisSequence.start + thisSequence.gappedSequence.a(Integer.MIN_VALUE, startInSequenceToAdd-1);
        com.nordedex.geneious.common.a.a hitWithGapsCropped = thisSequence.gappedSequence.c(startInSequenceToAdd, maxToAdd);

        // Both start offsets are recomputed here, one with the cropped gaps and one without gaps.
        // The gap-free one is used later to build the new read's gap list.
        relativePositionOfSequenceToAddGapAdjusted = ContigUtils.computeOffset(thisSequence, otherSequence, thisIsFirst, true, hitWithGapsCropped, result);
        int relativePositionOfSequenceToAddWithoutGaps = ContigUtils.computeOffset(thisSequence, otherSequence, thisIsFirst, true, com.nordedex.geneious.common.a.a.a, result);

        if (debug) {
            com.nordedex.geneious.common.b.b.a("relativePositionOfSequenceToAddGapAdjusted=" + relativePositionOfSequenceToAddGapAdjusted + " relativePositionOfSequenceToAddWithoutGaps=" + relativePositionOfSequenceToAddWithoutGaps);
        }


        // Positive when the new read extends past thisSequence's end. checkAlignmentEnds scans
        // that overhang.
        int maxToCheckInThisContig = ContigUtils.computeOffset(thisSequence, otherSequence, thisIsFirst, false, hitWithGapsCropped, result);

        boolean differentOrientation = false;

        // The read will lie reversed in the contig when exactly one of two things holds: the hit
        // is reverse, or thisSequence is reversed.
        if (isReverseHit) {
            differentOrientation = !thisSequence.reversed;
        }
        else {
            differentOrientation = thisSequence.reversed;
        }

        byte[] sequenceBytesToAdd = context.blast.getSequenceBytes(otherSequence.sequenceIndex);

        GapPair newGapsForSequenceToAdd=null;

        // A GapPair collects the gap columns found while the overhangs are scanned. It is needed
        // whenever the read will be placed, and for circular contigs even in test mode, because
        // the edge-gap test below uses it.
        if (!test || isCircular()) {
            newGapsForSequenceToAdd = new GapPair();
        }

        if (otherSequence.sequenceIndex==0 && !test) {
            int debugId = 0;
        }

        NucleotideGraph sequenceToAddGraph = null;
        // Per-base qualities are used only if the read's document is a NucleotideGraph that has
        // them. Otherwise scanAlignment charges 1 for each mismatch.
        NucleotideSequenceDocument document = context.getDocument(otherSequence.sequenceIndex);
        int initialScore = context.getReadScore(otherSequence);
        if (document instanceof NucleotideGraph) {
            sequenceToAddGraph = (NucleotideGraph)document;
            if (!sequenceToAddGraph.hasSequenceQualities()) {
                sequenceToAddGraph = null;
            }
        }

        // A true return means an overhanging end disagreed too much with the consensus, so the
        // placement is refused before any state changes.
        if (checkAlignmentEnds(context, minHit, thisSequence.getOffset() + hitWithGapsCropped.c(), sequenceBytesToAdd, 0, sequenceBytesToAdd.length, relativePositionOfSequenceToAddGapAdjusted, maxToCheckInThisContig, differentOrientation, newGapsForSequenceToAdd, context.blastMode, context.repeatCount, sequenceToAddGraph, initialScore)) {
            return false;
        }

        // A circular contig cannot grow: the new read must start no earlier than minPosition and
        // end no later than maxPosition.
        if (isCircular()) {
            int offset = ContigUtils.computeOffset(thisSequence, otherSequence, thisIsFirst, true, com.nordedex.geneious.common.a.a.a, result);
            int newPosition = thisSequence.getStart() + offset;
            if (newPosition < minPosition) {
                return false;
            }

            offset = ContigUtils.computeOffset(thisSequence, otherSequence, thisIsFirst, false, com.nordedex.geneious.common.a.a.a, result);
            newPosition = thisSequence.getEnd() + offset;
            if (newPosition > maxPosition) {
                return false;
            }
        }

        // If the mate is already in this contig, the pair must face each other and the span must
        // fall inside isDistanceAcceptable's window. If the mate sits in another contig more than
        // 3 * |orientation| from both of its ends, the read is refused.
        if (otherSequence.mateIndex>=0) {
            AssemblyRead mate = context.reads[otherSequence.mateIndex];
            if (mate.contig==this) {
                int offset = ContigUtils.computeOffset(thisSequence, otherSequence, thisIsFirst, true, com.nordedex.geneious.common.a.a.a, result);

                int seqPos = thisSequence.start + offset;
                int mateOrientation = mate.getSignedOrientation();
                // The orientation is flipped when the read will be placed reversed, so it is
                // compared in the contig's orientation.
                int otherOrientation = otherSequence.orientation;
                if (differentOrientation) {
                    otherOrientation = -otherOrientation;
                }
                // A forward mate needs a reverse-facing new read. Example: mate at 100,
                // orientation 500, seqPos 480 and getOffset() 100 give 480 + 100 - 100 = 480,
                // which lies inside 100..1500, so the placement passes.
                if (mateOrientation>0) {
                    if (otherOrientation>0) {
                        return false;
                    }
                    int relativeDistance = seqPos + otherSequence.getOffset() - mate.getStart();
                    if (isDistanceAcceptable(context, mateOrientation, relativeDistance)) {
                        return false;
                    }
                } else {
                    if (otherOrientation<0) {
                        return false;
                    }
                    int relativeDistance = mate.getStart()+mate.getOffset()-seqPos;
                    if (isDistanceAcceptable(context, -mateOrientation, relativeDistance)) {
                        return false;
                    }
                }
            } else if (mate.contig!=null) {
                int minOverhang = Math.abs(otherSequence.orientation);
                if (mate.getRightOverhang() > minOverhang*3 && mate.getLeftOverhang() > minOverhang*3) {
                    return false;
                }
            }
        }

        // Linear test mode stops here. Circular contigs go on to the edge-gap test even in test
        // mode.
        if (test && !isCircular()) {
            return true;
        }
        
        // The new read's own gap list is derived in steps from the cropped hit region, the
        // contig-side hit gaps, the gap-free start offset, the new read's hit gaps and the
        // repeatCount margins. The otherGaps found in the overhang scans are added last.
        com.nordedex.geneious.common.a.a gapsForSequenceToAdd = hitWithGapsCropped.c(context.repeatCount + 1, thisSequence.getOffset() - 1 - context.repeatCount);
        gapsForSequenceToAdd = gapsForSequenceToAdd.a(hitGapsForSequenceAlreadyInContig);
        gapsForSequenceToAdd = gapsForSequenceToAdd.d(hitGapsForSequenceAlreadyInContig);
        gapsForSequenceToAdd = gapsForSequenceToAdd.b(-relativePositionOfSequenceToAddWithoutGaps);
        gapsForSequenceToAdd = gapsForSequenceToAdd.e(hitGapsForSequenceInContigToAdd);
        gapsForSequenceToAdd = gapsForSequenceToAdd.c(context.repeatCount+1, otherSequence.getOffset()-1-context.repeatCount);
        gapsForSequenceToAdd = gapsForSequenceToAdd.b(hitGapsForSequenceInContigToAdd);
        gapsForSequenceToAdd = gapsForSequenceToAdd.b(newGapsForSequenceToAdd.otherGaps);

        // The gap columns for the contig come from the contig-side hit gaps combined with the
        // cropped region, placed at minHit, plus the thisGaps found in the overhang scans.
        com.nordedex.geneious.common.a.a newGapsForContig = hitGapsForSequenceAlreadyInContig.a(hitWithGapsCropped);
        newGapsForContig = newGapsForContig.d(hitWithGapsCropped);
        newGapsForContig = newGapsForContig.b(minHit);
        newGapsForContig = newGapsForContig.b(newGapsForSequenceToAdd.thisGaps);

        // In a circular contig, new gap columns inside the overlap at either end are refused.
        if (exceedsEdgeGaps(newGapsForContig)) {
            return false;
        }


        if (test) {
            return true;
        }

        if (debug) {
            com.nordedex.geneious.common.b.b.a("a sequenceAlreadyInContig.gapsInContig=" + thisSequence.gappedSequence);
            com.nordedex.geneious.common.b.b.a("a sequenceAlreadyInContig.positionInContig=" + thisSequence.start);
        }

        if (debug) {
            com.nordedex.geneious.common.b.b.a("b sequenceAlreadyInContig.gapsInContig=" + thisSequence.gappedSequence);
            com.nordedex.geneious.common.b.b.a("b sequenceAlreadyInContig.positionInContig=" + thisSequence.start);
            ContigUtils.logContig(this, "before 1", context);
            com.nordedex.geneious.common.b.b.a("paddedNewGapsForContig=" + newGapsForContig);
        }

        // Null lets applyGaps choose the shift direction from thisSequence's overhangs.
        Boolean towardsStart = null;

        // The gap columns go into the contig and into every placed read before the new read is
        // positioned, so its start below is computed in the widened coordinates.
        applyGaps(context, thisSequence, newGapsForContig, towardsStart);

        if (debug) {
            ContigUtils.logContig(this, "before 1.5", context);
        }
        otherSequence.reversed = differentOrientation;

        int initialRelativePosition = ContigUtils.computeOffset(thisSequence, otherSequence, thisIsFirst, true, com.nordedex.geneious.common.a.a.a, result);

        int newRelativePositionOfSequenceToAdd = initialRelativePosition;
        if (debug) {
            com.nordedex.geneious.common.b.b.a("a newRelativePositionOfSequenceToAdd=" + newRelativePositionOfSequenceToAdd);
        }

        // The start offset is corrected with thisSequence's gappedSequence up to repeatCount plus
        // the overlap start, then reduced by the matching value from the scan's otherGaps. Only
        // then is otherSequence.start set in contig columns.
        newRelativePositionOfSequenceToAdd += (thisSequence.gappedSequence.a(Integer.MIN_VALUE, context.repeatCount + Math.max(0, initialRelativePosition)));
        if (debug) {
            com.nordedex.geneious.common.b.b.a("b newRelativePositionOfSequenceToAdd=" + newRelativePositionOfSequenceToAdd);
        }
        
        newRelativePositionOfSequenceToAdd -= (newGapsForSequenceToAdd.otherGaps.a(Integer.MIN_VALUE, Math.max(-initialRelativePosition, 0) + context.repeatCount));
        if (debug) {
            com.nordedex.geneious.common.b.b.a("c newRelativePositionOfSequenceToAdd=" + newRelativePositionOfSequenceToAdd);
        }


        otherSequence.start = thisSequence.start + newRelativePositionOfSequenceToAdd;

        otherSequence.contig = this;
        otherSequence.setGappedSequence(gapsForSequenceToAdd, context);

        otherSequence.checkGaps();

        // Capacity must grow before the append writes sequences[sequenceCount].
        ContigConsensusUtils.ensureCapacity(this, sequenceCount +1);

        sequences[sequenceCount++] = otherSequence;
        if (addCounter>=0) {
            addCounter++;
        }

        // The bounds widen before ensureArrays runs, so the arrays get sized for the new read's
        // columns.
        minPosition = Math.min(minPosition, otherSequence.getStart());
        maxPosition = Math.max(maxPosition, otherSequence.getEnd());

        ContigUtils.checkConflict(this, context, thisSequence, otherSequence, minPosition, maxPosition, thisIsFirst, true, result);

        ContigConsensusUtils.ensureArrays(this, context);

        if (debug) {
            ContigUtils.logContig(this, "before adjustConsensusForAddedSequence", context);
        }

        // In counted mode, the new read's bases and qualities are added column by column, and each
        // addition updates the consensus at that column.
        if (countsAllocated) {
            updateSequenceColumns(context, otherSequence, true);
        }

        if (countsAllocated && getLength()<=consensusLengthLimit) {
            ContigConsensusUtils.verifyConsensus(this, context);
        }

        // This add may take the contig over the read-count threshold, in which case counts are
        // built over its whole length.
        allocateWhenReached(sequenceCount, context);

        // Refines only the new read's columns, with deferCheckingIndels set to true.
        evaluateRange(context, otherSequence.getStart(), otherSequence.getEnd(), ContigConsensus.defaultEnabled, true, 1);

        if (debug) {
            ContigUtils.logContig(this, "after add and after consensus evaluated", context);
        }
        ContigConsensusUtils.verifyContig(this, context, otherSequence.sequenceIndex, true);
        return true;
    }

    /**
     * Only a circular contig with gap columns (c() positive) can fail. overlap = getLength() -
     * circularLength + 1, and a first gap at or before minPosition + overlap, or a last gap at or
     * after maxPosition - overlap, is refused. Example: bounds 0..109 and period 100 give overlap
     * 11, so gaps must lie strictly between columns 11 and 98.
     */
    private boolean exceedsEdgeGaps(com.nordedex.geneious.common.a.a gaps) {
        if (isCircular() && gaps.c()>0) {
            int overlap = getLength() -circularLength+1;
            int relMax = minPosition +overlap;
            int relMin = maxPosition -overlap;

            int firstGapPos = gaps.c(0);
            if (firstGapPos<=relMax) {
                return true;
            }
            int nextToLast = gaps.d()-1;
            int lastGapPos = gaps.c(nextToLast);
            if (lastGapPos>=relMin) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks every column of the read, both ends included, through updateColumn. It requires
     * counted mode and throws otherwise.
     */
    private void updateSequenceColumns(AssemblyContext context, AssemblyRead sequenceInContigToAdd, boolean addingSequence) {
        assert sequenceInContigToAdd.contig == this;
        if (!countsAllocated) {
            throw new IllegalStateException();
        }
        for (int i=sequenceInContigToAdd.getStart(); i<=sequenceInContigToAdd.getEnd(); i++) {
            updateColumn(context, sequenceInContigToAdd, i, true);
        }
    }

    /**
     * The read coordinate and the contig column are passed as the same value, so adjustCounts
     * reads the read's base at that column.
     */
    public void updateColumn(AssemblyContext context, AssemblyRead sequenceInContigToAdd, int position, boolean forward) {
        adjustCounts(context, sequenceInContigToAdd, position, position, forward);
    }

    /**
     * Adds the read's quality at sequenceIndex (forward) or subtracts it, both to totalCounts and
     * to the array for the read's base at the given column, then recomputes that column's
     * consensus. A quality below 1 throws IllegalStateException. Bases other than A, C, G, T and
     * '-' change only totalCounts. checkIndex runs before the update, so it reports a negative
     * count left behind by an earlier update.
     */
    public void adjustCounts(AssemblyContext context, AssemblyRead sequenceInContigToAdd, int sequenceIndex, int position, boolean forward) {
        int readNucleotide = sequenceInContigToAdd.readNucleotide(context.blast.getSequenceBytes(sequenceInContigToAdd.sequenceIndex), sequenceIndex);
        int scoreFor = context.scoreFor(sequenceInContigToAdd, sequenceIndex);

        if (scoreFor<1) {
            throw new IllegalStateException("quality=" + scoreFor);
        }
        int index = position- minConsensusPosition;
        
        if (!forward) {
            scoreFor = -scoreFor;
        }
        checkIndex(index);
        totalCounts[index]+= scoreFor;
        if (readNucleotide == 'A')
        {
            aCounts[index]+= scoreFor;
        }
        else if (readNucleotide == 'C')
        {
            cCounts[index]+= scoreFor;
        }
        else if (readNucleotide == 'G')
        {
            gCounts[index]+= scoreFor;
        }
        else if (readNucleotide == 'T')
        {
            tCounts[index]+= scoreFor;
        }
        else if (readNucleotide == '-')
        {
            gapCounts[index]+= scoreFor;
        }

        ContigConsensus.consensusAt(this, position);
    }

    /**
     * Throws when any count array that exists holds a negative value at index. The message lists
     * every count for that column.
     */
    void checkIndex(int index) {
        if ((totalCounts!=null && totalCounts[index]<0) || (aCounts!=null && aCounts[index]<0) || (cCounts!=null && cCounts[index]<0) || (gCounts!=null && gCounts[index]<0) || (tCounts!=null && tCounts[index]<0) || (gapCounts!=null && gapCounts[index]<0)) {
            throw new IllegalArgumentException("at index=" + index + " totalCount=" + (totalCounts!=null ? totalCounts[index] : ".") + " aCount=" + (aCounts!=null ? aCounts[index] : ".") + " cCount=" + (cCounts!=null ? cCounts[index] : ".") + " gCount=" + (gCounts!=null ? gCounts[index] : ".") +
                    " tCount=" + (tCounts!=null ? tCounts[index] : ".") + " gapCount=" + (gapCounts!=null ? gapCounts[index] : ".") + " in contig.numberOfSequences=" + sequenceCount +
                    " circularLength=" + circularLength + " length=" + getLength());
        }
    }

    /**
     * Inserts gap columns into the contig when newGapsForContig.c() is positive. Every placed read
     * receives the gaps through its own applyGaps; the consensus and count arrays are then shifted
     * block by block, and fillGapRange fills the opened columns. By default existing columns shift
     * left when seq's left overhang is the smaller of its two overhangs; toStartInput overrides
     * that choice.
     */
    private void applyGaps(AssemblyContext context, AssemblyRead seq, com.nordedex.geneious.common.a.a newGapsForContig, Boolean toStartInput) throws DocumentOperationException {
        if (newGapsForContig.c()>0) {

            boolean toStart = seq.getLeftOverhang()<seq.getRightOverhang();

            if (toStartInput!=null) {
                toStart = toStartInput;
            }

            // Half-open limits of the region still to be shifted; each processed block moves the
            // limit.
            int startUnknownsAt = minPosition;
            int endUnknownsAt = maxPosition+1;

            int maxRightOverhang = Integer.MAX_VALUE;
            int maxLeftOverhang = Integer.MAX_VALUE;
            // For circular contigs, the smallest left and right overhang across all reads is
            // recorded before the reads move. It is used below to rebuild the bounds.
            if (isCircular()) {
                for (int i=0; i<sequenceCount; i++) {
                    maxRightOverhang = Math.min(maxRightOverhang, sequences[i].getRightOverhang());
                    maxLeftOverhang = Math.min(maxLeftOverhang, sequences[i].getLeftOverhang());
                }
            }

            for (int i=0; i<sequenceCount; i++) {
                sequences[i].applyGaps(newGapsForContig, toStart, context);
            }

            if (isCircular()) {
                // compactSequences(false) recomputes the bounds from the reads alone, and the
                // recorded overhangs are then added back on each side.
                compactSequences(false);
                minPosition -= maxLeftOverhang;
                maxPosition += maxRightOverhang;
            }

            // Blocks are handled left to right. Example: gapPosition/gapLength pairs (10,2) and
            // (20,1) with availableGaps 3 first shift startUnknownsAt..9 left by 3 and fill 7..8,
            // then shift 10..19 left by 1 and fill 19..19.
            if (toStart) {
                int gapStart = newGapsForContig.d();

                int availableGaps = newGapsForContig.c();

                for (int i=0; i<gapStart; i++) {
                    int gapPosition = newGapsForContig.c(i);
                    int gapLength = newGapsForContig.d(i);

                    ContigConsensusUtils.shiftLeft(context, this, startUnknownsAt, gapPosition - 1, availableGaps);

                    startUnknownsAt = gapPosition;
                    int unknownsStart = gapPosition - availableGaps;
                    int unknownsEnd = gapPosition - availableGaps + gapLength - 1;
                    
                    fillGapRange(context, unknownsStart, unknownsEnd);
                    availableGaps -= gapLength;
                }
            } else {
                int gapEnd = newGapsForContig.d();

                int gapsRemaining = newGapsForContig.c();

                for (int i=gapEnd-1; i>=0; i--) {
                    int gapPosition = newGapsForContig.c(i);
                    int gapLength = newGapsForContig.d(i);

                    ContigConsensusUtils.shiftRight(context, this, gapPosition, endUnknownsAt - 1, gapsRemaining);
                    gapsRemaining-= gapLength;
                    
                    endUnknownsAt=gapPosition;

                    int unknownsStart = gapPosition + gapsRemaining;
                    int unknownsEnd = gapPosition + gapsRemaining + gapLength - 1;
                    fillGapRange(context, unknownsStart, unknownsEnd);
                 }
            }

            // The period grows by the inserted columns, and checkCircularLength re-checks it
            // against the new length.
            if (isCircular()) {
                circularLength +=newGapsForContig.c();
                checkCircularLength();
            }
        }
    }

    /**
     * Marks inserted columns as gaps. In counted mode, each column's gap and total counts are set
     * to the summed quality, taken at unknownsStart, of the reads that span the whole range, and
     * the base counts are zeroed. For example, two spanning reads with qualities 20 and 30 give
     * gapCounts of 50 at every new column.
     */
    private void fillGapRange(AssemblyContext context, int unknownsStart, int unknownsEnd) {
        if (!countsAllocated) {
            for (int i=unknownsStart; i<=unknownsEnd; i++) {
                int index = i- minConsensusPosition;
                consensus[index] = '-';
            }
            return;
        }
        int count = 0;
        for (int i=0; i<sequenceCount; i++) {
            AssemblyRead seq = sequences[i];
            if (seq.getStart()<=unknownsStart && seq.getEnd()>=unknownsEnd) {
                count+= context.scoreFor(seq, unknownsStart);
            }
        }

        for (int i=unknownsStart; i<=unknownsEnd; i++) {
            int index = i- minConsensusPosition;
            consensus[index] = '-';
            aCounts[index] = 0;
            cCounts[index] = 0;
            gCounts[index] = 0;
            tCounts[index] = 0;
            gapCounts[index] = count;
            totalCounts[index] = count;
        }
    }


    // returns true when either end of the alignment disagrees too much with the consensus
    private boolean checkAlignmentEnds(AssemblyContext context, int offset1, int offset2, byte[] sequenceToAdd2, int bytesOffset, int bytesLength, int relativeStart, int relativeEnd, boolean reverseContigToAdd, GapPair newGapsWithRepeatCount, int blastMode, int repeatCount, NucleotideGraph sequenceToAddGraph, int initialScore) {
        // The left overhang (a negative relativeStart means the new read starts -relativeStart
        // columns before the hit) is scanned leftwards with step -1. With a positive repeatCount
        // the scan runs even without an overhang, so the repeat margin is covered.
        if (relativeStart<0 || repeatCount>0) {
            int offsetInSequenceToAdd = relativeStart< 0 ? -relativeStart -1 : -1;
            if (!scanAlignment(context, offset1-1+Math.max(relativeStart, 0), null, sequenceToAdd2, sequenceToAddGraph, initialScore, null, bytesOffset, relativeStart<0 ? -relativeStart : 0, bytesLength, offsetInSequenceToAdd,
                    offset1-minPosition+ Math.max(relativeStart, 0), reverseContigToAdd, -1, newGapsWithRepeatCount, blastMode, repeatCount)) {
                return true;
            }
        }
        // The right side is scanned forwards with step 1 from the column after offset1 + offset2 -
        // 1, over relativeEnd bases of the new read when that is positive. offset2b limits the
        // scan to the columns left in this contig.
        if (relativeEnd>0 || repeatCount>0) {
            int offsetInSequenceToAdd = relativeEnd>0? bytesLength - relativeEnd : bytesLength;
            int maxInSequenceToAdd = relativeEnd>0? relativeEnd : 0;
            int lastPos = offset1 + offset2 - 1;
            int offset2b = maxPosition-lastPos+Math.max(-relativeEnd, 0);
            if (!scanAlignment(context, lastPos+1-Math.max(-relativeEnd, 0), null, sequenceToAdd2, sequenceToAddGraph, initialScore, null, bytesOffset, maxInSequenceToAdd, bytesLength, offsetInSequenceToAdd, offset2b,
                    reverseContigToAdd, 1, newGapsWithRepeatCount, blastMode, repeatCount)) {
                return true;
            }
        }
        return false;
    }


    /**
     * The cost of one mismatch, taken from the lower of the two qualities. Without trimEnds every
     * mismatch costs 1. With filterEnabled the quality is first divided by 30, and anything above
     * gapPenalty costs 10000. Otherwise anything below 1 becomes 1, 3 becomes 4, 4 becomes 6, and
     * 5 or more becomes q*q/3. Example: qualities 240 and 300 with the filter give 8, and then
     * 64/3 = 21 when gapPenalty is at least 8.
     */
    private static int qualityPenalty(AssemblyContext context, int c1Quality, int c2Quality)
    {
        if (!context.trimEnds) {
            return 1;
        }
        int quality = Math.min(c1Quality, c2Quality);
        if (context.filterEnabled) {
            quality/=30;
        }

        if (quality>context.gapPenalty) {
            return 10000;
        }

        if (quality<1) {
            quality = 1;
        }
        else if (quality>=5) {
            quality = quality * quality/3;
        }
        else if (quality>=4) {
            quality += 2;
        }
        else if (quality>=3) {
            quality += 1;
        }

        return quality;
    }


    /**
     * Walks outward from position by step (+1 to the right, -1 to the left), comparing this
     * contig's consensus with sequenceToAddBytes, which holds either a read's bases or another
     * contig's consensus. At each mismatch it first tries to explain an indel: a known gap run on
     * either side, or a shift of up to blastMode columns on either side that restores a run of
     * matches. Mismatches add to score and indel explanations add to gapScore. Returns false once
     * either total passes its budget for the scanned length, and true when there is nothing to
     * scan.
     */
    private boolean scanAlignment(AssemblyContext context, int position, ImmutableSequence consensusToAdd, byte[] sequenceToAddBytes, NucleotideGraph graph, int graphOffset, int[] totalScores, int bytesOffset,
                                  int maxToCheckInSequenceToAdd, int sequenceLength, int startInSequenceToAdd, int maxToCheckInThisContig, boolean reverseContigToAdd, int step, GapPair newGapsWithRepeatCount, int blastMode, int repeatCount) {
        // blastMode becomes the largest shift tried: values 1..4 gain one, values of 5 or more
        // gain seven, and 0 means no shift is tried.
        if (blastMode>=5) {
            blastMode+=7;
        } else if (blastMode>0) {
            blastMode+=1;
        }

        // Both starting points move repeatCount columns back against the scan direction, and both
        // limits grow by repeatCount, so the repeat margin is scanned as well.
        startInSequenceToAdd-=step*repeatCount;
        maxToCheckInSequenceToAdd+=repeatCount;
        position-=step*repeatCount;
        maxToCheckInThisContig+=repeatCount;

        assert consensusToAdd!=null || sequenceToAddBytes!=null;
        assert consensusToAdd==null || sequenceToAddBytes==null;
        // A negative limit throws. A limit of zero on either side skips the scan, and the method
        // returns true.
        if (maxToCheckInSequenceToAdd<0) {
            throw new IllegalStateException("maxToCheckInSequenceToAdd=" + maxToCheckInSequenceToAdd);
        }
        if (maxToCheckInThisContig<0) {
            throw new IllegalStateException("maxToCheckInThisContig=" + maxToCheckInThisContig);
        }
        if (maxToCheckInSequenceToAdd>0 && maxToCheckInThisContig>0) {

            int score = 0;
            int gapScore = 0;
            int goodOverlap = 0;

            // The budgets are taken for the shorter of the two lengths: 40 columns of read against
            // 25 of contig are judged as 25.
            int maxStep = Math.min(maxToCheckInSequenceToAdd, maxToCheckInThisContig);

            int maxScoreForStep = context.minIdentityFor(maxStep);
            int maxGapScoreForStep = context.minIdentityRightFor(maxStep);

            int consensusIndex = 0;
            int sequenceToAddBytesIndex = 0;

            int incrementInContig = step;
            int startIndex = startInSequenceToAdd;
            int incrementInContigToAdd;
            // A reversed other side is read backwards from its far end: startIndex is mirrored to
            // sequenceLength - 1 - startIndex and the step changes sign.
            if (reverseContigToAdd) {
                startIndex = sequenceLength - 1 - startIndex;
                incrementInContigToAdd = -step;
            } else {
                incrementInContigToAdd = step;
            }

            com.nordedex.geneious.common.a.a.a_2 newGapsInContig = null;
            com.nordedex.geneious.common.a.a.a_2 newGapsInConsensus = null;

            // Base offsets into the other side's bytes and into this contig's arrays. Each loop
            // step adds index * increment to them.
            int sequenceBase = startIndex + bytesOffset;
            int contigBase = position - minConsensusPosition;

            while (consensusIndex < maxToCheckInThisContig && sequenceToAddBytesIndex < maxToCheckInSequenceToAdd)
            {
                int contigOffset = contigBase + consensusIndex * incrementInContig;
                int sequenceOffset = sequenceBase + sequenceToAddBytesIndex * incrementInContigToAdd;
                boolean sameBase = ContigConsensusUtils.matchesConsensus(this, consensusToAdd, sequenceToAddBytes, contigOffset, sequenceOffset, reverseContigToAdd);
                boolean skipped = false;
                boolean skippedKnownGaps = false;

                if (!sameBase)
                {
                    // Indel searches stop once gapScore reaches its budget; after that, mismatches
                    // are only scored.
                    if (gapScore < maxGapScoreForStep) {
                        int gapsStartingInContigToAdd = ContigUtils.countLeadingGaps(consensusToAdd, sequenceToAddBytes, sequenceOffset, incrementInContigToAdd, maxToCheckInSequenceToAdd - sequenceToAddBytesIndex);
                        int gapsStartingInContig = ContigUtils.countLeadingGaps(null, consensus, contigOffset, incrementInContig, maxToCheckInThisContig - consensusIndex);
                        // A gap run in the other side is skipped when matchCount after the run is
                        // at least matchCount without skipping. The skip is recorded as new gap
                        // columns in this contig at the current column.
                        if (gapsStartingInContigToAdd>0) {
                            // scan past these gaps using blast hits
                            int bases = Math.min(maxToCheckInSequenceToAdd - sequenceToAddBytesIndex - gapsStartingInContigToAdd, maxToCheckInThisContig - consensusIndex);

                            if (ContigConsensusUtils.matchCount(this, consensusToAdd, sequenceToAddBytes, contigOffset, sequenceBase + (sequenceToAddBytesIndex + gapsStartingInContigToAdd) * incrementInContigToAdd, reverseContigToAdd, incrementInContigToAdd, incrementInContig, 5, bases, true)
                                    >= ContigConsensusUtils.matchCount(this, consensusToAdd, sequenceToAddBytes, contigOffset, sequenceOffset, reverseContigToAdd, incrementInContigToAdd, incrementInContig, 5, bases, true)) {
                                if (newGapsWithRepeatCount!=null) {
                                    if (newGapsInContig==null) {
                                        newGapsInContig = new com.nordedex.geneious.common.a.a.a_2();
                                    }
                                    // When scanning leftwards, the recorded column is one to the
                                    // right of the current one.
                                    newGapsInContig.a(position + step * consensusIndex + (step<0 ? 1 : 0), gapsStartingInContigToAdd);
                                }
                                sequenceToAddBytesIndex +=gapsStartingInContigToAdd;
                                skipped = true;
                                skippedKnownGaps = true;
                            }
                        }
                        else if (gapsStartingInContig>0) {
                            // scan past these gaps using blast hits
                            int bases = Math.min(maxToCheckInSequenceToAdd - sequenceToAddBytesIndex, maxToCheckInThisContig - consensusIndex - gapsStartingInContig);

                            if (ContigConsensusUtils.matchCount(this, consensusToAdd, sequenceToAddBytes, contigBase + (consensusIndex + gapsStartingInContig) * incrementInContig, sequenceOffset, reverseContigToAdd, incrementInContigToAdd, incrementInContig, 5, bases, true)
                                    >= ContigConsensusUtils.matchCount(this, consensusToAdd, sequenceToAddBytes, contigOffset, sequenceOffset, reverseContigToAdd, incrementInContigToAdd, incrementInContig, 5, bases, true)) {
                                if (newGapsWithRepeatCount!=null) {
                                    if (newGapsInConsensus==null) {
                                        newGapsInConsensus = new com.nordedex.geneious.common.a.a.a_2();
                                    }
                                    newGapsInConsensus.a(startInSequenceToAdd + step * sequenceToAddBytesIndex + (step<0 ? 1 : 0), gapsStartingInContig);
                                }
                                consensusIndex +=gapsStartingInContig;
                                skipped = true;
                                skippedKnownGaps = true;
                            }
                        }

                        // Without a known gap, a shift is tried only when matchCount over compare
                        // = min(4, remaining) and compareMax = min(6, remaining) is below compare
                        // - 1. With 10 columns remaining, that means fewer than 3 matches.
                        if (!skipped) {
                            int remaining = Math.min(maxToCheckInThisContig - consensusIndex, maxToCheckInSequenceToAdd - sequenceToAddBytesIndex);
                            int compare = Math.min(4, remaining);
                            int compareMax = Math.min(6, remaining);

                            if (ContigConsensusUtils.matchCount(this, consensusToAdd, sequenceToAddBytes, contigOffset, sequenceOffset, reverseContigToAdd, incrementInContigToAdd, incrementInContig, compare, compareMax, false) < compare - 1) {
                                int matches = ContigConsensusUtils.matchCount(this, consensusToAdd, sequenceToAddBytes, contigOffset, sequenceOffset, reverseContigToAdd, incrementInContigToAdd, incrementInContig, compare, compareMax, true);
                                // try shifting either side by a few bases to recover an unreported indel
                                for (int shift = 1; shift <= blastMode; shift++) {
                                    // A shift must restore at least required matches: shift + 3
                                    // for shifts 1 and 2, and shift + 4 from 3 on (4, 5, 7, 8,
                                    // ...). Only shifts whose required exceeds matches + 1 are
                                    // tried. The first branch skips shift columns of this contig;
                                    // the second skips shift bases of the other side.
                                    int required = shift + (shift >= 3 ? 4 : 3);
                                    if (required > matches + 1) {
                                        if (sequenceToAddBytesIndex + required - 1 < maxToCheckInSequenceToAdd && consensusIndex + shift + required - 1 < maxToCheckInThisContig
                                                && ContigConsensusUtils.matchCount(this, consensusToAdd, sequenceToAddBytes, contigBase + (consensusIndex + shift) * incrementInContig, sequenceOffset, reverseContigToAdd, incrementInContigToAdd, incrementInContig, required,
                                                Math.min(maxToCheckInSequenceToAdd - sequenceToAddBytesIndex, maxToCheckInThisContig - consensusIndex - shift), true) >= required) {
                                            if (newGapsWithRepeatCount != null) {
                                                if (newGapsInConsensus == null) {
                                                    newGapsInConsensus = new com.nordedex.geneious.common.a.a.a_2();
                                                }
                                                newGapsInConsensus.a(startInSequenceToAdd + step * sequenceToAddBytesIndex + (step < 0 ? 1 : 0), shift);
                                            }
                                            consensusIndex += shift;
                                            skipped = true;
                                            break;
                                        }
                                        if (consensusIndex + required - 1 < maxToCheckInThisContig && sequenceToAddBytesIndex + shift + required - 1 < maxToCheckInSequenceToAdd
                                                && ContigConsensusUtils.matchCount(this, consensusToAdd, sequenceToAddBytes, contigOffset, sequenceBase + (sequenceToAddBytesIndex + shift) * incrementInContigToAdd, reverseContigToAdd, incrementInContigToAdd, incrementInContig, required,
                                                Math.min(maxToCheckInSequenceToAdd - sequenceToAddBytesIndex - shift, maxToCheckInThisContig - consensusIndex), true) >= required) {
                                            if (newGapsWithRepeatCount != null) {
                                                if (newGapsInContig == null) {
                                                    newGapsInContig = new com.nordedex.geneious.common.a.a.a_2();
                                                }
                                                newGapsInContig.a(position + step * consensusIndex + (step < 0 ? 1 : 0), shift);
                                            }
                                            sequenceToAddBytesIndex += shift;
                                            skipped = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A mismatch resolved by a known gap run is free. Every other mismatch is
                    // scored, including one resolved by a shift, which also adds to gapScore.
                    if (!skippedKnownGaps) {
                        if (totalScores == null && graph == null) {
                            score++;
                        } else {
                            char consensusC = (char) consensus[contigOffset];
                            char thisCT = (char) sequenceToAddBytes[sequenceOffset];

                            // When useBlastHits is set, a gap facing a base in a run of at least
                            // minimumCoverage identical bases costs 1 instead of a quality
                            // penalty.
                            boolean extraGap = context.useBlastHits
                                    && (thisCT == '-' && countSupport(contigOffset) >= minimumCoverage
                                    || consensusC == '-' && countSupportAt(sequenceToAddBytes, 0, sequenceToAddBytes.length - 1, sequenceOffset) >= minimumCoverage);

                            // The qualities used are this contig's totalCounts at the column and,
                            // for the other side, either its totalScores (in a contig merge) or
                            // the read's graph quality shifted by graphOffset.
                            int c1q = totalCounts[contigOffset];
                            int c2q = totalScores != null ? totalScores[sequenceOffset] : graph.getSequenceQuality(sequenceOffset + graphOffset);

                            // Mismatches where both sides have quality 30 or more count as good
                            // overlap.
                            if (Math.min(c1q, c2q)>=30) {
                                goodOverlap++;
                            }
                            score += extraGap ? 1 : qualityPenalty(context, c1q, c2q);
                        }
                        if (skipped) {
                            gapScore++;
                        }
                        if (score>maxScoreForStep || gapScore>maxGapScoreForStep) {
                            return false;
                        }
                        // With rejectHighQualityMismatches and trimEnds set, three such mismatches
                        // against a read that has qualities end the scan as a failure.
                        if (FastDeNovoAssembly.rejectHighQualityMismatches && goodOverlap>=3 && graph != null && context.trimEnds) {
                            return false;
                        }
                    }
                }
                // A skip has already advanced one index by the gap or shift length, so the normal
                // one-column advance is held back.
                if (!skipped) {
                    consensusIndex++;
                    sequenceToAddBytesIndex++;
                }
            }

            // Gaps found during the scan reach the caller's GapPair only after the whole scan
            // succeeds. Gaps for the other side go to otherGaps, and gaps for this contig go to
            // thisGaps.
            if (newGapsWithRepeatCount!=null) {
                if (newGapsInConsensus!=null) {
                    newGapsWithRepeatCount.otherGaps = newGapsWithRepeatCount.otherGaps.b(newGapsInConsensus.a());
                }
                if (newGapsInContig!=null) {
                    newGapsWithRepeatCount.thisGaps = newGapsWithRepeatCount.thisGaps.b(newGapsInContig.a());
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Appends every read of toAdd to this contig at a given offset, with no alignment check and no
     * gap insertion. toAdd is reversed first when asked, and it gets count arrays if this contig
     * has them, so extendBounds can copy counts across. Neither contig may be circular, and toAdd
     * must not be this contig.
     */
    public boolean mergeContig(AssemblyContext context, FastDeNovoAssemblyContig toAdd, int relativePositionOfThisContigInContigToAdd, boolean reverseToAdd) throws DocumentOperationException
    {
        if (toAdd==this) {
            throw new IllegalStateException();
        }
        int smallerSequenceCount = Math.min(sequenceCount, toAdd.sequenceCount);

        boolean debug = false;

        if (isCircular() || toAdd.isCircular()) {
            throw new IllegalStateException();
        }

        if (reverseToAdd) {
            ContigUtils.reverseContig(toAdd, context);
        }

        if (countsAllocated && !toAdd.countsAllocated) {
            toAdd.allocateArrays(context);
        }

        // Room for both contigs' reads is reserved before the loop appends them.
        ContigConsensusUtils.ensureCapacity(this, sequenceCount + toAdd.sequenceCount);
        int startPosition = Integer.MAX_VALUE;
        int endPosition = Integer.MIN_VALUE;
        
        if (debug) {
            ContigUtils.logContig(this, "before merge this", context);
            ContigUtils.logContig(toAdd, "before merge toAdd", context);
            GeneralUtilities.println("relativePosition=" + relativePositionOfThisContigInContigToAdd + " rev=" + reverseToAdd);
        }

        for (int i = 0; i < toAdd.sequenceCount; ++i)
        {
            AssemblyRead sequenceInContigToAdd = toAdd.sequences[i];

            // Example: left overhang 30, minPosition 100 and a relative position of 50 place the
            // read at 180.
            int absPosition = sequenceInContigToAdd.getLeftOverhang() + minPosition + relativePositionOfThisContigInContigToAdd;

            sequenceInContigToAdd.contig = this;
            sequences[sequenceCount++] = sequenceInContigToAdd;

            if (addCounter>=0) {
                addCounter++;
            }

            sequenceInContigToAdd.start = absPosition;

            startPosition = Math.min(startPosition, sequenceInContigToAdd.getStart());
            endPosition = Math.max(endPosition, sequenceInContigToAdd.getEnd());
        }

        // toAdd was already reversed above when needed, so extendBounds is told that no mirroring
        // applies.
        extendBounds(context, toAdd, false, debug, startPosition, endPosition);

        if (FastDeNovoAssembly.recheckAfterMerge) {
            // The recheck only ejects paired reads, capped at half the smaller read count, and it
            // skips the end and paired-only checks.
            addCompatibleSequences(context, smallerSequenceCount/2, 0, true, false, false);
        }
        return true;
    }

    /**
     * Looks for a stretch where many reads have their mate outside the contig even though the
     * contig extends well past them in the direction they face. When such a stretch is found, the
     * contig is split there. Reads are binned by midpoint into bins of 50 columns, and the bin
     * with the highest score is the peak. Reads on targetLocation's side of the peak move to a new
     * contig when there are more than one, reads whose pair straddles the peak are ejected, and
     * the rest stay. Nothing is done unless keepGaps and hasBestScore both hold.
     */
    public boolean repairMissingCoverage(AssemblyContext context) throws DocumentOperationException {
        if (!context.keepGaps || !context.hasBestScore()) {
            return false;
        }

        final int resolution = 50;
        final int alternateHalf = 2;
        // Ceiling division: a length of 120 gives 3 bins.
        int mapSize = (getLength() + resolution -1)/resolution;
        
        int[] exclusions = new int[mapSize];

        int count = 0;
        int counted = 0;

        for (int i=0; i<sequenceCount; i++) {
            AssemblyRead r = sequences[i];
            int position = (r.getEnd()+r.getStart())/2;
            int j = (position - minPosition)/resolution;

            if (r.mateIndex>=0) {

                AssemblyRead mate = context.reads[r.mateIndex];
                boolean isConnected = mate.contig==this;
                counted++;

                if (!isConnected) {
                    // A read counts when its mate is not in this contig although the contig
                    // extends more than 2 * |orientation| beyond it on the side it faces.
                    int minDistance = Math.abs(r.orientation) * 2;

                    boolean isAtEdge = false;

                    if (r.getSignedOrientation() > 0 && r.getRightOverhang() > minDistance) {
                        isAtEdge = true;
                    }
                    if (r.getSignedOrientation() < 0 && r.getLeftOverhang() > minDistance) {
                        isAtEdge = true;
                    }

                    if (isAtEdge) {
                        if (j<3) {
                            int leftEdge = 0;
                        }
                        exclusions[j]++;
                        // With alternateHalf at 2 the loop runs for k = 0 and 1, and k = 0 adds to
                        // bin j twice. Each read therefore adds 3 to its own bin and 1 to each
                        // neighbour.
                        for (int k=0; k<alternateHalf; k++) {
                            if (j-k>=0) {
                                exclusions[j-k] += 1;
                            }
                            if (j+k<mapSize) {
                                exclusions[j+k] += 1;
                            }
                        }
                        count++;
                    }
                }
            }
        }
        int maxI = -1;
        int maxEx = 0;

        // Each counted read adds up to 5 in total, and the threshold is that total spread evenly
        // over the bins. Example: 20 reads over 10 bins give 10, so the peak must reach 20, and
        // also at least 6, before anything happens.
        int threshold = count*(1+alternateHalf*2)/mapSize;

        for (int j=0; j<mapSize; j++) {
            if (exclusions[j]>maxEx) {
                maxEx = exclusions[j];
                maxI = j;
            }
        }
        // Right when the peak lies in the right half of the bins, otherwise Left.
        NewLocation targetLocation = maxI>=mapSize/2 ? NewLocation.Right : NewLocation.Left;
        List<AssemblyRead> relocatedReads = new ArrayList<AssemblyRead>();
        if (maxI<0 || maxEx<threshold*2 || maxEx<6) {
            return false;
        }
        GeneralUtilities.println("found missing");

        PendingChanges changes = null;

        // Holds decisions for pairs with both reads in this contig. The first read met stores its
        // location under its mate's sequenceIndex, and the mate takes it from here, so both reads
        // of the pair go the same way. An entry still present at the end throws
        // IllegalStateException.
        Map<Integer, NewLocation> connectedIndices = new HashMap<Integer, NewLocation>();


        for (int i=0; i<sequenceCount; i++) {
            AssemblyRead r = sequences[i];
            int position = (r.getEnd()+r.getStart())/2;
            int j = (position - minPosition)/resolution;

            NewLocation location = connectedIndices.get(r.sequenceIndex);
            if (location!=null) {
                connectedIndices.remove(r.sequenceIndex);
            }
            else if (r.mateIndex>=0) {

                AssemblyRead mate = context.reads[r.mateIndex];

                int mateIsInContig = mate.contig==this ? 1 : 0;

                int mateEstimatedPosition;

                if (mateIsInContig==1) {
                    mateEstimatedPosition = (mate.getEnd()+mate.getStart())/2;
                }
                else {
                    int orientation = r.getSignedOrientation();
                    if (orientation>0) {
                        // For a mate outside the contig, its midpoint is estimated from this
                        // read's end or start, its getOffset(), the signed orientation and half
                        // the mate's getOffset(), in the direction the read faces.
                        mateEstimatedPosition = r.getEnd()- r.getOffset()+orientation - mate.getOffset()/2;
                    }
                    else {
                        mateEstimatedPosition = r.getStart()+r.getOffset()+orientation + mate.getOffset()/2;
                    }
                }

                int mateEstimatedIndex = (mateEstimatedPosition - minPosition)/resolution;

                // Bins more than alternateHalf below the peak count as left of it (mild), and bins
                // more than alternateHalf above count as right of it (strong).
                boolean mildSeparate = false;
                if (j < maxI - alternateHalf) {
                    mildSeparate = true;
                }
                boolean mateMildSeparate = false;
                if (mateEstimatedIndex < maxI - alternateHalf) {
                    mateMildSeparate = true;
                }

                boolean strongSeparate = false;
                if (j > maxI + alternateHalf) {
                    strongSeparate = true;
                }
                boolean mateStrongSeparate = false;
                if (mateEstimatedIndex > maxI + alternateHalf) {
                    mateStrongSeparate = true;
                }

                if (mateMildSeparate && mildSeparate) {
                    location = NewLocation.Left;
                }
                else if (mateStrongSeparate && strongSeparate) {
                    location = NewLocation.Right;
                }
                else if ((mateMildSeparate && strongSeparate) || (mateStrongSeparate && mildSeparate)) {
                    location = NewLocation.Remove;
                }
                else if (mildSeparate || mateMildSeparate) {
                    location = NewLocation.Left;
                }
                else if (strongSeparate || mateStrongSeparate) {
                    location = NewLocation.Right;
                }
                else {
                    int mean = (j+mateEstimatedIndex)/2;

                    if (mean< maxI) {
                        location = NewLocation.Left;
                    }
                    else if (mean>maxI) {
                        location = NewLocation.Right;
                    }
                    else {
                        location = NewLocation.Remove;
                    }
                }

                if (mateIsInContig==1) {
                    connectedIndices.put(mate.sequenceIndex, location);
                }
            }
            else {
                // Unpaired reads are placed by their own bin alone.
                if (j>maxI) {
                    location = NewLocation.Right;
                }
                else if (j<maxI) {
                    location = NewLocation.Left;
                }
                else {
                    location = NewLocation.Remove;
                }
            }
            // Reads on the target side leave without reset. Reads marked for removal are ejected
            // with reset.
            if (location==targetLocation) {
                relocatedReads.add(r);
                if (changes==null) {
                    changes = new PendingChanges(context);
                }
                changes.addSequenceWithDirection(r, i, false);
            }
            else if (location==NewLocation.Remove) {
                if (changes==null) {
                    changes = new PendingChanges(context);
                }
                changes.addSequence(r, i);
            }
        }
        if (!connectedIndices.isEmpty()) {
            throw new IllegalStateException();
        }
        // A single relocated read does not form a new contig; it is reset instead.
        if (relocatedReads.size()==1) {
            relocatedReads.get(0).reset();
        }

        if (changes==null) {
            return false;
        }
        // applyChanges compacts the array and re-evaluates the vacated columns before the moved
        // reads form their new contig.
        applyChanges(context, changes);
        if (relocatedReads.size()>1) {
            context.newContigFromReads(relocatedReads);
            context.statistics.recordReplacement(1, false);
            // addSequenceWithDirection counted these reads as added; the count is taken back
            // because they stay assembled in the new contig.
            context.statistics.sequencesAdded-=relocatedReads.size();

            // Moving reads out must not empty this contig; if it does, an IllegalStateException is
            // thrown.
            if (sequenceCount==0) {
                throw new IllegalStateException();
            }
            ContigUtils.logConsensus(this);
            ContigUtils.logConsensus(context.contigs.get(context.contigs.size()-1));
        }
        return true;
    }

    private enum NewLocation {
        Left,
        Right,
        Remove
    }

    /**
     * Runs only when enabled and trimEnds is set, and only when coverageScore is at least
     * gapPenalty * 30 (300 for a gapPenalty of 10); it allocates counts first. It scans from
     * minPosition for the first column where two or more bases each reach that threshold, computes
     * each base's averageDistance spread there and returns.
     */
    private void refineLowCoverage(AssemblyContext context) throws DocumentOperationException {
        if (!FastDeNovoAssembly.refineLowCoverageEnabled) {
            return;
        }
        if (!context.trimEnds) {
            return;
        }
        int threshold = context.gapPenalty * 30;
        if (coverageScore < threshold) {
            return;
        }
        allocateArrays(context);
        int position = minPosition;
        while (position <= maxPosition) {
            int index = position - minConsensusPosition;
            int first = 0;
            int second = 0;
            // Bases are tested in the order A, C, G, T. With three qualifying bases, second ends
            // up as the last of them.
            if (aCounts[index] >= threshold) {
                first = 'A';
            }
            if (cCounts[index] >= threshold) {
                if (first == 0) {
                    first = 'C';
                } else {
                    second = 'C';
                }
            }
            if (gCounts[index] >= threshold) {
                if (first == 0) {
                    first = 'G';
                } else {
                    second = 'G';
                }
            }
            if (tCounts[index] >= threshold) {
                if (first == 0) {
                    first = 'T';
                } else {
                    second = 'T';
                }
            }
            if (second == 0) {
                position++;
                continue;
            }
            // only the first column supported by two different bases is examined
            int firstSpread = averageDistance(context, position, (char) first, true) - averageDistance(context, position, (char) first, false);
            int secondSpread = averageDistance(context, position, (char) second, true) - averageDistance(context, position, (char) second, false);
            return;
        }
    }

    /**
     * Averages, over the reads covering pos with base b, one of two distances. With towardStart,
     * it is the distance from pos to the rightmost end of the read or its mate; otherwise, from
     * the pair's leftmost start to pos. Example: pairs ending 50 and 150 columns right of pos give
     * 100.
     */
    private int averageDistance(AssemblyContext context, int pos, char b, boolean towardStart) {
        long counter = 0;
        int count = 0;

        for (int i=0; i<sequenceCount; i++) {
            AssemblyRead r = sequences[i];
            if (r.getStart()<=pos && r.getEnd()>=pos) {
                char c1 = (char) r.readNucleotide(context.blast.getSequenceBytes(r.sequenceIndex), pos);
                if (c1!=b) {
                    continue;
                }
                count++;

                AssemblyRead mate = r.mateIndex>=0 ? context.reads[r.mateIndex] : null;

                int distance;
                if (towardStart) {
                    distance = (mate!=null ? Math.max(r.getEnd(), mate.getEnd()) : r.getEnd()) - pos;
                }
                else {
                    distance = pos - (mate!=null ? Math.min(r.getStart(), mate.getStart()) : r.getStart());
                }
                counter+=distance;
            }
        }
        return (int) (counter/count);
    }

    /**
     * The size of the run of identical bases around a consensus index, ignoring gap characters: 1
     * for the base itself plus up to 2 matching bases on each side, so the result lies in 1..5.
     * For A-AC, the first A gives 2.
     */
    private int countSupport(int contigIndex) {
        return 1 + countRun(consensus[contigIndex], contigIndex-1, -1) + countRun(consensus[contigIndex], contigIndex+1, 1);
    }

    /**
     * The same run count over a whole byte array, bounded by start and end.
     */
    private int countSupportAt(byte[] bytes, int start, int end, int index) {
        return 1 + countRunInArray(bytes, start, end, bytes[index], index-1, -1) + countRunInArray(bytes, start, end, bytes[index], index+1, 1);
    }

    /**
     * Limits the run to the contig's own columns within the consensus array.
     */
    private int countRun(byte consensusC, int index, int incrementInContig) {
        int start = minPosition-minConsensusPosition;
        int end = start + getLength()-1;
        return countRunInArray(consensus, start, end, consensusC, index, incrementInContig);
    }

    /**
     * Steps from index in the given direction, skipping '-', and counts bases equal to consensusC.
     * It stops at the first different base, at the bounds, or when the count reaches 2.
     */
    private int countRunInArray(byte[] bytes, int start, int end, byte consensusC, int index, int incrementInContig) {
        int count = 0;
        while (index>=start && index<=end) {
            byte thisChar = bytes[index];
            index+=incrementInContig;
            if (thisChar == '-') {
                continue;
            }
            if (thisChar == consensusC) {
                count++;
                if (count>=2) {
                    return count;
                }
            }
            else {
                return count;
            }
        }
        return count;
    }

    /**
     * Joins mainContig, called toAdd, onto this contig where thisSequence and otherSequence
     * overlap; when both are this contig, it closes the contig into a circle instead. The columns
     * beyond the anchoring reads are scanned against each other on both sides, gap placement is
     * validated with placeSequences, and with keepUnusedReads set, hasCircularOverhang can veto
     * the join. Test mode returns after these checks. Otherwise gap columns are inserted in both
     * contigs, toAdd's reads are moved in (mirrored when orientations differ), and toAdd is
     * removed from the context.
     */
    public boolean tryMergeContigs(AssemblyContext context, FastDeNovoAssemblyContig mainContig, AssemblyRead thisSequence, AssemblyRead otherSequence, boolean thisIsFirst, boolean test, ContigBlastResult result) throws DocumentOperationException
    {
        if (mainContig.isCircular()) {
            return false;
        }

        int smallerSequenceCount = Math.min(sequenceCount, mainContig.sequenceCount);
        if (collisionCheckingMethod == CollisionCheckingMethod.None && test) {
            return true;
        }

        FastDeNovoAssemblyContig toAdd = mainContig;

        com.nordedex.geneious.common.a.a hitGapsForSequenceAlreadyInContig;
        com.nordedex.geneious.common.a.a hitGapsForSequenceInContigToAdd;

        if (ContigUtils.isStrandFlipped(thisSequence, otherSequence, thisIsFirst, result)) {
            if (thisIsFirst) {
                hitGapsForSequenceAlreadyInContig = result.bestHitGapsInThisSequence.a(thisSequence.getOffset());
                hitGapsForSequenceInContigToAdd = result.bestHitGapsInOtherSequence.a(otherSequence.getOffset());
            }
            else {
                hitGapsForSequenceAlreadyInContig = result.bestHitGapsInOtherSequence.a(thisSequence.getOffset());
                hitGapsForSequenceInContigToAdd = result.bestHitGapsInThisSequence.a(otherSequence.getOffset());
            }
        }
        else {
            if (thisIsFirst) {
                hitGapsForSequenceAlreadyInContig = result.bestHitGapsInThisSequence;
                hitGapsForSequenceInContigToAdd = result.bestHitGapsInOtherSequence;
            }
            else {
                hitGapsForSequenceAlreadyInContig = result.bestHitGapsInOtherSequence;
                hitGapsForSequenceInContigToAdd = result.bestHitGapsInThisSequence;
            }
        }

        // Orientation differs when the hit's reverse flag disagrees with whether the reads'
        // reversed flags differ. A reverse hit between two forward reads gives true, and so does a
        // forward hit between a forward read and a reversed one.
        boolean differentOrientation = result.isReverseHit != (thisSequence.reversed != otherSequence.reversed);

        boolean sameContig = mainContig == this;

        // A contig cannot be closed against itself in the opposite orientation.
        if (differentOrientation && sameContig) {
            return false;
        }

        GapPair newGapsForSequenceToAdd=null;

        // Gaps are collected when they will be applied, and also in test mode for circular or self
        // merges, whose later checks need them.
        if (!test || isCircular() || sameContig) {
            newGapsForSequenceToAdd = new GapPair();
        }
        int relativePositionOfThisContigInContigToAdd = ContigUtils.computeOffset(thisSequence, otherSequence, thisIsFirst, true, thisSequence.gappedSequence, result);
        int relativePositionOfThisContigInContigToAdd2 = ContigUtils.computeOffset(thisSequence, otherSequence, thisIsFirst, true, com.nordedex.geneious.common.a.a.a, result);

        // These columns bound the overlap in this contig. The left scan starts at thisCheckStart -
        // 1 and the right scan at thisCheckEnd + 1.
        int thisCheckStart = ContigUtils.maxExtent(thisSequence, otherSequence, thisIsFirst, result);
        int thisCheckEnd = ContigUtils.minExtent(thisSequence, otherSequence, thisIsFirst, result);

        int otherCheckStart = ContigUtils.maxExtent(otherSequence, thisSequence, !thisIsFirst, result) - toAdd.minPosition;
        int otherCheckEnd = ContigUtils.minExtent(otherSequence, thisSequence, !thisIsFirst, result) - toAdd.minPosition;

        int thisLeftSpan = thisCheckStart - minPosition;
        int otherLeftSpan = otherCheckStart - toAdd.minPosition;

        int thisRightSpan = maxPosition - thisCheckEnd;
        int otherRightSpan = toAdd.maxPosition - otherCheckEnd;

        // When toAdd will be reversed, its left and right spans swap.
        if (differentOrientation) {
            int temp = otherLeftSpan;
            otherLeftSpan = otherRightSpan;
            otherRightSpan = temp;
        }

        // The differences between the spans beyond the anchors are passed to hasCircularOverhang
        // as extensions.
        int endOverhang = otherLeftSpan - thisLeftSpan;
        int startOverhang = otherRightSpan - thisRightSpan;

        // For a reversed merge, the check positions in toAdd are mirrored within its length: with
        // length 100, 10..19 becomes 80..89.
        if (differentOrientation) {
            int oldStart = otherCheckStart;
            int oldEnd = otherCheckEnd;
            otherCheckStart = toAdd.getLength()-1-oldEnd;
            otherCheckEnd = toAdd.getLength()-1-oldStart;
        }

        int repeatCount = 0;

        // The left side compares this contig's consensus, leftwards from thisCheckStart - 1, with
        // toAdd's consensus, using toAdd.totalCounts as the other side's qualities. repeatCount is
        // 0, so no margin is rescanned.
        if (!scanAlignment(context, thisCheckStart - 1, null, toAdd.consensus, null, -1, toAdd.totalCounts, toAdd.getStartOffset(), otherCheckStart, toAdd.getLength(), otherCheckStart - 1, thisCheckStart - minPosition, differentOrientation, -1, newGapsForSequenceToAdd, context.blastMode, repeatCount)) {
            return false;
        }

        if (!scanAlignment(context, thisCheckEnd + 1, null, toAdd.consensus, null, -1, toAdd.totalCounts, toAdd.getStartOffset(), toAdd.getLength() - 1 - otherCheckEnd, toAdd.getLength(), otherCheckEnd + 1, maxPosition - thisCheckEnd, differentOrientation, 1, newGapsForSequenceToAdd, context.blastMode, repeatCount)) {
            return false;
        }

        // Validation-only placement without a gap pair, so placeSequences ends in checkPairGaps
        // over the overlap.
        if (!placeSequences(context, toAdd, thisSequence, otherSequence, null, differentOrientation, relativePositionOfThisContigInContigToAdd2, hitGapsForSequenceAlreadyInContig, hitGapsForSequenceInContigToAdd, false, true, thisCheckStart, thisCheckEnd, otherCheckStart, otherCheckEnd)) {
            return false;
        }

        if (FastDeNovoAssembly.keepUnusedReads) {
            // Both contigs are checked. For toAdd, the extensions are negated and, in a reversed
            // merge, also swapped.
            if (hasCircularOverhang(context, toAdd, endOverhang, startOverhang)) {
                return false;
            }

            if (differentOrientation) {
                if (toAdd.hasCircularOverhang(context, this, -startOverhang, -endOverhang)) {
                    return false;
                }
            } else {
                if (toAdd.hasCircularOverhang(context, this, -endOverhang, -startOverhang)) {
                    return false;
                }
            }
        }

        // Linear merges between different contigs stop here in test mode. Circular and self merges
        // go on to their position checks.
        if (test && !isCircular() && !sameContig) {
            return true;
        }

        // The relative start is corrected for inserted gaps. A positive offset grows by the value
        // thisGaps gives over thisSequence's columns up to it. A negative one is recomputed from
        // otherSequence's side, and a result that is not negative throws IllegalStateException.
        int newRelativePositionOfThisContigInContigToAdd = relativePositionOfThisContigInContigToAdd;
        if (newRelativePositionOfThisContigInContigToAdd>0) {
            newRelativePositionOfThisContigInContigToAdd += newGapsForSequenceToAdd.thisGaps.a(thisSequence.start+1, thisSequence.start+ relativePositionOfThisContigInContigToAdd);
        }
        else if (newRelativePositionOfThisContigInContigToAdd<0) {

            int otherStartFixed = differentOrientation ? ContigUtils.computeOffset(otherSequence, thisSequence, !thisIsFirst, false, otherSequence.gappedSequence, result) : -ContigUtils.computeOffset(otherSequence, thisSequence, !thisIsFirst, true, otherSequence.gappedSequence, result);

            if (otherStartFixed>=0) {
                throw new IllegalStateException("relativePositionOfSequenceInContigToAddGapAdjusted=" + relativePositionOfThisContigInContigToAdd + " relativePositionOfSequenceToAddInFinalContig=" + otherStartFixed);
            }
            newRelativePositionOfThisContigInContigToAdd = otherStartFixed-newGapsForSequenceToAdd.otherGaps.a(otherCheckStart+otherStartFixed+1, otherCheckStart);
        }

        // A circular contig accepts toAdd only if toAdd, including its overhangs beyond
        // otherSequence, stays inside the current bounds.
        if (isCircular()) {
            int mostRight;
            int mostLeft;
            if (differentOrientation) {
                mostRight = otherSequence.getRightOverhang();
                mostLeft = otherSequence.getLeftOverhang();
            } else {
                mostRight = otherSequence.getLeftOverhang();
                mostLeft = otherSequence.getRightOverhang();
            }

            int offset = ContigUtils.computeOffset(thisSequence, otherSequence, thisIsFirst, true, com.nordedex.geneious.common.a.a.a, result);
            int newPosition = thisSequence.getStart() + offset;
            newPosition-=mostRight;
            if (newPosition < minPosition) {
                return false;
            }

            offset = ContigUtils.computeOffset(thisSequence, otherSequence, thisIsFirst, false, com.nordedex.geneious.common.a.a.a, result);
            newPosition = thisSequence.getEnd() + offset;
            newPosition+=mostLeft;

            if (newPosition > maxPosition) {
                return false;
            }
        }

        // The second placement validates again in test mode, returning at once because a gap pair
        // is supplied; otherwise it inserts the gap columns into both contigs.
        if (!placeSequences(context, toAdd, thisSequence, otherSequence, newGapsForSequenceToAdd, differentOrientation, relativePositionOfThisContigInContigToAdd2, hitGapsForSequenceAlreadyInContig, hitGapsForSequenceInContigToAdd, false, test, thisCheckStart, thisCheckEnd, otherCheckStart, otherCheckEnd)) {
            return false;
        }
        if (test && !sameContig) {
            return true;
        }

        // Self merge: the anchors must not overlap after the shift, and the distance between them
        // becomes the period, which must be at least half the length. Example: thisSequence at 10,
        // shifted by 30 to 40, with otherSequence at 1000 gives a period of 960, accepted for
        // lengths up to 1920.
        if (sameContig) {
            int i = thisSequence.start + newRelativePositionOfThisContigInContigToAdd;
            int newCircularLength;

            if (otherSequence.start > thisSequence.start) {
                if (thisSequence.getEnd()+newRelativePositionOfThisContigInContigToAdd>=otherSequence.getStart()) {
                    return false;
                }
                newCircularLength = otherSequence.start - i;
            }
            else {
                if (thisSequence.getStart()+newRelativePositionOfThisContigInContigToAdd<=otherSequence.getEnd()) {
                    return false;
                }
                newCircularLength = i - otherSequence.start;
            }

            if (newCircularLength < getLength() / 2) {
                return false;
            }
            if (test) {
                return true;
            }
            setCircularLength(context, newCircularLength);
            return true;
        }

        // Each moved read keeps its distance from otherSequence. In a reversed merge the read is
        // mirrored about otherSequence: gapped length 50, a read 20 columns after it with gapped
        // length 30, and newPosition 500 give 500 - 20 + 20 = 500.
        int otherStart = otherSequence.start;
        int newPosition = thisSequence.start + newRelativePositionOfThisContigInContigToAdd;

        if (countsAllocated && !toAdd.countsAllocated) {
            toAdd.allocateArrays(context);
        }

        ContigConsensusUtils.ensureCapacity(this, sequenceCount + toAdd.sequenceCount);

        int startPosition = Integer.MAX_VALUE;
        int endPosition = Integer.MIN_VALUE;

        for (int i = 0; i < toAdd.sequenceCount; ++i) {
            AssemblyRead sequenceInContigToAdd = toAdd.sequences[i];
            sequenceInContigToAdd.contig = this;
            sequences[sequenceCount++] = sequenceInContigToAdd;
            if (addCounter>=0) {
                addCounter++;
            }
            int seq2Offset = sequenceInContigToAdd.start - otherStart;

            if (differentOrientation) {
                sequenceInContigToAdd.reversed = !sequenceInContigToAdd.reversed;
                sequenceInContigToAdd.start = newPosition - seq2Offset;
                sequenceInContigToAdd.start += otherSequence.getGappedLength()-sequenceInContigToAdd.getGappedLength();
                // The read's gaps are flipped by its getOffset() so they match its new reversed
                // orientation.
                sequenceInContigToAdd.setGappedSequence(sequenceInContigToAdd.gappedSequence.a(sequenceInContigToAdd.getOffset()), context);
                sequenceInContigToAdd.checkGaps();
            } else {
                sequenceInContigToAdd.start = newPosition + seq2Offset;
            }

            startPosition = Math.min(startPosition, sequenceInContigToAdd.getStart());
            endPosition = Math.max(endPosition, sequenceInContigToAdd.getEnd());

            // checkConflict runs once, when otherSequence itself is moved, with the bounds
            // gathered up to that point.
            if (sequenceInContigToAdd==otherSequence) {
                ContigUtils.checkConflict(this, context, thisSequence, otherSequence, startPosition, endPosition, thisIsFirst, false, result);
            }
        }

        // Unlike in mergeContig, toAdd was not reversed here, so the orientation flag goes to
        // extendBounds.
        extendBounds(context, toAdd, differentOrientation, false, startPosition, endPosition);
        // toAdd's reads now belong here, and the emptied contig is removed by its revision.
        context.removeContig(toAdd.revision);

        if (FastDeNovoAssembly.recheckAfterMerge) {
            addCompatibleSequences(context, smallerSequenceCount/2, 0, true, false, false);
        }
        refineLowCoverage(context);
        return true;
    }

    /**
     * Makes this contig circular with the given period, allocating counts first. If the period
     * exceeds the current length, maxPosition grows to match and the new columns are filled as
     * unknown before ContigConsensus.foldCircularOverlap runs. Example: length 900 and period 960
     * add 60 unknown columns.
     */
    public void setCircularLength(AssemblyContext context, int newCircularLength) throws DocumentOperationException {
        allocateArrays(context);
        circularLength = newCircularLength;
        int length = getLength();
        if (newCircularLength>length) {
            // A local copy of the old maxPosition, so the fill covers the columns from the old
            // maximum plus one through the new one.
            int maxPosition = this.maxPosition;
            this.maxPosition += newCircularLength -length;
            ContigConsensusUtils.ensureArrays(this, context);
            fillUnknown(maxPosition+1, this.maxPosition+1);
        }
        ContigConsensus.foldCircularOverlap(this);
        ContigConsensusUtils.verifyContig(this, context, newCircularLength, true);
        checkCircularLength();
    }

    /**
     * True when at least one read whose mate sits in a third contig is now within |orientation| of
     * an edge (overhang plus getOffset()) but would be more than 2 * |orientation| from it once
     * that edge is extended. When both extensions are positive, nothing is checked. Example:
     * orientation 400, overhang 100 and getOffset 150 give 250 < 400, and with a leftExtension of
     * 600 that becomes 850 > 800.
     */
    private boolean hasCircularOverhang(AssemblyContext context, FastDeNovoAssemblyContig otherContig, int leftExtension, int rightExtension) {
        if (rightExtension>0 && leftExtension>0) {
            return false;
        }
        int overhangCount = 0;
        int interseam = 0;
        for (int i=0; i<sequenceCount; i++) {
            AssemblyRead iSequence = sequences[i];

            AssemblyRead mate = iSequence.getMate(context);

            if (mate!=null && mate.contig !=this && mate.contig!=otherContig) {
                int diff = Math.abs(iSequence.getSignedOrientation());
                if (leftExtension>0 && iSequence.getLeftOverhang()+iSequence.getOffset()<diff && iSequence.getLeftOverhang()+iSequence.getOffset()+leftExtension > diff*2) {
                    overhangCount++;
                }
                if (rightExtension>0 && iSequence.getRightOverhang()+iSequence.getOffset()<diff && iSequence.getRightOverhang()+iSequence.getOffset()+rightExtension > diff*2) {
                    overhangCount++;
                }
            }
            if (mate !=null && mate.contig ==otherContig) {
                interseam++;
            }
        }
        boolean result = overhangCount>=1;
        if (result) {
            int y = 0;
        }
        return result;
    }

    /**
     * Widens the bounds over the moved reads and brings the consensus up to date. Columns beyond
     * the old bounds are copied from toAdd, counts over the overlap are copied in counted mode,
     * any gap between the old and new ranges becomes unknown, and the overlap is re-evaluated.
     * Example: old 0..99 and new 80..199 copy 100..199 and evaluate 80..99, while new 150..199
     * instead leaves 100..149 unknown.
     */
    private void extendBounds(AssemblyContext context, FastDeNovoAssemblyContig toAdd, boolean sameContigB, boolean debug, int startPosition, int endPosition) throws DocumentOperationException {
        int minStart = minPosition;
        int maxEnd = maxPosition;

        minPosition = Math.min(minPosition, startPosition);
        maxPosition = Math.max(maxPosition, endPosition);

        int minExistingOverlap = Math.max(minStart, startPosition);
        int maxExistingOverlap = Math.min(maxEnd, endPosition);

        ContigConsensusUtils.ensureArrays(this, context);

        if (startPosition<minStart) {
            int length = Math.min(toAdd.getLength(), minStart - startPosition);
            ContigConsensusUtils.copyBases(context, this, startPosition, length, toAdd, sameContigB, true);
        }

        if (endPosition>maxEnd) {
            int length = Math.min(toAdd.getLength(), endPosition-maxEnd);
            ContigConsensusUtils.copyBases(context, this, (endPosition-length)+1, length, toAdd, sameContigB, false);
        }
        if (countsAllocated) {
            // The overlap length is clamped to both the old length and toAdd's length. a is how
            // many columns toAdd starts before the old range, which gives the overlap's offset
            // inside toAdd (counted from its maximum end when mirrored). For the example above:
            // start 80, len 20, a 0.
            int start = Math.max(minStart, startPosition);
            int len = Math.min(maxEnd-startPosition+1, endPosition-minStart+1);
            int a1 = maxEnd-minStart+1;

            if (len>a1) {
                len = a1;
            }
            if (len>toAdd.getLength()) {
                len = toAdd.getLength();
            }

            int a = Math.max(0, minStart - startPosition);

            ContigConsensusUtils.copyAlignedBases(context, this, toAdd, sameContigB ? toAdd.maxPosition-(a) : toAdd.minPosition+a, start, len, sameContigB);

            if (debug) {
                ContigConsensusUtils.verifyConsensus(this, context);
            }
        }

        if (maxExistingOverlap<minExistingOverlap) {
            fillUnknown(maxExistingOverlap+1, minExistingOverlap);
        }

        // Only with verification enabled: without counts, the overlap is evaluated one extra time
        // before verifyContig.
        if (consensusLengthLimit>0 || noIndex>=0) {
            if (!countsAllocated && maxExistingOverlap >= minExistingOverlap) {
                evaluateRange(context, minExistingOverlap, maxExistingOverlap, false, false, 1);
            }
            ContigConsensusUtils.verifyContig(this, context, toAdd.revision, true);
        }
        if (debug) {
            ContigUtils.logContig(this, "before eval", context);
        }

        // Evaluation is skipped when the two ranges do not overlap.
        if (maxExistingOverlap>=minExistingOverlap) {
            evaluateRange(context, minExistingOverlap, maxExistingOverlap, ContigConsensus.defaultEnabled, true, 1);
        }

        if (debug) {
            ContigUtils.logContig(this, "before check", context);
        }

        ContigConsensusUtils.verifyContig(this, context, toAdd.revision, true);
        checkDistances(context);
        if (debug) {
            ContigConsensusUtils.verifyConsensus(this, context);
        }
    }

    /**
     * Half-open: fills i1..i2-1 with 'N' and zeroes whatever count arrays exist.
     */
    private void fillUnknown(int i1, int i2) {
        for (int i=i1; i<i2; i++) {
            int index = i- minConsensusPosition;
            consensus[index] = 'N';
            if (totalCounts!=null) {
                totalCounts[index] = 0;
            }
            if (aCounts!=null) {
                aCounts[index] = 0;
                cCounts[index] = 0;
                gCounts[index] = 0;
                tCounts[index] = 0;
                gapCounts[index] = 0;
            }
        }
    }

    /**
     * Consistency check, active only when distanceTolerance is nonzero. Every pair in this contig
     * must face each other, and its span must lie within |orientation| / distanceTolerance of
     * |orientation|. Example: orientation 400 with tolerance 4 allows 300..500, so a span of 520
     * throws.
     */
    private void checkDistances(AssemblyContext context) {
        if (distanceTolerance==0) {
            return;
        }
        for (int i=0; i<sequenceCount; i++) {
            AssemblyRead r = sequences[i];
            if (r.mateIndex>=0) {
                AssemblyRead mate = context.reads[r.mateIndex];
                if (mate.contig == this) {
                    int orientation = r.getSignedOrientation();
                    int orientation2 = mate.getSignedOrientation();
                    if (orientation2!=-orientation) {
                        throw new IllegalStateException();
                    }
                    int distance;
                    if (orientation>0) {
                        distance = mate.getEnd()-r.getStart();
                    } else {
                        distance = r.getEnd()-mate.getStart();
                    }
                    int off = Math.abs(orientation);
                    int distanceOff = Math.abs(off- distance);
                    double tol = off/ distanceTolerance;
                    if (distanceOff>tol) {
                        throw new IllegalStateException("distanceOff=" + distanceOff + " but expected less than " + tol);
                    }
                }
            }
        }
    }

    /**
     * Works out the gap columns each contig needs so that the two anchor reads line up, starting
     * from their hit gap lists. extendGaps turns each list into contig-level columns. Returns
     * false when this contig's columns reach a circular edge. In validateOnly mode the columns are
     * then checked with checkPairGaps unless a gap pair was supplied; otherwise they are inserted
     * into both contigs.
     */
    private boolean placeSequences(AssemblyContext context, FastDeNovoAssemblyContig toAdd, AssemblyRead sequenceAlreadyInContig, AssemblyRead sequenceInContigToAdd, GapPair newGapsWithRepeatCount, boolean differentOrientation, int relativePositionOfThisContigInContigToAdd, com.nordedex.geneious.common.a.a hitGapsForSequenceAlreadyInContig, com.nordedex.geneious.common.a.a hitGapsForSequenceInContigToAdd, boolean debug, boolean validateOnly,
                                    int thisCheckStart, int thisCheckEnd, int otherCheckStart, int otherCheckEnd
    ) throws DocumentOperationException {

        com.nordedex.geneious.common.a.a paddedThisHitGapsForSequenceAlreadyInContig = sequenceAlreadyInContig.gappedSequence;
        com.nordedex.geneious.common.a.a paddedToAddHitGaps = sequenceInContigToAdd.gappedSequence;
        // For a reversed merge, otherSequence's gaps go through a(...) with its getOffset() before
        // use.
        if (differentOrientation) {
            paddedToAddHitGaps = paddedToAddHitGaps.a(sequenceInContigToAdd.getOffset());
        }

        if (debug) {
            com.nordedex.geneious.common.b.b.a("hitGapsForSequenceAlreadyInContig0=" + hitGapsForSequenceAlreadyInContig + " hitGapsForSequenceInContigToAdd=" + hitGapsForSequenceInContigToAdd);
        }

        // Three passes, with bounds (1,1), (2,2) and (3, Integer.MAX_VALUE) on each read's
        // gappedSequence. Each pass updates both hit gap lists, first from thisSequence's side and
        // then from otherSequence's side.
        for (int i=1; i<=3; i++) {
            int to = i;
            if (to==3) {
                to=Integer.MAX_VALUE;
            }
            com.nordedex.geneious.common.a.a toShiftBackA0 = paddedThisHitGapsForSequenceAlreadyInContig.b(i, to).a(hitGapsForSequenceAlreadyInContig).d(hitGapsForSequenceAlreadyInContig).b(-relativePositionOfThisContigInContigToAdd).c(1, sequenceInContigToAdd.getOffset()-1+hitGapsForSequenceInContigToAdd.c());
            com.nordedex.geneious.common.a.a toShiftBackA = toShiftBackA0.b(relativePositionOfThisContigInContigToAdd).e(hitGapsForSequenceAlreadyInContig);
            com.nordedex.geneious.common.a.a gapsToPush1A = toShiftBackA0.e(hitGapsForSequenceInContigToAdd);
            if (debug) {
                com.nordedex.geneious.common.b.b.a("gapsToPush1 " + i + "=" + gapsToPush1A + " back=" + toShiftBackA);
            }
            hitGapsForSequenceAlreadyInContig = hitGapsForSequenceAlreadyInContig.b(toShiftBackA);
            hitGapsForSequenceInContigToAdd = hitGapsForSequenceInContigToAdd.b(gapsToPush1A);

            if (debug) {
                com.nordedex.geneious.common.b.b.a("hitGapsForSequenceAlreadyInContig1=" + hitGapsForSequenceAlreadyInContig + " hitGapsForSequenceInContigToAdd=" + hitGapsForSequenceInContigToAdd);
            }

            com.nordedex.geneious.common.a.a toShiftBackB0 = paddedToAddHitGaps.b(i, to).a(hitGapsForSequenceInContigToAdd).d(hitGapsForSequenceInContigToAdd).b(relativePositionOfThisContigInContigToAdd).c(1, sequenceAlreadyInContig.getOffset()-1+hitGapsForSequenceAlreadyInContig.c());
            com.nordedex.geneious.common.a.a toShiftBackB = toShiftBackB0.b(-relativePositionOfThisContigInContigToAdd).e(hitGapsForSequenceInContigToAdd);
            com.nordedex.geneious.common.a.a gapsToPush2B = toShiftBackB0.e(hitGapsForSequenceAlreadyInContig);
            if (debug) {
                com.nordedex.geneious.common.b.b.a("gapsToPush2 " + i + "=" + gapsToPush2B + " back=" + toShiftBackB);
            }
            hitGapsForSequenceInContigToAdd = hitGapsForSequenceInContigToAdd.b(toShiftBackB);
            hitGapsForSequenceAlreadyInContig = hitGapsForSequenceAlreadyInContig.b(gapsToPush2B);
            if (debug) {
                com.nordedex.geneious.common.b.b.a("hitGapsForSequenceAlreadyInContig2=" + hitGapsForSequenceAlreadyInContig + " hitGapsForSequenceInContigToAdd=" + hitGapsForSequenceInContigToAdd);
            }
        }

        if (debug) {
            ContigUtils.adjustBlastHit(context, sequenceAlreadyInContig, sequenceInContigToAdd, differentOrientation, relativePositionOfThisContigInContigToAdd, hitGapsForSequenceAlreadyInContig, hitGapsForSequenceInContigToAdd);
        }

        com.nordedex.geneious.common.a.a newGapsForSequenceAlreadyInContigUpdated;
        com.nordedex.geneious.common.a.a newGapsForSequenceInContigToAddUpdated;
        
        // This contig receives the scan's thisGaps and toAdd receives otherGaps; when no gap pair
        // is given, the class constant a is used instead.
        newGapsForSequenceAlreadyInContigUpdated = extendGaps(sequenceAlreadyInContig, hitGapsForSequenceAlreadyInContig, differentOrientation, false, newGapsWithRepeatCount!=null ? newGapsWithRepeatCount.thisGaps : com.nordedex.geneious.common.a.a.a, debug);

        newGapsForSequenceInContigToAddUpdated = toAdd.extendGaps(sequenceInContigToAdd, hitGapsForSequenceInContigToAdd, differentOrientation, true, newGapsWithRepeatCount!=null ? newGapsWithRepeatCount.otherGaps : com.nordedex.geneious.common.a.a.a, debug);

        if (exceedsEdgeGaps(newGapsForSequenceAlreadyInContigUpdated)) {
            return false;
        }

        if (validateOnly) {
            if (newGapsWithRepeatCount!=null) {
                return true;
            }
            return checkPairGaps(context, thisCheckStart, thisCheckEnd, otherCheckStart, otherCheckEnd, differentOrientation, toAdd, newGapsForSequenceAlreadyInContigUpdated, newGapsForSequenceInContigToAddUpdated);
        }

        // The combined read count may cross the threshold for counts, so allocation is checked
        // before any gap column is written.
        allocateWhenReached(sequenceCount + toAdd.sequenceCount, context);

        Boolean towardsStart = null;
        Boolean otherTowardsStart = null;

        // In a self merge the two anchors push their gap columns in opposite directions, set by
        // which anchor starts first.
        if (toAdd==this) {
            towardsStart = sequenceAlreadyInContig.start<sequenceInContigToAdd.start;
            otherTowardsStart = !towardsStart;
        }
        applyGaps(context, sequenceAlreadyInContig, newGapsForSequenceAlreadyInContigUpdated, towardsStart);
        toAdd.applyGaps(context, sequenceInContigToAdd, newGapsForSequenceInContigToAddUpdated, otherTowardsStart);

        return true;
    }

    /**
     * Compares the two consensuses column by column over the overlap, with each contig's planned
     * gap columns taken into account. It fails as soon as the total penalty, or the part of it
     * caused by gaps, exceeds the context's budget for the gapped length. Columns of a reversed
     * toAdd are read mirrored and compared as complements.
     */
    private boolean checkPairGaps(AssemblyContext context, int thisStart, int thisEnd, int otherStart, int otherEnd, boolean reverseContigToAdd, FastDeNovoAssemblyContig toAdd, com.nordedex.geneious.common.a.a newGapsForThisContig, com.nordedex.geneious.common.a.a newGapsForOtherContig) {
            int positionToCheckFromInContigToAdd = otherStart;
            int positionToCheckFromInThisContig = thisStart;

            int maxToCheckInContigToAdd = otherEnd - otherStart + 1;
            int maxToCheckInThisContig = thisEnd - thisStart + 1;

            boolean debug = false;

            if (debug) {
                com.nordedex.geneious.common.b.b.a("maxToCheckInContigToAdd=" + maxToCheckInContigToAdd + " newGapsForOtherContig.getTotalLengthOfGaps()=" + newGapsForOtherContig.c() + " gaps=" + newGapsForOtherContig);
                com.nordedex.geneious.common.b.b.a("maxToCheckInThisContig=" + maxToCheckInThisContig + " newGapsForThisContig.getTotalLengthOfGaps()=" + newGapsForThisContig.c() + " gaps=" + newGapsForThisContig);
                com.nordedex.geneious.common.b.b.a("newGapsForOtherContig=" + newGapsForOtherContig);
                com.nordedex.geneious.common.b.b.a("newGapsForThisContig =" + newGapsForThisContig);
                com.nordedex.geneious.common.b.b.a("positionToCheckFromInThisContig =" + positionToCheckFromInThisContig);
                com.nordedex.geneious.common.b.b.a("positionToCheckFromInContigToAdd =" + positionToCheckFromInContigToAdd);
                com.nordedex.geneious.common.b.b.a("reverseContigToAdd =" + reverseContigToAdd);
                com.nordedex.geneious.common.b.b.a("this  minConsensusPosition=" + minConsensusPosition + " minLeftHandPosition=" + minPosition);
                com.nordedex.geneious.common.b.b.a("toAdd minConsensusPosition=" + toAdd.minConsensusPosition + " minLeftHandPosition=" + toAdd.minPosition);
            }

            // Both sides must cover the same number of columns once gaps are counted.
            int length = maxToCheckInContigToAdd + newGapsForOtherContig.c();
            assert length == maxToCheckInThisContig + newGapsForThisContig.c();

            int proteinScore = 0;
            int gapScore = 0;
            int maxScore = context.minIdentityFor(length);
            int maxGapScore = context.minIdentityRightFor(length);

            // toAdd's gaps are taken relative to its minPosition, matching how
            // positionToCheckFromInContigToAdd is given.
            com.nordedex.geneious.common.a.a otherGaps = newGapsForOtherContig.b(-toAdd.minPosition);

            for (int i=0; i<length; i++) {
                int i1 = positionToCheckFromInThisContig + i;

                int i2 = positionToCheckFromInContigToAdd + i;
                if (reverseContigToAdd) {
                    i2 = otherGaps.c()+toAdd.getLength()-1-i2;
                }

                int p1Offset = newGapsForThisContig.b(i1);

                int offset1 = p1Offset - minConsensusPosition;
                char p1 = newGapsForThisContig.a(i1) ? '-' : (char) consensus[offset1];
                int s1 = totalCounts[offset1];

                int p2Offset = otherGaps.b(i2);
                int offset2 = p2Offset + toAdd.minPosition - toAdd.minConsensusPosition;
                char p2 = otherGaps.a(i2) ? '-' : (char) toAdd.consensus[offset2];

                int s2 = toAdd.totalCounts[offset2];

                // As in scanAlignment, a gap facing a base in a run of at least minimumCoverage
                // costs 1. The run is measured in whichever contig holds the base.
                boolean overrideMismatch = false;

                if (context.useBlastHits) {
                    if (p1=='-' && p2!='-') {
                        overrideMismatch = toAdd.countSupport(offset2)>=minimumCoverage;
                    }
                    if (p2=='-' && p1!='-') {
                        overrideMismatch = countSupport(offset1)>=minimumCoverage;
                    }
                }

                if (reverseContigToAdd) {
                    p2 = (char) ContigUtils.COMPLEMENT[p2];
                }

                if (p1!=p2) {

                    // An N on either side halves that side's quality before the penalty is
                    // computed.
                    if (p1=='N') {
                        s1/=2;
                    }
                    if (p2=='N') {
                        s2/=2;
                    }
                    int score = overrideMismatch ? 1 : qualityPenalty(context, s1, s2);

                    if (debug) {
                        com.nordedex.geneious.common.b.b.a("p1=" + p1Offset + " c=" + p1 + " from " + i1 + " quality=" + s1);
                        com.nordedex.geneious.common.b.b.a("p2=" + p2Offset + " c=" + p2 + " from " + i2 + " quality=" + s2);
                    }

                    proteinScore += score;

                    // Mismatches that involve a gap also count against the gap budget.
                    if (p1 == '-' || p2 == '-') {
                        gapScore += score;
                    }

                    if (proteinScore > maxScore || gapScore > maxGapScore) {
                        return false;
                    }
                }
            }
            return true;
    }

    /**
     * Builds contig-level gap columns for the contig that holds alreadyInContig, from its hit
     * gaps, its gappedSequence and start, and newGapsForContig. When called on toAdd, the inputs
     * are first adapted to that contig: for a reversed merge the hit gaps go through a(...) with
     * the read's getOffset() and the new gaps with the contig length, and then b(minPosition) is
     * applied.
     */
    private com.nordedex.geneious.common.a.a extendGaps(AssemblyRead alreadyInContig, com.nordedex.geneious.common.a.a hitGaps, boolean reverseToAdd, boolean inContigToAdd, com.nordedex.geneious.common.a.a newGapsForContig, boolean debug) {
        if (inContigToAdd) {
            if (reverseToAdd) {
                hitGaps = hitGaps.a(alreadyInContig.getOffset());
                newGapsForContig = newGapsForContig.a(maxPosition-minPosition+1);
            }
            newGapsForContig = newGapsForContig.b(minPosition);
        }

        com.nordedex.geneious.common.a.a paddedThisHitGapsForSequenceAlreadyInContig = hitGaps;
        paddedThisHitGapsForSequenceAlreadyInContig = paddedThisHitGapsForSequenceAlreadyInContig.a(alreadyInContig.gappedSequence);
        paddedThisHitGapsForSequenceAlreadyInContig = paddedThisHitGapsForSequenceAlreadyInContig.d(alreadyInContig.gappedSequence);
        paddedThisHitGapsForSequenceAlreadyInContig = paddedThisHitGapsForSequenceAlreadyInContig.b(alreadyInContig.start);
        paddedThisHitGapsForSequenceAlreadyInContig = paddedThisHitGapsForSequenceAlreadyInContig.b(newGapsForContig);

        if (debug) {
            com.nordedex.geneious.common.b.b.a("hitGaps=" + hitGaps);
            com.nordedex.geneious.common.b.b.a("sequenceAlreadyInContig.gapsInContig=" + alreadyInContig.gappedSequence);
            com.nordedex.geneious.common.b.b.a("sequenceAlreadyInContig.positionInContig=" + alreadyInContig.start);
            com.nordedex.geneious.common.b.b.a("extraGaps=" + newGapsForContig);
            com.nordedex.geneious.common.b.b.a("paddedNewGapsForThisContig=" + paddedThisHitGapsForSequenceAlreadyInContig);
        }
        return paddedThisHitGapsForSequenceAlreadyInContig;
    }

    public int getSequenceCount() {
        return sequenceCount;
    }

    /**
     * Refines every column over the given number of passes. Setting addCounter to -1 stops the add
     * counters from then on.
     */
    public void reevaluate(AssemblyContext context, int passes) throws DocumentOperationException {
        addCounter = -1;
        evaluateRange(context, minPosition, maxPosition, true, true, passes);
    }

    /**
     * Delegates to ContigConsensus.refineContig and adds the elapsed wall-clock time to
     * context.statistics.placementMillis.
     */
    public void evaluateRange(AssemblyContext context, int min, int max, boolean debug, boolean deferCheckingIndels, int passes) throws DocumentOperationException
    {
        long time = System.currentTimeMillis();
        ContigConsensus.refineContig(this, context, min, max, debug, deferCheckingIndels, passes);
        long l = System.currentTimeMillis() - time;
        context.statistics.placementMillis += l;
    }

    /**
     * The index of minPosition in the consensus arrays.
     */
    int getStartOffset()
    {
        return minPosition - minConsensusPosition;
    }

    /**
     * Throws when a circular contig's period exceeds its span; linear contigs always pass.
     */
    private void checkCircularLength() {
        if (circularLength > 0) {
            if (circularLength > getLength()) {
                throw new IllegalStateException("circularLength=" + circularLength + " but length=" + getLength());
            }
        }
    }

    /**
     * Closes a linear contig into a circle when its two terminal reads overlap in contig columns.
     * It runs the self merge in test mode first. Unless testOnly is set, it then allocates counts,
     * fine-tunes the contig and runs the merge for real, whose result is returned.
     */
    public boolean tryCircularise(AssemblyContext context, AssemblyRead terminalSequenceA, AssemblyRead terminalSequenceB, ContigBlastResult result, boolean testOnly) throws DocumentOperationException {
        if (isCircular()) {
            throw new IllegalStateException("already circular");
        }

        boolean hasO;
        // Inclusive ranges are tested: 10..50 and 40..90 overlap, while 10..50 and 51..90 do not.
        hasO = !(terminalSequenceA.getEnd() < terminalSequenceB.getStart() || terminalSequenceB.getEnd() < terminalSequenceA.getStart());

        if (!hasO) {
            return false;
        }

        if (!tryMergeContigs(context, this, terminalSequenceA, terminalSequenceB, true, true, result)) {
            return false;
        }
        if (testOnly) {
            return true;
        }
        allocateArrays(context);
        FastDeNovoAssembly.fineTuneContig(context, this);
        return tryMergeContigs(context, this, terminalSequenceA, terminalSequenceB, true, false, result);
    }
}
