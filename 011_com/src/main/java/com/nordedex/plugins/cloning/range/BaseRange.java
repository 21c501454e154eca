/*
 * Holds an inclusive, 1-based pair of base positions, built from raw bounds or from a 0-based
 * interval. It supports ordering, equality, overlap tests and spanning, and round-trips through
 * the "(start, end)" text form. Instances are immutable, so spanWith returns a new range.
 */
package com.nordedex.plugins.cloning.range;

import com.nordedex.geneious.publicapi.utilities.Interval;

/**
 * Represents a range of base pairs from a sequence betwenn two given integer bounds (inclusive). Note that the first base is indexed 1.
 * 
 */
public class BaseRange implements Comparable<BaseRange>{
    private final int end;
    private final int start;

    public BaseRange(int start, int end){
        this.start = start;
        this.end = end;
    }

    /**
     * Converts a 0-based, max-exclusive interval to 1-based inclusive bounds, with the end taken
     * modulo seqLength: for seqLength 8, min 4 and maxExclusive 10 give (5, 2), while maxExclusive
     * 6 gives (5, 6). An empty sequence yields (1, 1), which avoids a modulo by zero.
     */
    public BaseRange(Interval interval, int seqLength){
        if (0 == seqLength) {
            start = end = 1;
        }
        else {
            start = interval.getMin() + 1;
            end = (interval.getMaxExclusive() - 1) % seqLength + 1;
        }
    }

    public int getStart() {
		return start;
	}
    public int getEnd() {
		return end;
	}

    /**
     * Inclusive count, so (3, 5) gives 3.
     */
    public int length(){
        return end+1-start;
    }

    public int compareTo(BaseRange other) {
        // Orders by start, then by end, so it returns 0 exactly when equals holds.
        int comparison = this.start-other.start;
        if (comparison == 0) {
            comparison = this.end-other.end;
        }
        return comparison;
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof  BaseRange)) {
            return false;
        }
        BaseRange other = (BaseRange)obj;
        return this.start == other.start && this.end == other.end;
    }

    @Override
    public int hashCode() {
        return 7 * this.start + 31 * this.end;
    }

    @Override
    public String toString() {
        return "(" + start + ", " + end + ")";
    }

    /**
     * Equal starts always overlap; otherwise the earlier-starting range must reach the later
     * start.
     */
    public boolean overlaps(BaseRange other) {
        if(this.getStart() < other.getStart()) {
            return this.getEnd() >= other.getStart();
        } else if(other.getStart() < this.getStart()) {
            return other.getEnd() >= this.getStart();
        } else {
            return true;
        }
    }
    public BaseRange spanWith(BaseRange other) {
        // Takes the min and max of all four bounds, so the span of (2, 4) and (9, 6) is (2, 9).
        int minOfAll = Math.min(Math.min(this.start, this.end), Math.min(other.start, other.end));
        int maxOfAll = Math.max(Math.max(this.start, this.end), Math.max(other.start, other.end));
        return new BaseRange(minOfAll, maxOfAll);

    }
    public static BaseRange parse(String stringRep) {
        try {
            // Inverse of toString: "(3, 7)" yields 3 from between "(" and ", ", and 7 from between
            // ", " and ")".
            int start = Integer.parseInt(stringRep.substring(stringRep.indexOf("(")+1, stringRep.indexOf(", ")));
            int end = Integer.parseInt(stringRep.substring(stringRep.indexOf(", ")+2, stringRep.indexOf(")")));
            return new BaseRange(start, end);
        }
        catch (NumberFormatException ex) {
            throw new IllegalArgumentException(ex);
        }
    }
}
