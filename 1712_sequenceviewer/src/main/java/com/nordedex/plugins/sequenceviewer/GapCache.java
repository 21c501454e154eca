package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.debug.DebugLog;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.sequenceviewer.graphics.RunnableQueue;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.virion.jam.util.SimpleListener;

/**
 * Caches gap positions of one sequence so viewer code can skip long gapped or ungapped runs
 * without scanning every character. Gap counts per block and gap information are built on the
 * background queue, and waiting listeners are notified on the event thread once either is ready.
 */
class GapCache {
    /**
     * Running gap totals at block boundaries: entry k holds the number of gaps in the first
     * k*BLOCK_SIZE characters, so entry 0 is 0. The gaps in block k are entry k+1 minus entry k,
     * and a block is all gaps when that difference equals BLOCK_SIZE.
     */
    private int[] blockGapCounts;
    private static final int BLOCK_SIZE = 100;
    private final int scanLimit;
    CharSequence sequence;
    private Supplier<Boolean> enabledSupplier;

    /**
     * Written by the background task and polled by cancelCalculations, so it must be volatile.
     */
    private volatile boolean countingGaps;
    /**
     * Only set on the event thread, and only when the count finished without cancellation for the
     * current revision.
     */
    private boolean gapCountsReady = false;
    volatile boolean gapInfoCalculating = false;
    volatile boolean cancelled = false;

    /**
     * Incremented by invalidate and cancelCalculations so that a count started before the change
     * never marks its results ready.
     */
    private int revision = 0;
    private List<SimpleListener> listeners = null;
    private RunnableQueue backgroundRunner;
    SequenceGapInformation gapInformation;
    /**
     * Used by getGappedIndexCached; MIN_VALUE means nothing is cached.
     */
    private int lastQueriedIndex = Integer.MIN_VALUE;
    private int lastQueriedResult = Integer.MIN_VALUE;
    private int cachedEndResult = Integer.MIN_VALUE;

    public GapCache(RunnableQueue backgroundRunner, boolean remote, CharSequence sequence, Supplier<Boolean> hasUngappedIndices, SequenceGapInformation gapInformation, double zoomFactor) {
        if (sequence == null) throw new NullPointerException();
        this.backgroundRunner = backgroundRunner;
        // When remote, a zoom factor of 1000 or more sets the limit to -1, so the final scans give
        // up after their first gap step.
        if (remote)
            this.scanLimit = zoomFactor < 1000 ? 100 : -1;
        else
            this.scanLimit = 50000;
        this.sequence = sequence;
        this.enabledSupplier = hasUngappedIndices;
        this.gapInformation = gapInformation;
    }

    public void setSequence(CharSequence sequence) {
        this.sequence = sequence;
        gapInformation = null;
        assert enabledSupplier != null;
    }

    public void clearGapInformation() {
        this.gapInformation = null;
    }

    public void setEnabledSupplier(Supplier<Boolean> enabledSupplier) {
        this.enabledSupplier = enabledSupplier;
    }

    /**
     * Find the first ungapped position from the end
     * @return Return the end residue position, count from 0, i.e. 8 for "ACGTACGT--", 0 if there are no residues, or -1 if the scan limit was reached
     */
    public int findLastResidueEnd(SimpleListener listener) {
        // This sequence type already knows its trailing gap start, so no scan or block counts are
        // needed.
        if (sequence instanceof SequenceCharSequence) {
            SequenceCharSequence seq = (SequenceCharSequence) sequence;
            return seq.isAllGaps() ? 0 : seq.getTrailingGapsStartIndex();
        }
        int gaps = 0;
        int index = sequence.length()-1;
        // Example: length 250 gives index 249, block 2 and blockStart 200. The first loop checks
        // 249 down to 200, which leaves index at 199, the last position of block 1.
        int blockIndex = index / BLOCK_SIZE;
        int blockStart = blockIndex*BLOCK_SIZE;
        // First try to scan while current position is not aligned to a block
        while(index>=0 && index >= blockStart) {
            if(sequence.charAt(index) != '-') return index+1;
            index--;
            gaps++;
        }
        // loop while we can skip whole blocks that consist only of gaps
        while(index>=0) {
            // Without counts, start them in the background and fall through to the limited
            // character scan below. The listener is told when a retry may skip further.
            if(!gapCountsReady) {
                addListener(listener);
                startGapCountCalculation();
                break;
            }

            assert index % BLOCK_SIZE == BLOCK_SIZE -1;
            // The block is all gaps when its running total rises by exactly BLOCK_SIZE. This needs
            // blockIndex >= 1. After the first loop, index >= 0 means blockIndex is at least 1,
            // because blockIndex was decremented past block 0's partial part.
            if(blockGapCounts[blockIndex] == blockGapCounts[blockIndex -1]+ BLOCK_SIZE) {
                index -= BLOCK_SIZE;
                blockIndex--;
            }
            else break;
        }

        while(index>=0){
            if(sequence.charAt(index) != '-') return index+1;
            index--;
            // The gap counter carries over from the first loop, so the limit covers both loops.
            // Positions skipped as whole blocks do not count toward it.
            if(gaps++ > scanLimit) return -1; // give up once the scan limit is reached
        }
        return 0;
    }

