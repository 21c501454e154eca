/*
 * Declares what a primer design run reads: target and partner intervals, a primer constraint,
 * circularity, strand specificity, the search input, and Tm and alignment options.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.primerDesign.testing.PrimerConstraint;
import com.nordedex.plugins.primerDesign.testinginput.PrimerSearchInput;

import java.util.List;

public interface PrimerDesignParameters {
    public List<Interval> getIntervals(int sequenceLength);
    public Interval getInterval();
    public List<Interval> getPartnerIntervals(int sequenceLength);
    public Interval getPartnerInterval();
    public PrimerConstraint getConstraint();
    public boolean isCircular();
    /**
     * This is the only method here declared to throw DocumentOperationException.
     */
    public PrimerSearchInput getSearchInput() throws DocumentOperationException;
    public TmOptions getTmOptions();
    public boolean isStrandSpecific();
    public AlignmentOptions getAlignmentOptions();
}
