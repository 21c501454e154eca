/*
 * Provides the shared base for drawing one sequence annotation: subclasses supply a vertical
 * layout offset, a visibility flag and the shape drawing, while drawBand gives a default
 * three-line band. Every draw call reads its inputs from an immutable RenderContext. RenderContext
 * takes the position, direction, scale and lane, and derives the colour set from one base colour.
 * That colour set is a top/bottom pair chosen by whether the annotation runs past the sequence
 * bounds, plus lighter and darker shades, all optionally blended with the background.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationColors;
import com.nordedex.plugins.sequenceviewer.rendering.PaintUtils;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerGeneiousGraphicsImplementation;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerRenderer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

public abstract class AnnotationRenderer {

    /**
     * Subclasses return the vertical pixel offset for an annotation, given orientation, lane,
     * horizontal scale, a per-row value and the interval being drawn.
     */
    public abstract int getLayoutOffset(boolean flipped, int lane, double scale, int scaleForRow, SequenceAnnotationInterval interval);

    /**
     * Unpacks a context for getLayoutOffset, passing the context's depth as the scaleForRow
     * argument.
     */
    protected final int getLayoutOffsetFor(RenderContext context){
      return getLayoutOffset(context.flipped, context.lane, context.scale, context.depth, context.interval);
    };

    public abstract boolean isVisible();

    public abstract void drawAnnotation(RenderContext ctx);

    /**
     * Draws a middle line in the primary colour, then one line in the secondary colour a pixel
     * above and one a pixel below, so the band is three pixels tall and spans startX to endX.
     */
    public void drawBand(RenderContext ctx){
        ctx.graphics.setColor(ctx.primaryColor);
        int bandYOffset = getBandOffset(ctx);
        int y = ctx.y + bandYOffset;
        ctx.graphics.drawLine(ctx.startX, y , ctx.endX, y);
        Color c = ctx.secondaryColor;
        ctx.graphics.setColor(c);
        ctx.graphics.drawLine(ctx.startX, y - 1, ctx.endX, y - 1);
        ctx.graphics.drawLine(ctx.startX, y + 1, ctx.endX, y + 1);
    }

    /**
     * The default of zero centres the band on ctx.y; subclasses override this to shift it.
     */
    protected int getBandOffset(RenderContext ctx){
        return 0;
    }

    public boolean isAlwaysDrawn() {
        return true;
    }

    /**
     * Holds every input one annotation draw needs; all fields are final and set once by the main
     * constructor.
     */
    public static final class RenderContext {
        public final GeneiousGraphics2D graphics;
        public final Graphics2D graphics2D;
        public final int startX;
        public final int endX;
        public final int y;
        public final SequenceAnnotationInterval.Direction direction;
        public final SequenceAnnotationInterval interval;
        public final double scale;
        public final int depth;
        public final int topInset;
        public final Color baseColor;
        public final Color secondaryColor;
        public final Color primaryColor;
        public final boolean highlighted;
        public final Color lightColor;
        public final Color darkColor;
        public final Color lighterColor;
        public final Color darkerColor;
        public final boolean flipped;
        public final int lane;
        public final boolean showLabel;
        public final int bottomInset;
        public final boolean useDefaultLayout;

        /**
         * Builds a context from a plain AWT Graphics using a fixed interval from 1 to 10 in the
         * given direction, so scale is pixels per residue over ten residues. For example, startX 0
         * and endX 99 gives 100/10.0 = 10.0. With insets, topInset is -1 and bottomInset is 1.
         * Background blending and labels are off and highlighting is on.
         */
        public RenderContext(Graphics g, int startX, int endX, int y,
                             SequenceAnnotationInterval.Direction direction, Color c, boolean outsideTopSequenceBounds,
                             boolean outsideBottomSequenceBounds, boolean flipped, int lane, int depth, boolean useDefaultLayout,
                             boolean withInsets) {
            this(new SequenceViewerGeneiousGraphicsImplementation(g),
                    startX,endX, y, direction,new SequenceAnnotationInterval(1,10,direction),
                    (endX-startX + 1)/10.0, withInsets ? -1 : 0, withInsets ? 1 : 0,
                    c, outsideTopSequenceBounds, outsideBottomSequenceBounds, false, true, flipped, lane, depth, false, useDefaultLayout);
        }

        public RenderContext(GeneiousGraphics2D g,
                             int startX, int endX, int y,
                             SequenceAnnotationInterval.Direction direction,
                             SequenceAnnotationInterval interval,
                             double scale,
                             int topInset,
                             int bottomInset, Color c, boolean outsideTopSequenceBounds,
                             boolean outsideBottomSequenceBounds, boolean blendWithBackground, boolean highlighted,
                             boolean flipped, int lane, int depth, boolean showLabel, boolean useDefaultLayout) {
            // By default the top colour is white and the bottom is a darkened base colour. Past
            // the bottom bound, both become orange shades. Past the top bound, the top becomes
            // blue, and the bottom becomes the highlight colour only when the bottom bound is not
            // also exceeded; in that case it keeps the dark orange.
            Color topColor = SequenceViewerRenderer.colorWhite;
            Color bottomColor = AnnotationColors.darken(c);
            if(outsideBottomSequenceBounds){
                topColor = SequenceViewerRenderer.colorOrange;
                bottomColor = SequenceViewerRenderer.colorDarkOrange;
            }
            if(outsideTopSequenceBounds){
                topColor = SequenceViewerRenderer.colorBlue;
                if(!outsideBottomSequenceBounds){
                    bottomColor = SequenceViewerRenderer.highlightColor;
                }
            }
            // The shade step is the largest of 40 and a fifth of each channel. For example, red
            // 255, green 0, blue 0 gives max(40, 51, 0, 0) = 51, and colour (100, 100, 100) gives
            // 40. Light and dark shift by one step, lighter and darker by two.
            int darken = Math.max(Math.max(Math.max(40, c.getRed() / 5), c.getGreen() / 5), c.getBlue() / 5);
            Color lightColor = PaintUtils.brighten(c, darken);
            Color darkColor = PaintUtils.brighten(c, -darken);
            Color lighterColor = PaintUtils.brighten(c, 2*darken);
            Color darkerColor = PaintUtils.brighten(c, -2*darken);
            // Blending runs after all shades are derived, so the shade step always comes from the
            // unblended base colour.
            if(blendWithBackground){
                c = PaintUtils.blendWithBackground(c);
                lighterColor = PaintUtils.blendWithBackground(lighterColor);
                darkerColor = PaintUtils.blendWithBackground(darkerColor);
                lightColor = PaintUtils.blendWithBackground(lightColor);
                darkColor = PaintUtils.blendWithBackground(darkColor);
                topColor = PaintUtils.blendWithBackground(topColor);
                bottomColor = PaintUtils.blendWithBackground(bottomColor);
            }
            this.showLabel = showLabel;
            this.lightColor = lightColor;
            this.darkColor = darkColor;
            this.lighterColor = lighterColor;
            this.darkerColor = darkerColor;
            this.graphics = g;
            this.startX = startX;
            this.endX = endX;
            this.y = y;
            this.direction = direction;
            this.topInset = topInset;
            this.bottomInset = bottomInset;
            this.baseColor = c;
            // The bottom colour becomes primary and the top colour secondary, so drawBand's middle
            // line uses the bottom colour.
            this.primaryColor = bottomColor;
            this.secondaryColor = topColor;
            this.highlighted = highlighted;
            // Requires g to be a SequenceViewerGeneiousGraphicsImplementation; any other
            // GeneiousGraphics2D makes this cast throw ClassCastException.
            graphics2D = ((SequenceViewerGeneiousGraphicsImplementation)(graphics)).getVisibleGraphics();
            this.flipped = flipped;
            this.lane=lane;
            this.depth = depth;
            this.scale = scale;
            this.interval = interval;
            this.useDefaultLayout=useDefaultLayout;
        }

        public Color getSecondaryColor() {
            return secondaryColor;
        }

        public Color getPrimaryColor() {
            return primaryColor;
        }
    }
}
