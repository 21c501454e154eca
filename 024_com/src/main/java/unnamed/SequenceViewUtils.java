/*
 * Static helpers for the sequence view. They read and set the antialiasing hint on AWT and
 * Geneious graphics, reverse a string, extract an annotation's residues as upper-case text, and
 * decide whether an annotation type is shown. No method keeps state; each works on its arguments
 * plus, for visibility, one global viewer setting.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.plugins.sequenceviewer.SequenceViewerSettings;
import com.nordedex.plugins.sequenceviewer.annotations.TrackedAnnotation;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Utilities used by various parts of the sequence view
 */
public final class SequenceViewUtils {

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private SequenceViewUtils() {
    }

    /**
     * Compares against VALUE_ANTIALIAS_ON by reference, so VALUE_ANTIALIAS_DEFAULT or any other
     * value counts as off.
     */
    public static boolean isAntialiased(java.awt.Graphics2D g2) {
        return g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING) == RenderingHints.VALUE_ANTIALIAS_ON;
    }

    /**
     * Returns the state from before the change so a caller can pass it back later to restore it.
     * For example, if the hint was on and this is called with false, it turns antialiasing off and
     * returns true.
     */
    public static boolean swapAntialiasing(Graphics2D g2, boolean useAntialiasing) {
        boolean result = isAntialiased(g2);
        if (useAntialiasing) {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        } else {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        }
        return result;
    }

    public static boolean isAntialiased(GeneiousGraphics2D g) {
        return g.getRenderingHint(RenderingHints.KEY_ANTIALIASING) == RenderingHints.VALUE_ANTIALIAS_ON;
    }

    /**
     * Unlike swapAntialiasing, this does not report the previous state.
     */
    public static void setAntialiasing(GeneiousGraphics2D g, boolean useAntialiasing) {
        if (useAntialiasing) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        } else {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        }
    }

    public static String reverseString(String s) {
        return new StringBuilder(s).reverse().toString();
    }


    /**
     * Builds a new document from the annotation's intervals via the extraction utility, then
     * upper-cases its residues. The cast assumes the extracted document is a SequenceDocument.
     */
    public static String getUpperCaseSequence(SequenceDocument sequence, TrackedAnnotation annotation) {
        return ((SequenceDocument) SequenceExtractionUtilities.extractIntervals(sequence, null, null, 0, true, annotation.getIntervals(), true, true)).getSequenceString().toUpperCase();
    }

    /**
     * A type is visible when the global show-all setting is on or when SequenceAnnotation does not
     * class the type as invisible.
     */
    public static boolean isVisibleAnnotationType(String annotationType) {
        return SequenceViewerSettings.showAllAnnotationTypes || !SequenceAnnotation.isInvisibleAnnotationType(annotationType);
    }
}
