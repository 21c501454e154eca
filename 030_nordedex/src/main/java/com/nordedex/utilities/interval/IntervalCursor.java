/*
 * Sweeps an integer cursor left and right across a set of half-open intervals and keeps the set of
 * items whose interval covers the current index. The constructor turns each item into a begin
 * point and an end point, sorts them by position, and records the outermost positions as the
 * cursor's range. Moves then apply or undo the points they cross, using endPointIndex as the
 * boundary between points already applied and those still ahead. Subclasses supply each item's
 * begin and end, and the static factories build such a subclass from an IntegerIntervalAssociation
 * made from alignment sequences.
 */
package com.nordedex.utilities.interval;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class IntervalCursor<T> extends IntervalAssociation<T> {

    /**
     * Sorted begin and end points; those before endPointIndex have been applied to activeItems.
     */
    private final ArrayList<EndPoint<T>> endPoints;
    private int index, endPointIndex;
    private Set<T> activeItems = new HashSet<T>();
    private final int minBegin, maxEnd;

    /**
     * Gathers the character sequence of each sequence in the alignment and builds a cursor over
     * the full length of the first one.
     */
    public static IntervalCursor<Integer> forNonTerminalGapRegions(SequenceAlignmentDocument document) {
        java.util.List<SequenceDocument> sequences = document.getSequences();
        List<SequenceCharSequence> charSequences = new ArrayList<SequenceCharSequence>(sequences.size());
        for (SequenceDocument sequence : sequences) {
            charSequences.add(sequence.getCharSequence());
        }
        return forAlignmentInternalRegion(Collections.unmodifiableList(charSequences));
    }

    public static IntervalCursor<Integer> forAlignmentInternalRegion(List<SequenceCharSequence> sequences) {
        // An empty list gives the range 0 to 0.
        return forAlignmentInternalRegion(sequences, 0, sequences.isEmpty() ? 0 : sequences.get(0).length());
    }

    public static IntervalCursor<Integer> forAlignmentInternalRegion(List<SequenceCharSequence> sequences, int begin, int end) {
        IntegerIntervalAssociation intervals = IntegerIntervalAssociation.forAlignmentInternalRegion(sequences, begin, end);
        return createFromAssociation(intervals.getItems(), intervals);
    }

    /**
     * Wraps an existing association so the cursor reads begin and end from it; data supplies the
     * items that the constructor turns into end points.
     */
    private static <T> IntervalCursor<T> createFromAssociation(Collection<T> data, final IntervalAssociation<T> association) {
        return new IntervalCursor<T>(data) {

            @Override
            protected int getIntervalBeginIndex(T t) {
                return association.getIntervalBeginIndex(t);
            }

            @Override
            protected int getIntervalEndIndex(T t) {
                return association.getIntervalEndIndex(t);
            }
        };
    }

    public IntervalCursor(Collection<T> intervals) {
        endPoints = new ArrayList<EndPoint<T>>(2 * intervals.size());
        for (T r : intervals) {
            int beginIndex = getIntervalBeginIndex(r);
            int endIndex = getIntervalEndIndex(r);
            // Only items whose begin is strictly below their end contribute points; an item with
            // begin equal to or above end is left out and never becomes active.
            if (beginIndex < endIndex) {
                endPoints.add(new EndPoint<T>(r, beginIndex, EndPointType.begin));
                endPoints.add(new EndPoint<T>(r, endIndex, EndPointType.end));
            } else if (endIndex > beginIndex) {
                throw new IllegalStateException(endIndex + " > " + beginIndex + " for " + r);
            }
        }
        // Sorting puts end points before begin points at the same position, so at a shared
        // position an interval that stops is removed before one that starts is added.
        Collections.sort(endPoints);
        if (endPoints.isEmpty()) {
            // With no usable intervals the cursor sits at 0 and cannot move either way.
            minBegin = maxEnd = 0;
        } else {
            // The first sorted point is always a begin and the last always an end, since every end
            // lies above its own begin.
            minBegin = endPoints.get(0).position;
            maxEnd = endPoints.get(endPoints.size() - 1).position;
        }
        endPointIndex = 0;
        // Leaves the cursor at the first begin, with every interval starting there already active.
        moveToMinBeginIndex();
    }

    public void moveToMinBeginIndex() {
        // Applies every point at or below minBegin, starting from endPointIndex; the constructor
        // sets that to 0 first so that all such points are taken.
        activeItems.clear();
        index = minBegin;
        advanceActiveItems();
    }

    public void moveToMaxEndIndex() {
        activeItems.clear();
        // Every end lies at or below maxEnd, so no interval covers this index and the set stays
        // empty.
        index = maxEnd;
        // no advance: no active items

    }

    @Override
    protected abstract int getIntervalBeginIndex(T t);
    @Override
    protected abstract int getIntervalEndIndex(T t);

    public int getMinBeginIndex() {
        return minBegin;
    }

    public int getMaxEndIndex() {
        return maxEnd;
    }

    public boolean canMoveLeft() {
        return index > getMinBeginIndex();
    }

    public boolean canMoveRight() {
        return index < getMaxEndIndex();
    }

    public void moveLeft() throws IllegalStateException {
        if (!canMoveLeft()) {
            throw new IllegalStateException("Cursor is already at leftmost position: " + index);
        }

        // After stepping left, a point at the old index lies right of the cursor. Undoing a begin
        // drops its item and undoing an end restores it. For [2,5), moving from 5 to 4 undoes its
        // end at 5, so the item is active again.
        index--;

        // undo end points that now lie to the right of the cursor
        while (endPointIndex > 0 && endPoints.get(endPointIndex - 1).position > index) {
            endPointIndex--;
            EndPoint<T> ep = endPoints.get(endPointIndex);
            if (ep.type == EndPointType.begin) {
                activeItems.remove(ep.data);
            } else {
                activeItems.add(ep.data);
            }
        }
    }

    public void moveRight() throws IllegalStateException {
        if (!canMoveRight()) {
            throw new IllegalStateException("Cursor is already at rightmost position: " + index);
        }

        index++;

        // Applying the points at or below the new index gives the half-open rule: an item is
        // active when begin <= index < end.
        advanceActiveItems();
    }

    private void advanceActiveItems() {
        while (endPointIndex < endPoints.size() && endPoints.get(endPointIndex).position <= index) {
            EndPoint<T> ep = endPoints.get(endPointIndex);
            if (ep.type == EndPointType.begin) {
                activeItems.add(ep.data);
            } else {
                activeItems.remove(ep.data);
            }
            endPointIndex++;
        }
    }

    public Set<T> asSetOfActiveItems() {
        // Read-only view of the live set, so it changes as the cursor moves.
        return Collections.unmodifiableSet(activeItems);
    }

    public int getIndex() {
        return index;
    }

    public double getRelativePosition() {
        // Fraction of the way from minBegin to maxEnd: a range of 10 to 30 at index 15 gives 0.25,
        // and a zero-width range gives 0.
        return getMaxEndIndex() == getMinBeginIndex() ? 0 : ((double) getIndex() - getMinBeginIndex()) / (getMaxEndIndex() - getMinBeginIndex());
    }

    private enum EndPointType { begin, end }

    /**
     * One side of an interval; points order by position, with end before begin on a tie.
     */
    private static final class EndPoint<T> implements Comparable<EndPoint<T>> {

        final T data;
        final int position;
        final EndPointType type;

        EndPoint(T data, int position, EndPointType type) {
            this.data = data;
            this.position = position;
            this.type = type;
        }

        @Override
        public int hashCode() {
            int result = 37 * data.hashCode() + position;
            result = 37 * result + type.ordinal();
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof EndPoint)) {
                return false;
            }
            EndPoint ep = (EndPoint) obj;
            // Equal when position and type compare equal and the items are equal.
            return this.compareTo(ep) == 0 && data.equals(ep.data);
        }

        public int compareTo(EndPoint<T> ep) {
            // The position difference orders points; at equal positions a begin compares greater
            // than an end, and two points of the same type compare 0 whatever their items.
            int result = this.position - ep.position;
            if (result == 0 && this.type != ep.type) {
                result = type.equals(EndPointType.begin) ? 1 : -1;
            }
            return result;
        }
    }
}
