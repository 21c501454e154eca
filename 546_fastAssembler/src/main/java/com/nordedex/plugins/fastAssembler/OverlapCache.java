package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import unnamed.DebugLog;
import unnamed.BlastOutput;

/**
 *  Used to determine at each step of contig building, which sequences overlap the consensus.
 *  Note that the direction is always up (1) or down (-1).
 *  The cache has one level per entry of the sizes passed to the constructor:
 *  - level 0 - sequences of the source contig
 *  - further levels - just sequences in the previous level
 *  Each level keeps the sequences which overlap the range starting at the current position
 *  and extending by that level's size (bounded by the limit).
 */
public class OverlapCache {
    /**
     * Row per level, each with room for capacity reads; a row holds the reads kept by the last
     * refill of that level.
     */
    private final ContigRead[][] levels;
    private final int[] cacheSizes;
    private Contig source;
    /** The first consensus position used for this cache */
    private int start;
    /** The current (i.e. top or bottom) position of the consensus range cached */
    private int limit;
    private final int[] thresholds;
    private final int[] counts;
    private final int levelCount;
    /**
     * Level 0 may cache up to this many positions past the limit, so a limit moved later by
     * updateLimit can still find reads already cached.
     */
    private static final int margin = 10;
    private int direction;

    /**
     * At least one size is required; the last level is the one read by overlapCount and
     * getOverlap. An OutOfMemoryError from a large capacity is rethrown as a
     * DocumentOperationException.
     */
    OverlapCache(int capacity, int... sizes) throws DocumentOperationException {
        levelCount = sizes.length;
        cacheSizes = sizes;
        if (levelCount < 1)
            throw new IllegalArgumentException("cacheLevel sizes=" + sizes.length);

        try {
            levels = new ContigRead[sizes.length][capacity];
        } catch (OutOfMemoryError error) {
            throw new DocumentOperationException(error);
        }

        thresholds = new int[levelCount];
        counts = new int[levelCount];
    }

    public long estimateBytes() {
        // Scales with levels times capacity, e.g. 3 levels of 10000 entries give 30000 times the
        // per-entry bytes.
        return BlastOutput.bytesPerEntry * levels.length * levels[0].length;
    }

    /**
     * Reset the cache prior to caching at a given offset.
     */
    public void reset(Contig source, int start, int limit, int direction) {
        this.source = source;
        this.start = start;
        this.limit = limit;
        this.direction = direction;
        if (direction > 0)
            assert limit >= start;
        if (direction < 0)
            assert start >= limit;
        assert direction == 1 || direction == -1;

        // Every threshold starts at the minimum value, so for direction 1 the first extendTo
        // refills all levels.
        for (int level = 0; level < levelCount; level++) {
            thresholds[level] = Integer.MIN_VALUE;
        }
    }

    /**
     * Extend the cache to start working at a position further 'up' or 'down' the contig.
     */
    public void extendTo(int current) {
        for (int level = 0; level < levelCount; level++) {
            // A level is refilled only once current passes its threshold; until then its reads
            // still cover the position.
            if ((direction == 1 && current >= thresholds[level]) || (direction == -1 && current <= thresholds[level])) {
                int end;
                if (direction == 1)
                    end = Math.min(limit + margin, current + cacheSizes[level]);
                else
                    end = Math.max(limit - margin, current - cacheSizes[level]);

                // The next refill is due one step past the covered end, e.g. 131 for end 130.
                thresholds[level] = end + direction;
                int count = 0;
                ContigRead[] out = levels[level];
                ContigRead[] in;
                int in_length;
                // Level 0 filters the whole source contig; each deeper level filters only what the
                // level above kept, so deeper levels use smaller sizes to stay within it.
                if (level == 0) {
                    in = source.sequences;
                    in_length = source.sequenceCount;
                } else {
                    in = levels[level - 1];
                    in_length = counts[level - 1];
                }

                for (int i = 0; i < in_length; i++) {
                    ContigRead read = in[i];
                    // Keeps reads overlapping current..end. The test assumes current <= end, so
                    // for direction -1 the range reverses and this condition may need rechecking
                    // if that direction is used.
                    if (read.getStart() <= end && read.getEnd() >= current) {
                        out[count++] = read;
                    }
                }
                counts[level] = count;
                // Setting the next threshold to current forces the deeper level to refill from the
                // fresh parent list in this same pass.
                if (level + 1 < levelCount)
                    thresholds[level + 1] = current;
            }
        }
    }

    public int overlapCount() {
        return counts[levelCount - 1];
    }

    public void dumpOverlaps() {
        DebugLog.log(overlapCount() + " Overlapping sequences:");
        for (int i2 = 0; i2 < overlapCount(); i2++) {
            ContigRead read = getOverlap(i2);
            DebugLog.log("Found " + read.sequenceIndex + " at " + read.getStart() + " -> " + read.getEnd());
        }
    }

    public ContigRead getOverlap(int i) {
        return levels[levelCount - 1][i];
    }

    /**
     * Clears every threshold so the next extendTo refills all levels, and pulls the limit back one
     * position.
     */
    public void advance() {
        for (int level = 0; level < levelCount; level++) {
            thresholds[level] = direction == 1 ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        }
        limit -= direction; // step the limit back by one position
    }

    public void updateLimit(int newLimit) {
        if (direction == 1) {
            // The limit only moves outward in the travel direction, never back.
            limit = Math.max(limit, newLimit);
        } else {
            limit = Math.min(limit, newLimit);
        }
    }

    public int getLimit() {
        return limit;
    }

    public int getStart() {
        return start;
    }
}
