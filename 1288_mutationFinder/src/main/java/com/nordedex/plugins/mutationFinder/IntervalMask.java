/*
 * Widens each interval of the given annotations by a padding on both sides and converts it to
 * 0-based bounds within a sequence of the given length. On circular sequences it splits the
 * interval at the end, then passes the ranges to the mask that isMarked reads. isMarked stays
 * false until addAnnotation first creates the mask.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.utilities.p;

import java.util.List;

public class IntervalMask {
    private int length;
    private boolean wrapAround;
    private int padding;
    private p mask;

    public IntervalMask(List<SequenceAnnotation> annotations, int length, boolean wrapAround, int padding) {
        this.length = length;
        this.wrapAround = wrapAround;
        this.padding = padding;
        for(SequenceAnnotation annotation : annotations) {
            addAnnotation(annotation);
        }
    }

    public void addAnnotation(SequenceAnnotation annotation) {
        if(mask == null) {
            mask = new p(length, 10000);
        }
        for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
            // The minimum becomes a 0-based start and the maximum an exclusive end, both padded;
            // interval 5..8 with padding 2 gives min 2 and max 10.
            int min = interval.getMinimumIndex()-1-padding;
            int max = interval.getMaximumIndex()+padding;
            // Skips empty ranges and ranges lying wholly before 0 or at or after the sequence
            // length.
            if(max != min && max > 0 && min < length) {
                // A negative start on a circular sequence moves forward by whole lengths: with
                // length 100, min -3 and max 4 become 97 and 104.
                while(wrapAround &&  min < 0) {
                    min+=length;
                    max+=length;
                }
                if(min < 0) {
                    min = 0;
                }

                // on circular sequences, mark up to the end and continue from the start
                if(wrapAround && max >= length) {
                    mask.a(min, length, 1);
                    // The part past the end continues from 0, so 97..104 leaves 0..4 after the
                    // first part up to 100.
                    min -= length;
                    max -= length;
                    if(min < 0) {
                        min = 0;
                    }
                }

                if(max > length) {
                    max = length;
                }
                mask.a(min, max-1, 1);
            }
        }
    }

    public boolean isMarked(int position) {
        return mask != null && mask.a(position) > 0;
    }
}
