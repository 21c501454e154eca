/*
 * Keeps, for a character sequence where '-' marks a gap, a table of gap counts at every
 * 100-character boundary and uses it to answer gap queries: where trailing gaps start, the next
 * gap or non-gap, how many gaps come before a position, and whether a range is all, some or no
 * gaps. Each query scans characters directly up to the nearest block boundary, uses the table to
 * jump over whole blocks once it is ready, and scans whatever is left directly. When the table is
 * not ready a query starts a single background count on the RunnableQueue. The flags calculating,
 * calculated and abortRequested are shared between that job and the query and abort methods.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.utilities.Gettable;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

import org.virion.jam.util.SimpleListener;

import unnamed.RunnableQueue;

/**
 * Caches the number of gaps per block of 100 characters of a sequence so that gap queries can skip whole blocks.
 * The counts are calculated in the background; until they are ready, queries may scan the sequence directly
 * or return an unknown result.
 *
 * Listeners passed to the queries are notified once, via Utils.invokeLater, when the background count finishes,
 * and are then removed.
 */
class GapCache {
    /**
     * Prefix sums: entry k holds the number of gaps in the first k*100 characters, so block k
     * (characters k*100 to k*100+99) has gapCounts[k+1] - gapCounts[k] gaps. Only full blocks get
     * entries.
     */
    private int[] gapCounts;
    private CharSequence sequence;
    /**
     * Read only by countGaps, to decide whether positions past the end wrap around to the start.
     */
    private Gettable<Boolean> circularFlag;
    /**
     * True from startGapCounting until the background job finishes; it stops a second job from
     * being enqueued.
     */
    private boolean calculating;
    /**
     * Set when the background job ends; the queries read gapCounts only while this is true.
     */
    private boolean calculated = false;
    /**
     * Polled by the background loop before each block so it can stop early; it also suppresses
     * listener notification.
     */
    private boolean abortRequested = false;
    /**
     * Callbacks waiting for the count to finish; each is held at most once because every add
     * checks contains first.
     */
    private List<SimpleListener> listeners = new ArrayList<SimpleListener>();
    private RunnableQueue queue;

    public GapCache(RunnableQueue queue) {
        this.queue = queue;
    }

    public void setSequence(CharSequence sequence, Gettable<Boolean> circularFlag)
    {
        this.sequence = sequence;
        this.circularFlag = circularFlag;
    }

    /**
     * Replaces only the sequence. The assert requires that setSequence or setCircularFlag supplied
     * the flag earlier, since countGaps dereferences it.
     */
    public void setSequenceOnly(CharSequence sequence)
    {
        this.sequence = sequence;
        assert circularFlag != null;
    }

    public void setCircularFlag(Gettable<Boolean> circularFlag)
    {
        this.circularFlag = circularFlag;
    }

    //returns the index just after the last non-gap character, or -1 if scanning without the cache takes too long
    public int getTrailingGapsStart(SimpleListener callback)
    {
        // A SequenceCharSequence already knows where its trailing gaps start, so the table is
        // bypassed; an all-gap sequence reports 0.
        if(sequence instanceof SequenceCharSequence)
        {
            SequenceCharSequence sequenceCharSequence = (SequenceCharSequence)sequence;
            if(sequenceCharSequence.isAllGaps())
            {
                return 0;
            }
            return sequenceCharSequence.getTrailingGapsStartIndex();
        }
        final int gapBlockLength = 100;

        // Example for length 250: the index starts at 249, startBlockIndex is 2 and the quick
        // check scans 249 down to 200, leaving the index at 199, the last character of block 1.
        int lastNonGapIndex = sequence.length() - 1;
        int gapCount = 0;
        int startBlockIndex = lastNonGapIndex / gapBlockLength;
        int currentBlockIndex = startBlockIndex;


        //first, iterate through the last (maximum) 100 characters as a quick check
        int firstBlockIndex = currentBlockIndex * gapBlockLength;
        while(lastNonGapIndex >= 0 && lastNonGapIndex >= firstBlockIndex)
        {
            char currentChar = sequence.charAt(lastNonGapIndex);
            if(currentChar != '-')
            {
                return lastNonGapIndex + 1;
            }
            lastNonGapIndex--;
            gapCount++;
        }
        // Each pass tests whether the block ending at lastNonGapIndex (block currentBlockIndex -
        // 1) is entirely gaps by comparing its prefix sums, and if so steps back 100 characters.
        while(lastNonGapIndex >= 0)
        {
            // Without the table, the callback is queued for the completion notice and the code
            // falls through to the capped linear scan.
            if(!calculated)
            {
                if(callback != null && !listeners.contains(callback))
                {
                    listeners.add(callback);
                }
                startGapCounting();
                break;
            }
            // The quick check always stops just below a block boundary, so the index sits on a
            // block's last character here.
            assert lastNonGapIndex % gapBlockLength == gapBlockLength - 1;

            if(gapCounts[currentBlockIndex] == gapCounts[currentBlockIndex - 1] + gapBlockLength)
            {
                lastNonGapIndex -= gapBlockLength;
                currentBlockIndex--;
            }
            else
            {
                break;
            }
        }
        // Linear scan of what the block skip could not settle. Once more than 50000 characters
        // have been examined in total, including the quick check, the method returns -1 and the
        // caller can wait for its callback.
        while(lastNonGapIndex >= 0)
        {
            char currentChar = sequence.charAt(lastNonGapIndex);
            if(currentChar != '-')
            {
                return lastNonGapIndex + 1;
            }
            lastNonGapIndex--;
            if(gapCount++ > 50000)
            {
                return -1;
            }
        }
        // Reached when every character is a gap, and also for an empty sequence.
        return 0;
    }