    /**
     * Optimized find for the next ungapped character, i.e. will scan forward until is finds an ungapped character.
     * The number of positions scanned is limited to {@link #scanLimit}, after which this method gives up and returns -1.
     * @param index  Start position to look from, inclusive. If character at this position is ungapped, index is returned
     * @param listener Called when calculation is complete (only if the calculation has to be done in background)
     * @return A position from current up to the length of sequence, or -1 if scanLimit is reached
     */
    public int findNextResidue(int index, SimpleListener listener) {
        return scanForward(index, listener, false);
    }

    /**
     * Optimized find for the next gapped character,
     * will scan forwards until it finds an gapped character, or reaches the limit.
     * The number of positions scanned is limited to {@link #scanLimit} , after which -1 is returned.
     * @param index Start position to look from, inclusive
     * @param listener Called when calculation is complete (only if the calculation has to be done in background)
     * @return A position between current and length of sequence, or -1 if scanLimit is reached
     */
    public int findNextGap(int index, SimpleListener listener) {
        return scanForward(index, listener, true);
    }

    /**
     * Optimized find for the next gapped or ungapped character
     * @param index Start position to look from, inclusive
     * @param listener Called when calculation is complete (only if the calculation has to be done in background)
     * @param lookForGap If true, will search for a gap, if false will search for residue
     * @return A position between index and length of sequence,  or -1 if scanLimit steps were made
     */
    private int scanForward(int index, SimpleListener listener, boolean lookForGap) {
        int length = sequence.length();
        int gaps = 0;
        // Rounds up to the next block boundary. Example: index 130 gives block 2 and blockEnd 200.
        // An already aligned index such as 200 scans nothing here.
        int blockIndex = (index+BLOCK_SIZE-1)/BLOCK_SIZE;
        int blockEnd = blockIndex*BLOCK_SIZE;
        // First try to scan while current position is not aligned to a block
        while(index<length && index < blockEnd) {
            if(lookForGap ? sequence.charAt(index) == '-' : sequence.charAt(index) != '-') return index;
            index++;
            gaps++;
        }
        // skip whole blocks that cannot contain what we are looking for
        while(index+ BLOCK_SIZE <length){
            if(!gapCountsReady) {
                addListener(listener);
                startGapCountCalculation();
                break;
            }
            // A gap search can skip a block with no gaps, and a residue search can skip a block
            // that is all gaps.
            if(lookForGap ? blockGapCounts[blockIndex] == blockGapCounts[blockIndex+1] : blockGapCounts[blockIndex] + BLOCK_SIZE == blockGapCounts[blockIndex+1]) {
                blockIndex++;
                index += BLOCK_SIZE;
            }
            else break;
        }

        while(index<length){
            if(lookForGap ? sequence.charAt(index) == '-' : sequence.charAt(index) != '-') return index;
            index++;
            if(gaps++ > scanLimit) return -1; // give up once the scan limit is reached
        }
        // Reaching the end without a match returns the length, not -1.
        return length;
    }

