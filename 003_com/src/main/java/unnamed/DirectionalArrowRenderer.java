/*
 * Draws a fixed-height annotation glyph shaped like a bracket: a bar with two legs, each leg
 * ending in a small downward arrowhead when the annotation's direction points that way. First the
 * outline color fills a copy grown by a pixel on each side. Then the fill color paints the main
 * shape, with a gradient shadow when a Graphics2D is present and a flat fill otherwise. The border
 * color traces the shape last.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.plugins.sequenceviewer.rendering.ShadowPainter;

import java.awt.Polygon;

class DirectionalArrowRenderer extends AnnotationGlyph {
    @Override
    public boolean isFilled() {
        return false;
    }

    @Override
    public int getLength(boolean horizontal, int viewWidth, double zoom, int baseLength, SequenceAnnotationInterval interval) {
        // The glyph is always 12 pixels regardless of zoom or interval; draw centers this span on
        // context.center, so center 30 gives vleft 24 and vright 36.
        return 12;
    }

    @Override
    public void draw(DrawContext context) {
        int vleft = context.center - getLengthFor(context) / 2;
        int vright = vleft + getLengthFor(context);

        GeneiousGraphics2D graphics = context.graphics;
        graphics.setColor(context.outlineColor);
        graphics.fillPolygon(arrowPolygon(context.start - 1, context.end + 1, vleft - 1, vright + 1, context.direction, context.clipLeft, context.clipRight));
        final Polygon main_polygon = arrowPolygon(context.start - 2, context.end + 1, vleft, vright, context.direction, context.clipLeft, context.clipRight);
        if(context.graphics2D != null) {
            ShadowPainter.paintGradientShadow(context.shadeTop, context.fillColor, context.fillColor,
                    main_polygon, context.graphics2D, context.start, vleft + 1, context.end, (vright + vleft) / 2 + 1, false);
        }
        else {
            graphics.setColor(context.fillColor);
            graphics.fillPolygon(main_polygon);
        }
        graphics.setColor(context.borderColor);
        graphics.drawPolygon(main_polygon);
    }

    private static Polygon arrowPolygon(int left, int right, int top, int bottom, SequenceAnnotationInterval.Direction direction, int clipLeft, int clipRight) {
        Polygon result = new Polygon();
        final int sharp_width = 4;

        // The arrowhead width h is 4 unless the span is narrower, in which case it is half the
        // span; a span of 3 gives h 1.
        int h = sharp_width;
        if(h > right - left) {
            h = (right - left) / 2;
        }
        int shortLength = 4;
        // The leg inset of 4 is capped at half the height, so the offsets from top and bottom
        // never cross.
        if(shortLength > (bottom - top) / 2) shortLength = (bottom - top) / 2;
        // The points run along the bar top, down the right leg, back along the bar's underside at
        // top+shortLength with bevelled corners reaching to top+1.5*shortLength, down the left leg
        // and up the outer left edge.
        result.addPoint(left + h, top);
        result.addPoint(right - h, top);
        result.addPoint(right, top + shortLength);
        // Example with left 0, right 20, top 0, bottom 12, h 4 and shortLength 4: the right leg
        // spans x 16 to 20 and ends in a barb from x 14 to 22 at y 8, down to a point at (18, 12).
        // Without that direction the leg ends square at y 12.
        if(direction.isDirectedRight()) {
            result.addPoint(right, bottom - shortLength);
            result.addPoint(right + h / 2, bottom - shortLength);
            result.addPoint(right - h / 2, bottom);
            result.addPoint(right - h - h/2, bottom - shortLength);
            result.addPoint(right - h, bottom - shortLength);
        }
        else {
            result.addPoint(right, bottom);
            result.addPoint(right - h, bottom);
        }
        result.addPoint(right - h, top + shortLength * 3/2);
        result.addPoint(right - h * 3/2, top + shortLength);
        result.addPoint(left + h * 3/2, top + shortLength);
        result.addPoint(left + h, top + shortLength * 3/2);
        if(direction.isDirectedLeft()) {
            result.addPoint(left + h, bottom - shortLength);
            result.addPoint(left + h + h/2, bottom - shortLength);
            result.addPoint(left + h/2, bottom);
            result.addPoint(left - h/2, bottom - shortLength);
            result.addPoint(left, bottom - shortLength);
        }
        else {
            result.addPoint(left + h, bottom);
            result.addPoint(left, bottom);
        }
        result.addPoint(left, top + shortLength);
        return result;
    }
}
