/*
 * Immutable record of one fragment between two cuts: its index range, the names at the cuts on its
 * left and right, and an offset. Ordering and length follow the range alone.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import com.nordedex.options.IndexRange;

class Fragment implements Comparable<Fragment> {
    private final IndexRange interval;
    private final String leftLabel;
    private final String rightLabel;
    private final int offset;

    Fragment(IndexRange interval, String leftLabel, String rightLabel, int offset) {
        this.interval = interval;
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
        this.offset = offset;
    }

    int getStart() {
        return interval.getStart();
    }

    int getEnd() {
        // An offset of -1 leaves the end as is; any other offset is subtracted, so an end of 105
        // with offset 100 gives 5.
        return interval.getEnd() - (offset == -1 ? 0 : offset);
    }

    int getLength() {
        return interval.getLength();
    }

    String getLeftLabel() {
        return leftLabel;
    }

    String getRightLabel() {
        return rightLabel;
    }

    public int compareTo(Fragment other) {
        return interval.compareTo(other.interval);
    }

}
