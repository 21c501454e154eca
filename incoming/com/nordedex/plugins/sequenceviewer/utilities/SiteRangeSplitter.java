package com.nordedex.plugins.sequenceviewer.utilities;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits ranges of sites where they wrap past the end of a circular display.
 */
public final class SiteRangeSplitter {
    private SiteRangeSplitter() {
    }

    /**
     * @param start the first site, zero-based
     * @param end   the last site, inclusive; may lie past the display length of a circular sequence
     * @return the range as intervals within the display, two if it wraps past the end
     */
    public static List<Interval> split(SequenceViewerManager manager, int start, int end) {
        List<Interval> ranges = new ArrayList<Interval>();
        int displayLength = manager.getDisplayLength();
        if (displayLength > 0 && end >= displayLength && start < displayLength) {
            ranges.add(new Interval(start, displayLength));
            ranges.add(new Interval(0, Math.min(end + 1 - displayLength, displayLength)));
        } else if (displayLength > 0 && start >= displayLength) {
            ranges.add(new Interval(start - displayLength, end + 1 - displayLength));
        } else {
            ranges.add(new Interval(start, end + 1));
        }
        return ranges;
    }
}
