package com.nordedex.plugins.sequenceviewer;

/**
 * Scrolls the viewer to locations.
 */
public final class ViewerScroller {
    private ViewerScroller() {
    }

    /**
     * A place in the viewer: a row (sequence) and a column (residue position).
     */
    public static class Location {
        public int row;
        public int column;

        public Location(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public Location(Location other) {
            this(other.row, other.column);
        }

        @Override
        public String toString() {
            return "row " + row + " column " + column;
        }
    }
}
