/*
 * Holds one contig of a de novo assembly: an array of placed AssemblySequence reads, the contig's
 * bounds, and an optional consensus with quality-weighted base counts indexed through
 * consensusOffset. Reads enter through tryAddSequence. Whole contigs enter through mergeContig or
 * tryMergeAlignment, which also circularizes the contig when it is its own partner. Misplaced
 * reads leave through planAdditions or correctMissingSequences, which queue them in a
 * PendingAddition, then compact the array and re-evaluate the touched intervals. Placement changes
 * first insert gap columns with applyGaps, then update counts, bounds and consensus through
 * ContigConsensusUpdater and re-score regions through timedEvaluate. Count arrays exist only after
 * initConsensus, so every count update is guarded by consensusBuilt.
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
* Represents a contig.
*/
class FastDeNovoAssemblyContig {

    /**
     * If true, allow collisions
     */
    static boolean allowCollisions = false;

    /**
     * Contigs no longer than this get ContigConsensusUpdater.reconcile after removals and
     * additions; with the default -1 no contig qualifies. finalizeMerge also runs its extra
     * evaluation block when this is positive.
     */
    public static int maxLengthForConsensus = -1;
    /**
     * Divisor for the allowed mate-distance error in checkDistances; 0 switches that check off.
     * With 4, a pair expected 400 apart may be off by at most 100.
     */
    public static double distanceTolerance = 0;
    public static String defaultLabel = null;
    /**
     * finalizeMerge runs its extra evaluation step when this is at least 0 or
     * maxLengthForConsensus is positive; with the default -1 only the latter decides.
     */
    public static int minConsensusLength = -1;
    public static List<Integer> emptyIntegerList = Collections.emptyList();
    /**
     * When false, initConsensus returns at once, so it neither sets consensusBuilt nor allocates
     * the count arrays.
     */
    public static boolean consensusEnabled = true;
    public static int minSequenceQuality=-1;

    /**
     * index of this contig in the list of contigs
     */
    int index;

    /**
     * All the sequences in this contig
     */
    AssemblySequence[] sequences;
    /**
     * Number of used slots at the front of sequences; removals leave null holes below this count
     * until compactSequences closes them and lowers it.
     */
    int sequenceCount=0;

    /**
     * The minimum start and maximum end positions of the sequences in this contig.
     */
    int minStart=Integer.MAX_VALUE;
    /**
     * Both bounds start at the int extremes so that the first Math.min and Math.max against a real
     * read replace them; positions are inclusive on both ends.
     */
    int maxEnd  =Integer.MIN_VALUE;

    /**
     * The maximum length of this contig
     */
    final int maxLength;

    /**
     * The consensus for this contig
     */
    byte[] consensus;
    /**
     * Set by initConsensus once the count arrays exist; addSequenceCounts, markGapRange,
     * removeSequence and finalizeMerge choose their path by it.
     */
    boolean consensusBuilt=false;

    /**
     * Quality weighted counts for each of the bases in the contig.
     */
    int[] aCounts, cCounts, gCounts, tCounts, gapCounts;

    /**
     * For each position in the consensus, the total quality of the sequences covering it
     */
    int[] totalCounts;

    /**
     * What absolute position the consensus and count arrays start at.
     * So to find the g count for position a, do gCounts[a-consensusOffset].
     */
    int consensusOffset  =Integer.MIN_VALUE;

    /**
     * How many sequences have been added. If =-1, we no longer count.
     */
    int changeCounter=0;

    /**
     * This is the length of the contig when it is circular.
     * 0 means not circular.
     */
    int circularLength=0;

    /**
     * The minimum total coverage depth in this contig
     */
    int minCoverageDepth=0;


    /**
     * Does this contig think it is circular
     *
     * @return true if it is
     */
    public boolean isCircular() {
        // circularLength is raised above 0 only by setCircularLength and grows in applyGaps;
        // planAdditions and tryMergeAlignment refuse circular contigs, and tryAddSequence and
        // overlapsEnds take stricter paths for them.
        return circularLength>0;
    }

    /**
     * Fixed per-contig byte estimate built from the static value read into referenceSize: the sum
     * simplifies to 9 * referenceSize + 80, so a value of 8 gives 152.
     */
    public static long estimateMemoryUsage() {
        final int sampleSize = 16;
        long referenceSize = GeneiousBlast.d;
        return referenceSize + 12L + 6L * referenceSize + sampleSize * 2 + referenceSize * 2L + 36L;
    }

    /**
     * Prepares a contig for adding reads from the sequence store.  Typically use in conjunction with {@link #tryAddSequence(AssemblyRun, AssemblySequence, AssemblySequence, boolean, boolean, ContigBlastResult)}
     *
     * @throws DocumentOperationException
     */
    @SuppressWarnings("SuspiciousNameCombination")
    public void initConsensus(AssemblyRun run) throws DocumentOperationException {
        // Both guards make this safe to call repeatedly; setCircularLength, repairConsensus,
        // mergeContig and tryCircularize all call it without checking first.
        if (!consensusEnabled) return;
        if (consensusBuilt) return;
        run.stats.beginPhase(1);

        // The five count arrays below are sized from consensus.length, so prepare has to run
        // before they are allocated.
        ContigConsensusUpdater.prepare(this, run);
        consensusBuilt = true;


        // Five parallel arrays, one per base plus one for gaps, each as long as consensus;
        // position p is read at index p - consensusOffset.
        final int len = consensus.length;
        try {
            aCounts = new int[len];
            cCounts = new int[len];
            gCounts = new int[len];
            tCounts = new int[len];
            gapCounts = new int[len];
        } catch (OutOfMemoryError e) {
            // A failed allocation on a long contig is rethrown as the checked
            // DocumentOperationException, so callers handle it like any other failed operation.
            throw new DocumentOperationException(e);
        }

        run.stats.endPhase(len);

        // Evaluates the whole span minStart..maxEnd once, without metrics, so the fresh arrays
        // take in every read already placed.
        timedEvaluate(run, this.minStart, this.maxEnd, false, false, 1);

    }

    /**
     * Builds the consensus lazily, the first time the contig reaches run.consensusStart reads;
     * with consensusStart 50, adding the 50th read triggers initConsensus and later calls return
     * at the first check.
     */
    public void initConsensusAtLength(int sequenceCountToAdd, AssemblyRun run) throws DocumentOperationException {
        if (consensusBuilt) return;
        if (sequenceCountToAdd >= run.consensusStart) initConsensus(run);
    }

    private enum CollisionCheckingMethod {
        None, Distance, Consensus
    }

    /**
     * Fixed to Consensus; tryAddSequence and tryMergeAlignment only answer a dry run early when
     * this is None.
     */
    private static final CollisionCheckingMethod collisionMethod = CollisionCheckingMethod.Consensus;

    private static final int collisionThreshold = 2;


    /**
     * Builds a contig from any number of reads: each read is linked back to this contig and the
     * bounds widen to cover it. Example: reads spanning 10..99 and 50..149 give minStart 10 and
     * maxEnd 149.
     */
    FastDeNovoAssemblyContig(int maxContigLength, AssemblySequence... initialSequences) {
        this.maxLength = maxContigLength;
        sequences = new AssemblySequence[initialSequences.length];
        for (int j = 0; j < initialSequences.length; j++) {
            sequences[j] = initialSequences[j];
            minStart = Math.min(minStart, initialSequences[j].startPosition());
            maxEnd = Math.max(maxEnd, initialSequences[j].endPosition());
            initialSequences[j].contig = this;
        }
        this.sequenceCount = initialSequences.length;
        changeCounter = 0;
    }

    /**
     * Stores the pair ordered by id, so the slot order does not depend on argument order. Unlike
     * the varargs and list constructors, it leaves minStart, maxEnd and the reads' contig fields
     * as they were.
     */
    FastDeNovoAssemblyContig(AssemblySequence sequence1, AssemblySequence sequence2, int maxContigLength) {
        this.maxLength = maxContigLength;
        sequences = new AssemblySequence[2];
        this.sequenceCount = 2;
        changeCounter = 0;

        sequences[0] = sequence1;
        sequences[1] = sequence2;
        // order by id so we always get the same ordering no matter what the order added
        if (sequence1.id > sequence2.id) {
            sequences[0] = sequence2;
            sequences[1] = sequence1;
        }

    }

    /**
     * Copies the list into the array, links each read to this contig, then lets refreshBounds
     * compute minStart and maxEnd from the reads.
     */
    FastDeNovoAssemblyContig(List<AssemblySequence> initialSequences, int maxContigLength) {
        this.maxLength = maxContigLength;
        this.sequences = initialSequences.toArray(new AssemblySequence[initialSequences.size()]);
        this.sequenceCount = this.sequences.length;
        changeCounter = 0;

        for (AssemblySequence s : initialSequences) {
            s.contig = this;
        }
        refreshBounds();
    }

    /**
     * Like the pair constructor, this fills only the array and the count, leaving the bounds and
     * the read's contig link unchanged.
     */
    FastDeNovoAssemblyContig(AssemblySequence sequence, int maxContigLength) {
        this.maxLength = maxContigLength;
        this.sequences = new AssemblySequence[1];
        this.sequenceCount = 1;
        changeCounter = 0;

        sequences[0] = sequence;
    }


    /**
     * Counts the high quality positions where a sequence differs from the consensus
     *
     * @param sequenceToAddToContig sequence to compare
     * @return the number of mismatches of quality 30 or more
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private int countMismatches(AssemblyRun run, AssemblySequence sequenceToAddToContig, int leftInAdd, int rightInAdd) {
        // Walks the inclusive range leftInAdd..rightInAdd in contig coordinates and compares the
        // read's base with the consensus base at each position. Only differing positions where the
        // read's quality is at least 30 are counted, so low-quality disagreements never add to the
        // result.
        int mismatchCount = 0;
        for (int pos = leftInAdd; pos <= rightInAdd; pos++) {
            // Every position must lie within the contig bounds, because the consensus lookup is
            // only valid there; a position outside throws IllegalStateException.
            if (pos < minStart || pos > maxEnd) throw new IllegalStateException();
            final char addBase = (char) sequenceToAddToContig.baseAt(run.sequenceStore.bytesOf(sequenceToAddToContig.id), pos);
            final char thisContigBase = getConsensusBase(pos);
            if (addBase != thisContigBase) {
                final int quality = run.qualityAt(sequenceToAddToContig, pos);
                if (quality >= 30) {
                    mismatchCount++;
                }
            }
        }
        return mismatchCount;
    }


    /**
     * Keeps the two highest elements offered under the comparator, together with the index each
     * was offered with. A new element replaces only when compare returns more than 0, so among
     * equal elements the one offered first stays best.
     */
    private static class BestTwoTracker<T> {
        private BestTwoTracker(Comparator<T> c) {
            this.comparator=c;
        }
        T best;
        T second;
        int bestIndex;
        int secondIndex;
        Comparator<T> comparator;
        public void offer(T element,int index) {
            // The first offer becomes best; second stays null until another element arrives.
            if (best==null) {
                best=element;
                bestIndex=index;
                return;
            }
            // A new best pushes the old best down to second. Example with ends 10, 30, 20: after
            // 10, best is 10; after 30, best is 30 and second 10; after 20, second becomes 20.
            if (comparator.compare(element,best)>0) {
                second=best;
                secondIndex = bestIndex;
                best= element;
                bestIndex = index;
            } else if (second==null || comparator.compare(element,second)>0) {
                second=element;
                secondIndex=index;
            }
        }
    }
    /**
     * Orders by ascending endPosition, so best is the read ending furthest right and second is the
     * runner-up.
     */
    private static class RightmostEndTracker  extends BestTwoTracker<AssemblySequence> {
        private static final Comparator<AssemblySequence> endOrder = new Comparator<AssemblySequence>() {
            public int compareEnds(AssemblySequence a, AssemblySequence b) {
                return a.endPosition() - b.endPosition();
            }

            @Override
            public int compare(AssemblySequence a, AssemblySequence b) {
                return compareEnds(a,b);
            }
        };
        private RightmostEndTracker() {
            super(endOrder);
        }
    }
    /**
     * Reverses the end comparison, so best is the read whose endPosition is smallest and second is
     * the next smallest by end.
     */
    private static class LeftmostEndTracker  extends BestTwoTracker<AssemblySequence> {
        private static final Comparator<AssemblySequence> reverseEndOrder = new Comparator<AssemblySequence>() {
            public int compareEnds(AssemblySequence a, AssemblySequence b) {
                return b.endPosition() - a.endPosition();
            }

            @Override
            public int compare(AssemblySequence a, AssemblySequence b) {
                return compareEnds(a,b);
            }
        };
        private LeftmostEndTracker() {
            super(reverseEndOrder);
        }
    }

    /**
     * Removes sequences from this contig that look misplaced and re-evaluates the affected regions.
     *
     * @return true if we made a change
     */
    public boolean planAdditions(AssemblyRun run, int maxChangesAllowed, int maxLeftGapSize, boolean looseSequences, boolean correctExtremes, boolean permanent) throws DocumentOperationException {
        // Circular contigs are left as they are and no change is reported.
        if (isCircular()) return false;

        // Created on the first queued read; whether it exists at the end is what the method
        // returns.
        PendingAddition pa = null;
        RightmostEndTracker rightMost = new RightmostEndTracker();
        LeftmostEndTracker leftMost = new LeftmostEndTracker();


        for (int i = 0; i < sequenceCount; i++) {
            final AssemblySequence thisContigSequence = sequences[i];
            // Each slot is offered to both trackers before any removal in this iteration. A
            // tracked read may still be removed later in the loop, which the extreme-end checks
            // detect through its contig field.
            rightMost.offer(thisContigSequence,i);
            leftMost.offer(thisContigSequence,i);


            boolean hasPairedEndTarget =false;
            boolean pairedMate=false;
            if (thisContigSequence.mateIndex>=0)  {
                final AssemblySequence mate = run.sequences[thisContigSequence.mateIndex];

                // Mate-based removal happens only in loose mode. If this read's id was recorded
                // when its mate was queued earlier in the loop, it is queued as well so the pair
                // leaves together, and the record is consumed.
                if (looseSequences) {
                    if ((pa!=null)&&(pa.excludedMates.contains(thisContigSequence.id))) {
                        pa.excludedMates.remove(thisContigSequence.id);
                        hasPairedEndTarget = true;
                        pairedMate=true;
                    } else if ((mate.contig==this)&&(maxChangesAllowed>1)) {
                         if ((hasConsistentPairTarget(run,thisContigSequence))||(hasConsistentPairTarget(run, mate))) {
                            hasPairedEndTarget = true;
                             maxChangesAllowed -= 2;
                         }
                    }
                }
                // In permanent mode, a read whose mate is not in this contig is queued if it has
                // any quality-30 mismatch against the consensus over its full span; this costs 1
                // change.
                if ((!hasPairedEndTarget)&&(permanent)) {
                    if ((mate.contig!=this)&& (maxChangesAllowed>0 )) {
                         int mismatchCount = countMismatches(run, thisContigSequence, thisContigSequence.startPosition(), thisContigSequence.endPosition());
                        if (mismatchCount>0)  {
                            hasPairedEndTarget=true;
                            maxChangesAllowed--;
                        }
                    }
                }

                // Queuing removes the read at once. Unless it was queued only as a partner, its
                // mateIndex is recorded so the mate is queued when the loop reaches it.
                if (hasPairedEndTarget) {
                    if (pa==null) pa = new PendingAddition(run);
                    pa.queueSequence(thisContigSequence,i);
                    if (!pairedMate) pa.excludedMates.add(thisContigSequence.mateIndex);

                }

            }
        }
        // sequences with too little overhang on either side
        if ((FastDeNovoAssembly.checkMinOverlap) && (maxLeftGapSize >0)) {
            // Reads too close to either contig end are queued: those with fewer than
            // maxLeftGapSize positions to their left or right. Slots emptied by the first pass are
            // null and are skipped.
            for (int i = 0; i < sequenceCount; i++) {
                final AssemblySequence thisContigSequence = sequences[i];
                if (thisContigSequence==null) continue;
                if ((thisContigSequence.leftGapCount()<maxLeftGapSize)||(thisContigSequence.rightGapCount()<maxLeftGapSize)) {
                    if (pa==null) pa = new PendingAddition(run);
                    pa.queueSequence(thisContigSequence,i);
                }
            }
        }

        // sequences sticking out at either end with several mismatches
        if ((correctExtremes) && (run.contigs.size()>1) && (maxChangesAllowed>0) && (sequenceCount>4) && (rightMost.best.contig!=null)) {
            // Runs only with more than one contig in the run, changes left, more than four reads,
            // and a best read the earlier passes did not remove. If the rightmost read overhangs
            // the runner-up, its mismatches are counted from its start to the runner-up's end, and
            // more than 2 queue it. Example: best 800..1000 with the runner-up ending at 950 is
            // checked over 800..950.
            if (rightMost.best.endPosition()>rightMost.second.endPosition()) {
                final int mismatchCount = countMismatches(run, rightMost.best, rightMost.best.startPosition(), rightMost.second.endPosition());
                if (mismatchCount > 2)  {
                    if (pa==null) pa = new PendingAddition(run);
                    pa.queueSequence(rightMost.best,rightMost.bestIndex);
                }
            }
        }
        // Mirror check at the left end, using the read with the smallest end; mismatches are
        // counted from the runner-up's start to that read's end.
        if ((correctExtremes) && (run.contigs.size()>1) && (maxChangesAllowed>0) && (sequenceCount>4) && (leftMost.best.contig!=null)) {
          if (leftMost.best.startPosition()<leftMost.second.startPosition()) {
              final int mismatchCount = countMismatches(run, leftMost.best, leftMost.second.startPosition(), leftMost.best.endPosition());
              if (mismatchCount > 2)  {
                  if (pa==null) pa = new PendingAddition(run);
                  pa.queueSequence(leftMost.best,leftMost.bestIndex);
              }
          }
        }

        if (pa != null) {
            // If the removals leave exactly one read, it is queued too, so a planning pass that
            // removes reads does not leave a single read behind; when none remain,
            // applyPendingChanges drops the contig.
            int soloIndex=findSoleSequenceIndex();
            if (soloIndex>=0) pa.queueSequence(sequences[soloIndex],soloIndex);
            applyPendingChanges(run, pa);
        }
        return pa != null;
    }

