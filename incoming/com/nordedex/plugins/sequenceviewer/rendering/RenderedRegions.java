package com.nordedex.plugins.sequenceviewer.rendering;

/**
 * Ranges of residues drawn on the canvas.
 */
public final class RenderedRegions {
    private RenderedRegions() {
    }

    /** A range of residue positions, start to end inclusive. */
    public static class RenderedRange {
        public final int start;
        public final int end;

        public RenderedRange(int start, int end) {
            this.start = start;
            this.end = end;
        }

        /** @return the number of positions in this range */
        public int getSpan() {
            return end - start + 1;
        }

        @Override
        public String toString() {
            return start + ".." + end;
        }
    }
}
