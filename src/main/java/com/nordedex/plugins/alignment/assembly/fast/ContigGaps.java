/*
 * Holds the gaps inserted into a contig consensus as two parallel arrays: the unpadded position of
 * the character each gap run sits before, and the run's positive length, with positions strictly
 * increasing. Instances are not changed after construction; the factories, the nested Builder and
 * every editing method (plus, minus, moveGapLeft, addGap and the like) return this, NONE or a new
 * instance. Every new instance with gaps is created through forUnpaddedGaps, which hands out a
 * shared cached instance for a single one-cell gap near the origin and interns one-element arrays.
 * The query methods convert between padded (gapped) and unpadded coordinates by walking the sorted
 * gaps from the left.
 */
package com.nordedex.plugins.alignment.assembly.fast;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.Arrays;

final class ContigGaps {
    /**
     * Sum of all sizes, computed once in the constructor; it is zero only for an instance without
     * gaps, since every size is at least 1.
     */
    private final int totalLengthOfGaps;

    /**
     * Strictly increasing unpadded positions, never Integer.MAX_VALUE; they may be negative or lie
     * past the sequence end, where createGappedSequence puts the gaps before the first or after
     * the last character.
     */
    private int[] positions;
    /**
     * Parallel to positions; sizes[i] is the number of gap cells inserted before unpadded
     * character positions[i], always at least 1.
     */
    private int[] sizes;
    /**
     * Must be initialised before NONE, because intern returns this array for zero-length input.
     */
    public static final int[] EMPTY_INT_ARRAY = new int[0];
    private static final boolean[] EMPTY_BOOLEAN_ARRAY = new boolean[0];


    /**
     * Built during static initialisation before SINGLE_VALUE_ARRAYS is assigned; this works only
     * because intern returns at its zero-length check without touching that table.
     */
    public static final ContigGaps NONE = new ContigGaps(EMPTY_INT_ARRAY, EMPTY_INT_ARRAY);


    /**
     * Checks the invariants the lookup methods depend on, so duplicate positions must already be
     * merged by the caller, by mergeGapsAtTheSameLocation or by a Builder.
     */
    private ContigGaps(int[] positions, int[] sizes) {
        if(positions.length != sizes.length) {
            throw new IllegalArgumentException("positions.length="+positions.length+" and sizes.length="+sizes.length);
        }
        int gapCount = 0;
        for(int i=0; i<sizes.length; i++) {
            if(sizes[i] <= 0) {
                throw new IllegalArgumentException("sizes["+i+"]="+sizes[i]);
            }
            if(i > 0 && positions[i] <= positions[i-1]) {
                throw new IllegalArgumentException("Positions must be increasing, but positions["+(i-1)+"]="+positions[i-1]+" and positions["+i+"]="+positions[i]);
            }
            // plus uses Integer.MAX_VALUE as the marker for an exhausted gap list, so no stored
            // position may equal it.
            if(positions[i] == Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Integer.MAX_VALUE is not an valid position");
            }
            gapCount += sizes[i];
        }

        // The arrays are kept as given or swapped for a shared cached array, never copied, so
        // callers must not modify them afterwards.
        this.positions = intern(positions);
        this.sizes = intern(sizes);
        this.totalLengthOfGaps = gapCount;
    }

    /**
     * @param gapPositions unpadded positions (positions in unpadded consensus).
     * @param gapSizes the sizes of gaps in contig consensus. The gaps are inserted before the nucleotide with the
     * given position.
     */
    public static ContigGaps forUnpaddedGaps(int[] gapPositions, int[] gapSizes) {
        // Without merging, two equal adjacent positions reach the constructor and are rejected as
        // not increasing.
        return forUnpaddedGaps(gapPositions, gapSizes, false);
    }

