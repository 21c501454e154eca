/*
 * Supplies a sequence annotation wrapper that carries nothing. It holds one fixed annotation per
 * wrapper and returns empty, unmodifiable qualifier and interval lists. It always reports itself
 * as not selected, with a track index of -1 and zero from a_3.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;

import java.util.Collections;
import java.util.List;

/**
 * A dummy SequenceAnnotation Wrapper which contains only the simple essentials: an empty annotation,
 * no qualifiers, no intervals and an empty description.
 *
 */
public class DummySequenceAnnotationWrapper extends SequenceViewerExtension.SequenceAnnotationWrapper{
    /**
     * Created once per wrapper, so a_2 returns the same instance on every call.
     */
    private SequenceAnnotation annotation = new SequenceAnnotation("", "");

    @Override
    public SequenceAnnotation a_2() {
        return annotation;
    }

    @Override
    public int a_3() {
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
    public List<SequenceAnnotationQualifier> b() {
        // Collections.emptyList is immutable, so callers cannot add to the list it returns.
        return Collections.emptyList();
    }

    @Override
    public List<SequenceAnnotationInterval> a() {
        return Collections.emptyList();
    }

    @Override
    public String e() {
        return "";
    }
}
