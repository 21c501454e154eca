/*
 * Walks a sequence one position at a time from a start index toward a stop index, moving downward
 * in StartIterator and upward in EndIterator, with create choosing between them from a
 * TrimmableEnds value. Each nextPosition call moves current into previous, steps current by one,
 * and hasNext compares the following step with the subclass's limit. rangeFor builds the s value
 * these iterators receive from an initial trim amount.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.Iterator;

abstract class TrimIterator implements Iterator {
    protected final SequenceCharSequence sequence;
    protected int current;
    protected int previous;
    protected final s range;

    /**
     * range and sequence are assigned before initialPosition() runs because both subclass versions
     * read them; previous and current then start at the same index.
     */
    TrimIterator(s range, SequenceDocument document) {
        this.range = range;
        this.sequence = document.getCharSequence();
        previous = initialPosition();
        current = previous;
    }

    public boolean hasNext() {
        return nextCandidate() != limit();
    }

    /**
     * Returns the new current plus one, so a StartIterator at current 5 returns 5 and leaves
     * current at 4; hasNext turns false once the following step would equal limit().
     */
    public Integer nextPosition() {
        previous = current;
        current = nextCandidate();
        return current + 1;
    }

    public void remove() {
        throw new UnsupportedOperationException("Cannot remove");
    }

    abstract int first();

    abstract int initialPosition();

    protected abstract int limit();

    protected abstract int nextCandidate();

    /**
     * Any value other than End reaches the StartIterator branch; the assert checks that only when
     * assertions are enabled.
     */
    static TrimIterator create(s range, SequenceDocument document, TrimmableEnds trimEnd) {
        if(trimEnd == TrimmableEnds.End) {
            return new EndIterator(range, document);
        }
        else {
            assert trimEnd == TrimmableEnds.Start;
            return new StartIterator(range, document);
        }
    }

    /**
     * For End, a document of length 100 with initialTrim 20 yields new s(0, 80).
     */
    static s rangeFor(NucleotideSequenceDocument document, TrimmableEnds trimmableEnd, int initialTrim) {
        if(trimmableEnd == TrimmableEnds.Start) {
            return new s(initialTrim, 0);
        }
        else {
            assert trimmableEnd == TrimmableEnds.End;
            return new s(0, document.getSequenceLength() - initialTrim);
        }
    }

    private static class StartIterator extends TrimIterator
    {
        StartIterator(s range, SequenceDocument document) {
            super(range, document);
        }

        protected int initialPosition() {
            return e.a(range, sequence);
        }

        protected int limit() {
            return e.b(range, sequence) - 2;
        }

        protected int nextCandidate() {
            return current - 1;
        }

        int first() {
            return previous;
        }

        @Override
        public Object next() {
            return super.nextPosition();
        }
    }

    private static class EndIterator extends TrimIterator {

        EndIterator(s range, SequenceDocument document) {
            super(range, document);
        }

        protected int initialPosition() {
            return e.b(range, sequence) - 2;
        }

        protected int limit() {
            return e.a(range, sequence);
        }

        protected int nextCandidate() {
            return current + 1;
        }

        int first() {
            return previous + 1;
        }

        @Override
        public Object next() {
            return super.nextPosition();
        }
    }
}
