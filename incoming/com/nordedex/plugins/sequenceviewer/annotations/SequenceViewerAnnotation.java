package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;

import java.util.List;

/**
 * An annotation as shown in the viewer.
 */
public interface SequenceViewerAnnotation {

    String getName();

    String getType();

    List<SequenceAnnotationInterval> getIntervals();

    List<SequenceAnnotationQualifier> getQualifiers();

    /** @return whether the annotation is hidden, for example by the filter */
    boolean isHidden();
}
