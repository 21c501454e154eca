/*
 * Draws a secondary-structure turn as an arch of fixed height with a leg at each end, where a leg
 * on the side the interval points to ends in a downward arrowhead. draw centres the glyph on
 * yCentre and fills an outer polygon one pixel larger in the outer border color. It then fills the
 * inner polygon with a gradient or a flat color and outlines it in the inner border color. Both
 * polygons come from createArrowPolygon, so the border and the fill always have the same outline.
 */
package com.nordedex.plugins.sequenceviewer.annotations.arrows;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.plugins.sequenceviewer.rendering.ColorBlender;

import java.awt.Polygon;

/**
 * Used for drawing secondary structure 'turn' annotations.
 */
class TurnShape extends GlyphRenderer
{

    @Override
    public boolean isLineStyle() {
        return false;
    }

    @Override
    public int computeHeight(boolean nameToBes, int normalHeight, double scale, int threshold, SequenceAnnotationInterval maxMin, int x) {
        // The turn glyph is 12 pixels tall at any scale or name setting.
        return 12;
    }

    @Override
    public void draw(DrawParameters params) {
        // Centres the glyph on yCentre; for example, a height of 12 and a yCentre of 50 give top
        // 44 and bottom 56.
        int top = params.yCentre - getHeight(params) / 2;
        int bottom = top + getHeight(params);
        GeneiousGraphics2D g = params.graphics;

        g.setColor(params.outerBorderColor);
        // The border polygon reaches one pixel past the inner polygon at top, bottom and right, so
        // after the inner fill it shows as an outline.
        g.fillPolygon(createArrowPolygon(params.startX-1, params.endX+1, top - 1, bottom + 1, params.intervalDirection, params.leftZigZag, params.rightZigZag));

        Polygon p = createArrowPolygon(params.startX-2, params.endX+1, top, bottom, params.intervalDirection, params.leftZigZag, params.rightZigZag);

        // The gradient is used only when a real graphics target exists and pretty rendering is on;
        // it shades from the brighter color at the top to the internal color at the vertical
        // middle.
        if(params.realGraphicsIfFlat != null && params.prettyRendering) {
            ColorBlender.fillGradientPolygon(params.brighterInternalColor, params.internalColor, params.internalColor, p, params.realGraphicsIfFlat, params.startX, top+1, params.endX, (bottom+top)/2+1);
        } else {
            g.setColor(params.internalColor);
            g.fillPolygon(p);
        }

        // The outline is drawn after the fill so the fill does not cover it.
        g.setColor(params.innerBorderColor);
        g.drawPolygon(p);
    }



    private static Polygon createArrowPolygon(int left,
                                       int right,
                                       int top,
                                       int bottom,
                                       SequenceAnnotationInterval.Direction direction,
                                       int leftZigZag,
                                       int rightZigZag) {
        Polygon p = new Polygon();

        // Both indents start at 4 pixels and are clamped to fit small glyphs: a width of 3 gives a
        // horizontal indent of 1, and a height of 6 gives a vertical indent of 3.
        int indentHoriz = 4;
        int indentVert = 4;

        if(indentHoriz > (right - left)) {
            indentHoriz = (right - left)/2;
        }

        if(indentVert > ((bottom - top)/2)) {
            indentVert = (bottom - top)/2;
        }

        p.addPoint(left + indentHoriz, top);
        p.addPoint(right - indentHoriz, top);
        p.addPoint(right, top + indentVert);

        // When directed right, the right leg ends in an arrowhead; with right 100, bottom 56 and
        // both indents 4, the points run (100,52), (102,52), (98,56), (94,52), (96,52), with the
        // tip at x 98.
        if(direction.isDirectedRight()) {
            p.addPoint(right, bottom - indentVert);
            p.addPoint(right + indentHoriz/2, bottom - indentVert);
            p.addPoint(right - indentHoriz/2, bottom);
            p.addPoint(right - indentHoriz - indentHoriz/2, bottom - indentVert);
            p.addPoint(right - indentHoriz, bottom - indentVert);
        }
        else {
            p.addPoint(right, bottom);
            p.addPoint(right - indentHoriz, bottom);
        }

        // Inner edge of the arch; 3 * indent / 2 uses integer division, so an indent of 4 gives an
        // offset of 6.
        p.addPoint(right - indentHoriz, top + 3 * indentVert/2);
        p.addPoint(right - 3 * indentHoriz/2, top + indentVert);
        p.addPoint(left + 3 * indentHoriz/2, top + indentVert);
        p.addPoint(left + indentHoriz, top + 3 * indentVert/2);


        // Mirror of the right leg: the arrowhead goes on the left leg only when the interval is
        // directed left, otherwise the leg ends square at the bottom.
        if(direction.isDirectedLeft()) {
            p.addPoint(left + indentHoriz, bottom - indentVert);
            p.addPoint(left + indentHoriz + indentHoriz/2, bottom - indentVert);
            p.addPoint(left + indentHoriz/2, bottom);
            p.addPoint(left - indentHoriz/2, bottom - indentVert);
            p.addPoint(left, bottom - indentVert);
        }
        else {
            p.addPoint(left + indentHoriz, bottom);
            p.addPoint(left, bottom);
        }

        // Polygon closes back to the first point on its own, so this point finishes the left
        // diagonal corner.
        p.addPoint(left, top + indentVert);
        return p;
    }
}
