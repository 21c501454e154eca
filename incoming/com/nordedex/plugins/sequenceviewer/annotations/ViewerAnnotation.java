package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

/**
 * Helpers for annotation intervals shown in the viewer.
 */
public final class ViewerAnnotation {
    private ViewerAnnotation() {
    }

    /**
     * @param index  a 1-based position in the viewer
     * @param offset where the sequence starts in the viewer
     * @return whether the interval covers the position
     */
    public static boolean containsIndex(SequenceAnnotationInterval interval, int index, int offset) {
        int sequenceIndex = index - offset;
        return sequenceIndex >= interval.getMinimumIndex() && sequenceIndex <= interval.getMaximumIndex();
    }
}
