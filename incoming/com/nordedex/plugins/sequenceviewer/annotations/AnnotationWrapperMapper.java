package com.nordedex.plugins.sequenceviewer.annotations;

/**
 * Changes the annotations of a track, for example when the residues under them move.
 */
public interface AnnotationWrapperMapper extends AnnotationMapper {
}
