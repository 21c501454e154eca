package com.nordedex.plugins.sequenceviewer.annotations.icons;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.AnnotationPainter;

import java.awt.Color;

/**
 * Draws icons of annotations of one kind, the way the viewer draws them.
 */
public class AnnotationIcon {
    private final AnnotationPainter painter;

    public AnnotationIcon(AnnotationPainter painter) {
        this.painter = painter;
    }

    /**
     * The direction and colour of an annotation icon.
     */
    public static class Style extends AnnotationPainter.IconKey {
        public Style(SequenceAnnotationInterval.Direction direction, Color color) {
            super(direction, color);
        }
    }

    /** @return an icon of an annotation drawn in the style */
    public Icons createIcons(Style style) {
        return painter.getIcon(style);
    }
}
