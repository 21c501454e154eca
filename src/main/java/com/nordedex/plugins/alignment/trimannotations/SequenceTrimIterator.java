/*
 * Walks the 0-based positions of a sequence one base at a time, between limits that
 * TrimRegionFinder derives from the given bounds. The start-trimming subclass walks backward from
 * the trailing limit, and the end-trimming subclass walks forward from the leading limit. advance
 * returns 1-based positions. getTrimPosition turns the visit before the current one into a cut
 * index, and trimRange converts that index into TrimOffsets for the chosen end. create picks the
 * subclass.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.Iterator;

@SuppressWarnings("unchecked")
abstract class SequenceTrimIterator implements Iterator {

    protected final SequenceCharSequence sequence;
    protected final TrimOffsets bounds;

    /**
     * position is the current 0-based index. previousPosition is the index it held before the last
     * advance.
     */
    protected int position, previousPosition;

    SequenceTrimIterator(TrimOffsets bounds, SequenceDocument document) {
        this.bounds = bounds;
        sequence = document.getCharSequence();
        // bounds and sequence are assigned before this call because the subclasses' startPosition
        // reads them.
        position = previousPosition = startPosition();
    }

    @Override
    public boolean hasNext() {
        // The end position is exclusive, so iteration stops just before stepping onto it.
        return nextPosition() != endPosition();
    }

    public Integer advance() {
        previousPosition = position;
        position = nextPosition();
        // Returns a 1-based position, which callers shift back by one to read qualities.
        return position + 1;
    }

    @Override
    public Object next() {
        return advance();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Cannot remove");
    }

    /**
     * @return start position: 0-based and inclusive
     */
    abstract int startPosition();

    /**
     * @return the position to which the iterator will advance from the current position
     */
    protected abstract int nextPosition();

    /**
     * The position up to but not including which to cut the sequence.
     *
     * @return position: 0-based and exclusive
     */
    protected abstract int endPosition();

    /**
     * @return The index at which to do the trim.
     */
    abstract int getTrimPosition();

    static SequenceTrimIterator create(TrimOffsets bounds, SequenceDocument document, TrimmableEnds ends) {
        if (ends == TrimmableEnds.End) {
            return new EndTrimIterator(bounds, document);
        } else {
            // Any value other than End is treated as Start. Both fails the assertion when
            // assertions are on.
            assert ends == TrimmableEnds.Start;
            return new StartTrimIterator(bounds, document);
        }
    }

    static TrimOffsets trimRange(NucleotideSequenceDocument document, TrimmableEnds ends, int trimPosition) {
        if (ends == TrimmableEnds.Start) {
            return new TrimOffsets(trimPosition, 0);
        } else {
            assert ends == TrimmableEnds.End;
            // The trim position is a 0-based cut, so for length 100 and cut 80 the last 20 bases
            // are trimmed.
            return new TrimOffsets(0, document.getSequenceLength() - trimPosition);
        }
    }

    private static class StartTrimIterator extends SequenceTrimIterator {

        StartTrimIterator(TrimOffsets bounds, SequenceDocument document) {
            super(bounds, document);
        }

        @Override
        protected int startPosition() {
            return TrimRegionFinder.getTrailingLimit(bounds, sequence);
        }

        @Override
        protected int endPosition() {
            return TrimRegionFinder.getLeadingLimit(bounds, sequence) - 2;
        }

        @Override
        protected int nextPosition() {
            return position - 1;
        }

        @Override
        int getTrimPosition() {
            // Walking backward, the previous position is one past the current one, so the cut
            // removes the current base and everything before it.
            return previousPosition;
        }
    }

    private static class EndTrimIterator extends SequenceTrimIterator {

        EndTrimIterator(TrimOffsets bounds, SequenceDocument document) {
            super(bounds, document);
        }

        @Override
        protected int startPosition() {
            return TrimRegionFinder.getLeadingLimit(bounds, sequence) - 2;
        }

        @Override
        protected int endPosition() {
            return TrimRegionFinder.getTrailingLimit(bounds, sequence);
        }

        @Override
        protected int nextPosition() {
            return position + 1;
        }

        @Override
        int getTrimPosition() {
            // previousPosition + 1 equals the current position, so the cut removes the current
            // base and everything after it.
            return previousPosition + 1;
        }
    }

}
