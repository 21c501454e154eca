package com.nordedex.plugins.sequenceviewer.annotations;

/**
 * Changes annotations, for example when the residues under them move.
 */
public interface AnnotationMapper {

    /** @return the changed annotation, usually a new wrapper */
    SequenceAnnotationWrapper map(SequenceAnnotationWrapper annotation);
}