    /**
     * @param gapPositions unpadded positions (positions in unpadded consensus).
     * @param gapSizes the sizes of gaps in contig consensus. The gaps are inserted before the nucleotide with the
     * given position.
     * @param mergeGapsAtTheSameLocation if true then two gaps at gapPositions[i] and gapPositions[i+1]=gapPositions[i]
     * will be merged by adding their gapSizes.
     */
    public static ContigGaps forUnpaddedGaps(int[] gapPositions, int[] gapSizes, boolean mergeGapsAtTheSameLocation) {
        // A null or empty position array yields NONE; sizes may then be null too, but a non-empty
        // sizes array is a mismatch.
        if(gapPositions == null || gapPositions.length == 0) {
            if(gapSizes != null && gapSizes.length != 0) {
                throw new IllegalArgumentException("positions and sizes are not equal lengths");
            }

            return NONE;
        }
        if(gapPositions.length != gapSizes.length) {
            throw new IllegalArgumentException("positions.length="+gapPositions.length+" and sizes.length="+gapSizes.length);
        }

        // Merges only neighbours with equal positions; for example positions [1,1,4] with sizes
        // [2,1,3] become [1,4] with [3,3]. Unsorted input still fails in the constructor.
        if(mergeGapsAtTheSameLocation) {
            int duplicatePositionCount=0;
            for(int i=1; i<gapPositions.length; i++) {
                if(gapPositions[i] == gapPositions[i-1]) {
                    duplicatePositionCount++;
                }
            }
            if(duplicatePositionCount > 0) {
                int newCount = gapPositions.length-duplicatePositionCount;
                int[] newPositions = new int[newCount];
                int[] newSizes = new int[newCount];
                int sourceIndex=0;
                for(int i = 0; i<gapPositions.length; i++) {
                    // Each input size is checked here because the constructor only sees merged
                    // sums, where sizes 3 and -1 would pass as 2.
                    if(gapSizes[i] <= 0) {
                        throw new IllegalArgumentException("sizes["+i+"]="+gapSizes[i]);
                    }
                    if(i > 0 && gapPositions[i] == gapPositions[i-1]) {
                        newSizes[sourceIndex-1] += gapSizes[i];
                    }
                    else {
                        newPositions[sourceIndex] = gapPositions[i];
                        newSizes[sourceIndex] = gapSizes[i];
                        sourceIndex++;
                    }
                }
                assert sourceIndex == newCount;
                gapPositions = newPositions;
                gapSizes = newSizes;
            }
        }

        // A single one-cell gap at a position from -500 to 500 returns the shared cached instance,
        // so callers must not rely on getting a fresh object.
        if(gapSizes.length == 1 && gapSizes[0] == 1 && gapPositions[0] >= SINGLE_VALUE_CACHE_MIN && gapPositions[0] <= SINGLE_VALUE_CACHE_MAX) {
            return SINGLE_GAP_CACHE[gapPositions[0]-SINGLE_VALUE_CACHE_MIN];
        }
        else {
            return new ContigGaps(gapPositions, gapSizes);
        }
    }

    /**
     * Takes the padded position of each run's first gap cell, in increasing order; each is shifted
     * left by the gap cells before it, so padded [2,7] with sizes [3,1] becomes unpadded
     * [2:3],[4:1]. Runs that land on one unpadded position are merged by the Builder.
     */
    public static ContigGaps forPaddedGaps(int[] gapPositions, int[] gapSizes) {
        if(gapPositions == null || gapPositions.length == 0) {
            if(gapSizes != null && gapSizes.length != 0) {
                throw new IllegalArgumentException("positions and sizes are not equal lengths");
            }

            return NONE;
        }

        if(gapPositions.length != gapSizes.length) {
            throw new IllegalArgumentException("positions.length="+gapPositions.length+" and sizes.length="+gapSizes.length);
        }

        Builder builder = new Builder(gapPositions.length);
        // Holds the number of gap cells placed so far, which is the offset between padded and
        // unpadded coordinates at the next run.
        int unpaddedPos = 0;
        for(int i=0; i<gapPositions.length; i++) {
            builder.addGap(gapPositions[i]-unpaddedPos, gapSizes[i]);
            unpaddedPos += gapSizes[i];
        }
        return forBuilder(builder);
    }

    /**
     * @param unpaddedPosition the position in unpadded consensus.
     * @return the position of this in padded consensus.
     */
    public int getPaddedPosition(int unpaddedPosition) {
        // Adds every run at or before the position, since a run sits in front of its character;
        // with gaps [2:3],[4:1], position 2 maps to 5 and 4 maps to 8.
        int pos = unpaddedPosition;
        for(int i=0; i<positions.length && positions[i]<= unpaddedPosition; i++) {
            pos += sizes[i];
        }
        return pos;
    }

