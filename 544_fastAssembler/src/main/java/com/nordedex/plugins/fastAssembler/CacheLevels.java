package com.nordedex.plugins.fastAssembler;

/**
 * Used to efficiently locate ContigReads overlapping a specified position.  A number of 'cache levels' are defined.
 * Cache level 'L' includes any contig read 'R' which overlaps the range starting at the position and extending up to
 * levelSize[L] in the current direction.
 * As the direction and position change, the cache levels are lazily updated when the outer level is advanced.  The
 * innermost level is the 'valid' level and contains the same contents as the outer level, but filtered down to
 * match the exact location of interest.  Cache level 0 looks directly at the full Contig.reads list to find relevant
 * ContigReads to maintain the cache.
 */
public class CacheLevels {
    /**
     * One read array per level, each of fixed capacity; a level never holds more reads than its
     * source.
     */
    private final ContigRead[][] levels;
    private final int[] sizes;

    private Contig contig;
    private int limit;
    private int position;
    /**
     * Per level, the position at which the level must be refilled; MIN_VALUE forces a refill on
     * the next advance.
     */
    private final int[] bounds;
    private final int[] counts;
    private final int levelCount;

    private int direction;

    /**
     *
     * @param capacity maximum number of reads held by each level
     * @param sizes the range covered by each level
     */
    CacheLevels(int capacity, int ... sizes) {
        this.levelCount = sizes.length;
        this.sizes = sizes;

        if(levelCount < 1) {
            throw new IllegalArgumentException("cacheLevel sizes="+sizes.length);
        }
        this.levels = new ContigRead[sizes.length][capacity];
        this.bounds = new int[levelCount];
        this.counts = new int[levelCount];
    }

    /**
     * Must be called before advance; direction must be +1 or -1, and position must be on the
     * forward side of limit for +1 and the backward side for -1.
     */
    public void setBounds(Contig contig, int limit, int position, int direction) {
        this.contig = contig;
        this.limit = limit;
        this.position = position;
        this.direction = direction;

        assert(direction < 0 || position >= limit);
        assert(direction > 0 || limit >= position);
        assert(direction == 1 || direction == -1);

        // Invalidates every level so the first advance rebuilds all from the contig.
        for(int i=0; i<levelCount; i++) {
            bounds[i] = Integer.MIN_VALUE;
        }
    }

    /**
     * Update the cache levels for the specified position if necessary.
     */
    public void advance(int position) {
        // Levels are checked outer to inner, so a refilled outer level is already current when the
        // inner level filters from it.
        for(int level=0; level<levelCount; level++) {
            // 'level0' operates on the full contig list. 'levelN' operates on the up-level cache
            /// which will have a different 'optimal position' when the direction is reversed.
            if((direction==1 && position>=bounds[level]) || (direction==-1 && position<=bounds[level])) {
                int effectivePosition = position;

                // effectivePosition is the position to use in the level cache such that all terms required
                // by the child cache are included.  For the backward case, it is the maximum possible
                // position of the 'previous' ContigRead in the sequence. For the forward case, the optimal position
                // of an older child read is significant.
                int cacheEndPosition=0;
                if(direction==1) {
                    // The cached range is capped 10 beyond the stored position, so it never
                    // extends further than that even for large level sizes.
                    cacheEndPosition = Math.min(this.position+10, effectivePosition+sizes[level]);
                }
                else {
                    cacheEndPosition = Math.max(this.position-10, effectivePosition-sizes[level]);
                }
                // The next refill happens one step past the cached end.
                bounds[level] = cacheEndPosition + direction;
                int at = 0;
                ContigRead[] toCache = levels[level];
                ContigRead[] fromCache;
                int fromCount;

                if(level==0) {
                    fromCache = contig.reads;
                    fromCount = contig.readCount;
                }
                else {
                    fromCache = levels[level-1];
                    fromCount = counts[level-1];
                }
                for(int i=0; i<fromCount; i++) {
                    ContigRead test = fromCache[i];
                    // Keeps reads whose span intersects [effectivePosition, cacheEndPosition].
                    if(test.getStart()<=cacheEndPosition && test.getEnd()>=effectivePosition) {
                        toCache[at++] = test;
                    }
                }
                counts[level] = at;
                if(level+1<levelCount) {
                    // Forces the inner level to refill on this same call because its source
                    // changed.
                    bounds[level+1] = position;
                }
            }
        }
    }

    /**
     * Results come only from the innermost level.
     */
    public int getCount() {
        return counts[levelCount-1];
    }

    public ContigRead get(int i) {
        return levels[levelCount-1][i];
    }

    /**
     * Moves all bounds and the stored position one step against the direction, keeping them
     * consistent with each other.
     */
    public void shift() {
        for(int i=0; i<levelCount; i++) {
            bounds[i] -= direction;
        }
        position -= direction;
    }

    // position must be past the current position or the cached data will miss register
    public void setPosition(int position) {
        if(direction == 1) {
            this.position = Math.max(this.position, position);
        }
        else {
            this.position = Math.min(this.position, position);
        }
    }

    public int getPosition() {
        return position;
    }

    public int getLimit() {
        return limit;
    }
}
