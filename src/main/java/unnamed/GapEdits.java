package unnamed;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Gaps to put into a read when it is laid out in a contig: each gap sits after a given number of the read's bases
 * and stands for reference bases the read does not have (a deletion).
 */
public final class GapEdits {
    /** No gaps. */
    public static final GapEdits NONE = new GapEdits(new TreeMap<Integer, Integer>());

    private final SortedMap<Integer, Integer> gapsByReadOffset;

    private GapEdits(SortedMap<Integer, Integer> gapsByReadOffset) {
        this.gapsByReadOffset = Collections.unmodifiableSortedMap(gapsByReadOffset);
    }

    /**
     * @return the number of gap characters that come after the first readOffset bases of the read, 0 if none
     */
    public int getGapLength(int readOffset) {
        Integer length = gapsByReadOffset.get(readOffset);
        return length == null ? 0 : length;
    }

    public static final class Builder {
        private final SortedMap<Integer, Integer> gaps = new TreeMap<Integer, Integer>();

        /**
         * Adds length gap characters after the first readOffset bases; gaps at the same offset add up.
         */
        public Builder addGap(int readOffset, int length) {
            if (readOffset < 0 || length < 0) {
                throw new IllegalArgumentException("Gap offset and length must not be negative: " + readOffset + ", " + length);
            }
            Integer existing = gaps.get(readOffset);
            gaps.put(readOffset, existing == null ? length : existing + length);
            return this;
        }

        public GapEdits build() {
            return new GapEdits(new TreeMap<Integer, Integer>(gaps));
        }
    }
}