    public int[] getPaddedPositions(int ... unpaddedPositions) {
        if(unpaddedPositions.length == 0) {
            // The shared empty array is returned, not a new one.
            return EMPTY_INT_ARRAY;
        }
        int[] paddedPositions = new int[unpaddedPositions.length];
        for(int i=0; i<paddedPositions.length; i++) {
            paddedPositions[i] = getPaddedPosition(unpaddedPositions[i]);
        }
        return paddedPositions;
    }

    /**
     * @param paddedPosition the position in padded consensus.
     * @return the position of this in unpadded consensus.
     */
    public int getUnpaddedPosition(int paddedPosition) {
        // With the single gap [2:3], padded 0 and 1 are characters 0 and 1, padded 2 to 4 are gap
        // cells and padded 5 is character 2; padded 3 gives 3-3=0, raised to 2.
        int unpadded_position = paddedPosition;
        for(int i=0; i<positions.length && positions[i]<=paddedPosition; i++) {
            unpadded_position -= sizes[i];
            // A padded position inside a run would drop below the run's position, so it is clamped
            // to the character right after the run.
            if(unpadded_position < positions[i]) {
                unpadded_position = positions[i];
            }
        }
        return unpadded_position;
    }

    public boolean isGap(int paddedPosition) {
        // The running value loses each earlier run's size, and landing before a run's position
        // means it lies inside that run; with [2:3],[4:1], padded 7 is a gap (7-3=4, then 4-1=3<4)
        // and padded 8 is not.
        for(int i=0; i<positions.length && positions[i]<=paddedPosition; i++) {
            paddedPosition -= sizes[i];
            if(paddedPosition < positions[i]) {
                return true;
            }
        }
        return false;
    }

    public boolean[] isGaps(int ... paddedPositions) {
        if(paddedPositions.length == 0) {
            return EMPTY_BOOLEAN_ARRAY;
        }
        boolean[] isGaps = new boolean[paddedPositions.length];
        for(int i=0; i<isGaps.length; i++) {
            isGaps[i] = isGap(paddedPositions[i]);
        }

        return isGaps;
    }

    /**
     * @return ungapped positions of paddedPositions where paddedPositions is relative to the same contig.
     */
    public int[] getUnpaddedPositions(int... paddedPositions) {
        if(paddedPositions.length == 0) {
            return EMPTY_INT_ARRAY;
        }
        int[] unpaddedPositions = new int[paddedPositions.length];
        for(int i=0; i<unpaddedPositions.length; i++) {
            unpaddedPositions[i] = getUnpaddedPosition(paddedPositions[i]);
        }
        return unpaddedPositions;
    }

    /**
     * @param toBeSubtracted another instance of ContigGaps that uses the same unpadded consensus.
     * @return a copy of this instance with the sizes of the gaps in toBeSubtracted at the same positions removed.
     */
    public ContigGaps minus(ContigGaps toBeSubtracted) {
        // Both instances must use the same unpadded consensus; a two-pointer walk matches equal
        // positions, for example [2:3],[4:1] minus [2:1] gives [2:2],[4:1].
        if(positions.length == 0 || toBeSubtracted.positions.length == 0) {
            return this;
        }

        boolean anyGapSizesChanged = false;
        Builder builder = null;
        int j = 0;
        for(int i=0; i<positions.length; i++) {
            while(j < toBeSubtracted.positions.length && toBeSubtracted.positions[j] < positions[i]) {
                j++;
            }
            int newSize = sizes[i];
            if(j < toBeSubtracted.positions.length && toBeSubtracted.positions[j] == positions[i]) {
                newSize -= toBeSubtracted.sizes[j];
                anyGapSizesChanged = true;
            }
            // Runs reduced to zero or below are dropped, so the result keeps only positive sizes.
            if(newSize > 0) {
                if(builder == null) {
                    builder = new Builder(positions.length);
                }
                builder.addGap(positions[i], newSize);
            }
        }
        // With no matching positions the instance itself is returned, keeping identity.
        if(!anyGapSizesChanged) {
            return this;
        }

        // The builder is null when every run cancelled out, and forBuilder then returns NONE.
        return forBuilder(builder);
    }

