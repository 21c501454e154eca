package com.nordedex.plugins.sequenceviewer.annotations;

/**
 * Subclasses map one annotation wrapper to its transformed form.
 */
public abstract class AnnotationTransform {
    /**
     * @param sourceAnnotation annotation to transform
     * @return the annotation, transformed according to subclass
     */
    public abstract SequenceAnnotationWrapper applyFilter(SequenceAnnotationWrapper sourceAnnotation);
}
