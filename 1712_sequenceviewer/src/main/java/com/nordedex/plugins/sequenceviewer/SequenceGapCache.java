/*
 * Answers gap questions about a sequence in which '-' marks a gap: where the trailing gaps start,
 * the next gap or residue from a position, how many gaps come before a position, and whether a
 * range holds none, some or all gaps. Short answers come from a bounded direct scan. Longer ones
 * use prefix gap counts over 100-character blocks, built by a task on the executor, or a
 * SequenceGapInformation built either inline or by a queued task. When the data is not ready, a
 * method registers the caller's listener, starts the background work and returns a sentinel: -1,
 * Integer.MIN_VALUE or UNKNOWN. Listeners waiting on block counts are called on the Swing thread
 * once the counting task finishes unaborted, and abort and reset stop and clear this background
 * state.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.utilities.SwingThreadUtilities;
import com.nordedex.utilities.ValueProvider;

import java.util.ArrayList;
import java.util.List;

import org.virion.jam.util.SimpleListener;

import unnamed.PerformanceMonitor;
import unnamed.TaskExecutor;

class SequenceGapCache {

    /**
     * Block width for blockGapCounts; several methods below use the literal 100 for the same
     * width, so both must change together.
     */
    private static final int BLOCK_SIZE = 100;
    CharSequence sequence;
    /**
     * Null means gap information is not available; setSequence and clearGapInformation drop it,
     * and ensureGapInformation or getUngappedIndex with flag true build it on the calling thread.
     */
    SequenceGapInformation gapInformation;

    private TaskExecutor executor;

    /** Limit on the number of characters scanned directly before a method gives up and returns -1. */
    private final int maxScanLength;

    /**
     * Set by the background counting task and cleared by reset; readers check it before touching
     * blockGapCounts.
     */
    private boolean blockCountsReady = false;
    /** blockGapCounts[k] is the number of gaps in the first k blocks of BLOCK_SIZE characters. */
    private int[] blockGapCounts;
    /**
     * True from the moment a counting task is submitted until it finishes; it prevents a second
     * task from starting and is polled by reset.
     */
    private volatile boolean calculating;
    /**
     * When it yields true, getUngappedIndex lets positions past the end wrap to the start;
     * otherwise they are clamped to the length.
     */
    private ValueProvider<Boolean> enabled;

    /**
     * Set by queueGapInfo; reset waits for it to return to false.
     */
    volatile boolean gapInfoQueued = false;

    /**
     * Stops block counting partway and refuses new background work until reset clears it.
     */
    volatile boolean aborted = false;

    /**
     * Callers waiting for background results; the list is created lazily and detached at each
     * notification.
     */
    private List<SimpleListener> listeners = null;

    /**
     * length is used only to choose maxScanLength: 100 for interactive use of a sequence shorter
     * than 1000, -1 for longer interactive ones so a direct scan past block boundaries gives up
     * after one step, and 50000 for non-interactive use.
     */
    public SequenceGapCache(TaskExecutor taskExecutor, boolean interactive, CharSequence s, ValueProvider<Boolean> enabledProvider, SequenceGapInformation i, double length) {
        if(s == null) {
            throw new NullPointerException();
        }
        executor = taskExecutor;
        if(interactive) {
            if(length < (double)1000) {
                maxScanLength = 100;
            }
            else {
                maxScanLength = -1;
            }
        } else {
            maxScanLength = 50000;
        }
        sequence = s;
        enabled = enabledProvider;
        gapInformation = i;
    }

    /**
     * Drops the gap information so it is rebuilt for the new sequence; the enabled provider must
     * already be set.
     */
    public void setSequence(CharSequence s) {
        sequence = s;
        gapInformation = null;
        assert enabled != null;
    }

    public void clearGapInformation() {
        gapInformation = null;
    }

    public void setEnabled(ValueProvider<Boolean> enabledProvider) {
        enabled = enabledProvider;
    }

    /**
     * Get the index of the first trailing gap.
     *
     * @return The index of the first trailing gap. Returns -1 if the position can't be calculated at this time. In this
     *         case, the supplied listener will be notified when it has been calculated.
     */
    public int getTrailingGapsStartIndex(SimpleListener simplelistener)
    {
        // A SequenceCharSequence answers directly, and an all-gap sequence has its trailing gaps
        // starting at 0.
        if(sequence instanceof SequenceCharSequence)
        {
            SequenceCharSequence sequenceCharSequence = (SequenceCharSequence)sequence;
            if(sequenceCharSequence.isAllGaps())
            {
                return 0;
            }
            return sequenceCharSequence.getTrailingGapsStartIndex();
        }
        // index counts the characters examined across the scans, but it is compared with
        // maxScanLength only in the last loop.
        int index = 0;
        int ungappedLength = sequence.length() - 1;
        int block = ungappedLength / BLOCK_SIZE;
        int gappedIndex = block * BLOCK_SIZE;
        // First the partial block at the end is scanned back to its start. For length 250 this
        // checks 249 down to 200, and any residue found gives its position plus one.
        for (; ungappedLength >= 0 && ungappedLength >= gappedIndex; ) {
            if (sequence.charAt(ungappedLength) != '-') {
                ungappedLength++;
                return ungappedLength;
            }
            ungappedLength--;
            index++;
        }
        // ungappedLength now ends a complete block (199 in that example) and block is one past it,
        // so blockGapCounts[block] minus blockGapCounts[block - 1] is that block's gap count;
        // blocks made entirely of gaps are skipped 100 at a time.
        while (ungappedLength >= 0)
        {
            if(!blockCountsReady)
            {
                // With no counts yet, the caller is remembered, counting starts, and the bounded
                // scan below still runs.
                addListener(simplelistener);
                calculateBlockCounts();
                break;
            }
            assert ungappedLength % BLOCK_SIZE == BLOCK_SIZE - 1;
            // A block containing any residue ends the skipping, and the scan below finds that
            // residue.
            if(blockGapCounts[block] != blockGapCounts[block - 1] + BLOCK_SIZE)
            {
                break;
            }
            ungappedLength -= BLOCK_SIZE;
            block--;
        }
        // The bounded scan returns the residue's position plus one, or -1 once index exceeds
        // maxScanLength.
        for( ; ungappedLength >= 0; index++)
        {
            if(sequence.charAt(ungappedLength) != '-')
            {
                return ungappedLength + 1;
            }
            ungappedLength--;
            if(index > maxScanLength)
            {
                return -1;
            }
        }
        // Every character is a gap; this includes the empty sequence.
        return 0;
    }

    /**
     * Same contract as findNext, searching for a residue.
     */
    public int getNextNonGapIndex(int i, SimpleListener simplelistener) {
        return findNext(i, simplelistener, false);
    }

    public int getNextGapIndex(int i, SimpleListener simplelistener)
    {
        return findNext(i, simplelistener, true);
    }

    /**
     * Returns the first position at or after index that holds a gap (or a residue when
     * isGapSearchForward is false), the length if there is none, or -1 when the bounded scan runs
     * out.
     */
    private int findNext(int index, SimpleListener simplelistener, boolean isGapSearchForward)
    {
        int length = sequence.length();
        int iteration = 0;
        // block rounds index up to a block boundary: index 250 gives block 3, so the first loop
        // checks 250 to 299, while index 300 checks nothing there.
        int block = (index + BLOCK_SIZE - 1) / BLOCK_SIZE;
        int endOfBlock = block * BLOCK_SIZE;
        while (index < length && index < endOfBlock)
        {
            if(isGapSearchForward)
            {
                if(sequence.charAt(index) == '-')
                {
                    return index;
                }
            }
            else if(sequence.charAt(index) != '-')
            {
                return index;
            }
            index++;
            iteration++;
        }
        // Whole blocks are skipped while one lies entirely before the end: blocks with no gaps for
        // a gap search, otherwise blocks of 100 gaps. block + 1 stays within the counted complete
        // blocks because index + 100 < length.
        for( ; index + BLOCK_SIZE < length; index += BLOCK_SIZE)
        {
            if(!blockCountsReady)
            {
                addListener(simplelistener);
                calculateBlockCounts();
                break;
            }
            if(isGapSearchForward ? blockGapCounts[block] != blockGapCounts[block + 1] : blockGapCounts[block] + 100 != blockGapCounts[block + 1])
            {
                break;
            }
            block++;
        }
        // The remainder is scanned directly; iteration includes the first loop's steps, and going
        // past maxScanLength returns -1.
        while (index < length)
        {
            if(isGapSearchForward)
            {
                if(sequence.charAt(index) == '-')
                {
                    return index;
                }
            }
            else if(sequence.charAt(index) != '-')
            {
                return index;
            }
            index++;
            if(iteration++ > maxScanLength)
            {
                return -1;
            }
        }
        return length;
    }

    /**
     * Maps a gapped position to the ungapped index of the residue there or after it;
     * Integer.MIN_VALUE means gap information was queued and the listener registered.
     */
    public int getUngappedIndexOfNextResidue(int i, boolean flag, SimpleListener simplelistener) {
        ensureGapInformation(flag, simplelistener);
        if(gapInformation != null) {
            return gapInformation.getUngappedIndexOfThisOrNextResidue(i);
        } else {
            return Integer.MIN_VALUE;
        }
    }

    public int getUngappedIndexOfPreviousResidue(int i, boolean flag, SimpleListener simplelistener) {
        ensureGapInformation(flag, simplelistener);
        if(gapInformation != null) {
            return gapInformation.getUngappedIndexOfThisOrPreviousResidue(i);
        } else {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * With flag true, SequenceGapInformation is built synchronously on the calling thread; with
     * false, a build is queued at most once and the listener registered, leaving gapInformation
     * null for this call.
     */
    private void ensureGapInformation(boolean flag, SimpleListener simplelistener) {
        if(gapInformation == null) {
            if(flag) {
                gapInformation = new SequenceGapInformation(sequence);
            } else {
                queueGapInfo();
                addListener(simplelistener);
            }
        }
    }

    /**
     * Converts an ungapped index to a gapped one, or returns Integer.MIN_VALUE while gap
     * information is unavailable.
     */
    public int getGappedIndex(int ungappedIndex, boolean flag, SimpleListener simplelistener) {
        ensureGapInformation(flag, simplelistener);

        if(gapInformation != null) {
            return gapInformation.getGappedIndex(ungappedIndex);
        }
        else {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Returns the number of gaps at positions 0 to i - 1, or -1 when that needs block counts that
     * are not computed yet.
     */
    public int getUngappedIndex(int i, boolean flag, SimpleListener simplelistener) {
        int position = 0;
        int gapCount = 0;
        int length = sequence.length();
        // Positions past the end wrap: for length 100 and i 250, two passes each add the total gap
        // count and i becomes 50.
        if(((Boolean)enabled.get()).booleanValue()) {
            for(; i > length; i -= length) {
                int count;
                if(gapInformation != null) {
                    count = gapInformation.getGappedSequenceLength() - gapInformation.getUngappedSequenceLength();
                } else {
                    count = getUngappedIndex(length, flag, simplelistener);
                }
                if(count == -1) {
                    return -1;
                }
                gapCount += count;
            }

        } else if(i > length) {
            i = length;
        }
        if(flag && gapInformation == null) {
            gapInformation = new SequenceGapInformation(sequence);
        }
        if(gapInformation != null) {
            // Inside the leading gaps every earlier position is a gap, so the count is i.
            if(i < gapInformation.getLeadingGapsLength()) {
                return i;
            }
            // In the trailing gaps the count is the gaps after the last residue up to i, plus that
            // residue's gapped index minus its ungapped index.
            if(i >= gapInformation.getTrailingGapsStartIndex()) {
                return (i - gapInformation.getTrailingGapsStartIndex()) + ((gapInformation.getTrailingGapsStartIndex() - 1) - gapInformation.getUngappedIndexOfThisOrPreviousResidue(gapInformation.getTrailingGapsStartIndex() - 1));
            }
            // For a residue at i, i minus its ungapped index counts the gaps before it. For a gap,
            // the residue found lies earlier and the subtraction also counts position i itself,
            // hence the decrement.
            int result = i - gapInformation.getUngappedIndexOfThisOrPreviousResidue(i);
            if(sequence.charAt(i) == '-') {
                result--;
            }
            return result;
        }
        // block is the last complete block before i: for i 250 it is 1, so blockGapCounts[2]
        // covers 0 to 199 and the loop below adds 200 to 249.
        int block = (i / 100) - 1;
        if(block >= 0 || !blockCountsReady) {
            if(!blockCountsReady) {
                // Without counts, a prefix up to maxScanLength is still scanned directly while
                // counting starts; a longer prefix returns -1 and the listener waits.
                if(i > maxScanLength) {
                    addListener(simplelistener);
                }
                calculateBlockCounts();
                if(i > maxScanLength) {
                    return -1;
                }
            } else {
                gapCount += blockGapCounts[block + 1];
                position = (block + 1) * 100;
            }
        }
        for(; position < i; position++) {
            if(sequence.charAt(position) == '-') {
                gapCount++;
            }
        }

        return gapCount;
    }

    /**
     * Classifies startInclusive to endInclusive as NONE, SOME or ALL gaps, or UNKNOWN while counts
     * are built for a listener; a reversed range throws IllegalArgumentException.
     */
    public gaps.Gaps getGapsIn(int startInclusive, int endInclusive, SimpleListener simpleListener)
    {
        if(endInclusive < startInclusive)
        {
            throw new IllegalArgumentException((new StringBuilder()).append(startInclusive).append(" > ").append(endInclusive).toString());
        }
        boolean hasGaps = false;
        boolean hasBases = false;
        boolean instanceOfSequenceCharSequence = sequence instanceof SequenceCharSequence;
        // Leading and trailing gaps are known without scanning, so they are clipped off and
        // recorded as gaps; a range lying wholly inside them is ALL.
        if(instanceOfSequenceCharSequence)
        {
            SequenceCharSequence sequenceCharSequence = (SequenceCharSequence)sequence;
            if(startInclusive < sequenceCharSequence.getLeadingGapsLength())
            {
                hasGaps = true;
                startInclusive = sequenceCharSequence.getLeadingGapsLength();
            }
            if(endInclusive >= sequenceCharSequence.getTrailingGapsStartIndex())
            {
                hasGaps = true;
                endInclusive = sequenceCharSequence.getTrailingGapsStartIndex() - 1;
            }
            if(endInclusive < startInclusive)
            {
                return gaps.Gaps.ALL;
            }
        }
        int checkedBlockStart = -1;
        int checkedBlockEnd = -1;
        if(blockCountsReady)
        {
            // The outer check covers every block the range touches, and only when all of them are
            // complete: start 150 and end 420 give blocks 1 to 4, characters 100 to 499.
            int firstBlock = startInclusive / BLOCK_SIZE;
            int blockEnd = endInclusive / BLOCK_SIZE + 1;
            if(blockEnd <= sequence.length() / BLOCK_SIZE)
            {
                if(blockGapCounts[blockEnd] - blockGapCounts[firstBlock] == 0)
                {
                    return hasGaps ? gaps.Gaps.SOME : gaps.Gaps.NONE;
                }
                if(blockGapCounts[blockEnd] - blockGapCounts[firstBlock] == (blockEnd - firstBlock) * BLOCK_SIZE)
                {
                    return gaps.Gaps.ALL;
                }
            }
            // The inner check covers only blocks lying wholly inside the range, 200 to 399 in that
            // example. A mixed inner part answers SOME at once; otherwise its kind is recorded and
            // the scan skips it.
            firstBlock = (startInclusive + BLOCK_SIZE - 1) / BLOCK_SIZE;
            blockEnd = (endInclusive + 1) / BLOCK_SIZE;
            if(blockEnd > firstBlock)
            {
                int count = blockGapCounts[blockEnd] - blockGapCounts[firstBlock];
                if(count == 0)
                {
                    hasBases = true;
                } else if(count == (blockEnd - firstBlock) * BLOCK_SIZE)
                {
                    hasGaps = true;
                } else
                {
                    return gaps.Gaps.SOME;
                }
                checkedBlockStart = firstBlock * BLOCK_SIZE;
                checkedBlockEnd = blockEnd * BLOCK_SIZE;
            }
            if(hasGaps && hasBases)
            {
                return gaps.Gaps.SOME;
            }
        } else if(simpleListener != null && (!instanceOfSequenceCharSequence || endInclusive - startInclusive > 200))
        {
            addListener(simpleListener);
            calculateBlockCounts();
            return gaps.Gaps.UNKNOWN;
        }
        for(int i = startInclusive; i <= endInclusive; i++)
        {
            // Jumps over the inner blocks already classified; i lands on the first character after
            // them, which is still checked in this pass.
            if(i == checkedBlockStart)
            {
                i = checkedBlockEnd;
                if(i > endInclusive)
                {
                    break;
                }
            }
            // The first character whose kind differs from an earlier one settles the answer as
            // SOME.
            if(sequence.charAt(i) == '-')
            {
                if(hasBases)
                {
                    return gaps.Gaps.SOME;
                }
                hasGaps = true;
            } else
            {
                if(hasGaps)
                {
                    return gaps.Gaps.SOME;
                }
                hasBases = true;
            }
        }

        if(hasGaps)
        {
            return gaps.Gaps.ALL;
        }
        assert hasBases;
        return gaps.Gaps.NONE;
    }

    /**
     * Ignores null and duplicates so each listener is called once per notification.
     */
    private void addListener(SimpleListener simplelistener) {
        if(simplelistener == null) {
            return;
        }
        if(listeners == null) {
            listeners = new ArrayList(1);
        }
        if(!listeners.contains(simplelistener)) {
            listeners.add(simplelistener);
        }
    }

    /**
     * Flags an abort only while background work is pending; the counting loop checks the flag as
     * it goes.
     */
    public void abort() {
        if(calculating || gapInfoQueued) {
            aborted = true;
        }
    }

    public boolean isCalculating() {
        return calculating;
    }

    /**
     * Blocks the caller, sleeping 20 ms at a time and swallowing interrupts, until both kinds of
     * background work finish; a PerformanceMonitor warning is raised for slow waits. It then
     * clears readiness and the abort flag so counting can start again.
     */
    public void reset() {
        if(calculating) {
            long start = PerformanceMonitor.currentTime();
            while(calculating) {
                try {
                    Thread.sleep(20);
                }
                catch(InterruptedException ignored) { }
            }
            PerformanceMonitor.warnIfSlow(start, 100, "Should be quick to abort calculation since this is locking up the swing thread");
        }
        if(gapInfoQueued) {
            long start = PerformanceMonitor.currentTime();
            while(gapInfoQueued) {
                try {
                    Thread.sleep(20);
                }
                catch(InterruptedException ignored) { }

            }
            PerformanceMonitor.warnIfSlow(start, 100, "Should be quick to abort calculatingSequenceGapInformation since this is locking up the swing thread");
        }
        blockCountsReady = false;
        aborted = false;
    }

    /**
     * At most one gap-information task is queued at a time, and none after abort until reset.
     */
    private void queueGapInfo() {
        if(gapInfoQueued) {
            return;
        }
        if(aborted) {
            return;
        }
        gapInfoQueued = true;
        GapInfoTask task = new GapInfoTask(this);
        executor.execute(task);
    }

    /**
     * Starts at most one counting task, which fills blockGapCounts for complete blocks only. For
     * length 250 it writes entries 0, 1 and 2 for characters 0 to 199, leaving the last 50
     * uncounted, so readers consult counts only for whole blocks.
     */
    private void calculateBlockCounts() {
        if(calculating) {
            return;
        }
        if(aborted) {
            return;
        }
        calculating = true;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                int blockCount = (sequence.length() / 100) + 1;
                if(blockGapCounts == null || blockGapCounts.length < blockCount) {
                    // 100 spare entries let a somewhat longer sequence reuse the array.
                    blockGapCounts = new int[blockCount + 100];
                }
                int c = 0;
                blockGapCounts[0] = 0;
                for(int x = 0; !aborted && x <= sequence.length() - 100; x += 100) {
                    if(sequence instanceof SequenceCharSequence) {
                        SequenceCharSequence sequence1 = (SequenceCharSequence)sequence;
                        c += sequence1.countGaps(x, x + 100);
                    } else {
                        for(int y = 0; y < 100 && !aborted; y++) {
                            if(sequence.charAt(x + y) == '-') {
                                c++;
                            }
                        }

                    }
                    blockGapCounts[(x / 100) + 1] = c;
                }

                // Listeners are notified only when this run was not aborted.
                blockCountsReady = true;
                calculating = false;
                if(!aborted) {
                    notifyListeners();
                }
            }

        };
        executor.execute(task);
    }

    /**
     * Runs on the Swing thread. The list is detached before the calls so each registration fires
     * once, and a listener that registers again during a callback lands in a fresh list.
     */
    void notifyListeners() {
        SwingThreadUtilities.runInSwingThread(
            new Runnable() {
                @Override
                public void run() {
                    if(listeners == null) {
                        return;
                    }
                    ArrayList<SimpleListener> listenersCopy = new ArrayList(listeners);
                    listeners = null;
                    for(SimpleListener simplelistener : listenersCopy) {
                        simplelistener.objectChanged();
                    }

                }

            }
        );
    }

}
