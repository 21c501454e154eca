package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.plugins.sequenceviewer.annotations.AnnotationGroup;

import java.util.List;

/**
 * Something laid out in rows next to a sequence, such as a group of annotations.
 */
public abstract class Layouter {
    /** Distance of this layouter from the top of the sequence's rows, in pixels. */
    public int offset;

    /** @return the height this layouter takes, in pixels */
    public abstract int getExtent();

    /** @return this layouter as an annotation group, or null if it is not one */
    public AnnotationGroup asAnnotationGroup() {
        return null;
    }

    /** Same as {@link #asAnnotationGroup}. */
    public AnnotationGroup getGroup() {
        return asAnnotationGroup();
    }

    public int getHeight() {
        return getExtent();
    }

    public int getOffset() {
        return offset;
    }

    /** @return the sum of the heights */
    public static int totalHeight(List<Layouter> layouters) {
        int total = 0;
        for (Layouter layouter : layouters) {
            total += layouter.getHeight();
        }
        return total;
    }
}
