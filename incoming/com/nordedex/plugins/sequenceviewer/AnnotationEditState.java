package com.nordedex.plugins.sequenceviewer;

import com.nordedex.plugins.sequenceviewer.annotations.Annotation;

/**
 * The annotation being edited in the viewer, if any.
 */
public class AnnotationEditState {
    private Annotation annotation;

    /** @return the annotation being edited, or null */
    public Annotation getAnnotation() {
        return annotation;
    }

    public void setAnnotation(Annotation annotation) {
        this.annotation = annotation;
    }
}
