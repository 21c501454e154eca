package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

/**
 * Collect the reads that overlap a specified region of a reference.
 * As you scan through the reference, adjust the overlap window to reduce the number of reads that
 * need to be intersected against the window.
 *
 * A cache contains a list of all reads that overlap a given range of positions.
 * Each overlap cache is built by filtering the previous (larger) cache with respect to the range,
 * so the innermost cache holds the fewest reads.
 */
public class OverlapCache {
    private final AssemblyRead[][] slots;
    private final int[] sizes;
    private FastDeNovoAssemblyContig contig;
    private int start;
    private int end;
    private final int[] thresholds;
    private final int[] counts;
    private final int levelCount;
    private static final int margin = 10;
    private int direction;
    private int offset;

    /**
     *
     * @param readLength An upper bound on the number of overlapping sequences we will find
     * @param cacheSizes An array containing the cache sizes at each level
     */
    OverlapCache(int readLength, int... cacheSizes) throws DocumentOperationException {
        // The number of levels is fixed by the number of cache sizes; at least one level is
        // required, because getCount and getHit always read the last level.
        levelCount = cacheSizes.length;
        sizes = cacheSizes;
        if (levelCount < 1)
            throw new IllegalArgumentException("cacheLevel sizes=" + cacheSizes.length);
        try {
            // Every level gets readLength slots, and advance writes without a bounds check.
            // readLength must therefore be at least the largest number of reads that can overlap
            // one region. Running out of memory is reported as a DocumentOperationException so the
            // operation fails instead of the JVM.
            slots = new AssemblyRead[cacheSizes.length][readLength];
        } catch (OutOfMemoryError e) {
            throw new DocumentOperationException(e);
        }
        thresholds = new int[levelCount];
        counts = new int[levelCount];
    }

    public long getMemorySize() {
        // The estimate is levels times slots per level, scaled by a per-slot factor.
        return GeneiousBlast.a * slots.length * slots[0].length;
    }

    /**
     * Set the contig and the overlap range to scan
     * @param lead The contig to scan
     * @param start The start of the overlap window
     * @param end The end of the overlap window
     * @param windowDirection The direction of movement (+1 or -1)
     * @param scanOffset Extra distance added to the end of each cached region, in the direction of the scan
     */
    public void setContig(FastDeNovoAssemblyContig lead, int start, int end, int windowDirection, int scanOffset) {
        this.contig = lead;
        // For a circular contig, start and end are clamped into [minPosition + shifted,
        // maxPosition - shifted], where shifted is the extra length beyond circularLength. For
        // example, with length 1100, circularLength 1000 and minPosition 0, the window cannot
        // start before 100.
        if (lead.isCircular()) {
            int shifted = lead.getLength() - lead.circularLength;
            int first = lead.minPosition + shifted;
            int last = lead.maxPosition - shifted;
            if (start < first)
                start = first;
            if (end < first)
                end = first;
            if (start > last)
                start = last;
            if (end > last)
                end = last;
        }
        this.start = start;
        this.end = end;
        this.direction = windowDirection;
        assert windowDirection <= 0 || end >= start;
        assert windowDirection >= 0 || start >= end;
        assert windowDirection == +1 || windowDirection == -1;

        // With direction +1, a threshold of MIN_VALUE is always passed, so the first advance
        // refills every level from the contig.
        for (int level = 0; level < levelCount; level++) {
            thresholds[level] = Integer.MIN_VALUE;
        }
        // The offset is stored with its sign, so adding it to a region end always pushes the end
        // further along the scan.
        this.offset = scanOffset * windowDirection;
    }

    /**
     * Update the cache based on this new location.  Each level whose threshold has been passed is refilled
     * with the reads from the previous level (or from the contig) that come near the overlap window.
     * @param position The current scan position
     */
    public void advance(int position) {
        for (int level = 0; level < levelCount; level++) {
            // A level is rebuilt only once the scan reaches its threshold. Between rebuilds its
            // cached reads are reused as they are.
            if ((direction == 1 && position >= thresholds[level]) || (direction == -1 && position <= thresholds[level])) {
                int regionStart = position;
                int regionEnd;
                if (direction == 1) {
                    // A level covers at most sizes[level] positions past the current position and
                    // never more than margin past the window end. For example, position 100, size
                    // 50 and end 300 give regionEnd 150 and a next threshold of 151.
                    regionEnd = Math.min(end + margin, position + sizes[level]);
                } else {
                    regionEnd = Math.max(end - margin, position - sizes[level]);
                }
                thresholds[level] = regionEnd + direction;
                // The read start is tested against testEnd, which is regionEnd extended by offset.
                // The read end is tested against regionStart.
                int testEnd = regionEnd + offset;

                int count = 0;
                AssemblyRead[] destination = slots[level];
                AssemblyRead[] source;
                int sourceCount;
                // Level 0 filters every read in the contig. Each deeper level filters only the
                // survivors of the level above, so the innermost level is the smallest.
                if (level == 0) {
                    source = contig.sequences;
                    sourceCount = contig.sequenceCount;
                } else {
                    source = slots[level - 1];
                    sourceCount = counts[level - 1];
                }
                for (int i = 0; i < sourceCount; i++) {
                    AssemblyRead hit = source[i];
                    if (hit.getStart() <= testEnd && hit.getEnd() >= regionStart)
                        destination[count++] = hit;
                }
                counts[level] = count;
                // Forcing the next level's threshold to the current position makes it pass in this
                // same call. Every level below a rebuilt level is therefore rebuilt from the fresh
                // data before advance returns.
                if (level + 1 < levelCount)
                    thresholds[level + 1] = position;
            }
        }
    }

    /**
     * The count of the innermost, smallest level, which getHit indexes into.
     */
    public int getCount() {
        return counts[levelCount - 1];
    }

    /**
     * Log the sequences in the innermost cache
     */
    public void logOverlaps() {
        com.nordedex.geneious.common.b.b.a(getCount() + " Overlapping sequences:");
        for (int j = 0; j < getCount(); j++) {
            AssemblyRead read = getHit(j);
            com.nordedex.geneious.common.b.b.a("Found " + read.sequenceIndex + " at " + read.getStart() + " -> " + read.getEnd());
        }
    }

    public AssemblyRead getHit(int i) {
        return slots[levelCount-1][i];
    }

    public void rewind() {
        for (int level = 0; level < levelCount; level++) {
            // Thresholds are reset to the value that is always passed for the current direction,
            // so the next advance rebuilds every level.
            thresholds[level] = direction == 1 ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        }
        // The window end is pulled back by one step against the scan direction.
        end -= direction;
    }

    /**
     * Move the end of the scan window out to the given position if it lies beyond it
     * @param position The position the window must reach
     */
    public void clipEnd(int position) {
        // The end only ever moves outward in the scan direction; a position inside the window
        // leaves it unchanged.
        if (direction == 1)
            this.end = Math.max(end, position);
        else
            this.end = Math.min(end, position);
    }

    public int getEnd() {
        return end;
    }

    public int getStart() {
        return start;
    }
}
