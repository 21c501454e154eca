/*
 * Pairs a list of annotations with a list of source annotations, both public, final and stored as
 * given.
 */
package com.nordedex.plugins.sequenceviewer;

import java.util.List;

public class SequenceViewerEditing$AnnotationsToAdd {
    public final List annotations;
    public final List sourceAnnotations;
    public SequenceViewerEditing$AnnotationsToAdd(List annotations, List sourceAnnotations) {
        this.annotations = annotations;
        this.sourceAnnotations = sourceAnnotations;
    }
}
