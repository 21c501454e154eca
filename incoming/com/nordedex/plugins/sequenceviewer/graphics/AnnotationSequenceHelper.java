package com.nordedex.plugins.sequenceviewer.graphics;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

/**
 * Which annotation types the viewer can display.
 */
public final class AnnotationSequenceHelper {
    private AnnotationSequenceHelper() {
    }

    /** @return whether annotations of the type can be shown; types kept invisible cannot */
    public static boolean isDisplayableType(String type) {
        return !SequenceAnnotation.isInvisibleAnnotationType(type);
    }
}
