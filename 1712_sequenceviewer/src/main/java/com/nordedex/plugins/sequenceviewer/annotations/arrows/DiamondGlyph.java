/*
 * Draws an annotation as a small fixed-width marker centred between its start and end, as tall as
 * a residue row. Three copies of the same notched shape, built by pointedBoxPolygon over slightly
 * different x ranges, are layered as a fill, an outer border and an inner border.
 */
package com.nordedex.plugins.sequenceviewer.annotations.arrows;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.awt.Polygon;
import java.awt.RenderingHints;

/**
 * GlyphRenderer which draws an annotation as a small box with pointed ends at its centre
 */
class DiamondGlyph extends GlyphRenderer {
    @Override
    public int computeHeight(boolean mayContainText, int textHeightOfAnnotationLabels, double residueWidthInPixels, int residueHeightInPixels, SequenceAnnotationInterval fullInterval, int annotationThickness) {
        return residueHeightInPixels;
    }
    @Override
    public boolean isLineStyle() {
        return false;
    }

    @Override
    public void draw(DrawParameters drawParameters) {
        // Midpoint of the span, e.g. startX 10 and endX 30 give 20, so the marker covers 19 to 21
        // whatever the annotation's length.
        int centre = (drawParameters.startX + drawParameters.endX)/2;
        int yCentre = drawParameters.yCentre;

        int startX = centre - 1; //+1/-1 for width => 3 pixel width
        int endX = centre + 1;
        int height = getHeight(drawParameters);

        // The fill reaches one pixel right of the inner outline, and the outer outline reaches one
        // more pixel to the left, so the inner border sits inside both.
        Polygon boxPoly = pointedBoxPolygon(height, startX, endX+1, yCentre);
        Polygon insidePoly = pointedBoxPolygon(height, startX-1, endX + 1, yCentre);
        Polygon whitePoly = pointedBoxPolygon(height, startX, endX, yCentre);

        // Antialiasing is switched on and later restored only for pretty rendering; otherwise the
        // hint is never touched.
        Object origAlpha = drawParameters.graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        if(drawParameters.prettyRendering) {
            drawParameters.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
        drawParameters.graphics.setColor(drawParameters.internalColor);
        drawParameters.graphics.fillPolygon(boxPoly);
        drawParameters.graphics.setColor(drawParameters.outerBorderColor);
        drawParameters.graphics.drawPolygon(insidePoly);
        drawParameters.graphics.setColor(drawParameters.innerBorderColor);
        drawParameters.graphics.drawPolygon(whitePoly);
        if(drawParameters.prettyRendering) {
            drawParameters.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, origAlpha);
        }
    }

    private static Polygon pointedBoxPolygon(int height, int startX, int endX2, int yCentre) {
        Polygon dotPoly = new Polygon();
        // The quarter height is clamped to at least 2 and the shape is 4 * arrowHeight tall:
        // height 16 gives arrowHeight 4, arrowWidth 2, arrowHeightExtra 2 and a 16-pixel shape,
        // while height 4 still gives 8 pixels.
        int arrowHeight = height/4;
        arrowHeight = arrowHeight < 2 ? 2 : arrowHeight;
        int arrowWidth = arrowHeight/2;
        int arrowHeightExtra = arrowHeight - arrowWidth;
        // Each side edge runs through five vertices, and those at yCentre ± arrowHeight sit
        // arrowHeight further left, so the left edge juts out and the right edge cuts in at the
        // same heights.
        dotPoly.addPoint(startX+arrowWidth, yCentre - arrowHeight * 2);
        dotPoly.addPoint(startX-arrowHeightExtra, yCentre - arrowHeight);
        dotPoly.addPoint(startX+arrowWidth, yCentre);
        dotPoly.addPoint(startX-arrowHeightExtra, yCentre + arrowHeight);
        dotPoly.addPoint(startX+arrowWidth, yCentre + arrowHeight*2);
        dotPoly.addPoint(endX2+arrowWidth, yCentre + arrowHeight*2);
        dotPoly.addPoint(endX2-arrowHeightExtra, yCentre + arrowHeight);
        dotPoly.addPoint(endX2+arrowWidth, yCentre);
        dotPoly.addPoint(endX2-arrowHeightExtra, yCentre - arrowHeight);
        dotPoly.addPoint(endX2+arrowWidth, yCentre - arrowHeight*2);
        return dotPoly;
    }

}
