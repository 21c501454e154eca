/*
 * Draws an annotation as a 12-pixel rounded bar with a small oval at its left end. The bar is
 * filled with a gradient when a Graphics2D is available, or with flat base colour otherwise. It is
 * then outlined twice, with an outer line in the secondary colour and an inner line in the primary
 * colour. Finally the oval is filled, with a vertical dark-to-light gradient or with base colour,
 * and outlined in primary.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.rendering.PaintUtils;

import java.awt.GradientPaint;
import java.awt.geom.RoundRectangle2D;

class RoundedRectRenderer extends AnnotationRenderer {
    @Override
    public int getLayoutOffset(boolean isBiogeneric, int fontSize, double sizing, int numberOfTracks, SequenceAnnotationInterval interval) {
        return 12;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public void drawAnnotation(RenderContext context) {
        int top = context.y - getLayoutOffsetFor(context) / 2;
        int bottom = top + getLayoutOffsetFor(context);
        // The bar extends 2 pixels past each end, since it starts at startX - 2.
        int length = context.endX - context.startX + 4;
        int height = bottom - top + 1;
        // The corner arc is limited by both length and height. startX 10 and endX 13 give length
        // 7, height 13 and arc min(2, 11) = 2, with an arc width of 1.
        int arc = Math.min(length - 5, height - 2);
        if(context.graphics2D != null) {
            RoundRectangle2D.Double shape = new RoundRectangle2D.Double(context.startX - 2, top, length, height, arc / 2, arc);
            PaintUtils.paintGradientShape(context.lighterColor, context.baseColor, context.darkerColor, shape, context.graphics2D, context.startX, top, context.startX + length, top + height, false);
        }else {
            context.graphics.setPaint(context.baseColor);
            context.graphics.fillRoundRect(context.startX - 2, top, length, height, arc / 2, arc);
        }
        context.graphics.setColor(context.secondaryColor);
        context.graphics.drawRoundRect(context.startX - 2, top, length, height, arc / 2, arc);
        context.graphics.setColor(context.primaryColor);
        context.graphics.drawRoundRect(context.startX - 1, top + 1, length - 2, height - 2, arc / 2 - 1, arc - 1);
        if(context.graphics2D!=null){
            context.graphics2D.setColor(context.baseColor);
            // setPaint replaces the colour set on the line before, so the oval is filled with the
            // gradient.
            context.graphics2D.setPaint(new GradientPaint(0, (float) top, context.darkerColor, 0, (float) (top + height), context.lighterColor));
        } else {
            context.graphics.setColor(context.baseColor);
        }
        context.graphics.fillOval(context.startX - 1, top + 1, arc / 2, height - 2);
        context.graphics.setColor(context.primaryColor);
        context.graphics.drawOval(context.startX - 1, top + 1, arc / 2, height - 2);
    }
}