    /**
     * @param gappedIndex The gapped index to get the ungapped index of.  If it is at a gap, the result of {@link SequenceGapInformation#getUngappedIndexOfThisOrNextResidue(int)} is returned.
     * @param synchronous If true, missing gap information is calculated immediately, otherwise it is calculated in the background
     * @param listener Notified when a background calculation is complete
     * @return the ungapped index, or {@link Integer#MIN_VALUE} if the gap information is not available yet
     */
    public int getUngappedIndexOrNext(int gappedIndex, boolean synchronous, SimpleListener listener) {
        ensureGapInformation(synchronous, listener);
        return gapInformation != null ? gapInformation.getUngappedIndexOfThisOrNextResidue(gappedIndex) : Integer.MIN_VALUE;
    }

    /**
     * @param gappedIndex The gapped index to get the ungapped index of.  If it is at a gap, the result of {@link SequenceGapInformation#getUngappedIndexOfThisOrPreviousResidue(int)} is returned.
     * @param synchronous If true, missing gap information is calculated immediately, otherwise it is calculated in the background
     * @param listener Notified when a background calculation is complete
     * @return the ungapped index, or {@link Integer#MIN_VALUE} if the gap information is not available yet
     */
    public int getUngappedIndexOrPrevious(int gappedIndex, boolean synchronous, SimpleListener listener) {
        ensureGapInformation(synchronous, listener);
        return gapInformation != null ? gapInformation.getUngappedIndexOfThisOrPreviousResidue(gappedIndex) : Integer.MIN_VALUE;
    }

    /**
     * Asynchronous requests leave gapInformation null until the background task sets it, so
     * callers must accept MIN_VALUE meanwhile.
     */
    private void ensureGapInformation(boolean synchronous, SimpleListener listener) {
        if(gapInformation == null) {
            if(synchronous) gapInformation = new SequenceGapInformation(sequence);
            else {
                startGapInfoCalculation();
                addListener(listener);
            }
        }
    }

    /**
     * @param synchronous If true, missing gap information is calculated immediately, otherwise it is calculated in the background and {@link Integer#MIN_VALUE} is returned until it is available
     */
    public int getGappedIndex(int ungappedIndex, boolean synchronous, SimpleListener listener) {
        ensureGapInformation(synchronous, listener);
        return gapInformation != null ? gapInformation.getGappedIndex(ungappedIndex) : Integer.MIN_VALUE;
    }

    /**
     * Returns the number of gaps before the index. The incremental path adds one when the previous
     * position was a gap. Only positions within the sequence qualify, because charAt needs a valid
     * index.
     */
    public int getGappedIndexCached(int index, boolean synchronous, SimpleListener listener) {
        boolean useCache = listener != null; // results are only cached when a listener is given
        if(useCache) {
            // Fast paths for the end of the sequence, a repeated index and the index following the last one
            if (index == sequence.length() && cachedEndResult != Integer.MIN_VALUE) return cachedEndResult;
            else if (index == lastQueriedIndex && lastQueriedIndex != Integer.MIN_VALUE) return lastQueriedResult;
            else if (index == lastQueriedIndex + 1 && lastQueriedIndex != Integer.MIN_VALUE && lastQueriedIndex >= 0 && lastQueriedIndex < sequence.length()) {
                if (sequence.charAt(lastQueriedIndex) == '-')
                    lastQueriedResult++;
                lastQueriedIndex++;
                return lastQueriedResult;
            }
        }

        // No optimized case, so calculate
        int result = computeGappedIndex(index, synchronous, listener);
        // A -1 ("not known yet") is never cached, so a later call recomputes once background data
        // exists.
        if (useCache && result >= 0) {
            if (index == sequence.length()) { // the end is cached separately
                cachedEndResult = result;
            }
            else {
                lastQueriedIndex = index;
                lastQueriedResult = result;
            }
        }
        return result;
    }

