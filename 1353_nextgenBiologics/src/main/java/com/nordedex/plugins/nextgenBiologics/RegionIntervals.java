/*
 * Holds four annotated regions and the three gaps between them for one sequence, in left-to-right
 * coordinates. The frame-based constructor derives each gap with gapBetween while the regions
 * still carry their original direction. It then reverse-complements everything if any region
 * points left. copy yields a version with every interval passed through
 * NextgenBiologicsAnnotator.toCodonInterval and the length divided by three. Accessors take
 * 1-based numbers, and getGap3 supplies a placeholder when the third gap is missing but
 * neighbouring intervals exist.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

/**
* Holds four region intervals and the three gap intervals between them
*/
class RegionIntervals {

    static final int maxGap = 9;
    SequenceAnnotationInterval[] regions = new SequenceAnnotationInterval[4];
    SequenceAnnotationInterval[] gaps = new SequenceAnnotationInterval[3];
    /**
     * Length against which reversed intervals are complemented and at which getGap3 places its end
     * placeholder.
     */
    private final int sequenceLength;
    /**
     * Records whether the source regions pointed left; the stored intervals are already flipped to
     * point right.
     */
    public final boolean reversed;

    public RegionIntervals copy() {
        return new RegionIntervals(this);
    }

    /**
     * Only a non-reversed instance can be copied; otherwise IllegalArgumentException is thrown.
     * The length uses integer division, so 301 becomes 100.
     */
    private RegionIntervals(RegionIntervals other) {
        sequenceLength = other.sequenceLength / 3;
        if (other.reversed) {
            throw new IllegalArgumentException();
        }
        reversed = false;
        for (int i = 0; i < other.regions.length; i++) {
            regions[i] = NextgenBiologicsAnnotator.toCodonInterval(other.regions[i]);
        }
        for (int i = 0; i < other.gaps.length; i++) {
            gaps[i] = NextgenBiologicsAnnotator.toCodonInterval(other.gaps[i]);
        }
    }

    /**
     * Builds rightward regions from 1-based inclusive bounds. A gap exists only when at least one
     * position separates neighbours: region 1 ending at 75 and region 2 starting at 76 leave gap 1
     * null, while a start of 80 gives 76..79. The last region's end is taken as the sequence
     * length.
     */
    public RegionIntervals(int region1Min, int region1Max, int region2min, int region2Max, int region3Min, int region3Max, int region4Min, int region4Max) {
        this.regions = new SequenceAnnotationInterval[] {
                new SequenceAnnotationInterval(region1Min, region1Max),
                new SequenceAnnotationInterval(region2min, region2Max),
                new SequenceAnnotationInterval(region3Min, region3Max),
                new SequenceAnnotationInterval(region4Min, region4Max),
        };
        this.gaps = new SequenceAnnotationInterval[] {
                region1Max + 1 < region2min ? new SequenceAnnotationInterval(region1Max + 1, region2min - 1) : null,
                region2Max + 1 < region3Min ? new SequenceAnnotationInterval(region2Max + 1, region3Min - 1) : null,
                region3Max + 1 < region4Min ? new SequenceAnnotationInterval(region3Max + 1, region4Min - 1) : null,
        };
        sequenceLength = region4Max;
        reversed = false;
    }

    /**
     * Requires exactly four frames, else IllegalStateException; a frame without a region leaves
     * its slot null. One left-pointing region is enough to mark the whole set reversed.
     */
    public RegionIntervals(FrameFinder.FrameInterval[] frames, int sequenceLength) {
        if (frames.length != 4) {
            throw new IllegalStateException();
        }
        boolean isReversed = false;
        for (int i = 0; i < frames.length; i++) {
            FrameFinder.FrameRegion region = frames[i].getRegion();
            SequenceAnnotationInterval interval = region != null ? region.interval : null;
            if (interval != null && interval.getDirection().isDirectedLeft()) {
                isReversed = true;
            }
            regions[i] = interval;
            if (i > 0) {
                gaps[i - 1] = gapBetween(sequenceLength, regions[i - 1], regions[i]);
            }
        }
        this.sequenceLength = sequenceLength;
        reversed = isReversed;
        // Gaps were computed in the original orientation so gapBetween could follow each region's
        // direction; only now are all intervals flipped against sequenceLength.
        if (isReversed) {
            for (int i = 0; i < gaps.length; i++) {
                if (gaps[i] != null) {
                    gaps[i] = gaps[i].getReverseComplement(sequenceLength);
                }
            }
            for (int i = 0; i < regions.length; i++) {
                if (regions[i] != null) {
                    regions[i] = regions[i].getReverseComplement(sequenceLength);
                }
            }
        }
    }

    /**
     * Returns the stored third gap when present. If it is missing, returns a placeholder past the
     * sequence end when region 1, region 2, gap 1 or gap 2 exists, else one before the start when
     * region 4 exists, else null.
     */
    public SequenceAnnotationInterval getGap3() {
        SequenceAnnotationInterval gap3 = gaps[2];
        if (gap3 == null && (regions[0] != null || regions[1] != null || gaps[0] != null || gaps[1] != null)) {
            gap3 = SequenceAnnotationInterval.between(sequenceLength, sequenceLength + 1);
        }
        if (gap3 == null && regions[3] != null) {
            gap3 = SequenceAnnotationInterval.between(-1, 0);
        }
        return gap3;
    }

    /**
     * number is 1-based, from 1 to 3; other values fall outside the array.
     */
    public void setGap(int number, SequenceAnnotationInterval interval) {
        this.gaps[number - 1] = interval;
    }

