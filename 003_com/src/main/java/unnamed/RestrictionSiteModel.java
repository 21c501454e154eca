/*
 * Draws a bracket along an annotation: a horizontal line across the interval with end ticks. It is
 * painted twice, first with a thick stroke in the outline colour and then with a thin stroke in
 * the fill colour, so the outline shows as a border. Below canvas scale 1 it reports zero length
 * and draws nothing.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;

import java.awt.BasicStroke;
import java.awt.Stroke;

/**
 * Paints a bracket-shaped notch along an annotation.
 */
class RestrictionSiteModel extends AnnotationGlyph {
    private final static BasicStroke  thickStroke = new BasicStroke(3, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
    private final static BasicStroke thinStroke = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);

    @Override
    public boolean isFilled() {
        return false;
    }

    private boolean isLargeEnough(double canvasScale){
        return canvasScale >= 1;//can't show glyph below this scale
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public void draw(DrawContext context) {
        if (!isLargeEnough(context.scale)){
            return;
        }
        GeneiousGraphics2D graphics = context.graphics;

        // The caller's stroke is restored at the end so later painting is unaffected.
        Stroke oldStroke =  graphics.getStroke();

        graphics.setColor(context.outlineColor);
        graphics.setStroke(thickStroke);

        drawTicks(context);

        graphics.setColor(context.fillColor);
        graphics.setStroke(thinStroke);
        drawTicks(context);

        graphics.setStroke(oldStroke);
    }

    private void drawTicks(DrawContext context) {
        GeneiousGraphics2D graphics = context.graphics;
        // Tick length is glyph length minus 1, so at length 3 the ticks span 2 px.
        int size = (getLengthFor(context)-1);
        int start = context.center-getLengthFor(context)/2;
        // When not outlined, the line moves to the bottom edge and the ticks point upward, because
        // size is negated.
        if(!context.outlined) {
             start = context.center+getLengthFor(context)/2;
             size = -size;
        }
        graphics.drawLine(context.start, start, context.end, start);
        // An end tick is drawn on a side only when its clip value is zero.
        if(context.clipLeft == 0) {
            graphics.drawLine(context.start, start, context.start, start+size);
        }
        if(context.clipRight == 0) {
            graphics.drawLine(context.end, start, context.end, start+size);
        }
    }

    @Override
    public int getLength(boolean isStrandForward, int strandCount, double canvasScale, int row, SequenceAnnotationInterval interval){
        return isLargeEnough(canvasScale)? 3: 0;
    }
}
