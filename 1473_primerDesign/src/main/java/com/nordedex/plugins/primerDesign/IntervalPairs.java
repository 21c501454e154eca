/*
 * Compares the positions of one forward interval and one reverse interval. splitByDirection sorts
 * the two arguments by direction, and overlaps then applies the position test.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

/**
 * Methods to check relative positions of SequenceAnnotationIntervals as pairs
 */
public class IntervalPairs {
    /**
     * Returns {forward, reverse}. If both arguments share a direction, the later one fills that
     * slot and the other slot stays null, which overlaps treats as false.
     */
    private static SequenceAnnotationInterval[] splitByDirection(SequenceAnnotationInterval intA, SequenceAnnotationInterval intB) {
        SequenceAnnotationInterval left = null;
        SequenceAnnotationInterval right = null;

        for(SequenceAnnotationInterval i : new SequenceAnnotationInterval[]{intA, intB}){
            if(i.getDirection() == SequenceAnnotationInterval.Direction.leftToRight) left = i;
            else if(i.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) right = i;
        }
        return new SequenceAnnotationInterval[]{left, right};
    }

    public static boolean overlaps(SequenceAnnotationInterval intA, SequenceAnnotationInterval intB) {
        if(intA == null || intB == null){
            return false;
        }

        SequenceAnnotationInterval[] pair = splitByDirection(intA, intB);
        SequenceAnnotationInterval left = pair[0];
        SequenceAnnotationInterval right = pair[1];
        if(right == null || left == null) {
            return false;
        }
        // True when the reverse interval's from lies beyond the forward interval's to and the
        // forward interval's from lies before the reverse interval's to. For example, forward
        // 10..30 with reverse from 50 to 40 gives true, while a reverse from of 25 gives false.
        return right.getFrom() > left.getTo() && left.getFrom() < right.getTo();
    }
}