    /**
     * Find the position of the only sequence left in this contig, if there is only one
     * @return the index, -1 if there is none or more than one
     */
    private int findSoleSequenceIndex() {
        // Returns a slot index, not an id. A second non-null slot ends the scan with -1, and an
        // array with no non-null slots also gives -1.
        int foundId=-1;
        for(int i=0;i<sequenceCount;i++) if (sequences[i]!=null) {
            if (foundId!=-1)  return -1;
            foundId=i;
        }
        return foundId;
    }

    /**
     * Checks the distance between a sequence and its mate in this contig
     *
     * @param sequenceToAddToContig sequence thats been added to this (already is in)
     * @return true if its mate is in the same contig at a distance outside the expected range
     */
    private boolean hasConsistentPairTarget(AssemblyRun run, AssemblySequence sequenceToAddToContig) {
        // Returns true when the read and its mate sit in the same contig but their spacing falls
        // outside every window isPositionFree accepts. Reads without a mate, reads outside any
        // contig, and reads whose mate is in another contig give false.
        if ((sequenceToAddToContig.mateIndex < 0) || (sequenceToAddToContig.contig==null)) return false;
        final AssemblySequence matePairSequence = run.sequences[sequenceToAddToContig.mateIndex];
        if (sequenceToAddToContig.contig != matePairSequence.contig) return false;
        // The sign of signedMateOffset chooses the measurement: positive measures from this read's
        // start to the mate's end, negative from the mate's start to this read's end.
        final int targetMidpoint = sequenceToAddToContig.signedMateOffset();
        if (targetMidpoint > 0) {
            final int dist = matePairSequence.endPosition() - sequenceToAddToContig.startPosition();
            if (isPositionFree(run, targetMidpoint, dist)) return true;
        } else {
            final int dist = sequenceToAddToContig.endPosition() - matePairSequence.startPosition();
            if (isPositionFree(run, -targetMidpoint, dist)) return true;
        }
        return false;
    }

    /**
     * Collects the reads removed by one pass: their spans, for re-evaluation afterwards, and the
     * mate indices whose partners must follow them out.
     */
    private class PendingAddition {
        AssemblyRun owner;

        private PendingAddition(AssemblyRun run) {
            owner =run;
        }

        Set<Integer> excludedMates = new HashSet<Integer>();
        List<Interval> intervals = new ArrayList<Interval>();
        public void queueSequence(AssemblySequence s, int index) throws DocumentOperationException {
            queueSequenceWithFlag(s,index,true);
        }

        public void queueSequenceWithFlag(AssemblySequence s, int index,boolean removePermanently) throws DocumentOperationException {
            // The span is taken while the read still holds its place in this contig;
            // removeSequence then unlinks it and empties its slot at once.
            intervals.add(new Interval(s.startPosition(), s.endPosition() + 1));
            // Both stats counters rise for every queued read; correctMissingSequences later
            // subtracts from pendingCount the reads it passes to run.removeAll.
            owner.stats.pendingCount++;
            owner.stats.queuedCount++;
            removeSequence(owner, s, index, removePermanently);
        }
    }

    /**
     * Removes the given sequence.
     *
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *
     */
    public void removeSequence(AssemblyRun run, AssemblySequence sequenceToRemove, int indexInSequences, boolean permanent) throws DocumentOperationException {
        // An index of -1 asks for a linear search by object identity; a read missing from the used
        // slots throws.
        if (indexInSequences == -1) {
            for (int i = 0; i < sequenceCount; i++) {
                if (sequences[i] == sequenceToRemove) {
                    indexInSequences = i;
                    break;
                }
            }
            if (indexInSequences == -1) throw new IllegalStateException();
        }

        // Counts are updated while sequenceToRemove.contig still points here, which
        // addSequenceCounts asserts, so this step must stay before the unlink.
        if (consensusBuilt) addSequenceCounts(run, sequenceToRemove, false);
        sequenceToRemove.contig = null;
        // Only permanent removals mark the read; the others leave it free to be placed again.
        if (permanent) sequenceToRemove.markRemoved();
        run.removeFromBounds(sequenceToRemove);
        run.removeFromIndex(sequenceToRemove);
        // The slot becomes null instead of being shifted, so slot indices that callers hold while
        // looping over sequences stay valid; compactSequences closes the holes later.
        sequences[indexInSequences] = null;

    }


    private void applyPendingChanges(AssemblyRun run, PendingAddition pa) throws DocumentOperationException {
        // Compaction comes first: it drops the null slots and recomputes the bounds and
        // sequenceCount that the empty check below reads.
        refreshBounds();

        // A contig emptied by the removals is dropped from the run by its index, and nothing is
        // evaluated.
        if (sequenceCount == 0) {
            run.removeContig(index);
            return;
        }

        // Each interval returned by Interval.merge over the queued spans is re-evaluated from its
        // min to its inclusive max, without metrics.
        for (Interval interval : Interval.merge(pa.intervals)) {
            timedEvaluate(run, interval.getMin(), interval.getMaxInclusive(), false, false, 1);
        }

             // Reconcile runs only when counts exist and the contig is no longer than
             // maxLengthForConsensus.
             if (consensusBuilt && getLength() <= maxLengthForConsensus) {
                ContigConsensusUpdater.reconcile(this, run);
            }
    }


    public void refreshBounds() {
        compactSequences(true);
    }

    /**
     * Moves the non-null reads to the front in their existing order and recomputes minStart and
     * maxEnd from them. Example: [r1, null, r3] with count 3 becomes [r1, r3, r3] with count 2,
     * and the stale third slot lies beyond sequenceCount.
     */
    public void compactSequences(boolean includePaddings) {
        int pos = 0;
        this.minStart = Integer.MAX_VALUE;
        this.maxEnd = Integer.MIN_VALUE;
        for (int i = 0; i < sequenceCount; i++) {
            AssemblySequence s = sequences[i];
            if (s != null) {
                sequences[pos++] = s;
                this.minStart = Math.min(this.minStart, s.startPosition());
                this.maxEnd = Math.max(this.maxEnd, s.endPosition());
            }
        }
        // With includePaddings on a circular contig, maxEnd is kept at least minStart +
        // circularLength - 1: a circle of 500 that starts at 100 spans at least to 599 even if its
        // reads end sooner. applyGaps passes false and restores the margins itself.
        if ((includePaddings) && (circularLength > 0)) this.maxEnd = Math.max(this.maxEnd, this.minStart + circularLength - 1);
        sequenceCount = pos;
    }

    private boolean isPositionFree(AssemblyRun run, int targetMidpoint, int dist) {
        // Returns false when dist fits the ratio window of the expected distance. With
        // run.checkRange set, distances one contig length longer or shorter may also fit. Only
        // when no window fits is true returned.
        final int targetMidpointAbs = Math.abs(targetMidpoint);
        if (isWithinRatio(targetMidpointAbs, dist)) return false;
        else if ((run.checkRange) && (isWithinRatio(targetMidpointAbs, dist + getLength()))) return false;
        else if (run.checkRange && isWithinRatio(targetMidpointAbs, dist - getLength())) return false;
        return true;
    }

    private boolean isWithinRatio(int targetMidpointAbs, int dist) {
        // Accepts dist from a fifth up to three times the target, with integer division rounding
        // the lower bound down: a target of 400 gives 80..1200, and a target of 4 gives 0..12.
        return dist >= targetMidpointAbs / 5 && dist <= targetMidpointAbs * 3;
    }


