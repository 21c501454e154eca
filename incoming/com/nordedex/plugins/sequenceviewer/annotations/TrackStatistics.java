package com.nordedex.plugins.sequenceviewer.annotations;

/**
 * Annotation counts of annotation tracks.
 */
public final class TrackStatistics {
    private TrackStatistics() {
    }

    /**
     * How many annotations of a kind are visible, of how many.
     */
    public static class AnnotationCounts {
        private final int visible;
        private final int total;

        public AnnotationCounts(int visible, int total) {
            this.visible = visible;
            this.total = total;
        }

        public int getVisibleCount() {
            return visible;
        }

        public int getTotalCount() {
            return total;
        }

        /** @return the counts for a label: "(total)", or "(visible of total)" when some are hidden */
        public String getCountLabel() {
            return visible == total ? "(" + total + ")" : "(" + visible + " of " + total + ")";
        }
    }
}
