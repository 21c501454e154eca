/*
 * Filters sequence annotations down to those that a subclass accepts through matchesAnnotation and
 * that span exactly one interval. The result is a new list in input order, and the input list is
 * left untouched.
 */
package com.nordedex.geneious.common.restrictionAnalysis;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects the annotations that match a subclass-defined criterion and have exactly one interval.
 */
public abstract class AnnotationFinder {
    public List<SequenceAnnotation> getAnnotations(List<SequenceAnnotation> annotationCollection) {
        List<SequenceAnnotation> matchingAnnotations = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation annotation:annotationCollection) {
            if(canBeUsedAsInterval(annotation)) {
                matchingAnnotations.add(annotation);
            }
        }
        return matchingAnnotations;
    }

    /**
     * An annotation with zero or several intervals is rejected even when it matches.
     */
    public boolean canBeUsedAsInterval(SequenceAnnotation annotation) {
        return matchesAnnotation(annotation) && annotation.getIntervals().size() == 1;
    }

    protected abstract boolean matchesAnnotation(SequenceAnnotation annotation);
}
