package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.SequenceMapping;

/**
 * A location that an oligo's sequence was found on another sequence.
 * <p/>
 * It consists of an interval AND the sequence bound to, together with a list of all the positions that this oligo
 * was found at on the target sequence.
 * <p/>
 * The public constructor does not accept a right-to-left interval.  If you attempt to create a location with a
 * right to left interval an IllegalArgumentException will be thrown.
 */
public class OligoLocation
{
    /**
     * An oligo's sequence with the interval it binds to on a target and every position it was
     * found at. The interval is never right to left except on copies made by transformedBy or
     * mirrorAround.
     */
    private final CharSequence sequence;
    private SequenceAnnotationInterval interval;


    private List<Integer> positions;

    private OligoLocation(CharSequence sequence, SequenceAnnotationInterval interval, List<Integer> positions, boolean checkReverseDirection)
    {
        this.sequence = sequence;
        if (checkReverseDirection && interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
            throw new IllegalArgumentException("Cannot give an interval with a direction of right to left!");
        }
        this.interval = interval;
        // The positions list is copied, so later changes to the caller's list do not affect this
        // location.
        this.positions = new ArrayList<Integer>(positions);
    }

    /**
     * The interval must not be right to left.
     * Otherwise, an IllegalArgumentException will be thrown
     *
     * @param sequence The sequence of this oligo location.
     * @param interval must not be a right to left interval
     * @param positions All the positions the oligo was found at.
     */
    public OligoLocation(CharSequence sequence, SequenceAnnotationInterval interval, List<Integer> positions) {
        this(sequence, interval, positions, true);
    }

    public OligoLocation transformedBy(SequenceMapping mapping) {
        // The mapped interval may be right to left, so the direction check is skipped here.
        return new OligoLocation(sequence, new SequenceAnnotationInterval(mapping.getMapping().mapInterval(interval.asInterval())), positions, false);
    }

    public String toString() {
        return "["+interval + ", " + sequence.toString() + "]";
    }

    public SequenceAnnotationInterval getInterval()
    {
        // Returns a copy, so callers cannot change this location's interval.
        return new SequenceAnnotationInterval(interval);
    }

    public String getSequenceString()
    {
        return sequence.toString();
    }

    /**
     * Reflects the interval around the given location, with from and to each becoming location + 1
     * - value. For example, location 100 with 10..30 gives 91..71, which is right to left, so no
     * direction check is made.
     */
    public OligoLocation mirrorAround(int location) {
        SequenceAnnotationInterval newinterval = new SequenceAnnotationInterval(location + 1 - interval.getFrom(), location + 1 - interval.getTo());
        return new OligoLocation(sequence, newinterval, positions, false);
    }

    /**
     * @return all the positions the oligo was found at, as an unmodifiable list.
     */
    public List<Integer> getPositions() {
        return Collections.unmodifiableList(positions);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OligoLocation that = (OligoLocation) o;

        if (interval != null ? !interval.equals(that.interval) : that.interval != null) return false;
        if (sequence != null ? !sequence.equals(that.sequence) : that.sequence != null) return false;
        if (positions != null ? !positions.equals(that.positions) : that.positions != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = sequence != null ? sequence.hashCode() : 0;
        result = 31 * result + (interval != null ? interval.hashCode() : 0);
        result = 31 * result + (positions != null ? positions.hashCode() : 0);
        return result;
    }
}
