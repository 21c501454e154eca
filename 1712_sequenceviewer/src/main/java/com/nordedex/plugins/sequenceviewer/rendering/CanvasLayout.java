/*
 * Converts residue positions to canvas pixels and back, and picks a canvas height for the viewer.
 * The horizontal mapping spreads getVisibleResidues() residues over the canvas width minus 2
 * pixels on each side. Vertical positions stack the top padding, the ruler and the residue row.
 * getFittedHeight shrinks the repainter's track height until the content fits.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPosition;

import java.awt.Point;
import java.awt.geom.Point2D;

public class CanvasLayout {

    private static final int TOP_PADDING = 2;
    static final int PADDING = 2;

    private SequenceViewerManager viewer;

    public CanvasLayout(SequenceViewerManager viewer) {
        this.viewer = viewer;
    }

    public Point2D getCanvasPoint(int position, SequenceViewerLocations.CanvasPosition region, AnnotationPosition annotationPosition) {
        // Example: a canvas 404 pixels wide gives 400 drawable pixels; with 200 residues, position
        // 50 maps to 2 + 50*400/200 = 102.
        int x = PADDING + (int) ((double)position * getDrawableWidth() / getVisibleResidues());

        int y = TOP_PADDING;
        if(region != SequenceViewerLocations.CanvasPosition.SITE_NUMBERS) {
            y += getRulerHeight();
        }

        if(region == SequenceViewerLocations.CanvasPosition.ANNOTATION) {
            y += viewer.repainter.getRowHeight() + viewer.repainter.getTrackSpacing();
        }

        return new Point(x, y);
    }

    private int getRulerHeight() {
        int height = viewer.layout.getRulerHeight();
        // A ruler of height 0 adds no padding, so a hidden ruler takes no space.
        if(height > 0) {
            height += PADDING;
        }
        return height;
    }

    private int getContentHeight() {
        return getRulerHeight() + viewer.repainter.getRowHeight() + viewer.repainter.getTotalHeight() + 4;
    }

    public int getFittedHeight() {
        int wantedHeight = getContentHeight();
        int maxHeight = 300;
        int vMaxHeight = Math.min(maxHeight, viewer.panel.getHeight() / 2);
        // && binds tighter than ||, so the limit is 300, plus half the panel height when that is
        // positive. Each pass shrinks the track height one step; when it can't, half the panel
        // height is returned.
        while(getContentHeight() > maxHeight || getContentHeight() > vMaxHeight && vMaxHeight > 0) {
            if(!viewer.repainter.decreaseTrackHeight()) {
                wantedHeight = vMaxHeight;
                break;
            }
            wantedHeight = getContentHeight();
        }
        return wantedHeight;
    }

    public int getVisibleResidues() {
        int residues = viewer.getMaxLength();
        // An empty viewer counts as one residue, so dividing by the residue count never divides by
        // zero.
        if(residues == 0) residues++;
        return residues;
    }

    private int getDrawableWidth() {
        return viewer.repainter.getCanvasPanel().getWidth() - 4;
    }

    public int getRightLimit() {
        return viewer.repainter.getCanvasPanel().getWidth() - 2;
    }

    public double getResidueWidth() {
        double width = Math.max(1, getDrawableWidth());
        return width / getVisibleResidues();
    }

    public int pixelToResidue(int pixel) {
        // Inverse of the x mapping: pixel 102 with 400 drawable pixels and 200 residues gives
        // (100/400)*200 = 50.
        return (int) ((double)(pixel - CanvasLayout.PADDING) / getDrawableWidth() * (double) getVisibleResidues());
    }
}
