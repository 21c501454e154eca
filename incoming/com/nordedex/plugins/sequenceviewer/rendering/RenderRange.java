package com.nordedex.plugins.sequenceviewer.rendering;

/**
 * Ranges of residues laid out for rendering.
 */
public final class RenderRange {
    private RenderRange() {
    }

    /** A range of residue positions, start to end inclusive. */
    public static class RenderRangeSpan {
        public final int start;
        public final int end;

        public RenderRangeSpan(int start, int end) {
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
