package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.plugins.sequenceviewer.ViewerFlags;
import com.nordedex.plugins.sequenceviewer.annotations.EditableAnnotation;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.List;

/**
 * Miscellaneous painting utility methods.
 */
public final class PaintUtils {

    private PaintUtils() {
    }

    /**
     * Checks if anti-aliasing is on for the supplied Graphics object.
     *
     * @param g the Graphics to check.
     * @return true if anti-aliasing is on.
     */
    public static boolean isAntialiased(Graphics2D g) {
        // Compares by reference against the RenderingHints constant. A hint that was never set
        // reads as off.
        return g.getRenderingHint(RenderingHints.KEY_ANTIALIASING) == RenderingHints.VALUE_ANTIALIAS_ON;
    }

    /**
     * Turn anti-aliasing to on or off.
     *
     * @param g          the Graphics to set to on or off.
     * @param antialiase true if you want anti-aliasing on otherwise false.
     * @return true if anti-aliasing was on before set was called.
     */
    public static boolean setAntialiased(Graphics2D g, boolean antialiase) {
        // Read before changing, so the caller can restore the earlier state from the return value.
        boolean wasOn = isAntialiased(g);
        if (antialiase) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        } else {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        }

        return wasOn;
    }

    /**
     * Determines whether or not the Graphics2D is anti-aliased.
     *
     * @param g The Graphics2D to check.
     *
     * @return true if the Graphics2D currently has anti-aliasing switched on.
     */
    public static boolean isAntialiased(GeneiousGraphics2D g) {
        // Same check as the Graphics2D overload, for GeneiousGraphics2D.
        return g.getRenderingHint(RenderingHints.KEY_ANTIALIASING) == RenderingHints.VALUE_ANTIALIAS_ON;
    }

    /** Enables or disables anti-aliasing for a Graphics2D.
     * @param g The Graphics2D who's anti-aliasing should be switched on or off.
     * @param antialiase Whether anti-aliasing should be switched on.
     */
    public static void setAntialiased(GeneiousGraphics2D g, boolean antialiase) {
        // Unlike the Graphics2D overload, this returns nothing. A caller that must restore the
        // earlier state has to call isAntialiased first.
        if (antialiase) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        } else {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        }
    }

    /**
     * Extracts all of the annotation's intervals as a single document and returns its residues in
     * upper case.
     */
    public static String extractSequenceString(SequenceDocument document, EditableAnnotation ann) {
        List<SequenceAnnotationInterval> intervals = ann.getIntervals();
        SequenceDocument sequenceDocument = SequenceExtractionUtilities.extractIntervals(document, null, null, 0, true, intervals, true, true);
        return sequenceDocument.getSequenceString().toUpperCase();//todo is this toUpperCase needed

    }

    public static boolean isExportable(String name) {
        // Debug mode makes every name exportable. Otherwise the two temporary region names are
        // refused, and a null name throws NullPointerException.
        if(ViewerFlags.debugMode) {
            return true;
        }
        return !name.equals("extracted region") && !name.equals("translated region");
    }
}
