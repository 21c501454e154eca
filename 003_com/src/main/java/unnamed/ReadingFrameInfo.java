/*
 * Works out reading-frame offsets and length checks from counts of non-gap bases, both for a whole
 * sequence and for the selected intervals. The constructor fills the two counts in one of three
 * ways, and -1 in a count means it is unknown. With an unknown count the short-length checks
 * answer false, frameOffset gives 0 and describe gives an empty string.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.RegionGroup;

import java.util.List;

class ReadingFrameInfo {
    /**
     * Non-gap bases inside the selected intervals, or -1 when unknown.
     */
    private final int intervalBases;
    /**
     * Non-gap bases in the whole sequence, or -1 when unknown.
     */
    private final int sequenceBases;

    ReadingFrameInfo(List<RegionGroup> regions, SequenceViewer2 viewer) {
        if (ExtractionUtils.isSingleColumn(regions)) {
            int intervalAsBases = 0;
            // Every interval is measured against the sequence of the first position of the first
            // group, since all groups share a single column.
            SequenceCharSequence sequenceCharSequence = viewer.sequences.getSequence(regions.get(0).getPositions().get(0));
            for (RegionGroup region : regions) {
                Interval interval = region.getInterval();
                // The end is clipped to the sequence length so an interval that runs past the
                // sequence does not go out of range.
                SequenceCharSequence subsequence = sequenceCharSequence.subSequence(interval.getMin(), Math.min(interval.getMaxExclusive(), sequenceCharSequence.length()));
                // Gap characters '-' are not counted as bases. For example, an interval covering
                // "AC-GT" adds 4.
                intervalAsBases += subsequence.length() - CharSequenceUtilities.count('-', subsequence);
            }
            this.sequenceBases = sequenceCharSequence.length() - CharSequenceUtilities.count('-', sequenceCharSequence);
            this.intervalBases = intervalAsBases;
        } else if (ExtractionUtils.isEmptySelection(regions) && viewer.getColumnCount() == 1) {
            // With no selection and exactly one column, the raw length of sequence 0 is used, gaps
            // included, and the interval count is 0.
            this.sequenceBases = viewer.sequences.getSequence(0).length();
            this.intervalBases = 0;
        } else {
            // Any other selection leaves both counts unknown.
            sequenceBases = -1;
            intervalBases = -1;
        }
    }

    boolean hasShortSequence() {
        return sequenceBases != -1 && sequenceBases < 3;
    }

    boolean hasShortIntervals() {
        return intervalBases != -1 && intervalBases < 3;
    }

    int startOffset(int start) {
        return frameOffset(sequenceBases, start);
    }

    int endOffset(int end) {
        return frameOffset(intervalBases, end);
    }

    private static int frameOffset(int bases, int referenceFrameStartAndEnd) {
        // Java's % keeps the sign of the left side. For example, bases 10 and start 0 give 1,
        // bases 10 and start 1 give 0, and bases 2 and start 4 give -2.
        return bases == -1 ? 0 : (bases - referenceFrameStartAndEnd) % 3;
    }

    String describe() {
        if (intervalBases == -1) {
            return "";
        }
        // An interval count of 0, 1 or 2 is shown as "(too short)". Otherwise it shows the count,
        // for example "(12 bases)".
        return hasShortIntervals() ? "(too short)" : "(" + intervalBases + " bases)";
    }
}
