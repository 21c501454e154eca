package com.nordedex.plugins.sequenceviewer.annotations;

import java.awt.Color;

/**
 * Colours shared by the painters of annotation glyphs.
 */
public final class AnnotationPainter {
    private AnnotationPainter() {
    }

    /** @return the border drawn around an annotation filled with the colour */
    public static Color borderColorFor(Color fillColor) {
        return SequenceCanvasAnnotationRenderer.darkenForOutline(fillColor);
    }
}
