package com.nordedex.blast;

/**
 * Index from each word to the sequences and positions where it occurs.
 * Words are counted in a first pass and stored in a second pass.
 */
class WordIndex {
    /**
     * Occurrence count per word from the counting pass. It is indexed by word, so words must lie
     * in [0, numberOfWords).
     */
    private final int[] counts;
    /**
     * Prefix sums of the kept counts, with one extra slot. Word w occupies [starts[w],
     * starts[w+1]) in sequenceIndices and positions. For counts {2,5,1} with a limit of 4, starts
     * becomes {0,2,2,3}, so the middle word gets an empty range.
     */
    private final int[] starts;
    private int[] filled;
    private int[] sequenceIndices;
    private int[] positions;
    private int maxWordRepetitions = Integer.MAX_VALUE;

    WordIndex(int numberOfWords) {
        counts = new int[numberOfWords];
        starts = new int[numberOfWords + 1];
    }

    void setMaxWordRepetitions(int maxWordRepetitions) {
        this.maxWordRepetitions = maxWordRepetitions;
    }

    void countWord(int word, int sequenceIndex, int position) {
        // The sequence and position arguments are ignored here. They are accepted only so both
        // passes can make the same call.
        counts[word]++;
    }

    /**
     * Converts the counts into bucket offsets and allocates the storage. It must run exactly once,
     * between the counting pass and the adding pass.
     */
    void finishedAdding() {
        int total = 0;
        for (int word = 0; word < counts.length; word++) {
            starts[word] = total;
            // words repeated too often are left out of the index
            if (counts[word] <= maxWordRepetitions) {
                total += counts[word];
            }
        }
        starts[counts.length] = total;
        filled = new int[counts.length];
        sequenceIndices = new int[total];
        positions = new int[total];
    }

    /**
     * Stores one occurrence in the next free slot of the word's bucket. The bound check drops
     * writes for filtered words, and also for any occurrence beyond the counted number.
     */
    void addWord(int word, int sequenceIndex, int position) {
        int index = starts[word] + filled[word];
        if (index < starts[word + 1]) {
            sequenceIndices[index] = sequenceIndex;
            positions[index] = position;
            filled[word]++;
        }
    }

    int getStart(int word) {
        return starts[word];
    }

    /**
     * Exclusive end of the word's bucket. getStart equals getEnd for a word that never occurred or
     * was filtered out.
     */
    int getEnd(int word) {
        return starts[word + 1];
    }

    int getSequenceIndex(int index) {
        return sequenceIndices[index];
    }

    int getPosition(int index) {
        return positions[index];
    }
}
