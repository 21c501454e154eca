package com.nordedex.plugins.sequenceviewer;

import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;

/**
 * The annotation highlighted in the viewer, if any.
 */
public class SelectedAnnotationHighlight {
    private SequenceAnnotationWrapper annotation;

    /** @return the highlighted annotation, or null */
    public SequenceAnnotationWrapper getAnnotation() {
        return annotation;
    }

    public void setAnnotation(SequenceAnnotationWrapper annotation) {
        this.annotation = annotation;
    }
}
