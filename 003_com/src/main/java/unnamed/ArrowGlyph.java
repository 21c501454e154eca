/*
 * Paints an annotation as a filled bar. Each end gets a point if the annotation runs that way, a
 * notch if the context marks a clip there, or rounded corners if it is plain. draw sizes the shape
 * from getLength and getArrowSize, builds three nested polygons with buildArrowPolygon, and paints
 * fill, outline and border in that order, so the thin border ends up on top. The wide flag chooses
 * between a long arrow with a centred point and a flat arrow whose point runs along the top edge;
 * through scale, it also sets how far the point's sides reach from the midline.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval.Direction;
import com.nordedex.plugins.sequenceviewer.ProVersionChecker;
import com.nordedex.plugins.sequenceviewer.rendering.ShadowPainter;

import java.awt.Polygon;
import java.awt.RenderingHints;

class ArrowGlyph extends AnnotationGlyph {
    private boolean wide;

    @Override
    public boolean isFilled() {
        return true;
    }

    @Override
    public int getLength(boolean selected, int size, double scale, int rowIndex, SequenceAnnotationInterval interval) {
        // A selected context grows with size: size 10 gives 10 + max(4, 5) = 15. Otherwise the
        // glyph is 8 pixels tall.
        return selected ? size + Math.max(4, size / 2) : 8;
    }

    /**
     * @param wide either true for a long arrow or false for a flat arrow.
     */
    ArrowGlyph(boolean wide) {
        this.wide = wide;
    }

    @Override
    public void draw(DrawContext ctx) {
        int length = getLengthFor(ctx);
        int arrowSize = getArrowSize(ctx.selected, ctx.size, wide);
        // length is split around center using integer halves. For example, center 20 and length 8
        // give top 16 and bottom 24, so bottom - top is 8 and small becomes true.
        int top = ctx.center - length / 2;
        int bottom = ctx.center + length / 2;

        // A span narrower than arrowSize + 5 with no clipped ends counts as simple. snappy also
        // needs a direction, and only then does buildArrowPolygon draw a bare triangle or diamond
        // instead of a bar with a head.
        boolean simple = (ctx.end - ctx.start) < arrowSize + 5 && ctx.clipLeft == 0 && ctx.clipRight == 0;

        final boolean snappy = simple && ctx.direction != Direction.none;
        boolean small = bottom - top <= 8;

        // The outline starts one pixel further left and one pixel higher than the fill. The border
        // is inset one pixel at top and bottom and has a head two pixels shorter, so the three
        // strokes nest inside each other.
        Polygon fillPolygon = buildArrowPolygon(ctx.start, ctx.end + 1, top + 1, bottom, arrowSize, ctx.direction, ctx.clipLeft, ctx.clipRight, snappy, small);
        Polygon outlinePolygon = buildArrowPolygon(ctx.start - 1, ctx.end + 1, top, bottom, arrowSize, ctx.direction, ctx.clipLeft, ctx.clipRight, snappy, small);
        Polygon borderPolygon = buildArrowPolygon(ctx.start, ctx.end, top + 1, bottom - 1, arrowSize - 2, ctx.direction, ctx.clipLeft, ctx.clipRight, snappy, small);

        // The current hint is saved so the temporary antialiasing can be put back. It is restored
        // only in the simple case that changed it.
        Object oldAntialiasSetting = ctx.graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        if (simple && ctx.antialias) {
            // turn on antialiasing for small arrows
            ctx.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
        // The gradient needs the raw Graphics2D, antialiasing and the pro version, and is never
        // used for simple arrows. Every other case gets a flat fill in fillColor.
        if (!simple && ctx.antialias && ctx.graphics2D != null && ProVersionChecker.isProVersion()) {
            ShadowPainter.paintGradientShadow(ctx.highlightTop, ctx.fillColor, ctx.highlightBottom, fillPolygon, ctx.graphics2D, ctx.start, top + 1, ctx.end, bottom - 1, false);
        } else {
            ctx.graphics.setColor(ctx.fillColor);
            ctx.graphics.fillPolygon(fillPolygon);
        }

        // draw outline
        ctx.graphics.setColor(ctx.outlineColor);
        ctx.graphics.drawPolygon(outlinePolygon);

        ctx.graphics.setColor(ctx.borderColor);
        ctx.graphics.drawPolygon(borderPolygon);

        if (simple && ctx.antialias) {
            // restore antialias setting before we started
            ctx.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasSetting);
        }

    }

    /**
     * Utility method for building the arrow polygons.
     * A clip value of -1 or 1 adds a notch on that end, 0 leaves it plain.
     */
    private Polygon buildArrowPolygon(int left, int right, int top, int bottom, int arrowSize, Direction direction, int clipLeft, int clipRight, boolean shrink, boolean wimpy) {
        Polygon p = new Polygon();

        int scaledArrowSize = scale(arrowSize);

        // Shrunken shapes ignore clipping and rounding. A wide arrow stretches vertically to mid ±
        // the scaled arrow size, while a flat arrow moves its point up 4 pixels.
        if (shrink) { // is the region too narrow for a full arrow?
            if (direction.isDirectedLeft() || direction.isDirectedRight()) {
                // paint an arrow filling the region
                int mid = (top + bottom) / 2;

                if (wide) { // the long arrow make pointy ends
                    top = mid - scaledArrowSize;
                    bottom = mid + scaledArrowSize;
                } else {
                    mid -= 4;
                }

                // Pointing both ways gives a diamond, but a flat arrow leaves out the top vertex
                // and so becomes a triangle.
                if (direction.isDirectedLeft() && direction.isDirectedRight()) {
                    int centre = (left + right) / 2;
                    if (wide) {
                        p.addPoint(centre, top);
                    }
                    p.addPoint(right, mid);
                    p.addPoint(centre, bottom);
                    p.addPoint(left, mid);

                } else if (direction.isDirectedLeft()) {
                    p.addPoint(right, wide ? top : mid);
                    p.addPoint(right, bottom);
                    p.addPoint(left, mid);
                } else if (direction.isDirectedRight()) {
                    p.addPoint(left, wide ? top : mid);
                    p.addPoint(left, bottom);
                    p.addPoint(right, mid);
                }
                return p;
            } else {
                p.addPoint(left, top);
                p.addPoint(right, top);
                p.addPoint(right, bottom);
                p.addPoint(left, bottom);
                return p;
            }
        }

        // ensure the arrow size is at least one pixel less than the width
        final int width = right - left;
        // For example, a width of 10 with arrowSize 12 leaves a 9-pixel head, keeping at least one
        // pixel of body.
        if (arrowSize > width - 1) {
            arrowSize = width - 1;
        }

        // now work out positions of the arrow portion
        int heightFraction = (bottom - top) / 4; // a quarter of the height

        // A head moves the body edge in by its full length. Without a head, a clip of -1 on the
        // left or 1 on the right pulls the edge in by a quarter of the height to make room for the
        // notch.
        if (direction.isDirectedLeft()) {
            // sharp arrow on left, move edge in
            left += arrowSize;
        } else if (clipLeft == -1) {
            left += heightFraction;
        }

        if (direction.isDirectedRight()) {
            // sharp arrow on right, move edge in
            right -= arrowSize;
        } else if (clipRight == 1) {
            right -= heightFraction;
        }

        int mid = (top + bottom) / 2;

        // Only unclipped, undirected ends get the 2-pixel bevel, and small glyphs never do. Top
        // corners are bevelled only on wide arrows; bottom corners are bevelled either way.
        boolean rounded = !wimpy;
        boolean roundLeft = rounded && !direction.isDirectedLeft() && clipLeft == 0;
        boolean roundRight = rounded && !direction.isDirectedRight() && clipRight == 0;
        int r = 2;
        // construct polygon for filled region
        if (roundLeft && wide) {
            p.addPoint(left, top + r);
            p.addPoint(left + r, top);
        } else {
            p.addPoint(left, top);
        }
        if (roundRight && wide) {
            p.addPoint(right - r, top);
            p.addPoint(right, top + r);
        } else {
            p.addPoint(right, top);
        }

        if (direction.isDirectedRight()) {
            if (wide) {
                p.addPoint(right, mid - scaledArrowSize);
                p.addPoint(right + arrowSize, mid);
            } else {
                p.addPoint(right + arrowSize, top); //arrowSize is really 2* size
            }
            p.addPoint(right, mid + scaledArrowSize);
        } else if (clipRight == 1) {

            // With clipRight 1, the notch tips stick out past the shortened edge; with -1, they
            // sit inside the unshortened edge. The left end mirrors this with the signs swapped.
            p.addPoint(right + heightFraction, top + heightFraction);
            p.addPoint(right, mid);
            p.addPoint(right + heightFraction, bottom - heightFraction);

        } else if (clipRight == -1) {

            p.addPoint(right - heightFraction, top + heightFraction);
            p.addPoint(right, mid);
            p.addPoint(right - heightFraction, bottom - heightFraction);
        }

        if (roundRight) {
            p.addPoint(right, bottom - r);
            p.addPoint(right - r, bottom);
        } else {
            p.addPoint(right, bottom);
        }
        if (roundLeft) {
            p.addPoint(left + r, bottom);
            p.addPoint(left, bottom - r);
            p.addPoint(left, top + r);
        } else {
            p.addPoint(left, bottom);
        }

        if (direction.isDirectedLeft()) {
            p.addPoint(left, mid + scaledArrowSize);
            if (wide) {
                p.addPoint(left - arrowSize, mid);
                p.addPoint(left, mid - scaledArrowSize);
            } else {
                p.addPoint(left - arrowSize, top);
            }
        } else if (clipLeft == -1) {
            p.addPoint(left - heightFraction, bottom - heightFraction);
            p.addPoint(left, mid);
            p.addPoint(left - heightFraction, top + heightFraction);

        } else if (clipLeft == 1) {
            p.addPoint(left + heightFraction, bottom - heightFraction);
            p.addPoint(left, mid);
            p.addPoint(left + heightFraction, top + heightFraction);

        }

        return p;
    }

    /**
     * An unselected head is 6 pixels, and a flat arrow doubles it, so an unselected flat head is
     * 12.
     */
    protected int getArrowSize(boolean selected, int size, boolean wide) {
        int a = selected ? size : 6;
        if (!wide) {
            a *= 2;
        }
        return a;

    }

    /**
     * A flat arrow cuts the value to 60% and drops the fraction, so 12 becomes 7. A wide arrow
     * keeps it, so 6 stays 6.
     */
    protected int scale(int s) {
        int size = s;
        if (!wide) {
            size = (int) (0.6 * size);
        }
        return size;
    }
}