    /**
     * Try to add a given sequence to this contig
     *
     * @param seqInContig    sequence in the contig to add to.  Which can have a different orientation to BLAST/SAM if we invert things
     * @param sequenceToAdd  sequence to add to this contig
     * @param addIsReversed  is our sequenceToAdd reverse in the contig. Note this can be different to the BLAST hit, if we invert things, but is never different to the SAM
     * @param dryRun         only check whether the addition is possible, without making it
     * @param identityResult result of blast
     * @return True if the addition has been made (or, for a dry run, can be made).
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *
     */
    public boolean tryAddSequence(AssemblyRun run, final AssemblySequence seqInContig, AssemblySequence sequenceToAdd,
                                  boolean addIsReversed, boolean dryRun, ContigBlastResult identityResult) throws DocumentOperationException {

        // With no collision checking, a dry run is answered optimistically before any alignment
        // work.
        if (collisionMethod == CollisionCheckingMethod.None) {
            // if we're not checking distances,assume the best thing possible
            if (dryRun) return true;
        }

        // When collisions are allowed, dry runs succeed without checks; real additions still go
        // through every check below.
        if (allowCollisions) {
            if (dryRun) return true;
        }

        AssemblySequence seqAlreadyInContig;
        AssemblySequence seqToAdd;
        // The roles passed to identityResult.align depend on orientation: when addIsReversed the
        // contig read is treated as already placed, otherwise the two roles are swapped.
        if (addIsReversed) {
            seqAlreadyInContig = seqInContig;
            seqToAdd = sequenceToAdd;
        } else {
            seqAlreadyInContig = sequenceToAdd;
            seqToAdd = seqInContig;
        }


        // relative position within the contig
        final int relativePositionOfSequenceInContig = run.offset;

        final boolean dump = false;
        // identityResult.inverted is read only after align has been given both read lengths, the
        // offset and the id.
        identityResult.align(seqAlreadyInContig.length(), seqToAdd.length(), relativePositionOfSequenceInContig, dump, seqAlreadyInContig.id,run);
        boolean isIdentityFlipped = identityResult.inverted;

        if (dump) {
            com.nordedex.geneious.common.b.b.a("hit:");
            seqAlreadyInContig.recordHit(run, identityResult);
            AlignmentHelper.dumpState(this, "before add", run);
        }

        com.nordedex.geneious.common.a.a hitGapsForSequenceAlreadyInContig;
        com.nordedex.geneious.common.a.a hitGapsForSequenceInContigToAdd;
        // The hit's forward and reverse gap sets are assigned to the two reads according to
        // addIsReversed. When AlignmentHelper.needsFlip reports the other orientation, each set is
        // first passed through d with the length of the read it will belong to.
        if (AlignmentHelper.needsFlip(seqInContig, sequenceToAdd, addIsReversed, identityResult)) {
            // flip the order of the gaps also
            if (addIsReversed) {
                hitGapsForSequenceAlreadyInContig = identityResult.forwardGaps.d(seqInContig.length());
                hitGapsForSequenceInContigToAdd = identityResult.reverseGaps.d(sequenceToAdd.length());
            } else {
                hitGapsForSequenceAlreadyInContig = identityResult.reverseGaps.d(seqInContig.length());
                hitGapsForSequenceInContigToAdd = identityResult.forwardGaps.d(sequenceToAdd.length());
            }
        } else {
            if (addIsReversed) {
                hitGapsForSequenceAlreadyInContig = identityResult.forwardGaps;
                hitGapsForSequenceInContigToAdd = identityResult.reverseGaps;
            } else {
                hitGapsForSequenceAlreadyInContig = identityResult.reverseGaps;
                hitGapsForSequenceInContigToAdd = identityResult.forwardGaps;
            }
        }


        // Start and end offsets of sequenceToAdd relative to seqInContig, computed first with the
        // shared constant a.a.c. The two positionToCheck values bound, in seqInContig's own
        // coordinates, the part the alignment covers, each pulled inward by run.offset plus one.
        final int relativePositionOfSequenceToAdd = AlignmentHelper.alignmentOffset(seqInContig, sequenceToAdd, addIsReversed, true, com.nordedex.geneious.common.a.a.c, identityResult);
        final int endRelativePositionOfSequenceToAdd = AlignmentHelper.alignmentOffset(seqInContig, sequenceToAdd, addIsReversed, false, com.nordedex.geneious.common.a.a.c, identityResult);
        final int positionToCheckFromInLeftContigToAdd = Math.max(relativePositionOfSequenceToAdd, 0) + relativePositionOfSequenceInContig + 1;
        final int positionToCheckToInRightContigToAdd = seqInContig.length() - 1 - (Math.max(-endRelativePositionOfSequenceToAdd, 0) + relativePositionOfSequenceInContig);
        final int minConsensusPosition = seqInContig.contigPosition;

        // maxLeftGapToAdd, read from seqInContig.gaps up to the position just before the checked
        // range, is added to the read's contig position to give the consensus coordinate where the
        // fit check starts.
        final int maxLeftGapToAdd = seqInContig.gaps.d(Integer.MIN_VALUE, positionToCheckFromInLeftContigToAdd - 1);
        final int minConcensusPositionInLeftContigToAdd = minConsensusPosition + maxLeftGapToAdd;
        final com.nordedex.geneious.common.a.a actualGaps = seqInContig.gaps.c(positionToCheckFromInLeftContigToAdd, positionToCheckToInRightContigToAdd);

        final int relativePositionOfSequenceToAddGapAdjusted;
        final int relativePositionOfSequenceToAddWithoutGaps = AlignmentHelper.alignmentOffset(seqInContig, sequenceToAdd, addIsReversed, true, com.nordedex.geneious.common.a.a.c, identityResult);
        // Recomputing the offsets with actualGaps gives the gap-adjusted extent used by the fit
        // check; the offset computed with a.a.c is kept for building gapsToPush.
        relativePositionOfSequenceToAddGapAdjusted = AlignmentHelper.alignmentOffset(seqInContig, sequenceToAdd, addIsReversed, true, actualGaps, identityResult);
        if (dump) {
            com.nordedex.geneious.common.b.b.a("relativePositionOfSequenceToAddGapAdjusted=" + relativePositionOfSequenceToAddGapAdjusted + " relativePositionOfSequenceToAddWithoutGaps=" + relativePositionOfSequenceToAddWithoutGaps);
        }

        final int endRelativePositionOfSequenceToAdd2 = AlignmentHelper.alignmentOffset(seqInContig, sequenceToAdd, addIsReversed, false, actualGaps, identityResult);


        final boolean isAddedFlipped;
        // The added read's orientation in the contig is seqInContig.reversed combined by XOR with
        // the hit's inversion: a forward hit copies it, an inverted hit flips it.
        if (isIdentityFlipped) {
            isAddedFlipped = !seqInContig.reversed;
        } else {
            isAddedFlipped = seqInContig.reversed;
        }
        final byte[] bytesToAdd = run.sequenceStore.bytesOf(sequenceToAdd.id);
        // A GapPair collects the gaps found by the fit check. It is skipped only for non-circular
        // dry runs, which return before gapsToPush and the padded contig gaps would read it.
        GapPair gapPair = dryRun && !isCircular() ? null : new GapPair();

        if ((sequenceToAdd.id == 0) && (!dryRun)) {
            int xxx = 0;
        }
        NucleotideSequenceDocument op = run.documentOf(sequenceToAdd.id);
        int qualOffset = run.graphOffset(sequenceToAdd);
        // Qualities come from the document only when it is a NucleotideGraph that actually has
        // sequence qualities; otherwise checkRegion charges each mismatch 1.
        NucleotideGraph qualityGraph = op instanceof NucleotideGraph ? (NucleotideGraph) op : null;
        if ((qualityGraph != null) && (!qualityGraph.hasSequenceQualities())) qualityGraph = null;
        // checkSequenceFits compares the parts of the new read that hang beyond the aligned region
        // with the consensus, returns true on failure, and records any gaps it needed in gapPair.
        // The region length passed is seqInContig's length plus the c() of actualGaps.
        boolean failed = checkSequenceFits(run, minConcensusPositionInLeftContigToAdd, seqInContig.length() + actualGaps.c(),
                bytesToAdd, 0, bytesToAdd.length,
                relativePositionOfSequenceToAddGapAdjusted, endRelativePositionOfSequenceToAdd2, isAddedFlipped, gapPair, run.windowSize,
                relativePositionOfSequenceInContig, qualityGraph, qualOffset);


        if (failed) {
            if (allowCollisions) {
            }
            return false;
        }

        // On a circular contig the read may not move the bounds, because the circle's length is
        // fixed; a start before minStart or an end after maxEnd is refused.
        if (this.isCircular()) {
            if (seqInContig.startPosition() + AlignmentHelper.alignmentOffset(seqInContig, sequenceToAdd, addIsReversed, true, com.nordedex.geneious.common.a.a.c, identityResult) < minStart) {
                   // adding will make the min smaller
                return false;
            }
            if (seqInContig.endPosition() + AlignmentHelper.alignmentOffset(seqInContig, sequenceToAdd, addIsReversed, false, com.nordedex.geneious.common.a.a.c, identityResult) > maxEnd) {
                return false;
            }
        }

        // If the mate is already in this contig, the new read must face the right way and sit at a
        // plausible distance from it; approxDist is the read's prospective contig start.
        if (sequenceToAdd.mateIndex >= 0) {
            AssemblySequence mateSequence = run.sequences[sequenceToAdd.mateIndex];
            if (mateSequence.contig == this) {
                final int relativePositionOfSequenceToAddInFinalContig = AlignmentHelper.alignmentOffset(seqInContig, sequenceToAdd, addIsReversed, true, com.nordedex.geneious.common.a.a.c, identityResult);
                final int approxDist = seqInContig.contigPosition + relativePositionOfSequenceToAddInFinalContig;
                final int targetMidpoint = mateSequence.signedMateOffset();
                final int dist = sequenceToAdd.mateDistance;

                int realDistance;
                if (isAddedFlipped) realDistance = -dist;
                else realDistance = dist;

                // For a positive expected offset, a positive realDistance is the wrong orientation
                // and is refused. The span from the mate's start to the new read's end must also
                // fall inside one of isPositionFree's windows.
                if (targetMidpoint > 0) {
                    if (realDistance > 0) {
                        return false;
                    }

                    if (isPositionFree(run, targetMidpoint, (approxDist + sequenceToAdd.length()) - mateSequence.startPosition())) {
                        return false;
                    }
                } else {
                    // Mirror case for a negative expected offset: the span from the new read's
                    // start to the mate's end is tested instead.
                    if (realDistance < 0) {
                        return false;
                    }

                    final int distance = mateSequence.startPosition() + mateSequence.length() - approxDist;

                    if (isPositionFree(run, -targetMidpoint, distance)) {
                        return false;
                    }
                }
            } else {
                // With the mate in another contig, the read is refused when that mate has more
                // than three times the mate distance free on both sides. With mateDistance 300,
                // free counts of 1000 and 950 both exceed 900, so the read is rejected.
                if (mateSequence.contig != null) {
                    // don't start discontiguous contigs if the distance is far
                    int absDistance = Math.abs(sequenceToAdd.mateDistance);
                    if ((mateSequence.rightGapCount() > absDistance * 3) && (mateSequence.leftGapCount() > absDistance * 3)) {
                        return false;
                    }
                }
            }
        }

        // Non-circular dry runs stop here; circular ones go on to the end-overlap test, which
        // needs the gap sets built next.
        if ((dryRun) && !isCircular()) return true;

        // gapsToPush is the gap set the new read itself will carry. It is built from actualGaps,
        // both hit gap sets, the ungapped start offset, and the right-side gaps collected by the
        // fit check.
        final com.nordedex.geneious.common.a.a gapsToPush = actualGaps.c(1 + relativePositionOfSequenceInContig, seqInContig.length() - 1 - relativePositionOfSequenceInContig)
                .a(hitGapsForSequenceAlreadyInContig)
                .d(hitGapsForSequenceAlreadyInContig)
                .e(-relativePositionOfSequenceToAddWithoutGaps)
                .e(hitGapsForSequenceInContigToAdd)
                .c(1 + relativePositionOfSequenceInContig, sequenceToAdd.length() - 1 - relativePositionOfSequenceInContig)
                .b(hitGapsForSequenceInContigToAdd)

                .b(gapPair.rightGaps);

        // The columns to insert into the existing contig: seqInContig's hit gaps combined with
        // actualGaps, placed at minConcensusPositionInLeftContigToAdd, plus the left-side gaps
        // from the fit check.
        com.nordedex.geneious.common.a.a paddedNewGapsForThisContig = hitGapsForSequenceAlreadyInContig.a(actualGaps)
                .d(actualGaps)
                .e(minConcensusPositionInLeftContigToAdd)
                .b(gapPair.leftGaps);


        // overlapsEnds can only fail for circular contigs, so linear contigs pass straight
        // through.
        if (overlapsEnds(paddedNewGapsForThisContig)) {
            // this is an attempt to place at the end of the overlap region, so fail
            return false;
        }


        if (dryRun) {
            return true;
        }

        if (dump) {
            com.nordedex.geneious.common.b.b.a("a sequenceAlreadyInContig.gapsInContig=" + seqInContig.gaps);
            com.nordedex.geneious.common.b.b.a("a sequenceAlreadyInContig.positionInContig=" + seqInContig.contigPosition);
        }

        /* Apply */
        if (dump) {
            com.nordedex.geneious.common.b.b.a("b sequenceAlreadyInContig.gapsInContig=" + seqInContig.gaps);
            com.nordedex.geneious.common.b.b.a("b sequenceAlreadyInContig.positionInContig=" + seqInContig.contigPosition);
            AlignmentHelper.dumpState(this, "before 1", run);
            com.nordedex.geneious.common.b.b.a("paddedNewGapsForContig=" + paddedNewGapsForThisContig);
        }

        // Gaps go into the contig before the read is positioned, because its position is computed
        // below from seqInContig after seqInContig has shifted.
        applyGaps(run, seqInContig, paddedNewGapsForThisContig, null);
        if (dump) {
            AlignmentHelper.dumpState(this, "before 1.5", run);
        }

        // Orientation is set before alignmentOffset is recomputed, so the new offset reflects the
        // final orientation.
        sequenceToAdd.reversed = isAddedFlipped;
        final int relativePositionAfterGaps = AlignmentHelper.alignmentOffset(seqInContig, sequenceToAdd, addIsReversed, true, com.nordedex.geneious.common.a.a.c, identityResult);
        int newRelativePositionOfSequenceToAdd = relativePositionAfterGaps;
        if (dump) {
            com.nordedex.geneious.common.b.b.a("a newRelativePositionOfSequenceToAdd=" + newRelativePositionOfSequenceToAdd);
        }
        newRelativePositionOfSequenceToAdd += seqInContig.gaps.d(Integer.MIN_VALUE, (relativePositionOfSequenceInContig) + Math.max(0, relativePositionAfterGaps)); // relocate across from seqInContig to this
        if (dump) {
            com.nordedex.geneious.common.b.b.a("b newRelativePositionOfSequenceToAdd=" + newRelativePositionOfSequenceToAdd);
        }
        newRelativePositionOfSequenceToAdd += -gapPair.rightGaps.d(Integer.MIN_VALUE, Math.max(-relativePositionAfterGaps, 0) + relativePositionOfSequenceInContig); // compute the extra gaps at the start
        if (dump) {
            com.nordedex.geneious.common.b.b.a("c newRelativePositionOfSequenceToAdd=" + newRelativePositionOfSequenceToAdd);
        }
        // The read's position is taken relative to seqInContig's shifted position; only after that
        // is the read linked to this contig and given its own gaps.
        sequenceToAdd.contigPosition = seqInContig.contigPosition + newRelativePositionOfSequenceToAdd;
        sequenceToAdd.contig = this;
        sequenceToAdd.applyGaps(gapsToPush, run);
        sequenceToAdd.refreshGaps();

        // Called with the count after the addition, before the write to sequences[sequenceCount]
        // below.
        ContigConsensusUpdater.ensureCapacity(this, sequenceCount + 1);
        sequences[sequenceCount++] = sequenceToAdd;
        // changeCounter counts additions until finalizeConsensus sets it to -1.
        if (changeCounter >= 0) changeCounter++;
        minStart = Math.min(minStart, sequenceToAdd.startPosition());
        maxEnd = Math.max(maxEnd, sequenceToAdd.endPosition());
        AlignmentHelper.logMerge(this, run, seqInContig, sequenceToAdd, minStart, maxEnd, addIsReversed, true, identityResult);

        // prepare runs after the bounds have grown, so the consensus storage can cover the new
        // read before its counts are added.
        ContigConsensusUpdater.prepare(this, run);


        if (dump) {
            AlignmentHelper.dumpState(this, "before adjustConsensusForAddedSequence", run);
        }

        // Counts are added only when they already exist; otherwise initConsensusAtLength may build
        // them from scratch, and that build includes this read.
        if (consensusBuilt) addSequenceCounts(run, sequenceToAdd, true);
        if (consensusBuilt && getLength() <= maxLengthForConsensus) {
              ContigConsensusUpdater.reconcile(this, run);
        }
        initConsensusAtLength(sequenceCount, run);
        // Re-evaluates only the new read's span as a full evaluation, collecting metrics when
        // ContigMetrics.enabled is set.
        timedEvaluate(run, sequenceToAdd.startPosition(), sequenceToAdd.endPosition(), ContigMetrics.enabled, true, 1);
        if (dump) {
            AlignmentHelper.dumpState(this, "after add and after consensus evaluated", run);
        }

        ContigConsensusUpdater.updateFor(this, run, sequenceToAdd.id, true);
        return true;
    }

    private boolean overlapsEnds(com.nordedex.geneious.common.a.a paddedNewGapsForThisContig) {
        // Only circular contigs with gaps to insert are tested. errorMargin is how far the length
        // exceeds circularLength, plus one. With length 1100 and circularLength 1000 it is 101, so
        // with minStart 0 a first gap entry at 101 or less is refused, and the same margin applies
        // before maxEnd.
        if ((isCircular()) && (paddedNewGapsForThisContig.c() > 0)) {
            // Just in case we've tried to attach at the end of a circular contig, fail
            int errorMargin = getLength() - circularLength + 1;
            if (paddedNewGapsForThisContig.j(0) <= (minStart + errorMargin)) return true;
            if (paddedNewGapsForThisContig.j(paddedNewGapsForThisContig.d() - 1) >= (maxEnd - errorMargin))
                return true;
        }
        return false;
    }


    private void addSequenceCounts(AssemblyRun run, AssemblySequence seq, boolean add) {
        // The read must belong to this contig and the counts must exist. Every position the read
        // covers, from startPosition to endPosition inclusive, is passed to addBaseCounts.
        assert seq.contig == this;
        if (!consensusBuilt) throw new IllegalStateException();
        for (int pos = seq.startPosition(); pos <= seq.endPosition(); pos++) {
            addBaseCounts(run, seq, pos, true);
        }
    }

    public void addBaseCounts(AssemblyRun run, AssemblySequence seq, int pos, boolean add) {
        incrementBaseCount(run, seq, pos, pos, add);
    }


    public void incrementBaseCount(AssemblyRun run, AssemblySequence seq, int seqPos, int contigPosition, boolean add) {
        // Reads the read's base and quality at the position; a quality below 1 throws, so every
        // base carries a positive weight.
        byte b = seq.baseAt(run.sequenceStore.bytesOf(seq.id), seqPos);
        int quality = run.qualityAt(seq, seqPos);
        if (quality < 1) throw new IllegalStateException("quality=" + quality);
        // Removal subtracts exactly the quality an addition adds. Example: quality 20 on an 'A'
        // adds 20 to aCounts and totalCounts, and removing it takes 20 from both again.
        final int pos = contigPosition - consensusOffset;
        if (!add) quality = -quality;
        // The check runs on the counts as they are before this update, so a negative value left by
        // an earlier update is caught here.
        checkCounts(pos);
        totalCounts[pos] += quality;
        // Bases other than A, C, G, T and '-', such as N, add only to totalCounts.
        if (b == 'A') {
            aCounts[pos] += quality;
        } else if (b == 'C') {
            cCounts[pos] += quality;
        } else if (b == 'G') {
            gCounts[pos] += quality;
        } else if (b == 'T') {
            tCounts[pos] += quality;
        } else if (b == '-') {
            gapCounts[pos] += quality;
        }

        // ContigMetrics is told about each changed position, in contig coordinates.
        ContigMetrics.updatePosition(this, contigPosition);

    }

    void checkCounts(int pos) {
        // && binds tighter than ||, so each array is tested only when it is non-null. Any negative
        // count at pos throws IllegalArgumentException, with all six counts in the message.
        if ((totalCounts != null) && (totalCounts[pos] < 0) ||
                (aCounts != null) && (aCounts[pos] < 0) ||
                (cCounts != null) && (cCounts[pos] < 0) ||
                (gCounts != null) && (gCounts[pos] < 0) ||
                (tCounts != null) && (tCounts[pos] < 0) ||
                (gapCounts != null) && (gapCounts[pos] < 0)) {
            throw new IllegalArgumentException("at index=" + pos + " totalCount=" + (totalCounts != null ? totalCounts[pos] : ".") + " aCount=" + (aCounts != null ? aCounts[pos] : ".") + " cCount=" + (cCounts != null ? cCounts[pos] : ".") + " gCount=" + (gCounts != null ? gCounts[pos] : ".") + " tCount=" + (tCounts != null ? tCounts[pos] : ".") + " gapCount=" + (gapCounts != null ? gapCounts[pos] : ".") + " in contig.numberOfSequences=" + sequenceCount + " circularLength=" + circularLength + " length=" + getLength());
        }

    }


