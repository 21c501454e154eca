package com.nordedex.plugins.sequenceviewer.rendering;

/**
 * Draws one region of the sequence viewer canvas.
 */
public interface RegionRenderer {

    /**
     * What a region is drawn with.
     */
    class DrawParams {
        /** The part of the canvas being drawn. */
        public Region region;
        /** Whether to skip what lies outside the drawn bounds. */
        public boolean hideOutside;
        /** The row and column being drawn, for colour lookups. */
        public int row;
        public int column;

        public DrawParams(Region region) {
            this.region = region;
        }

        /**
         * The parts of the canvas; regions that stick to an edge do not scroll along that axis.
         */
        public enum Region {
            ALL(true, true),
            LEFT(true, false),
            MAIN(false, false),
            TOP(false, true),
            TOP_LEFT(true, true);

            public final boolean sticksToLeft;
            public final boolean sticksToTop;

            Region(boolean sticksToLeft, boolean sticksToTop) {
                this.sticksToLeft = sticksToLeft;
                this.sticksToTop = sticksToTop;
            }
        }
    }
}
