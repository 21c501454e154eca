package com.nordedex.plugins.sequenceviewer.annotations;

import java.util.List;

/**
 * A bucket index built once from a fixed list of annotations; it is not updated afterwards.
 */
public class AnnotationSnapshotList extends AnnotationBucketIndex {

    AnnotationSnapshotList(List<SequenceAnnotationWrapper> wrappers, int sequenceLength, boolean circularSequence) {
        super(wrappers.size(), sequenceLength, circularSequence);

        for (SequenceAnnotationWrapper wrapper : wrappers) {
            addAnnotation(wrapper);
        }
    }

    /** Looks up an annotation between min and max, ranked by the length ordering.
     *
     * @param min   start position
     * @param max   end position
     * @return      the annotation found, as returned by findBestOverlap
     */
    public SequenceAnnotationWrapper getAnnotation(int min, int max) {
        return findBestOverlap(min, max, SequenceAnnotationWrapper.byLength);
    }

}
