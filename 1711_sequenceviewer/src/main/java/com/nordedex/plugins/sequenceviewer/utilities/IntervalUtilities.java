/*
 * Splits a sequence range into pieces that end on the layout's block boundaries when the split
 * option is on, and otherwise returns the whole range as one interval.
 */
package com.nordedex.plugins.sequenceviewer.utilities;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

import java.util.ArrayList;
import java.util.List;

public class IntervalUtilities  {

    private IntervalUtilities() {
    }

    public static List<Interval> splitIntervals(SequenceViewerContext context, int start, int end) {

        List<Interval> result = new ArrayList<Interval>();

        int offset = 0;
        if (context.options.layoutOptions.splitOption.getValue()) {
            offset = context.getOffset();
            start = start - offset;
            end = end - offset;
            for (int i = start; i <= end;) {
                // Block edges are found after subtracting the viewer offset; e.g. blockSize 10,
                // offset 0, range 3 to 25 gives [3,9], [10,19], then break at blockEnd 29, leaving
                // a final [20,25].
                int blockEnd = (i - (i % context.layout.blockSize)) + context.layout.blockSize - 1;
                if (blockEnd >= end)   {   // makes sure the last interval spans the actual sequence end and not the end of the final block.
                    break;
                }
                result.add(new Interval(start + offset, blockEnd + offset));
                i = blockEnd + 1;
                start = i;
            }
        }
        result.add(new Interval(start + offset, end + offset));
        return result;
    }

}
