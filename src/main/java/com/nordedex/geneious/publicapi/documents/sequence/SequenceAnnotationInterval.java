package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * One contiguous interval of a {@link SequenceAnnotation}: residues minimumIndex to maximumIndex
 * inclusive, numbered from 1, with a direction. An interval may also lie between two adjacent residues;
 * it then has maximumIndex = the residue before and minimumIndex = the residue after (length 0).
 * Either end may be marked truncated, meaning the annotated feature continues beyond it. Immutable.
 * <p>
 * When gaps are removed from an interval its ends move inward to the nearest residues, and the number of
 * gap columns skipped at each end is kept so that inserting the same gaps again restores it.
 */
public final class SequenceAnnotationInterval {

    /**
     * The direction of an interval.
     */
    public enum Direction {
        leftToRight, rightToLeft, bothWays, none;

        /**
         * @return true for rightToLeft and bothWays.
         */
        public boolean isDirectedLeft() {
            return this == rightToLeft || this == bothWays;
        }

        /**
         * @return true for leftToRight and bothWays.
         */
        public boolean isDirectedRight() {
            return this == leftToRight || this == bothWays;
        }

        /**
         * @return the opposite direction: leftToRight and rightToLeft swap, the others stay.
         */
        /**
         * @return bothWays when directed both left and right, rightToLeft or leftToRight for one, else none
         */
        public static Direction valueOf(boolean directedLeft, boolean directedRight) {
            if (directedLeft && directedRight) {
                return bothWays;
            }
            return directedLeft ? rightToLeft : directedRight ? leftToRight : none;
        }

        public Direction reverse() {
            switch (this) {
                case leftToRight:
                    return rightToLeft;
                case rightToLeft:
                    return leftToRight;
                default:
                    return this;
            }
        }
    }

    private static final int FLAG_TRUNCATED_AT_MINIMUM = 1;
    private static final int FLAG_TRUNCATED_AT_MAXIMUM = 2;
    private static final int FLAG_TRUNCATED_AT_MINIMUM_WHEN_RESTORING_GAPS = 4;
    private static final int FLAG_TRUNCATED_AT_MAXIMUM_WHEN_RESTORING_GAPS = 8;
    private static final int FLAG_HAS_ADJUSTMENTS = 16;

    private final int minimumIndex;
    private final int maximumIndex;
    private final Direction direction;
    private final boolean truncatedAtMinimumIndex;
    private final boolean truncatedAtMaximumIndex;
    private final int minAdjustmentWhenRestoringGaps;
    private final boolean truncatedAtMinimumIndexWhenRestoringGaps;
    private final int maxAdjustmentWhenRestoringGaps;
    private final boolean truncatedAtMaximumIndexWhenRestoringGaps;

    /**
     * The interval from one residue to another, inclusive. The direction is leftToRight if
     * from &lt;= to, otherwise rightToLeft.
     */
    public SequenceAnnotationInterval(int from, int to) {
        this(Math.min(from, to), Math.max(from, to), from <= to ? Direction.leftToRight : Direction.rightToLeft);
    }

    /**
     * @param minimumIndex the first residue (1-based)
     * @param maximumIndex the last residue, inclusive (minimumIndex - 1 for an interval between two residues)
     */
    public SequenceAnnotationInterval(int minimumIndex, int maximumIndex, Direction direction) {
        this(minimumIndex, maximumIndex, direction, false, false);
    }

    /**
     * @param truncatedAtMinimumIndex true if the feature continues before minimumIndex
     * @param truncatedAtMaximumIndex true if the feature continues after maximumIndex
     */
    public SequenceAnnotationInterval(int minimumIndex, int maximumIndex, Direction direction, boolean truncatedAtMinimumIndex, boolean truncatedAtMaximumIndex) {
        this(minimumIndex, maximumIndex, direction, truncatedAtMinimumIndex, truncatedAtMaximumIndex, 0, false, 0, false);
    }

