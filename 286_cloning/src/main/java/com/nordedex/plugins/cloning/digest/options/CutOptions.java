package com.nordedex.plugins.cloning.digest.options;

import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.List;

public interface CutOptions {

    /**
     * Intervals of the backbone selected for cutting.
     */
    List<Interval> getIntervals();

    /**
     * False when the current input cannot yet produce a cut.
     */
    boolean areValuesGoodEnoughToContinue();

    void setEditable(boolean editable);
}
