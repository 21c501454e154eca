/*
 * Immutable record of one site hit: a pattern, a 0-based start and a strand direction, with an
 * exclusive end. It converts to a 1-based inclusive annotation interval and maps site-relative cut
 * offsets to sequence coordinates. equals, hashCode and the ordering all use the same three
 * fields.
 */
package com.nordedex.plugins.cloning.restrictionanalysis;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.SitePattern;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

public final class RestrictionMatch implements Comparable {
    private final SitePattern pattern;
    private final int start;
    private final MatchDirection matchDirection;

    public RestrictionMatch(SitePattern pattern,
                            int start,
                            MatchDirection direction) {
        this.pattern = pattern;
        this.start = start;
        this.matchDirection = direction;
    }

    public SitePattern pattern() {
        return pattern;
    }

    public int start() {
        return start;
    }

    public int end() {
        return start + pattern.length();
    }

    public MatchDirection direction() {
        return matchDirection;
    }

    public SequenceAnnotationInterval toAnnotationInterval() {
        // For start 10 and a 6-base pattern, end is 16 and the interval is 11..16, carrying the
        // match's direction.
        return new SequenceAnnotationInterval(start + 1, end() + 1 - 1, matchDirection.asAnnotationIntervalDirection());
    }

    public CutPosition toCutPosition(CutPosition cutPosition) {
        // Forward offsets count from start. Reverse offsets count back from end, with the pair
        // swapped: cut (2, 6) at start 10 with length 6 gives (12, 16) forward and (10, 14)
        // reverse.
        if (matchDirection.isForward()) {
            return new CutPosition(start + cutPosition.first, start + cutPosition.second);
        } else {
            int end = end();
            return new CutPosition(end - cutPosition.second, end - cutPosition.first);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RestrictionMatch)) return false;

        RestrictionMatch that = (RestrictionMatch) o;

        return start == that.start
                && matchDirection.equals(that.matchDirection)
                && pattern.equals(that.pattern);

    }

    @Override
    public int hashCode() {
        int result = start;
        result = 31 * result + matchDirection.hashCode();
        result = 31 * result + pattern.hashCode();
        return result;
    }

    public int compareWith(RestrictionMatch that) {
        int difference;

        // Orders by start, then direction, then pattern, which are the same fields that equals
        // compares.
        difference = start - that.start;

        if (difference == 0) {
            difference = matchDirection.compareTo(that.matchDirection);
        }

        if (difference == 0) {
            difference = pattern.compareWith(that.pattern);
        }

        return difference;
    }

    @Override
    public String toString() {
        return "match[" + "start=" + start + ", matchDirection=" + matchDirection + ", pattern=" + pattern + ']';
    }

    @Override
    public int compareTo(Object o) {
        // The cast means that comparing with anything other than a RestrictionMatch throws
        // ClassCastException.
        return compareWith((RestrictionMatch) o);
    }
}
