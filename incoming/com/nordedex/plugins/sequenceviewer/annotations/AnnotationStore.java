package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.plugins.sequenceviewer.rendering.Layouter;

import java.util.List;

/**
 * The laid-out annotations of each sequence, above and below it.
 */
public interface AnnotationStore {

    List<Layouter> getAboveRenderables(int sequenceIndex);

    List<Layouter> getBelowRenderables(int sequenceIndex);

    AnnotationGroup getAboveGroup(int sequenceIndex);

    AnnotationGroup getBelowGroup(int sequenceIndex);
}
