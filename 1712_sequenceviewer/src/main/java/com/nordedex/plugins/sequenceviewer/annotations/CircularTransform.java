/*
 * Rewrites an annotation whose intervals run outside 1..sequenceLength so that every part lies
 * within the sequence. transform returns null when all intervals already fit. Otherwise it
 * rebuilds each interval on an interval-free copy of the annotation and returns a wrapper clone
 * holding it. When circular is false, intervals are shifted by whole sequence lengths into range,
 * and any overhang at either end becomes a separate piece at the opposite end, marked truncated
 * where the pieces join. When circular is true, intervals lying far outside are dropped and the
 * rest are clipped. For CDS and ORF annotations the codon_start qualifier may then be reset
 * through setCodonStartQualifier.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilitiesAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CircularTransform extends AnnotationTransform {
    private final int sequenceLength;
    private final boolean circular;

    public CircularTransform(int sequenceLength, boolean isCircular) {
        this.sequenceLength = sequenceLength;
        this.circular = isCircular;
    }


    @Override
    public SequenceAnnotationWrapper transform(SequenceAnnotationWrapper wrapper) {
        List<SequenceAnnotationInterval> intervals = wrapper.getIntervals();
        //check whether any clipping needs to be done
        boolean needsClipping = false;
        // A single interval crossing either end is enough to need a rewrite.
        for(int i=0; i<intervals.size(); i++) {
            SequenceAnnotationInterval interval = intervals.get(i);
            if(interval.getMinimumIndex() < 1 || interval.getMaximumIndex() > sequenceLength) {
                needsClipping = true;
            }
        }
        if(!needsClipping) {
            // null signals that the wrapper needs no change.
            return null;
        }

        SequenceAnnotation annotation = wrapper.getSequenceAnnotation();
        annotation = annotation.copyWithoutIntervals();

        // originalStart is passed to setCodonStartQualifier. codonSet stops further calls once one
        // returns true, and thruOnc stays true once any interval has been dropped.
        String originalStart = annotation.getQualifierValue("codon_start");
        boolean codonSet = false;
        boolean thruOnc = false;

        for(SequenceAnnotationInterval interval : intervals) {
            List<SequenceAnnotationInterval> newIntervals = new ArrayList<SequenceAnnotationInterval>();
            if(!circular) {
                if(interval.getMinimumIndex() > sequenceLength) {
                    // Intervals lying wholly past the end are shifted down by whole lengths. With
                    // length 100, 250..260 gives number 249 / 100 = 2, so it is shifted by -200 to
                    // 50..60.
                    int number = (interval.getMinimumIndex()-1)/sequenceLength;
                    number = -number;
                    interval = interval.offsetBy(number*sequenceLength);
                }
                if(interval.getMaximumIndex() < 1) {
                    // Intervals ending before 1 are shifted up. With length 100, -150..-140 gives
                    // (100 + 140) / 100 = 2, so it is shifted by +200 to 50..60; a max of 0 shifts
                    // by 100.
                    int number = (sequenceLength-interval.getMaximumIndex())/sequenceLength;
                    interval = interval.offsetBy(number*sequenceLength);
                }

                // The part below 1 is wrapped to the end. With length 100, -9..10 yields 91..100,
                // truncated at its maximum, and then the clipped 1..10, truncated at its minimum.
                if(interval.getMinimumIndex() < 1 && interval.getMaximumIndex() >= 1) {
                    SequenceAnnotationInterval newInterval = new SequenceAnnotationInterval(interval.getMinimumIndex()+sequenceLength, sequenceLength, interval.getDirection(), interval.isTruncatedAtMinimumIndex(), true);
                    newIntervals.add(newInterval);
                }

                newIntervals.add(clipInterval(interval, 1, sequenceLength));

                // The part past the end is wrapped to the start. With length 100, 95..110 yields
                // the clipped 95..100 and then 1..10, truncated at its minimum.
                if(interval.getMaximumIndex() > sequenceLength && interval.getMinimumIndex() <= sequenceLength) {
                    SequenceAnnotationInterval newInterval = new SequenceAnnotationInterval(1, interval.getMaximumIndex()-sequenceLength, interval.getDirection(), true, interval.isTruncatedAtMaximumIndex());
                    newIntervals.add(newInterval);
                }
            } else {
                // A circular interval starting past length + 1 or ending below 0 is dropped, and
                // thruOnc records that at least one was dropped.
                if(interval.getMinimumIndex()  > sequenceLength+1 || interval.getMaximumIndex() < 0) {
                    thruOnc = true;
                    continue;
                }
                SequenceAnnotationInterval clipped = clipInterval(interval, 1, sequenceLength);
                SequenceAnnotationInterval information = new SequenceAnnotationInterval(1, sequenceLength);
                newIntervals.add(clipped);
                // true when the clipped interval lost bases at its from end: at its minimum for a
                // forward interval (from not above to), or at its maximum for a reverse one.
                boolean revIsTruncated = !(interval.getFrom() > interval.getTo()) && clipped.isTruncatedAtMinimumIndex() || (interval.getFrom() > interval.getTo()) && clipped.isTruncatedAtMaximumIndex();
                if(!codonSet && ("CDS".equals(annotation.getType()) || "ORF".equals(annotation.getType()))) {
                    if (thruOnc || revIsTruncated) {
                        // Receives all original intervals, a full 1..sequenceLength interval, and
                        // flags telling whether the minimum or maximum was clipped and whether the
                        // interval is reversed. The returned boolean becomes codonSet.
                        codonSet = SequenceExtractionUtilitiesAccessor.setCodonStartQualifier(intervals, information, annotation, originalStart, revIsTruncated, thruOnc, interval.getMinimumIndex() < clipped.getMinimumIndex(), interval.getMaximumIndex() > clipped.getMaximumIndex(), interval.getFrom() > interval.getTo(), false);
                    }
                }
            }
            // For a right-to-left interval the pieces are added in reverse, so -9..10 gives 1..10
            // before 91..100.
            if(interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
                //Swap the order of intervals
                Collections.reverse(newIntervals);
            }
            for(SequenceAnnotationInterval newInterval : newIntervals) {
                annotation.addInterval(newInterval);
            }

        }
        return wrapper.cloneWithAnnotation(annotation);
    }

    /**
     * Returns the same interval when it already fits. Otherwise it clamps the out-of-range side or
     * sides, marks them truncated, and keeps any truncation flags already set.
     */
    private static SequenceAnnotationInterval clipInterval(SequenceAnnotationInterval interval, int min, int max) {
        if(interval.getMinimumIndex() < min || interval.getMaximumIndex() > max) {
            boolean isTruncatedMin = interval.isTruncatedAtMinimumIndex();
            boolean isTruncatedMax = interval.isTruncatedAtMaximumIndex();

            int newMin = interval.getMinimumIndex();
            int newMax = interval.getMaximumIndex();
            if(min > newMin) {
                newMin = min;
                isTruncatedMin = true;
            }
            if(newMax > max) {
                newMax = max;
                isTruncatedMax = true;
            }

            SequenceAnnotationInterval newInterval = new SequenceAnnotationInterval(
                    newMin,
                    newMax,
                    interval.getDirection(),
                    isTruncatedMin,
                    isTruncatedMax);
            return newInterval;
        } else {
            return interval;
        }
    }

}