    /**
     * Full form, including the state kept for restoring removed gaps.
     *
     * @param minAdjustmentWhenRestoringGaps the number of gap columns to add before minimumIndex when gaps are restored
     * @param maxAdjustmentWhenRestoringGaps the number of gap columns to add after maximumIndex when gaps are restored
     */
    public SequenceAnnotationInterval(int minimumIndex, int maximumIndex, Direction direction,
                                      boolean truncatedAtMinimumIndex, boolean truncatedAtMaximumIndex,
                                      int minAdjustmentWhenRestoringGaps, boolean truncatedAtMinimumIndexWhenRestoringGaps,
                                      int maxAdjustmentWhenRestoringGaps, boolean truncatedAtMaximumIndexWhenRestoringGaps) {
        this.minimumIndex = minimumIndex;
        this.maximumIndex = maximumIndex;
        this.direction = direction;
        this.truncatedAtMinimumIndex = truncatedAtMinimumIndex;
        this.truncatedAtMaximumIndex = truncatedAtMaximumIndex;
        this.minAdjustmentWhenRestoringGaps = minAdjustmentWhenRestoringGaps;
        this.truncatedAtMinimumIndexWhenRestoringGaps = truncatedAtMinimumIndexWhenRestoringGaps;
        this.maxAdjustmentWhenRestoringGaps = maxAdjustmentWhenRestoringGaps;
        this.truncatedAtMaximumIndexWhenRestoringGaps = truncatedAtMaximumIndexWhenRestoringGaps;
    }

    /**
     * A copy of an interval.
     */
    public SequenceAnnotationInterval(SequenceAnnotationInterval interval) {
        this(interval.minimumIndex, interval.maximumIndex, interval.direction,
                interval.truncatedAtMinimumIndex, interval.truncatedAtMaximumIndex,
                interval.minAdjustmentWhenRestoringGaps, interval.truncatedAtMinimumIndexWhenRestoringGaps,
                interval.maxAdjustmentWhenRestoringGaps, interval.truncatedAtMaximumIndexWhenRestoringGaps);
    }

    /**
     * The residues of a 0-based, end-exclusive {@link Interval}, with no direction.
     */
    public SequenceAnnotationInterval(Interval interval) {
        this(interval.getMin() + 1, interval.getMaxExclusive(), Direction.none);
    }

    /**
     * Parses the form written by {@link #toString()} or {@link #toString(boolean)}, for example
     * "5..20", "&lt;5..&gt;20" or "5..20 (rightToLeft)".
     *
     * @throws NumberFormatException if the text is not in that form
     */
    public SequenceAnnotationInterval(String text) {
        String s = text.trim();
        Direction parsedDirection = Direction.none;
        if (s.endsWith(")")) {
            int open = s.lastIndexOf(" (");
            if (open < 0) {
                throw new NumberFormatException("Not an interval: " + text);
            }
            try {
                parsedDirection = Direction.valueOf(s.substring(open + 2, s.length() - 1));
            } catch (IllegalArgumentException e) {
                throw new NumberFormatException("Unknown direction in interval: " + text);
            }
            s = s.substring(0, open).trim();
        }
        int separator = s.indexOf("..");
        if (separator < 0) {
            throw new NumberFormatException("Not an interval: " + text);
        }
        String minText = s.substring(0, separator).trim();
        String maxText = s.substring(separator + 2).trim();
        this.truncatedAtMinimumIndex = minText.startsWith("<");
        this.truncatedAtMaximumIndex = maxText.startsWith(">");
        this.minimumIndex = Integer.parseInt(truncatedAtMinimumIndex ? minText.substring(1) : minText);
        this.maximumIndex = Integer.parseInt(truncatedAtMaximumIndex ? maxText.substring(1) : maxText);
        this.direction = parsedDirection;
        this.minAdjustmentWhenRestoringGaps = 0;
        this.truncatedAtMinimumIndexWhenRestoringGaps = false;
        this.maxAdjustmentWhenRestoringGaps = 0;
        this.truncatedAtMaximumIndexWhenRestoringGaps = false;
    }

