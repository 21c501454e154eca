/*
 * Answers gap questions about a character sequence in which '-' marks a gap: the length without
 * trailing gaps, the next gap or residue from a position, the number of gaps before a position,
 * and whether an inclusive range has no, some or all gaps. Each query can work char by char, and
 * once a task queued on the TaskQueue has filled a per-100-character prefix table of gap counts,
 * it skips whole blocks using that table. A query that finds the table not ready starts the count
 * and registers its listener. It may then return -1 or UNKNOWN instead of scanning a long stretch.
 * Registered listeners are posted through Utils.invokeLater when a count ends without abort. For a
 * SequenceCharSequence, its own leading and trailing gap data and its countGaps are used.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.utilities.Gettable;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

import org.virion.jam.util.SimpleListener;

import unnamed.TaskQueue;

/**
 * Finds gaps in a sequence. <br/>
 * Gap counts per block are calculated in the background so that
 * a sparsely gapped sequence can be scanned quickly.
 */
class GapIndex {

    /**
     * Prefix sums of gap counts: entry k holds the number of '-' characters in positions 0 to
     * k*BLOCK_SIZE-1, so entry 0 is 0 and the gaps in block k are gapCounts[k+1] - gapCounts[k].
     * Only full blocks get an entry, and a trailing partial block is always scanned char by char.
     * The array may be longer than needed and is reused across counts.
     */
    private int[] gapCounts;

    private CharSequence sequence;
    private Gettable<Boolean> circular;

    /**
     * True from startCounting until the background task ends; it keeps at most one count queued
     * and tells resetCalculation whether to wait.
     */
    private boolean calculating;
    /**
     * Set by the background task when it ends; while false, every query falls back to char-by-char
     * scanning.
     */
    private boolean countsReady = false;
    private boolean abortRequested = false;
    /**
     * Listeners to call once the running count finishes; created lazily and set back to null when
     * they are notified.
     */
    private List<SimpleListener> pendingListeners = null;
    private TaskQueue taskQueue;

    private static final int BLOCK_SIZE = 100;

    public GapIndex(TaskQueue taskQueue) {
        this.taskQueue = taskQueue;
    }

    /**
     * Must be called before any query, since every query reads sequence and countGapsBefore also
     * reads circular.
     */
    public void setSequence(CharSequence sequence, Gettable<Boolean> circular) {
        this.sequence = sequence;
        this.circular = circular;
    }

    /**
     * Updates the sequence. Assumes the new sequence is the same as the old one, just changed in some other way.
     * Doesn't abort calculations, and doesn't need the sequence to be set as circular again.
     */
    public void updateSequence(CharSequence sequence) {
        // Keeps the existing gap counts and any running count; only resetCalculation clears
        // countsReady.
        this.sequence = sequence;
        assert circular != null;
    }


    public void setCircular(Gettable<Boolean> circular) {
        this.circular = circular;
    }
    
    /**
     * Returns the index just past the last residue, 0 if every position is a gap, or -1 if the
     * counts are not ready and more than 50000 trailing gaps would have to be scanned one by one.
     */
    public int getUngappedLength(SimpleListener listener) {
        if (sequence instanceof SequenceCharSequence) {
            SequenceCharSequence seq = (SequenceCharSequence) sequence;
            if(seq.isAllGaps()) {
                return 0;
            } else {
                return seq.getTrailingGapsStartIndex();
            }

        } else {
            // check the last partial block without using the gap counts.

            int gapCount = 0;
            // Example: length 250 gives i = 249, lastGoodBlock 2 and lastGoodIndex 200, so
            // positions 249 down to 200 are checked directly; with length 200 the whole block
            // 100-199 is checked this way.
            int i = sequence.length() - 1;
            int lastGoodBlock = i / BLOCK_SIZE;
            int lastGoodIndex = lastGoodBlock * BLOCK_SIZE;
            while (i >= 0 && i >= lastGoodIndex) {
                if (sequence.charAt(i) == '-') {
                    i--;
                    gapCount++;
                } else {
                    return i + 1;
                }
            }

            // When this loop starts with i >= 0, i is the last index of a full block, and
            // gapCounts[lastGoodBlock] - gapCounts[lastGoodBlock - 1] is that block's gap count,
            // so a block of all gaps lets i jump back 100 at once. With i = 99 and lastGoodBlock 1
            // the test uses block 0, and skipping it leaves i at -1.
            while (i >= 0) {
                // Without counts, the listener is registered, a count is started, and the rest of
                // the search is done char by char below.
                if (!countsReady) {
                    addListener(listener);
                    startCounting();
                    break;
                }

                assert (i % BLOCK_SIZE) == (BLOCK_SIZE-1);
                if (gapCounts[lastGoodBlock] == gapCounts[lastGoodBlock - 1] + BLOCK_SIZE) {
                    i -= BLOCK_SIZE;
                    lastGoodBlock--;
                } else {
                    break;
                }
            }

            // Finishes inside the block that holds the last residue, or scans from wherever block
            // skipping stopped; gapCount carries over from the first loop, so the 50000 limit
            // covers both scans.
            while (i >= 0) {
                if (sequence.charAt(i) == '-') {
                    i--;
                } else {
                    return i + 1;
                }

                if (gapCount++ > 50000) {
                    return -1;
                }
            }
            // Reached only when every position is a gap.
            return 0;
        }
    }

