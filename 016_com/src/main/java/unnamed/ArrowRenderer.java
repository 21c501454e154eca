/*
 * Draws an annotation as a bar with optional arrowheads, in one of two styles chosen by the
 * flipped flag. The flipped style draws heads centred on the band's middle row; the unflipped
 * style draws one-sided barbs that run from the middle toward the top or bottom edge, depending on
 * the layout direction. drawAnnotation sizes the band and decides whether the annotation is too
 * short for a full bar. It then builds three outlines with buildPolygon (fill, outer edge and
 * inner highlight) and paints them in that order. Anti-aliasing is switched on only for small
 * highlighted shapes and is restored afterwards.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval.Direction;
import com.nordedex.plugins.sequenceviewer.RuntimeFlags;
import com.nordedex.plugins.sequenceviewer.rendering.PaintUtils;

import java.awt.Polygon;
import java.awt.RenderingHints;

class ArrowRenderer extends AnnotationRenderer
{

    /**
     * Besides choosing the head style, a false value doubles the body height and scales heads to
     * 60%.
     */
    private boolean flipped = false;

    ArrowRenderer(boolean flipped)
    {
        this.flipped = flipped;
    }

    @Override
    protected int getBandOffset(RenderContext context)
    {
        // Flipped arrows sit on the lane centre. Otherwise the band shifts by just under half the
        // layout offset (offset 12 gives 5), downward or upward depending on useDefaultLayout.
        if (flipped)
        {
            return 0;
        } else
        {
            int offset = getLayoutOffsetFor(context) / 2 - 1;
            return context.useDefaultLayout ? offset : -offset;
        }

    }

    @Override
    public boolean isVisible()
    {
        return true;
    }

    @Override
    public int getLayoutOffset(boolean biogeneric, int fontSize, double sizing, int numberOfLines, SequenceAnnotationInterval interval)
    {
        // In biogeneric mode the band grows with the font: font 12 gives 12 + max(4, 6) = 18, and
        // font 6 gives 6 + 4 = 10. Otherwise it is a fixed 8 pixels.
        return biogeneric ? fontSize + Math.max(4, fontSize / 2) : 8;
    }

    @Override
    public void drawAnnotation(RenderContext context)
    {
        int lengths = getLayoutOffsetFor(context);
        // The first argument is the context's flipped flag and the last is this renderer's. Body
        // height is the lane value when the context is flipped, otherwise 6, and it is doubled for
        // an unflipped renderer; for example, an unflipped context with an unflipped renderer
        // gives 12.
        int height = computeBodyHeight(context.flipped, context.lane, flipped);
        int top = context.y - lengths / 2;
        int bottom = context.y + lengths / 2;

        // An annotation counts as small when it is narrower than the body height plus 5 and
        // neither end is inset. With height 12, a width of 15 is small and 17 is not. Only small
        // annotations that have a direction get the compact arrow shapes.
        boolean isSmall = (context.endX - context.startX) < (height + 5) && context.topInset == 0 && context.bottomInset == 0;
        boolean drawArrow = isSmall && context.direction != Direction.none;
        // A band 8 pixels tall or less turns off the 2-pixel corner rounding in buildPolygon.
        boolean useCenterArrow = bottom - top <= 8;

        // The three outlines differ by about a pixel. The fill starts one row lower, the outer
        // edge reaches one pixel further left, and the highlight sits one pixel inside with a head
        // 2 pixels narrower.
        Polygon fillShape = buildPolygon(context.startX, context.endX + 1, top + 1, bottom, height, context.direction, context.topInset, context.bottomInset, drawArrow, useCenterArrow, context);
        Polygon drawShape = buildPolygon(context.startX - 1, context.endX + 1, top, bottom, height, context.direction, context.topInset, context.bottomInset, drawArrow, useCenterArrow, context);
        Polygon highlightShape = buildPolygon(context.startX, context.endX, top + 1, bottom - 1, height - 2, context.direction, context.topInset, context.bottomInset, drawArrow, useCenterArrow, context);

        // Saved so that the anti-aliasing hint changed below can be put back once drawing ends.
        Object oldAntialiasingHint = context.graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        if (isSmall && context.highlighted)
        {
            context.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
        // A gradient is used only for full-size highlighted annotations when a Graphics2D is
        // available and the runtime flag allows it; otherwise the fill is flat base colour.
        if (!isSmall && context.highlighted && context.graphics2D != null && RuntimeFlags.isGradientEnabled())
        {
            PaintUtils.paintGradientShape(context.lightColor, context.baseColor, context.darkColor, fillShape, context.graphics2D, context.startX, top + 1, context.endX, bottom - 1, false);
        }
        else
        {
            context.graphics.setColor(context.baseColor);
            context.graphics.fillPolygon(fillShape);
        }

        // The outer edge is drawn first and the highlight after, so the primary colour ends up on
        // top where the outlines overlap.
        context.graphics.setColor(context.secondaryColor);

        context.graphics.drawPolygon(drawShape);

        context.graphics.setColor(context.primaryColor);

        context.graphics.drawPolygon(highlightShape);
        if (isSmall && context.highlighted)
        {
            context.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasingHint);
        }
    }

    /**
     * Parameter flipped here is the caller's context flag, and not is the renderer's own flag.
     */
    protected int computeBodyHeight(boolean flipped, int l, boolean not)
    {
        int bodyHeight = flipped ? l : 6;
        if (!not)
        {
            bodyHeight *= 2;
        }
        return bodyHeight;
    }

    protected int scaleHeight(int height)
    {
        // Unflipped heads use 60% of the given height, truncated: 12 becomes 7. Flipped heads keep
        // the full value.
        if (!flipped)
        {
            height = (int) (.6 * height);
        }

        return height;
    }

    /**
     * Points go clockwise: along the top edge left to right, down the right end, back along the
     * bottom edge, then up the left end. isSmall receives drawArrow and isSmallCentral receives
     * useCenterArrow. The inset arguments are -1, 0 or 1 for the start and end.
     */
    private Polygon buildPolygon(int startX, int endX, int top, int bottom, int headWidth, Direction direction, int isTopInset, int isBottomInset, boolean isSmall, boolean isSmallCentral, RenderContext context)
    {
        Polygon shape = new Polygon();
        int smallHeadWidth = scaleHeight(headWidth);

        // These two flags pick, for unflipped arrows, whether heads reach toward the top or toward
        // the bottom edge, based on the layout direction.
        boolean invertedAB = !flipped && !context.useDefaultLayout;
        boolean invertedBA = !flipped && context.useDefaultLayout;

        if (isSmall)
        {
            if (direction.isDirectedLeft() || direction.isDirectedRight())
            {
                int mid = (top + bottom) / 2;
                // For a small flipped arrow the band narrows to the scaled head height either side
                // of mid. For an unflipped one, the tip row moves half the band up or down onto an
                // edge: top 0 and bottom 8 give mid 4, which moves to 0 or 8.
                if (flipped)
                {
                    top = mid - smallHeadWidth;
                    bottom = mid + smallHeadWidth;
                }
                else
                {
                    if (invertedAB)
                    {
                        int diff = (bottom - top) / 2;
                        mid -= diff;
                    }
                    else
                    {
                        int diff = (bottom - top) / 2;
                        mid += diff;
                    }
                }

                // A two-way small arrow is a diamond when flipped. When unflipped, only the vertex
                // on the side away from the shifted tip row is kept, which leaves a triangle.
                if (direction.isDirectedLeft() && direction.isDirectedRight())
                {
                    final int midX = (startX + endX) / 2;
                    if (flipped || invertedBA)
                    {
                        shape.addPoint(midX, top);
                    }
                    shape.addPoint(endX, mid);
                    if (flipped || invertedAB)
                    {
                        shape.addPoint(midX, bottom);
                    }
                    shape.addPoint(startX, mid);

                } else if (direction.isDirectedLeft())
                {
                    // The back edge of a one-way small arrow spans the narrowed band when flipped,
                    // or runs from the tip row to one edge when unflipped; the tip sits at the far
                    // end on mid.
                    shape.addPoint(endX, flipped || invertedBA ? top : mid);
                    shape.addPoint(endX, flipped || invertedAB ? bottom : mid);
                    shape.addPoint(startX, mid);
                } else if (direction.isDirectedRight())
                {
                    shape.addPoint(startX, flipped || invertedBA ? top : mid);
                    shape.addPoint(startX, flipped || invertedAB ? bottom : mid);
                    shape.addPoint(endX, mid);
                }
                return shape;
            }
            // undirected small annotations are drawn as a plain rectangle
            shape.addPoint(startX, top);
            shape.addPoint(endX, top);
            shape.addPoint(endX, bottom);
            shape.addPoint(startX, bottom);
            return shape;
        }

        final int length = endX - startX;
        // Head width is capped at one less than the bar length, so a 5-pixel bar with a 12-pixel
        // head gets a 4-pixel head.
        if (headWidth > length - 1)
        {
            headWidth = length - 1;
        }

        // The inset is a quarter of the band height and shapes ends that carry no head. With -1
        // the edge moves inward by the inset, so the end's vertices reach back to the original
        // edge. With 1 at the end, the edge is pulled in by the inset instead.
        final int inset = (bottom - top) / 4;
        if (direction.isDirectedLeft())
        {
            // A left head reserves its width at the start, and the tip is later placed at startX -
            // headWidth, which is the original start.
            startX += headWidth;
        } else
        {
            if (isTopInset == -1)
            {
                startX += inset;
            }
        }
        if (direction.isDirectedRight())
        {
            endX -= headWidth;
        }
        else if (isBottomInset == 1)
        {
            endX -= inset;
        }

        final int mid = (top + bottom) / 2;

        final int edgeInset = 2;
        // Corners are cut by 2 pixels only for flipped bands taller than 8, and only on ends that
        // have neither a head nor an inset. Despite its name, isBottomRounded governs the
        // right-hand corners.
        boolean isTopRounded = !isSmallCentral && !direction.isDirectedLeft() && isTopInset == 0 && flipped;
        boolean isBottomRounded = !isSmallCentral && !direction.isDirectedRight() && isBottomInset == 0 && flipped;

        if (isTopRounded)
        {
            shape.addPoint(startX, top + edgeInset);
            shape.addPoint(startX + edgeInset, top);
        }
        else
        {
            shape.addPoint(startX, top);
        }

        if (isBottomRounded)
        {
            shape.addPoint(endX - edgeInset, top);
            shape.addPoint(endX, top + edgeInset);
        }
        else
        {
            shape.addPoint(endX, top);
        }

        // The right head is a symmetric triangle out to endX + headWidth when flipped. When
        // unflipped, it is a one-sided barb from mid ± the scaled height to the top or bottom
        // corner.
        if (direction.isDirectedRight())
        {
            if (flipped)
            {
                shape.addPoint(endX, mid - smallHeadWidth);
                shape.addPoint(endX + headWidth, mid);
                shape.addPoint(endX, mid + smallHeadWidth);
            } else
            {
                if (invertedAB)
                {
                    shape.addPoint(endX + headWidth, top);
                    shape.addPoint(endX, mid + smallHeadWidth);
                } else
                {
                    shape.addPoint(endX, mid - smallHeadWidth);
                    shape.addPoint(endX + headWidth, bottom);
                }
            }
        } else
        {
            if (isBottomInset == 1)
            {
                shape.addPoint(endX + inset, top + inset);
                shape.addPoint(endX, mid);
                shape.addPoint(endX + inset, bottom - inset);
            } else if (isBottomInset == -1)
            {
                shape.addPoint(endX - inset, top + inset);
                shape.addPoint(endX, mid);
                shape.addPoint(endX - inset, bottom - inset);
            }
        }

        if (isBottomRounded)
        {
            shape.addPoint(endX, bottom - edgeInset);
            shape.addPoint(endX - edgeInset, bottom);
        }
        else
        {
            shape.addPoint(endX, bottom);
        }

        if (isTopRounded)
        {
            shape.addPoint(startX + edgeInset, bottom);
            shape.addPoint(startX, bottom - edgeInset);
            // Repeats the rounded top-left vertex so the outline closes through the cut corner.
            shape.addPoint(startX, top + edgeInset);
        }
        else
        {
            shape.addPoint(startX, bottom);
        }

        // The left head mirrors the right head, with its points added in bottom-to-top order to
        // keep the outline's winding.
        if (direction.isDirectedLeft())
        {
            if (flipped)
            {
                shape.addPoint(startX, mid + smallHeadWidth);
                shape.addPoint(startX - headWidth, mid);
                shape.addPoint(startX, mid - smallHeadWidth);
            } else
            {
                if (invertedAB)
                {
                    shape.addPoint(startX, mid + smallHeadWidth);
                    shape.addPoint(startX - headWidth, top);
                } else
                {
                    shape.addPoint(startX - headWidth, bottom);
                    shape.addPoint(startX, mid - smallHeadWidth);
                }
            }
        } else
        {
            if (isTopInset == -1)
            {
                shape.addPoint(startX - inset, bottom - inset);
                shape.addPoint(startX, mid);
                shape.addPoint(startX - inset, top + inset);
            } else if (isTopInset == 1)
            {
                shape.addPoint(startX + inset, bottom - inset);
                shape.addPoint(startX, mid);
                shape.addPoint(startX + inset, top + inset);
            }
        }

        return shape;
    }
}
