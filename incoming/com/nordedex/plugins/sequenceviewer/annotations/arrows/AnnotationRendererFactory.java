package com.nordedex.plugins.sequenceviewer.annotations.arrows;

import com.nordedex.plugins.sequenceviewer.annotations.AnnotationSupport;

import java.util.HashMap;
import java.util.Map;

/**
 * Chooses how annotations of a type are drawn: primers as one-sided arrows, genes as flat
 * two-sided arrows when gene handling is on, everything else as two-sided arrows.
 */
public final class AnnotationRendererFactory {
    private static final AnnotationPainter DEFAULT_PAINTER = new ArrowAnnotationRenderer(true, false);
    private static final Map<String, AnnotationPainter> PAINTERS_BY_TYPE = new HashMap<String, AnnotationPainter>();

    static {
        AnnotationPainter primerPainter = new ArrowAnnotationRenderer(false, false);
        PAINTERS_BY_TYPE.put("primer_bind", primerPainter);
        PAINTERS_BY_TYPE.put("primer_bind_reverse", primerPainter);
        PAINTERS_BY_TYPE.put("DNA probe bind", primerPainter);
        if (AnnotationSupport.isEnabled()) {
            PAINTERS_BY_TYPE.put("gene", new ArrowAnnotationRenderer(true, true));
        }
    }

    private AnnotationRendererFactory() {
    }

    /** @return the painter for annotations of the type (an exact match), or the default painter */
    public static AnnotationPainter create(String type) {
        AnnotationPainter painter = PAINTERS_BY_TYPE.get(type);
        return painter != null ? painter : DEFAULT_PAINTER;
    }

    /** Same as {@link #create}. */
    public static AnnotationPainter getPainter(String type) {
        return create(type);
    }
}
