/*
 * Holds one occurrence of a restriction pattern in a sequence: a 0-based start index, the pattern
 * and its strand direction. Matches are ordered by start, then direction, then pattern, and
 * MatchIterator compares iterators through this ordering. toAnnotationInterval turns a match into
 * a 1-based interval for annotations.
 */
package com.nordedex.plugins.cloning.restrictionanalysis;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionPattern;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

/**
    * A class to store the direction, pattern and start index of a match.
    */
   public final class PatternMatch implements Comparable<PatternMatch> {
       private final RestrictionPattern pattern;
       private final int start;
       private final MatchDirection direction;

       public PatternMatch(RestrictionPattern pattern, int start, final MatchDirection direction) {
           this.pattern = pattern;
           this.start = start;
           this.direction = direction;
       }


        /**
         * 0-based index of the start position of the pattern recognition site in the array.
         * @return the first index of the pattern match
         */
       public int getStart() {
           return start;
       }

       /**
        * Exclusive 0-based end, found by adding the pattern length to the start, so a six-base
        * pattern matched at 4 ends at 10.
        */
       public int getEnd() {
           return start + pattern.length();
       }

       public MatchDirection getDirection() {
           return direction;
       }

       public SequenceAnnotationInterval toAnnotationInterval() {
           // Converts the 0-based, end-exclusive match into 1-based inclusive coordinates. The end
           // expression reduces to getEnd(), so start 4 and end 10 become 5 to 10.
           return new SequenceAnnotationInterval(
                   start + 1,
                   getEnd() + 1 - 1 ,
                   direction.asAnnotationIntervalDirection()
           );
       }

       @Override
       public boolean equals(Object o) {
           if (this == o) return true;
           if (!(o instanceof PatternMatch)) return false;
   
           PatternMatch that = (PatternMatch) o;
   
           return start == that.start &&
                   direction.equals(that.direction) &&
                   pattern.equals(that.pattern);
   
       }

       @Override
       public int hashCode() {
           // Combines the same three fields that equals compares, so equal matches get equal
           // hashes.
           int result = start;
           result = 31 * result + (direction.hashCode());
           result = 31 * result + pattern.hashCode();
           return result;
       }

       // sort by start then by strand then by pattern.
       @Override
       public int compareTo(PatternMatch other) {
           // Earlier starts sort first. On equal starts, the direction enum order and then the
           // pattern's own ordering break ties, so the result is 0 only when all three compare
           // equal.
           int compare = start - other.start;
           if(compare == 0) {
               compare = direction.compareTo(other.direction);
           }
           if(compare == 0) {
               compare = pattern.compareTo(other.pattern);
           }
           return compare;
       }

       @Override
       public String toString() {
           return "match[" +
                   "start=" + start +
                   ", matchDirection=" + direction +
                   ", pattern=" + pattern +
                   ']';
       }
   }