    public int findNonGap(int startIndex, SimpleListener callback)
    {
        return findIndex(startIndex, callback, false);
    }

    public int findGap(int startIndex, SimpleListener callback)
    {
        return findIndex(startIndex, callback, true);
    }

    /**
     * Returns the first index at or after startIndex that holds a gap (findGap) or a non-gap. It
     * returns the sequence length when there is none, and -1 when the direct scan passes about
     * 50000 characters.
     */
    private int findIndex(int startIndex, SimpleListener callback, boolean findGap)
    {
        final int gapBlockLength = 100;

        int sequenceLength = sequence.length();
        int thisIndex = startIndex;
        int gapCount = 0;
        // Rounds up to the next block boundary: start 150 gives block 2 and a quick check of
        // 150..199, while start 200 gives block 2 and no quick check.
        int startBlockIndex = (thisIndex + gapBlockLength - 1) / gapBlockLength;
        int currentBlockIndex = startBlockIndex;

        //first, iterate through the next (maximum) 100 characters as a quick check
        int maxIndex = currentBlockIndex * gapBlockLength;
        while(thisIndex < sequenceLength && thisIndex < maxIndex)
        {
            char currentChar = sequence.charAt(thisIndex);
            if(findGap)
            {
                if(currentChar == '-')
                {
                    return thisIndex;
                }
            }
            else
            {
                if(currentChar != '-')
                {
                    return thisIndex;
                }
            }
            thisIndex++;
            gapCount++;
        }
        // A block is skipped only when it ends before the last character, so
        // gapCounts[currentBlockIndex + 1] always describes a complete block.
        while(thisIndex + gapBlockLength < sequenceLength)
        {
            if(!calculated)
            {
                if(callback != null && !listeners.contains(callback))
                {
                    listeners.add(callback);
                }
                startGapCounting();
                break;
            }

            boolean incrementBlock;
            if(findGap)
            {
                // When looking for a gap, a block with no gaps can be skipped; when looking for a
                // non-gap, a block of 100 gaps can.
                incrementBlock = gapCounts[currentBlockIndex] == gapCounts[currentBlockIndex + 1];
            }
            else
            {
                incrementBlock = gapCounts[currentBlockIndex] + gapBlockLength == gapCounts[currentBlockIndex + 1];
            }
            if(incrementBlock)
            {
                thisIndex += gapBlockLength;
                currentBlockIndex++;
            }
            else
            {
                break;
            }
        }
        while(thisIndex < sequenceLength)
        {
            char currentChar = sequence.charAt(thisIndex);
            if(findGap)
            {
                if(currentChar == '-')
                {
                    return thisIndex;
                }
            }
            else
            {
                if(currentChar != '-')
                {
                    return thisIndex;
                }
            }
            thisIndex++;
            if(gapCount++ > 50000)
            {
                return -1;
            }
        }
        //if no matching character was found, just return sequence length
        return sequenceLength;
    }