	public int findNextResidue(int pos, SimpleListener listener) {
		return findNext(pos, listener, false);
	}
	
	public int findNextGap(int pos, SimpleListener listener) {
		return findNext(pos, listener, true);
	}

    /**
     * Finds the next gap or residue at or after pos, skipping whole blocks once the gap counts are ready.
     *
     * @return the index found, the sequence length if none, or -1 if the search was given up
     */
    private int findNext(int pos, SimpleListener listener, boolean findGap) {
        int seqSize = sequence.length();
        int progressCounter = 0;
        // block is pos rounded up to a block boundary: pos 250 gives block 3 and blockStart 300,
        // so 250-299 are scanned one at a time before any block test, while pos 300 gives block 3
        // with nothing to scan first.
        int block =  (pos + BLOCK_SIZE - 1) / BLOCK_SIZE;
        int blockStart = block * BLOCK_SIZE;

        while (pos < seqSize && pos < blockStart) {
            if (findGap) {
                if (sequence.charAt(pos) == '-') {
                    return pos;
                }
            } else if (sequence.charAt(pos) != '-') {
                return pos;
            }
            pos++;
            progressCounter++;
        }

        // Tests only blocks that end before the last position, so gapCounts[block + 1] is always
        // filled; the final block is left to the char scan.
        while (pos + BLOCK_SIZE < seqSize) {
            if (countsReady) {
                // A gap search stops at a block with any gap, and a residue search stops at a
                // block that is not all gaps; the char scan below then finds the exact position
                // inside that block.
                if (findGap ? gapCounts[block] != gapCounts[block + 1] : gapCounts[block] + BLOCK_SIZE != gapCounts[block + 1]) {
                    break;
                }
            } else {
                addListener(listener);
                startCounting();
                break;
            }


            block++;
            pos = block * BLOCK_SIZE;
        }

        while (pos < seqSize) {
            if (findGap) {
                if (sequence.charAt(pos) == '-') {
                    return pos;
                }
            }  else if (sequence.charAt(pos) != '-') {
                return pos;
            }
            pos++;

            // progressCounter also holds the steps taken by the first loop, which is at most 99.
            if (progressCounter++ > 50000) {
                return -1;
            }
        }
        return seqSize;
    }

    /**
     * Counts the gaps before the given position.
     *
     * @return the number of gaps, or -1 if it would take too long before the gap counts are ready
     */
    public int countGapsBefore(int end, SimpleListener listener) {
        // Counts gaps in positions 0 to end - 1.
        int pos = 0;
        int gapCount = 0;
        int length = sequence.length();
        // For a circular sequence each full wrap adds the gaps of the whole sequence: length 1000
        // and end 2500 add two whole-sequence counts and continue with end 500. A -1 from any wrap
        // is passed on.
        if (circular.get()) {
            // positions past the end wrap around a circular sequence
            for (; end > length; end -= length) {
                int gaps = countGapsBefore(length, listener);
                if (gaps == -1) {
                    return -1;
                }
                gapCount += gaps;
            }
        } else if (end > length) {
            end = length;
        }
        // lastBlock is the last full block before end: end 357 gives lastBlock 2, so gapCounts[3]
        // covers positions 0-299 and only 300-356 are scanned. An end under 100 gives -1 and a
        // plain scan from 0.
        int lastBlock = end / BLOCK_SIZE - 1;
        if (lastBlock >= 0) {
            // Without counts a count is still started, but the listener is kept and -1 returned
            // only past 50000 positions; shorter prefixes are scanned from 0 directly.
            if (!countsReady) {
                if (end > 50000) {
                    addListener(listener);
                }
                startCounting();
                if (end > 50000) {
                    return -1;
                }
            } else {
                gapCount += gapCounts[lastBlock + 1];
                pos = (lastBlock + 1) * BLOCK_SIZE;
            }
        }
        for (; pos < end; pos++) {
            if (sequence.charAt(pos) == '-') {
                gapCount++;
            }
        }
        return gapCount;
    }

