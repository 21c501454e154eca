/*
 * Holds the placement of one labelled annotation: an immutable span, the name, index, reverse flag
 * and label given at construction, plus an optional match attached later. setMatch accepts a match
 * only if its position lies in the span's inclusive min..max range, so a stored match always
 * satisfies that check. Span and Match are immutable value holders with public final fields, and
 * Span compares equal by all five of them.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

public class AnnotationPlacement2 {
    /**
     * Span compares and hashes on all five fields, but its text form shows only start, end and
     * frame.
     */
    public static final class Span {
        public final int start;
        public final int end;
        public final int min;
        public final int max;
        public final int frame;

        public Span(int start, int end, int min, int max, int frame) {
            this.start = start;
            this.end = end;
            this.min = min;
            this.max = max;
            this.frame = frame;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Span span = (Span) o;

            if (end != span.end) return false;
            if (max != span.max) return false;
            if (start != span.start) return false;
            if (min != span.min) return false;
            if (frame != span.frame) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = start;
            result = 31 * result + end;
            result = 31 * result + min;
            result = 31 * result + max;
            result = 31 * result + frame;
            return result;
        }

        @Override
        public String toString() {
            return "" + start + "->" + end + "," + frame;
        }

        /**
         * Measured as end - start, so a span from 10 to 15 has length 5.
         */
        public final int getLength() {
            return end-start;
        }

        /**
         * Integer division rounds down: start 10 and end 15 give 10 + 5/2 = 12.
         */
        public int getMidpoint() {
            return start + ( (end-start)/2);
        }
    }

    public static final class Match {
        public final int start;
        public final boolean complement;
        public final int end;
        public final int rangeStart;
        public final int rangeEnd;
        public final int position;
        public final int offset;

        public Match(int start, int end, int rangeStart, int rangeEnd, int position, int offset, boolean complement) {
            this.start = start;
            this.end = end;
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
            this.position = position;
            this.offset = offset;
            this.complement = complement;
        }

        @Override
        public String toString() {
            return "" + start + "," + end + " : " + position + "," + rangeEnd + " : " + position;
        }
    }

    /**
     * Stays null until setMatch is called.
     */
    private Match match = null;

    private final Span span;
    private final String label;
    private final String name;
    private final int index;
    private final boolean reverse;

    public AnnotationPlacement2(Span span, String label, String name, int index, boolean reverse) {
        this.span = span;
        this.label = label;
        this.name = name;
        this.index = index;
        this.reverse = reverse;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public boolean isReverse() {
        return reverse;
    }

    public Match getMatch() {
        return match;
    }

    public void setMatch(Match match) {
        // Both bounds are inclusive: with min 5 and max 9, position 9 is accepted and position 10
        // throws "5->9 does not contain 10". Passing a null match throws NullPointerException when
        // its position is read.
        if (match.position < span.min || match.position > span.max) {
            throw new IllegalArgumentException(span.min+"->"+span.max+" does not contain "+match.position);
        }
        this.match = match;
    }

    public Span getSpan() {
        return span;
    }

    public String getLabel() {
        return label;
    }

}