    /**
     * Common exit for Builder-based construction: empty input gives NONE, anything else goes
     * through forUnpaddedGaps with the builder's arrays in increasing order.
     */
    private static ContigGaps forBuilder(Builder builder) {
        if(builder == null || builder.length == 0) {
            return NONE;
        }
        return forUnpaddedGaps(builder.getPositions(), builder.getSizes());
    }

    /**
     * Writes each run's '-' cells before the character at its position, so "ACGT" with [2:3],[4:1]
     * gives "AC---GT-"; runs at negative positions come before the first character.
     */
    public CharSequence createGappedSequence(CharSequence ungapped) {
        if(totalLengthOfGaps == 0) {
            return ungapped;
        }
        int length = ungapped.length();
        StringBuilder b = new StringBuilder(length+totalLengthOfGaps);
        int j=0;
        for(int i=0; i<length; i++) {
            while(j<positions.length && positions[j] <= i) {
                for(int k=0; k < sizes[j]; k++) {
                    b.append('-');
                }
                j++;
            }
            b.append(ungapped.charAt(i));
        }
        // Runs at or past the sequence length are appended after the last character, which for
        // empty input means the result is gaps only.
        while(j < positions.length) {
            for(int k=0; k < sizes[j]; k++) {
                b.append('-');
            }
            j++;
        }
        return StringUtilities.extract(b);
    }

    /**
     * Mirrors each run: a run before character p sits after character p-1, which becomes character
     * L-p; with L=4, [2:3],[4:1] becomes [0:1],[2:3], iterated backwards to keep positions
     * increasing.
     */
    public ContigGaps reverse(int ungappedSequenceLength) {
        if(totalLengthOfGaps == 0) {
            return NONE;
        }
        int[] newPositions = new int[positions.length];
        int[] newSizes = new int[positions.length];
        for(int i=0; i<positions.length; i++) {
            newPositions[i]  = (ungappedSequenceLength - positions[positions.length - 1 -i]);
            newSizes[i] = sizes[positions.length - 1 -i];
        }
        return forUnpaddedGaps(newPositions, newSizes);
    }

    /** @return the (unpadded) first position where a gap is inserted */
    public int getFirstGapPosition() {
        // Requires at least one gap; on NONE the array access throws
        // ArrayIndexOutOfBoundsException.
        return positions[0];
    }

    /** @return the (unpadded) last position where a gap is inserted */
    public int getLastGapPosition() {
        return positions[positions.length - 1];
    }

    /**
     * Collects gaps in strictly increasing or strictly decreasing order; a repeat of the last
     * position adds to its size instead of being stored again.
     */
    public static final class Builder {
        private int[] positions=EMPTY_INT_ARRAY;
        private int[] sizes=EMPTY_INT_ARRAY;
        private int length=0;
        /**
         * Fixed by the second distinct position; the getters reverse decreasing input so
         * ContigGaps always receives increasing positions.
         */
        private boolean decreasing=false;
        public Builder() {
            super();
        }

        public Builder(int initialCapacity) {
            positions = growArray(positions, initialCapacity);
            sizes = growArray(sizes, initialCapacity);
        }

        public Builder addGap(int pos, int size) {
            if(size <= 0) {
                throw new IllegalArgumentException("size="+size);
            }
            if(length == 1) {
                // the second distinct position decides whether positions are increasing or decreasing
                if(pos == positions[0]) {
                    sizes[0] += size;
                    return this;
                }
                decreasing = pos < positions[0];
            }
            // From the third entry on, a position equal to the last merges, and any other position
            // must continue the direction already chosen.
            if (length > 1) {
                if(pos == positions[length-1]) {
                    sizes[length-1] += size;
                    return this;
                }
                if(decreasing) {
                    if(pos >= positions[length-1]) {
                        throw new IllegalArgumentException("Positions that start off decreasing must keep decreasing, but previous position="+positions[length-1]+" and new positions="+pos);
                    }
                }
                else if(pos <= positions[length-1]) {
                    throw new IllegalArgumentException("Positions that start off increasing must keep increasing, but previous position="+positions[length-1]+" and new positions="+pos);
                }
            }

            if(sizes.length == length) {
                // Grows to about one and a half times plus one, so capacity goes 0, 1, 2, 4, 7.
                int newSize = length+(length/2)+1;
                positions = growArray(positions, newSize);
                sizes = growArray(sizes, newSize);
            }
            positions[length] = pos;
            sizes[length++] = size;
            return this;
        }