    private void applyGaps(AssemblyRun run, AssemblySequence masterSequence, com.nordedex.geneious.common.a.a gapsToPush, Boolean insertLeft) throws DocumentOperationException {
        // An empty gap set changes nothing. insertLeft forces the shift direction; when it is
        // null, the shift goes left if masterSequence has a smaller leftGapCount than
        // rightGapCount.
        if (gapsToPush.c() > 0) {
            final boolean shiftLeft;
            if (insertLeft != null) shiftLeft = insertLeft;
            else shiftLeft = masterSequence.leftGapCount() < masterSequence.rightGapCount();

            // prevPositionInConsensus starts at the left end for the left pass, and
            // prevPositionInThis one past the right end for the right pass; each marks the
            // boundary already refilled.
            int prevPositionInConsensus = minStart;
            int prevPositionInThis = maxEnd + 1;
            int preShiftRightGapRequired = Integer.MAX_VALUE, preShiftLeftGapRequired = Integer.MAX_VALUE;
            // For circular contigs the smallest left and right gap counts over all reads are
            // recorded before shifting, so the padding beyond the reads can be put back after
            // compaction recomputes the bounds.
            if (isCircular()) {
                for (int i = 0; i < this.sequenceCount; i++) {
                    preShiftRightGapRequired = Math.min(preShiftRightGapRequired, this.sequences[i].rightGapCount());
                    preShiftLeftGapRequired = Math.min(preShiftLeftGapRequired, this.sequences[i].leftGapCount());
                }
            }

            // Every read is shifted by the same gap set in the same direction, which keeps their
            // relative placement.
            for (int i = 0; i < this.sequenceCount; i++) {
                this.sequences[i].shiftGaps(gapsToPush, shiftLeft, run);
            }
            if (isCircular()) {
                // Compaction without padding recomputes the bounds from the shifted reads; the
                // recorded margins then push minStart and maxEnd back out.
                compactSequences(false);
                minStart -= preShiftLeftGapRequired;
                maxEnd += preShiftRightGapRequired;
            }


            // Walks the gap entries left to right. Before each entry, fillRange gets the range
            // from the previous boundary with the remaining total, then the entry's chunk is
            // marked just left of its index. Example with entries at 100 (2) and 200 (3): fill
            // minStart..99 with 5, mark 95..96; fill 100..199 with 3, mark 197..199.
            if (shiftLeft) {
                // push left
                int totalLengthOfGaps = gapsToPush.c();

                final int numberToProcess = gapsToPush.d();
                int remainingGaps = totalLengthOfGaps;
                for (int i = 0; i < numberToProcess; i++) {
                    int index = gapsToPush.j(i);
                    final int chunkSize = gapsToPush.k(i);
                    ContigConsensusUpdater.fillRange(run, this, prevPositionInConsensus, index - 1, remainingGaps);
                    prevPositionInConsensus = index;

                    markGapRange(run, index - remainingGaps, index - remainingGaps + chunkSize - 1);
                    remainingGaps -= chunkSize;

                }
            } else {
                // push right
                int totalLengthOfGaps = gapsToPush.c();
                int remainingGaps = totalLengthOfGaps;
                final int numberToProcess = gapsToPush.d();
                // Walks the entries from the last one. remainingGaps drops before marking, so each
                // chunk lands just right of its index. Same example: fillRangeReverse on
                // 200..maxEnd with 5, then mark 202..204; fillRangeReverse on 100..199 with 2,
                // then mark 100..101.
                for (int i = numberToProcess - 1; i >= 0; i--) {
                    int index = gapsToPush.j(i);
                    final int chunkSize = gapsToPush.k(i);
                    ContigConsensusUpdater.fillRangeReverse(run, this, index, prevPositionInThis - 1, remainingGaps);
                    remainingGaps -= chunkSize;
                    prevPositionInThis = index;

                    markGapRange(run, index + remainingGaps, index + remainingGaps + chunkSize - 1);

                }
            }
            if (isCircular()) {
                // A circular contig grows by the gap total, and the new length must not then
                // exceed the linear length.
                circularLength += gapsToPush.c();
                checkCircularLength();
            }

        }
    }

    private void checkCircularLength() {
        // Throws when circularLength exceeds getLength(); a linear contig, with 0, always passes.
        if ((circularLength > 0) && (circularLength > getLength())) {
            throw new IllegalStateException("circularLength=" + circularLength + " but length=" + getLength());
        }
    }

    private void markGapRange(AssemblyRun run, int from, int to) {
        // Without counts, only the consensus characters become '-'. With counts, every position in
        // the range gets zero base counts, and its gap and total weights become the summed quality
        // at from of reads that span the whole range.
        if (!consensusBuilt) {
            for (int i = from; i <= to; i++) {
                int pos = i - consensusOffset;
                consensus[pos] = '-';
            }
        } else {
            int total = 0;
            for (int i = 0; i < sequenceCount; i++) {
                AssemblySequence gs = sequences[i];
                // Only reads covering both ends of the range contribute; a read ending inside it
                // adds nothing.
                if ((gs.startPosition() <= from) && (gs.endPosition() >= to)) {
                    total += run.qualityAt(gs, from);
                }
            }

            for (int i = from; i <= to; i++) {
                int pos = i - consensusOffset;
                consensus[pos] = '-';
                aCounts[pos] = 0;
                cCounts[pos] = 0;
                gCounts[pos] = 0;
                tCounts[pos] = 0;
                gapCounts[pos] = total;
                totalCounts[pos] = total;
            }
        }
    }


    /**
     * Given a byte array and the consensus, see if the given sequence fits on either side of the aligned region.
     *
     * @param positionInThis                         position in this contig of the aligned region
     * @param alignmentLength                        length of the aligned region
     * @param bytesToAdd                             the sequence to add
     * @param offsetInSequence                       offset of the sequence in bytesToAdd
     * @param length                                 length of the sequence to add
     * @param alignmentLengthToLeft                  negative if the sequence to add extends to the left of the aligned region
     * @param alignmentLengthToRight                 positive if the sequence to add extends to the right of the aligned region
     * @param isReversed                             whether the sequence to add is reversed
     * @param fillGapsFromSequenceToAdd              collects the gaps needed to fit the sequence, may be null
     * @param maxGap                                 the largest gap we will consider
     * @param relativePositionOfSequenceInThisContig how far to extend the check into the aligned region
     * @param op                                     base qualities of the sequence to add, may be null
     * @param positionInSequence                     offset of the sequence in the quality graph
     * @return true if the sequence does not fit
     */
    private boolean checkSequenceFits(AssemblyRun run, int positionInThis, int alignmentLength, byte[] bytesToAdd, int offsetInSequence, int length, int alignmentLengthToLeft,
                                      int alignmentLengthToRight, boolean isReversed, GapPair fillGapsFromSequenceToAdd, int maxGap, int relativePositionOfSequenceInThisContig,
                                      NucleotideGraph op, int positionInSequence) {

        // Left flank: checked when the read starts before the aligned region or the read offset is
        // positive. checkRegion then walks backwards from just left of the region over the read's
        // overhang: with an overhang of 30, read indices 29 down to 0, limited by the distance
        // back to minStart.
        if ((alignmentLengthToLeft < 0) || (relativePositionOfSequenceInThisContig>0)) {
            int maxToCheck = -1;
            if (alignmentLengthToLeft < 0) {
                maxToCheck = -alignmentLengthToLeft - 1;
            }

            if (!checkRegion(run, positionInThis - 1 + Math.max(alignmentLengthToLeft, 0), null, bytesToAdd, op, positionInSequence, null, offsetInSequence, alignmentLengthToLeft < 0 ? -alignmentLengthToLeft : 0, length, maxToCheck,
                    positionInThis - minStart + Math.max(alignmentLengthToLeft, 0), isReversed,
                    -1,
                    fillGapsFromSequenceToAdd, maxGap, relativePositionOfSequenceInThisContig)) {
                return true;
            }
        }

        // Right flank: alignmentLengthToRight read bases starting at index length -
        // alignmentLengthToRight are checked forwards after the region end, at most up to maxEnd.
        // Example: a 150-base read reaching 40 past the region is checked from index 110 for 40
        // bases.
        if ((alignmentLengthToRight > 0)||(relativePositionOfSequenceInThisContig > 0))  {
            final int maxToCheck = alignmentLengthToRight > 0 ? (length - alignmentLengthToRight) : (length);
            final int positionInToAdd = alignmentLengthToRight > 0 ? alignmentLengthToRight : 0;
             final int alignmentEnd = positionInThis + alignmentLength - 1;
            final int maximumWeWillCheck = maxEnd - alignmentEnd + Math.max(-alignmentLengthToRight, 0);

            if (!checkRegion(run, alignmentEnd + 1 - Math.max(-alignmentLengthToRight, 0), null, bytesToAdd, op, positionInSequence, null, offsetInSequence, positionInToAdd, length,
                    maxToCheck, maximumWeWillCheck,
                    isReversed,
                    1,
                    fillGapsFromSequenceToAdd, maxGap, relativePositionOfSequenceInThisContig)) {
                return true;
            }
        }
        // didn't fail
        return false;
    }

    /**
     * Assign a cost to a given mismatch
     * @param thisCount  coverage depth at that position for the consensus
     * @param qualityCount quality
     */
    private static int qualityPenalty(AssemblyRun run, int thisCount, int qualityCount) {
        // Without quality use, every mismatch costs 1. Otherwise the cost grows with the weaker of
        // the two weights, first divided by 30 when scaleByThirty is set.
        if (!run.useQualities) return 1;
        int minCount = Math.min(thisCount, qualityCount);
        int maxCount = Math.max(thisCount, qualityCount);

        if (run.scaleByThirty)   {
            minCount /= 30;
            maxCount /= 30;
        }

        // Two strong, comparable weights that disagree cost a prohibitive 10000. Example with
        // scaleByThirty: 300 and 240 become 10 and 8; with minSupport 3, 8 exceeds both 3 and
        // 10/10, so the cost is 10000.
        if ((minCount > run.minSupport) && (minCount>maxCount/10)) {
                return 10000;
        }

        // Otherwise the weaker weight, clamped to 1..6, maps to 1, 2, 4, 6, 8 or 12: a weight of 0
        // or less costs 1, and 9 costs 12.
        if (minCount<=1) minCount=1; // don't trust reads with no count
        if (minCount>6) minCount=6;
        switch (minCount) {
               case 1:
                   return 1;
               case 2: return 2;
               case 3: return 4;
               case 4: return 6;
               case 5: return 8;
               case 6: return 12;
        }
        // After clamping every value matches a case, so this throw is not reached.
        throw new IllegalStateException();
    }


