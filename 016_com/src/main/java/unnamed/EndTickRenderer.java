/*
 * Draws a bracket along the edge of an annotation's band: a line under the span with vertical
 * ticks at whichever ends are not inset. Nothing is drawn unless the scale is 1.0 or more. The
 * bracket is drawn twice, first with a thick stroke in the secondary colour and then with a thin
 * stroke in the base colour, which gives an outlined line; the previous stroke is restored
 * afterwards.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;

import java.awt.BasicStroke;
import java.awt.Stroke;

class EndTickRenderer extends AnnotationRenderer {
    /**
     * BasicStroke cap 2 and join 0 are the library's CAP_SQUARE and JOIN_MITER.
     */
    private static final BasicStroke THICK_STROKE = new BasicStroke(3, 2, 0);
    private static final BasicStroke THIN_STROKE = new BasicStroke(1, 2, 0);
    @Override
    public boolean isVisible() {
        return false;
    }
    private boolean isZoomedIn(double scale) {
        return scale >= 1.0;
    }

    @Override
    public int getLayoutOffset(boolean isBiogeneric, int fontSize, double sizing, int numberOfTracks, SequenceAnnotationInterval interval) {
        // The band takes 3 pixels only when zoomed in, and none otherwise.
        return isZoomedIn(sizing) ? 3 : 0;
    }

    @Override
    public boolean isAlwaysDrawn() {
        return false;
    }

    @Override
    public void drawAnnotation(RenderContext context) {
        if(isZoomedIn(context.scale)) {
            GeneiousGraphics2D g = context.graphics;
            Stroke oldStroke = g.getStroke();
            g.setColor(context.secondaryColor);
            g.setStroke(THICK_STROKE);
            drawTicks(context);
            g.setColor(context.baseColor);
            g.setStroke(THIN_STROKE);
            drawTicks(context);
            g.setStroke(oldStroke);
        }
    }

    private void drawTicks(RenderContext context) {
        GeneiousGraphics2D g = context.graphics;
        // With the default layout, the line runs along the top of the band and the ticks drop by
        // height. Otherwise the line moves to the bottom and the negated height makes the ticks
        // point up. A 3-pixel offset gives y = context.y - 1 and ticks 2 pixels long.
        int height = getLayoutOffsetFor(context) - 1;
        int y = context.y - getLayoutOffsetFor(context) / 2;
        if (!context.useDefaultLayout) {
            y = context.y + getLayoutOffsetFor(context)/2;
            height = - height;
        }
        g.drawLine(context.startX, y, context.endX, y);
        if (context.topInset == 0) {
            g.drawLine(context.startX, y, context.startX, y + height);
        }
        if (context.bottomInset == 0) {
            g.drawLine(context.endX, y, context.endX, y + height);
        }
    }
}
