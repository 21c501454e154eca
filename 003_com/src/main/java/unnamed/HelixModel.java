/*
 * Draws an unfilled helix glyph with a fixed length of 12. The shape is a rounded rectangle with a
 * shaded or plain fill, an outline, an inner border and an oval end cap at the left edge.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.rendering.ShadowPainter;

import java.awt.GradientPaint;
import java.awt.geom.RoundRectangle2D;

class HelixModel extends AnnotationGlyph {

    @Override
    public boolean isFilled() {
        return false;
    }

    @Override
    public int getLength(boolean isStrandForward, int strandCount, double canvasScale, int row, SequenceAnnotationInterval interval){
        return 12;
    }

    @Override
    public void draw(DrawContext context) {
        // Centres the glyph vertically. For centre 50 and length 12: start 44, end 56, height 13.
        int start = context.center - getLengthFor(context) / 2;
        int end = start + getLengthFor(context);
        int height = end - start + 1;
        // Width is the horizontal span plus 4 and starts at context.start-2, so the shape
        // overhangs 2 px on each side. For a span of 10 to 30, the width is 24.
        int curveDepth = (context.end-context.start)+4;
        int width = curveDepth;
        // The arc is capped by width minus 5 and height minus 2. Continuing the example, min(19,
        // 11) gives 11, and the arc width is 11/2 = 5.
        int arcHeight = Math.min(curveDepth-5, height-2);

        // With graphics2D available, the gradient shadow is used. Otherwise a flat fill is used.
        if (context.graphics2D != null) {
            // RoundRectangle2D approach
            RoundRectangle2D rect = new RoundRectangle2D.Double(context.start-2, start, width, height, arcHeight/2, arcHeight);
            ShadowPainter.paintGradientShadow(context.shadeTop, context.fillColor, context.shadeBottom, rect, context.graphics2D,
                    context.start, start, context.start+width, start+height, false);
        } else {
            // drawRoundRect Approach
            context.graphics.setPaint(context.fillColor);
            context.graphics.fillRoundRect(context.start-2, start, width, height, arcHeight/2, arcHeight);
        }

        // outline
        context.graphics.setColor(context.outlineColor);
        context.graphics.drawRoundRect(context.start-2, start, width, height, arcHeight/2, arcHeight);

        // inner border
        context.graphics.setColor(context.borderColor);
        // The inner border is inset by 1 px so it sits just inside the outline.
        context.graphics.drawRoundRect(context.start-1, start+1, width-2, height-2, arcHeight/2-1, arcHeight-1);

        // flat end
        if (context.graphics2D != null) {
            context.graphics.setPaint(new GradientPaint(0, start, context.shadeBottom, 0, start + height, context.shadeTop));
        } else {
            context.graphics.setColor(context.fillColor);
        }
        // The oval, arcHeight/2 wide at the left end, paints the flat end over the rounded corner.
        context.graphics.fillOval(context.start-1, start+1, arcHeight/2, height-2);
        context.graphics.setColor(context.borderColor);
        context.graphics.drawOval(context.start-1, start+1, arcHeight/2, height-2);
    }
}