    /**
     * Uses cached whole multiples of {@link #blockGapCounts}, or the gap information if it is available.
     * @param index Position to count the preceding gaps of
     * @param synchronous If true, missing gap information is calculated immediately
     * @param listener The listener to notify
     * @return -1 if the answer can not be returned, or the answer otherwise.
     */
    private int computeGappedIndex(int index, boolean synchronous, SimpleListener listener) {
        int gaps = 0;
        int gappedIndex = 0;
        int length = sequence.length();
        if (enabledSupplier.get()) {
            // Indices past the end, which occur only when enabled, wrap by whole sequence lengths,
            // each adding the sequence's total gap count. Example: length 10 with 3 gaps and index
            // 25 adds 3 twice, leaving index 5.
            while (index > length) {  // jump whole sequence lengths, adding the number of gaps we jumped across
                int newGaps;
                if (gapInformation != null) {
                    newGaps = gapInformation.getGappedSequenceLength() - gapInformation.getUngappedSequenceLength();
                } else {
                    // Recursive call for the whole-length gap count. Its -1 aborts the whole
                    // computation.
                    newGaps = getGappedIndexCached(length, synchronous, listener);
                }
                if (newGaps == -1) return -1;
                gaps += newGaps;
                index -= length;
            }
        }
        else {
            if(index > length) index = length;
        }
        if (synchronous && gapInformation == null) gapInformation = new SequenceGapInformation(sequence);
        if(gapInformation != null) {
            if(index < gapInformation.getLeadingGapsLength()) {
                return index;
            }
            else if(index >= gapInformation.getTrailingGapsStartIndex()) {
                // Inside the trailing gaps every position past the last residue is a gap, so they
                // are added to the gaps up to the last residue.
                return gapInformation.getTrailingGapsStartIndex() - 1 - gapInformation.getUngappedIndexOfThisOrPreviousResidue(gapInformation.getTrailingGapsStartIndex() - 1) + (index - gapInformation.getTrailingGapsStartIndex());
            }
            else {
                // Gapped position minus residue count gives the gaps. The adjustment on a gap
                // position keeps the count to gaps strictly before the index.
                int ungappedIndex =  index - gapInformation.getUngappedIndexOfThisOrPreviousResidue(index);
                if (sequence.charAt(index) == '-') ungappedIndex--;
                return ungappedIndex;
            }
        }
        // Starts from the last block boundary at or below the index. Example: index 250 gives
        // block 1, so the total at entry 2 covers positions 0 to 199 and the loop counts 200 to
        // 249.
        int blockIndex = index / BLOCK_SIZE -1;
        boolean useCachedGapInformation = gapCountsReady;
        if (blockIndex < 0 && useCachedGapInformation) {
            // Index lies in the first block, nothing to skip
        } else if (!useCachedGapInformation) {
            // Short prefixes are counted directly while counts are built. Longer ones return -1
            // and the listener is told to retry.
            if(index > scanLimit) {
                addListener(listener);
            }
            startGapCountCalculation();
            if (index > scanLimit) {
                return -1;
            }
        }
        else {
            gaps += blockGapCounts[blockIndex + 1];
            gappedIndex = (blockIndex + 1) * BLOCK_SIZE;
        }

        while(gappedIndex<index) {
            if(sequence.charAt(gappedIndex) == '-') gaps++;
            gappedIndex++;
        }
        return gaps;
    }

