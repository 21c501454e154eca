/*
 * Stands in for a real annotation wrapper with fixed empty answers: an annotation built from two
 * empty strings, no qualifiers or intervals, an empty type and empty qualifier values, not
 * selected, sequence index 0 and track index -1.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;

import java.util.Collections;
import java.util.List;

public class DummySequenceAnnotationWrapper extends SequenceViewerExtension.SequenceAnnotationWrapper{
    /**
     * Created once per wrapper, and every getSequenceAnnotation call returns this same instance.
     */
    private SequenceAnnotation annotation = new SequenceAnnotation("", "");
    public DummySequenceAnnotationWrapper() {
    }

    @Override
    public SequenceAnnotation getSequenceAnnotation() {
        return annotation;
    }

    @Override
    public int getSequenceIndex() {
        return 0;
    }

    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public int getTrackIndex() {
        return -1;
    }

    @Override
    public List<SequenceAnnotationQualifier> getQualifiers() {
        return Collections.emptyList();
    }

    @Override
    public List<SequenceAnnotationInterval> getIntervals() {
        return Collections.emptyList();
    }

    @Override
    public String getType() {
        return "";
    }

    @Override
    public int getNumberOfIntervals() {
        return 0;
    }

    @Override
    public String getQualifierValue(String name) {
        return "";
    }

    /**
     * Returns null for any index, consistent with getNumberOfIntervals returning 0, so callers
     * should check the count before asking for an interval.
     */
    @Override
    public SequenceAnnotationInterval getInterval(int intervalIndex) {
        return null;
    }
}
