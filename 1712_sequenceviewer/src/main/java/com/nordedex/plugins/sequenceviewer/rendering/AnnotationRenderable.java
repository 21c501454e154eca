package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationLayout;

import java.util.List;

/**
 * This class is used to pass information about how it should be rendered
 *
 */
public abstract class AnnotationRenderable {
    public abstract int getLength();

    public SequenceAnnotationLayout getAnnotations() {
        return null;
    }

    public int getPadding() {
        return 0;
    }

    /**
     * Sums getLength over the list and returns 0 when it is empty. The int sum wraps past
     * Integer.MAX_VALUE.
     */
    public static int totalLength(List<AnnotationRenderable> toRender) {
        int total = 0;
        for (AnnotationRenderable renderable : toRender) {
            total += renderable.getLength();
        }
        return total;
    }
}
