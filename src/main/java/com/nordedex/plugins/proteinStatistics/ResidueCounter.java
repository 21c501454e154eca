package com.nordedex.plugins.proteinStatistics;

import java.util.Arrays;

/**
 * Counts occurrences of distinct characters below 256, in the order they were first seen.
 */
class ResidueCounter {
    private static final int ALPHABET_SIZE = 256;

    /** Mapping character as integer of index in {@link #charsSeen} char array, indexed by integer from char.
     * Negative values map to array element being empty, i.e. this character has not yet been seen.
     */
    int[] indexByChar;
    /** Characters seen. Characters located at index 0 -> distinctCount. */
    char[] charsSeen;
    /** Count of the number of times each char has been seen, indexed similarly to charsSeen */
    int[] counts;
    /** How many distinct characters have been seen */
    int distinctCount;

    public ResidueCounter() {
        indexByChar = new int[ALPHABET_SIZE];
        charsSeen = new char[ALPHABET_SIZE];
        counts = new int[ALPHABET_SIZE];
        distinctCount = 0;
        reset();
    }

    /**
     * Clears the state of the counter.
     */
    public void reset() {
        // Only the index is cleared; stale entries in charsSeen and counts are overwritten when a
        // slot is reused.
        distinctCount = 0;
        Arrays.fill(indexByChar, -1);
    }

    /**
     * Characters 256 and above are rejected, so residue text must be single-byte.
     */
    public void add(char c) {
        if(c < 0 || c >= 256) {
            throw new IllegalArgumentException("Invalid char: " + c);
        }
        // First sighting assigns the next slot, keeping characters in first-seen order.
        if(indexByChar[c] < 0) {
            indexByChar[c] = distinctCount;
            charsSeen[distinctCount] = c;
            counts[distinctCount] = 0;
            distinctCount++;
        }
        counts[indexByChar[c]]++;
    }

    public int size() {
        return distinctCount;
    }

    public char charAt(int charIndex) {
        checkIndex(charIndex);
        return charsSeen[charIndex];
    }

    public int countAt(int index) {
        checkIndex(index);
        return counts[index];
    }

    /**
     * Indices are valid only below distinctCount, not the full array size.
     */
    private void checkIndex(int charIndex) {
        if(charIndex < 0 || charIndex >= size()) {
            throw new IndexOutOfBoundsException("charIndex=" + charIndex + " but expected in range 0->" + size());
        }
    }
}
