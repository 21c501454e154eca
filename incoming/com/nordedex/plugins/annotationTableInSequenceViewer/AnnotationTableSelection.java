package com.nordedex.plugins.annotationTableInSequenceViewer;

import java.util.Set;

/**
 * What the annotations shown in the annotation table have in common: their types, sequences and
 * tracks, and whether any has several intervals or a direction.
 */
public interface AnnotationTableSelection {

    Set<String> getTypes();

    Set<String> getSequenceNames();

    Set<String> getTrackNames();

    boolean hasMultipleIntervals();

    boolean hasDirection();
}
