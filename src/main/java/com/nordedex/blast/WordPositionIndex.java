/*
 * Builds a bucketed index of (first, second) value pairs keyed by word code, in two passes:
 * countEntry is called once per entry to count occurrences, prepareStorage turns the counts into
 * start offsets and allocates storage, then storePosition must be called again for exactly the
 * same entries to fill each word's slots. After that a word's entries lie between getWordStart and
 * getWordEnd and are read with getFirstValue and getSecondValue. Value arrays are bytes when every
 * counted value is below 256, and the first-value array is skipped altogether when all first
 * values are zero.
 */
package com.nordedex.blast;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

/**
 * Stores aligner data in an efficient compact data structure. There are specialized versions of some arrays
 * which are allocated as byte[] when the values fit, to reduce memory requirements.
*/
final class WordPositionIndex {
    /**
     * Holds per-word counts until prepareStorage, and start offsets afterwards.
     */
    private final int[] wordStarts;
    private int[] positions;
    private byte[] positionsSmall;
    private int[] secondaryValues;
    private byte[] secondaryValuesSmall;
    private int[] fillCounters;
    private int totalEntries;
    private int distinctWords;
    private int maxSecondValue;
    private int maxFirstValue;
    private int maxWordCount = Integer.MAX_VALUE;  // words occurring more often than this are dropped

    public WordPositionIndex(int maximumNumberOfWords) throws DocumentOperationException {
        try {
            wordStarts = new int[maximumNumberOfWords];
            checkMemory();
        } catch(OutOfMemoryError e) {
            // Estimated at four bytes per word slot; the long multiply avoids int overflow.
            throw notEnoughMemoryException(maximumNumberOfWords*4L);
        }
    }

    public void setMaxWordCount(int maxWordCount) {
        this.maxWordCount = maxWordCount;
    }

    private void checkMemory() throws DocumentOperationException {
        if(SystemUtilities.isAvailableMemoryLessThan(20)) {
            throw notEnoughMemoryException(0L);
        }
    }

    public int getWordStart(int word) {
        return wordStarts[word];
    }

    public int getWordEnd(int word) {
        // The last word's range ends at the total entry count, since no next start exists.
        if(word == wordStarts.length-1) {
            return totalEntries;
        }
        return wordStarts[word+1];
    }

    public void countEntry(int word, int pos1, int pos2) {
        // A zero count means this is the word's first sighting.
        if(wordStarts[word] == 0) {
            distinctWords++;
        }
        wordStarts[word]++;
        totalEntries++;
        if(pos1 > maxFirstValue) {
            maxFirstValue = pos1;
        }
        if(pos2 > maxSecondValue) {
            maxSecondValue = pos2;
        }
    }

    public void prepareStorage() throws DocumentOperationException {
        try {
            int total = 0;
            for(int i=0; i<wordStarts.length; i++) {
                // A word counted more often than maxWordCount gets an empty range, so
                // storePosition later ignores it and its entries leave the totals.
                if(wordStarts[i] > maxWordCount) {
                    distinctWords--;
                    totalEntries -= wordStarts[i];
                    wordStarts[i] = 0;
                }
                // Prefix sum: counts [2,0,3] become starts [0,2,2] with a total of 5.
                int nextTotal = total+wordStarts[i];
                wordStarts[i] = total;
                total = nextTotal;
            }

            if(maxFirstValue >= 256) {
                positions = new int[totalEntries];
                positionsSmall = null;
            } else if(maxFirstValue > 0) {
                positions = null;
                positionsSmall = new byte[totalEntries];
            } else {
                positions = null;
                positionsSmall = null;
            }
            // Small second values only go into bytes when the first values need the int array, so
            // an int array for the fill counters is always present.
            if(maxSecondValue < 256 && maxFirstValue >= 256) {
                // store the second values as bytes when they fit
                secondaryValuesSmall = new byte[totalEntries];
                secondaryValues = null;
            } else {
                secondaryValuesSmall = null;
                secondaryValues = new int[totalEntries];
            }

            if(positions != null) {
                fillCounters = positions;
            } else {
                // used during construction, for efficiency sake, after positions have been filled we use them for
                // both - so the same array does double duty.
                fillCounters = secondaryValues;
            }
            checkMemory();
        } catch(OutOfMemoryError e) {
            // try and figure out exactly what memory was needed for the user's benefit
            long memoryNeeded = 0;
            // Mirrors the allocation choices above to report the bytes needed.
            if(this.maxFirstValue >= 256) {
                memoryNeeded += totalEntries*4L;
            } else if(maxFirstValue > 0) {
                memoryNeeded += totalEntries;
            }
            if(maxSecondValue < 256 && maxFirstValue >= 256) {
                memoryNeeded += totalEntries;
            } else {
                memoryNeeded += totalEntries*4L;
            }
            throw notEnoughMemoryException(memoryNeeded);
        }
    }

    public void storePosition(int word, int pos1, int pos2) {
        int wordStart = getWordStart(word);
        int wordEnd = getWordEnd(word)-1;  // last index of this word's entries
        if(wordEnd < wordStart) {
            // word was not used.
            return;
        }
        // Slots start at zero, so the counter counts from zero; the word's last store writes into
        // that slot and replaces the counter with real data. Calling storePosition more often than
        // countEntry was called for a word would break this.
        int numberSoFar = fillCounters[wordEnd]++;  // the fill counter of a word lives in its last slot
        assert numberSoFar <= wordEnd-wordStart : "numberSoFar="+numberSoFar+" lastIndex="+wordEnd+" firstIndex="+wordStart+" word="+word;
        int index = wordStart +numberSoFar;
        if(positions != null) {
            positions[index] = pos1;
        } else if(positionsSmall != null) {
            positionsSmall[index] = (byte)pos1;
        }
        if(secondaryValues != null) {
            secondaryValues[index] = pos2;
        } else {
            secondaryValuesSmall[index] = (byte)pos2;
        }
    }

    public int getFirstValue(int index) {
        if(positions != null) {
            return positions[index];
        } else if(positionsSmall != null) {
            // Masks the signed byte back to 0..255, e.g. -56 becomes 200.
            return (positionsSmall[index]+256)&0xff;
        }
        return 0;
    }

    public int getSecondValue(int index) {
        if(secondaryValues != null) {
            return secondaryValues[index];
        } else {
            return (secondaryValuesSmall[index]+256)&0xff;
        }
    }

    private static DocumentOperationException notEnoughMemoryException(long memoryNeeded) {
        // The reported need includes 20 MB (20*1024*1024 bytes) of headroom.
        String message = "There is not enough memory available. "+ StringUtilities.bytesToString(memoryNeeded+20*1024*1024)+" required. "+ ErrorUtilities.OUT_OF_MEMORY_SUGGESTION;
        return new DocumentOperationException(message);
    }
}
