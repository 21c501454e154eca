package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

/**
 * Text descriptions of annotations, for labels and tooltips.
 */
public final class AnnotationDescriptions {
    private AnnotationDescriptions() {
    }

    /**
     * @param residueIndex  zero-based index of the interval hovered over, or negative if none
     * @param forHTML       whether the result is HTML
     * @param lengthLimited whether to keep the text compact
     * @param longForm      whether to turn locations and ids into links
     * @return the description of the annotation, as in its tooltip
     */
    public static String describe(SequenceViewerManager manager, AnnotationPosition annotation, int residueIndex, boolean forHTML, boolean lengthLimited, boolean longForm) {
        return AnnotationTooltips.getAnnotationTooltip(manager, annotation, residueIndex, forHTML, lengthLimited, longForm);
    }

    /**
     * @return the annotation's translation, whose length is that of the annotation in residues;
     * "Calculating..." while it is not ready, or null
     */
    public static String describeLength(SequenceViewerManager manager, SequenceAnnotationWrapper wrapper) {
        return AnnotationTooltips.translateAnnotation(manager, wrapper, true);
    }
}
