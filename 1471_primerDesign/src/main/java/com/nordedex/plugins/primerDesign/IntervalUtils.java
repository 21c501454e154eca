/*
 * Tests whether two annotation intervals run in opposite directions and face each other, sorting
 * them by direction before comparing their ends.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

public class IntervalUtils {

    /**
     * Returns {leftToRight, rightToLeft}. If both intervals share a direction, the second
     * overwrites the first and the other slot stays null. An interval with any other direction
     * fills neither slot.
     */
    private static SequenceAnnotationInterval[] orderByDirection(SequenceAnnotationInterval i1, SequenceAnnotationInterval i2) {
        SequenceAnnotationInterval leftToRight = null;
        SequenceAnnotationInterval rightToLeft = null;

        for(SequenceAnnotationInterval i : new SequenceAnnotationInterval[] {i1, i2}) {
            if(i.getDirection() == SequenceAnnotationInterval.Direction.leftToRight)
                leftToRight = i;
            else if(i.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft)
                rightToLeft = i;
        }

        return new SequenceAnnotationInterval[] {leftToRight, rightToLeft};
    }

    public static boolean isFacingPair(SequenceAnnotationInterval i1, SequenceAnnotationInterval i2) {
        if(i1 == null || i2 == null)
            return false;
        SequenceAnnotationInterval[] i = orderByDirection(i1, i2);
        SequenceAnnotationInterval leftToRight = i[0];
        SequenceAnnotationInterval rightToLeft = i[1];

        if(rightToLeft == null || leftToRight == null)
            return false;
        // The reverse interval must start after the forward one ends. For example, forward 10-30
        // and reverse 50-70 give 50 > 30 and 10 < 70, so the result is true, while reverse 25-70
        // gives false.
        return rightToLeft.getFrom() > leftToRight.getTo() && leftToRight.getFrom() < rightToLeft.getTo();
    }
}