    /**
     * Checks that the region on one side of an alignment fits
     *
     * @param startInThis           position to start checking in this contig
     * @param from                  sequence to align. If this is null, then bytesToAdd will be set instead
     * @param bytesToAdd            if Sequence from is null, then this array holds the bytes to add
     * @param seqQualities          if used with bytes, the base qualities
     * @param qualityOffset         offset of the sequence in seqQualities
     * @param totalCounts           qualities for bytesToAdd, used instead of seqQualities if not null
     * @param offsetInSequence      offset of the sequence in bytesToAdd
     * @param maxInSequence         how many positions of the sequence to add to check
     * @param length                length of the sequence to add
     * @param startInSequence       position to start checking in the sequence to add
     * @param maxInThisContig       how many positions of this contig to check
     * @param direction             1 to check forwards, -1 to check backwards
     * @param gapPair               collects the gaps needed, may be null
     * @param maxGap                the largest gap we will consider
     * @param relativeMoveInThisContig how many extra positions to check back into the alignment
     * @return true if the region fits
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private boolean checkRegion(AssemblyRun run, int startInThis, ImmutableSequence from, byte[] bytesToAdd, NucleotideGraph seqQualities, int qualityOffset, int[] totalCounts, int offsetInSequence, int maxInSequence,
                                int length, int startInSequence, int maxInThisContig, boolean isReversed, int direction,
                                GapPair gapPair, int maxGap, int relativeMoveInThisContig) {
        // Widens the allowed indel size: 5 or more gains 7, and 1 to 4 gains 1. A window of 5
        // allows gaps up to 12, a window of 3 up to 4, and 0 stays 0.
        if (maxGap>=5) maxGap=maxGap+7;
        else if (maxGap>0) maxGap++;

        // Both start points move back into the aligned region by relativeMoveInThisContig, and
        // both check lengths grow by the same amount, so the comparison overlaps the aligned part.
        int seqStart = startInSequence - direction * relativeMoveInThisContig;
        int maxToCheckInSequenceToAdd = maxInSequence + relativeMoveInThisContig;
        int contigStart = startInThis - direction * relativeMoveInThisContig;
        int maxToCheckInThisContig = maxInThisContig + relativeMoveInThisContig;
        assert (from != null) || bytesToAdd != null;
        assert (from == null) || bytesToAdd == null;

        // Negative lengths throw. A zero on either side means nothing to compare, and the region
        // then counts as fitting.
        if (maxToCheckInSequenceToAdd < 0) throw new IllegalStateException("maxToCheckInSequenceToAdd=" + maxToCheckInSequenceToAdd);
        if (maxToCheckInThisContig < 0) throw new IllegalStateException("maxToCheckInThisContig=" + maxToCheckInThisContig);

        if ((maxToCheckInSequenceToAdd > 0) && (maxToCheckInThisContig > 0)) {
            int mismatchScore = 0;
            int failureCount = 0;
            int highPriorityMismatchScore = 0; // count of high quality mismatches

            // Gap and mismatch budgets scale with the shorter of the two stretches, through
            // run.gapBudget and run.mismatchBudget.
            int maxTotalToCheck = Math.min(maxToCheckInSequenceToAdd, maxToCheckInThisContig);
            int maxGaps = run.gapBudget(maxTotalToCheck);
            int maxFailures = run.mismatchBudget(maxTotalToCheck);

            int inContig = 0;
            int inSequence = 0;
            int contigStep = direction;
            int sequencePosition = seqStart;
            int sequenceStep;
            // For a reversed read the index is mirrored as length - 1 - index and stepped against
            // the contig. A 100-base read started at 10 is therefore read from index 89 downwards
            // while the contig is checked forwards.
            if (isReversed) {
                sequencePosition = length - 1 - sequencePosition;
                sequenceStep = -direction;
            } else {
                sequenceStep = direction;
            }

            com.nordedex.geneious.common.a.a.a_2 gapsToAddA = null;
            com.nordedex.geneious.common.a.a.a_2 gapsToAddB = null;
            // posa and posb are raw array indices: posa into the read's bytes, shifted by
            // offsetInSequence, and posb into the consensus arrays, shifted by consensusOffset.
            int posa = sequencePosition + offsetInSequence;
            int posb = contigStart - consensusOffset;
            while ((inContig < maxToCheckInThisContig) && (inSequence < maxToCheckInSequenceToAdd)) {
                final int testConsensusPosition = posb + inContig * contigStep;
                final int testSequencePosition = posa + inSequence * sequenceStep;
                boolean isMatchingConsensusAndSequenceToAdd
                        = ContigConsensusUpdater.isMatchAt(this,
                                   from, bytesToAdd, testConsensusPosition, testSequencePosition, isReversed);

                boolean howAboutAlignment = false;
                boolean skipPenalty = false;

                // On a mismatch, and while failureCount is under maxFailures, a gap is tried
                // before any penalty. AlignmentHelper.countMatchingBases, run on the read and on
                // the consensus from the current position, decides which side gets the trial gap.
                if (!isMatchingConsensusAndSequenceToAdd) {
                    // we have a mismatch. try alignment against here
                    if (failureCount < maxFailures) {
                        int aGapAt = AlignmentHelper.countMatchingBases(from, bytesToAdd, testSequencePosition, sequenceStep, maxToCheckInSequenceToAdd - inSequence);
                        int bGapAt = AlignmentHelper.countMatchingBases(null, consensus, testConsensusPosition, contigStep, maxToCheckInThisContig - inContig);
                        if (aGapAt > 0) {
                            // we have a suspect gap in the sequence to add
                            int smallerMaxOverlap = Math.min(maxToCheckInSequenceToAdd - inSequence - aGapAt, maxToCheckInThisContig - inContig);
                            int withGap = ContigConsensusUpdater.matchScore(this, from, bytesToAdd, posb + inContig * contigStep, posa + (inSequence + aGapAt) * sequenceStep, isReversed, sequenceStep, contigStep, 5, smallerMaxOverlap, true);
                            int noGap = ContigConsensusUpdater.matchScore(this, from, bytesToAdd, posb + inContig * contigStep, posa + inSequence * sequenceStep, isReversed, sequenceStep, contigStep, 5, smallerMaxOverlap, true);
                            // The gap is kept when the next stretch scores at least as well with
                            // the skip as without it, so ties favour the gap. The skipped
                            // positions are consumed with no penalty.
                            if (withGap>=noGap) {
                                if (gapPair != null) {
                                    if (gapsToAddA == null) gapsToAddA = new com.nordedex.geneious.common.a.a.a_2();
                                    // Read-side gaps are keyed by contig position, with one added
                                    // when walking backwards; consensus-side gaps below are keyed
                                    // by read position in the same way.
                                    gapsToAddA.a(contigStart + direction * inContig + (direction < 0 ? 1 : 0), aGapAt);
                                }
                                inSequence += aGapAt;
                                howAboutAlignment = true;
                                skipPenalty = true;
                            }
                        } else  if (bGapAt > 0) {
                            int smallerMaxOverlap = Math.min(maxToCheckInSequenceToAdd - inSequence, maxToCheckInThisContig - inContig - bGapAt);
                            int withGap = ContigConsensusUpdater.matchScore(this, from, bytesToAdd, posb + (inContig + bGapAt) * contigStep, posa + inSequence * sequenceStep, isReversed, sequenceStep, contigStep, 5, smallerMaxOverlap, true);
                            int noGap = ContigConsensusUpdater.matchScore(this, from, bytesToAdd, posb + inContig * contigStep, posa + inSequence * sequenceStep, isReversed, sequenceStep, contigStep, 5, smallerMaxOverlap, true);
                            if (withGap>=noGap) {
                                if (gapPair != null) {
                                    if (gapsToAddB == null) gapsToAddB = new com.nordedex.geneious.common.a.a.a_2();
                                    gapsToAddB.a(seqStart + direction * inSequence + (direction < 0 ? 1 : 0), bGapAt);
                                }
                                inContig += bGapAt;
                                howAboutAlignment = true;
                                skipPenalty = true;
                            }
                        }
                        if (!howAboutAlignment) {
                            // With no simple gap found, a poor score on the next few bases, fewer
                            // than neededToMatch - 1 of at most 6, triggers a search for indels
                            // from size 1 up to maxGap.
                            int minNeededMatch = Math.min(maxToCheckInThisContig - inContig, maxToCheckInSequenceToAdd - inSequence);
                            int neededToMatch = Math.min(4, minNeededMatch);
                            int numberToTry = Math.min(6, minNeededMatch);
                            int howGoodHere = ContigConsensusUpdater.matchScore(this, from, bytesToAdd, posb + inContig * contigStep, posa + inSequence * sequenceStep, isReversed, sequenceStep, contigStep, neededToMatch, numberToTry, false);
                            if (howGoodHere < neededToMatch-1) { // -1 makes it a bit closer
                                int howManyMatch = ContigConsensusUpdater.matchScore(this, from, bytesToAdd, posb + inContig * contigStep, posa + inSequence * sequenceStep, isReversed, sequenceStep, contigStep, neededToMatch, numberToTry, true);
                                // we could use an indel here. Check for consistency
                                for (int sizeOfGap = 1; sizeOfGap <= maxGap; sizeOfGap++) {
                                    // A skip of size s needs s + 3 matching bases afterwards, or s
                                    // + 4 once s is at least 3: size 1 needs 4, size 3 needs 7. A
                                    // size is tried only while that need exceeds howManyMatch + 1.
                                    int necessaryIndel = sizeOfGap + (sizeOfGap >= 3 ? 4 : 3);
                                    // Skipping contig bases is tried before skipping read bases;
                                    // the first size whose shifted stretch reaches the needed
                                    // matches is taken and recorded in gapsToAddB.
                                    if (necessaryIndel > howManyMatch + 1) {
                                        // try skipping bases in this contig
                                        if ((inSequence + necessaryIndel - 1 < maxToCheckInSequenceToAdd) && (inContig + sizeOfGap + necessaryIndel - 1 < maxToCheckInThisContig)
                                                && ContigConsensusUpdater.matchScore(this, from, bytesToAdd, posb + (inContig + sizeOfGap) * contigStep, testSequencePosition, isReversed, sequenceStep, contigStep, necessaryIndel, Math.min(maxToCheckInSequenceToAdd - inSequence, maxToCheckInThisContig - inContig - sizeOfGap), true) >= necessaryIndel) {
                                            if (gapPair != null) {
                                                if (gapsToAddB == null) gapsToAddB = new com.nordedex.geneious.common.a.a.a_2();
                                                gapsToAddB.a(seqStart + direction * inSequence + (direction < 0 ? 1 : 0), sizeOfGap);
                                            }
                                            inContig += sizeOfGap;
                                            howAboutAlignment = true;
                                            break;
                                        }

                                        // try skipping bases in the sequence to add
                                        if ((inContig + necessaryIndel - 1 < maxToCheckInThisContig) && (inSequence + sizeOfGap + necessaryIndel - 1 < maxToCheckInSequenceToAdd)
                                                && ContigConsensusUpdater.matchScore(this, from, bytesToAdd, testConsensusPosition, posa + (inSequence + sizeOfGap) * sequenceStep, isReversed, sequenceStep, contigStep, necessaryIndel, Math.min(maxToCheckInSequenceToAdd - inSequence - sizeOfGap, maxToCheckInThisContig - inContig), true) >= necessaryIndel) {
                                            // A successful skip of read bases is recorded in
                                            // gapsToAddA, keyed by contig position.
                                            if (gapPair != null) {
                                                if (gapsToAddA == null) gapsToAddA = new com.nordedex.geneious.common.a.a.a_2();
                                                gapsToAddA.a(contigStart + direction * inContig + (direction < 0 ? 1 : 0), sizeOfGap);
                                            }
                                            inSequence += sizeOfGap;
                                            howAboutAlignment = true;
                                            break;
                                        }
                                    }
                                }

                            }
                        }
                    }

                    // Positions consumed by a simple gap cost nothing. Otherwise a mismatch costs
                    // 1 without quality data, or qualityPenalty of the two weights. gapBoost
                    // lowers the cost to 1 when one side is '-' and the other side's base has at
                    // least one equal neighbouring base.
                    if (!skipPenalty) {
                        if (totalCounts == null && seqQualities == null) {
                            mismatchScore++;
                        } else {
                            char consensusChar = (char) consensus[testConsensusPosition];
                            char seqChar = (char) bytesToAdd[testSequencePosition];
                            // a gap next to repeated bases only costs a single mismatch
                            boolean gapBoost = run.gapAware
                                    && (seqChar == '-' && scoreBaseNeighborhood(testConsensusPosition) >= 2
                                    || consensusChar == '-' && scoreSequenceNeighborhood(bytesToAdd, 0, bytesToAdd.length - 1, testSequencePosition) >= 2);
                            // The contig weight comes from this contig's totalCounts; the other
                            // weight comes from the totalCounts argument when given, as in contig
                            // merges, or else from the read's quality graph.
                            int thisCount = this.totalCounts[testConsensusPosition];
                            int qualityCount = totalCounts != null ? totalCounts[testSequencePosition] : seqQualities.getSequenceQuality(testSequencePosition + qualityOffset);
                            // A mismatch where both weights are at least 30 counts as high
                            // priority; with limitMismatches on and read qualities in use, three
                            // of these fail the region.
                            if (Math.min(thisCount, qualityCount) >= 30) highPriorityMismatchScore++;
                            mismatchScore += gapBoost ? 1 : qualityPenalty(run, thisCount, qualityCount);
                        }

                        // failureCount rises only for penalised mismatches where an indel was
                        // applied, and is limited by maxFailures.
                        if (howAboutAlignment) {
                            failureCount++;
                        }

                        // The region fails as soon as the score exceeds maxGaps or the failures
                        // exceed maxFailures.
                        if ((mismatchScore > maxGaps) || (failureCount > maxFailures)) {
                            return false;
                        }

                        if ((FastDeNovoAssembly.limitMismatches)&&(highPriorityMismatchScore>=3) && (seqQualities!=null) && (run.useQualities)) {
                            return false;
                        }

                    }
                }
                // After an indel the counters have already moved past the skip, so only plain
                // matches and mismatches advance both by one here.
                if (!howAboutAlignment) {
                    inContig++;
                    inSequence++;
                }
            }

            // Collected gaps reach gapPair only when the region fits: B entries join rightGaps and
            // A entries join leftGaps.
            if (gapPair!=null) {
                if (gapsToAddB!=null) gapPair.rightGaps=gapPair.rightGaps.b(gapsToAddB.a());
                if (gapsToAddA!=null) gapPair.leftGaps=gapPair.leftGaps.b(gapsToAddA.a());
            }
            return true;
        }
        // Nothing to compare on either side counts as a fit.
        return true;

    }


    /**
     * Merge one contig into the other
     *
     * @param contigToAdd            the contig to merge in
     * @param positionInThisContig   relative position in this contig
     * @param reverseContigToMergeIn reverse it
     * @return true
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *
     */
    public boolean mergeContig(AssemblyRun run, FastDeNovoAssemblyContig contigToAdd, int positionInThisContig, boolean reverseContigToMergeIn) throws DocumentOperationException {
        // Merging a contig into itself is refused here; circularization goes through
        // tryMergeAlignment instead.
        if (contigToAdd== this) throw new IllegalStateException();
        // Half of this bound becomes the removal budget of the planAdditions pass after the merge.
        final int maxChangesAllowed = Math.min(sequenceCount, contigToAdd.sequenceCount);

        boolean debug = false;
        if ((!isCircular()) && (!contigToAdd.isCircular())) {
            if ((reverseContigToMergeIn)) {
                AlignmentHelper.dumpState(contigToAdd, run);
            }

            // If only this contig has counts, the incoming contig builds its own first, so
            // finalizeMerge can merge the two count sets.
            if (consensusBuilt && !contigToAdd.consensusBuilt) {
                contigToAdd.initConsensus(run);
            }

            ContigConsensusUpdater.ensureCapacity(this, sequenceCount + contigToAdd.sequenceCount);

            int newMinPos = Integer.MAX_VALUE;
            int newMaxPos = Integer.MIN_VALUE;
            if(debug) {

                AlignmentHelper.dumpState(this, "before merge this", run);
                AlignmentHelper.dumpState(contigToAdd, "before merge toAdd", run);
                GeneralUtilities.println("relativePosition=" + positionInThisContig + " rev=" + reverseContigToMergeIn);
             }

            for (int i = 0; i < contigToAdd.sequenceCount; i++) {
                AssemblySequence sequence = contigToAdd.sequences[i];
                // Each incoming read starts at minStart + positionInThisContig + leftGapCount:
                // with minStart 0, a merge position of 100 and a leftGapCount of 20, the read
                // starts at 120.
                int newPos = sequence.leftGapCount() + this.minStart + positionInThisContig;
                sequence.contig = this;
                sequences[sequenceCount++] = sequence;
                if (changeCounter >= 0) changeCounter++;
                sequence.contigPosition = newPos;
                newMinPos = Math.min(newMinPos, sequence.startPosition());
                newMaxPos = Math.max(newMaxPos, sequence.endPosition());
            }

            // finalizeMerge widens the bounds to the new reads' extremes, extends and merges the
            // consensus, and re-evaluates the overlap.
            finalizeMerge(run, contigToAdd, false, debug, newMinPos, newMaxPos);

            // shake the tree
            if (FastDeNovoAssembly.mergeAfterPass) planAdditions(run,maxChangesAllowed / 2,0,true,false, false);

            return true;
        }
        // A merge where either contig is circular is an illegal call.
        throw new IllegalStateException();
    }




    /**
     * Classification used by correctMissingSequences: the side of the peak bin a read belongs on,
     * or Remove when it straddles or sits on the peak.
     */
    private enum NewLocation {
        Left,Right, Remove
    }


    /**
     * Try to correct any missing sequences
     */
    public boolean correctMissingSequences(AssemblyRun run) throws DocumentOperationException {
        // Looks for one region that gathers many reads whose mates are missing but should fit
        // inside the contig, then detaches every read on the peak's side of it.
        if (!run.checkMissing) return false;
        if (!run.isReady()) return false;
        int histSz = 50;
        int spread = 2;
        // Bins of 50 positions across the contig: a contig of 1000 has 20 bins, one of 1001 has
        // 21.
        int histcount = (getLength()+histSz-1)/histSz;
        int[] histogram = new int[histcount];
        int totalBadReads = 0;

        int totalPossible=0;

        for (int i = 0; i < sequenceCount; i++) {
            final AssemblySequence seq = sequences[i];
            // Each read is binned by its midpoint, measured from minStart.
            int seqPos = seq.endPosition() + seq.startPosition();
            seqPos/=2;
            seqPos-=minStart;
            int hpos = seqPos/histSz;

            if (seq.mateIndex>=0) {

             boolean hasMatch=  run.sequences[seq.mateIndex].contig==this;
             totalPossible++;
             if (!hasMatch) {
                   // A read whose mate is elsewhere becomes a candidate only if, on the side where
                   // its mate should be, it has more than twice the mate distance of contig beyond
                   // it.
                   int distance = Math.abs(seq.mateDistance)*2;
                   boolean isGoodMatch = false;
                   if (seq.signedMateOffset()>0) {
                       if (seq.rightGapCount()>distance) isGoodMatch=true;
                   }
                   if (seq.signedMateOffset()<0) {
                       if (seq.leftGapCount()>distance) isGoodMatch=true;
                   }


                   if (isGoodMatch) {
                       if (hpos<3) {
                           int xxx = 0;
                       }
                       // The centre bin gains 3 (once here and twice at att 0) and each direct
                       // neighbour gains 1, since spread 2 only reaches att 1. Example: hpos 5
                       // adds 3 to bin 5 and 1 to bins 4 and 6.
                       histogram[hpos]++;

                       for (int att = 0; att < spread; att++) {
                           if (hpos-att>=0) {
                               histogram[hpos-att]++;
                           }
                           if (hpos+att<histcount) {
                               histogram[hpos+att]++;
                           }
                       }
                       totalBadReads++;
                   }
                }
            }
        }

        int maxVal=0, pos=-1;
        // Each candidate adds 1 + 2 * spread = 5 in total, so poss is the average per bin: 8
        // candidates over 20 bins give 2.
        int poss = totalBadReads*(1+spread*2)/histcount;
        for (int i =0; i < histcount;i++)
        {
            if (histogram[i]>maxVal) {
                maxVal=histogram[i];
                pos = i;
            }
        }
        // The peak's half of the contig decides which side is detached: a peak in the second half
        // of the bins picks Right.
        NewLocation seqInThisDegrees = pos >= histcount / 2 ? NewLocation.Right : NewLocation.Left;

        List<AssemblySequence> toRemove = new ArrayList<AssemblySequence>();

        // No peak, a peak below twice the average, or a peak below 6 means no change; with an
        // average of 2, the peak must reach 6.
        if ((pos<0) || (maxVal<poss*2) || (maxVal<6)) {
            return false;
        }

        GeneralUtilities.println("found missing");

        PendingAddition pa=null;

        Map<Integer,NewLocation> need = new HashMap<Integer,NewLocation>();

        for(int x=0;x<this.sequenceCount;x++) {
            AssemblySequence matchSeq = sequences[x];
            int seqPos = matchSeq.endPosition() + matchSeq.startPosition();
            seqPos/=2;
            seqPos-=minStart;
           int hpos = seqPos/histSz;

            // Mates in this contig share one decision. The first read of a pair computes it and
            // stores it under the mate's id in need; the mate takes it and clears the entry. Any
            // entry left at the end throws.
            NewLocation isDegreeInThis= need.get(matchSeq.id);
            if (isDegreeInThis!=null)  need.remove(matchSeq.id);
            else  {
                if (matchSeq.mateIndex>=0) {
                    AssemblySequence mate = run.sequences[matchSeq.mateIndex];
                    boolean mateInThis = mate.contig==this;
                    int pairedPos;
                    if (mateInThis) {
                         pairedPos = mate.endPosition() + mate.startPosition();
                        pairedPos/=2;
                    } else {
                       // get approx position of mate
                        int distance = matchSeq.signedMateOffset();
                        // A mate elsewhere is placed by estimate: for a positive offset at
                        // endPosition - length + offset - half the mate's length, otherwise at
                        // startPosition + length + offset + half the mate's length.
                        if (distance>0)  pairedPos=matchSeq.endPosition()-matchSeq.length()+distance-(mate.length()/2);
                        else pairedPos =matchSeq.startPosition()+matchSeq.length()+distance+(mate.length()/2) ;
                    }

                  int pairedHPos = (pairedPos-minStart)/histSz;

                      // Read and mate each count as Left or Right of the peak only when more than
                      // spread bins away. Both on one side give that side, and opposite sides give
                      // Remove. If neither is left and neither right, their mean bin is compared
                      // with the peak; if neither is left otherwise, Right; all remaining cases,
                      // Left.
                      boolean thisSeqLeft = (hpos<(pos-spread));
                      boolean mateSeqLeft = (pairedHPos<(pos-spread));
                      boolean thisSeqRight  = (hpos>(pos+spread));
                      boolean mateSeqRight  = (pairedHPos>(pos+spread));
                      if (mateSeqLeft&&thisSeqLeft) isDegreeInThis=NewLocation.Left;
                      else if (mateSeqRight&&thisSeqRight)  isDegreeInThis =NewLocation.Right;
                      else if ((mateSeqLeft&&thisSeqRight)||(mateSeqRight&&thisSeqLeft)) isDegreeInThis = NewLocation.Remove;
                      else if (!thisSeqLeft && !mateSeqLeft) {
                          if (!thisSeqRight && !mateSeqRight) {
                              int interPos = (hpos+pairedHPos)/2;
                              if (interPos<pos) isDegreeInThis = NewLocation.Left;
                              else if (interPos>pos) isDegreeInThis = NewLocation.Right;
                              else isDegreeInThis = NewLocation.Remove;
                          } else isDegreeInThis=NewLocation.Right;
                      } else isDegreeInThis=NewLocation.Left;

                    if (mateInThis) {
                        need.put(mate.id,isDegreeInThis);
                     }
                } else {
                    // Reads without a mate compare their own bin with the peak, and the peak bin
                    // itself means Remove.
                    if (hpos>pos) isDegreeInThis=NewLocation.Right;
                  else if (hpos<pos) isDegreeInThis=NewLocation.Left;
                    else  isDegreeInThis=NewLocation.Remove;
                }
            }


                // Reads on the detached side are removed without marking and collected in
                // toRemove; Remove reads are removed permanently; reads on the other side stay.
                if (isDegreeInThis==seqInThisDegrees) {
                    toRemove.add(matchSeq);

                    if (pa==null)  pa = new PendingAddition(run);

                    pa.queueSequenceWithFlag(matchSeq, x, false);
                } else  if (isDegreeInThis==NewLocation.Remove) {
                    if (pa==null)  pa = new PendingAddition(run);
                    pa.queueSequence(matchSeq,x);
                }

        }

        if (!need.isEmpty()) {
            throw new IllegalStateException();
        }

        // A single detached read is marked removed rather than passed on.
        if (toRemove.size()==1) {
            toRemove.get(0).markRemoved();
        }

        if (pa==null) return false;

        applyPendingChanges(run,pa);

        // Several detached reads go to run.removeAll; the stats are adjusted for them, and both
        // this contig and the last contig in run.contigs are checked for consistency. This contig
        // must not end up empty.
        if (toRemove.size()>1) {
            run.removeAll(toRemove);
            run.stats.beginPhase(1,false);
            run.stats.pendingCount-=toRemove.size();
            if (sequenceCount==0) throw new IllegalStateException();
            AlignmentHelper.checkConsistency(this);
            AlignmentHelper.checkConsistency(run.contigs.get(run.contigs.size()-1));
        }
        return true;

    }




