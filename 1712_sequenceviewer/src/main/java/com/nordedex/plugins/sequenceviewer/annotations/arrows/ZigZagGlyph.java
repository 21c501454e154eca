/*
 * Draws an annotation as a wavy band along yCentre. A thicker polygon is filled with the outer
 * border colour, and a thinner one on top is filled with the fill colour, or a gradient for pretty
 * rendering on flat graphics, then outlined in the inner border colour. zigZagPolygon builds both
 * from the same wave, differing only in x range and thickness.
 */
package com.nordedex.plugins.sequenceviewer.annotations.arrows;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.plugins.sequenceviewer.rendering.ColorBlender;

import java.awt.Polygon;

/**
 * GlyphRenderer which draws a zig zag line, with gradient shading when rendering prettily
 */
class ZigZagGlyph extends GlyphRenderer {
    @Override
    public boolean isLineStyle() {
        return false;
    }

    @Override
    public int computeHeight(boolean mayContainText, int textHeightOfAnnotationLabels, double residueWidthInPixels, int residueHeightInPixels, SequenceAnnotationInterval fullInterval, int annotationThickness) {
        return 10;
    }

    @Override
    public void draw(DrawParameters drawParameters) {
        // With the fixed height of 10 the band spans yCentre - 5 to yCentre + 5, and the gradient
        // region passed below ends at their midpoint plus one, yCentre + 1.
        int topOfAnnotation = drawParameters.yCentre - getHeight(drawParameters) / 2;
        int bottomOfAnnotation = topOfAnnotation + getHeight(drawParameters);
        GeneiousGraphics2D graphics = drawParameters.graphics;
        graphics.setColor(drawParameters.outerBorderColor);
        // Thickness 4 puts the outer edges 2 pixels above and below the wave; the inner band at
        // thickness 2 sits 1 pixel each way, leaving a border pixel around it.
        Polygon outerZigzag = zigZagPolygon(drawParameters.startX - 1, drawParameters.endX + 1, drawParameters.yCentre, 4);
        graphics.fillPolygon(outerZigzag);

        Polygon innerZigZag = zigZagPolygon(drawParameters.startX - 2, drawParameters.endX + 1, drawParameters.yCentre, 2);
        if (drawParameters.realGraphicsIfFlat != null && drawParameters.prettyRendering) {
            ColorBlender.fillWithGradient(
                    drawParameters.brighterInternalColor,
                    drawParameters.internalColor,
                    drawParameters.internalColor,
                    innerZigZag,
                    drawParameters.realGraphicsIfFlat,
                    drawParameters.startX,
                    topOfAnnotation + 1,
                    drawParameters.endX,
                    (bottomOfAnnotation + topOfAnnotation) / 2 + 1);
        } else {
            graphics.setColor(drawParameters.internalColor);
            graphics.fillPolygon(innerZigZag);
        }
        graphics.setColor(drawParameters.innerBorderColor);
        graphics.drawPolygon(innerZigZag);
    }

    /**
     * One wave period: x advances by these widths, 18 pixels in total, while y takes the matching
     * offsets, which range from -2 to 2.
     */
    private final static int[] zigZagStepsWidth = new int[] {1,2,3,2,1,1,2,3,2,1};
    private final static int[] zigZagStepsHeight = new int[] {-1,-2,-2,-1,0,1,2,2,1,0};

    private static Polygon zigZagPolygon(int x1, int x2, int yCentre, int thickness) {
        // Each step advances x by at least 1, so the start point plus at most x2 - x1 steps fit in
        // x2 - x1 + 1 slots; x2 equal to x1 gives a single point, and x2 below x1 throws
        // NegativeArraySizeException.
        int[] xpoints = new int[x2 - x1 + 1];
        int[] ypoints = new int[x2 - x1 + 1];
        int xPointCount = 0;
        int xpos = x1;
        // Starting at the last step makes the first step flat: x1 0 and x2 5 give points at x 0,
        // 1, 2, 4, 5 with y offsets 0, 0, -1, -2, -2, the last width being clamped to x2.
        int stepIndex = zigZagStepsWidth.length - 1;
        xpoints[xPointCount] = xpos;
        ypoints[xPointCount] = yCentre;
        xPointCount++;
        while (xpos < x2) {
            xpos += zigZagStepsWidth[stepIndex];
            if (xpos > x2) {
                xpos = x2;
            }
            xpoints[xPointCount] = xpos;
            ypoints[xPointCount] = yCentre + zigZagStepsHeight[stepIndex];
            xPointCount++;
            stepIndex++;
            if (stepIndex >= zigZagStepsWidth.length) {
                stepIndex = 0;
            }
        }
        Polygon polygon = new Polygon();
        for (int i = 0; i < xPointCount; i++) {
            polygon.addPoint(xpoints[i], ypoints[i] - thickness / 2);
        }

        // Walking back along the lower edge after the upper one closes the outline into a band of
        // the given thickness.
        for (int i = xPointCount - 1; i >= 0; i--) {
            polygon.addPoint(xpoints[i], ypoints[i] + thickness / 2);
        }
        return polygon;
    }
}
