/*
 * Immutable pair of intervals: first over sequence row indexes and second over positions. It
 * carries an optional parent link set by splitAt. Equality and hashing use only the two intervals,
 * so a split piece equals an unsplit region with the same intervals. Each split method either
 * returns this region alone or cuts one axis into pieces that keep the other axis.
 */
package unnamed;

import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A region given by an interval of sequence indexes (first) and an interval of positions (second).
 */
public final class SequenceRegion {
    private final Interval first;
    private final Interval second;
    /**
     * The original region this one was split from. It is set only by splitAt and is dropped by
     * every other derived region.
     */
    private final SequenceRegion parent;
    
    public SequenceRegion(Interval first, Interval second) {
        this.first = first;
        this.second = second;
        this.parent = null;
    }

    public SequenceRegion(Interval first, Interval second, SequenceRegion parent) {
        this.first = first;
        this.second = second;
        this.parent = parent;
    }

    public SequenceRegion(int seq1, int end1, int seq2, int end2) {
        this.first = new Interval(seq1, end1);
        this.second = new Interval(seq2, end2);
        this.parent = null;
    }

    public Interval getFirst() {
        return first;
    }

    public Interval getSecond() {
        return second;
    }

    /**
     * Empty when either axis has zero length.
     */
    public boolean isNonEmpty() {
        return first.getLength() > 0 && second.getLength() > 0;
    }

    @Override
    public String toString() {
        return first.toString() + ";" + second.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SequenceRegion that = (SequenceRegion) o;

        if (!second.equals(that.second)) return false;
        if (!first.equals(that.first)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same two intervals as equals and ignores parent, which keeps the two methods
        // consistent.
        return 31 * first.hashCode() + second.hashCode();
    }

    public List<SequenceRegion> splitFirst(Interval item) {
        // When the cut does not intersect, the same instance is returned in an unmodifiable
        // singleton list.
        if(!getFirst().intersects(item)) {
             return Collections.singletonList(this);
        }
        List<SequenceRegion> split = new ArrayList<SequenceRegion>();
        for(Interval interval : splitInterval(getFirst(), item)) {
            split.add(new SequenceRegion(interval, getSecond()));
        }
        return split;
    }

    public List<SequenceRegion> splitAt(int ... points) {
        List<SequenceRegion> split = new ArrayList<SequenceRegion>();
        // Pieces always link to the root region. Splitting an already split piece points to the
        // original, not to the piece.
        SequenceRegion parent = getParent();
        if(parent == null) {
            parent = this;
        }
        for(Interval interval : (List<Interval>) (List) getFirst().split(points)) {
            split.add(new SequenceRegion(interval, getSecond(), parent));
        }
        return split;
    }

    public List<SequenceRegion> splitSecond(Interval item) {
        if(!getSecond().intersects(item)) {
             return Collections.singletonList(this);
        }
        List<SequenceRegion> split = new ArrayList<SequenceRegion>();
        for(Interval interval : splitInterval(getSecond(), item)) {
            split.add(new SequenceRegion(getFirst(), interval));
        }
        return split;
    }

    /**
     * Cuts first at second's minimum, then cuts each resulting piece at second's exclusive
     * maximum. This gives the parts before, within and after the cut interval.
     */
    private static List<Interval> splitInterval(Interval first, Interval second) {
        List<Interval> result = new ArrayList<Interval>();
        for(Interval right : (List<Interval>) (List) first.split(second.getMin())) {
            result.addAll(right.split(second.getMaxExclusive()));
        }
        return result;
    }


    /**
     * Only the row interval is reversed. Positions are unchanged, and the parent is not carried
     * over.
     */
    public SequenceRegion reverseComplement() {
        return new SequenceRegion(getFirst().reverse(), getSecond());
    }

    /**
     * @return the region this one was split from, or null
     */
    public SequenceRegion getParent() {
        return parent;
    }

    public boolean isSingleGap() {
        // True only for a one-row region whose row interval contains -1.
        return first.getLength() == 1 && first.contains(-1);
    }

    public SequenceRegion offset(int offset) {
        // A zero offset returns this same instance. Otherwise the positions shift, and the parent
        // is not kept.
        return offset == 0 ? this: new SequenceRegion(getFirst(), getSecond().offsetBy(offset));
    }

}