    /**
     * Counts the gaps in the characters before end (end exclusive). It returns -1 when the table
     * is missing and end exceeds 50000.
     */
    public int countGaps(int end, SimpleListener callback)
    {

        final int gapBlockLength = 100;

        int gapCount = 0;
        int thisIndex = 0;

        int sequenceLength = sequence.length();

        if(circularFlag.get().booleanValue())
        {
            // On a circular sequence each full turn adds the whole sequence's count. The recursive
            // call passes end equal to the length, so it does not loop again. Length 300 and end
            // 650 count the whole sequence twice and then the first 50 characters.
            while(end > sequenceLength)
            {
                int thisCount = countGaps(sequenceLength, callback);
                if(thisCount == -1)
                {
                    return -1;
                }
                gapCount += thisCount;
                end -= sequenceLength;
            }
        }
        else
        {
            if(end > sequenceLength)
            {
                end = sequenceLength;
            }
        }
        // Example end 250: block index 1, so gapCounts[2] gives the gaps in characters 0..199 and
        // only 200..249 are scanned. An end below 100 gives -1 here and a plain scan from 0.
        int currentBlockIndex = end / gapBlockLength - 1;
        if(currentBlockIndex >= 0)
        {
            if(!calculated)
            {
                // Small ranges are scanned directly even without the table, so the callback is
                // kept only in the case that returns -1.
                if(end > 50000 && callback != null && !listeners.contains(callback))
                {
                    listeners.add(callback);
                }
                startGapCounting();
                if(end > 50000)
                {
                    return -1;
                }
            }
            else
            {
                gapCount += gapCounts[currentBlockIndex + 1];
                thisIndex = (currentBlockIndex + 1) * gapBlockLength;
            }
        }
        while(thisIndex < end)
        {
            char currentChar = sequence.charAt(thisIndex);
            if(currentChar == '-')
            {
                gapCount++;
            }
            thisIndex++;
        }
        return gapCount;
    }

    /**
     * Classifies the inclusive range start..end as ALL gaps, NONE, or a mix (SOME). It returns
     * UNKNOWN when the table is not ready, a callback is given and the range spans more than 200
     * characters. An end before start throws.
     */
    public GapStatus.Gaps getGaps(int start, int end, SimpleListener callback)
    {
        if(end < start)
        {
            throw new IllegalArgumentException(start + " > " + end);
        }

        boolean foundGap = false;
        boolean foundResidue = false;
        if(sequence instanceof SequenceCharSequence)
        {
            SequenceCharSequence sequenceCharSequence = (SequenceCharSequence)sequence;
            // Leading and trailing gap runs known to the SequenceCharSequence are trimmed off the
            // range and recorded as gaps found. If nothing remains, the range held only gaps.
            if(start < sequenceCharSequence.getLeadingGapsLength())
            {
                foundGap = true;
                start = sequenceCharSequence.getLeadingGapsLength();
            }
            if(end >= sequenceCharSequence.getTrailingGapsStartIndex())
            {
                foundGap = true;
                end = sequenceCharSequence.getTrailingGapsStartIndex() - 1;
            }
            if(end < start)
            {
                return GapStatus.Gaps.ALL;
            }
        }

        final int gapBlockLength = 100;
        int startIndexOfAllGapBlock = -1;
        int endIndexOfAllGapBlock = -1;

        if(calculated)
        {
            //first do a cached calculation for the entire range
            int startBlockIndex = start / gapBlockLength;
            int endBlockIndex = end / gapBlockLength + 1;

            //only if the end block index is within the cached range
            if(endBlockIndex <= sequence.length() / gapBlockLength)
            {
                // This shortcut is used only when every covering block is full, since a partial
                // last block has no table entry.
                int endCount;
                int startCount;
                endCount = gapCounts[endBlockIndex];
                startCount = gapCounts[startBlockIndex];

                int numberOfGapsInRange = endCount - startCount;

                //if the blocks covering the range contain no gaps then we're done
                if(numberOfGapsInRange == 0)
                {
                    // No gaps in the covering blocks means none in the range, but gaps trimmed
                    // from the ends still make the result SOME.
                    return foundGap ? GapStatus.Gaps.SOME : GapStatus.Gaps.NONE;
                }

                // Every covering block is all gaps, and the range lies inside them.
                if(numberOfGapsInRange == (endBlockIndex - startBlockIndex) * gapBlockLength)
                {
                    return GapStatus.Gaps.ALL;
                }
            }
			//see if there is a whole block we can skip over
			int startFull = (start + gapBlockLength - 1) / gapBlockLength;
			// Blocks startFull..endFull-1 lie wholly inside the range. Start 150 and end 420 give
			// startFull 2 and endFull 4, characters 200..399; their result is folded into foundGap
			// or foundResidue and the scan below jumps over them.
			int endFull = (end + 1) / gapBlockLength;
			if(endFull > startFull)
			{
				int numberOfGapsInRange = gapCounts[endFull] - gapCounts[startFull];
				if(numberOfGapsInRange == 0)
				{
					foundResidue = true;
				}
				else if(numberOfGapsInRange == (endFull - startFull) * gapBlockLength)
				{
					foundGap = true;
				}
				else
				{
					// Those inner blocks already contain both gaps and residues.
					return GapStatus.Gaps.SOME;
				}
				startIndexOfAllGapBlock = startFull * gapBlockLength;
				endIndexOfAllGapBlock = endFull * gapBlockLength;
			}

        }
        else
        {
            if(callback != null)
            {
                // Without the table, short ranges are scanned directly and longer ones wait for
                // the background count. With no callback, the whole range is scanned whatever its
                // size.
                boolean hasWaited = (end - start) > 200;
                if(hasWaited)
                {
                    if(!listeners.contains(callback))
                    {
                        listeners.add(callback);
                    }
                    startGapCounting();

                    return GapStatus.Gaps.UNKNOWN;
                }
            }
        }

        char currentChar;
        // Stops as soon as both a gap and a residue have been seen, including any recorded before
        // the loop.
        for(int thisIndex = start; thisIndex <= end; thisIndex++)
        {
            if(thisIndex == startIndexOfAllGapBlock)
            {
                // Jumps past the inner blocks already classified; the character at
                // endIndexOfAllGapBlock is then read in this same pass.
                thisIndex = endIndexOfAllGapBlock;
                if(thisIndex > end)
                {
                    break;
                }
            }
            currentChar = sequence.charAt(thisIndex);
            if(currentChar == '-')
            {
                if(foundResidue)
                {
                    return GapStatus.Gaps.SOME;
                }
                foundGap = true;
            }
            else
            {
                if(foundGap)
                {
                    return GapStatus.Gaps.SOME;
                }
                foundResidue = true;
            }
        }
        if(foundGap)
        {
            return GapStatus.Gaps.ALL;
        }
        assert foundResidue;
        
        return GapStatus.Gaps.NONE;
    }

