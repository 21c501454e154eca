package com.nordedex.utilities;

/**
 * A count per position of a range 0 to length-1, to which whole ranges of positions can be added.
 * Storage is allocated in blocks as positions are first counted.
 */
public class IntervalCounter {
    private final int length;
    private final int blockSize;
    private final int[][] blocks;

    /**
     * @param length    the number of positions
     * @param blockSize how many positions share one allocated block
     */
    public IntervalCounter(int length, int blockSize) {
        this.length = length;
        this.blockSize = blockSize;
        this.blocks = new int[(length + blockSize - 1) / blockSize][];
    }

    /**
     * Adds amount to every position from start to endInclusive; positions outside 0 to length-1 are
     * ignored.
     */
    public void addToRange(int start, int endInclusive, int amount) {
        int from = Math.max(0, start);
        int to = Math.min(length - 1, endInclusive);
        for (int i = from; i <= to; i++) {
            int[] block = blocks[i / blockSize];
            if (block == null) {
                block = blocks[i / blockSize] = new int[blockSize];
            }
            block[i % blockSize] += amount;
        }
    }

    /**
     * @return the count at the position; 0 for positions never counted or outside the range
     */
    public int getCount(int position) {
        if (position < 0 || position >= length) {
            return 0;
        }
        int[] block = blocks[position / blockSize];
        return block == null ? 0 : block[position % blockSize];
    }
}
