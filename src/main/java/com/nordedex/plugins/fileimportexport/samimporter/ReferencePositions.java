package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.utilities.IntList;

/**
 * Tracks the start positions and furthest end of the alignments on one reference, for splitting it
 * into chunks.
 */
public class ReferencePositions {
    final String referenceName;
    int maxEnd;
    /**
     * The start positions of all alignments added to this reference, in the order they were added
     */
    IntList positions = new IntList();
    boolean sorted;

    private boolean compacted = false;

    public ReferencePositions(String referenceName) {
        this.referenceName = referenceName;
        maxEnd = 0;
        sorted = true;
    }

    public void addPosition(int start, int end, String readName) {
        // Sorted stays true only while each start is at or above the previous one.
        if (!positions.isEmpty() && start < positions.get(positions.size() - 1)) {
            sorted = false;
        }
        positions.append(start);
        if (end > maxEnd) {
            this.maxEnd = end;
        }
    }

    /**
     * Sorts at most once; after that, compacted stops later calls from sorting again.
     */
    private void sortPositions() {
        if (sorted || compacted) {
            return;
        }
        positions.sort();
        compacted = true;
    }

    static int minChunkSize = 100000;

    /**
     * Example: 5,000,000 positions give chunk size max(50000, 100000) = 100000, so 50 chunk
     * starts.
     */
    public int[] getChunkStarts() {
        //the chunk size is at least minChunkSize and large enough to give no more than about 100 chunks

        int chunkSize = Math.max((positions.size() - 1) / 100 + 1, minChunkSize);
        // With no positions this still yields one chunk starting at 0.
        int[] starts = new int[(positions.size() - 1) / chunkSize + 1];
        starts[0] = 0;
        // Positions must be sorted before chunk boundaries are read from them.
        sortPositions();
        for (int i = 1; i < starts.length; i++) {
            starts[i] = positions.get(i * chunkSize);
        }
        return starts;
    }

    int getPositionCount() {
        return positions.size();
    }
}