    /**
     * Requests that the cache abort the gap calculation. Call waitForAbort() before using the cache again.
     */
    public void abortCalculation()
    {
        // Only a running job is flagged. The flag stays set until waitForAbort clears it, and any
        // job started in between would stop at once.
        if(calculating)
        {
            abortRequested = true;
        }
    }

    public boolean isCalculating()
    {
        return calculating;
    }

    /**
     * Blocks until any running calculation has stopped, then clears the cached state.
     */
    public void waitForAbort()
    {
        long startTime = Logs.start();
        // Polls every 20 ms and ignores interrupts, continuing to wait. The log call reports waits
        // longer than 100 ms.
        while(calculating)
        {
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
            }
        }
        Logs.duration(startTime, 100, "Should be quick to abort calculation is this is locking up the swing thread");

        //clear flags
        calculated = false;
        // Clearing calculated makes the next query start a fresh count instead of reading a table
        // the stopped job may have filled only in part.
        abortRequested = false;
    }

    private void startGapCounting()
    {
        // Only one job runs at a time; queries made while it runs just add their listeners.
        if(calculating)
        {
            return;
        }
        calculating = true;

        Runnable calculation = new Runnable()
        {
            public void run()
            {
                final int gapBlockLength = 100;

                int sequenceLength = sequence.length();
                int maxIndex = sequenceLength / gapBlockLength;
                int minIndex = 0;

                // An existing array is reused when it is large enough; a new one gets 100 spare
                // entries so a somewhat longer sequence needs no new allocation.
                if(gapCounts == null || gapCounts.length < maxIndex + 1)
                {
                    gapCounts = new int[maxIndex + 1 + 100];
                }
                int total = 0;
                gapCounts[minIndex] = 0;
                // Counts only full 100-character blocks, re-reading sequence.length() on each
                // pass; entry index/100 + 1 receives the running total.
                for(int index = minIndex * gapBlockLength; !abortRequested && index <= sequence.length() - gapBlockLength; index += gapBlockLength)
                {
                    int thisCount = CharSequenceUtilities.count('-', sequence.subSequence(index, index + gapBlockLength));
                    total += thisCount;
                    gapCounts[index / gapBlockLength + 1] = total;
                }
                // calculated becomes true even after an abort; waitForAbort resets it.
                calculated = true;
                calculating = false;

                // Listeners are told only when the count ran to completion.
                if(!abortRequested)
                {
                    notifyListeners();
                }
            }
        };

        queue.enqueue(calculation);
    }

    private void notifyListeners()
    {
        // The callbacks run later through Utils.invokeLater, not on the queue's thread.
        Utils.invokeLater(new Runnable()
        {
            public void run()
            {


                // Copying and then clearing means a listener that queries again from objectChanged
                // re-registers in the fresh list instead of disturbing this loop.
                List<SimpleListener> listenerCopy = new ArrayList<SimpleListener>(listeners);
                listeners.clear();
                for (SimpleListener simpleListener : listenerCopy) {
                    simpleListener.objectChanged();
                }
            }
        });
    }

}
