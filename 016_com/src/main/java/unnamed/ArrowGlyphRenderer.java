/*
 * Draws a small glyph with zig-zag left and right edges at the midpoint of an annotation's span.
 * It is built in three layers: a filled body in the base colour, a glow outline in the secondary
 * colour one pixel wider on each side, and a border outline in the primary colour. Antialiasing is
 * switched on only for highlighted annotations and restored afterwards.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.awt.Polygon;

import static java.awt.RenderingHints.KEY_ANTIALIASING;
import static java.awt.RenderingHints.VALUE_ANTIALIAS_ON;

/**
 * Draws a narrow marker with zig-zag edges centred between the start and end of an annotation.
 *
 */
class ArrowGlyphRenderer extends AnnotationRenderer {
    /**
     * Reserves only the border width, whatever the other arguments are.
     */
    @Override
    public int getLayoutOffset(boolean drawAnnotation, int heightRemaining, double scale, int borderWidth, SequenceAnnotationInterval record) {
        return borderWidth;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public void drawAnnotation(RenderContext context) {
        // For example, startX 10 and endX 21 give mid 15, so the left edge is at 14, the border's
        // right edge at 16, and the filled body's right edge at 17.
        int mid = (context.startX + context.endX) / 2;
        int y = context.y;
        int arrowHeadLeftPosition = mid-1;
        int arrowHeadRightPosition = mid+1;
        int arrowBaseTopLeftPosition = arrowHeadLeftPosition;
        int arrowBaseTopRightPosition = arrowHeadRightPosition + 1;

        // Glow effect
        int arrowHeight = getLayoutOffsetFor(context);
        // The glow spans one pixel further on both sides than the border. The filled body reaches
        // one pixel further right than the border.
        Polygon glow = createArrowPolygon(arrowHeight, arrowBaseTopLeftPosition-1, arrowHeadRightPosition+1, y);
        Polygon border = createArrowPolygon(arrowHeight, arrowBaseTopLeftPosition, arrowHeadRightPosition, y);
        Polygon solid = createArrowPolygon(arrowHeight, arrowBaseTopLeftPosition, arrowBaseTopRightPosition, y);

        // The previous hint is restored only when it was changed, which happens only for
        // highlighted annotations.
        Object previousHint = context.graphics.getRenderingHint(KEY_ANTIALIASING);
        if(context.highlighted) {
            context.graphics.setRenderingHint(KEY_ANTIALIASING, VALUE_ANTIALIAS_ON);
        }
        context.graphics.setColor(context.baseColor);
        context.graphics.fillPolygon(solid);
        context.graphics.setColor(context.secondaryColor);
        context.graphics.drawPolygon(glow);
        context.graphics.setColor(context.primaryColor);
        context.graphics.drawPolygon(border);
        if(context.highlighted) {
            context.graphics.setRenderingHint(KEY_ANTIALIASING, previousHint);
        }
    }

    /**
     * Builds ten points: the left edge runs top to bottom and the right edge runs bottom to top,
     * so the outline closes without crossing itself. The inset is a quarter of the height with a
     * minimum of 2, and x alternates between +offset and -offset2. For example, height 12 gives
     * inset 3, offset 1 and offset2 2, with the shape spanning y-6 to y+6.
     */
    private static Polygon createArrowPolygon(int arrowHeight, int arrowBaseTopLeftPosition, int arrowHeadRightPosition, int y) {
        Polygon polygon = new Polygon();
        int arrowInset = arrowHeight/4;
        if(arrowInset < 2) {
            arrowInset = 2;
        }


        int offset = arrowInset/2;
        int offset2 = arrowInset - offset;

        polygon.addPoint(arrowBaseTopLeftPosition+offset, y-arrowInset*2);
        polygon.addPoint(arrowBaseTopLeftPosition-offset2, y-arrowInset);
        polygon.addPoint(arrowBaseTopLeftPosition+offset, y);
        polygon.addPoint(arrowBaseTopLeftPosition-offset2, y+arrowInset);
        polygon.addPoint(arrowBaseTopLeftPosition+offset, y+arrowInset*2);

        polygon.addPoint(arrowHeadRightPosition+offset, y+arrowInset*2);
        polygon.addPoint(arrowHeadRightPosition-offset2, y+arrowInset);
        polygon.addPoint(arrowHeadRightPosition+offset, y);
        polygon.addPoint(arrowHeadRightPosition-offset2, y-arrowInset);
        polygon.addPoint(arrowHeadRightPosition+offset, y-arrowInset*2);
        return polygon;
    }

}
