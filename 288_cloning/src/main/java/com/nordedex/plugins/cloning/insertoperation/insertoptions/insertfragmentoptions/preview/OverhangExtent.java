package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.preview;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.List;

/**
 * The number of digits of the sequence position to display may vary depending on the extent of the vector and the insert.  We take the max of these and use it to pad numbers in the preview.
 */
class OverhangExtent {

    static int maxExtent(NucleotideSequenceDocument leftOverhang, NucleotideSequenceDocument rightOverhang, int overlap) {
        return Math.max(leftExtent(leftOverhang, overlap), rightExtent(rightOverhang, overlap));
    }

    private static int leftExtent(NucleotideSequenceDocument leftOverhang, int overlap) {
        List<SequenceAnnotationInterval> intervals = IntervalCollector.collectIntervals(leftOverhang, false);
        return extentOf(intervals, overlap);
    }

    /**
     * Walks the intervals from the end and stops once at least max(10, overlap+1) bases are
     * consumed. Only the positions near the junction affect the width.
     */
    private static int extentOf(List<SequenceAnnotationInterval> intervals, int overlap) {
        if(intervals.isEmpty()) {
            return 0;
        }
        int result = 0;
        int consumedNC = 0;
        for (int i = intervals.size() - 1; i >= 0 && consumedNC < Math.max(10, overlap + 1); consumedNC += intervals.get(i).getLength(), i--) {
            result = Math.max(result, intervalExtent(intervals.get(i), consumedNC));
        }
        return result;
    }

    private static int rightExtent(NucleotideSequenceDocument rightOverhang, int overlap) {
        List<SequenceAnnotationInterval> intervals = IntervalCollector.collectIntervals(rightOverhang, true);
        return extentOf(intervals, overlap);
    }

    /**
     * The width needed is the larger of the interval's end position and the first position still
     * shown within the consumed window.
     */
    private static int intervalExtent(SequenceAnnotationInterval interval, int consumedNC) {
        return Math.max(PositionFormatter.width(Math.max(interval.getTo() - consumedNC + 1, interval.getFrom())),
                PositionFormatter.width(interval.getTo()));
    }
}
