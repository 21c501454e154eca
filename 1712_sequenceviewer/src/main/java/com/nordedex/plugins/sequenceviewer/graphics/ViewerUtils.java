package com.nordedex.plugins.sequenceviewer.graphics;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.plugins.sequenceviewer.SequenceViewerConstants;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public final class ViewerUtils {

    private ViewerUtils() {
    }

    public static boolean isAntialiased(Graphics g) {
        // Assumes g is a Graphics2D; any other Graphics throws ClassCastException.
        return ((Graphics2D)g).getRenderingHint(RenderingHints.KEY_ANTIALIASING) == RenderingHints.VALUE_ANTIALIAS_ON;    
    }

    public static boolean isAntialiased(GeneiousGraphics2D g2) {
        return g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING) == RenderingHints.VALUE_ANTIALIAS_ON;    
    }


    /**
     * Returns the previous antialiasing state so a caller can restore it after drawing, for
     * example setAntialiased(g, saved).
     */
    public static boolean setAntialiased(GeneiousGraphics2D g, boolean antialiased) {
        boolean saved = ViewerUtils.isAntialiased(g);
        if (antialiased) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        } else {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        }
        return saved;
    }
    /**
     * Reverses the given string.
     *
     * @param str the string to reverse
     * @return the reversed string
     */
    public static String reverse2(String str) {
        // Reverses by UTF-16 char, so "abc" becomes "cba"; a null str throws NullPointerException.
        return new StringBuilder(str).reverse().toString();
    }

    /**
     * Extracts the intervals of an annotation from a sequence document as a single uppercase string.
     *
     * @param sd      the Sequence document
     * @param ai      the annotation to extract
     *
     * @return A single uppercase string from the document based on the annotation supplied
     */
    public static String extractUpperCaseSequence(SequenceDocument sd, SequenceAnnotationWrapper ai) {
                
        // The extracted intervals are concatenated into one document, and its sequence string is
        // uppercased so case-based markings are dropped.
        SequenceDocument dnaSequence= (SequenceDocument)
            SequenceExtractionUtilities.extractIntervals(
                sd,                     // the sequence document
                null,
                null,
                0,
                true,
                ai.getIntervals(),      // the intervals to extract
                true,
                true);

        // turn this document into uppercase sequence string
        return dnaSequence.getSequenceString().toUpperCase();
    }
    
    public static boolean isVisibleAnnotationType(String type) {
        // In debug mode every annotation type is shown, including types normally hidden.
        if(SequenceViewerConstants.mutableDebugMode) {
            return true;
        }
        return !SequenceAnnotation.isInvisibleAnnotationType(type);
    }
}