    /**
     *
     * @param start inclusive
     * @param end inclusive
     * @return see the constants on GapStatus.Gaps
     */
    public GapStatus.Gaps getGapStatus(int start, int end, SimpleListener listener) {
        if(end < start) {
            throw new IllegalArgumentException(start + " > " + end);
        }
        boolean isAllGaps = false;
        boolean isNoGaps = false;

        // For a SequenceCharSequence the range is first cut to the part between its leading and
        // trailing gaps. Cutting sets isAllGaps because gaps were seen, and if nothing is left the
        // whole range was gaps.
        if (sequence instanceof SequenceCharSequence) {
            SequenceCharSequence seq = (SequenceCharSequence) sequence;
            if (start < seq.getLeadingGapsLength()) {
                start = seq.getLeadingGapsLength();
                isAllGaps = true;
            }
            if (end >= seq.getTrailingGapsStartIndex()) {
                end = seq.getTrailingGapsStartIndex() - 1;
                isAllGaps = true;
            }
            if(end < start) {
                return GapStatus.Gaps.ALL;
            }
        }

        int skipStart = -1;
        int skipEnd = -1;

        if (countsReady) {
            // First test: blocks start/100 up to but not including end/100 + 1 cover the whole
            // range, and when the block holding end is complete, zero gaps there proves no gaps in
            // the range and a full count proves all gaps. Example: start 150 and end 449 test
            // blocks 1-4, positions 100-499.
            int blockStart = start / BLOCK_SIZE;
            int blockEnd = end / BLOCK_SIZE + 1;
            if (blockEnd <= sequence.length() / BLOCK_SIZE) {//block end is not the last block
                int gapsInRegion = gapCounts[blockEnd] - gapCounts[blockStart];
                if (gapsInRegion == 0) {
                    return isAllGaps ? GapStatus.Gaps.SOME : GapStatus.Gaps.NONE;
                } else if (gapsInRegion == ((blockEnd - blockStart) * BLOCK_SIZE)) {
                    return GapStatus.Gaps.ALL;
                }
            }
            // Second test: only blocks lying fully inside the range, with start rounded up and end
            // + 1 rounded down; for 150-449 these are blocks 2 and 3, positions 200-399. A mixed
            // count answers SOME at once; otherwise a flag is set and the scan below skips those
            // positions.
            blockStart = (start + BLOCK_SIZE - 1) / BLOCK_SIZE;
            blockEnd = (end + 1) / BLOCK_SIZE;
            if (blockEnd > blockStart) {
                int gapsInRegion = gapCounts[blockEnd] - gapCounts[blockStart];
                if (gapsInRegion == 0) {
                    isNoGaps = true;
                } else if (gapsInRegion == ((blockEnd - blockStart) * BLOCK_SIZE)) {
                    isAllGaps = true;
                } else {
                    return GapStatus.Gaps.SOME;
                }
                skipStart = blockStart * BLOCK_SIZE;
                skipEnd = blockEnd * BLOCK_SIZE;
            }
        } else {
            // Short ranges, and any range when no listener is given, are scanned directly without
            // starting a count.
            if (listener!=null && end - start > BLOCK_SIZE * 2) {
                addListener(listener);
                startCounting();
                return GapStatus.Gaps.UNKNOWN;
            }
        }


        // Scans the range except the skipStart to skipEnd - 1 stretch; a gap after a residue, or a
        // residue after a gap, answers SOME.
        for (int i = start; i <= end; i++) {
            if (i == skipStart) {
                i = skipEnd;
                if (i > end) {
                    break;
                }
            }
            if (sequence.charAt(i) == '-') {
                if (isNoGaps) {
                    return GapStatus.Gaps.SOME;
                } else {
                    isAllGaps = true;
                }
            } else if (isAllGaps){
                return GapStatus.Gaps.SOME;
            } else {
                isNoGaps = true;
            }
        }
        // With no mix seen, the kind of position that was seen decides the answer.
        if (isAllGaps) {
            return GapStatus.Gaps.ALL;
        } else {
            assert (isNoGaps);
            return GapStatus.Gaps.NONE;
        }
    }


