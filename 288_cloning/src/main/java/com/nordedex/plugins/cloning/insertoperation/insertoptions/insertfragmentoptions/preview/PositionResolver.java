package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.preview;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.List;

/**
 * Finds the interval of the source sequence that covers the first n bases of an overhang.
 */
class PositionResolver {

    /**
     * Return the interval with the first n positions of the overhang.
     *
     * @param leftOverhang - an overhang
     * @param n - which bases to get.
     * @return The first n bases of this overhang.
     */
    static SequenceAnnotationInterval resolveLeft(NucleotideSequenceDocument leftOverhang, int n) {
        List<SequenceAnnotationInterval> ncIntervals = IntervalCollector.collectIntervals(leftOverhang, false);
        return resolvePosition(ncIntervals, n);
    }

    static SequenceAnnotationInterval resolveRight(NucleotideSequenceDocument rightOverhang, int n) {
        List<SequenceAnnotationInterval> ncIntervals = IntervalCollector.collectIntervals(rightOverhang, true);
        return resolvePosition(ncIntervals, n).reverse();
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list, and IllegalArgumentException when n
     * exceeds the total length. Example: intervals of lengths 3 and 5 with n = 4 give the 1st base
     * of the second interval.
     */
    private static SequenceAnnotationInterval resolvePosition(List<SequenceAnnotationInterval> nonCuttingIntervals, int n) {
        int start = nonCuttingIntervals.get(0).getFrom();

        int consumed = 0;
        for (SequenceAnnotationInterval ncInterval : nonCuttingIntervals) {
            if (ncInterval.getLength() < n - consumed) {
                consumed += ncInterval.getLength();
                continue;
            }
            int from = ncInterval.getFrom();
            int offset = n - consumed - 1;
            int direction = ncInterval.getDirection() == SequenceAnnotationInterval.Direction.leftToRight ? 1 : -1;
            // Any direction other than leftToRight counts backwards, so reversed intervals resolve
            // correctly.
            int position = from + offset * direction;
            return new SequenceAnnotationInterval(start, position);
        }
        throw new IllegalArgumentException("Premature end of sequence");
    }


}
