package com.nordedex.plugins.proteinStatistics;

import java.util.Arrays;

/**
 * Used for counting occurrences of characters.
 */
class CharCounter {
    private static final int charLimit = 256;

    // slots are in order of appearance
    
    int[] slotOf = new int[charLimit];
    char[] chars = new char[charLimit];
    int[] counts = new int[charLimit];
    int size = 0;

    public CharCounter() {
        clear();
    }

    public void clear() {
        size = 0;
        // Clearing only resets size and marks every char unseen; chars and counts keep stale data
        // that add overwrites when a slot is reused, so slot indexes restart at 0.
        Arrays.fill(slotOf, -1);
    }

    public void add(char c) {
        // A char is never negative, so only values of 256 or more are rejected.
        if ((c < 0) || (c >= charLimit)) {
            throw new IllegalArgumentException("Invalid char: " + c);
        }
        // First sighting takes the next slot, so getChar(0) is the earliest distinct char added.
        if (slotOf[c] < 0) {
            slotOf[c] = size;
            chars[size] = c;
            counts[size] = 0;
            size++;
        }
        counts[slotOf[c]]++;
    }

    public int getSize() {
        return size;
    }

    /**
     * Returns the char at the specified 0-based index.
     */
    public char getChar(int charIndex) {
        checkIndex(charIndex);
        return chars[charIndex];
    }

    /**
     * Returns the char count at the specified 0-based index.
     */
    public int getCount(int charIndex) {
        checkIndex(charIndex);
        return counts[charIndex];
    }

    private void checkIndex(int charIndex) {
        // Valid indexes run from 0 to getSize() minus 1.
        if ((charIndex < 0) || (charIndex >= getSize())) {
            throw new IndexOutOfBoundsException("charIndex=" + charIndex + " but expected in range 0->" + getSize());
        }
    }
}
