/*
 * A closed integer range from start to end, ordered by start and then by end. The constructor
 * accepts start == end + 1 as an empty range of length 0, such as (5, 4), but rejects a larger
 * start, such as (6, 4).
 */
package com.nordedex.plugins.restrictionAnalysis;

@SuppressWarnings({"JavaDoc"})
public class RestrictionAnalysisPlugin$Interval implements Comparable {
    private final int start, end;

    public RestrictionAnalysisPlugin$Interval(int start, int end) {
      if (start > end + 1) {
        throw new IllegalArgumentException(start + " > " + (end + 1));
      }
      this.start = start;
      this.end = end;
    }

    public int getStart() {
      return this.start;
    }

    public int getEnd() {
      return this.end;
    }

    public int getLength() {
      return 1 + this.end - this.start;
    }

    public int compareBounds(RestrictionAnalysisPlugin$Interval other) {
      int result = this.start - other.start;
      if (result == 0) {
        result = this.end - other.end;
      }
      return result;
    }

    public int compareTo(Object o) {
      return this.compareBounds((RestrictionAnalysisPlugin$Interval) o);
    }
  }