    /**
     * @return the interval of length 0 between residue maximumIndex and residue minimumIndex = maximumIndex + 1.
     */
    public static SequenceAnnotationInterval between(int minimumIndex, int maximumIndex) {
        return new SequenceAnnotationInterval(minimumIndex, maximumIndex, Direction.none);
    }

    public int getMinimumIndex() {
        return minimumIndex;
    }

    public int getMaximumIndex() {
        return maximumIndex;
    }

    /**
     * @return a copy of this interval covering the same residues in the {@link Direction#reverse() opposite direction}
     */
    public SequenceAnnotationInterval reverse() {
        return new SequenceAnnotationInterval(minimumIndex, maximumIndex, direction.reverse(),
                truncatedAtMinimumIndex, truncatedAtMaximumIndex,
                minAdjustmentWhenRestoringGaps, truncatedAtMinimumIndexWhenRestoringGaps,
                maxAdjustmentWhenRestoringGaps, truncatedAtMaximumIndexWhenRestoringGaps);
    }

    public Direction getDirection() {
        return direction;
    }

    /**
     * @return the residue the interval starts at, following its direction (the maximum index if directed rightToLeft).
     */
    public int getFrom() {
        return direction == Direction.rightToLeft ? maximumIndex : minimumIndex;
    }

    /**
     * @return the residue the interval ends at, following its direction (the minimum index if directed rightToLeft).
     */
    public int getTo() {
        return direction == Direction.rightToLeft ? minimumIndex : maximumIndex;
    }

    /**
     * @return the number of residues covered (0 for an interval between residues).
     */
    public int getLength() {
        return maximumIndex - minimumIndex + 1;
    }

    /**
     * @return true if this interval lies between two residues rather than covering any.
     */
    public boolean isBetweenBases() {
        return minimumIndex == maximumIndex + 1;
    }

    /**
     * @return true if the residue (1-based) is in this interval.
     */
    public boolean contains(int index) {
        return index >= minimumIndex && index <= maximumIndex;
    }

    /**
     * @return true if every residue of the other interval is in this interval.
     */
    public boolean contains(SequenceAnnotationInterval other) {
        return other.minimumIndex >= minimumIndex && other.maximumIndex <= maximumIndex;
    }

    /**
     * @return true if this interval and the other share at least one residue.
     */
    public boolean intersectsWith(SequenceAnnotationInterval other) {
        return minimumIndex <= other.maximumIndex && other.minimumIndex <= maximumIndex;
    }

