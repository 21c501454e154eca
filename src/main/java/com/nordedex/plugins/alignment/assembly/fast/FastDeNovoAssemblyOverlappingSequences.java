package com.nordedex.plugins.alignment.assembly.fast;

/**
 * A caching class for overlapping of sequences in a contig.
 *
 */
public class FastDeNovoAssemblyOverlappingSequences {
    /**
     * One row per cache level, each sized to maximumNumberOfReads; a level never holds more than
     * the level before it, so no row can overflow if level 0 fits.
     */
    private final FastDeNovoAssemblyContigSequence[][] sequences;
    private final int[] cacheLevelSizes;
    private FastDeNovoAssemblyContig contig;
    private int fromIndexInclusive;
    private int toIndexInclusive;
    private final int[] reevaluateAt;
    private final int[] sequenceCounts;
    private final int cacheLevels;

    /**
     * Lets a level's window reach up to 10 columns past toIndexInclusive, so
     * setToIndexInclusiveToAtLeast can extend the range a little without every level being
     * rebuilt.
     */
    private static final int CACHE_LEVEL_OVERRUN = 10;

    /**
     * @param maximumNumberOfReads the maximum number of sequences overlapping any column
     * @param cacheLevelSizes the number of columns in each level.
     */
    FastDeNovoAssemblyOverlappingSequences(int maximumNumberOfReads, int... cacheLevelSizes) {
        cacheLevels = cacheLevelSizes.length;
        this.cacheLevelSizes = cacheLevelSizes;

        // Checked after the fields are assigned; with zero levels the getters would index
        // sequenceCounts[-1].
        if(cacheLevels < 1) {
            throw new IllegalArgumentException("cacheLevel sizes=" + cacheLevelSizes.length);
        }
        sequences = new FastDeNovoAssemblyContigSequence[cacheLevelSizes.length][maximumNumberOfReads];
        reevaluateAt = new int[cacheLevels];
        sequenceCounts = new int[cacheLevels];
    }

    /**
     * Sets the contig that Sequences will be returned for.
     * @param contig the contig to select sequences from.
     * @param fromIndexInclusive the first column that this class will need to return sequences for
     * @param toIndexInclusive the last column that this class will need to return sequences for
     */
    public void setContig(FastDeNovoAssemblyContig contig, int fromIndexInclusive, int toIndexInclusive) {
        this.contig = contig;
        this.fromIndexInclusive = fromIndexInclusive;
        this.toIndexInclusive = toIndexInclusive;

        for (int i = 0; i < cacheLevels; i++) {
            // Integer.MIN_VALUE makes every level rebuild on the next setIndex, so nothing cached
            // for the previous contig is reused.
            reevaluateAt[i] = Integer.MIN_VALUE;
        }
    }

    /**
     * Updates the columns to use for this cache.
     * @param index the new column index to select sequences for.
     */
    public void setIndex(int index) {
        for (int cacheLevel = 0; cacheLevel < cacheLevels; cacheLevel++) {
            // A level is rebuilt only once the index passes the end of its last window. Sizes
            // should shrink from level 0 onwards, since finer levels filter coarser ones.
            if(index >= reevaluateAt[cacheLevel]) {
                final int thisFrom = index;
                // Example: index 100, level size 50, toIndexInclusive 120 gives thisTo = min(130,
                // 150) = 130, so the level is next rebuilt at 131.
                final int thisTo = Math.min(toIndexInclusive + CACHE_LEVEL_OVERRUN, thisFrom + cacheLevelSizes[cacheLevel]);
                reevaluateAt[cacheLevel] = thisTo + 1;

                int sequenceCount = 0;
                final FastDeNovoAssemblyContigSequence[] cache = sequences[cacheLevel];

                // level 0 filters the contig's sequences, each further level filters the level before it
                final FastDeNovoAssemblyContigSequence[] higherLevelCache;
                final int higherLevelCacheLength;

                if(cacheLevel == 0) {
                    higherLevelCache = contig.sequencesInContig;
                    higherLevelCacheLength = contig.numberOfSequences;
                }
                else {
                    higherLevelCache = sequences[cacheLevel - 1];
                    higherLevelCacheLength = sequenceCounts[cacheLevel - 1];
                }

                for (int i = 0; i < higherLevelCacheLength; i++){
                    final FastDeNovoAssemblyContigSequence sequence = higherLevelCache[i];
                    // Keeps sequences whose span intersects [thisFrom, thisTo]; both ends are
                    // inclusive.
                    if(sequence.getLeftHandSidePositionInContig() <= thisTo && sequence.getRightHandSidePositionInContig() >= thisFrom){
                        cache[sequenceCount++]=sequence;
                    }
                }
                sequenceCounts[cacheLevel] = sequenceCount;

                if(cacheLevel + 1 < cacheLevels) {
                    // The next level filtered the old contents of this level, so it must be
                    // rebuilt in this same pass; the loop reaches it next.
                    reevaluateAt[cacheLevel + 1] = index;
                }
            }
        }
    }

    public int getNumberOfOverlappingSequences() {
        // Only the last, narrowest level is read; its window always starts at the most recent
        // setIndex value.
        return sequenceCounts[cacheLevels -1];
    }

    public FastDeNovoAssemblyContigSequence getOverlappingSequence(int overlappingSequenceNumber) {
        return sequences[cacheLevels -1][overlappingSequenceNumber];
    }

    /**
     * Should be called when deleting a column in the contig to keep column references up to date.
     */
    public void columnDeleted() {
        for (int cacheLevel = 0; cacheLevel < cacheLevels; cacheLevel++) {
            // Shifts every rebuild point left one column to match the column that was removed; the
            // cached sequences themselves are not refiltered.
            reevaluateAt[cacheLevel]--;
        }
        toIndexInclusive--;
    }

    public void setToIndexInclusiveToAtLeast(final int nextIndex) {
        toIndexInclusive = Math.max(toIndexInclusive, nextIndex);
    }

    public int getToIndexInclusive() {
        return toIndexInclusive;
    }

    public int getFromIndexInclusive() {
        return fromIndexInclusive;
    }
}
