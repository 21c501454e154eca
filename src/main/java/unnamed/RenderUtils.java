package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.plugins.sequenceviewer.PlatformFlags;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationRecord2;

import java.awt.Graphics2D;

import static java.awt.RenderingHints.KEY_ANTIALIASING;
import static java.awt.RenderingHints.VALUE_ANTIALIAS_OFF;
import static java.awt.RenderingHints.VALUE_ANTIALIAS_ON;

/**
 * Utility methods for rendering
 *
 */
public final class RenderUtils {

    private RenderUtils() {
        // this class is for static utility methods only
    }

    /**
     * @param g Graphics to check for antialiasing
     * @return whether antialiasing is enabled
     */
    public static boolean isAntialiased(Graphics2D g) {
        return g.getRenderingHint(KEY_ANTIALIASING) == VALUE_ANTIALIAS_ON;
    }

    /**
     * Sets the rendering hint for antialiasing.
     *
     * @param g Graphics on which to set antialiasing
     * @param antialias whether or not to antialias
     * @return the previous value of "antialias"
     */
    public static boolean setAntialiased(Graphics2D g, boolean antialias) {
        boolean oldAntialiased = isAntialiased(g);
        if(antialias) {
            g.setRenderingHint(KEY_ANTIALIASING, VALUE_ANTIALIAS_ON);
        }
        else {
            g.setRenderingHint(KEY_ANTIALIASING, VALUE_ANTIALIAS_OFF);
        }
        return oldAntialiased;
    }

    /**
     * @param g Graphics to check for antialiasing
     * @return whether antialiasing is enabled
     */
    public static boolean isAntialiased(GeneiousGraphics2D g) {
        return g.getRenderingHint(KEY_ANTIALIASING) == VALUE_ANTIALIAS_ON;
    }

    /**
     * Sets the rendering hint for antialiasing.
     *
     * @param g Graphics on which to set antialiasing
     * @param antialias whether or not to antialias
     */
    public static void setAntialiased(GeneiousGraphics2D g, boolean antialias) {
        if(antialias) {
            g.setRenderingHint(KEY_ANTIALIASING, VALUE_ANTIALIAS_ON);
        }
        else {
            g.setRenderingHint(KEY_ANTIALIASING, VALUE_ANTIALIAS_OFF);
        }
    }

    /**
     * Extracts the sequence covered by the intervals of the given annotation record
     * and returns it in upper case.
     */
    public static String extractUppercaseSequence(
			SequenceDocument doc,
			AnnotationRecord2 annotationRecord)
	{
		SequenceDocument extracted =
				(SequenceDocument) SequenceExtractionUtilities.extractIntervals(
						doc, null, null, 0, true, annotationRecord.getIntervals(), true, true);
		return extracted.getSequenceString().toUpperCase();
	}
    
    /**
     * Whether the given name differs from the default region annotation names.
     */
    public static boolean isCustomRegionName(String nameArea){
        return PlatformFlags.disabledFlag || !(nameArea.equals("extracted region")||nameArea.equals("translated region"));
    }
}