    /**
     * Unlike setGap, numbers outside 1 to 3 throw IllegalArgumentException; gap 3 goes through
     * getGap3 and so may be a placeholder.
     */
    public SequenceAnnotationInterval getGap(int number) {
        if (number == 1) {
            return getGap1();
        }
        if (number == 2) {
            return getGap2();
        }
        if (number == 3) {
            return getGap3();
        }
        throw new IllegalArgumentException();
    }

    public SequenceAnnotationInterval getRegion(int number) {
        return regions[number - 1];
    }

    public SequenceAnnotationInterval getRegion1() {
        return regions[0];
    }

    public SequenceAnnotationInterval getRegion2() {
        return regions[1];
    }

    public SequenceAnnotationInterval getRegion3() {
        return regions[2];
    }

    public SequenceAnnotationInterval getRegion4() {
        return regions[3];
    }

    public SequenceAnnotationInterval getGap1() {
        return gaps[0];
    }

    public SequenceAnnotationInterval getGap2() {
        return gaps[1];
    }

    /**
     * Minimum index of the first non-null region, or Integer.MIN_VALUE when all are null;
     * getMaxIndex mirrors this from the last region with Integer.MAX_VALUE.
     */
    public int getMinIndex() {
        for (SequenceAnnotationInterval region : regions) {
            if (region != null) {
                return region.getMinimumIndex();
            }
        }
        return Integer.MIN_VALUE;
    }

    public int getMaxIndex() {
        for (int i = regions.length - 1; i >= 0; i--) {
            SequenceAnnotationInterval region = regions[i];
            if (region != null) {
                return region.getMaximumIndex();
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Tries three sources in order and returns the first gap found, or null. First, when both
     * regions exist with the same direction and their facing ends are untruncated and apart, it
     * takes the exact space between them. Otherwise it tries a window of up to nine positions
     * ending just before after starts, clipped to before and to the sequence. Failing that, it
     * uses one starting just past the end of before, clipped the same way.
     */
    public static SequenceAnnotationInterval gapBetween(int sequenceLength, SequenceAnnotationInterval before, SequenceAnnotationInterval after) {
        SequenceAnnotationInterval gap = null;
        if (before != null && after != null && before.getDirection() == after.getDirection()) {
            if (after.getDirection().isDirectedRight() && after.getMinimumIndex() > before.getMaximumIndex() + 1 && !before.isTruncatedAtMaximumIndex() && !after.isTruncatedAtMinimumIndex()) {
                gap = new SequenceAnnotationInterval(before.getMaximumIndex() + 1, after.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.leftToRight);

            }
            else if (after.getDirection().isDirectedLeft() && after.getMaximumIndex() < before.getMinimumIndex() - 1 && !before.isTruncatedAtMinimumIndex() && !after.isTruncatedAtMaximumIndex()) {
                gap = new SequenceAnnotationInterval(after.getMaximumIndex() + 1, before.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.rightToLeft);
            }
        }
        if (gap == null && after != null) {
            if (after.getDirection().isDirectedRight() && !after.isTruncatedAtStartIndex()) {
                // A rightward after starting at 50 with no before gives 41..49; if before ends at
                // 45, the window shrinks to 46..49.
                int max = after.getMinimumIndex() - 1;
                int min = max - 8;
                if (before != null && min <= before.getMaximumIndex()) {
                    min = before.getMaximumIndex() + 1;
                }
                if (min < 1) {
                    min = 1;
                }
                if (min <= max) {
                    gap = new SequenceAnnotationInterval(min, max, SequenceAnnotationInterval.Direction.leftToRight, true, false);
                }
            }
            if (after.getDirection().isDirectedLeft() && !after.isTruncatedAtStartIndex()) {
                int min = after.getMaximumIndex() + 1;
                int max = min + 8;
                if (before != null && max >= before.getMinimumIndex()) {
                    max = before.getMinimumIndex() - 1;
                }
                if (max > sequenceLength) {
                    max = sequenceLength;
                }
                if (min <= max) {
                    gap = new SequenceAnnotationInterval(min, max, SequenceAnnotationInterval.Direction.rightToLeft, false, true);
                }
            }
        }
        if (gap == null && before != null) {
            if (before.getDirection().isDirectedRight() && !before.isTruncatedAtFinishIndex()) {
                // Mirror case: a rightward before ending at 90 with no after gives 91..99, capped
                // at sequenceLength.
                int min = before.getMaximumIndex() + 1;
                int max = min + 8;
                if (after != null && max >= after.getMinimumIndex()) {
                    max = after.getMinimumIndex() - 1;
                }
                if (max > sequenceLength) {
                    max = sequenceLength;
                }
                if (min <= max) {
                    gap = new SequenceAnnotationInterval(min, max, SequenceAnnotationInterval.Direction.leftToRight, false, true);
                }
            }

            if (before.getDirection().isDirectedLeft() && !before.isTruncatedAtFinishIndex()) {
                int max = before.getMinimumIndex() - 1;
                int min = max - 8;
                if (after != null && min <= after.getMaximumIndex()) {
                    min = after.getMaximumIndex() + 1;
                }
                if (min < 1) {
                    min = 1;
                }
                if (min <= max) {
                    gap = new SequenceAnnotationInterval(min, max, SequenceAnnotationInterval.Direction.rightToLeft, true, false);
                }
            }
        }
        return gap;
    }
}
