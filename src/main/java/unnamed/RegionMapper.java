package unnamed;

import com.nordedex.geneious.publicapi.utilities.Interval;

/**
 * Maps positions between a whole target sequence and a region of it.
 */
public interface RegionMapper {
    /**
     * The mapping where the region is the whole target: intervals and sequences are returned as they are.
     */
    RegionMapper IDENTITY = new RegionMapper() {
        public Interval toRegionCoordinates(Interval interval) {
            return interval;
        }

        public CharSequence extractRegion(CharSequence sequence) {
            return sequence;
        }

        public Interval toTargetCoordinates(Interval interval) {
            return interval;
        }

        public RegionMapper identity() {
            return this;
        }
    };

    /**
     * @return the interval of target coordinates in coordinates relative to the region
     */
    Interval toRegionCoordinates(Interval interval);

    /**
     * @return the part of the target sequence that the region covers
     */
    CharSequence extractRegion(CharSequence sequence);

    /**
     * @return the interval of region coordinates in coordinates of the target
     */
    Interval toTargetCoordinates(Interval interval);

    /**
     * @return the mapping that leaves coordinates unchanged
     */
    RegionMapper identity();
}
