package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import com.nordedex.plugins.cloning.range.BaseRange;

/**
 * A row for the fragments viewer
 */
class FragmentRow implements Comparable<FragmentRow> {
    private final BaseRange range;
    private final String endEnzyme;
    private final String startEnzyme;
    // Sequence length to subtract from the end of a fragment that runs past
    // the end of the sequence, or -1 if it does not.
    private final int offset;
    FragmentRow(BaseRange range, String startEnzyme, String endEnzyme, int offsetIfOverMapped) {
        this.range = range;
        this.startEnzyme = startEnzyme;
        this.endEnzyme = endEnzyme;
        this.offset = offsetIfOverMapped;
    }

    int getStart() {
        return range.getStart();
    }

    int getEnd() {
        // -1 means the fragment does not wrap. Otherwise the sequence length is subtracted, e.g.
        // 110 − 100 gives 10. The start and length stay unwrapped.
        return range.getEnd() - (offset == -1 ? 0 : offset);  // If no overlap we don't want to subtract
    }

    int getLength() {
        return range.length();
    }

    String getStartEnzyme() {
        return startEnzyme;
    }

    String getEndEnzyme() {
        return endEnzyme;
    }

    public int compareTo(FragmentRow o) {
        // Ordering follows the unwrapped base ranges.
        return range.compareTo(o.range);
    }
}