        private int[] getSizes() {
            return truncateArray(sizes, length, decreasing);
        }

        private int[] getPositions() {
            return truncateArray(positions, length, decreasing);
        }

        public ContigGaps toGaps() {
            return forBuilder(this);
        }
    }

    /**
     * Returns the input itself only when its length already matches and no reversal is needed, as
     * reversing zero or one entry changes nothing; the parameter is used for sizes as well as
     * positions.
     */
    private static int[] truncateArray(int[] positions, int length, boolean decreasing) {
        if(positions.length == length && (!decreasing || length <= 1)) {
            return positions;
        }
        if(decreasing) {
            int[] newArray = new int[length];
            for(int i=0; i<length; i++) {
                newArray[i] = positions[length-1-i];
            }
            return newArray;
        }
        int[] newArray = new int[length];
        System.arraycopy(positions, 0, newArray, 0, length);
        return newArray;
    }

    /**
     * newSize must be at least the current length or arraycopy throws; an equal size returns the
     * input unchanged.
     */
    private static int[] growArray(int[] positions, int newSize) {
        if(positions.length == newSize) {
            return positions;
        }
        int[] newArray = new int[newSize];
        System.arraycopy(positions, 0, newArray, 0, positions.length);
        return newArray;
    }

    /**
     * Merges two increasing lists and sums sizes at shared positions, so [2:3] plus [2:1],[5:2]
     * gives [2:4],[5:2]; an empty side returns the other instance itself.
     */
    public ContigGaps plus(ContigGaps otherGaps) {
        if(positions.length == 0) {
            return otherGaps;
        }
        if(otherGaps.positions.length == 0) {
            return this;
        }
        Builder builder = new Builder(positions.length+otherGaps.positions.length);
        int j=0;
        int i=0;
        while(i<positions.length || j<otherGaps.positions.length) {
            int thisPos = i<positions.length ? positions[i] : Integer.MAX_VALUE;
            int otherPos = j<otherGaps.positions.length ? otherGaps.positions[j] : Integer.MAX_VALUE;

            int position = Math.min(thisPos, otherPos);
            int gapSize = 0;
            // Both branches fire when the positions are equal, advancing both indices and summing
            // their sizes.
            if(position == thisPos) {
                gapSize += sizes[i++];
            }
            if(position == otherPos) {
                gapSize += otherGaps.sizes[j++];
            }
            builder.addGap(position, gapSize);
        }
        return forBuilder(builder);
    }

