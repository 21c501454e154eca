package com.nordedex.plugins.sequenceviewer.filter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

/**
 * Which annotation types get an entry in the viewer's annotation options.
 */
public final class AnnotationTypeFilter {
    private AnnotationTypeFilter() {
    }

    /** @return whether the type is offered; types kept invisible are not */
    public static boolean isAllowed(String type) {
        return !SequenceAnnotation.isInvisibleAnnotationType(type);
    }
}
