/*
 * Draws annotations as arrows of a constant 6-pixel height through the inherited drawArrow, with a
 * fixed 4-pixel arrow width.
 */
package com.nordedex.plugins.sequenceviewer.annotations.arrows;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

/**
 * ArrowRenderer which draws annotations as arrows of a fixed height.
 */
class FlatGlyph extends ArrowRenderer {
    FlatGlyph() {
        super(true, false);
    }

    public boolean isSingleRow() {
        return false;
    }

    @Override
    public boolean isLineStyle() {
        return false;
    }

    @Override
    public int computeHeight(boolean mayContainText, int textHeightOfAnnotationLabels, double residueWidthInPixels, int residueHeightInPixels, SequenceAnnotationInterval fullInterval, int annotationThickness) {
        return 6;
    }

    @Override
    public void draw(DrawParameters drawParameters) {
        super.drawArrow(drawParameters, true);
    }

    @Override
    protected int getArrowWidth(int height) {
        return 4;
    }

    /**
     * Ignores every argument and returns 6, the same value computeHeight gives.
     */
    @Override
    protected int getPrimerAdjustedSize(boolean leftPrimer, int currentSize, boolean rightPrimer, int height) {
        return 6;
    }
}