    @Override
    public String toString() {
        // Formats runs as "[2:3], [4:1]"; an instance without gaps prints as an empty string.
        StringBuilder b = new StringBuilder();
        for(int i=0; i<positions.length; i++) {
            if(b.length() > 0) {
                b.append(", ");
            }
            b.append("[").append(positions[i]).append(":").append(sizes[i]).append("]");
        }
        return b.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Compares array contents, so a cached instance equals a newly built one with the same
        // gaps, and hashCode agrees with this.
        if(this == o) {
            return true;
        }
        if(o == null || getClass() != o.getClass()) {
            return false;
        }
        ContigGaps that = (ContigGaps) o;
        if(!Arrays.equals(positions, that.positions)) {
            return false;
        }
        if(!Arrays.equals(sizes, that.sizes)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(positions);
        result = 31*result+Arrays.hashCode(sizes);
        return result;
    }

    /**
     * Shifts every position by the offset while keeping sizes, so [2:3] offset by 5 gives [7:3];
     * the new instance shares this instance's sizes array.
     */
    public ContigGaps offsetBy(int offset) {
        if(positions.length == 0) {
            return NONE;
        }
        if(offset == 0) {
            return this;
        }
        int[] newPositions = new int[positions.length];
        for(int i=0; i<newPositions.length; i++) {
            newPositions[i] = positions[i] + offset;
        }
        return forUnpaddedGaps(newPositions, sizes);
    }

    /**
     * Maps the positions of gaps, given in this instance's unpadded coordinates, into its padded
     * coordinates; with this [2:3], gaps [2:1],[4:2] become [5:1],[7:2]. Empty gaps give NONE and
     * an empty this returns gaps unchanged.
     */
    public ContigGaps addPaddingToGaps(ContigGaps gaps) {
        if(gaps.positions.length == 0) {
            return NONE;
        }
        if(positions.length == 0) {
            return gaps;
        }

        return forUnpaddedGaps(getPaddedPositions(gaps.positions), gaps.sizes);
    }

    /**
     * Same as addPaddingToGaps with the roles swapped: this instance's positions are mapped
     * through other's gaps.
     */
    public ContigGaps addPaddingUsing(ContigGaps other) {
        return other.addPaddingToGaps(this);
    }

    public ContigGaps removePaddingUsing(ContigGaps other) {
        return other.removePaddingFromGaps(this);
    }

    /**
     * Inverse of addPaddingToGaps; merging is needed because padded positions inside one run of
     * this all clamp to the same unpadded position, so with this [2:3], gappedGaps [3:1],[5:1]
     * becomes [2:2].
     */
    public ContigGaps removePaddingFromGaps(ContigGaps gappedGaps) {
        if(gappedGaps.positions.length == 0) {
            return NONE;
        }
        if(positions.length == 0) {
            return gappedGaps;
        }
        return forUnpaddedGaps(getUnpaddedPositions(gappedGaps.positions), gappedGaps.sizes, true);
    }

    /**
     * Creates a trimmed version of this instance that keeps only the gaps whose positions lie
     * between startInclusive and endInclusive.
     */
    public ContigGaps trimToRange(int startInclusive, int endInclusive) {
        // The bounds apply to gap positions, inclusive at both ends; the early checks return NONE
        // when the range misses every gap and this when it covers all of them.
        if(positions.length == 0) {
            return NONE;
        }
        if(endInclusive < positions[0]) {
            return NONE;
        }
        if(startInclusive > positions[positions.length-1]) {
            return NONE;
        }
        if(positions[0] >= startInclusive && positions[positions.length-1] <= endInclusive) {
            return this;
        }
        Builder builder = new Builder();
        for(int i=0; i<positions.length; i++) {
            if(positions[i]>=startInclusive) {
                // Positions are sorted, so the first one past the end stops the scan.
                if(positions[i]>endInclusive) {
                    break;
                }
                else {
                    builder.addGap(positions[i], sizes[i]);
                }
            }
        }
        return forBuilder(builder);
    }


    /**
     * Selects the same runs as trimToRange and returns the sum of their sizes; a range covering
     * every gap returns the stored total directly.
     */
    public int getTotalGapsInRange(int startInclusive, int endInclusive) {
        if(positions.length == 0) {
            return 0;
        }
        if(endInclusive < positions[0]) {
            return 0;
        }
        if(startInclusive > positions[positions.length-1]) {
            return 0;
        }
        if(positions[0] >= startInclusive && positions[positions.length-1] <= endInclusive) {
            return totalLengthOfGaps;
        }
        int total = 0;
        for(int i=0; i<positions.length; i++) {
            if(positions[i]>=startInclusive) {
                if(positions[i]>endInclusive) {
                    break;
                }
                else {
                    total += sizes[i];
                }
            }
        }
        return total;
    }

    /**
     * Each run of '-' belongs to the next non-gap character, and a trailing run to the position
     * after the last one, so "-AC---GT-" gives [0:1],[2:3],[4:1]. Every character other than '-'
     * counts as a residue.
     */
    public static ContigGaps forGappedSequence(CharSequence gappedSequence) {
        Builder builder = new Builder();
        int unpaddedPosition = 0;
        int nextGapSize = 0;
        for(int i=0; i<gappedSequence.length(); i++) {
            if(gappedSequence.charAt(i) == '-') {
                nextGapSize++;
            }
            else {
                if(nextGapSize > 0) {
                    builder.addGap(unpaddedPosition, nextGapSize);
                }
                unpaddedPosition++;
                nextGapSize = 0;
            }
        }
        if(nextGapSize > 0) {
            builder.addGap(unpaddedPosition, nextGapSize);
        }
        return forBuilder(builder);
    }

    /**
     * The chosen cell and all cells before it in its run move in front of the previous character;
     * with [2:3] and padded 3, "AC---G" becomes "A--C-G", giving [1:2],[2:1].
     */
    public ContigGaps moveGapLeft(int paddedPosition) {
        if(!isGap(paddedPosition)) {
            throw new IllegalArgumentException(""+paddedPosition+" is not a gap");
        }
        int unpaddedPos = getUnpaddedPosition(paddedPosition);
        int rightNeighbourPadded = getPaddedPosition(unpaddedPos);
        Builder builder = new Builder(positions.length);
        for(int i=0; i<positions.length; i++) {
            if(positions[i]<unpaddedPos) {
                builder.addGap(positions[i], sizes[i]);
            }
            else if(positions[i]==unpaddedPos) {
                // Offset of the chosen cell inside its run: run size minus the distance to the
                // character after the run, so 3-(5-3)=1 in that example.
                int indexInGap = sizes[i]-(rightNeighbourPadded-paddedPosition);
                // An existing run at unpaddedPos-1 was just added by the previous iteration, so
                // the Builder merges the moved cells into it.
                builder.addGap(unpaddedPos-1, indexInGap+1);
                if(indexInGap < sizes[i]-1) {
                    builder.addGap(unpaddedPos, sizes[i]-1-indexInGap);
                }
            }
            else if(positions[i]>unpaddedPos) {
                builder.addGap(positions[i], sizes[i]);
            }
        }
        return forBuilder(builder);
    }


    /**
     * The chosen cell and all cells after it in its run move behind the character following the
     * run; with [2:3] and padded 3 the result is [2:1],[3:2], merged by the Builder with any run
     * already at unpaddedPos+1.
     */
    public ContigGaps moveGapRight(int paddedPosition) {
        if(!isGap(paddedPosition)) {
            throw new IllegalArgumentException(""+paddedPosition+" is not a gap");
        }
        int unpaddedPos = getUnpaddedPosition(paddedPosition);
        int rightNeighbourPadded = getPaddedPosition(unpaddedPos);
        Builder builder = new Builder(positions.length);
        for(int i=0; i<positions.length; i++) {
            if(positions[i]<unpaddedPos) {
                builder.addGap(positions[i], sizes[i]);
            }
            else if(positions[i]==unpaddedPos) {
                int indexInGap = sizes[i]-(rightNeighbourPadded-paddedPosition);
                if(indexInGap > 0) {
                    builder.addGap(unpaddedPos, indexInGap);
                }
                builder.addGap(unpaddedPos+1, sizes[i]-indexInGap);
            }
            else if(positions[i]>unpaddedPos) {
                builder.addGap(positions[i], sizes[i]);
            }
        }
        return forBuilder(builder);
    }

    /**
     * Removes one cell from the run at the given unpadded position, dropping the run when it
     * empties, so [2:1],[4:2] with position 2 gives [4:2]; removing the last cell yields NONE and
     * a position without a run throws.
     */
    public ContigGaps deleteGap(int unpaddedPositionToDeleteGapFrom) {
        Builder builder = null;
        boolean foundGap=false;
        for(int i=0; i<positions.length; i++) {
            int newSize = sizes[i];
            if(positions[i]==unpaddedPositionToDeleteGapFrom) {
                newSize--;
                foundGap = true;
            }
            if(newSize > 0) {
                if(builder == null) {
                    builder = new Builder();
                }
                builder.addGap(positions[i], newSize);
            }
        }
        if(!foundGap) {
            throw new IllegalArgumentException(""+unpaddedPositionToDeleteGapFrom+" is not a gap");
        }
        return forBuilder(builder);
    }

    public ContigGaps addGap(int unpaddedPositionToAddGapTo) {
        return addGap(unpaddedPositionToAddGapTo, 1);
    }

    /**
     * Inserts the cells before the given character, growing an existing run there or adding a new
     * run in sorted order, so [2:3] with addGap(1,2) gives [1:2],[2:3].
     */
    public ContigGaps addGap(int unpaddedPositionToAddGapTo, int numberOfGaps) {
        if(numberOfGaps <= 0) {
            throw new IllegalArgumentException("Can't add gap of size "+numberOfGaps);
        }
        Builder builder = new Builder();
        boolean foundGap=false;
        for(int i=0; i<positions.length; i++) {
            int newSize = sizes[i];
            if(positions[i]<unpaddedPositionToAddGapTo) {
                builder.addGap(positions[i], sizes[i]);
            }
            else if(positions[i]==unpaddedPositionToAddGapTo) {
                builder.addGap(positions[i], sizes[i]+numberOfGaps);
                foundGap = true;
            }
            else if(positions[i]>unpaddedPositionToAddGapTo) {
                // The first larger position marks where the new run belongs, added once before
                // that position.
                if(!foundGap) {
                    builder.addGap(unpaddedPositionToAddGapTo, numberOfGaps);
                    foundGap = true;
                }
                builder.addGap(positions[i], sizes[i]);
            }
        }
        // Reached when the position is past every run, including when there are none, so the run
        // is appended last.
        if(!foundGap) {
            builder.addGap(unpaddedPositionToAddGapTo, numberOfGaps);
        }
        return forBuilder(builder);
    }

    public int getNumberOfGaps() {
        return positions.length;
    }

    /**
     * Index-based access for 0 <= i < getNumberOfGaps(); positions come back in increasing order.
     */
    public int getGapPosition(int i) {
        return positions[i];
    }

    public int getGapSize(int i) {
        return sizes[i];
    }

    /**
     * Range of positions whose one-element arrays and one-cell gap instances are shared: 1001
     * values.
     */
    private static final int SINGLE_VALUE_CACHE_MIN=-500;
    private static final int SINGLE_VALUE_CACHE_MAX=500;
    private static final int SINGLE_VALUE_CACHE_SIZE = SINGLE_VALUE_CACHE_MAX-SINGLE_VALUE_CACHE_MIN+1;
    private static final int[][] SINGLE_VALUE_ARRAYS = new int[SINGLE_VALUE_CACHE_SIZE][];

    static {
        // Runs before the SINGLE_GAP_CACHE block because static initialisers run in textual order
        // and the constructor's intern call reads this table.
        for(int i=SINGLE_VALUE_CACHE_MIN; i<=SINGLE_VALUE_CACHE_MAX; i++) {
            SINGLE_VALUE_ARRAYS[i-SINGLE_VALUE_CACHE_MIN] = new int[] {i};
        }
    }

    private static final ContigGaps[] SINGLE_GAP_CACHE = new ContigGaps[SINGLE_VALUE_CACHE_SIZE];

    static {
        // Every cached instance shares the one-element array holding 1 as its sizes. The
        // constructor is called directly because forUnpaddedGaps would read SINGLE_GAP_CACHE while
        // it is still being filled.
        int[] size = SINGLE_VALUE_ARRAYS[1-SINGLE_VALUE_CACHE_MIN];
        for(int i=SINGLE_VALUE_CACHE_MIN; i<=SINGLE_VALUE_CACHE_MAX; i++) {
            SINGLE_GAP_CACHE[i-SINGLE_VALUE_CACHE_MIN] = new ContigGaps(new int[] {i}, size);
        }
    }

    /**
     * Replaces empty arrays and one-element arrays holding a value from -500 to 500 with shared
     * instances; any other array is kept as passed.
     */
    private static int[] intern(int[] positions) {
        if(positions.length == 0) {
            return EMPTY_INT_ARRAY;
        }
        if(positions.length == 1) {
            int value = positions[0];
            if(value >= SINGLE_VALUE_CACHE_MIN && value <= SINGLE_VALUE_CACHE_MAX) {
                return SINGLE_VALUE_ARRAYS[value - SINGLE_VALUE_CACHE_MIN];
            }
        }
        return positions;
    }

    public int getTotalLengthOfGaps() {
        return totalLengthOfGaps;
    }
}
