package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.IntList;

/**
 * Keeps track of the positions, span and use count of reads aligned to a sequence.
 */
public class PositionTracker {
    private String name;
    public int maxEnd;
    public int maxStart;
    public int minStart;
    IntList positions = new IntList();
    private int useCount = 0;

    /**
     * Cleared by add() as soon as a start is lower than the one before, so positions taken in
     * order need no sort.
     */
    boolean sorted; // are the positions sorted? Required for getSamplePositions
    private boolean compacted = false;

    /**
     * A long, because summing many read lengths can go past the int range.
     */
    private long totalSpan = 0; // total length of the read alignments against this position.

    /**
     * @param name the name of this PositionTracker, normally corresponds to the reference
     */
    public PositionTracker(String name) {
        this.name = name;
        maxEnd = 0;
        maxStart = 0;
        // Starts at Integer.MAX_VALUE so the first add() always lowers it to a real start.
        minStart = Integer.MAX_VALUE;
        sorted = true;
    }

    /**
     * Records that the read starting at <code>start</code> (1-based) is aligned to this reference.
     * @param start the first aligned reference base. 1-based.
     * @param end the last aligned reference base, 1-based
     * @param signature the signature for this read
     * @throws DocumentImportException if there is not enough memory to store the position.
     */
    public void add(int start, int end, String signature) throws DocumentImportException {
        if(!positions.isEmpty()) {
            // Only compares with the last start. One out-of-order start is enough to mark the
            // whole list unsorted.
            if(start < positions.get(positions.size() - 1)) {
                sorted = false;
            }
        }
        try {
            positions.add(start);
        }
        catch(OutOfMemoryError e) {
            // Turns running out of memory on a large import into an import error the caller can
            // report.
            throw new DocumentImportException(e.getMessage(), e);
        }
        if(end > maxEnd) {
            maxEnd = end;
        }
        if(start < minStart) {
            minStart = start;
        }
        if(start > maxStart) {
            maxStart = start;
        }

        // Reads whose end is before their start add nothing to the total span.
        if(end >= start) {
            totalSpan += end - start + 1;
        }
    }

    /**
     * The span of all reads aligned to this reference.
     * @return the span
     */
    int getSpan() {
        return maxEnd - minStart + 1;
    }

    private void ensureSorted() {
        // The compacted flag stops a second sort, even if later adds leave the list unsorted
        // again.
        if(!sorted && !compacted) {
            positions.sort();
            compacted = true;
        }
    }

    public static int sampleInterval = 100000;
    public int[] getSamplePositions() {
        // The stride is at least sampleInterval, and large enough to give at most about
        // SAMPLE_LIMIT samples. For example, 250000 positions give a stride of max(2500, 100000) =
        // 100000, so the result has 3 entries and reads indices 100000 and 200000. An empty
        // tracker gives {0}.
        int limit = Math.max((positions.size() - 1) / SAMPLE_LIMIT + 1, sampleInterval);

        int[] sorted = new int[(positions.size() - 1) / limit + 1];
        sorted[0] = 0;
        // Sorting must happen before indexing, so that each sample is the start at that rank.
        ensureSorted();
        for (int i = 1; i < sorted.length; i++) {
            sorted[i] = positions.get(limit * i);
        }
        return sorted;
    }

    public int getPositionCount() {
        return positions.size();
    }

    private static final int SAMPLE_LIMIT = 100;

    /**
     * The name of the reference that this tracker corresponds to.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Change the name of this tracker. The new name is the value returned by {@link #getName()}.
     * @param name the new name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Increments the usage count for this tracker.
     */
    public void incrementUseCount() {
        this.useCount++;
    }

    /**
     * returns the usage count for this tracker. The use count should be the number of reads that match to this
     * tracker's reference
     * @return the use count
     */
    public int getUseCount() {
        return useCount;
    }

    /**
     *
     * @return the total of the spans of all reads aligned to this position.
     */
    public long getTotalSpan() {
        return totalSpan;
    }
}
