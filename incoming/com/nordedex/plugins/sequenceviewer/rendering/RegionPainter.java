package com.nordedex.plugins.sequenceviewer.rendering;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;

/**
 * Paints the regions of the sequence viewer canvas, one render pass at a time.
 */
public interface RegionPainter {

    void paint(RenderPass pass);

    /**
     * Everything one paint of one canvas region needs.
     */
    class RenderPass extends RegionRenderer.DrawParams {
        /** The graphics painted on; replaced by a back buffer while buffering. */
        public Graphics2D graphics;
        /** The viewer's graphics wrapper around {@link #graphics}. */
        public SequenceViewerGeneiousGraphicsImplementation canvas;
        /** The graphics wrapper used for labels. */
        public GeneiousGraphics2D geneiousGraphics;
        /** True when printing or saving an image rather than painting the screen. */
        public final boolean snapshot;
        /** The first and last column to paint, or -1 for all. */
        public final int minColumn;
        public final int maxColumn;
        public final boolean buffered;
        public final boolean markAdjacent;
        public final Rectangle bounds;
        public final Rectangle visibleBounds;
        public final boolean drawSelection;
        public final boolean showGuides;
        public final boolean forceSelection;
        public final boolean mirrored;
        public final boolean inverted;
        public final AffineTransform transform;
        /** The area to paint, in canvas coordinates. */
        public final Rectangle paintArea;
        /** True when the pass is for an exported image. */
        public final boolean exporting;
        /** True when the viewer has the keyboard focus. */
        public boolean focused;

        public RenderPass(Graphics2D graphics, boolean snapshot, int minColumn, int maxColumn, boolean buffered, boolean markAdjacent,
                          Rectangle bounds, Rectangle visibleBounds, boolean drawSelection, boolean showGuides, boolean forceSelection,
                          boolean mirrored, boolean inverted, Region region, AffineTransform transform) {
            super(region);
            this.graphics = graphics;
            this.snapshot = snapshot;
            this.minColumn = minColumn;
            this.maxColumn = maxColumn;
            this.buffered = buffered;
            this.markAdjacent = markAdjacent;
            this.bounds = bounds;
            this.visibleBounds = visibleBounds;
            this.drawSelection = drawSelection;
            this.showGuides = showGuides;
            this.forceSelection = forceSelection;
            this.mirrored = mirrored;
            this.inverted = inverted;
            this.transform = transform;
            this.paintArea = bounds;
            this.exporting = snapshot;
        }
    }
}