    private void repairConsensus(AssemblyRun run) throws DocumentOperationException {
        if (!FastDeNovoAssembly.repairEnabled) return;
        if (!run.useQualities) return;
        // Runs only with qualities in use and when minCoverageDepth reaches minSupport * 30;
        // minSupport 3 sets that bar at 90, and the same value is the per-base threshold below.
        final int totalSupportPermitted = (run.minSupport*30);
        if (minCoverageDepth<totalSupportPermitted) return;

       initConsensus(run);

        for(int pos=minStart;pos<=maxEnd;pos++) {

            final int aCount = aCounts[pos - consensusOffset];
            final int cCount = cCounts[pos - consensusOffset];
            final int gCount = gCounts[pos - consensusOffset];
            final int tCount = tCounts[pos - consensusOffset];

            boolean aPresent = aCount >= totalSupportPermitted;
            boolean cPresent = cCount >= totalSupportPermitted;
            boolean gPresent = gCount >= totalSupportPermitted;
            boolean tPresent = tCount >= totalSupportPermitted;

            // aBase is the first present base in A, C, G, T order and bBase the last other present
            // one: with C and T present, aBase is C and bBase is T. Positions with fewer than two
            // present bases are skipped.
            char aBase =0;
            char bBase =0;
            if (aPresent) aBase='A';
            if (cPresent) {
                if (aBase==0) aBase='C';
                else bBase = 'C';
            }
            if (gPresent) {
                if (aBase==0) aBase='G';
                else bBase = 'G';
            }
            if (tPresent) {
                if (aBase==0) aBase='T';
                else bBase = 'T';
            }

            if (bBase==0) continue;

            // compare how far the reads supporting each of the two bases reach
            int aBestExt = averageSpanAt(run, pos, aBase,true) -averageSpanAt(run, pos, aBase,false);
            int bBestExt = averageSpanAt(run, pos, bBase,true) -averageSpanAt(run, pos, bBase,false);

            return;
        }

    }

    /**
     * @param forward direction to test
     * @return the average span of the reads (and their mates) with the given base at the given position
     */
   private int averageSpanAt(AssemblyRun run, int pos, char baseChar, boolean forward) {
        // For each read covering pos with baseChar there, measures how far the read and its mate
        // reach: forwards from pos to the further end, backwards from the nearer start to pos. The
        // average is an integer division. Example: read 100..199, mate 400..499, pos 150 give 349
        // forwards and 50 backwards.
        long totalSpan=0;
        int count =0;
        for(int j=0;j<sequenceCount;j++) {
            AssemblySequence i = sequences[j];

            if (i.startPosition()<=pos
                    &&  (i.endPosition()>=pos)
                    && ((char)i.baseAt(run.sequenceStore.bytesOf(i.id),pos)==baseChar)) {
                count++;
                AssemblySequence mate = i.mateIndex>=0 ? run.sequences[i.mateIndex] : null;
                int span;
                if (forward) {
                    span =(mate!=null ? Math.max(i.endPosition(), mate.endPosition()) : i.endPosition())-pos;
                } else {
                    span =pos-(mate!=null ? Math.min(i.startPosition(), mate.startPosition()) : i.startPosition());
                }
                totalSpan+=span;
            }
        }
        int avgSpan = (int) (totalSpan/count);
        return avgSpan;
   }
    /**
     * Try to merge a second contig into this one, or circularize this contig if contigToAdd is this contig.
     *
     * @param contigToAdd   contig we wish to merge in
     * @param leftSequence  sequence in this contig that is aligned
     * @param rightSequence sequence in contigToAdd that is aligned
     * @param force         orientation of the alignment between the two sequences
     * @param dryRun        only check whether the merge is possible
     * @return     true if the change can be (or has been) applied.
     *
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *
     */
    public boolean tryMergeAlignment(AssemblyRun run, FastDeNovoAssemblyContig contigToAdd, AssemblySequence leftSequence, AssemblySequence rightSequence, boolean force, boolean dryRun, ContigBlastResult identityResult) throws DocumentOperationException {
        // A circular partner cannot be merged in; since contigToAdd may be this contig, this also
        // blocks a contig that is already circular from being circularized again.
        if (contigToAdd.isCircular()) return false;

        // Half of this bound is the removal budget of the planAdditions pass after a real merge.
        final int maxChangesAllowed = Math.min(sequenceCount, contigToAdd.sequenceCount);
        if (collisionMethod == CollisionCheckingMethod.None) {
            // if we're not checking distances,assume the best thing possible
            if (dryRun) return true;
        }

        com.nordedex.geneious.common.a.a hitGapsForSequenceAlreadyInContig;
        com.nordedex.geneious.common.a.a hitGapsForSequenceInContigToAdd;
        // Hit gaps are assigned as in tryAddSequence, with force playing the part of
        // addIsReversed.
        if (AlignmentHelper.needsFlip(leftSequence, rightSequence, force, identityResult)) {
            if (force) {
                hitGapsForSequenceAlreadyInContig = identityResult.forwardGaps.d(leftSequence.length());
                hitGapsForSequenceInContigToAdd = identityResult.reverseGaps.d(rightSequence.length());
            } else {
                hitGapsForSequenceAlreadyInContig = identityResult.reverseGaps.d(leftSequence.length());
                hitGapsForSequenceInContigToAdd = identityResult.forwardGaps.d(rightSequence.length());
            }
        } else {
            if (force) {
                hitGapsForSequenceAlreadyInContig = identityResult.forwardGaps;
                hitGapsForSequenceInContigToAdd = identityResult.reverseGaps;
            } else {
                hitGapsForSequenceAlreadyInContig = identityResult.reverseGaps;
                hitGapsForSequenceInContigToAdd = identityResult.forwardGaps;
            }
        }

        // Chained != on booleans is an XOR of the three flags, so the partner counts as inverted
        // when an odd number of them hold.
        boolean isInverted = (identityResult.inverted != leftSequence.reversed != rightSequence.reversed);

        boolean sameContig = contigToAdd == this;
        // A contig cannot be joined to itself in inverted orientation.
        if ((isInverted) && (sameContig)) return false;

        // Gap collection is needed by real runs and by every circular or self-join run, since
        // those go further before returning.
        GapPair fillGapsFromSequenceToAdd = dryRun && !isCircular() && !sameContig ? null : new GapPair();


        final int leftOffset = AlignmentHelper.alignmentOffset(leftSequence, rightSequence, force, true, leftSequence.gaps, identityResult);
        final int leftOffsetUntottled = AlignmentHelper.alignmentOffset(leftSequence, rightSequence, force, true, com.nordedex.geneious.common.a.a.c, identityResult);


        // Start and end of the aligned region in this contig, and the matching pair in contigToAdd
        // measured from its minStart.
        int startLeftPosition1 = AlignmentHelper.startOf(leftSequence, rightSequence, force, identityResult);
        int endLeftPosition2 = AlignmentHelper.endOf(leftSequence, rightSequence, force, identityResult);

        int startRightPosition1 = AlignmentHelper.startOf(rightSequence, leftSequence, !force, identityResult) - contigToAdd.minStart;
        int endRightPosition2 = AlignmentHelper.endOf(rightSequence, leftSequence, !force, identityResult) - contigToAdd.minStart;

        // Prefixes and suffixes give how much of each contig lies before and after the aligned
        // region; for an inverted partner its prefix and suffix swap. The totalGaps values are the
        // partner's excess over this contig: prefixA 100 and prefixAB 300 give totalGapsA 200.
        int prefixA = startLeftPosition1 - minStart;
        int prefixAB = startRightPosition1 - contigToAdd.minStart;
        int suffixB = maxEnd - endLeftPosition2;
        int suffixBB = contigToAdd.maxEnd - endRightPosition2;
        if (isInverted) {
            int t=prefixAB;
            prefixAB=suffixBB;
            suffixBB = t;
        }

        int totalGapsA = prefixAB - prefixA;
        int totalGapsB = suffixBB - suffixB;

        // For an inverted partner the aligned span is mirrored into reversed coordinates: with
        // length 1000, the span 100..199 becomes 800..899.
        if (isInverted) {
            int t = startRightPosition1;
            startRightPosition1 = contigToAdd.getLength() - 1 - endRightPosition2;
            endRightPosition2 = contigToAdd.getLength()  - 1 - t;
        }

        // The flank checks reuse checkRegion with the partner's consensus as the sequence and its
        // totalCounts as qualities, first leftwards from just before the aligned region, then
        // rightwards after it.
        if (!checkRegion(run, startLeftPosition1 - 1, null, contigToAdd.consensus, null, -1, contigToAdd.totalCounts, contigToAdd.getStartIndex(), startRightPosition1, contigToAdd.getLength(), startRightPosition1 - 1, startLeftPosition1 - minStart, isInverted, -1, fillGapsFromSequenceToAdd, run.windowSize, 0)) {
            return false;
        }

        if (!checkRegion(run, endLeftPosition2 + 1, null, contigToAdd.consensus, null, -1, contigToAdd.totalCounts, contigToAdd.getStartIndex(), contigToAdd.getLength() - 1 - endRightPosition2, contigToAdd.getLength(), endRightPosition2 + 1, maxEnd - endLeftPosition2, isInverted, 1, fillGapsFromSequenceToAdd, run.windowSize, 0)) {
            return false;
        }


        // A first applyAlignment pass, as a dry run with no gap collection, ends in
        // checkMergedConsensus over the aligned region.
        if (!applyAlignment(run, contigToAdd, leftSequence, rightSequence, null,
                isInverted, leftOffsetUntottled,
                hitGapsForSequenceAlreadyInContig, hitGapsForSequenceInContigToAdd
                , false,
                true,
                startLeftPosition1, endLeftPosition2, startRightPosition1, endRightPosition2))  return false;



            // With checkGapDistances, both contigs are checked for reads that would end up too far
            // from mates in third contigs; the partner gets the extensions negated, with left and
            // right swapped when it is inverted.
            if (FastDeNovoAssembly.checkGapDistances) {
                if (hasCollidingGaps(run, contigToAdd, totalGapsA,totalGapsB)) return false;
                if (isInverted) {
                    if (contigToAdd.hasCollidingGaps(run, this, -totalGapsB,-totalGapsA)) return false;
                } else {
                    if (contigToAdd.hasCollidingGaps(run, this, -totalGapsA,-totalGapsB)) return false;
                }
            }

        // Non-circular dry merges of two different contigs stop here.
        if ((dryRun) && (!isCircular()) && (!sameContig))  return true;

        int relativePositionOfSequenceInContigToAddGapAdjusted = leftOffset;

        // The partner read's offset is corrected for gaps collected by the flank checks. A
        // positive offset gains the left gaps between the left read's position and that offset.
        // For a negative offset, the distance recomputed on the partner side with its own gaps
        // must be negative, or the state throws.
        if (relativePositionOfSequenceInContigToAddGapAdjusted>0) {
            relativePositionOfSequenceInContigToAddGapAdjusted += fillGapsFromSequenceToAdd.leftGaps.d(leftSequence.contigPosition+1,leftSequence.contigPosition+leftOffset);

        } else if (relativePositionOfSequenceInContigToAddGapAdjusted < 0) {
            int relativePositionOfSequenceInContigToAddWithoutGaps;
            if (isInverted) relativePositionOfSequenceInContigToAddWithoutGaps = AlignmentHelper.alignmentOffset(rightSequence, leftSequence, !force, false, rightSequence.gaps, identityResult);
            else    relativePositionOfSequenceInContigToAddWithoutGaps = -AlignmentHelper.alignmentOffset(rightSequence, leftSequence, !force, true, rightSequence.gaps, identityResult);

            if (relativePositionOfSequenceInContigToAddWithoutGaps>=0) {
                throw new IllegalStateException("relativePositionOfSequenceInContigToAddGapAdjusted=" + relativePositionOfSequenceInContigToAddGapAdjusted + " relativePositionOfSequenceToAddInFinalContig=" + relativePositionOfSequenceInContigToAddWithoutGaps);
            }

            relativePositionOfSequenceInContigToAddGapAdjusted = relativePositionOfSequenceInContigToAddWithoutGaps  - fillGapsFromSequenceToAdd.rightGaps.d(startRightPosition1 + relativePositionOfSequenceInContigToAddWithoutGaps+1, startRightPosition1);
             }


        // On a circular contig the partner read plus its outer gaps must stay within the fixed
        // bounds; the left and right gap counts swap for an inverted partner.
        if (isCircular()) {
            int leftHandGaps,rightHandGaps;
            if (isInverted) {
                 leftHandGaps = rightSequence.rightGapCount();
                 rightHandGaps = rightSequence.leftGapCount();
            } else {
                 leftHandGaps = rightSequence.leftGapCount();
                 rightHandGaps = rightSequence.rightGapCount();
            }

            if (leftSequence.startPosition() + AlignmentHelper.alignmentOffset(leftSequence, rightSequence, force, true, com.nordedex.geneious.common.a.a.c, identityResult) - leftHandGaps < minStart) {
               // adding will make the start of this contig less than the min for circular
               return false;
            }
            if (leftSequence.endPosition() + AlignmentHelper.alignmentOffset(leftSequence, rightSequence, force, false, com.nordedex.geneious.common.a.a.c, identityResult) + rightHandGaps > maxEnd) {
                return false;
            }
        }


        // A second applyAlignment pass with the collected gaps; circular or self-join dry runs
        // stop inside it once the gaps are computed.
        if (!applyAlignment(run, contigToAdd, leftSequence, rightSequence, fillGapsFromSequenceToAdd,
                isInverted, leftOffsetUntottled,
                hitGapsForSequenceAlreadyInContig, hitGapsForSequenceInContigToAdd
                , false,
                dryRun,
                startLeftPosition1, endLeftPosition2, startRightPosition1, endRightPosition2))  return false;

        if ((dryRun) && (!sameContig)) {
            return true;
        }

        // Self-join: the second read must lie clear of where the alignment puts the first, and the
        // implied circle length adjust must be at least half the contig length. Example: length
        // 1000 with adjust 600 circularizes, while adjust 400 is refused.
        if (sameContig) {
            int newPosition = leftSequence.contigPosition + relativePositionOfSequenceInContigToAddGapAdjusted;

            int adjust;
            if (rightSequence.contigPosition > leftSequence.contigPosition) {
                if (leftSequence.endPosition() + relativePositionOfSequenceInContigToAddGapAdjusted >= rightSequence.startPosition())
                    return false;
                adjust = rightSequence.contigPosition - newPosition;
            } else {
                if (leftSequence.startPosition() + relativePositionOfSequenceInContigToAddGapAdjusted <= rightSequence.endPosition())
                    return false;

                adjust = newPosition - rightSequence.contigPosition;
            }

            if (adjust < getLength() / 2) return false;

            if (dryRun) return true;

            setCircularLength(run, adjust);

            return true;
        }

        // now they've been adjusted we can push on and merge them together
        int oldContigToAddContigPosition = rightSequence.contigPosition;
        // Partner reads keep their spacing relative to rightSequence. Inverted ones are mirrored
        // about the new anchor, corrected by the difference in gap totals, flipped, and given a
        // gap set rebuilt from their own gaps and length.
        int newRelativePositionOfSequenceInContigToAdd = leftSequence.contigPosition + relativePositionOfSequenceInContigToAddGapAdjusted;


        int newMinPos, newMaxPos;


        if (consensusBuilt && !contigToAdd.consensusBuilt) {
                contigToAdd.initConsensus(run);
        }
        ContigConsensusUpdater.ensureCapacity(this, sequenceCount + contigToAdd.sequenceCount);

            newMinPos = Integer.MAX_VALUE;
            newMaxPos = Integer.MIN_VALUE;
            // update the pointers to the contig, add in and update

            for (int i = 0; i < contigToAdd.sequenceCount; i++) {
                AssemblySequence sequence = contigToAdd.sequences[i];

                sequence.contig = this;
                sequences[sequenceCount++] = sequence;

                if (changeCounter >= 0) changeCounter++;
                int offsetFromContigToAddLeft = sequence.contigPosition - oldContigToAddContigPosition;

                if (isInverted) {
                     sequence.reversed = !sequence.reversed;
                     sequence.contigPosition = newRelativePositionOfSequenceInContigToAdd - offsetFromContigToAddLeft;
                     sequence.contigPosition += rightSequence.gapTotal() - sequence.gapTotal();

                     sequence.applyGaps(sequence.gaps.d(sequence.length()),run);
                    sequence.refreshGaps();
                } else {
                    sequence.contigPosition = newRelativePositionOfSequenceInContigToAdd + offsetFromContigToAddLeft;
                }
                   newMinPos = Math.min(newMinPos, sequence.startPosition());
                    newMaxPos = Math.max(newMaxPos, sequence.endPosition());

                if (sequence == rightSequence) {
                    AlignmentHelper.logMerge(this, run, leftSequence, rightSequence, newMinPos,newMaxPos,force,false,identityResult);
                }
            }

            // After the reads are moved, the partner contig is removed from the run by its index.
            finalizeMerge(run, contigToAdd, isInverted, false, newMinPos, newMaxPos);
            run.removeContig(contigToAdd.index);


        // shake the tree
        if (FastDeNovoAssembly.mergeAfterPass) planAdditions(run, maxChangesAllowed / 2, 0, true, false, false);
        // repairConsensus runs after the optional planAdditions pass, on the merged contig.
        repairConsensus(run);

        return true;
    }


