package com.nordedex.plugins.sequenceviewer.intervals;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility to split an interval into an interval for each row.
 *
 */
public class IntervalSplitter {

    private IntervalSplitter() {
        // utility class
    }

    /**
     * Splits the given interval for the sequence viewer top level view (uses multiple lines)
     *
     * @param start - start position (inclusive)
     * @param end - end position (inclusive)
     * @return a list of {@link com.nordedex.geneious.publicapi.utilities.Interval} representing the rows of the
     * sequence viewer that the interval spans.
     */
    public static List<Interval> splitIntervals(SequenceViewerManager manager, int start, int end)
    {
        List<Interval> intervals = new ArrayList<Interval>();

        int referenceOffset = 0;
        // Without wrapping the whole range is one interval and only the final add runs.
        if (manager.displayOptions.layoutOptions.wrapOption.getValue()) {
            referenceOffset = manager.getReferenceOffset();
            start -= referenceOffset;
            end -= referenceOffset;
            for (int i = start; i <= end; i++) {
                // Rounds i down to the start of its row and adds residuesPerRow - 1; with 60 per
                // row, i = 75 gives 60 + 59 = 119.
                int rowEndPosition = i - i%manager.rowLayout.residuesPerRow + manager.rowLayout.residuesPerRow - 1;
                // When the interval ends on or before this row's end, the remainder is added after
                // the loop, so the last interval is never cut short.
                if(rowEndPosition >= end)
                {
                    break;
                }
                intervals.add(new Interval(start + referenceOffset, rowEndPosition + referenceOffset));
                start = rowEndPosition + 1;
                // the loop increment moves i to the first position of the next row
                i = rowEndPosition;
            }
        }
        // This interval is added in every case, so the list always holds at least one entry;
        // positions are shifted back by referenceOffset.
        intervals.add(new Interval(start + referenceOffset, end + referenceOffset));
        return intervals;
    }
}
