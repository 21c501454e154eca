/*
 * Declares what a primer search needs from its caller: target and excluded regions, which can be
 * split for a given region length, optional test constraints and input, Tm settings, and alignment
 * use and settings. Implementations decide how regionLength shapes the lists.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.primerDesign.testing.PrimerConstraint;
import com.nordedex.plugins.primerDesign.testinginput.PrimerCombinations;

import java.util.List;

public interface PrimerSearchParameters {
    List<Interval> getRegionIntervals(int regionLength);
    Interval getRegion();

    List<Interval> getExcludedIntervals(int regionLength);
    Interval getExcludedRegion();

    PrimerConstraint getTestResults();
    boolean shouldRunTests();

    /**
     * Can fail with a DocumentOperationException while the testing input is being built.
     */
    PrimerCombinations getTestingInput() throws DocumentOperationException;

    TmOptions getTmOptions();

    boolean usesAlignment();

    AlignmentOptions getAlignmentOptions();
}