    /**
     * Circularize this contig, if it isn't already circular.
     *
     * @throws DocumentOperationException
     */
    public void setCircularLength(AssemblyRun run, int adjustedCircularLength) throws DocumentOperationException {
        // The consensus is built first. If the circle is longer than the current span, maxEnd
        // grows by the difference and the new positions become 'N' with zero counts: length 1000
        // with a circle of 1050 appends 50 positions.
        initConsensus(run);

        this.circularLength =adjustedCircularLength;
        final int len = getLength();
        if (adjustedCircularLength>len) {
            int oldMax = this.maxEnd;
            this.maxEnd += adjustedCircularLength - len;
            ContigConsensusUpdater.prepare(this, run);
            markUnknownRange( oldMax+1,  this.maxEnd+1);
        }
        ContigMetrics.refresh(this);
        ContigConsensusUpdater.updateFor(this, run, adjustedCircularLength, true);

        checkCircularLength();
    }


    /**
     * Checks if extending this contig would push sequences too far from mates in other contigs.
     *
     * @param contigToAdd the contig being merged
     * @param totalGapsA  how far this contig is extended to the left
     * @param totalGapsB  how far this contig is extended to the right
     * @return true if there is a collision
     */
    private boolean hasCollidingGaps(final AssemblyRun assemblyRun, FastDeNovoAssemblyContig contigToAdd, int totalGapsA, final int totalGapsB) {
        // Only one-sided extensions are checked; when both extensions are positive the result is
        // false without checking any read.
        if ((totalGapsB>0)&&(totalGapsA>0)) {
            return false;
        }
        int collisionCount=0;

        int allowed=0;

        for(int i=0;i<sequenceCount;i++) {

            AssemblySequence seq = sequences[i];
            final AssemblySequence seqMate  = seq.mate(assemblyRun);
              if ((seqMate!=null)&&(seqMate.contig!=this)&& (seqMate.contig!=contigToAdd)) {

                final int distanceTarget = Math.abs(seq.signedMateOffset());

                  // Example: a mate offset of 300, leftGapCount 100 and length 100 give 200, which
                  // is under 300; an extension of 450 then gives 650, above 600, which counts as a
                  // collision.
                  if ((totalGapsA>0)&&(seq.leftGapCount()+seq.length()<distanceTarget)) {
                      // we only permit a certain amount of overhang either size.

                      if ((seq.leftGapCount() + seq.length() + totalGapsA) > distanceTarget * 2) {
                          collisionCount++;
                      }
                  }

                  if ((totalGapsB>0)&&(seq.rightGapCount()+seq.length()<distanceTarget)) {
                      // we only permit a certain amount of overhang either size.

                      if ((seq.rightGapCount() + seq.length() + totalGapsB) > distanceTarget * 2) {
                          collisionCount++;
                      }
                  }
            }
            if ((seqMate!=null)&&(seqMate.contig==contigToAdd)) {
                allowed++;
            }
        }
       // A single colliding read is enough to fail.
       boolean failed = collisionCount>=1;
        if (failed)   {
            int xxx=0;
        }
        return failed;
    }

    /**
     * Does the cleanup for a merge.
     * Updates positions and min/maxes and the consensus.
     *
     * @param contigToAdd     the contig being merged in
     * @param newMinPos the new point where we're extending the left to
     * @throws DocumentOperationException
     */
    private void finalizeMerge(AssemblyRun run, FastDeNovoAssemblyContig contigToAdd, boolean isReversed, boolean dumpCons, int newMinPos, int newMaxPos)
            throws DocumentOperationException {


        // The old bounds are kept to find the overlap and the newly covered parts before the
        // bounds widen.
        int oldMinPos = this.minStart;
        int oldMaxPos = this.maxEnd;
         this.minStart = Math.min(this.minStart, newMinPos);
        this.maxEnd = Math.max(this.maxEnd, newMaxPos);


        // mergeBit1 is the overlap of the old and new ranges. Old 0..99 with new 150..199 gives
        // start 150 and end 99, so there is no overlap, and 100..149 is marked 'N' below.
        int mergeBit1Start = Math.max(oldMinPos, newMinPos);
        int mergeBit1End = Math.min(oldMaxPos, newMaxPos);

        ContigConsensusUpdater.prepare(this, run);

        // Left extension covers at most the partner's length, starting at newMinPos.
        if (newMinPos < oldMinPos) {
            // the new contig offsets us to the left, so we need to fill the new range
            ContigConsensusUpdater.extendConsensus(run, this, newMinPos, Math.min(contigToAdd.getLength(), oldMinPos - newMinPos), contigToAdd, isReversed, true);
        }

        if (newMaxPos > oldMaxPos) {
            // the new contig offsets us to the right, so we need to fill the new range
            int size = Math.min(contigToAdd.getLength(), newMaxPos - oldMaxPos);
            // Right extension covers at most the partner's length and ends at newMaxPos: old max
            // 99, new max 199 and a partner length of 80 give 80 positions from 120.
            int start = newMaxPos - size + 1;

            ContigConsensusUpdater.extendConsensus(run, this, start, size, contigToAdd, isReversed, false);
        }



        if (consensusBuilt) {
            int mergeStart;

            int mergeHistSize;
             // The merged stretch starts at the later minimum and is as long as the overlap,
             // capped by both lengths. Old 0..99 and new 50..149 give start 50 and size min(50,
             // 150) = 50.
             mergeStart = Math.max(oldMinPos, newMinPos);
            mergeHistSize = Math.min(oldMaxPos - newMinPos + 1, newMaxPos - oldMinPos + 1);
            final int currentSize = oldMaxPos - oldMinPos + 1;


            if (mergeHistSize>currentSize) mergeHistSize=currentSize;
            if (mergeHistSize>contigToAdd.getLength()) mergeHistSize=contigToAdd.getLength();

            int overlapPaddingOnLeft = Math.max(0,oldMinPos-newMinPos);

            // The partner's data is read from its maxEnd backwards when reversed, or from its
            // minStart forwards otherwise, skipping the part that extends left of the old range.
            int offsetOfOtherPositionStart = isReversed ? contigToAdd.maxEnd-overlapPaddingOnLeft : contigToAdd.minStart+overlapPaddingOnLeft;
            ContigConsensusUpdater.mergeConsensus(run, this, contigToAdd, offsetOfOtherPositionStart, mergeStart, mergeHistSize, isReversed);

            if (dumpCons) {
                ContigConsensusUpdater.reconcile(this,run);
            }
        }

        if (mergeBit1End < mergeBit1Start) {
            markUnknownRange(mergeBit1End + 1, mergeBit1Start);
        }

        // Extra step when either length option is active: if no counts exist yet, the overlap is
        // evaluated before updateFor runs.
        if ((maxLengthForConsensus > 0) || (minConsensusLength >= 0)) {

            if (!consensusBuilt) {
                if (mergeBit1End >= mergeBit1Start) {
                    timedEvaluate(run, mergeBit1Start, mergeBit1End, false, false, 1);
                }
            }
            ContigConsensusUpdater.updateFor(this, run, contigToAdd.index, true);


     }

        if (dumpCons) {
            AlignmentHelper.dumpState(this, "before eval", run);
        }
        // The overlap is evaluated with metrics; updateFor and checkDistances then run on the
        // merged contig.
        if (mergeBit1End >= mergeBit1Start) {
            timedEvaluate(run, mergeBit1Start, mergeBit1End, ContigMetrics.enabled, true, 1);

        }

        if (dumpCons) {
            AlignmentHelper.dumpState(this, "before check", run);
        }

        ContigConsensusUpdater.updateFor(this, run, contigToAdd.index, true);

        checkDistances(run);

        if (dumpCons) {
            ContigConsensusUpdater.reconcile(this,run);
        }

    }

    /**
     * place these positions in the consensus as unknown
     */
    private void markUnknownRange(int pt, int end) {
        // Half-open range pt..end-1 in contig coordinates; whichever count arrays exist are zeroed
        // along with the 'N'.
        for(int i=pt  ;i<end;i++) {

            int idx = i - consensusOffset;

            consensus[idx] = 'N';
            if (totalCounts!=null) totalCounts[idx]=0;
            if (aCounts!=null) {
                aCounts[idx]=0;
                cCounts[idx]=0;
                gCounts[idx]=0;
                tCounts[idx]=0;
                gapCounts[idx]=0;
            }
        }

    }

    private void checkDistances(AssemblyRun run)  {
        // Checks every pair with both reads in this contig; a tolerance of 0 skips the whole
        // check.
        if (distanceTolerance==0) return;
        for(int i=0;i<sequenceCount;i++) {
            final AssemblySequence s = sequences[i];
            if (s.mateIndex<0) continue;
            AssemblySequence s2 = run.sequences[s.mateIndex];
            if (s2.contig!=this) continue;
            int d = s.signedMateOffset();
            int d2 = s2.signedMateOffset();
            // Mates must store opposite signed offsets; anything else throws.
            if (d2!=-d) throw new IllegalStateException();

            int  distance;
            if (d>0) distance=  s2.endPosition() - s.startPosition();
            else                distance =  s.endPosition()-s2.startPosition();

            // The allowed error is the expected distance divided by distanceTolerance. With offset
            // 400 and tolerance 4, up to 100 is allowed, so a measured 550 (150 off) throws.
            int absDistance = Math.abs(d);
            int actualDistance = Math.abs(absDistance - distance);
            double factor = absDistance / distanceTolerance;
            if (actualDistance>factor)  {
                throw new IllegalStateException("distanceOff="+actualDistance+" but expected less than "+factor);
            }
        }

    }


