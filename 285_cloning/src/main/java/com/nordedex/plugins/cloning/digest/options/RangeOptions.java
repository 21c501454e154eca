/*
 * Contract for the option pages that yield cut intervals, allow one or several rows, and report
 * whether their values are valid.
 */
package com.nordedex.plugins.cloning.digest.options;

import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.List;

/**
 * Plugin Options used to select a range.
 */
public interface RangeOptions {

    List<Interval> getIntervals();


    void setMultipleAllowed(boolean multipleAllowed);
    boolean isMultipleAllowed();

    boolean areValuesGoodEnoughToContinue();
}
