/*
 * Draws an annotation as a filled bracket: a bar along the top with a leg at each end. A leg on
 * the side the annotation points to ends in a small downward arrow head, and the other leg ends
 * square. drawAnnotation centres the band on renderContext.y and fills a shadow polygon in the
 * secondary colour. It then fills the main polygon with a gradient when a Graphics2D is available,
 * or with the flat base colour otherwise, and outlines it in the primary colour. buildArrowPolygon
 * builds both polygons from slightly different bounds.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.plugins.sequenceviewer.rendering.PaintUtils;

import java.awt.Polygon;

/**
 * Renders annotations as a bracket outline with an arrow head at each directed end.
 */
class ArrowRenderer2 extends AnnotationRenderer {

    @Override
    public boolean isVisible() {
        return false;
    }

    /**
     * Returns a fixed band height of 12 pixels, whatever the frame, residue width or interval.
     */
    @Override
    public int getLayoutOffset(boolean isTranslated, int frame, double residueWidth, int annotationHeight, SequenceAnnotationInterval currentInterval) {
        return 12;
    }

    @Override
    public void drawAnnotation(RenderContext renderContext) {
        // The band is centred on renderContext.y: top sits half the layout offset above it, and
        // bottom sits a full offset below top.
        int halfLayoutOffset = getLayoutOffsetFor(renderContext) / 2;
        int top = renderContext.y - halfLayoutOffset;
        int bottom = top + getLayoutOffsetFor(renderContext);
        GeneiousGraphics2D g = renderContext.graphics;

        g.setColor(renderContext.secondaryColor);
        // The shadow reaches one pixel further up and down than the main shape and shares its
        // right edge, but its left edge is one pixel further right. It is filled first so the main
        // fill covers all of it except this rim.
        g.fillPolygon(buildArrowPolygon(renderContext.startX - 1, renderContext.endX + 1, top - 1, bottom + 1, renderContext.direction, renderContext.topInset, renderContext.bottomInset));

        Polygon baseArrow =buildArrowPolygon(renderContext.startX - 2, renderContext.endX + 1, top, bottom, renderContext.direction, renderContext.topInset, renderContext.bottomInset);

        // The gradient runs from the lighter colour at the top-left to the base colour near the
        // vertical middle of the band.
        if(renderContext.graphics2D != null) {
            PaintUtils.paintGradientShape(renderContext.lighterColor, renderContext.baseColor, renderContext.baseColor, baseArrow, renderContext.graphics2D, renderContext.startX, top + 1, renderContext.endX, (top + bottom) / 2  + 1, false);
        }
        else {
            g.setColor(renderContext.baseColor);
            g.fillPolygon(baseArrow);
        }

        // The outline is drawn last so no fill paints over it.
        g.setColor(renderContext.primaryColor);
        g.drawPolygon(baseArrow);
    }

    private static Polygon buildArrowPolygon(int startX, int endX, int top, int bottom, SequenceAnnotationInterval.Direction direction, int topInset, int bottomInset) {
        Polygon arrowPolygon = new Polygon();

        // Arrow depth is capped at half the width for narrow intervals. A width of 3 gives 4 > 3,
        // so the depth becomes 3 / 2 = 1.
        int arrowDepth = 4;
        if(arrowDepth > endX - startX) {
            arrowDepth = (endX - startX) / 2;
        }
        // Arrow height is capped at half the band height. A 12-pixel band keeps 4, but a 6-pixel
        // band would give 3.
        int arrowHeight = 4;
        if(arrowHeight > (bottom - top) / 2) {
            arrowHeight = (bottom - top) / 2;
        }

        // Points go round the outline in order: the top bar, then the outer and inner edges of the
        // right leg, then the underside of the bar, then the left leg. The order keeps the polygon
        // from crossing itself.
        arrowPolygon.addPoint(startX + arrowDepth, top);
        arrowPolygon.addPoint(endX - arrowDepth, top);
        arrowPolygon.addPoint(endX, top + arrowHeight);
        // A right-pointing end gets an arrow head whose tip is at (endX - depth/2, bottom), with
        // flanks at bottom - height. With depth 4 the flanks sit at endX + 2 and endX - 6 and the
        // tip at endX - 2.
        if(direction.isDirectedRight()) {
            arrowPolygon.addPoint(endX, bottom - arrowHeight);
            arrowPolygon.addPoint(endX + arrowDepth / 2, bottom - arrowHeight);
            arrowPolygon.addPoint(endX - arrowDepth / 2, bottom);
            arrowPolygon.addPoint(endX - arrowDepth - arrowDepth / 2, bottom - arrowHeight);
            arrowPolygon.addPoint(endX - arrowDepth, bottom - arrowHeight);
        }
        else {
            arrowPolygon.addPoint(endX, bottom);
            arrowPolygon.addPoint(endX - arrowDepth, bottom);
        }

        // These two points chamfer the inner corner of the right leg. The factor 3/2 uses integer
        // maths, so a depth or height of 4 gives 6.
        arrowPolygon.addPoint(endX - arrowDepth, top + arrowHeight *3/2);
        arrowPolygon.addPoint(endX - arrowDepth *3/2, top + arrowHeight);


        arrowPolygon.addPoint(startX + arrowDepth *3/2, top + arrowHeight);
        arrowPolygon.addPoint(startX + arrowDepth, top + arrowHeight *3/2);

        // Mirror of the right-end arrow head, used when the annotation points left.
        if(direction.isDirectedLeft()) {
            arrowPolygon.addPoint(startX + arrowDepth, bottom-arrowHeight);
            arrowPolygon.addPoint(startX + arrowDepth + arrowDepth / 2, bottom-arrowHeight);
            arrowPolygon.addPoint(startX + arrowDepth / 2, bottom);
            arrowPolygon.addPoint(startX - arrowDepth / 2, bottom-arrowHeight);
            arrowPolygon.addPoint(startX, bottom-arrowHeight);
        }
        else {
            arrowPolygon.addPoint(startX + arrowDepth, bottom);
            arrowPolygon.addPoint(startX, bottom);
        }

        // Last point at the top-left shoulder. A Polygon closes itself back to the first point.
        arrowPolygon.addPoint(startX, top + arrowHeight);

        return arrowPolygon;
    }
}
