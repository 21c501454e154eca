/*
 * Holds one annotation's placement data: an index range with a frame, a name, a description, an
 * index and a reversed flag, all fixed at construction, plus a match position that can be set
 * later. The nested IndexRange is a value type compared by start, end and frame.
 * AnnotationPosition groups the numbers describing a match.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

public class AnnotationRecord {

    /**
     * Stays null until setMatch is called.
     */
    private AnnotationPosition match = null;
    private final IndexRange span;
    private final String name, description;
    private final int index;
    private final boolean reversed;

    public AnnotationRecord(IndexRange span, String name, String description, int index, boolean reversed) {
        this.span = span;
        this.name = name;
        this.description = description;
        this.index = index;
        this.reversed = reversed;
    }

    public String getDescription() {
        return description;
    }

    public int getIndex() {
        return index;
    }

    public boolean isReversed() {
        return reversed;
    }

    public AnnotationPosition getMatch() {
        return match;
    }

    public void setMatch(AnnotationPosition match) {
        // The position must lie within the span, with both ends included: for span 10->20,
        // position 20 is accepted and 21 throws. A null match throws NullPointerException here.
        if(match.position < span.start || match.position > span.end) {
            throw new IllegalArgumentException(span.start + "->" + span.end + " does not contain " + match.position);
        }
        this.match = match;
    }
    
    public IndexRange getSpan() {
        return span;
    }

    public String getName() {
        return name;
    }


    public static final class IndexRange {
        public final int start, end, frame;

        public IndexRange(int start, int end, int frame) {
            this.start = start;
            this.end = end;
            this.frame = frame;
        }

        @Override
        public boolean equals(Object o) {
            // Equality needs the same class and equal start, end and frame, which are the same
            // fields hashCode combines.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            IndexRange that = (IndexRange) o;

            if (end != that.end) return false;
            if (start != that.start) return false;
            if (frame != that.frame) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = start;
            result = 31 * result + end;
            result = 31 * result + frame;
            return result;
        }

        @Override
        public String toString() {
            return "" + start + "->" + end + "," + frame;
        }

        public final int length() {
            // End minus start, so 3->8 has length 5.
            return end-start;
        }
        public int midpoint() {
            // Uses integer division, so 3->8 gives 5.
            return (end+start)/2;
        }
    }

    public static final class AnnotationPosition {
        public final int start, end, offset, length, position, depth;
        public final boolean reversed;
        public AnnotationPosition(int start, int end, int offset, int length, int position, int depth, boolean reversed) {
            this.start = start;
            this.end = end;
            this.offset = offset;
            this.length = length;
            this.position = position;
            this.depth = depth;
            this.reversed = reversed;
        }

        @Override
        public String toString() {
            return "" + start + "," + end + " : " + position + "," + length + " : " + position;
        }
    }

}