    /**
     * Like {@link #intersectsWith(SequenceAnnotationInterval)} on a circular sequence of the given length,
     * where an interval whose maximum index passes the end continues from residue 1.
     */
    public boolean intersectsWithInCircularSequence(SequenceAnnotationInterval other, int sequenceLength) {
        for (int[] a : linearParts(this, sequenceLength)) {
            for (int[] b : linearParts(other, sequenceLength)) {
                if (a[0] <= b[1] && b[0] <= a[1]) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int[][] linearParts(SequenceAnnotationInterval interval, int sequenceLength) {
        if (interval.maximumIndex <= sequenceLength) {
            return new int[][]{{interval.minimumIndex, interval.maximumIndex}};
        }
        return new int[][]{{interval.minimumIndex, sequenceLength}, {1, interval.maximumIndex - sequenceLength}};
    }

    /**
     * @return true if this interval overlaps the residues from..to; when from &gt; to the range runs past the
     * end of a circular sequence and on from its start.
     */
    public boolean containsOnPotentiallyCircularSequence(int from, int to) {
        if (from <= to) {
            return minimumIndex <= to && from <= maximumIndex;
        }
        return maximumIndex >= from || minimumIndex <= to;
    }

    /**
     * Merges overlapping intervals (and, when mergeAdjacent is true, also intervals that touch end to end)
     * into single intervals. The result is sorted by minimum index; a merged interval keeps its parts'
     * direction when they all agree, else it has direction none.
     */
    public static List<SequenceAnnotationInterval> merge(List<SequenceAnnotationInterval> intervals, boolean mergeAdjacent) {
        List<SequenceAnnotationInterval> sorted = new ArrayList<SequenceAnnotationInterval>(intervals);
        sorted.sort(Comparator.comparingInt(SequenceAnnotationInterval::getMinimumIndex)
                .thenComparingInt(SequenceAnnotationInterval::getMaximumIndex));
        List<SequenceAnnotationInterval> result = new ArrayList<SequenceAnnotationInterval>();
        SequenceAnnotationInterval current = null;
        for (SequenceAnnotationInterval next : sorted) {
            int limit = current == null ? 0 : current.maximumIndex + (mergeAdjacent ? 1 : 0);
            if (current != null && next.minimumIndex <= limit) {
                Direction direction = current.direction == next.direction ? current.direction : Direction.none;
                current = new SequenceAnnotationInterval(current.minimumIndex, Math.max(current.maximumIndex, next.maximumIndex), direction);
            } else {
                if (current != null) {
                    result.add(current);
                }
                current = next;
            }
        }
        if (current != null) {
            result.add(current);
        }
        return result;
    }

    public boolean isTruncatedAtMinimumIndex() {
        return truncatedAtMinimumIndex;
    }

    public boolean isTruncatedAtMaximumIndex() {
        return truncatedAtMaximumIndex;
    }

    public int getMinAdjustmentWhenRestoringGaps() {
        return minAdjustmentWhenRestoringGaps;
    }

    public int getMaxAdjustmentWhenRestoringGaps() {
        return maxAdjustmentWhenRestoringGaps;
    }

    /**
     * @return true if the minimum end was moved inward past gaps when gaps were removed.
     */
    public boolean isTruncatedAtMinimumIndexWhenRestoringGaps() {
        return truncatedAtMinimumIndexWhenRestoringGaps;
    }

    /**
     * @return true if the maximum end was moved inward past gaps when gaps were removed.
     */
    public boolean isTruncatedAtMaximumIndexWhenRestoringGaps() {
        return truncatedAtMaximumIndexWhenRestoringGaps;
    }

    /**
     * @return this interval as a 0-based interval with exclusive end.
     */
    public Interval asInterval() {
        return new Interval(minimumIndex - 1, maximumIndex);
    }

    /**
     * @param minimumIndex the first residue to keep (1-based)
     * @param maximumIndex the last residue to keep, inclusive
     * @return this interval clipped to the given range, marked as truncated at each end that was
     *         cut, this interval itself if it lies within the range, or null if it lies outside it
     */
    public SequenceAnnotationInterval truncate(int minimumIndex, int maximumIndex) {
        if (this.maximumIndex < minimumIndex || this.minimumIndex > maximumIndex) {
            return null;
        }
        boolean cutAtMinimum = this.minimumIndex < minimumIndex;
        boolean cutAtMaximum = this.maximumIndex > maximumIndex;
        if (!cutAtMinimum && !cutAtMaximum) {
            return this;
        }
        return new SequenceAnnotationInterval(Math.max(this.minimumIndex, minimumIndex), Math.min(this.maximumIndex, maximumIndex), direction,
                cutAtMinimum || truncatedAtMinimumIndex, cutAtMaximum || truncatedAtMaximumIndex,
                cutAtMinimum ? 0 : minAdjustmentWhenRestoringGaps, !cutAtMinimum && truncatedAtMinimumIndexWhenRestoringGaps,
                cutAtMaximum ? 0 : maxAdjustmentWhenRestoringGaps, !cutAtMaximum && truncatedAtMaximumIndexWhenRestoringGaps);
    }

    /**
     * @return this interval moved by the given number of residues.
     */
    public SequenceAnnotationInterval offsetBy(int offset) {
        return new SequenceAnnotationInterval(minimumIndex + offset, maximumIndex + offset, direction,
                truncatedAtMinimumIndex, truncatedAtMaximumIndex,
                minAdjustmentWhenRestoringGaps, truncatedAtMinimumIndexWhenRestoringGaps,
                maxAdjustmentWhenRestoringGaps, truncatedAtMaximumIndexWhenRestoringGaps);
    }

    /**
     * Maps this interval on a gapped sequence to the same sequence without gaps. Ends that fall on
     * gaps move inward to the nearest residue, remembering how many gap columns they skipped.
     *
     * @param gaps the gaps of the sequence this interval is on
     */
    public SequenceAnnotationInterval adjustIntervalForGapRemoval(SequenceGapInformation gaps) {
        int gappedMin = minimumIndex - 1;
        int gappedMax = maximumIndex - 1;
        if (isBetweenBases()) {
            int ungappedMax = gaps.getUngappedIndexOfThisOrPreviousResidue(gappedMax);
            return new SequenceAnnotationInterval(ungappedMax + 2, ungappedMax + 1, direction, truncatedAtMinimumIndex, truncatedAtMaximumIndex);
        }
        int ungappedMin = gaps.getUngappedIndexOfThisOrNextResidue(gappedMin);
        int ungappedMax = gaps.getUngappedIndexOfThisOrPreviousResidue(gappedMax);
        int minAdjustment = gaps.getGappedIndex(ungappedMin) - gappedMin;
        int maxAdjustment = gappedMax - gaps.getGappedIndex(ungappedMax);
        return new SequenceAnnotationInterval(ungappedMin + 1, ungappedMax + 1, direction,
                truncatedAtMinimumIndex, truncatedAtMaximumIndex,
                minAdjustment, minAdjustment != 0, maxAdjustment, maxAdjustment != 0);
    }

    /**
     * Maps this interval on a sequence without gaps to the same sequence with the given gaps, restoring
     * any gap columns its ends skipped when the gaps were removed.
     *
     * @param gaps the gaps to insert
     */
    public SequenceAnnotationInterval adjustIntervalForGapInsertion(SequenceGapInformation gaps) {
        if (isBetweenBases()) {
            int gappedMax = gaps.getGappedIndex(maximumIndex - 1);
            return new SequenceAnnotationInterval(gappedMax + 2, gappedMax + 1, direction, truncatedAtMinimumIndex, truncatedAtMaximumIndex);
        }
        int gappedMin = gaps.getGappedIndex(minimumIndex - 1) - (truncatedAtMinimumIndexWhenRestoringGaps ? minAdjustmentWhenRestoringGaps : 0);
        int gappedMax = gaps.getGappedIndex(maximumIndex - 1) + (truncatedAtMaximumIndexWhenRestoringGaps ? maxAdjustmentWhenRestoringGaps : 0);
        return new SequenceAnnotationInterval(gappedMin + 1, gappedMax + 1, direction, truncatedAtMinimumIndex, truncatedAtMaximumIndex);
    }

    /**
     * Writes this interval in the binary form read by {@link #read(DataInput)}.
     */
    public void write(DataOutput out) throws IOException {
        int flags = direction.ordinal() << 5;
        flags |= truncatedAtMinimumIndex ? FLAG_TRUNCATED_AT_MINIMUM : 0;
        flags |= truncatedAtMaximumIndex ? FLAG_TRUNCATED_AT_MAXIMUM : 0;
        flags |= truncatedAtMinimumIndexWhenRestoringGaps ? FLAG_TRUNCATED_AT_MINIMUM_WHEN_RESTORING_GAPS : 0;
        flags |= truncatedAtMaximumIndexWhenRestoringGaps ? FLAG_TRUNCATED_AT_MAXIMUM_WHEN_RESTORING_GAPS : 0;
        boolean hasAdjustments = minAdjustmentWhenRestoringGaps != 0 || maxAdjustmentWhenRestoringGaps != 0;
        flags |= hasAdjustments ? FLAG_HAS_ADJUSTMENTS : 0;
        out.writeByte(flags);
        out.writeInt(minimumIndex);
        out.writeInt(maximumIndex);
        if (hasAdjustments) {
            out.writeInt(minAdjustmentWhenRestoringGaps);
            out.writeInt(maxAdjustmentWhenRestoringGaps);
        }
    }

    /**
     * Reads an interval written by {@link #write(DataOutput)}.
     */
    public static SequenceAnnotationInterval read(DataInput in) throws IOException {
        int flags = in.readUnsignedByte();
        Direction direction = Direction.values()[flags >> 5];
        int minimumIndex = in.readInt();
        int maximumIndex = in.readInt();
        int minAdjustment = 0;
        int maxAdjustment = 0;
        if ((flags & FLAG_HAS_ADJUSTMENTS) != 0) {
            minAdjustment = in.readInt();
            maxAdjustment = in.readInt();
        }
        return new SequenceAnnotationInterval(minimumIndex, maximumIndex, direction,
                (flags & FLAG_TRUNCATED_AT_MINIMUM) != 0, (flags & FLAG_TRUNCATED_AT_MAXIMUM) != 0,
                minAdjustment, (flags & FLAG_TRUNCATED_AT_MINIMUM_WHEN_RESTORING_GAPS) != 0,
                maxAdjustment, (flags & FLAG_TRUNCATED_AT_MAXIMUM_WHEN_RESTORING_GAPS) != 0);
    }

    /**
     * @param includeDirection true to append the direction (unless none), as in "5..20 (rightToLeft)"
     * @return the residues as "min..max", with "&lt;" or "&gt;" before a truncated end; readable by
     *         {@link #SequenceAnnotationInterval(String)}
     */
    public String toString(boolean includeDirection) {
        StringBuilder builder = new StringBuilder();
        if (truncatedAtMinimumIndex) {
            builder.append('<');
        }
        builder.append(minimumIndex).append("..");
        if (truncatedAtMaximumIndex) {
            builder.append('>');
        }
        builder.append(maximumIndex);
        if (includeDirection && direction != Direction.none) {
            builder.append(" (").append(direction.name()).append(')');
        }
        return builder.toString();
    }

    /**
     * Same as toString(true).
     */
    @Override
    public String toString() {
        return toString(true);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SequenceAnnotationInterval)) {
            return false;
        }
        SequenceAnnotationInterval other = (SequenceAnnotationInterval) o;
        return minimumIndex == other.minimumIndex && maximumIndex == other.maximumIndex && direction == other.direction
                && truncatedAtMinimumIndex == other.truncatedAtMinimumIndex && truncatedAtMaximumIndex == other.truncatedAtMaximumIndex
                && minAdjustmentWhenRestoringGaps == other.minAdjustmentWhenRestoringGaps
                && truncatedAtMinimumIndexWhenRestoringGaps == other.truncatedAtMinimumIndexWhenRestoringGaps
                && maxAdjustmentWhenRestoringGaps == other.maxAdjustmentWhenRestoringGaps
                && truncatedAtMaximumIndexWhenRestoringGaps == other.truncatedAtMaximumIndexWhenRestoringGaps;
    }

    @Override
    public int hashCode() {
        int hash = minimumIndex;
        hash = hash * 31 + maximumIndex;
        hash = hash * 31 + direction.hashCode();
        hash = hash * 4 + (truncatedAtMinimumIndex ? 2 : 0) + (truncatedAtMaximumIndex ? 1 : 0);
        hash = hash * 31 + minAdjustmentWhenRestoringGaps;
        hash = hash * 31 + maxAdjustmentWhenRestoringGaps;
        return hash;
    }
}
