package com.nordedex.plugins.sequenceviewer.annotations.icons;

import com.nordedex.plugins.sequenceviewer.annotations.arrows.AnnotationRendererFactory;

/**
 * Gives the icon maker for annotations of a type.
 */
public final class AnnotationIconFactory {
    private AnnotationIconFactory() {
    }

    /** @return icons drawn the way annotations of the type are drawn */
    public static AnnotationIcon forType(String type) {
        return new AnnotationIcon(AnnotationRendererFactory.create(type));
    }
}
