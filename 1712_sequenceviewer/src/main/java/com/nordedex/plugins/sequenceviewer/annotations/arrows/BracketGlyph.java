/*
 * Draws an annotation as a thin horizontal bracket with short end ticks, but only once each
 * residue is at least one pixel wide; below that it reserves no height and draws nothing.
 * drawEndTicks runs twice, first with a wide stroke in the outer border colour and then with a
 * narrow stroke in the fill colour, so the bracket shows as an outlined line.
 */
package com.nordedex.plugins.sequenceviewer.annotations.arrows;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;

import java.awt.BasicStroke;
import java.awt.Stroke;

/**
 * Draws an annotation as a "bracket" shape, with end ticks on the ends that have no zig zag.
 * Only drawn when zoomed in to at least one pixel per residue.
 */

class BracketGlyph extends GlyphRenderer {
    /**
     * Width 3 against the thin stroke's 1 leaves one pixel of outer border showing on each side of
     * the inner line.
     */
    static final private BasicStroke thickStroke = new BasicStroke(3, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
    static final private BasicStroke thinStroke = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);

    @Override
    public boolean isLineStyle() {
        return false;
    }

    private boolean isZoomedIn(double residueWidthInPixels) {
        return residueWidthInPixels >= 1;
    }

    @Override
    public int computeHeight(boolean mayContainText, int textHeightOfAnnotationLabels, double residueWidthInPixels, int residueHeightInPixels, SequenceAnnotationInterval fullInterval, int annotationThickness) {
        // Zero height when zoomed out matches draw, which returns early in the same case.
        return isZoomedIn(residueWidthInPixels) ? 3 : 0;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public void draw(DrawParameters drawParameters) {
        if(!isZoomedIn(drawParameters.residueWidthInPixels)) {
            return;
        }
        GeneiousGraphics2D graphics2D = drawParameters.graphics;

        // The stroke is put back at the end so later drawing on the same graphics keeps it; the
        // colour is left as the fill colour.
        final Stroke orig = graphics2D.getStroke();
        graphics2D.setColor(drawParameters.outerBorderColor);
        graphics2D.setStroke(thickStroke);
        drawEndTicks(drawParameters);
        graphics2D.setColor(drawParameters.internalColor);
        graphics2D.setStroke(thinStroke);
        drawEndTicks(drawParameters);
        graphics2D.setStroke(orig);
    }

    private void drawEndTicks(DrawParameters drawParameters) {
        GeneiousGraphics2D graphics2D = drawParameters.graphics;
        // With the height of 3, ticks are 2 pixels long and the line sits at yCentre - 1 above the
        // sequence or yCentre + 1 below it, where the negated length turns the ticks back toward
        // yCentre.
        int lengthOfEndTicks = getHeight(drawParameters) - 1;
        int yPos = drawParameters.yCentre - getHeight(drawParameters)/2;
        if(!drawParameters.isAboveSequence) {
            // Draw from the other side
            yPos = drawParameters.yCentre + (getHeight(drawParameters)/2);
            lengthOfEndTicks = -lengthOfEndTicks;
        }
        // Actually draw the bracket
        graphics2D.drawLine(drawParameters.startX, yPos, drawParameters.endX, yPos);
        // Draw the ends
        if (drawParameters.leftZigZag == 0) {
            // A nonzero zig zag value on a side means no tick is drawn on that side.
            graphics2D.drawLine(drawParameters.startX, yPos, drawParameters.startX, yPos + lengthOfEndTicks);
        }
        if (drawParameters.rightZigZag == 0) {
            graphics2D.drawLine(drawParameters.endX, yPos, drawParameters.endX, yPos + lengthOfEndTicks);
        }
    }
}
