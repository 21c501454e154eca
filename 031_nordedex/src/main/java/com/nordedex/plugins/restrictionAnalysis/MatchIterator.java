/*
 * A lazy iterator that buffers one match ahead: the first call to hasNext, next or compareWith
 * runs computeNextMatch, and each next returns the buffered match and computes the following one.
 * Iterators compare by their pending matches, so a sorted collection of them stays ordered by
 * upcoming match.
 */
package com.nordedex.plugins.restrictionAnalysis;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over {@link Match}es in a sequence.
 */
public abstract class MatchIterator implements Iterator, Comparable {
    private Match nextMatch;
    private boolean started = false;

    /**
     * @return The next match in the sequence, or null if no more matches exist
     */
    public abstract Match computeNextMatch();

    public final boolean hasNext() {
        ensureStarted();
        return nextMatch != null;
    }

    public final Match next() {
        ensureStarted();
        if(!hasNext()) {
            throw new NoSuchElementException();
        }
        final Match result = nextMatch;
        // Once computeNextMatch returns null, hasNext stays false from then on.
        nextMatch = computeNextMatch();
        return result;
    }

    public final void remove() {
        throw new UnsupportedOperationException();
    }

    public final int compareWith(final MatchIterator o) {
        ensureStarted();
        if(!hasNext()) {
            return o.hasNext() ? 0 : -1;
        }
        if(!o.hasNext()) {
            return 1;
        }

        return nextMatch.compareWith(o.nextMatch);
    }

    private void ensureStarted() {
        if(!started) {
            started = true;
            nextMatch = computeNextMatch();
        }
    }

    public int compareTo(final Object o) {
        return compareWith((MatchIterator)o);
    }
}