    /**
     *
     * @param start Include from
     * @param end Include to
     * @param listener Add listener to to be notified when counting is done (only if it was therefore in the background). May be null
     * @return (Some or) all gaps if there are gaps, no gaps if all residues, or unknown if the gaps have not been counted yet and the substring is larger than 2*BLOCK_SIZE (smaller ones are counted immediately)
     */
    public SequenceViewerResidues.Gaps getGapStatus(int start, int end, SimpleListener listener) {
        if(end < start) throw new IllegalArgumentException(start + " > " + end);
        boolean gapped = false;
        boolean notGapped = false;

        // This sequence type reports its leading and trailing gap runs, so those ends are settled
        // without scanning.
        boolean partialGapSequence = sequence instanceof SequenceCharSequence;
        if(partialGapSequence) {
            SequenceCharSequence seq = (SequenceCharSequence) sequence;
            if(start < seq.getLeadingGapsLength()) {
                gapped = true;
                start = seq.getLeadingGapsLength();
            }
            if(end >= seq.getTrailingGapsStartIndex()) {
                gapped = true;
                end = seq.getTrailingGapsStartIndex() - 1;
            }

            // we might have end < start now
            if(end < start) { // everything is gapped
                return SequenceViewerResidues.Gaps.ALL;
            }
        }

        int start2 = -1;
        int end2 = -1;
        if(gapCountsReady) {
            int blockStart = start/BLOCK_SIZE;
            int blockEnd = end/BLOCK_SIZE + 1;
            // Only use the enclosing-block totals when every block they span has been counted.
            // They give exact answers only when the total is 0 or full.
            if(blockEnd<= sequence.length()/BLOCK_SIZE) {
                int gapsContained = blockGapCounts[blockEnd] - blockGapCounts[blockStart];
                if(gapsContained == 0) return gapped ? SequenceViewerResidues.Gaps.SOME : SequenceViewerResidues.Gaps.NONE; // includes truncated substring with no blocks, e.g. 15-18
                if(gapsContained == BLOCK_SIZE*(blockEnd-blockStart)) return SequenceViewerResidues.Gaps.ALL; // E.g. 25-181 is entirely gapped
            }

            // Fully contained blocks: start rounded up and end+1 rounded down. Example: 25 to 181
            // gives blocks 1 to 1, so nothing is contained, while 25 to 299 gives blocks 1 to 3.
            int blockStart2 = (start + BLOCK_SIZE-1)/BLOCK_SIZE;
            int blockEnd2 = (end+1)/BLOCK_SIZE;
            if(blockEnd2 > blockStart2) { // We have complete blocks in interval. Check if all gapped / ungapped. Rest will be checked manually
                int gapsContained = blockGapCounts[blockEnd2] - blockGapCounts[blockStart2];
                if(gapsContained == 0) notGapped = true;
                else if(gapsContained != BLOCK_SIZE*(blockEnd2-blockStart2)) return SequenceViewerResidues.Gaps.SOME;
                else gapped = true; // i.e. gaps == length of interval
                start2 = blockStart2*BLOCK_SIZE;
                end2 = blockEnd2*BLOCK_SIZE;
            }
            if(gapped && notGapped) return SequenceViewerResidues.Gaps.SOME;
        }
        else if(listener != null && (!partialGapSequence || end-start>2*BLOCK_SIZE)) {
            // count in the background unless the interval is small enough to check here
            addListener(listener);
            startGapCountCalculation();
            return SequenceViewerResidues.Gaps.UNKNOWN;
        }

        // Some block information, check the rest manually
        for(int i = start; i<=end; i++) {
            // Skips the contained blocks already classified, then continues at the first position
            // after them.
            if(i == start2) { // we must jump over this interval
                i = end2;
                if (i > end) break;
            }
            if(sequence.charAt(i) == '-') {
                if(notGapped) return SequenceViewerResidues.Gaps.SOME;
                gapped = true;
            }
            else {
                if(gapped) return SequenceViewerResidues.Gaps.SOME;
                notGapped = true;
            }
        }

        if(gapped) {
            return SequenceViewerResidues.Gaps.ALL;
        }
        assert notGapped;
        return SequenceViewerResidues.Gaps.NONE;
    }

    private void addListener(SimpleListener listener) {
        if(listener == null) return;
        // Duplicates are ignored so one listener is notified once per completion.
        if(listeners == null) listeners = new ArrayList<SimpleListener>(1); // usually holds a single listener
        if(!listeners.contains(listener)) listeners.add(listener);
    }

    /**
     * Call when we should recompute everything that is asynchronous
     */
    public void invalidate() {
        revision++;
        lastQueriedIndex = Integer.MIN_VALUE;
        cachedEndResult = Integer.MIN_VALUE;
        // Only signals background work; cancelled stays set, and new calculations are refused
        // until cancelCalculations clears it.
        if(countingGaps || gapInfoCalculating) cancelled = true;
    }

    public boolean isCountingGaps() {
        return countingGaps;
    }

