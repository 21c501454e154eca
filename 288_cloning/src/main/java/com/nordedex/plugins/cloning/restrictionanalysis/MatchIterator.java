package com.nordedex.plugins.cloning.restrictionanalysis;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over matches which can be compared by the position of its next match.
 *
 */

public abstract class MatchIterator implements Comparable, Iterator {

    /**
     * next holds the match look-ahead; null means iteration is finished.
     */
    private CutRange next;
    private boolean started = false;

    protected MatchIterator() {}

    /**
     * @return the next match. null indicates the iteration is complete
     */
    protected abstract CutRange computeNextMatch();

    public final boolean hasNext() {
        ensureStarted();
        return next != null;
    }

    public final CutRange nextMatch() {
        ensureStarted();

        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        CutRange thisNext = next;
        next = computeNextMatch();
        return thisNext;
    }

    public final void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Compares two match iterators based on the position of the next match in each iterator.
     * @param that the other iterator
     * @return see {@link Comparable#compareTo(Object)}
     */
    public final int compareMatches(MatchIterator that) {
        ensureStarted();

        if (!hasNext()) {
            // An exhausted iterator sorts before one with matches remaining, and two exhausted
            // ones compare equal.
            return that.hasNext() ? 0 : -1;
        } else if(!that.hasNext()) {
            return 1;
        }

        //we have ensured both iterators have next()
        return next.compareByPosition(that.next);
    }

    /**
     * The first match is computed lazily so subclasses are fully built before computeNextMatch
     * runs.
     */
    private void ensureStarted() {
        if (!started) {
            started = true;
            next = computeNextMatch();
        }
    }

    public Object next() {
        return nextMatch();
    }

    public int compareTo(Object o) {
        return compareMatches((MatchIterator) o);
    }
}
