/*
 * Decides whether two annotation intervals form a convergent pair. That means one runs left to
 * right, the other runs right to left, and the reverse one starts after the forward one ends. Null
 * intervals, or two intervals on the same strand, give false.
 */
package com.nordedex.plugins.primerDesign.testing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

/**
 * A simple utility for detecting a Convergent Pair
 */
class IntervalStrands {
    /**
     * Returns {leftToRight, rightToLeft}. If both inputs share a direction, the later one
     * overwrites the earlier and the other slot stays null. An interval with neither direction
     * fills no slot.
     */
    private static SequenceAnnotationInterval[] splitByDirection(SequenceAnnotationInterval i1, SequenceAnnotationInterval i2){
        SequenceAnnotationInterval leftToRight = null, rightToLeft = null;
        for (SequenceAnnotationInterval i : new SequenceAnnotationInterval[] {i1, i2}) {
            if (i.getDirection() == SequenceAnnotationInterval.Direction.leftToRight) {
                leftToRight = i;
            } else if (i.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
                rightToLeft = i;
            }
        }
        return new SequenceAnnotationInterval[]{leftToRight, rightToLeft};
    }

    public static boolean isConvergent(SequenceAnnotationInterval i1, SequenceAnnotationInterval i2) {
        if(i1 == null || i2==null){
            return false;
        }
        SequenceAnnotationInterval[] intervals = splitByDirection(i1, i2);
        SequenceAnnotationInterval leftToRight = intervals[0], rightToLeft = intervals[1];
        if(rightToLeft == null || leftToRight == null){
            return false;
        }

        // For example, forward 10–30 and reverse 50–70 give true, because 50 > 30 and 10 < 70.
        // Forward 10–60 with reverse 50–70 gives false, because the intervals overlap.
        return rightToLeft.getFrom() > leftToRight.getTo() && leftToRight.getFrom() < rightToLeft.getTo();
    }
}
