package com.nordedex.plugins.sequenceviewer.annotationfilters;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationSequences;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;

/**
 * Residues of annotations, for copying.
 */
public final class AnnotationTypeFilter {
    private AnnotationTypeFilter() {
    }

    /** @return the residues under the annotation, in its direction, gaps included */
    public static String getAnnotationSequence(SequenceDocument sequence, SequenceAnnotationWrapper annotation) {
        return AnnotationSequences.create(sequence, false, true, annotation).getSequence();
    }
}
