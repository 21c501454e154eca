package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

/**
 * Something that can be rendered with the configuration held in a {@link RenderContext}.
 */
public interface RenderTarget
{
    /**
     * Holds the settings for one rendering pass, set once in the constructor.
     */
    class RenderContext
    {

        Rectangle clipBounds;
        Rectangle visibleBounds;
        AffineTransform transform;
        public Graphics2D graphics;
        SequenceViewerGeneiousGraphicsImplementation implementation;
        public boolean antialiased;
        int xOffset;
        int yOffset;
        boolean fillBackground;
        boolean drawLabels;
        public boolean drawGrid;
        boolean showRuler;
        boolean showScale;
        boolean showBorder;
        public boolean highlightSelection;

        /**
         * Region marks which part of the view is drawn; the flags say whether it stays fixed at
         * the left edge or the top edge while scrolling.
         */
        public enum Region {
            ALL(true, true),
            LEFT(true, false),
            MAIN(false, false),
            TOP (false, true),
            TOP_LEFT (true, true)
            ;
            public final boolean sticksToLeft;
            public final boolean sticksToTop;
            Region(boolean sticksToLeft, boolean sticksToTop) {
                this.sticksToLeft = sticksToLeft;
                this.sticksToTop = sticksToTop;
            }
        }

        public Region region;

        /**
         * Creates the configuration for one rendering pass.
         * @param graphics                  to draw the image to
         * @param yOffset                   in pixels that the image will start from in the target graphics
         * @param drawLabels                letters on each cell or just blank
         */
        public RenderContext(Graphics2D graphics, boolean antialiased,
                             int xOffset, int yOffset, boolean fillBackground,
                             boolean drawLabels, Rectangle clipBounds,
                             Rectangle visibleBounds, boolean drawGrid,
                             boolean showBorder, boolean showRuler, boolean showScale,
                             boolean highlightSelection, RenderContext.Region region, AffineTransform transform) {
            this.highlightSelection = highlightSelection;
            this.region = region;
            this.drawGrid = drawGrid;
            this.graphics = graphics;
            this.antialiased = antialiased;
            this.xOffset = xOffset;
            this.yOffset = yOffset;
            this.fillBackground = fillBackground;
            this.drawLabels = drawLabels;
            this.clipBounds = clipBounds;
            this.visibleBounds = visibleBounds;
            this.showBorder = showBorder;
            this.showRuler = showRuler;
            this.transform = transform;
            this.showScale = showScale;
        }


    }

    /**
     * Renders using the given configuration.
     */
    void render(RenderContext configuration);

    /**
     * @return current model
     */
    public SequenceViewer2 getModel();

}
