package com.nordedex.plugins.sequenceviewer.rendering;

/**
 * Ranges of residues visible in the viewport; a circular sequence can show two ranges that wrap past its end.
 */
public final class VisibleRegions {
    private VisibleRegions() {
    }

    /** A range of residue positions, start to end inclusive. */
    public static class WrappedRange {
        public final int start;
        public final int end;

        public WrappedRange(int start, int end) {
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
