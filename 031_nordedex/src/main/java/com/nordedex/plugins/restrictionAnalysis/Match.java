/*
 * Records where a restriction pattern matched and in which direction, and maps cut positions given
 * relative to the pattern onto sequence coordinates. Matches order by start, then direction, then
 * the pattern's own comparison, and MatchIterator uses this order to compare iterators.
 */
package com.nordedex.plugins.restrictionAnalysis;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionPattern;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

/**
 * A match defined by
 * <ol>
 * <li>A {@link RestrictionPattern}</li>
 * <li>A match start position. This position is inclusive, and positions are measured
 * 0:n from the start of the sequence.</li>
 * <li>A {@link MatchDirection}</li>
 * </ol>
 */
public final class Match implements Comparable {
    private final RestrictionPattern pattern;
    private final int start;

    private final MatchDirection matchDirection;

    public Match(final RestrictionPattern pattern, final int start, final MatchDirection matchDirection) {
        this.pattern = pattern;
        this.start = start;
        this.matchDirection = matchDirection;
    }

    public int getStart() {
        return start;
    }

    /**
     * toAnnotationInterval treats this as an exclusive 0-based end: start becomes 1-based start+1,
     * and getEnd serves directly as the inclusive 1-based end.
     */
    public int getEnd() {
        return start + pattern.a();
    }

    public SequenceAnnotationInterval toAnnotationInterval() {
        return new SequenceAnnotationInterval(start + 1, (1 + getEnd() - 1), matchDirection.getDirection());
    }

    /**
     * Forward matches add both offsets to start. Otherwise the offsets are mirrored from the end
     * and swapped. Example: start 10 and end 16 with cut (1,3) gives (11,13) forward and (13,15)
     * otherwise.
     */
    public CutPosition translateCutPosition(CutPosition cutPosition) {
        if(matchDirection.isForward()) {
            return new CutPosition(start + cutPosition.a, start + cutPosition.b);
        }
        final int end = getEnd();
        return new CutPosition(end - cutPosition.b, end - cutPosition.a);
    }

    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Match)) {
            return false;
        }

        final Match match = (Match)o;

        return start == match.start &&
                matchDirection.equals(match.matchDirection) &&
                pattern.equals(match.pattern);
    }

    /**
     * This hashes the same three fields that equals compares, so equal matches share a hash.
     */
    public int hashCode() {
        int result;
        result = start;
        result = 31 * result + matchDirection.hashCode();
        result = 31 * result + pattern.hashCode();
        return result;
    }

    /**
     * The start difference is the primary key, and direction and pattern only break ties.
     */
    public int compareWith(Match o) {
        int diff = start - o.start;
        if(diff == 0) {
            diff = matchDirection.compareTo(o.matchDirection);
        }
        if(diff == 0) {
            diff = pattern.a(o.pattern);
        }
        return diff;
    }

    public String toString() {
        return "match[" +
                "start=" + start +
                ", matchDirection=" + matchDirection +
                ", pattern=" + pattern +
                ']';
    }

    public int compareTo(final Object o) {
        return compareWith((Match)o);
    }
}
