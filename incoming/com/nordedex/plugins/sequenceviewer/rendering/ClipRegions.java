package com.nordedex.plugins.sequenceviewer.rendering;

/**
 * Ranges of residues an annotation is clipped to when drawn.
 */
public final class ClipRegions {
    private ClipRegions() {
    }

    /** A range of residue positions, start to end inclusive. */
    public static class ClipRange {
        public final int start;
        public final int end;

        public ClipRange(int start, int end) {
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