    /**
     * Ignores null and keeps each listener once.
     */
    private void addListener(SimpleListener listener) {
        if (listener == null) {
            return;
        }
        if (pendingListeners == null) {
            pendingListeners = new ArrayList<SimpleListener>(1);
        }

        if (!pendingListeners.contains(listener)) {
            pendingListeners.add(listener);
        }
    }

    /**
     * Only a running count can be aborted, so a request made while idle does not cancel the next
     * count.
     */
    public void requestAbort() {
        if (calculating) {
            abortRequested = true;
        }
    }

    public boolean isCalculating() {
        return calculating;
    }

    /**
     * resets the calculation so gaps will be calculated again.
     *
     */
    public void resetCalculation() {
        // Clean up in case the thread hasn't been aborted yet.
        if(calculating) {
            // Does not request an abort itself: without a prior requestAbort it polls every 20 ms
            // until the whole count has finished, and the wait is passed to Logs.duration with a
            // 100 ms threshold.
            long started = Logs.start();
            // wait until it has finished.
            while(calculating) {
                try {
                    Thread.sleep(20);
                } catch(InterruptedException e) {
                    //ignore
                }
            }
            Logs.duration(started, 100, "Should be quick to abort calculation since this is locking up the swing thread");
        }
        // Clearing both flags makes the next query start a fresh count, and an old abort request
        // does not carry into it.
        countsReady = false;
        abortRequested = false;
    }

    private void startCounting() {
        // At most one count runs at a time; a query made meanwhile only adds its listener.
        if (calculating) {
            return;
        }

        calculating = true;

        Runnable runnable = new Runnable() {
            public void run() {
                // blocks is one more than the number of full blocks, the table size needed; the
                // 100 spare slots let a slightly longer sequence reuse the array.
                int blocks = sequence.length() / BLOCK_SIZE + 1;
                if (gapCounts == null || gapCounts.length < blocks) {
                    gapCounts = new int[blocks + 100];
                }
                int gapCount = 0;
                gapCounts[0] = 0;
                // Only full blocks are counted: length 250 counts the blocks at 0 and 100 and
                // fills entries 1 and 2. The abort flag is checked once per block and, on the char
                // path, once per character.
                for (int i = 0; !abortRequested && i <= sequence.length() - BLOCK_SIZE; i += BLOCK_SIZE) {
                    if (sequence instanceof SequenceCharSequence) {
                        SequenceCharSequence seq = (SequenceCharSequence) sequence;
                        gapCount += seq.countGaps(i, i + BLOCK_SIZE);
                    } else {
                        for (int j = 0; j < BLOCK_SIZE && !abortRequested; j++) {
                            if (sequence.charAt(i + j) == '-') {
                                gapCount++;
                            }
                        }
                    }
                    gapCounts[i / BLOCK_SIZE + 1] = gapCount;
                }
                // After an aborted count the listeners stay pending; otherwise they are posted
                // through Utils.invokeLater rather than called from this task.
                countsReady = true;
                calculating = false;
                if (!abortRequested) {
                    notifyListeners();
                }
            }
        };

        taskQueue.addTask(runnable);
    }

    private void notifyListeners() {
        Utils.invokeLater(new Runnable() {
            public void run() {
                if (pendingListeners == null) {
                    return;
                }
                // The list is copied and dropped before the callbacks run, so a listener that
                // registers again during its callback goes into a new list for the next count.
                List<SimpleListener> listeners = new ArrayList<SimpleListener>(pendingListeners);
                pendingListeners = null;
                for (SimpleListener listener : listeners) {
                    listener.objectChanged();
                }
            }
        });
    }
}
