package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.plugins.sequenceviewer.annotations.AnnotationLayout;

/**
 * A row of the canvas drawn from an annotation layout.
 */
public abstract class RenderedRow {

    /** @return the height of the row, in pixels */
    public abstract int getHeight();

    /** @return the layout drawn in this row, or null if not laid out yet */
    public abstract AnnotationLayout getLayout();

    /** @return the kind of row, as a number for ordering rows of different kinds */
    public abstract int getLayoutType();
}
