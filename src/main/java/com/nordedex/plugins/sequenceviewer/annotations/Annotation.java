/*
 * Represents a sequence annotation with a fixed range, a name, a label, an index and a reversed
 * flag. A position-specific Location can be attached afterwards, but only if its position falls
 * inside that range. Range is an immutable value type whose equality and hashing cover start, end
 * and strand.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

public class Annotation {
    /**
     * Stays null until setLocation succeeds, so getLocation returns null before then.
     */
    private Location location = null;
    private final Range range;
    private final String name;
    private final String label;
    private final int index;
    private final boolean reversed;
    public Annotation(Range range, String name, String label, int index, boolean reversed) {
        this.range = range;
        this.name = name;
        this.label = label;
        this.index = index;
        this.reversed = reversed;

    }

    public String getLabel() {
        return label;
    }

    public int getIndex() {
        return index;
    }

    public boolean isReversed() {
        return reversed;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location newLocation) {
        // Both range ends are inclusive: for range 10->15, positions 10 and 15 are accepted, while
        // 16 throws and leaves any earlier location unchanged.
        if(newLocation.position >= range.start && newLocation.position <= range.end) {
        this.location = newLocation;
        } else {
        throw new IllegalArgumentException(range.start +"->"+range.end+" does not contain "+newLocation.position);
}
    }

    public Range getRange() {
        return range;
    }

    public String getName() {
        return name;
    }

    public static final class Range {
        public final int start;
        public final int end;
        public final int strand;

        public Range(int start, int end, int strand) {
            this.start = start;
            this.end = end;
            this.strand = strand;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Range range = (Range) o;

            if (end != range.end) return false;
            if (start != range.start) return false;
            if (strand != range.strand) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Combines the same three fields that equals compares, so equal ranges hash alike and
            // behave correctly as map or set keys.
            int result = start;
            result = 31 * result + end;
            result = 31 * result + strand;
            return result;
        }

        @Override
        public String toString() {
            return ""+start+"->"+end+","+strand;
        }
        public final int getLength() {
            // Counts the distance between the ends rather than both ends inclusively: 10->15 gives
            // 5.
            return end - start;
        }

        public int getMidpoint() {
           // Integer division rounds the half-length down: 10->15 gives 10 + 5/2 = 12. Adding half
           // the difference to start, rather than computing (start+end)/2, keeps the sum from
           // overflowing for large ints.
           return start + ((end-start)/2);
        }
    }
    public final static class Location {
        public final int seqStart;
        public final int seqEnd;
        public final int alignStart;
        public final int alignEnd;
        public final int position;
        public final boolean complement;
        public final int frame;

        public Location(int seqStart, int seqEnd, int alignStart, int alignEnd, int position, int frame, boolean complement) {
            this.seqStart = seqStart;
            this.seqEnd = seqEnd;
            this.alignStart = alignStart;
            this.alignEnd = alignEnd;
            this.position = position;
            this.frame = frame;
            this.complement = complement;
        }

        public String toString() {
            return ""+seqStart+","+seqEnd+" : "+position+","+alignEnd+" : "+position;
        }
    }
}
