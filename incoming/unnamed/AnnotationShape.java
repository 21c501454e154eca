package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.ArrowRenderer;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.GlyphRenderer;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.ShapeRegistry;
import com.nordedex.plugins.sequenceviewer.rendering.ColorBlender;

import java.awt.Color;

/**
 * The shape an annotation of a given type is drawn with on the sequence canvas: a thin layer over the
 * {@link GlyphRenderer} registered for the type in {@link ShapeRegistry}.
 */
public class AnnotationShape {

    /**
     * One-sided arrows (primers and probes) are drawn beside the annotation line, not centred on it.
     */
    private static final String[] OFFSET_TYPES = {"primer_bind", "primer_bind_reverse", "DNA probe bind"};

    private final String type;
    private final GlyphRenderer glyph;

    public AnnotationShape(String type, GlyphRenderer glyph) {
        this.type = type;
        this.glyph = glyph;
    }

    /**
     * @return the shape for annotations of the given type
     */
    public static AnnotationShape forType(String type) {
        return new AnnotationShape(type, ShapeRegistry.forType(type));
    }

    public GlyphRenderer getGlyph() {
        return glyph;
    }

    /**
     * Everything needed to draw one interval of an annotation.
     */
    public static class DrawRequest {
        public final GeneiousGraphics2D graphics;
        public final int x1;
        public final int x2;
        public final int y;
        public final SequenceAnnotationInterval.Direction direction;
        public final SequenceAnnotationInterval interval;
        public final double textSize;
        public final boolean truncatedLeft;
        public final boolean truncatedRight;
        public final Color color;
        public final boolean emphasized;
        public final boolean bold;
        public final boolean faded;
        public final boolean hideHighlighting;
        public final boolean showLabel;
        public final double annotationHeight;
        public final double lineSpacing;
        public final boolean dimmed;
        public final boolean reverse;

        public DrawRequest(GeneiousGraphics2D graphics, double x1, double x2, double y, SequenceAnnotationInterval.Direction direction,
                           SequenceAnnotationInterval interval, double textSize, boolean truncatedLeft, boolean truncatedRight, Color color,
                           boolean emphasized, boolean bold, boolean faded, boolean hideHighlighting, boolean showLabel,
                           double annotationHeight, double lineSpacing, boolean dimmed, boolean reverse) {
            this.graphics = graphics;
            this.x1 = (int) x1;
            this.x2 = (int) x2;
            this.y = (int) y;
            this.direction = direction;
            this.interval = interval;
            this.textSize = textSize;
            this.truncatedLeft = truncatedLeft;
            this.truncatedRight = truncatedRight;
            this.color = color;
            this.emphasized = emphasized;
            this.bold = bold;
            this.faded = faded;
            this.hideHighlighting = hideHighlighting;
            this.showLabel = showLabel;
            this.annotationHeight = annotationHeight;
            this.lineSpacing = lineSpacing;
            this.dimmed = dimmed;
            this.reverse = reverse;
        }

        /**
         * @return the fill colour of the shape, faded towards white when the annotation is faded
         */
        public Color getSymbolColor() {
            return faded ? ColorBlender.mixColors(color, Color.WHITE, 128) : color;
        }

        /**
         * @return the outline colour matching {@link #getSymbolColor()}
         */
        public Color getSymbolOutlineColor() {
            return getSymbolColor().darker();
        }

        GlyphRenderer.DrawParameters toDrawParameters() {
            int length = interval == null ? 0 : interval.getLength();
            double residueWidth = length > 0 ? (x2 - x1) / (double) length : 1.0;
            return new GlyphRenderer.DrawParameters(graphics, x1, x2, y, direction, interval, residueWidth,
                    truncatedLeft ? -1 : 0, truncatedRight ? 1 : 0, getSymbolColor(), emphasized, false, false, !hideHighlighting,
                    showLabel, (int) textSize, (int) lineSpacing, false, reverse, true,
                    x1, x2, (int) annotationHeight, false, !truncatedLeft && !truncatedRight);
        }
    }

    public void draw(DrawRequest request) {
        glyph.draw(request.toDrawParameters());
    }

    /**
     * Draws the shape in the pass above the other annotations (used for emphasised labels).
     */
    public void drawTopLayer(DrawRequest request) {
        glyph.draw(request.toDrawParameters());
    }

    /**
     * @return the height in pixels of the shape
     */
    public int getHeight(boolean mayContainText, double annotationHeight, double textSize, double lineSpacing, SequenceAnnotationInterval interval) {
        return glyph.computeHeight(mayContainText, (int) textSize, 1.0, (int) lineSpacing, interval, (int) annotationHeight);
    }

    /**
     * @return true if the shape is centred on the annotation line
     */
    public boolean isCentered() {
        for (String offsetType : OFFSET_TYPES) {
            if (offsetType.equals(type)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if a label can be drawn inside the shape
     */
    public boolean isTextInside() {
        return glyph instanceof ArrowRenderer;
    }
}
