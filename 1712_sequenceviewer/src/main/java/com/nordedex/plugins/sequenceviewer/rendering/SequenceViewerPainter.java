/*
 * Defines the contract for painting the sequence viewer and the parameter bundle passed to each
 * paint call. A painter exposes its SequenceViewerManager and paints from a PaintParameters
 * object. That object holds the target graphics, the visible regions, start and end residue
 * overrides, buffering choices and drawing flags. It also records whether the output is a print or
 * saved image rather than the screen. The constructor copies every argument and reads the
 * display's high-DPI scale only for on-screen painting. The nested Region enum names the part of
 * the viewer being painted and whether that part stays fixed to the left or top.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

/**
 * Paints the SequenceViewer onto a canvas.
 */
public interface SequenceViewerPainter {
    public SequenceViewerManager getManager();
    public void paint(PaintParameters parameters);
    public static class PaintParameters {
        Rectangle visibleRegion;
        Rectangle mainPanelVisibleRegion;
        AffineTransform printingTransform;
        public Graphics2D graphics;
        SequenceViewerGeneiousGraphicsImplementation graphicsImplementation;
        public boolean printingOrSavingImage;
        int overrideStartResidue;
        int overrideEndResidue;
        boolean bufferedRenderEntireImage;
        boolean bufferedRenderResidues;
        public boolean renderSelection;
        public final boolean shadedAnnotationsWhenPrintingOrSaving;
        boolean visibleCursorWhenEditing;
        boolean drawFullNamesIfMouseOver;
        boolean alwaysDrawFullNames;
        public boolean drawBlueBackgrounds;
        public Region region;
        /**
         * Stays 1.0 when printing or saving, because the constructor reads the real scale from the
         * graphics only for on-screen painting.
         */
        public double highDpiScale = 1.0;
        public final boolean offsetTextPositionsForHighQualitySaving;

        /**
         * The parameter order differs from the field order, so callers must line up the many
         * positional booleans carefully. The shadedAnnotations argument is stored as
         * shadedAnnotationsWhenPrintingOrSaving, and offsetTextPositionsForHighQualityImageSaving
         * is stored as offsetTextPositionsForHighQualitySaving.
         */
        public PaintParameters(Graphics2D g,
                        boolean printingOrSavingImage, int overrideStartResidue, int overrideEndResidue,
                        boolean bufferedRenderEntireImage, boolean bufferedRenderResidues,
                        Rectangle visibleRegion, Rectangle mainPanelVisibleRegion, boolean renderSelection,
                boolean alwaysDrawFullNames, boolean visibleCursorWhenEditing, boolean drawFullNamesIfMouseOver, boolean drawBlueBackgrounds, boolean shadedAnnotations, boolean offsetTextPositionsForHighQualityImageSaving, Region region, AffineTransform printingTransform) {

            this.drawBlueBackgrounds = drawBlueBackgrounds;
            this.region = region;
            this.renderSelection = renderSelection;
            this.graphics = g;
            this.printingOrSavingImage = printingOrSavingImage;
            this.overrideStartResidue = overrideStartResidue;
            this.overrideEndResidue = overrideEndResidue;
            this.bufferedRenderEntireImage = bufferedRenderEntireImage;
            this.bufferedRenderResidues = bufferedRenderResidues;
            this.visibleRegion = visibleRegion;
            this.mainPanelVisibleRegion = mainPanelVisibleRegion;
            this.alwaysDrawFullNames = alwaysDrawFullNames;
            this.visibleCursorWhenEditing = visibleCursorWhenEditing;
            this.printingTransform = printingTransform;
            this.drawFullNamesIfMouseOver = drawFullNamesIfMouseOver;
            this.shadedAnnotationsWhenPrintingOrSaving = shadedAnnotations;
            this.offsetTextPositionsForHighQualitySaving = offsetTextPositionsForHighQualityImageSaving;

            // The scale comes from the screen graphics device, so print or image output keeps the
            // default 1.0.
            if(!printingOrSavingImage) {
            	highDpiScale = SystemUtilities.getHighDPIScale(g);
            }
        }

        /**
         * Each constant carries two flags. ALL, TOP_LEFT and MINI_MAP set both flags. LEFT sets
         * only sticksToLeft, TOP sets only sticksToTop, and MAIN sets neither.
         */
        public static enum Region {
            ALL(true, true),
            LEFT(true, false),
            MAIN(false, false),
            TOP(false, true),
            TOP_LEFT(true, true),
            MINI_MAP(true, true);

            public final boolean sticksToLeft;
            public final boolean sticksToTop;

            Region(boolean sticksToLeft, boolean sticksToTop) {
                this.sticksToLeft = sticksToLeft;
                this.sticksToTop = sticksToTop;
            }
        }
    }
}
