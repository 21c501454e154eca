/*
 * Static helpers for drawing and sequence text: reading and setting the antialiasing hint,
 * reversing a string, extracting the uppercased bases under an annotation, and deciding whether an
 * annotation type is shown.
 */
package com.nordedex.plugins.sequenceviewer.utilities;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.plugins.sequenceviewer.SequenceViewerSettings;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public final class ViewerUtils {

    private ViewerUtils() {
    }
 
    /**
     * The cast throws if the graphics is not a Graphics2D; any hint other than VALUE_ANTIALIAS_ON,
     * including unset, counts as off.
     */
    public static boolean isAntialiasingOn(Graphics graphics) {
        Object renderingHint = ((Graphics2D)graphics).getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        return renderingHint == RenderingHints.VALUE_ANTIALIAS_ON;
    }

    public static boolean isAntialiasingOn(GeneiousGraphics2D graphics) {
        Object renderingHint = graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        return renderingHint == RenderingHints.VALUE_ANTIALIAS_ON;
    }

    /**
     * Returns the previous state so the caller can restore it after drawing.
     */
    public static boolean setAntialiasing(GeneiousGraphics2D graphics, boolean set) {
        boolean wasSet = isAntialiasingOn(graphics);
        if(set) {
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        } else {
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        }
        return wasSet;
    }

    /**
     * Reverses characters only, with no complementing: "ACG" becomes "GCA".
     */
    public static String reverse2(String s) {
        return new StringBuilder(s).reverse().toString();
    }


    /**
     * The annotation's intervals are extracted from the sequence into a new document, whose text
     * is then uppercased.
     */
    public static String extractUpperSequence(SequenceDocument sequence, SequenceAnnotationWrapper annotation) {
        SequenceDocument extractedSequence = (SequenceDocument) SequenceExtractionUtilities.extractIntervals(sequence, null, null, 0, true, annotation.getIntervals(), true, true);
        return extractedSequence.getSequenceString().toUpperCase();
    }

    /**
     * The global showAllAnnotationTypes setting overrides the per-type invisibility check.
     */
    public static boolean isVisibleAnnotationType(String annotationType) {
        if (SequenceViewerSettings.showAllAnnotationTypes) {
            return true;
        } else {
            return !SequenceAnnotation.isInvisibleAnnotationType(annotationType);
        }
    }


}
