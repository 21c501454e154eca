package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.GlyphRenderer;

/**
 * The icon (glyph) an annotation is drawn with, as used when laying annotations out in rows.
 */
public class AnnotationIcon {

    private final GlyphRenderer glyph;

    public AnnotationIcon(GlyphRenderer glyph) {
        this.glyph = glyph;
    }

    public GlyphRenderer getGlyph() {
        return glyph;
    }

    /**
     * @return true if the icon stretches over the annotated interval; false for fixed markers
     * (such as restriction site brackets) that cannot be selected
     */
    public boolean isDynamic() {
        return glyph.isSelectable();
    }

    /**
     * Works out the width in pixels that an interval takes up in its row.
     *
     * @param useIntervalWidth true to measure the interval itself, false to use only the margin
     * @param maxIndex         the last residue index, intervals are clipped to it
     * @param basesPerPixel    number of residues per pixel
     * @param margin           the minimum width
     * @param interval         the interval being measured
     * @param labelSpacing     extra space left after the interval
     */
    public int calculateWidth(boolean useIntervalWidth, int maxIndex, double basesPerPixel, int margin, SequenceAnnotationInterval interval, int labelSpacing) {
        if (!useIntervalWidth) {
            return margin;
        }
        int start = Math.max(1, interval.getMinimumIndex());
        int end = Math.min(maxIndex, interval.getMaximumIndex());
        int residues = Math.max(0, end - start + 1);
        return (int) Math.ceil(residues / basesPerPixel) + labelSpacing;
    }
}
