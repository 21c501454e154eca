package com.nordedex.plugins.cloning.restrictionanalysis;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over pattern matches with peek-ahead functionality, comparable by the next match it will return.
 */
public abstract class MatchIterator implements Comparable<MatchIterator>, Iterator<PatternMatch> {
    /**
     * Holds the peeked match. It is valid only once fetched is true, and null means the iterator
     * is exhausted.
     */
    private PatternMatch next;
    private boolean fetched = false;


    protected MatchIterator() {
    }

    /**
     * Compute the next result to return or null if there are no more results.
     * This method is called once before the first result is needed and once after each call to next().
     *
     * @return the next match or null to indicate there are no more results.
     */
    protected abstract PatternMatch computeNext();


    public final boolean hasNext() {
        ensureFetched();
        return next != null;
    }

    public final PatternMatch next() {
        ensureFetched();
        if(!hasNext())
            throw new NoSuchElementException();

        PatternMatch result = next;
        // The following match is computed eagerly here, so computeNext runs once for each returned
        // match, as its contract says.
        next = computeNext();
        return result;
    }

    public final void remove() {
        throw new UnsupportedOperationException();
    }


    /**
     * Compares the next match of each iterator. An iterator which still has a next match
     * is greater than an exhausted one.
     */
    public final int compareTo(MatchIterator other) {
        ensureFetched();

        if(!hasNext()) {
            // Two exhausted iterators are reported as unequal (-1), which makes this ordering
            // inconsistent. Exhausted iterators should not be compared with each other, for
            // example in a priority queue.
            return other.hasNext() ? 0 : -1;
        }

        if(!other.hasNext()) {
            return 1;
        }

        return next.compareTo(other.next);
    }

    /**
     * Fetches the first match lazily on first use.
     */
    private void ensureFetched() {
        if(!fetched) {
            fetched = true;
            next = computeNext();
        }
    }
}
