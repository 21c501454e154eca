package com.nordedex.plugins.primerDesign.design.designrun;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.primerDesign.GenericRegionOptions;

import javax.annotation.Nullable;

/**
 * Immutable bundle of the search, target and included intervals plus an optional target size; any
 * of them may be null.
 */
public class RegionSpec {

    @Nullable
    public final Interval searchInterval;

    @Nullable
    public final Interval targetInterval;

    @Nullable
    public final Interval includedInterval;

    @Nullable
    public final Integer targetSize;

    private RegionSpec(Interval searchInterval, Interval targetInterval, Interval includedInterval, Integer targetSize) {
        this.searchInterval = searchInterval;
        this.targetInterval = targetInterval;
        this.includedInterval = includedInterval;
        this.targetSize = targetSize;
    }

    /**
     * Gets the search interval, the region of the sequence used for design.
     */
    @Nullable
    public Interval getSearchInterval() {
        return searchInterval;
    }

    /**
     * Gets the interval of the specified target region.
     */
    @Nullable
    public Interval getTargetInterval() {
        return targetInterval;
    }

    /**
     * Gets the interval of the included region.
     */
    @Nullable
    public Interval getIncludedInterval() {
        return includedInterval;
    }

    @Nullable
    public Integer getTargetSize() {
        return targetSize;
    }

    /**
     * Creates a RegionSpec. If no search interval is given but both a target and an included interval are, the search
     * interval is the target interval widened on each side by the inclusive maximum of the included interval.
     *
     * @param searchInterval the search interval, if specified. May be null if the user has not explicitly specified it.
     * @param targetInterval the target interval, if specified.
     * @param includedInterval the included interval, if specified.
     * @param targetSize the target size
     * @return a RegionSpec specifying the intervals given
     */
    public static RegionSpec create(@Nullable Interval searchInterval, @Nullable Interval targetInterval,
                                    @Nullable Interval includedInterval, @Nullable Integer targetSize) {
        Interval computedSearchInterval = searchInterval;
        boolean overrideSearchInterval = computedSearchInterval == null;
        // A search interval is derived only when none was given and both target and included
        // intervals exist.
        if(overrideSearchInterval && (targetInterval != null && includedInterval != null)) {
            computedSearchInterval = expandInterval(targetInterval, includedInterval);
        }
        return new RegionSpec(computedSearchInterval, targetInterval, includedInterval, targetSize);
    }

    private static Interval expandInterval(Interval target, Interval included) {
        int getFrom = target.getFrom();
        int getToExclusive = target.getToExclusive();

        // The widening amount is the included interval's inclusive maximum, not its length: target
        // 100 to 200 with included maximum 50 gives 50 to 250, which may start below zero.
        int extra = included.getMaxInclusive();

        return new Interval(getFrom - extra, getToExclusive + extra);
    }

    /**
     * Extracts a RegionSpec from the given {@link GenericRegionOptions} object.
     * @param options a set of {@link GenericRegionOptions}, obtained from a DesignOptions object.
     * @return a RegionSpec representing the provided options.
     */
    public static RegionSpec fromOptions(GenericRegionOptions options) {
        // Only options with a null treat-all-selections setting hold single target and included
        // regions; anything else is rejected.
        if(!(options.getTreatAllSelectionsAsOneRegionType() == null)) {
            throw new IllegalArgumentException("The provided options did not return null from " +
                    "getTreatAllSelectionsAsOneRegionType(), which means it is wrong to use this method to try and " +
                    "extract their included and target regions.");
        }

        return create(options.getSearchInterval(), options.getTargetInterval(), options.getIncludedInterval(),
                options.getTargetSize());
    }
}