    /**
     * Works out the gaps needed in both contigs to line up the two aligned sequences, and applies them.
     *
     * @param contigToAdd the contig being merged in
     * @param seqInConsensusStart the aligned sequence in this contig
     * @param seqInContigToAddAlreadyInContig the aligned sequence in contigToAdd
     * @param collectGaps extra gaps found when checking the regions, may be null
     * @param dump print debugging output
     * @param dryRun only check the gaps
     * @return true if the gaps can be (or have been) applied
     */
    private boolean applyAlignment(AssemblyRun run, FastDeNovoAssemblyContig contigToAdd, AssemblySequence seqInConsensusStart, AssemblySequence seqInContigToAddAlreadyInContig, GapPair collectGaps, boolean reverseContigToMergeIn, int relativePositionOfSequenceInContigToAddWithoutGaps,
                                   com.nordedex.geneious.common.a.a hitGapsForSequenceAlreadyInContig,
                                   com.nordedex.geneious.common.a.a hitGapsForSequenceInContigToAdd,
                                   boolean dump, boolean dryRun, int leftDeltaForSequenceAlreadyInContig,
                                   int rightDelta, int contigToAddLeftDelta, int contigToAddRightDelta)
            throws DocumentOperationException {

        // For a partner being reversed, its read's gap set is first passed through d with the
        // read's length.
        final com.nordedex.geneious.common.a.a leftDeltas = seqInConsensusStart.gaps;
        com.nordedex.geneious.common.a.a rightDeltas = seqInContigToAddAlreadyInContig.gaps;
        if (reverseContigToMergeIn) {
            rightDeltas = rightDeltas.d(seqInContigToAddAlreadyInContig.length());
        }

        final int maxContigAttempts = 3;

        if (dump) {
            com.nordedex.geneious.common.b.b.a("hitGapsForSequenceAlreadyInContig0=" + hitGapsForSequenceAlreadyInContig
                    + " hitGapsForSequenceInContigToAdd=" + hitGapsForSequenceInContigToAdd);
        }

        // exchange the existing gaps of each sequence into the hit gaps of the other
        for (int contigAttempt = 1; contigAttempt <= maxContigAttempts; contigAttempt++) {

            // Three exchange passes: the first two give contigAttempt as both arguments to b, the
            // last gives 3 and Integer.MAX_VALUE.
            int maxRemoved = contigAttempt == maxContigAttempts ? Integer.MAX_VALUE : contigAttempt;

            com.nordedex.geneious.common.a.a shiftedLeft = leftDeltas.b(contigAttempt, maxRemoved)
                    .a(hitGapsForSequenceAlreadyInContig)
                    .d(hitGapsForSequenceAlreadyInContig)
                    .e(-relativePositionOfSequenceInContigToAddWithoutGaps)
                    .c(1, seqInContigToAddAlreadyInContig.length() - 1 + hitGapsForSequenceInContigToAdd.c());
            com.nordedex.geneious.common.a.a pushBackLeft = shiftedLeft.e(relativePositionOfSequenceInContigToAddWithoutGaps).e(hitGapsForSequenceAlreadyInContig);
            // Each pass derives gaps to push into the partner read's hit gaps and gaps to push
            // back into this read's, then does the same from the partner side, so each read's hit
            // gaps take in the other read's existing gaps.
            com.nordedex.geneious.common.a.a gapsToPush = shiftedLeft.e(hitGapsForSequenceInContigToAdd);
            if (dump) {
                com.nordedex.geneious.common.b.b.a("gapsToPush1 " + contigAttempt + "=" + gapsToPush + " back=" + pushBackLeft);
            }
            com.nordedex.geneious.common.a.a hitGapsAlreadyInContig1 = hitGapsForSequenceAlreadyInContig.b(pushBackLeft);
            com.nordedex.geneious.common.a.a hitGapsInContigToAdd1 = hitGapsForSequenceInContigToAdd.b(gapsToPush);
            if (dump) {
                com.nordedex.geneious.common.b.b.a("hitGapsForSequenceAlreadyInContig1=" + hitGapsAlreadyInContig1
                        + " hitGapsForSequenceInContigToAdd=" + hitGapsInContigToAdd1);
            }
            com.nordedex.geneious.common.a.a shiftedRight = rightDeltas.b(contigAttempt, maxRemoved)
                    .a(hitGapsInContigToAdd1)
                    .d(hitGapsInContigToAdd1)
                    .e(relativePositionOfSequenceInContigToAddWithoutGaps)
                    .c(1, seqInConsensusStart.length() - 1 + hitGapsAlreadyInContig1.c());
            com.nordedex.geneious.common.a.a pushBackRight = shiftedRight.e(-relativePositionOfSequenceInContigToAddWithoutGaps).e(hitGapsInContigToAdd1);
            com.nordedex.geneious.common.a.a gapsToPush2 = shiftedRight.e(hitGapsAlreadyInContig1);
            if (dump) {
                com.nordedex.geneious.common.b.b.a("gapsToPush2 " + contigAttempt + "=" + gapsToPush2 + " back=" + pushBackRight);
            }
            hitGapsForSequenceInContigToAdd = hitGapsInContigToAdd1.b(pushBackRight);
            hitGapsForSequenceAlreadyInContig = hitGapsAlreadyInContig1.b(gapsToPush2);
            if (dump) {
                com.nordedex.geneious.common.b.b.a("hitGapsForSequenceAlreadyInContig2=" + hitGapsForSequenceAlreadyInContig
                        + " hitGapsForSequenceInContigToAdd=" + hitGapsForSequenceInContigToAdd);
            }
        }

        if (dump) {
            AlignmentHelper.dumpAlignment(run, seqInConsensusStart, seqInContigToAddAlreadyInContig, reverseContigToMergeIn,
                    relativePositionOfSequenceInContigToAddWithoutGaps, hitGapsForSequenceAlreadyInContig, hitGapsForSequenceInContigToAdd);
        }

        // Insertion sets for both contigs; the partner's uses prependSequence true, so reversal
        // and its own minStart are applied to it.
        com.nordedex.geneious.common.a.a newGapsForThisContig = computeGapsForSequence(seqInConsensusStart, hitGapsForSequenceAlreadyInContig, reverseContigToMergeIn, false,
                collectGaps != null ? collectGaps.leftGaps : com.nordedex.geneious.common.a.a.c, dump);
        com.nordedex.geneious.common.a.a newGapsForOtherContig = contigToAdd.computeGapsForSequence(seqInContigToAddAlreadyInContig, hitGapsForSequenceInContigToAdd, reverseContigToMergeIn, true,
                collectGaps != null ? collectGaps.rightGaps : com.nordedex.geneious.common.a.a.c, dump);

        // Circular contigs refuse gaps too close to their ends.
        if (overlapsEnds(newGapsForThisContig)) {
            return false;
        }

        // A dry run that collects gaps stops at this point; one without collection compares the
        // two consensuses with the new gaps in place.
        if (dryRun) {
            if (collectGaps != null) {
                return true;
            }
            return checkMergedConsensus(run, leftDeltaForSequenceAlreadyInContig, rightDelta, contigToAddLeftDelta, contigToAddRightDelta,
                    reverseContigToMergeIn, contigToAdd, newGapsForThisContig, newGapsForOtherContig);
        }

        // Before real gaps are applied, the consensus is built if the combined read count reaches
        // run.consensusStart.
        initConsensusAtLength(sequenceCount + contigToAdd.sequenceCount, run);
        Boolean insertLeftInThis = null;
        Boolean insertLeftInOther = null;
        // For a self-join the two ends widen in opposite directions: this side leftward when the
        // first read lies left of the second, and the other side the opposite way.
        if (contigToAdd == this) {
            insertLeftInThis = seqInConsensusStart.contigPosition < seqInContigToAddAlreadyInContig.contigPosition;
            insertLeftInOther = !insertLeftInThis;
        }
        applyGaps(run, seqInConsensusStart, newGapsForThisContig, insertLeftInThis);
        contigToAdd.applyGaps(run, seqInContigToAddAlreadyInContig, newGapsForOtherContig, insertLeftInOther);
        return true;
    }

    /**
     * Compares the consensus of this contig and of contigToAdd over the aligned region, with the new gaps applied.
     *
     * @return true if the number of mismatches is within budget
     */
    private boolean checkMergedConsensus(AssemblyRun run, int startInThis, int endInThis, int startInContigToAdd, int endInContigToAdd, boolean reverseContigToAdd,
                                         FastDeNovoAssemblyContig contigToAdd, com.nordedex.geneious.common.a.a newGapsForThisContig,
                                         com.nordedex.geneious.common.a.a newGapsForOtherContig) {
        // Walks the aligned columns of both contigs with the new gaps applied; both sides must
        // give the same column count, which the assert checks.
        int positionToCheckFromInContigToAdd = startInContigToAdd;
        int positionToCheckFromInThisContig = startInThis;
        int maxToCheckInContigToAdd = endInContigToAdd - startInContigToAdd + 1;
        int maxToCheckInThisContig = endInThis - startInThis + 1;
        boolean dump = false;
        if (dump) {
            com.nordedex.geneious.common.b.b.a("maxToCheckInContigToAdd=" + maxToCheckInContigToAdd
                    + " newGapsForOtherContig.getTotalLengthOfGaps()=" + newGapsForOtherContig.c() + " gaps=" + newGapsForOtherContig);
            com.nordedex.geneious.common.b.b.a("maxToCheckInThisContig=" + maxToCheckInThisContig
                    + " newGapsForThisContig.getTotalLengthOfGaps()=" + newGapsForThisContig.c() + " gaps=" + newGapsForThisContig);
            com.nordedex.geneious.common.b.b.a("newGapsForOtherContig=" + newGapsForOtherContig);
            com.nordedex.geneious.common.b.b.a("newGapsForThisContig =" + newGapsForThisContig);
            com.nordedex.geneious.common.b.b.a("positionToCheckFromInThisContig =" + positionToCheckFromInThisContig);
            com.nordedex.geneious.common.b.b.a("positionToCheckFromInContigToAdd =" + positionToCheckFromInContigToAdd);
            com.nordedex.geneious.common.b.b.a("reverseContigToAdd =" + reverseContigToAdd);
            com.nordedex.geneious.common.b.b.a("this  minConsensusPosition=" + consensusOffset + " minLeftHandPosition=" + minStart);
            com.nordedex.geneious.common.b.b.a("toAdd minConsensusPosition=" + contigToAdd.consensusOffset + " minLeftHandPosition="
                    + contigToAdd.minStart);
        }
        int totalToCheck = maxToCheckInContigToAdd + newGapsForOtherContig.c();
        assert totalToCheck == maxToCheckInThisContig + newGapsForThisContig.c();
        int mismatchScore = 0;
        int gapScore = 0;
        int maxGaps = run.gapBudget(totalToCheck);
        int maxFailures = run.mismatchBudget(totalToCheck);
        // The partner's gaps are moved to coordinates counted from its minStart, which otherIndex
        // adds back.
        com.nordedex.geneious.common.a.a otherGaps = newGapsForOtherContig.e(-contigToAdd.minStart);
        for (int i = 0; i < totalToCheck; i++) {
            int thisPosition = positionToCheckFromInThisContig + i;
            int otherPosition = positionToCheckFromInContigToAdd + i;
            if (reverseContigToAdd) {
                // For a reversed partner the column is mirrored across its length plus inserted
                // gaps, and its base is complemented before comparing.
                otherPosition = otherGaps.c() + contigToAdd.getLength() - 1 - otherPosition;
            }
            int p1 = newGapsForThisContig.b(thisPosition);
            int thisIndex = p1 - consensusOffset;
            char c1 = newGapsForThisContig.c(thisPosition) ? '-' : (char) consensus[thisIndex];
            int thisQuality = totalCounts[thisIndex];
            int p2 = otherGaps.b(otherPosition);
            int otherIndex = p2 + contigToAdd.minStart - contigToAdd.consensusOffset;
            char c2 = otherGaps.c(otherPosition) ? '-' : (char) contigToAdd.consensus[otherIndex];
            int otherQuality = contigToAdd.totalCounts[otherIndex];
            boolean gapBoost = false;
            if (run.gapAware) {
                if (c1 == '-' && c2 != '-') {
                    gapBoost = contigToAdd.scoreBaseNeighborhood(otherIndex) >= 2;
                }
                if (c2 == '-' && c1 != '-') {
                    gapBoost = scoreBaseNeighborhood(thisIndex) >= 2;
                }
            }
            if (reverseContigToAdd) {
                c2 = (char) AlignmentHelper.complement[c2];
            }
            if (c1 != c2) {
                // A side showing 'N' has its weight halved, which can only lower the penalty,
                // since qualityPenalty grows with the weaker weight.
                if (c1 == 'N') {
                    thisQuality /= 2;
                }
                if (c2 == 'N') {
                    otherQuality /= 2;
                }
                int penalty = gapBoost ? 1 : qualityPenalty(run, thisQuality, otherQuality);
                if (dump) {
                    com.nordedex.geneious.common.b.b.a("p1=" + p1 + " c=" + c1 + " from " + thisPosition + " quality=" + thisQuality);
                    com.nordedex.geneious.common.b.b.a("p2=" + p2 + " c=" + c2 + " from " + otherPosition + " quality=" + otherQuality);
                }
                mismatchScore += penalty;
                // Mismatches involving a gap add to gapScore as well; the check fails as soon as
                // either running score passes its bound.
                if (c1 == '-' || c2 == '-') {
                    gapScore += penalty;
                }
                if (mismatchScore > maxGaps || gapScore > maxFailures) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @return 1 plus the number of neighbouring consensus bases (ignoring gaps, at most 2 each side) equal to the base at this index
     */
    private int scoreBaseNeighborhood(int index) {
        // Ranges from 1 to 5, since countRun stops after 2 per side. Example: consensus "AA-AC" at
        // index 1 gives 1 + 1 from the left + 1 from the right (the '-' is skipped and C stops the
        // run) = 3.
        return 1 + countConsensusRun(consensus[index], index - 1, -1) + countConsensusRun(consensus[index], index + 1, 1);
    }

    private int scoreSequenceNeighborhood(byte[] bytes, int min, int max, int index) {
        return 1 + countRun(bytes, min, max, bytes[index], index - 1, -1) + countRun(bytes, min, max, bytes[index], index + 1, 1);
    }

    private int countConsensusRun(byte base, int from, int step) {
        // Limits the walk to indices covering minStart..maxEnd, so positions outside the contig
        // never extend a run.
        int min = minStart - consensusOffset;
        int max = min + getLength() - 1;
        return countRun(consensus, min, max, base, from, step);
    }

    /**
     * Counts up to 2 bases equal to base, starting at from and moving by step, skipping gaps
     */
    private int countRun(byte[] bytes, int min, int max, byte base, int from, int step) {
        int count = 0;
        // Gaps are skipped without counting, the first different base ends the run, and the walk
        // also stops at either bound.
        while (from >= min && from <= max) {
            byte b = bytes[from];
            from += step;
            if (b == '-') {
                continue;
            }
            if (b != base) {
                break;
            }
            if (++count >= 2) {
                return count;
            }
        }
        return count;
    }


    /**
     * Compute the gaps that would be applied to this contig for the given hit gaps of one of its sequences.
     *
     * @param seq                sequence in this contig to compute gaps for
     * @param hitGaps            What the gaps would be in the hit
     * @param sequenceInContigIsReversed  whether the gaps need to be reversed
     * @param prependSequence    if true, the gaps are reversed (if needed) and moved to this contig's start position
     * @param extraGaps          extra gaps to add
     * @return Gap array to apply to this contig
     */
    private com.nordedex.geneious.common.a.a computeGapsForSequence(AssemblySequence seq, com.nordedex.geneious.common.a.a hitGaps, boolean sequenceInContigIsReversed, boolean prependSequence, com.nordedex.geneious.common.a.a extraGaps, boolean dump) {
        // For the contig being merged in, a reversed read has its hit gaps passed through d with
        // its length and the extra gaps through d with the contig span maxEnd - minStart + 1,
        // before the extra gaps are moved to minStart.
        if (prependSequence) {
            if (sequenceInContigIsReversed) {
                hitGaps = hitGaps.d(seq.length());
                extraGaps = extraGaps.d(maxEnd - minStart + 1);
            }

            // translate to new position
            extraGaps = extraGaps.e(minStart);
        }

        final com.nordedex.geneious.common.a.a paddedNewGapsForContig = hitGaps
                .a(seq.gaps)
                .d(seq.gaps)
                .e(seq.contigPosition)
                .b(extraGaps);

        if (dump) {
            com.nordedex.geneious.common.b.b.a("hitGaps=" + hitGaps);
            com.nordedex.geneious.common.b.b.a("sequenceAlreadyInContig.gapsInContig=" + seq.gaps);
            com.nordedex.geneious.common.b.b.a("sequenceAlreadyInContig.positionInContig=" + seq.contigPosition);
            com.nordedex.geneious.common.b.b.a("extraGaps=" + extraGaps);
            com.nordedex.geneious.common.b.b.a("paddedNewGapsForThisContig=" + paddedNewGapsForContig);
        }
        return paddedNewGapsForContig;


    }

    public int getSequenceCount() {
           return sequenceCount;
    }

    /**
     * Evaluates the whole contig and stops counting changes.
     */
    public void finalizeConsensus(AssemblyRun run, int phase) throws DocumentOperationException {
        // Counting of additions stops for good here, and the whole contig is evaluated with
        // metrics.
        changeCounter = -1;
        timedEvaluate(run, minStart, maxEnd, true, true, phase);
    }

    public void timedEvaluate(AssemblyRun run, int from, int to, boolean collectMetrics, boolean fullEvaluation, int phase) throws DocumentOperationException {
        // Wall-clock milliseconds spent in ContigMetrics.evaluate accumulate in
        // run.stats.evaluationTimeMillis.
        long startTime = System.currentTimeMillis();
        ContigMetrics.evaluate(this, run, from, to, collectMetrics, fullEvaluation, phase);
        long elapsed = System.currentTimeMillis() - startTime;
        run.stats.evaluationTimeMillis += elapsed;
    }

    public int getLength() {
        // Inclusive span: minStart 100 and maxEnd 599 give 500.
        return maxEnd - minStart + 1;
    }

    int getStartIndex() {
        // Index of minStart within the consensus and count arrays.
        return minStart - consensusOffset;
    }

    /**
     * Try to circularize this contig
     *
     * @param first                 sequence aligned at one end
     * @param second                sequence aligned at the other end
     * @param identityResult        the alignment of the two sequences
     * @param denySequencesSpanning only check whether the circularization is possible
     * @return true if circularized (or possible)
     * @throws DocumentOperationException
     */
    public boolean tryCircularize(AssemblyRun run, AssemblySequence first, AssemblySequence second, ContigBlastResult identityResult, boolean denySequencesSpanning) throws DocumentOperationException {
        // Circularizing a contig that is already circular is an illegal call.
        if (isCircular()) throw new IllegalStateException("already circular");

        // The two reads must not overlap: first at 0..99 and second at 900..999 pass, while 0..99
        // and 50..149 are refused.
        boolean ok = first.startPosition() > second.endPosition() || second.startPosition() > first.endPosition();

        if (!ok) return false;

        // A dry self-merge checks feasibility first; the real merge runs only when
        // denySequencesSpanning is false, after the consensus is built and the contig registered.
        if (!tryMergeAlignment(run, this, first, second, true, true, identityResult))
            return false;

        if (denySequencesSpanning) return true;

        initConsensus(run);

        FastDeNovoAssembly.registerContig(run, this);

        return tryMergeAlignment(run, this, first, second, true, false, identityResult);

    }


    public char getConsensusBase(int posInContig) {
        // posInContig is an absolute contig position, mapped into the consensus array through
        // consensusOffset.
        return (char) consensus[posInContig - consensusOffset];
    }

}
