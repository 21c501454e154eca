/*
 * A bucket index that sorts its annotations into reverse structural order before adding each one.
 * A position lookup clamps the position, then scans its bucket for the first annotation covering
 * it. Range checks go through findBestOverlap.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.util.Comparator;
import java.util.List;

public class TranslationAnnotationSet extends AnnotationBucketIndex {

    Comparator<? super SequenceAnnotationWrapper> reverseOrder;

    public TranslationAnnotationSet(List<SequenceAnnotationWrapper> annotationList, int sequenceLength, boolean circularSequence) {
        super(annotationList.size(), sequenceLength, circularSequence);

        // Negates the byStructure comparison, giving the reverse of that order.
        reverseOrder = new Comparator<SequenceAnnotationWrapper>() {
            @Override
            public int compare(SequenceAnnotationWrapper o1, SequenceAnnotationWrapper o2) {
                return -SequenceAnnotationWrapper.byStructure.compare(o1, o2);
            }
        };

        // An empty list skips sorting and adding; the superclass has already sized the index.
        if (annotationList.isEmpty()) {
            return;
        }


        //sort the elements in reverse structure order before adding them
        GeneralUtilities.sort(annotationList, reverseOrder);

        for (SequenceAnnotationWrapper annotation : annotationList) {
            addAnnotation(annotation);
        }
    }

    @Override
    public SequenceAnnotationWrapper findAnnotationAt(int position) {
        // Linear sequences reject positions outside 0 to sequenceLength-1. Circular ones pass any
        // position to clampIndex, and a negative result from it also means no annotation.
        if (!circular && (position < 0 || position >= sequenceLength)) {
            return null;
        }

        int newPosition = clampIndex(position);
        if (newPosition < 0) {
            return null;
        }
        int bucketIndex = bucketOf(newPosition);
        if (buckets[bucketIndex] == null) {
            return null;
        }

        for (SequenceAnnotationWrapper wrapper : buckets[bucketIndex]) {
            // overlapsRange gets the position plus one, and the sequence length only for circular
            // sequences (-1 otherwise). The first overlapping wrapper in bucket order is returned.
            if (wrapper.overlapsRange(newPosition + 1, circular ? sequenceLength : -1)) {
                return wrapper;
            }
        }
        return null;
    }

    @Override
    public boolean hasAnnotationAt(int start, int end) {
        // True as soon as findBestOverlap finds any annotation in the range.
        return findBestOverlap(start, end, null) != null;
    }
}