    /**
     * Waits for running background calculations to finish and discards the block gap counts.
     */
    public void cancelCalculations() {
        revision++;
        lastQueriedIndex = Integer.MIN_VALUE;
        cachedEndResult = Integer.MIN_VALUE;
        if(countingGaps) {
            long start = DebugLog.startTiming();
            while(countingGaps) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ignored) {
                }
            }
            DebugLog.warnIfSlow(start, 100, "Should be quick to abort calculation since this is locking up the swing thread");
        }

        if(gapInfoCalculating) {
            long start = DebugLog.startTiming();
            while(gapInfoCalculating) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ignored) {
                }
            }
            DebugLog.warnIfSlow(start, 100, "Should be quick to abort calculatingSequenceGapInformation since this is locking up the swing thread");
        }
        // Counts are marked not ready even if none were running, so later queries start a fresh
        // count.
        gapCountsReady = false;
        cancelled = false;
    }

    /**
     * Calculates the gap information in the background and notifies listeners when finished
     */
    private void startGapInfoCalculation() {
        // Refuses new work while cancelled, until cancelCalculations clears the flag.
        if(gapInfoCalculating || cancelled) return;

        gapInfoCalculating = true;
        backgroundRunner.enqueue(new Runnable() {
            public void run() {
                try {
                    // The progress listener reports cancellation from this cache, which stops the
                    // calculation with a Canceled exception that is ignored here.
                    gapInformation = new SequenceGapInformation(sequence, new GapProgressListener(GapCache.this));
                }
                catch (DocumentOperationException.Canceled ignored) {}
                gapInfoCalculating = false;
                if(!cancelled) notifyListeners();
            }
        });
    }

    /**
     * Counts the gaps per block in the background and notifies listeners when finished
     */
    private void startGapCountCalculation() {
        if(countingGaps || cancelled) return;

        countingGaps = true;
        final int startRevision = revision;

        Runnable task = new Runnable() {
            public void run() {
                // One entry per whole block plus entry 0. The array is reused when large enough,
                // and otherwise reallocated with BLOCK_SIZE spare entries.
                int blockCount = sequence.length() / BLOCK_SIZE + 1;
                if(blockGapCounts == null) {
                    blockGapCounts = new int[blockCount + BLOCK_SIZE];
                }
                else if(blockGapCounts.length < blockCount) {
                    blockGapCounts = new int[blockCount + BLOCK_SIZE];
                }
                int gaps = 0;
                blockGapCounts[0] = 0;
                // The loop variable is a character offset stepping by BLOCK_SIZE. A trailing
                // partial block gets no entry, and cancellation leaves later entries stale.
                for(int blockIndex = 0; !cancelled && blockIndex <= sequence.length()-BLOCK_SIZE; blockIndex+= BLOCK_SIZE) {
                    if(sequence instanceof SequenceCharSequence) {
                        gaps += ((SequenceCharSequence)sequence).countGaps(blockIndex,blockIndex+BLOCK_SIZE);
                    }
                    else {
                        for(int subIndex = 0; subIndex < BLOCK_SIZE && !cancelled; subIndex++) {
                            if(sequence.charAt(blockIndex+subIndex) == '-') gaps++;
                        }
                    }
                    blockGapCounts[blockIndex/BLOCK_SIZE + 1] = gaps;
                }
                // Readiness is set on the event thread and only if the revision is unchanged. This
                // keeps a count for a replaced sequence from being used.
                Utils.runOnEventThread(new Runnable() {
                    public void run() {
                        if(!cancelled && startRevision == revision) {
                            gapCountsReady = true;
                        }
                    }
                });
                countingGaps = false;
                if(!cancelled) notifyListeners();
            }
        };

        backgroundRunner.enqueue(task);
    }

    /**
     * Notify listeners we are finished
     */
    final void notifyListeners() {
        Utils.runOnEventThread(new Runnable() {
            public void run() {
                if(listeners == null) return;
                // The list is copied and cleared before calling, so listeners registered during
                // notification wait for the next completion.
                List<SimpleListener> toNotify = new ArrayList<SimpleListener>(listeners);
                listeners = null;
                for (SimpleListener listener : toNotify) {
                    listener.objectChanged();
                }
            }
        });
    }
}
