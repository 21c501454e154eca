/*
 * Records one placement candidate: an IndexRange with a name, description, position and reversed
 * flag, plus an Extent assigned later. setExtent requires the extent's endX to lie inside the
 * range. IndexRange and Extent are immutable holders. IndexRange compares by value, so it can act
 * as a map key, as PlacedAnnotation.PlacementKey uses it.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

public class AnnotationPlacement {
    /**
     * An immutable box of coordinates with a height and a clipped flag; PlacedAnnotation reads
     * height as a count of label characters to cut.
     */
    public static final class Extent {
        public final int startX;
        public final int startY;
        public final int width;
        public final int endY;
        public final int endX;
        public final boolean clipped;
        public final int height;

        public Extent(int startX, int startY, int width, int endY, int endX, int height, boolean clipped) {
            this.startX = startX;
            this.startY = startY;
            this.width = width;
            this.endY = endY;
            this.endX = endX;
            this.height = height;
            this.clipped = clipped;
        }
        public String toString() {
            return ""+startX+","+startY+" : "+endX+","+endY+" : "+endX;
        }
    }


    public String getDescription() {
        return description;
    }

    /**
     * An immutable min/max/frame triple compared by value.
     */
    public static final class IndexRange {
        public final int min;
        public final int max;
        public final int frame;

        public IndexRange(int min, int max, int frame) {
            this.min = min;
            this.max = max;
            this.frame = frame;
        }

        public boolean equals(Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;

            IndexRange that = (IndexRange) o;

            if(max!=that.max) return false;
            if(min != that.min) return false;
            if(frame != that.frame) return false;

            return true;
        }

        public int hashCode() {
            int result;
            result = min;
            result = 31 * result + max;
            result = 31 * result + frame;
            return result;
        }

        public String toString() {
            return ""+min+"->"+max+","+frame;
        }

        /**
         * A difference, not an inclusive count: 10->50 gives 40.
         */
        public final int length() {
            return max-min;
        }

        /**
         * Integer midpoint that rounds down for non-negative bounds: 10->51 gives 30.
         */
        public int midpoint() {
            return (max+min)/2;
        }
    }

    private final IndexRange range;
    private final String name;
    private final String description;
    private final int position;
    private final boolean reversed;
    /**
     * Stays null until setExtent succeeds.
     */
    private Extent extent = null;

    public int getPosition() {
        return position;
    }

    public boolean isReversed() {
        return reversed;
    }

    public AnnotationPlacement(IndexRange range, String name, String description, int position, boolean reversed) {
        this.range = range;
        this.name = name;
        this.description = description;
        this.position = position;
        this.reversed = reversed;
    }

    public Extent getExtent() {
        return extent;
    }

    public void setExtent(Extent extent) {
        // An inclusive bounds check on endX only: for range 10->50, an endX of 50 is accepted and
        // 51 throws, leaving the stored extent unchanged.
        if(extent.endX< range.min || extent.endX> range.max) {
            throw new IllegalArgumentException(""+ range.min +"->"+ range.max +" does not contain "+extent.endX);
        }
        this.extent = extent;
    }

    public IndexRange getRange() {
        return range;
    }

    public String getName() {
        return name;
    }
}
