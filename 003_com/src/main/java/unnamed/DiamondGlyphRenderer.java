/*
 * Draws an annotation glyph as three overlapping copies of a narrow shape whose long sides zigzag,
 * sized from the base length the view supplies. diamondPolygon builds each copy with slightly
 * different side positions: a fill one pixel wider on the right, an outline widened one pixel on
 * the left, and a border drawn last on top.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.awt.Polygon;
import java.awt.RenderingHints;

class DiamondGlyphRenderer extends AnnotationGlyph {
    @Override
    public int getLength(boolean horizontal, int viewWidth, double zoomFactor, int baseLength, SequenceAnnotationInterval interval) {
        return baseLength;
    }

    @Override
    public boolean isFilled() {
        return false;
    }

    @Override public void draw(DrawContext context) {
        // The midpoint of start and end anchors the two sides one pixel either side of it, and
        // context.center gives the other axis.
        int vertical_offset = (context.start + context.end) / 2;
        int horizontal_offset = context.center;
        int left = vertical_offset - 1;
        int right = vertical_offset + 1;
        int length = getLengthFor(context);

        Polygon fill = diamondPolygon(length, left, right + 1, horizontal_offset);
        Polygon outline = diamondPolygon(length, left - 1, right + 1, horizontal_offset);
        Polygon border = diamondPolygon(length, left, right, horizontal_offset);

        // The previous antialiasing hint is saved and put back afterwards, but only when
        // context.antialias caused it to be switched on.
        Object antialiasing = context.graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        if(context.antialias) {
            context.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
        context.graphics.setColor(context.fillColor);
        context.graphics.fillPolygon(fill);
        context.graphics.setColor(context.outlineColor);
        context.graphics.drawPolygon(outline);
        context.graphics.setColor(context.borderColor);
        context.graphics.drawPolygon(border);
        if(context.antialias) {
            context.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasing);
        }
    }

    /**
     * Each side has five points that step by fourth along the long axis and alternate between
     * +fourthBottom and -fourthTop across it. Example: length 12 gives fourth 3, fourthBottom 1
     * and fourthTop 2, so the side points sit at -6, -3, 0, 3, 6 and alternate between left+1 and
     * left-2. Lengths under 8 are clamped to fourth 2, which spans 8 pixels.
     */
    private static Polygon diamondPolygon(int length, int left, int right, int horizontal_offset) {
        Polygon result = new Polygon();
        final int h = length;
        int fourth = h / 4;
        if(fourth < 2) fourth = 2;
        int fourthBottom = fourth / 2;
        int fourthTop = fourth - fourthBottom;
        result.addPoint(left + fourthBottom, horizontal_offset - fourth * 2);
        result.addPoint(left - fourthTop, horizontal_offset - fourth);
        result.addPoint(left + fourthBottom, horizontal_offset);
        result.addPoint(left - fourthTop, horizontal_offset + fourth);
        result.addPoint(left + fourthBottom, horizontal_offset + fourth * 2);
        result.addPoint(right + fourthBottom, horizontal_offset + fourth * 2);
        result.addPoint(right - fourthTop, horizontal_offset + fourth);
        result.addPoint(right + fourthBottom, horizontal_offset);
        result.addPoint(right - fourthTop, horizontal_offset - fourth);
        result.addPoint(right + fourthBottom, horizontal_offset - fourth * 2);
        return result;
    }
}
