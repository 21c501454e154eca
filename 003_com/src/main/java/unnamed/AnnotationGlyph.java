/*
 * Defines the base for annotation shapes drawn in the sequence view. A subclass reports its height
 * through getLength, says whether it is filled, and paints itself from a DrawContext. DrawContext
 * bundles the inputs for one paint call, and its constructor works out the palette up front:
 * outline and border colours come from the selection and hover flags, and lighter and darker
 * variants of the fill are made for gradient shading. getLengthFor passes the context's own fields
 * into getLength, so sizing and painting use the same inputs.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval.Direction;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPainter;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerGeneiousGraphicsImplementation;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerRenderer;
import com.nordedex.plugins.sequenceviewer.rendering.ShadowPainter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

public abstract class AnnotationGlyph {

    /**
     * Every field is final and set once in the constructor, so the derived colours always match
     * the flags that produced them.
     */
    public static final class DrawContext {

        public final GeneiousGraphics2D graphics;
        public final Graphics2D graphics2D;
        /**
         * ArrowGlyph treats start and end as x coordinates, and treats center as the vertical
         * midpoint that the glyph length is split around.
         */
        public final int start;
        public final int end;
        public final int center;
        public final Direction direction;
        public final SequenceAnnotationInterval interval;
        public final double scale;
        public final int rowIndex;
        /**
         * ArrowGlyph draws a notch on an end whose clip is -1 or 1, and a plain or rounded end
         * when the clip is 0.
         */
        public final int clipLeft;
        public final int clipRight;
        public final Color outlineColor;
        public final Color borderColor;

        public final Color fillColor;

        public final Color highlightTop;
        public final Color highlightBottom;
        public final Color shadeTop;
        public final Color shadeBottom;
        public final boolean selected;
        public final int size;
        /**
         * True if the glyph may be drawn antialiased
         */
        public final boolean antialias;
        public final boolean dashed;

        public final boolean outlined;

        /**
         * Wraps a plain AWT Graphics and makes up an interval of 1 to 10 in the given direction.
         * The scale is the pixel span divided by 10, so start 0 and end 99 give 100 / 10.0 = 10.0.
         * There is no clipping, no translucency and no dash, antialiasing is on, and fill is
         * passed as the outlined flag.
         */
        public DrawContext(Graphics g, int start, int end, int centre, Direction direction, Color fillColor, boolean hover, boolean selected, boolean useSize, int size, int rowIndex, boolean fill) {
            this(new SequenceViewerGeneiousGraphicsImplementation(g), start, end, centre, direction, new SequenceAnnotationInterval(1, 10, direction), (end - start + 1) / 10.0, 0, 0, fillColor, hover, selected, false, true, useSize, size, rowIndex, false, fill);
        }

        /**
         * graphics must be a SequenceViewerGeneiousGraphicsImplementation, because graphics2D is
         * obtained by casting it; any other implementation throws ClassCastException.
         */
        public DrawContext(GeneiousGraphics2D graphics, int start, int end, int centre,
                           Direction direction, SequenceAnnotationInterval interval, double scale, int clipLeft, int clipRight,
                           Color fillColor, boolean hover, boolean selected, boolean translucent, boolean antiAlias, boolean useSize,
                           int size, int rowIndex, boolean dash, boolean outlined) {

            Color outlineColor = SequenceViewerRenderer.DEFAULT_OUTLINE;
            Color borderColor = AnnotationPainter.borderColorFor(fillColor);

            // Hover is applied after selection. A hovered, selected glyph gets the hover outline
            // but keeps the selected border, while hover alone also sets the highlight border.
            if(selected){
                outlineColor = SequenceViewerRenderer.SELECTED_OUTLINE;
                borderColor = SequenceViewerRenderer.SELECTED_FILL;
            }

            if(hover){
                outlineColor = SequenceViewerRenderer.HIGHLIGHT_OUTLINE;
                if(!selected){
                    borderColor = SequenceViewerRenderer.HIGHLIGHT_FILL;
                }
            }

            // calculate a highlight to apply for the normal colour
            int r = fillColor.getRed();
            int g = fillColor.getGreen();
            int b = fillColor.getBlue();
            // The shading step is the largest of 40 and a fifth of each channel. A channel is at
            // most 255, so a fifth is at most 51 and diff always lies in 40..51. For fill (255,
            // 128, 0), 255 / 5 = 51 gives highlights at ±51 and shades at ±102.
            int diff = Math.max(40, r / 5);
            diff = Math.max(diff, g / 5);
            diff = Math.max(diff, b / 5);

            Color highlightTop = ShadowPainter.adjustBrightness(fillColor, diff);
            Color highlightBottom = ShadowPainter.adjustBrightness(fillColor, -diff);
            Color shadeTop = ShadowPainter.adjustBrightness(fillColor, diff * 2);
            Color shadeBottom = ShadowPainter.adjustBrightness(fillColor, -diff * 2);

            // Fading happens after every colour is derived, so the shades come from the opaque
            // fill before all seven colours are faded together.
            if (translucent) {
                fillColor = ShadowPainter.fade(fillColor);
                shadeTop = ShadowPainter.fade(shadeTop);
                shadeBottom = ShadowPainter.fade(shadeBottom);
                highlightTop = ShadowPainter.fade(highlightTop);
                highlightBottom = ShadowPainter.fade(highlightBottom);
                outlineColor = ShadowPainter.fade(outlineColor);
                borderColor = ShadowPainter.fade(borderColor);
            }

            this.dashed = dash;
            this.highlightTop = highlightTop;
            this.highlightBottom = highlightBottom;

            this.shadeTop = shadeTop;
            this.shadeBottom = shadeBottom;

            this.graphics = graphics;
            this.start = start;
            this.end = end;
            this.center = centre;
            this.direction = direction;
            this.clipLeft = clipLeft;
            this.clipRight = clipRight;
            this.fillColor = fillColor;
            this.borderColor = borderColor;
            this.outlineColor = outlineColor;
            this.antialias = antiAlias;
            this.graphics2D = ((SequenceViewerGeneiousGraphicsImplementation)graphics).getGraphics2D();
            this.selected = useSize;
            this.size = size;
            this.rowIndex = rowIndex;
            this.scale = scale;
            this.interval = interval;
            this.outlined = outlined;
        }

        public Color getOutlineColor() {
            return outlineColor;
        }

        public Color getBorderColor() {
            return borderColor;
        }
    }

    /**
     * Computes the length used when painting the glyph.
     *
     * @param selected   The selected flag of the draw context.
     * @param size       The size for the glyph.
     * @param scale      The current scale of the viewer.
     * @param rowIndex   The row of painting.
     * @param annotation The annotation interval to be drawn.
     * @return The length that should be used for displaying the annotation.
     */
    public abstract int getLength(boolean selected, int size, double scale, int rowIndex, SequenceAnnotationInterval annotation);

    /**
     * Passes the context's selected, size, scale, rowIndex and interval fields in the order
     * getLength expects.
     */
    protected final int getLengthFor(DrawContext drawContext){return getLength(drawContext.selected, drawContext.size, drawContext.scale, drawContext.rowIndex, drawContext.interval);}

    /**
     * True if internal area should be painted when annotations are filled.
     *
     * @return True for a solid colour. False for an outline.
     */
    public abstract boolean isFilled();

    public abstract void draw(DrawContext ctx);

    /**
     * Invisible glyphs draw nothing
     *
     * @return true by default
     */
    public boolean isVisible() {
        return true;
    }
}
