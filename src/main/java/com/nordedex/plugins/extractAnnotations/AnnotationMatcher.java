package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;

/**
 * Criteria for picking annotations during extraction.
 */
public interface AnnotationMatcher {
    /**
     * @param annotation the annotation to check
     * @param track the parent on which 'annotation' occurs (may be null)
     * @return true if 'annotation' matches this classes criteria
     */
    public boolean matches(SequenceAnnotation annotation, SequenceTrack track);
}
