package unnamed;

import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.Arrays;

/**
 * Maps coordinates between a whole target sequence and a window of it that, for circular targets,
 * may run past the end and wrap to the start.
 */
public class CircularRegion implements RegionMapper {
    private final boolean circular;

    /**
     * For a circular target this may extend beyond targetLength, indexing into the sequence
     * written twice.
     */
    private final Interval includedRegion;
    private final int targetLength;


    public CircularRegion(boolean circular, Interval includedRegion, int targetLength) {
        this.circular = circular;
        this.includedRegion = includedRegion;
        this.targetLength = targetLength;
        // A linear target cannot wrap, so its window must lie inside 0..targetLength.
        if (!circular && !new Interval(0, targetLength).contains(includedRegion)) {
            throw new IllegalArgumentException("when sequence is linear, includedRegion must be contained within targetlength, " +
                    "targetLength=" + targetLength + " but included=" + includedRegion);
        }
    }

    @Override
    public Interval toRegionCoordinates(Interval interval) {
        Interval doubleInterval;
        // A position left of the window start on a circular target lies after the origin, so it is
        // moved up by one target length; with targetLength 100, window 90..110, interval 2..5
        // becomes 102..105.
        if (circular && interval.getMin() < includedRegion.getMin()) {
            doubleInterval = new Interval(interval.getFrom() + targetLength, interval.getToExclusive() + targetLength);
        } else {
            doubleInterval = new Interval(interval.getFrom(), interval.getToExclusive());
        }
        // Subtracting the window start gives 12..15 in the example.
        return new Interval(doubleInterval.getFrom() - includedRegion.getMin(),
                doubleInterval.getToExclusive() - includedRegion.getMin());
    }

    @Override
    public CharSequence extractRegion(CharSequence sequence) {
        // a circular sequence is doubled so a region spanning the origin can be cut out in one piece
        CharSequence sequence2 = !circular ? sequence : CharSequenceUtilities.concatenate(Arrays.asList(sequence, sequence));
        return sequence2.subSequence(includedRegion.getFrom(), includedRegion.getToExclusive());
    }

    @Override
    public Interval toTargetCoordinates(Interval interval) {
        Interval offsetInterval = new Interval(interval.getFrom() + includedRegion.getMin(),
                interval.getToExclusive() + includedRegion.getMin());
        // Reverses toRegionCoordinates: 12..15 becomes 102..105, targetMin is 2, which lies within
        // 0..90, so the result wraps back to 2..5.
        int targetMin = offsetInterval.getMin() - targetLength;
        return circular && targetMin >= 0 && targetMin < includedRegion.getMin() ? new Interval(offsetInterval.getFrom() - targetLength, offsetInterval.getToExclusive() - targetLength) : offsetInterval;
    }

    @Override
    public RegionMapper identity() {
        return IDENTITY;
    }
}
