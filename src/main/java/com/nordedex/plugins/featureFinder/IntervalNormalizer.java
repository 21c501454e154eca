/*
 * Checks and rewrites an annotation's intervals so they fit a sequence of a given length, then
 * reports whether they run in one consistent direction and order. create returns null as soon as
 * any one interval cannot be placed, which rejects the annotation as a whole. Otherwise the
 * normalized intervals and the document's circularity are kept for isConsistentDirection and
 * getIntervals.
 */
package com.nordedex.plugins.featureFinder;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.ArrayList;
import java.util.List;

class IntervalNormalizer {
    private final boolean circular;
    private final List<SequenceAnnotationInterval> intervals;

    private IntervalNormalizer(boolean circular, List<SequenceAnnotationInterval> intervals) {
        this.circular = circular;
        this.intervals = intervals;
    }

    static IntervalNormalizer createDefault(int sequenceLength, boolean documentCircular, List<SequenceAnnotationInterval> intervals) {
        return create(sequenceLength, documentCircular, intervals, false);
    }

    /**
     * With truncate set on a linear document, each interval is clipped to 1..sequenceLength, and a
     * null result rejects everything. Without truncate, any interval already flagged as truncated
     * is rejected. On circular documents, intervals are shifted by whole sequence lengths until
     * their minimum lies in 1..sequenceLength, so length 100 turns -5..10 into 95..110. On linear
     * documents, a minimum or maximum outside that range rejects.
     */
    static IntervalNormalizer create(int sequenceLength, boolean documentCircular, List<SequenceAnnotationInterval> intervals, boolean truncate) {
        List<SequenceAnnotationInterval> newIntervals = new ArrayList<SequenceAnnotationInterval>();
        for(SequenceAnnotationInterval interval : intervals) {
            if (truncate && !documentCircular) {
                // I am not really sure this includes all the cases (maybe 5' truncate on -ve strand?)
                // That is why I am not doing this by default.
                interval = interval.truncate(1, sequenceLength);
                if(interval == null) {
                    return null;
                }
            }
            if(!truncate && (interval.isTruncatedAtMinimumIndex() || interval.isTruncatedAtMaximumIndex())) {
                return null;
            }
            if (interval.getMinimumIndex() < 1) {
                if (!documentCircular) {
                    return null;
                }
                while (interval.getMinimumIndex() < 1) {
                    interval = interval.offsetBy(sequenceLength);
                }
            }
            if (interval.getMinimumIndex() > sequenceLength) {
                if (!documentCircular) {
                    return null;
                }
                while (interval.getMinimumIndex() > sequenceLength) {
                    interval = interval.offsetBy(-sequenceLength);
                }
            }
            if(!documentCircular && interval.getMaximumIndex() > sequenceLength) {
                return null;
            }
            newIntervals.add(interval);
        }
        return new IntervalNormalizer(documentCircular, newIntervals);
    }


    /* Annotation intervals must be in ascending order or descending order for +ve and -ve strand respectively.
    */
    boolean isConsistentDirection() {
        // Every interval must share the first one's direction. On linear documents, rightToLeft
        // intervals must not increase in minimum index and all others must strictly increase, so
        // equal minimums pass only on the reverse strand. Circular documents skip the order check,
        // and an empty list passes.
        SequenceAnnotationInterval.Direction direction = null;
        SequenceAnnotationInterval lastInterval = null;
        for (SequenceAnnotationInterval interval : intervals) {
            if (direction == null) {
                direction = interval.getDirection();
                lastInterval = interval;
            } else {
                if (direction != interval.getDirection()) {
                    return false;
                }
                boolean forward = direction != SequenceAnnotationInterval.Direction.rightToLeft;
                if (!circular && forward != lastInterval.getMinimumIndex() < interval.getMinimumIndex()) {
                    return false;
                }
                lastInterval = interval;
            }
        }
        return true;
    }

    List<SequenceAnnotationInterval> getIntervals() {
        return intervals;
    }

}
